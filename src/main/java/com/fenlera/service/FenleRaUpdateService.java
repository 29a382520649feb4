/*
 * Runs one update check shortly after the service is created and then stops itself. onCreate posts
 * TAGE_CHECK_UPDATE after DELAY_TIME. onPostExecute either issues the check request or reposts the
 * message, and doInBackground routes response data tagged TAGE_CHECK_UPDATE to handleUpdate.
 * handleUpdate opens the update screen when needed, starts AppService unless the update is forced,
 * and calls stopSelf.
 */
package com.fenlera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.fenlera.Fenlera;
import com.fenlera.activity.server.ActivityUpdate;
import com.lib.api.bean.UpdateBean;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.cfg.Config;
import com.tool.util.AppAlert;
import com.tool.util.StringUtils;


public class FenleRaUpdateService extends Service implements OnHttpCallbackListener {

	protected final static int TAGE_CHECK_UPDATE = 1007;

	private HttpHandler mHandler;

	/**
	 * DELAY_TIME is the posting delay in milliseconds; TOTAL_TIME is the threshold compared with
	 * the stored spUsedTime, and it rises to 6000 after the first deferral.
	 */
	private int DELAY_TIME = 3000;
	private int TOTAL_TIME = 3000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		initHandler();

		mHandler.sendEmptyMessageDelayed(TAGE_CHECK_UPDATE, DELAY_TIME);

		super.onCreate();
	}

	private void initHandler() {
		if (mHandler == null) {
			mHandler = new HttpHandler(this, this);
		}
	}

	@Override
	public void doInBackground(Message msg) {
		Bundle b = msg.getData();
		// Messages whose bundle lacks a state key are dropped before the tag is examined.
		if (b == null || !b.containsKey("state"))
			return;
		String json = b.getString("data");
		int tage = b.getInt("tage");
		switch (tage) {
		case TAGE_CHECK_UPDATE:
			handleUpdate(json);
			break;
		default:
			break;
		}

	}

	@Override
	public void onPostExecute(Message msg) {
		// Check now while the stored used time is below TOTAL_TIME, otherwise retry later with a larger limit
		if (TOTAL_TIME > Config.getLong(this, "spUsedTime", 0L)) {

			switch (msg.what) {
			case TAGE_CHECK_UPDATE:
				checkUpdate();
				break;
			default:
				break;
			}
		} else {
			// Removing first keeps at most one check pending. For example, with spUsedTime at 4000
			// the first pass fails 3000 > 4000, reposts and raises the limit, and the next pass
			// meets 6000 > 4000 and checks.
			mHandler.removeMessages(TAGE_CHECK_UPDATE);
			mHandler.sendEmptyMessageDelayed(TAGE_CHECK_UPDATE, DELAY_TIME);
			TOTAL_TIME = 6000;
		}
	}

	private void checkUpdate() {
		// Sets the tag that doInBackground switches on when the response arrives.
		mHandler.setTage(TAGE_CHECK_UPDATE);
		Fenlera.getAPI().checkUpdate(mHandler, 11250, true);
	}

	private void handleUpdate(String json) {
		UpdateBean up = UpdateBean.getFromJSONString(json);
		// A missing bean or an empty download URL is treated as no update, so AppService starts
		// directly.
		if (up == null || TextUtils.isEmpty(up.getDownloadUrl())) {
			startService(new Intent(this, AppService.class));
		} else {
			boolean b = StringUtils.compareVersion(AppAlert.getVersionName(this), up.getVersion());
			if (b) {
				Config.setString(this, "sp_online_version_name", up.getVersion());
				Config.setBoolean(this, "sp_update_is_force", up.isForce());
				// The version and force flag are saved before the screen opens;
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
				Intent i = new Intent(this, ActivityUpdate.class);
				i.putExtra("data", false);
				i.putExtra("json", json);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				// A forced update does not start AppService here.
				if (!up.isForce()) {
					startService(new Intent(this, AppService.class));
				}
			} else {
				startService(new Intent(this, AppService.class));
			}
		}
		// Every branch ends here, so the service stops after handling one response.
		closeUpdateService();
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			// Drops a pending check so it cannot fire after the service is destroyed.
			mHandler.removeMessages(TAGE_CHECK_UPDATE);
		}
		super.onDestroy();
	}

	private void closeUpdateService() {
		stopSelf();
	}

}
