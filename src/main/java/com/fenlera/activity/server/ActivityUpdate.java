/*
 * Shows an available app update, parsed from the intent's json extra, and lets the user download
 * and install it. onCreate closes at once if there is no update or download URL. Otherwise it
 * builds the view and wires the buttons, hiding the "later" button for forced updates. Downloader
 * queues the download with this activity as listener: downloading drives the progress bar, and
 * downloaded turns the single install button into either an install action or a retry.
 * mDownloading and mDownLoadFailed carry the state shared between the click handler and these
 * callbacks.
 */
package com.fenlera.activity.server;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.dao.Dao;
import com.fenlera.global.DialogUtils;
import com.lib.api.bean.UpdateBean;
import com.tool.app.Downloader;
import com.tool.cfg.Config;
import com.tool.util.AppAlert;

import java.io.File;

public class ActivityUpdate extends BaseLoadingActivity implements Downloader.OnDownloadListener, View.OnClickListener{

    private UpdateBean mUpdate;
    private View mLayoutUpdate;
    private View mLayoutDownload;

    private TextView mInstallOrDownload;

    private String mDownloadApkFile;
    
    private TextView mDownloadProcess;
    private ProgressBar mProgressBar;
    /**
     * Set after a failed download; it makes the install button restart the download instead of
     * installing.
     */
    private boolean mDownLoadFailed = false;
    /**
     * Keeps a second download from being queued while one runs; it is reset only in onCreate and
     * on retry.
     */
    private boolean mDownloading = false;
    
    private boolean isUserNotUpdate =  false;
    /**
     * Copied from the update bean; decides whether back asks to quit the app or just closes this
     * screen.
     */
    private boolean isForceUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDownLoadFailed = false;
        mDownloading = false;

