/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.text;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;

/**
 * Its size is that of the text in its font: the widest line by the number of lines.
 */
public class Text extends RectangularShape {
	private final Font mFont;
	private String mText;

	public Text(float x, float y, Font font, String text) {
		this(x, y, font, text, HorizontalAlign.LEFT);
	}

	public Text(float x, float y, Font font, String text, HorizontalAlign horizontalAlign) {
		super(x, y, 0, 0);
		mFont = font;
		updateText(text);
	}

	public String getText() {
		return mText;
	}

	protected void updateText(String text) {
		mText = text;
		String[] lines = text.split("\n", -1);
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, mFont.getStringWidth(line));
		}
		setSize(width, lines.length * mFont.getLineHeight());
	}
}
