/*
 * Animation that scales a view by fixed factors around its centre, so every frame applies the full
 * target scale regardless of elapsed time. `initialize` records the view size and centre. Each
 * frame, `applyTransformation` sets a scale matrix, reads the scaled box back through the inner
 * `ImageScaleValue`, then translates the box so its middle lands on the view's centre.
 * `updateScaleValue` changes the factors for the frames that follow.
 */
package com.tool.ui.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 以View中心为基准进行缩放的动画
 */
public class MyScaleAnimation extends Animation {
	private float mCenterX;
	private float mCenterY;
	private float mViewHeigth;
	private float mViewWidth;
	private float mScaleX;
	private float mScaleY;
	
	/**
	 * Holds the scaled bounds recomputed from the matrix on every frame. The view size it uses
	 * comes from initialize.
	 */
	private final ImageScaleValue mState;
	public MyScaleAnimation(float scaleX, float scaleY) {
		this.mScaleX = scaleX;
		this.mScaleY = scaleY;
		mState       = new ImageScaleValue();
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		mViewWidth  = width;
		mViewHeigth = height;
		// Integer halving rounds odd sizes down, for example 201 gives 100.
		mCenterX  = width  >> 1;
		mCenterY  = height >> 1;
	}
	
	public void updateScaleValue(float scaleX,float scaleY) {
		mScaleX = scaleX;
		mScaleY = scaleY;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// interpolatedTime is not used, so the scale is constant over the animation's duration.
		float scaleX = mScaleX;
		float scaleY = mScaleY;
		Matrix matrix  = t.getMatrix();		
		matrix.preTranslate(-mCenterX,-mCenterY);
		matrix.setScale(scaleX, scaleY);
		
		mState.getImageScaleValue(matrix);
		// Centring example: a view of 200×100 at scale 2 gives right 400 and bottom 200, so the
		// shift is (100−200, 50−100) = (−100, −50). The scaled box then spans −100..300, which is
		// centred on x = 100.
		matrix.postTranslate(mCenterX-mState.getRight()/2, mCenterY-mState.getBottom()/2);
	}
	
	class ImageScaleValue {
		private float left;
		private float top;
		private float right;
		private float bottom;
		/**
		 * Reads the 3×3 matrix values: translate X is index 2, translate Y is index 5, scale X is
		 * index 0 and scale Y is index 4. Right and bottom are the translation plus the view size
		 * times the scale.
		 */
		public void getImageScaleValue(Matrix matrix) {
			float[] values = new float[9];
			matrix.getValues(values);
			setLeft(values[2]);
			setTop(values[5]);
			setRight(getLeft()+mViewWidth*values[0]);
			setBottom(getTop()+mViewHeigth*values[4]);
		}
		public float getLeft() {
			return left;
		}
		public void setLeft(float left) {
			this.left = left;
		}
		public float getTop() {
			return top;
		}
		public void setTop(float top) {
			this.top = top;
		}
		public float getRight() {
			return right;
		}
		public void setRight(float right) {
			this.right = right;
		}
		public float getBottom() {
			return bottom;
		}
		public void setBottom(float bottom) {
			this.bottom = bottom;
		}
	}
}
