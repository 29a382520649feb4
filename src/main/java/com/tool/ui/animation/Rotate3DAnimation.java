/*
 * Rotates a view about the X, Y or Z axis with a Camera, moving the angle linearly from a start
 * angle to an end angle. Set the axis and the angles before the animation starts; `updateRote(to)`
 * begins from the previous end angle, and `getLastDegress` exposes that end angle for chaining.
 * `initialize` creates the Camera and the pivot centre, so frames depend on it having run first.
 * The pivot is the view centre moved left by the configured width and down by the configured
 * height.
 */
package com.tool.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3DAnimation 
extends Animation 
{
	/**
	 * Axis values for setRoteAxis. Any other value matches no case in applyTransformation, so no
	 * rotation is applied.
	 */
	public static final int ROTE_X = 0; // 操作x轴
	public static final int ROTE_Y = 1; // 操作y轴
	public static final int ROTE_Z = 2; // 操作z轴
	private float mFromDegrees;         // 动画开始时的旋转角
	private float mToDegrees;           // 动画结束时的旋转角
	
	private float mViewHeigth;
	private float mViewWidth;
	private float mCenterX;
	private float mCenterY;
	private int mRote;
	/**
	 * Returns the end angle, which a caller can use as the next animation's start.
	 */
	public float getLastDegress() {
		return mToDegrees;
	}
	
	/**
	 * 设置旋转角
	 *
	 */
	public Rotate3DAnimation(float fromDegrees, float toDegrees) {
		mFromDegrees = fromDegrees;
		mToDegrees   = toDegrees;
		mViewHeigth  = 0.0F;
		mViewWidth   = 0.0F;
		mRote        = 0;
	}
	
	/**
	 * 在动画未启动之前设置矩阵变化角度
	 * @param fromDegrees
	 * @param toDegrees
	 */
	public void updateRote(float fromDegrees,float toDegrees) {
		mFromDegrees = fromDegrees;
		mToDegrees   = toDegrees;
	}

	/**
	 * 设置动画组旋转轴
	 * @param rote
	 */
	public void setRoteAxis(int rote) {
		mRote = rote;
	}
 
	/**
	 * 设置View的高度
	 * @param heigth
	 */
	public void setViewHeigth(float heigth) {
		// Only the first non-zero height is kept; later calls are ignored unless the stored value
		// is still zero.
		if (mViewHeigth == 0.0F){
			mViewHeigth = heigth;
		}
	}
	
	/**
	 * 设置View的长度
	 * @param width
	 */
	public void setViewWidth(float width) {
		if (mViewWidth == 0.0F){
			mViewWidth  = width;
		}
	}
	
	private Camera mCamera;
	/**
	 * 起始角度为上次结束角度始
	 */
	public void updateRote(float toDegrees) {
		// Chains from the previous end angle: after 0→90, updateRote(180) makes the next run go
		// 90→180.
		updateRote(mToDegrees, toDegrees);
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCenterX = width >> 1;
		mCenterY = height >> 1;
		// The Camera is created here, so applyTransformation would dereference null if it ran
		// before initialize.
		mCamera =  new Camera();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float fromDegrees = mFromDegrees;
		// Linear interpolation: from 0 to 90 at time 0.5 gives 45.
		float degrees           = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;
		// Pivot example: for a 200×100 view with mViewWidth 0 and mViewHeigth 0 the pivot is (100,
		// 50); with mViewWidth 50 it becomes (50, 50).
		float centerX           = mCenterX - mViewWidth;
		float centerY           = mCenterY + mViewHeigth;
		final Camera camera     = mCamera;
		final Matrix matrix     = t.getMatrix();
		// save and restore keep each frame's rotation from piling onto the reused Camera.
		camera.save();
		switch (mRote) {
		case ROTE_X:
			camera.rotateX(degrees);
			break;
		case ROTE_Y:
			camera.rotateY(degrees);
			break;
		case ROTE_Z:
			camera.rotateZ(degrees);
			break;
		}
		camera.getMatrix(matrix);
		camera.restore();
		// Moves the pivot to the origin before the rotation and back after it, so the turn happens
		// about (centerX, centerY) instead of the top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
