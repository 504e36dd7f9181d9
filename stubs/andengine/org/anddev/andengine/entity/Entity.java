/* Stand-in for AndEngine (GLES1), which no registry serves: only what FluxCards calls, no OpenGL. */
package org.anddev.andengine.entity;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.modifier.IEntityModifier;

/**
 * Keeps the tree and the state of a node. A registered modifier is applied at once, to its end.
 */
public class Entity implements IEntity {
	private final List<IEntity> mChildren = new ArrayList<IEntity>();
	private IEntity mParent;
	protected float mX;
	protected float mY;
	private float mRotation;
	private float mScale = 1;
	protected float mScaleCenterX;
	private float mRed = 1;
	private float mGreen = 1;
	private float mBlue = 1;
	private boolean mVisible = true;

	public Entity() {
	}

	public Entity(float x, float y) {
		mX = x;
		mY = y;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
	}

	public float getRotation() {
		return mRotation;
	}

	public void setRotation(float rotation) {
		mRotation = rotation;
	}

	/**
	 * Ignored in this stub, unlike AndEngine, which stores the point that rotation turns about.
	 */
	public void setRotationCenter(float rotationCenterX, float rotationCenterY) {
	}

	public float getScale() {
		return mScale;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	/**
	 * Only the x is kept here; AndEngine stores both coordinates of the scale centre.
	 */
	public void setScaleCenter(float scaleCenterX, float scaleCenterY) {
		mScaleCenterX = scaleCenterX;
	}

	/**
	 * Empty in this stub; AndEngine sets the y of the scale centre.
	 */
	public void setScaleCenterY(float scaleCenterY) {
	}

	public void setColor(float red, float green, float blue) {
		mRed = red;
		mGreen = green;
		mBlue = blue;
	}

	public float getRed() {
		return mRed;
	}

	public float getGreen() {
		return mGreen;
	}

	public float getBlue() {
		return mBlue;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	/** Nothing is drawn, so the drawing order does not matter. */
	public void setZIndex(int zIndex) {
	}

	public void setParent(IEntity parent) {
		mParent = parent;
	}

	public int getChildCount() {
		return mChildren.size();
	}

	public IEntity getChild(int index) {
		return mChildren.get(index);
	}

	public void attachChild(IEntity child) {
		attachChild(child, mChildren.size());
	}

	public void attachChild(IEntity child, int index) {
		mChildren.add(index, child);
		((Entity) child).setParent(this);
	}

	public boolean detachChild(IEntity child) {
		((Entity) child).setParent(null);
		return mChildren.remove(child);
	}

	public void detachChildren() {
		for (IEntity child : mChildren) {
			((Entity) child).setParent(null);
		}
		mChildren.clear();
	}

	public void registerEntityModifier(IEntityModifier modifier) {
		modifier.onUpdate(this);
	}

	/**
	 * Empty here because modifiers are never kept; AndEngine removes the ones still registered.
	 */
	public void clearEntityModifiers() {
	}

	/**
	 * Scene coordinates of this entity's origin: the parents' positions added up.
	 */
	protected float getSceneX() {
		return mX + (mParent == null ? 0 : ((Entity) mParent).getSceneX());
	}

	protected float getSceneY() {
		return mY + (mParent == null ? 0 : ((Entity) mParent).getSceneY());
	}
}
