/*
 * Holds activity-start reminders in memory, bucketed by start time in whole minutes.
 * onStartCommand adds or removes a bean by "type". A receiver registered in onCreate gets the
 * per-minute time tick, computes the minute five minutes ahead on the server-adjusted clock, and
 * notifies for that bucket before deleting it. Reminders do not survive the service being
 * destroyed.
 */
package com.fenlera.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.fenlera.R;
import com.fenlera.activity.ActivityFavorite;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.global.GlobalUtils;
import com.fenlera.global.PreferencesTool;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalPushService extends Service {
    /**
     * Value 0 removes a reminder, 1 adds one; a missing value (-1) is ignored.
     */
    public static final String LPS_INTENT_KEY_TYPE = "type";
    public static final String LPS_INTENT_KEY_BEAN = "bean";

    private NotificationManager notificationManager = null;

    private Notification pushNotification;

    /**
     * Key: start time in milliseconds divided down to minutes; value: the beans starting in that
     * minute.
     */
    private HashMap<Long, ArrayList<ActListItemBean>> pushMap;

    @Override
    public void onCreate() {
        super.onCreate();

        pushMap = new HashMap<Long, ArrayList<ActListItemBean>>();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        // ACTION_TIME_TICK is delivered once a minute and only to receivers registered in code,
        // hence registration here and unregistration in onDestroy.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);

        registerReceiver(broadcastReceiver, intentFilter);

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            return super.onStartCommand(intent, flags, startId);
        }

        // 添加推送type:0删除推送,1添加推送
        int type = intent.getIntExtra(LPS_INTENT_KEY_TYPE, -1);

        if (-1 == type) {
            return super.onStartCommand(intent, flags, startId);
        }

        // 得到bean
        ActListItemBean bean = (ActListItemBean) intent.getSerializableExtra(LPS_INTENT_KEY_BEAN);

        // 得到推送时间
        long pushTime = Long.valueOf(bean.getStarttime()) / 1000 / 60;
        // Converts starttime from milliseconds to minutes, e.g. "3660000" gives 61; types other
        // than 0 and 1 are ignored.
        switch (type) {
            case 0:
                delPush(pushTime, bean);
                break;

            case 1:
                addPush(pushTime, bean);
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationManager = null;
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * 添加推送<br/> 当添加过一次提醒之后后续的相同提醒将被抛弃。
     * 
     * @param pushTime
     * @param bean
     */
    private void addPush(long pushTime, ActListItemBean bean) {
        if (null != bean) {
            if (pushMap.containsKey(pushTime)) {
                for (int i = 0; i < pushMap.get(pushTime).size(); i++) {
                    String aId = pushMap.get(pushTime).get(i).getActivityid();
                    if (bean.getActivityid().equalsIgnoreCase(aId)) {
                        return;
                    }
                }
                // Appended only after the loop finds no bean with the same activity id; a new
                // minute gets a fresh list.
                pushMap.get(pushTime).add(bean);
            } else {
                ArrayList<ActListItemBean> list = new ArrayList<ActListItemBean>();
                list.add(bean);
                pushMap.put(pushTime, list);
            }
        }
    }

    /**
     * 删除已添加的提醒
     * 
     * @param pushTime
     * @param bean
     */
    private void delPush(long pushTime, ActListItemBean bean) {
        // Removes only the first match; an emptied list stays in the map until its minute is
        // checked.
        if (null != bean && pushMap.containsKey(pushTime)) {
            for (int i = 0; i < pushMap.get(pushTime).size(); i++) {
                String aId = pushMap.get(pushTime).get(i).getActivityid();
                if (bean.getActivityid().equalsIgnoreCase(aId)) {
                    pushMap.get(pushTime).remove(i);
                    return;
                }
            }
        }
    }

    /**
     * 判断是否到达提醒用户的时间点
     * 
     * @param pushTime
     */
    private void checkPush(long pushTime) {
        // Only the first bean of a minute is shown. The bucket is removed even when empty, so each
        // minute fires at most once.
        if (pushMap.containsKey(pushTime)) {
            if (pushMap.get(pushTime).size() > 0) {
                showNotification(pushMap.get(pushTime).get(0));
            }
            pushMap.remove(pushTime);
        }
    }

    /**
     * 接收时间片广播
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String receiveAction = intent.getAction();

            if (Intent.ACTION_TIME_TICK.equals(receiveAction)) {
                // Adds the stored time difference so the ticks follow the server's clock.
                long curTime = System.currentTimeMillis() + PreferencesTool.getDifferenceTime(context);
                // 提前五分钟提醒
                long pushTime = (curTime + 300000L) / 1000 / 60;
                checkPush(pushTime);
            }
        }
    };

    /**
     * 显示通知
     */
    private void showNotification(ActListItemBean bean) {
        if (null != bean) {
            // 构建remoteView
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_push_activities);
            remoteViews.setTextViewText(R.id.push_act_name, bean.getActivityname());
            String start_time = GlobalUtils.getTime(Long.valueOf(bean.getStarttime()));
            start_time = getString(R.string.push_start_time) + start_time;
            remoteViews.setTextViewText(R.id.push_start_time, start_time);
            // 构建intent
            Intent intent = new Intent(this, ActivityFavorite.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 构建PendingIntent
            PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.app_name, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // 创建notification
            pushNotification = new Notification();
            pushNotification.icon = R.drawable.icon;
            pushNotification.tickerText = getString(R.string.push_title);
            pushNotification.when = System.currentTimeMillis();
            pushNotification.defaults = Notification.DEFAULT_ALL;
            pushNotification.flags = Notification.FLAG_AUTO_CANCEL;
            pushNotification.contentView = remoteViews;
            pushNotification.contentIntent = pendingIntent;

            // Notify id 0 is fixed, so a new reminder replaces the one still shown.
            notificationManager.notify(0, pushNotification);
        }
    }
}
