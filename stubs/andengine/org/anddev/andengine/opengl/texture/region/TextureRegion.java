/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.opengl.texture.region;

import org.anddev.andengine.opengl.texture.Texture;

public class TextureRegion {
	private final Texture mTexture;
	private final int mWidth;
	private final int mHeight;

	public TextureRegion(Texture texture, int x, int y, int width, int height) {
		mTexture = texture;
		mWidth = width;
		mHeight = height;
	}

	public Texture getTexture() {
		return mTexture;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
