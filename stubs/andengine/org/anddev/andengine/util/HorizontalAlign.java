/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.util;

public enum HorizontalAlign {
	LEFT, CENTER
}
