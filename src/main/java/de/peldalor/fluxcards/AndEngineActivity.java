package de.peldalor.fluxcards;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;

public abstract class AndEngineActivity extends BaseGameActivity implements Scene.IOnSceneTouchListener {
	protected Camera camera;
	protected Scene scene;
	protected Font font;
	protected Entity layer;
	
	protected int width;
	protected int height;
	protected float density;
	protected float maxLineLength;
	
	protected int fontSize; 
	private float spaceWidth;

	private TextureRegion gridTextureRegion;

	/**
	 * Initialize Engine, Camera and Density
	 */
	@Override
	public Engine onLoadEngine() {
		// get dimensions and density
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight(); 
		final DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		density = dm.density;
		// The usable line width is 95% of the screen width. For example, 480 px gives 456 px.
		maxLineLength = width * 0.95f;
		
		// create camera
		camera = new Camera(0, 0, width, height);

		// construct and return engine with options
		final EngineOptions engineOptions = 
			new EngineOptions(true, EngineOptions.ScreenOrientation.PORTRAIT,
				new RatioResolutionPolicy(width, height), camera);
		return new Engine(engineOptions);
	}
	
	/**
	 * Prepare font, grid image and others
	 */
	@Override
	public void onLoadResources() {
		/* Textures. */
		final BitmapTextureAtlas gridTexture =
			new BitmapTextureAtlas(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		gridTextureRegion =	BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				gridTexture, this, "gfx/grid.png", 0, 0);
		
		SharedPreferences preferences = 
			PreferenceManager.getDefaultSharedPreferences(this);
		
		int typefaceStyle;
		fontSize = Integer.parseInt(
			preferences.getString("font_size", "25"));
		if (fontSize > 20) {
			typefaceStyle = Typeface.BOLD;
		} else {
			typefaceStyle = Typeface.NORMAL;
		}
		// The bold or normal choice uses the unscaled preference value. For example, the default
		// of 25 is above 20, so it is bold, and at density 1.5 it becomes 37 px.
		fontSize = (int) (fontSize * density);
		
		int fontTextureSize = Integer.parseInt(
			preferences.getString("font_texture_size", "1024")); 
		
		/* Fonts. */
		final Texture fontTexture = new BitmapTextureAtlas(1024, 
			fontTextureSize, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		
		this.font = new Font(fontTexture, Typeface.create(Typeface.DEFAULT, typefaceStyle), 
			fontSize, true, Color.rgb(0xFF, 0xFF, 0xFF));
		
		mEngine.getTextureManager().loadTextures(fontTexture, gridTexture);
		mEngine.getFontManager().loadFont(this.font);
		
		// Derives the width of one space from the difference. For example, if ". ." is 20 px and
		// "." is 6 px, spaceWidth is 8 px.
		spaceWidth = getStringWidth(". .") - (getStringWidth(".") * 2);
	}

	/**
	 * Prepare Layers, Background and touch listener
	 */
	@Override
	public Scene onLoadScene() {
		scene = new Scene();
		
		/* The background . */
		final Entity background = new Entity();
		final int imageWidth = gridTextureRegion.getWidth();
		final int imageHeight = gridTextureRegion.getHeight();
		// The +1 adds a partial tile so the grid covers the whole screen. For example, 480 / 128
		// gives 3, so 4 columns cover 512 px.
		for (int i = 0; i < width / imageWidth + 1; i++) {
			for (int j = 0; j < height / imageHeight + 1; j++) {
				final Sprite sprite = new Sprite(i * imageWidth, j * imageHeight, gridTextureRegion);
				background.attachChild(sprite);
			}
		}
		
		layer = new Entity();
		
		scene.attachChild(background);
		scene.attachChild(layer);
		scene.setOnSceneTouchListener(this);
		scene.setBackground(new ColorBackground(1, 0.9f, 0.9f, 0.9f));
		return scene;
	}

	/**
	 * Wrap a String at a given line length.
	 * Forced newlines are preserved.
	 * @param s
	 *				the string to be wrapped
	 * @param lineLength
	 *				maximum length of a single line (in pixels)
	 * @return string with newlines added at the right places
	 */
	protected String wrapAt(String s, float lineLength) {
		// A string narrower than the limit is returned unchanged, including its forced newlines.
		if (getStringWidth(s) < lineLength) {
			return s;
		}
		final StringBuilder retVal = new StringBuilder();
		String[] paragraphs = s.split("\n");
		
		for (int i = 0; i < paragraphs.length; i++) {
			String paragraph = paragraphs[i];
			if (i > 0) {
				// Paragraphs are rejoined with " \n", the same separator used for inserted breaks.
				retVal.append(" \n");
			}
			retVal.append(paragraphWrapAt(paragraph, lineLength));
		}
		
		return retVal.toString();
	}

	/**
	 * Wrap a paragraph without forced newlines.
	 * @see #wrapAt(java.lang.String, float)
	 * @param paragraph
	 *				the paragraph to be wrapped
	 * @param lineLength
	 *				maximum length of a single line (in pixels)
	 * @return the wrapped paragraph
	 */
	private String paragraphWrapAt(String paragraph, float lineLength) {
		final StringBuilder retVal = new StringBuilder();
		
		String[] words = paragraph.split(" ");
		float lastLineLength = 0;
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			float wordLength = getStringWidth(word);
			// A word wider than a full line is cut. What fits goes on the current line and the
			// rest is written back into words[i]. Then i-- handles the rest again, until each
			// piece fits.
			if (wordLength > lineLength) {
				
				if (lastLineLength > 0) {
					retVal.append(" ");
					lastLineLength += spaceWidth;
				}
				
				String firstPart = getCutWord(word, lineLength - lastLineLength);
				words[i] = word.substring(firstPart.length(), word.length());
				retVal.append(firstPart + " \n");
				lastLineLength = 0;
				i--;
				continue;
			}
			// The space width counts only after a word on the line. A word that does not fit after a
			// space starts a new line, and that line's length becomes the word's width.
			if (lastLineLength > 0 && spaceWidth + lastLineLength + wordLength > lineLength) {
				retVal.append(" \n" + word);
				lastLineLength = wordLength;
				continue;
			}
			
			if (lastLineLength > 0) {
				retVal.append(" ");
				lastLineLength += spaceWidth;
			}
			
			retVal.append(word);
			lastLineLength += wordLength;
		}
		
		return retVal.toString();
	}

	/**
	 * Returns the longest prefix of a word that is narrower than the given length.
	 * @param word
	 *				the word to be cut
	 * @param lineLength
	 *				the available width (in pixels)
	 * @return the leading part of the word that fits
	 */
	private String getCutWord(String word, float lineLength) {
		int i = 1;
		// Grows the prefix one character at a time until it is no longer narrower than lineLength.
		// Then one character is stepped back.
		while (getStringWidth(word.substring(0, i)) < lineLength) {
			i += 1;
		}
		i -= 1;
		return word.substring(0, i);
	}

	private int getStringWidth(String s) {
		if (s == null) {
			// A null string is measured as the text "null".
			return font.getStringWidth("null");
		}
		// Empty words, as from consecutive spaces, measure as 0.
		if (s.equals("")) {
			return 0;
		}
		return font.getStringWidth(s);
	}
}
