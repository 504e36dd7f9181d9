/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity.modifier;

/**
 * Each modifier jumps to its end at once, so running them side by side is running them in turn.
 */
public class ParallelEntityModifier extends SequenceEntityModifier {
	public ParallelEntityModifier(IEntityModifier... modifiers) {
		super(modifiers);
	}
}
