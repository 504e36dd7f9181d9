/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.engine;

import android.view.MotionEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.Texture;

public class Engine {
	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private Scene mScene;

	public Engine(EngineOptions engineOptions) {
	}

	public TextureManager getTextureManager() {
		return mTextureManager;
	}

	public FontManager getFontManager() {
		return mFontManager;
	}

	public void setScene(Scene scene) {
		mScene = scene;
	}

	/**
	 * Scene coordinates are the view's coordinates: the camera spans the whole display.
	 */
	public boolean onTouch(MotionEvent event) {
		return mScene != null
				&& mScene.onSceneTouchEvent(new TouchEvent(event.getX(), event.getY(), event.getAction(), event));
	}

	/** Textures live in GL memory in the engine; without GL only the set of loaded ones is kept. */
	public static class TextureManager {
		private final Set<Texture> mTexturesLoaded = new HashSet<Texture>();

		public void loadTexture(Texture texture) {
			mTexturesLoaded.add(texture);
		}

		public void loadTextures(Texture... textures) {
			mTexturesLoaded.addAll(Arrays.asList(textures));
		}

		public void unloadTexture(Texture texture) {
			mTexturesLoaded.remove(texture);
		}
	}

	/** Fonts are measured with android.graphics.Paint, so there is nothing to load. */
	public static class FontManager {
		public void loadFont(Font font) {
		}
	}
}
