/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.anddev.andengine.opengl.texture.Texture;

/**
 * Measures text with android.graphics.Paint in its typeface and size.
 */
public class Font {
	private final Paint mPaint = new Paint();

	public Font(Texture texture, Typeface typeface, float size, boolean antiAlias, int color) {
		mPaint.setTypeface(typeface);
		mPaint.setTextSize(size);
		mPaint.setAntiAlias(antiAlias);
		mPaint.setColor(color);
	}

	public int getLineHeight() {
		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		return (int) Math.ceil(metrics.descent - metrics.ascent);
	}

	public int getStringWidth(String text) {
		return (int) Math.ceil(mPaint.measureText(text));
	}

	/**
	 * Glyphs are drawn into the texture in the engine; there is no texture here.
	 */
	public void prepareLetters(char... characters) {
	}
}
