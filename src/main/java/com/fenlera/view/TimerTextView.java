/*
 * Countdown label that shows the remaining milliseconds as the prefix followed by HH:MM:SS or
 * MM:SS. updateTimer starts the count. A handler then re-posts a tick every 1000, each carrying
 * 1000 less, until the value is no longer positive, and then clears the text.
 */
package com.fenlera.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 有倒计时的时间控件
 */
public class TimerTextView extends TextView {

	private final int DELAY_TIME = 1000;
	private final int ACTION_UPDATE = 10;
	private Handler handler;
	private String KEY = "timer";

	private String preText;

	public TimerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTimer();
	}

	public TimerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTimer();
	}

	public TimerTextView(Context context) {
		super(context);
		initTimer();
	}

	public void setPreText(String txt) {
		preText = txt;
	}

	/**
	 * Leaves the handler null, so updateTimer and stop must not be called afterwards.
	 */
	public void onDestory() {
		handler.removeMessages(ACTION_UPDATE);
		handler = null;
	}

	public void updateTimer(long difftime) {

		if (difftime < 1) {
			stop();

		} else {
			// Removing the pending tick first keeps a single countdown chain running when the
			// timer is restarted.
			handler.removeMessages(ACTION_UPDATE);
			updateTimerContext(difftime);
		}
	}

	public void stop() {
		handler.removeMessages(ACTION_UPDATE);
		setText("");
	}

	private void updateTimerContext(long difftime) {
		this.setText(preText + formatTime(difftime));
		Message msg = handler.obtainMessage(ACTION_UPDATE);
		// Starting at 2500 shows "00:02", then 1500 shows "00:01" and 500 shows "00:00"; the tick
		// carrying -500 clears the text.
		msg.getData().putLong(KEY, difftime - DELAY_TIME);
		handler.sendMessageDelayed(msg, DELAY_TIME);
	}

	private String formatTime(long diff) {
		// 3725000 splits into 1 hour, 2 minutes and 5 seconds, formatted "01:02:05"; under an
		// hour, 65000 gives "01:05".
		int hour = (int) (diff / (60 * 60 * 1000));
		int min = (int) (diff % (60 * 60 * 1000) / (60 * 1000));
		int second = (int) (diff % (60 * 1000) / 1000);
		String ret = null;
		if (hour > 0) {
			ret = formatTime(hour, min, second);
		} else {
			ret = formatTime(min, second);
		}

		return ret;
	}

	private String formatTime(int min, int second) {
		String minStr = null;
		String secendStr = null;

		if (min > 9) {
			minStr = String.valueOf(min);
		} else {
			minStr = "0" + min;
		}

		if (second > 9) {
			secendStr = String.valueOf(second);
		} else {
			secendStr = "0" + second;
		}

		return minStr + ":" + secendStr;
	}

	private String formatTime(int hour, int min, int second) {
		String hourStr = null;
		if (hour > 9) {
			hourStr = String.valueOf(hour);
		} else {
			hourStr = "0" + hour;
		}
		return hourStr + ":" + formatTime(min, second);
	}

	/**
	 * 初始化 定时器
	 */
	private void initTimer() {
		preText = "";
		// Handler() binds to the looper of the thread that constructs the view, so ticks update
		// the text on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case ACTION_UPDATE:
					Bundle bundle = msg.getData();
					long difftime = bundle.getLong(KEY);
					if (difftime > 0) {
						updateTimerContext(difftime);

					} else {
						stop();
					}

					break;

				default:
					break;
				}
			}

		};
	}

}