        String json = this.getIntent().getStringExtra("json");
        mUpdate = UpdateBean.getFromJSONString(json);
        if(mUpdate != null){
            isForceUpdate = mUpdate.isForce();
        }
        
        
        // Finishing here skips setContentView, so nothing is shown.
        if (mUpdate == null || TextUtils.isEmpty(mUpdate.getDownloadUrl())) {
            finish();
        } else {
            initView();
            mLayoutUpdate.findViewById(R.id.bt_action_download_now).setOnClickListener(this);
            mInstallOrDownload.setOnClickListener(this);

            View btDonwloadLater = mLayoutUpdate.findViewById(R.id.bt_action_download_later);
            btDonwloadLater.setOnClickListener(this);
            if (mUpdate.isForce()) {
                btDonwloadLater.setVisibility(View.GONE);
            } else {

                btDonwloadLater.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    protected boolean onBackKeyClicked() {
        // A forced update cannot be dismissed: back opens the quit dialog instead of closing the
        // screen.
        if(isForceUpdate){
            appQuit();
        }else{
            isUserNotUpdate = true;
            finish();
        }
        return true;
    }
    
    private void appQuit(){
        DialogUtils.getInstance().showDialog(this,
                this.getString(R.string.app_quit_message, this.getString(R.string.app_name)), this.getString(R.string.cancel), null,
                this.getString(R.string.comfirm), new Runnable() {

                    @Override
                    public void run() {
                        // Confirming brings ActivityMain forward with clear-top and the isCloseApp
                        // extra set.
                        Intent i = new Intent(getContext(), ActivityMain.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        i.setAction("com.shangpin.action.STORLL");
                        i.putExtra("isCloseApp", true);
                        startActivity(i);
                    };
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean checkFileExit(String file) {
        File file2 = new File(file);
        // A file counts as present only if its size equals the apk size stored under
        // sp_online_apk_size, which defaults to 0 when unset.
        boolean checkSize = file2.exists() && file2.length() == Config.getLong(this, "sp_online_apk_size", 0L);
        return checkSize;
    }

    private void initView() {
        // The view lookups need this layout set first, so initView must run before onCreate wires
        // any listener.
        this.setContentView(R.layout.activity_update);
        TextView textView = (TextView) findViewById(R.id.tv_current_version);
        textView.setText(this.getString(R.string.tip_current_version, AppAlert.getVersionName(this)));

        textView = (TextView) findViewById(R.id.tv_online_version);
        textView.setText(this.getString(R.string.tip_online_version, mUpdate.getVersion()));

        textView = (TextView) findViewById(R.id.tv_online_content);
        textView.setText(this.getString(R.string.tip_update_content, mUpdate.getPrompt()));
        mLayoutUpdate = findViewById(R.id.layout_action);
        mLayoutDownload = findViewById(R.id.layout_process);

        mProgressBar = (ProgressBar) mLayoutDownload.findViewById(R.id.download_progress_bar);
        mDownloadProcess = (TextView) mLayoutDownload.findViewById(R.id.tv_download_process);

        mInstallOrDownload = (TextView) findViewById(R.id.bt_action_install_now);
    }

    private void delFile(String file) {
        File file2 = new File(file);
        file2.delete();
    }
    
    private void initAndStartDownloadApk() {
        if (!mDownloading) {
            mDownloading = true;
            // prepareDownload swaps the action buttons for the progress layout and disables the
            // install button until downloaded re-enables it.
            prepareDownload();
            
            // The apk is saved to the data cache directory; progress and result return through
            // downloading and downloaded.
            Downloader.getInstant().addDownloadQuene(Dao.getDataCacheDir(), mUpdate.getDownloadUrl(), this);
        }
    }

    private void prepareDownload() {
        mInstallOrDownload.setEnabled(false);
        mInstallOrDownload.setSelected(true);
        mInstallOrDownload.setTextColor(getResources().getColor(R.color.new_text_gray));
        mLayoutUpdate.setVisibility(View.GONE);
        mLayoutDownload.setVisibility(View.VISIBLE);
    }

    @Override
    public void startDownload() {

    }

    @Override
    public void downloading(int tatol, int current) {
        // The maximum only grows, so a smaller total reported later never shrinks the bar.
        // Example: max 0, total 5000 gives max 5000, and current 2500 then shows half.
        if (mProgressBar.getMax() < tatol) {
            mProgressBar.setMax(tatol);
        }

        mProgressBar.setProgress(current);

        mDownloadProcess.setText(this.getString(R.string.tip_download_process, tatol, current));

    }

    @Override
    public void downloaded(boolean successed, final String file, String unkeyUrl) {

        mInstallOrDownload.setEnabled(true);
        mInstallOrDownload.setSelected(false);
        mInstallOrDownload.setTextColor(getResources().getColor(R.color.new_text_while));
        

        // Shows the full amount once the download ends, whether or not it succeeded.
        int tatol = mProgressBar.getMax();
        mDownloadProcess.setText(this.getString(R.string.tip_download_process, tatol, tatol));

        // On success the button installs the saved file; on failure the partial file is deleted,
        // the progress layout hides and the button becomes a retry.
        if (successed) {
            mInstallOrDownload.setText(R.string.install_now);
            mDownloadApkFile = file;
        } else {
            delFile(file);
            mLayoutDownload.setVisibility(View.GONE);
            mDownLoadFailed = !successed;
            mInstallOrDownload.setText(R.string.try_to_reload);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.bt_action_download_now:
            initAndStartDownloadApk();
            break;
        case R.id.bt_action_download_later:
            isUserNotUpdate =  true;
            this.finish();
            break;
        case R.id.bt_action_install_now:
            // the same button retries a failed download or installs the downloaded apk
            if (mDownLoadFailed) {
                mInstallOrDownload.setText(R.string.install_now);
                mDownLoadFailed = false;
                // Clearing mDownloading lets initAndStartDownloadApk queue a fresh download.
                mDownloading = false;
                initAndStartDownloadApk();
            } else {
                // mDownloadApkFile is set only by a successful downloaded callback.
                AppAlert.retrieveApkFromDir(this,mDownloadApkFile);
                AppAlert.installAPK(this,  mDownloadApkFile);
            }
            break;
        default:
            break;
        }

    }

}
