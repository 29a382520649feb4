/*
 * Rotates a view about one axis (X by default) with a graphics Camera, moving linearly from a
 * start to an end angle over a default of 2000 ms. initialize places the pivot at the view's
 * centre, which the view width and height values can shift. applyTransformation then builds each
 * frame's matrix around that pivot, and updateRote(to) chains a new turn from the previous end
 * angle.
 */
package com.fenlera.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation
{
	public static final int ROTE_X = 0;
	public static final int ROTE_Y = 1;
	public static final int ROTE_Z = 2;
	private float mFromDegrees;
	private float mToDegrees;
	private float mCenterX;
	private float mCenterY;
	private Camera mCamera;
	private int mRote = 0;
	private float mViewHeigth,mViewWidth;
	
	public float getLastDegress()
	{
	  return mToDegrees;
	}
	
	public Rotate3dAnimation(float fromDegrees, float toDegrees)
	{
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mViewHeigth = 0.f;
		mViewWidth = 0.f;
		setDuration(2000);
	}

	public void updateRote(float fromDegrees, float toDegrees)
	{
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
	}

	public void setRoteAxis(int rote)
	{
		mRote = rote;
	}
	
	public void setViewHeigth(float heigth)
	{
	  // Only the first non-zero value is kept and later calls are ignored, so this pivot offset is
	  // fixed once set; setViewWidth behaves the same way.
	  if (mViewHeigth == 0.f)
	  {
	    mViewHeigth = heigth;
	  }
	}
	
	public void setViewWidth(float width)
	{
	  if (mViewWidth == 0.f)
    {
      mViewWidth = width;
    }
	}
	
	public void updateRote(float toDegrees)
	{
		updateRote(mToDegrees, toDegrees);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		// The shift halves and truncates odd sizes: a width of 201 gives a centre of 100.
		mCenterX = (float)(width >> 1);
		mCenterY = (float)(height >> 1);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		final float fromDegress = mFromDegrees;
		// Linear interpolation: going from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
		float degrees = fromDegress + (mToDegrees - fromDegress) * interpolatedTime;
		final float centerX = mCenterX - mViewWidth;
		final float centerY = mCenterY + mViewHeigth;
		final Camera camera = mCamera;
		final Matrix matrix = t.getMatrix();
		// Saving and restoring the camera stops one frame's rotation from building up on the next.
		camera.save();
		switch (mRote)
		{
		case ROTE_X:
			camera.rotateX(degrees);
			break;
		case ROTE_Y:
			camera.rotateY(degrees);
			break;
		case ROTE_Z:
			camera.rotateZ(degrees);
			break;
		// An unknown axis value leaves the camera unrotated, so the matrix holds only translations
		// that cancel out.
		default:
			break;
		}
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the pivot to the origin, rotating, and then moving it back makes the view turn
		// about (centerX, centerY) rather than its top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
