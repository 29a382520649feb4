/*
 * Lets the user post a message, with an optional image, to Sina Weibo through the Social library.
 * onCreate checks the stored Weibo token first. If the token is not valid, it starts a login whose
 * result comes back through onActivityResult. initView runs only from a valid token or a
 * successful login. It fills the editor with fixed product text built from the intent's title and
 * url, and a text watcher keeps that prefix intact while counting the free characters left. The
 * share button passes the text and a cached image path to Social.share, and this activity, as the
 * RequestListener, handles completion or failure.
 */
package com.fenlera.activity.server;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.dao.Dao;
import com.lib.api.bean.ImageBean;
import com.lib.social.Social;
import com.lib.social.weibo.WeiboAccessToken;
import com.tool.load.cache.Extra;
import com.tool.util.UIUtils;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

public class ActivityShare extends BaseLoadingActivity implements View.OnClickListener, RequestListener {

    /**
     * Number of characters the user may add after the fixed product text; the counter view starts
     * at this value.
     */
    private final int MAX_INPUT_WORDS_SIZE = 56;
    /**
     * Length of the fixed product text; initView replaces it with the length of mAboutProduct, and
     * it serves both as the floor the watcher protects and as part of the editor's length limit.
     */
    private int MIN_RAW_WORDS_SIZE = 1;
    
    /**
     * Fixed prefix placed in the editor and put back whenever an edit reaches into it.
     */
    private String mAboutProduct;
    private EditText mMessage;
    private TextView mInputWordSum;
    private ImageView mImage;

