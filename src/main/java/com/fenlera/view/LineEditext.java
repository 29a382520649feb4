/*
 * EditText that draws a one-pixel blue line along its bottom edge after normal drawing, from x 0
 * to width-1 at y height-1 so the line stays inside the view. It has only the XML-inflation
 * constructor.
 */
package com.fenlera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditext extends EditText {
	
	private  Paint mPaint;

	public LineEditext(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mPaint=new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLUE);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		canvas.drawLine(0, this.getHeight()-1, this.getWidth()-1, this.getHeight()-1, mPaint);
		
	}

}
