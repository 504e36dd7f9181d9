/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.text;

import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;

public class ChangeableText extends Text {
	public ChangeableText(float x, float y, Font font, String text, int charactersMaximum) {
		this(x, y, font, text, HorizontalAlign.LEFT, charactersMaximum);
	}

	public ChangeableText(float x, float y, Font font, String text, HorizontalAlign horizontalAlign, int charactersMaximum) {
		super(x, y, font, text, horizontalAlign);
	}

	public void setText(String text) {
		updateText(text);
	}
}