    private ImageBean mShareImage;
    /**
     * Path of the image file handed to Social.share; onComplete deletes it after a successful
     * share.
     */
    private String mTampFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        WeiboAccessToken token = WeiboAccessToken.readAccessToken(this);
        // Without a valid session the views are not built here; initView runs later from
        // onActivityResult once login reports success.
        if (!token.isSessionValid()) {
            // 10: login request code, 1: login succeeded, 2: login failed
            Social.login(this, 0, getResources().getStringArray(R.array.third_app_key)[0],
                    getResources().getStringArray(R.array.third_app_screct_key)[0],
                    getResources().getStringArray(R.array.third_app_redirect)[0],
                    10, 1,
                    2, R.drawable.ic_back_clicked);
        } else {
            initView();
        }
    }

    private void initView() {

        mMessage = (EditText) findViewById(R.id.share_contact);
        mImage = (ImageView) findViewById(R.id.share_image);
        mInputWordSum = (TextView) findViewById(R.id.share_input_sum);

        mInputWordSum.setText(String.valueOf(MAX_INPUT_WORDS_SIZE));

        View titleBar = this.findViewById(R.id.title);
        TextView title = (TextView) titleBar.findViewById(R.id.tv_title_center);
        title.setText(R.string.titile_share);
        View backBtn = titleBar.findViewById(R.id.bt_title_left);
        backBtn.setOnClickListener(this);
        Button finBtn = (Button) titleBar.findViewById(R.id.bt_title_right);
        finBtn.setText(R.string.share);
        finBtn.setVisibility(View.VISIBLE);
        finBtn.setOnClickListener(this);

        Intent intent = this.getIntent();
        String iamgeKey = intent.getStringExtra("image");
        // The image extra is optional: with no key, mShareImage stays null and the share carries
        // no file.
        if (!TextUtils.isEmpty(iamgeKey)) {
            mShareImage = new ImageBean();
            mShareImage.setKey(iamgeKey);
            // The key is treated as the URL-encoded form of the image address, so decoding it
            // gives the URL to load.
            mShareImage.setUrl(URLDecoder.decode(mShareImage.getKey()));

            Extra ex = new Extra();
            ex.width = getResources().getDimensionPixelSize(R.dimen.ui_share_image_w);
            ex.heigth = getResources().getDimensionPixelSize(R.dimen.ui_share_image_h);

            bindImage(mShareImage.getKey(), mShareImage.getUrl(), mImage, ex);

        }

        String url = intent.getStringExtra("url");
        String name = intent.getStringExtra("title");
        mAboutProduct = String.format(this.getString(R.string.share_attention_us), name, url);
        // Example: if the formatted prefix is 30 characters long, the filter below caps the editor
        // at 30 + 56 = 86 characters.
        MIN_RAW_WORDS_SIZE = mAboutProduct.length();
        mMessage.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MIN_RAW_WORDS_SIZE + MAX_INPUT_WORDS_SIZE) });
        mMessage.setText(mAboutProduct);
        // Putting the cursor after the prefix makes typing append free text instead of editing the
        // fixed part.
        mMessage.setSelection(mMessage.getText().length());

        mMessage.addTextChangedListener(new TextWatcher() {
            boolean isEnd = true;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Marks an edit that starts before the prefix's last character, which
                // afterTextChanged then reverts.
                isEnd = ((start < MIN_RAW_WORDS_SIZE - 1) ? false : true);
                if (!isEnd ) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                String temp = s.toString();
                if (TextUtils.isEmpty(temp)) {
                    return;
                }

                int length = temp.length();
                // Text exactly as long as the prefix means no free text yet, so the full allowance
                // of 56 is shown.
                if (length == MIN_RAW_WORDS_SIZE) {
                    mInputWordSum.setText(String.valueOf(MAX_INPUT_WORDS_SIZE));
                    return;
                }
                // Example: with a 30-character prefix and 40 characters in the editor, the counter
                // shows 30 + 56 - 40 = 46.
                if (length >= MIN_RAW_WORDS_SIZE && isEnd) {
                    if (length > MIN_RAW_WORDS_SIZE && length <= MIN_RAW_WORDS_SIZE + MAX_INPUT_WORDS_SIZE ) {
                        mInputWordSum.setText(String.valueOf(MIN_RAW_WORDS_SIZE + MAX_INPUT_WORDS_SIZE - length));
                    }
                } else {
                    // the fixed product text was edited, restore it
                    s.clear();
                    // Clearing also drops any free text the user had typed, so only the bare
                    // prefix remains.
                    s.append(mAboutProduct);
                    isEnd = true;
                }

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware back key is consumed and does nothing here; the title bar back button is
        // the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.bt_title_left:
            finish();
            break;
        case R.id.bt_title_right:

            String msg = mMessage.getText().toString();
            WeiboAccessToken token = WeiboAccessToken.readAccessToken(this);
            // With no valid session nothing is sent, but the log entry below is still recorded.
            if (token.isSessionValid()) {
                Fenlera.showProgressbar(this, this.getString(R.string.tip_processing));
                // Dao.getFilePath maps the image key to a local file; without an image the share
                // is text-only.
                mTampFile = mShareImage == null ? null : Dao.getFilePath(mShareImage.getKey(), true);
                Social.share(this, 0, msg, mTampFile, this);

            }
            Fenlera.getLogAPI().recordLog("share_to_sina_weibo");
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 10: login request code, 1: login succeeded
        if (requestCode == 10) {
            switch (resultCode) {
            case 1:
                // After a successful login a push-setting flag is stored before the views are
                // built; any other result code, including 2, closes the activity.
                SharedPreferences pre = this.getSharedPreferences("sp_config", MODE_WORLD_READABLE);
                pre.edit().putBoolean("sp_setting_push", true).commit();
                initView();
                break;

            default:
                finish();
                break;
            }

        }
    }

    @Override
    public void onComplete(String response) {
        Fenlera.cancelProgressbar();

        // Only a successful share removes the temporary image file; the error callbacks leave it
        // in place.
        if (!TextUtils.isEmpty(mTampFile)) {
            File file = new File(mTampFile);
            if (file.exists()) {
                file.delete();
            }
        }
        showTips(R.string.tip_share_succeed);
        finish();
    }

    @Override
    public void onError(WeiboException error) {
        Fenlera.cancelProgressbar();
        // A failure keeps the activity open, so the user can press share again.
        showTips(R.string.tip_share_failed);
    }

    @Override
    public void onIOException(IOException error) {
        Fenlera.cancelProgressbar();
        showTips(R.string.tip_share_failed);
    }

    /**
     * The listener callbacks may not run on the UI thread, so the toast is posted through
     * runOnUiThread.
     */
    private void showTips(final int stringId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.displayToast(ActivityShare.this, stringId);
            }
        });
    }
}
