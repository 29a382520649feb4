package com.fenlera.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * 封面流效果的Gallery：居中的图片正面显示，离中心越远的图片绕Y轴转得越多、往后退得越深，
 * 偏离一个图片宽度以上时转到 MAX_ROTATION 为止。
 */
public class CoverFlowGallery extends Gallery {

	/** 最大旋转角度 */
	private static final int MAX_ROTATION = 60;
	/** 每旋转一度往后退的距离 */
	private static final float DEPTH_PER_DEGREE = 4f;

	private final Camera mCamera = new Camera();

	public CoverFlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int width = child.getWidth();
		int height = child.getHeight();
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		if (width == 0) {
			return true;
		}
		int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int childCenter = child.getLeft() + width / 2;
		// 左边的图片转向右，右边的转向左，例如偏离半个宽度转 30 度
		float ratio = Math.max(-1f, Math.min(1f, (float) (center - childCenter) / width));
		float angle = MAX_ROTATION * ratio;

		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0, 0, Math.abs(angle) * DEPTH_PER_DEGREE);
		mCamera.rotateY(angle);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// 绕图片中心转
		matrix.preTranslate(-width / 2f, -height / 2f);
		matrix.postTranslate(width / 2f, height / 2f);
		return true;
	}
}
