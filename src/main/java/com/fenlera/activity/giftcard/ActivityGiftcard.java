/*
 * Shows the gift card screen, choosing which gift card fragment to display from the status the
 * server reports. On each resume it shows a loading view and queries the user's gift card status.
 * When the reply reaches onPostExecute, the status code picks one of four fragments: bind phone,
 * set pay password, recharge or history. All fragment changes go through switchFragment, and
 * onGiftCardViewChange maps tags 1 to 3 onto the same switches. The user id and session id are
 * read once in onCreate and reused for every status query.
 */
package com.fenlera.activity.giftcard;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseFragmentActivity;
import com.fenlera.dao.Dao;
import com.fenlera.fragment.GiftCardBindPhoneFragment;
import com.fenlera.fragment.GiftCardHistroyFragment;
import com.fenlera.fragment.GiftCardPayPswFragment;
import com.fenlera.fragment.GiftCardPaymentFragment;
import com.fenlera.view.OnGiftCardViewChange;
import com.lib.api.bean.GiftCardStatus;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;

/**
 * 礼品卡主界面
 *
 */
public class ActivityGiftcard extends BaseFragmentActivity implements OnGiftCardViewChange, OnHttpCallbackListener {
    private View loadingView;
    private View emptyView;
    private View titleView;

    private String sessionId;

    private GiftCardBindPhoneFragment mBindPhoneFragment;
    private GiftCardHistroyFragment mCardHistroyFragment;
    private GiftCardPaymentFragment mCardPaymentFragment;
    private GiftCardPayPswFragment mCardPayPswFragment;
    private GiftCardStatus mgCardStatus;

    private FragmentManager mFragmentManager;
    private HttpHandler mHandler;

    /**
     * Holds the last status code parsed in onPostExecute: 0, 100, 110 or 111 each select a
     * fragment, and any other value selects none.
     */
    private int GIFTCARD_STATUS; // 礼品卡当前状态

    private String userId;
    /**
     * Starts false, so the first fragment shown appears without animation; it turns true only
     * after the history fragment has been shown once.
     */
    private boolean openAnimation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_giftcard);

        // One handler serves as both sender and callback target, so status replies come back to
        // onPostExecute on this activity.
        mHandler = new HttpHandler(this, this);

        mFragmentManager = getSupportFragmentManager();

        // The user is read once here, so a change of logged-in user while this activity lives is
        // not picked up by later queries.
        userId = Dao.getUser().getId();
        sessionId = Dao.getUser().getSessionId();

        intiView();
    }

    /**
     * 初始化控件
     */
    @SuppressWarnings("deprecation")
    private void intiView() {
        titleView = findViewById(R.id.layout_title);
        TextView tv_center = (TextView) titleView.findViewById(R.id.txt_center);
        tv_center.setText(getString(R.string.order_giftcard));
        tv_center.setTextColor(getResources().getColor(R.color.new_text_while));
        ((ImageView) findViewById(R.id.icon_left)).setImageResource(R.drawable.bt_back);

        loadingView = findViewById(R.id.layout_error);
        ((TextView) loadingView.findViewById(R.id.tv_error)).setText(R.string.tip_data_is_loading);

        emptyView = findViewById(R.id.layout_empty);
    }

    /**
     * 初始化礼品卡界面
     */
    @Override
    protected void onResume() {
        // Runs on every resume, not only the first, so returning from another screen re-queries
        // the status and may replace the current fragment.
        loadingView.setVisibility(View.VISIBLE);
        // 获取礼品卡当前状态
        Fenlera.getAPI().queryGiftCardStatus(mHandler, 45000, userId, sessionId);
        super.onResume();
    }

    /***
     * 切换界面
     * 
     * @param mFragment
     */
    public void switchFragment(Fragment mFragment) {
        // A new fragment instance is placed each time; previously shown fragments are not reused.
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        if (openAnimation)
            mTransaction.setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit);
        // The fragment goes into the window's root content container, over the views set in
        // onCreate. Allowing state loss lets this run when the HTTP reply arrives after the
        // activity has saved its state, where a plain commit would throw.
        mTransaction.replace(android.R.id.content, mFragment).commitAllowingStateLoss();
    }

    /**
     * 绑定手机号
     */

    public void intiBindPhoneFragment() {
        mBindPhoneFragment = new GiftCardBindPhoneFragment();
        switchFragment(mBindPhoneFragment);
    }

    /**
     * 设置支付密码
     */

    public void intiSetPswFragment() {
        mCardPayPswFragment = new GiftCardPayPswFragment();
        switchFragment(mCardPayPswFragment);
    }

    /**
     * 礼品卡充值
     */

    public void intiRechargerGiftCard() {
        mCardPaymentFragment = new GiftCardPaymentFragment();
        switchFragment(mCardPaymentFragment);
    }

    /**
     * 礼品卡历史记录
     */

    public void intiHistoryGiftCard() {
        mCardHistroyFragment = new GiftCardHistroyFragment();
        switchFragment(mCardHistroyFragment);
        // Set after the switch, so the history fragment itself does not animate the first time;
        // every later switch does. For example, history then recharge animates only the recharge
        // change.
        openAnimation = true;
    }

    /**
     * 切换界面
     * 
     * @param tag
     */
    @Override
    public void onGiftCardViewChange(int tag) {
        // Tags outside 1 to 3 are ignored, and there is no tag for the bind-phone fragment.
        switch (tag) {
            case 1: // 设置礼品卡支付密码
                intiSetPswFragment();
                break;

            case 2:
                intiHistoryGiftCard(); // 礼品卡历史记录
                break;

            case 3:
                intiRechargerGiftCard(); // 礼品卡充值
                break;

        }
    }

    @Override
    public void doInBackground(Message msg) {

    }

    @Override
    public void onPostExecute(Message msg) {
        Bundle data = msg.getData();
        // Replies without a "data" entry are ignored, leaving the loading view visible.
        if (data != null && data.containsKey("data")) {
            String json = data.getString("data");
            mgCardStatus = GiftCardStatus.getFromJSONString(json);
            // A reply that parses to no status object shows the empty view.
            if (mgCardStatus != null) {
                GIFTCARD_STATUS = mgCardStatus.getStatus();
                switch (GIFTCARD_STATUS) {

                    case 0: // 没绑定手机号
                        intiBindPhoneFragment();
                        break;

                    case 100: // 没设置礼品卡支付密码
                        intiSetPswFragment();
                        break;

                    case 110: // 已绑定手机号，但未操作过礼品卡
                        intiRechargerGiftCard();
                        break;

                    case 111: // 已操作过礼品卡（含有充值、消费记录）
                        intiHistoryGiftCard();
                        break;

                }

                // Reached even when the status matched no case, leaving only the title and no
                // fragment.
                loadingView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the references to the created fragments; the fragment manager still owns any
        // fragment that was placed.
        if (mBindPhoneFragment != null) {
            mBindPhoneFragment = null;
        }

        if (mCardHistroyFragment != null) {
            mCardHistroyFragment = null;
        }

        if (mCardPaymentFragment != null) {
            mCardPaymentFragment = null;
        }

        if (mCardPayPswFragment != null) {
            mCardPayPswFragment = null;
        }

        // The handler is created in onCreate, so it is non-null here unless onCreate failed before
        // that line.
        if (mHandler != null) {
            mHandler.onDestory();
        }
        super.onDestroy();
    }

}
