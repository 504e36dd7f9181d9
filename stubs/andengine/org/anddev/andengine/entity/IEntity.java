/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity;

/**
 * What the modifiers change on an entity.
 */
public interface IEntity {
	float getX();

	float getY();

	void setPosition(float x, float y);

	void setRotation(float rotation);

	void setRotationCenter(float rotationCenterX, float rotationCenterY);
}
