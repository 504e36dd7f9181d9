/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.opengl.texture.atlas.bitmap;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.FileBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

/**
 * A region takes the width and height of the image it is made from.
 */
public class BitmapTextureAtlasTextureRegionFactory {
	public static TextureRegion createFromAsset(BitmapTextureAtlas atlas, Context context, String assetPath,
			int x, int y) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			InputStream in = context.getAssets().open(assetPath);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed loading asset " + assetPath, e);
		}
		return new TextureRegion(atlas, x, y, options.outWidth, options.outHeight);
	}

	public static TextureRegion createFromSource(BitmapTextureAtlas atlas, FileBitmapTextureAtlasSource source,
			int x, int y) {
		return new TextureRegion(atlas, x, y, source.getWidth(), source.getHeight());
	}
}
