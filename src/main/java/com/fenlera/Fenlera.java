/*
 * Starts the app's shared services in onCreate (Config, AliWallet, the remote and local APIs, Dao
 * storage, action logging and image loading) and exposes them through static getters, along with
 * helpers for dialogs, the keyboard, dates and a list of activity ids. APIRemote calls back into
 * this class in three steps: hasCircumvent marks requests that carry userid or sessionid,
 * checkCircumventAccordingRule flags replies whose JSON code is "-2", and onCircumvent passes the
 * failed HttpBean to CricumventHandler. That handler logs in again using the stored account type.
 * It then either replays the original request with the new ids, or opens the login screen and
 * clears every stored token. The static getters and mContext hold values only after onCreate has
 * run.
 */
package com.fenlera;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.aliwallet.AliFastLogin;
import com.fenlera.aliwallet.AliWallet;
import com.fenlera.aliwallet.AliWalletToken;
import com.fenlera.dao.Dao;
import com.fenlera.global.PreferencesTool;
import com.fenlera.http.IKey;
import com.fenlera.http.SendLog2RemoteKit;
import com.fenlera.service.AppService;
import com.lib.api.APILocal;
import com.lib.api.APILog;
import com.lib.api.APIRemote;
import com.lib.api.HttpBean;
import com.lib.api.bean.User;
import com.lib.api.bean.UserBuyInfo;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.lib.social.ITokenBean;
import com.lib.social.qq.TencentAccessToken;
import com.lib.social.weibo.WeiboAccessToken;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tool.Log;
import com.tool.cfg.Config;
import com.tool.util.DeviceInfoUtils;
import com.tool.util.StringUtils;
import com.tool.util.UIUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fenlera extends Application implements APIRemote.OnHttpCircumventListener, Thread.UncaughtExceptionHandler {

    /**
     * Backs the login dialog. The title's right button cancels by sending -1 to the handler, and
     * the login button validates the fields and then logs in with that same handler. editText[0]
     * is the account field and editText[1] the password field, so at least two fields must be
     * passed.
     */
    class LoginClickListener implements View.OnClickListener {
        private HttpHandler handler;
        private Dialog dialog;
        private EditText[] editText;

        LoginClickListener(HttpHandler handler, Dialog dialog, EditText... editText) {
            this.handler = handler;
            this.dialog = dialog;
            this.editText = editText;

            // Prefills the account field with the stored account, so logging in again after a
            // session failure only needs the password.
            editText[0].setText(Dao.getUser().getAccount());
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_title_right:
                    handler.sendEmptyMessage(-1);
                    dialog.dismiss();
                    break;
                // Checks run in order and stop at the first failure with a toast: empty account,
                // an account that is neither an email nor a phone number, empty password, then a
                // password under 6 characters. For example, a 5-character password is rejected and
                // a 6-character one passes.
                case R.id.login:
                    String account = editText[0].getText().toString();
                    String password = editText[1].getText().toString();
                    if (TextUtils.isEmpty(account)) {
                        UIUtils.displayToast(getBaseContext(), R.string.error_login_account_is_empty);
                    } else if (!UIUtils.isEmail(account) && !UIUtils.isPhoneNumber(account)) {
                        UIUtils.displayToast(getBaseContext(), R.string.error_login_account_is_invalide);
                    } else if (TextUtils.isEmpty(password)) {
                        UIUtils.displayToast(getBaseContext(), R.string.error_login_password_is_empty);
                    } else if (password.length() < 6) {
                        UIUtils.displayToast(getBaseContext(), R.string.error_login_password_is_invalide);
                    } else {
                        Dao.getUser().setAccount(account);
                        String str = Dao.getUser().getAccount();
                        if (!account.equals(str)) {
                            Dao.getUser().setAccount(account);
                        }
                        // From initFastLoginView the handler is mCricumventHandler, whose tag
                        // tryLoginTwice set to TAGE_TRY_LOGIN, so the default branch of
                        // onPostExecute routes this reply to handleLogin.
                        getAPI().login(handler, 45000, account, password);
                        dialog.dismiss();
                    }
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * One handler serves the retry flow and the startup jobs. Message -2 starts a re-login for a
     * failed request, -1 reports a cancelled re-login, 41 uploads the action log, 50 clears the
     * image cache and 100 queries buy info. Any other message is a server reply whose bundle
     * "tage" picks the parser. The field data keeps the request being retried until the later
     * reply arrives; a second -2 overwrites it, so one retry is tracked at a time.
     */
    class CricumventHandler extends HttpHandler implements OnHttpCallbackListener {
        private HttpBean data;

        private CricumventHandler(Context context) {
            super(context);
        }

        @Override
        public void doInBackground(Message msg) {
        }

        @Override
        public void onPostExecute(Message msg) {

            switch (msg.what) {
                case -2:
                    data = (HttpBean) msg.obj;
                    if (data != null) {
                        tryLoginTwice(data);
                    }
                    break;
                // LoginClickListener sends this when the dialog is cancelled. The original
                // request's handler gets -2 and all stored login data is cleared. This relies on
                // data having been set by an earlier -2 message.
                case -1:
                    data.getHandler().sendEmptyMessage(-2);
                    onLoginFailed();
                    break;
                case 41:
                    getLogAPI().sendLog();
                    break;
                case 50: // 清理缓存
                    Dao.clearCache(Dao.getImageCacheDir());
                    break;
                // The query runs only while logged in. The tag is set before the request, so its
                // reply goes to handleUserBuyInfo in the default branch. The delayed startup
                // message from init and queryUserBuyInfo both reach this case.
                case TAGE_QUERY_USER_BUYINFO:
                    User user = Dao.getUser();
                    if (Dao.getUser().isLogin()) {
                        mCricumventHandler.setTage(TAGE_QUERY_USER_BUYINFO);
                        getAPI().queryUserBuyInfo(mCricumventHandler, 45000, user.getId(), user.getSessionId(), "", 2);
                    }
                    break;
                default:
                    // The local Bundle named data hides the HttpBean field only inside this
                    // branch; a reply with no "data" key is ignored.
                    Bundle data = msg.getData();
                    if (data != null && data.containsKey("data")) {
                        int tage = data.getInt("tage");
                        String json = msg.getData().getString("data");
                        if (tage == TAGE_QUERY_USER_BUYINFO) {
                            handleUserBuyInfo(json);
                        } else {
                            handleLogin(json);
                        }
                    }
                    break;
            }

        }

        /**
         * Clears the stored user and the weibo, Tencent (slots 0 and 1) and AliWallet login data.
         */
        protected void onLoginFailed() {
            Dao.getUser().clear();
            WeiboAccessToken.clear(getContext());
            AliWallet.getAliWalletToken().clear();
            AliWallet.getAliFastLoginData().clear();
            TencentAccessToken.clear(getContext(), 0);
            TencentAccessToken.clear(getContext(), 1);
        }

        /**
         * A valid user keeps the account type it had before the re-login and is stored. The failed
         * request's parameters are then patched in place, so the replay carries the new id and
         * session. Only keys already present are replaced, under both spellings "userid" and
         * "userId". The request is resent with the same URL, handler, 45000 value and method. An
         * invalid reply instead opens the login screen, sends -1 to the original handler and
         * clears all login data.
         */
        private void handleLogin(String json) {
            User user = User.getFromJSONString(json);
            if (user.isValide()) {
                user.setType(Dao.getUser().getType());
                Dao.setUser(user);
                Dao.storageUser(json);

                if (data != null && data.getParams() != null) {
                    if (data.getParams().containsKey("userid")) {
                        data.getParams().put("userid", user.getId());
                    }
                    if (data.getParams().containsKey("userId")) {
                        data.getParams().put("userId", user.getId());
                    }

                    if (data.getParams().containsKey("sessionid")) {
                        data.getParams().put("sessionid", user.getSessionId());
                    }
                    // The app's own query is replayed on this handler: its reply is a buy-info reply.
                    if (data.getHandler() == this) {
                        setTage(TAGE_QUERY_USER_BUYINFO);
                    }
                    getAPI().request(data.getUrl(), data.getHandler(), data.getParams(), 45000, data.isPost());
                }

            } else {
                Intent i = new Intent();
                i.setClass(data.getHandler().getContext(), ActivityLogin.class);
                // The app's own queries run on a handler of the Application, which has no task to open it in.
                if (!(data.getHandler().getContext() instanceof Activity)) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // A non-zero type marks a third-party account; the login screen receives flag
                // "third_login" and the type as extras.
                int accountType = Dao.getUser().getType();
                if (accountType != 0) {
                    i.putExtra("flag", "third_login");
                    i.putExtra("type", accountType);
                }
                data.getHandler().getContext().startActivity(i);
                data.getHandler().sendEmptyMessage(-1);
                onLoginFailed();
            }
        }
    }

    /**
     * Logging backend returned by getLogAPI. Action recording and uploads go to mSendLogKit of the
     * Fenlera instance that created it, because this is an inner class and mLogAPI is built only
     * once per process.
     */
    class APILogImpl extends APILog {

        @Override
        public void recordLog(String action) {
            mSendLogKit.recordAction(action);
        }

        @Override
        public void sendLog() {
            mSendLogKit.sendLogAction();
        }

        @Override
        public void sendAppErrLog(String short_url, Throwable exception) {
            // In debug mode the full trace is only logged locally. Otherwise it is posted with no
            // handler, carrying the full trace as "long", the summary from getStackMessage as
            // "short" and the device model.
            if (Log.isDubge()) {
                Log.e("fenlera", getStackDetail(exception));
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("long", getStackDetail(exception));
                params.put("short", getStackMessage(mContext, exception));
                params.put("model", Build.MODEL);
                getAPI().request(short_url, null, params, 45000, true);
            }
        }

        @Override
        public void onDestory() {
            mSendLogKit.onDestroy();
        }

    }

    /**
     * Tag for buy-info replies. Its value, 100, is also the what of the message that starts the
     * buy-info query in onPostExecute.
     */
    public static final int TAGE_QUERY_USER_BUYINFO = 100;

    /**
     * Tag set before a re-login; a reply with any tag other than TAGE_QUERY_USER_BUYINFO is parsed
     * as a login reply.
     */
    public static final int TAGE_TRY_LOGIN = 109;
    private static final String SEPARATOR = " # ";

    private static boolean mIsRunning = false;
    /**
     * The single progress dialog shared by showProgressbar and cancelProgressbar; it keeps the
     * context it was built with until cancelled.
     */
    private static Dialog mDialog;
    private static Fenlera mContext; // application context
    /**
     * Width of the login dialog: the screen width minus 40, set in onCreate.
     */
    private static int mDaliogWidth;

    /**
     * The default handler saved before this class takes over uncaught exceptions on the main
     * thread; it stays null in debug mode.
     */
    private Thread.UncaughtExceptionHandler mUEHandler;
    private static APIRemote mAPI;
    private static APILocal mLoaclAPI;

    private static APILog mLogAPI;

    private SendLog2RemoteKit mSendLogKit;

    private HttpHandler mCricumventHandler;

    /**
     * getActiveSaleDesc subtracts this from SystemClock.elapsedRealtime(), so it must be taken
     * from that clock for the difference to mean elapsed time.
     */
    private static long mRequestTime;

    private static long mRemoteSystemTime;

    /**
     * Activity ids, compared without regard to case; addCancelIdToList keeps them free of
     * duplicates.
     */
    private static ArrayList<String> cancelCollectActsId = new ArrayList<String>();

    /**
     * Config, AliWallet, the remote API and Dao are set up first because the objects below read
     * from them; the remote API comes before Dao, whose readConfig hands it a stored invite channel.
     * The static APIs are built once per process and kept if they already exist, but the token is
     * reloaded every time.
     */
    private void init(boolean isDebug) {
        Config.init("sp_config");
        AliWallet.init(this);
        if (mAPI == null) {
            String channelId = ChannelId.getChannelIdByChannelName(mContext);
            mAPI = new APIRemote(this, IKey.API_URL, IKey.API_URL_HTTPS, channelId, this, isDebug);
        }
        Dao.init(this);
        mSendLogKit = new SendLog2RemoteKit(this, IKey.API_URL + "fileuploadTerminal", Dao.getActionLogFile());
        mCricumventHandler = new CricumventHandler(this);

        if (mLoaclAPI == null) {
            mLoaclAPI = new APILocal(this, R.raw.sp_pcat);
        }
        mAPI.setToken(PreferencesTool.getString(this, "sp_user_token"));
        if (mLogAPI == null) {
            mLogAPI = new APILogImpl();
        }
        Log.enableDubge(isDebug);
        // The startup jobs are spread out on mCricumventHandler: the buy-info query after 1 s, the
        // log upload after 2 s and clearing the image cache after 3 s. The handler must already
        // exist, which is why it is built above.
        mCricumventHandler.sendEmptyMessageDelayed(100, 1000);
        mCricumventHandler.sendEmptyMessageDelayed(41, 2000);
        mCricumventHandler.sendEmptyMessageDelayed(50, 3000);
    }

    /**
     * Forwards a command and its bundle to AppService; the Message overload unpacks what and
     * getData() into this call.
     */
    public static void sendMessageToService(int commond, Bundle b) {
        AppService.onCommond(commond, b);
    }

    public static void sendMessageToService(Message msg) {
        sendMessageToService(msg.what, msg.getData());
    }

    /**
     * Builds a non-cancelable login dialog in the given context, sized to mDaliogWidth. The login
     * button and the title's right (cancel) button share one LoginClickListener, and the left
     * title button is hidden. A Dialog needs an Activity context, which tryLoginTwice checks
     * before calling this.
     */
    protected void initFastLoginView(HttpHandler handler, Context context) {
        Dialog dialog = new Dialog(context, R.style.dialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.login_dialog, null, false);
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(mDaliogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        dialog.setCancelable(false);
        dialog.setContentView(view);

        LoginClickListener l = new LoginClickListener(handler, dialog,
                (EditText) view.findViewById(R.id.account), (EditText) view.findViewById(R.id.password));
        view.findViewById(R.id.login).setOnClickListener(l);

        // view now points at the title bar, so the next lookups search only inside it.
        view = view.findViewById(R.id.title);
        TextView tv = (TextView) view.findViewById(R.id.tv_title_center);
        tv.setText(R.string.title_login);

        Button bt = (Button) view.findViewById(R.id.bt_title_right);
        bt.setText(R.string.cancel);
        bt.setVisibility(View.VISIBLE);
        bt.setOnClickListener(l);

        view.findViewById(R.id.bt_title_left).setVisibility(View.INVISIBLE);
        dialog.show();
    }

    /**
     * Returns the first stack frame inside the app package, e.g. "com.fenlera.Foo # bar # 42".
     * Failing that, it returns the text between the first "{" and "}" of the message, and failing
     * that, the top frame.
     */
    protected String getStackMessage(Context context, Throwable exception) {
        String result = "";
        String packageName = context.getPackageName();
        StackTraceElement[] stacks = exception.getStackTrace();
        // Frames run from the throw point outward, so the app frame nearest the throw point is
        // chosen.
        for (StackTraceElement stack : stacks) {
            String traceTag = stack.getClassName();
            if (traceTag.startsWith(packageName)) {
                result = new StringBuilder().append(stack.getClassName()).append(SEPARATOR).append(stack.getMethodName())
                        .append(SEPARATOR).append(stack.getLineNumber()).toString();
                break;
            }
        }

        if (TextUtils.isEmpty(result)) {
            String message = exception.getMessage();
            // For a message such as "ComponentInfo{a/b.C}: failed" the result is "a/b.C"; the
            // search for "}" starts at the first "{", so a "}" that comes before it is ignored.
            if (message != null && message.contains("{") && message.indexOf("}", message.indexOf("{")) > 0) {
                result = message.substring(message.indexOf("{") + 1, message.indexOf("}", message.indexOf("{")));
            }
        }

        if (TextUtils.isEmpty(result)) {
            StackTraceElement stack = exception.getStackTrace()[0];
            result = new StringBuilder().append(stack.getClassName()).append(SEPARATOR).append(stack.getMethodName())
                    .append(SEPARATOR).append(stack.getLineNumber()).toString();
        }

        return result;
    }

    /**
     * The full printed stack trace, or "" when tr is null.
     */
    protected String getStackDetail(Throwable tr) {
        String message = "";
        if (tr != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            tr.printStackTrace(pw);
            message = sw.toString();
        }
        return message;
    }

    /**
     * Acts only when the "sp_runing" preference is true; it then sends an explicit broadcast to
     * the named receiver class in package com.fenlera.
     */
    public static void launchFenlera(Context context) {
        if (PreferencesTool.getBoolean(context, "sp_runing")) {
            Intent intent = new Intent("com.shangpin.LAUNCH_FENLERA");
            intent.setClassName("com.fenlera", "com.fenlera.broadcast.LauchAppBroadcastReceiver");
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;
        mDaliogWidth = DeviceInfoUtils.getScreenWidth(this) - 40;

        // Debug mode comes from the R.bool.debug resource, not BuildConfig.DEBUG. It controls
        // logging and whether the crash handler is installed.
        boolean isDebug = getResources().getBoolean(R.bool.debug);
        init(isDebug);
        if (!isDebug) {
            mUEHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Only the thread running onCreate, the main thread, gets this handler; other threads
            // keep the default.
            Thread.currentThread().setUncaughtExceptionHandler(this);
        }

        // Images are cached in memory and, with no size limit, on disk in Dao's image cache
        // directory, which handler message 50 clears at startup.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration con = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options).diskCache(new UnlimitedDiscCache(new File(Dao.getImageCacheDir()), null, new FileNameGenerator() {
                    // A picture is stored under its key + ".bat", where Dao.getFilePath(key, true) (the share image) reads it
                    public String generate(String imageUri) {
                        return URLEncoder.encode(imageUri) + ".bat";
                    }
                }))
                .build();

        ImageLoader.getInstance().init(con);
    }

    @Override
    public void onCircumvent(HttpBean data) {
        // Called by APIRemote with the failed request; the retry moves onto mCricumventHandler as
        // message -2.
        Message msg = mCricumventHandler.obtainMessage();
        msg.what = -2;
        msg.obj = data;
        mCricumventHandler.sendMessage(msg);
    }

    @Override
    public boolean hasCircumvent(Map<String, String> data) {
        // A request can be retried only if it has a "userid" or "sessionid" parameter; a request
        // with only "userId" does not qualify, even though handleLogin patches that key.
        if (data.containsKey("userid") || data.containsKey("sessionid")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean interrupt() {
        return false;
    }

    @Override
    public boolean checkCircumventAccordingRule(String data) {
        // True only for a JSON object whose "code" is -2, given as a string or a number, because
        // optString turns both into "-2". Empty text, JSON arrays and unparsable text give false.
        boolean ret = false;
        try {
            if (TextUtils.isEmpty(data)) {
                return ret;
            }
            if (data.startsWith("[")) {
                return ret;
            }
            JSONObject json = new JSONObject(data);
            if (json != null && json.has("code") && "-2".equals(json.optString("code"))) {
                ret = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The error is reported first and then passed to the default handler saved in onCreate,
        // and after that the trace is printed.
        getLogAPI().sendAppErrLog(IKey.API_URL + "errorlog", exception);
        if (mUEHandler != null) {
            mUEHandler.uncaughtException(thread, exception);
        }
        exception.printStackTrace();
        System.gc();
    }

    /**
     * Logs in again by stored account type. Type 0 is the app's own account and needs the password
     * again; 1 is weibo; 2 is QQ, read from Tencent slot 1; 4 is AliWallet, which uses the
     * fast-login user id when authorised and the wallet token otherwise. The tag is set first, so
     * each reply lands in handleLogin. Any other type starts no request.
     */
    private void tryLoginTwice(HttpBean data) {
        int type = Dao.getUser().getType();
        mCricumventHandler.setTage(TAGE_TRY_LOGIN);
        switch (type) {
            case 0:
                // Everything except the account and type is cleared. Stored user data and buy
                // info are wiped so nothing stale remains if the user cancels.
                User user = Dao.getUser();
                String str = user.getAccount();
                user.clear();
                user.setAccount(str);
                user.setType(type);
                Dao.storageUser("");
                Dao.getUserBuyInfo().clear();
                Dao.saveUserBuyInfo(mContext);
                if (data.getHandler().getContext() instanceof Activity) {
                    initFastLoginView(mCricumventHandler, data.getHandler().getContext());
                } else {
                    // The app's own queries have no window to show a dialog in; open the login screen instead.
                    Intent i = new Intent(mContext, ActivityLogin.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                break;
            case 1:
                ITokenBean token = WeiboAccessToken.readAccessToken(mContext);
                // Gender is sent as 1 only when the token's sex is 1; every other value gives 0.
                int isMael = token.getSex() == 1 ? 1 : 0;
                getAPI().loginThirdAccount(mCricumventHandler, 45000, "weibo", token.getUId(), isMael,
                        token.getName(), token.getNick(), "");
                break;
            case 2:
                token = TencentAccessToken.readAccessToken(mContext, 1);
                isMael = token.getSex() == 1 ? 1 : 0;
                getAPI().loginThirdAccount(mCricumventHandler, 45000, "qq", token.getUId(), isMael,
                        token.getName(), token.getNick(), "");
                break;
            case 4:
                AliFastLogin fast = AliWallet.getAliFastLoginData();
                if (fast.isAuthed()) {
                    getAPI().loginThirdAccount(mCricumventHandler, 45000, "zhifubao", fast.getAliPayUserId(),
                            0, "", "", "login");
                } else {
                    AliWalletToken aToken = AliWallet.getAliWalletToken();
                    getAPI().loginThirdAccount(mCricumventHandler, 45000, "zhifubao", aToken.getAliuid(), 0,
                            "", "", aToken.getSource());
                }
                break;
        }
    }

    /**
     * Parses the reply into the shared buy-info object. Only on success is it saved and the check
     * time stored as "yyyy-MM-dd HH:mm:ss" under "sp_user_buy_check_time".
     */
    private void handleUserBuyInfo(String json) {
        boolean isOk = UserBuyInfo.getFromJSONString(Dao.getUserBuyInfo(), json);
        if (isOk) {
            Dao.saveUserBuyInfo(this);
            Config.setString(this, "sp_user_buy_check_time",
                    StringUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * Clears the same user and token data as CricumventHandler.onLoginFailed.
     */
    protected void onLoginFailed() {
        Dao.getUser().clear();
        WeiboAccessToken.clear(getContext());
        AliWallet.getAliFastLoginData().clear();
        AliWallet.getAliWalletToken().clear();
        TencentAccessToken.clear(getContext(), 0);
        TencentAccessToken.clear(getContext(), 1);
    }

    /**
     * 查询用户购买信息
     */
    public static void queryUserBuyInfo() {
        // Does nothing until onCreate has set mContext. Pending queries are removed first, so
        // repeated calls leave a single query waiting.
        if (mContext != null) {
            mContext.mCricumventHandler.removeMessages(TAGE_QUERY_USER_BUYINFO);
            mContext.mCricumventHandler.sendEmptyMessage(TAGE_QUERY_USER_BUYINFO);
        }
    }

    public static boolean isRunning() {
        return mIsRunning;
    }

    public static void setRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    public static APIRemote getAPI() {
        return mAPI;
    }

    public static APILocal getLocalAPI() {
        return mLoaclAPI;
    }

    public static APILog getLogAPI() {
        return mLogAPI;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * 控制键盘显示
     */
    public static void keyborad(View view, boolean isOpen) {

        // Opening forces the soft keyboard up for the view; closing hides it using the view's
        // window token.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!isOpen) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return;
        }

        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 以 dialog 的方式显示进度条
     */
    public static void showProgressbar(Context context, String message) {
        // Any earlier dialog is dismissed first, so at most one is shown. The dialog cannot be
        // cancelled by the user, so cancelProgressbar must be called to close it.
        cancelProgressbar();
        View root = LayoutInflater.from(context).inflate(R.layout.layout_progress_bar_view, null);
        TextView tv = (TextView) root.findViewById(R.id.message);
        tv.setText(message);
        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(root);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * 取消 dialog
     */
    public static void cancelProgressbar() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * 格式化时间成字符串
     */
    public static String formatDate(long millTime, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date d = new Date(millTime);
        String time = sdf.format(d);
        return time;
    }

    /**
     * 字符串串转换成时间
     */
    public static long toDate(String date, String format) {
        // Returns 0 when the text does not match the pattern.
        long time = 0L;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            Date d = sdf.parse(date);
            time = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * systemTime is the server time from the last request; when it is within an hour of the device
     * clock, the device clock is used instead. Time elapsed since mRequestTime is then subtracted.
     * If the start is still ahead, the start text shows the time left until it. Otherwise the end
     * text shows the distance to the end as an absolute value, so a finished sale also shows a
     * positive amount.
     */
    public static String getActiveSaleDesc(long startTime, long endTime, long systemTime) {
        long currentTime = System.currentTimeMillis();
        if (Math.abs(systemTime - currentTime) < 3600 * 1000) { // 一小时内的误差
            systemTime = currentTime;
        }
        String str = "";
        long time = startTime - systemTime - (SystemClock.elapsedRealtime() - getRequestTime());
        if (time > 0) {
            str = getContext().getString(R.string.start_active);
        } else {
            time = Math.abs(endTime - systemTime - (SystemClock.elapsedRealtime() - getRequestTime()));
            str = getContext().getString(R.string.end_active);
        }
        String strTime;
        // Units are whole and truncated. 90,000,000 ms (25 h) gives 1 day. Exactly 86,400,000 ms
        // is not over a day and gives 24 hours. 5,400,000 ms gives 1 hour, and anything up to an
        // hour is shown in minutes.
        if (time > 24 * 3600 * 1000) {
            strTime = time / (24 * 3600 * 1000) + getContext().getString(R.string.day);
        } else if (time > 3600 * 1000) {
            strTime = time / (3600 * 1000) + getContext().getString(R.string.hour);
        } else {
            strTime = time / (60 * 1000) + getContext().getString(R.string.minute);
        }
        // The chosen string is the format pattern and strTime is its only argument.
        str = String.format(str, strTime);
        return str;
    }

    public static long getRequestTime() {
        return mRequestTime;
    }

    public static void setRequestTime(long requestTime) {
        mRequestTime = requestTime;
    }

    public static long getRemoteSystemTime() {
        return mRemoteSystemTime;
    }

    public static void setRemoteSystemTime(long mRemoteSystemTime) {
        Fenlera.mRemoteSystemTime = mRemoteSystemTime;
    }

    /**
     * Builds "; " + webview_ua_start + " " + version + webview_ua_end, where version is the
     * versionName of package com.fenlera, or "1.0.0" when that package is not found.
     */
    public static String getWebviewUserAgent(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        String versionName = "1.0.0";
        try {
            pi = pm.getPackageInfo("com.fenlera", 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("; ");
        sb.append(context.getResources().getString(R.string.webview_ua_start));
        sb.append(" ");
        sb.append(versionName);
        sb.append(context.getResources().getString(R.string.webview_ua_end));
        return sb.toString();
    }

    public static void addCancelIdToList(String actId) {
        // An id that differs from a stored one only in case counts as present and is not added
        // again.
        for (int i = 0; i < cancelCollectActsId.size(); i++) {
            String id = cancelCollectActsId.get(i);
            if (id.equalsIgnoreCase(actId)) {
                return;
            }
        }

        cancelCollectActsId.add(actId);
    }

    public static void delCancelIdFromList(String actId) {
        // Removes only the first match, which is the only one when ids were added through
        // addCancelIdToList.
        for (int i = 0; i < cancelCollectActsId.size(); i++) {
            String id = cancelCollectActsId.get(i);
            if (id.equalsIgnoreCase(actId)) {
                cancelCollectActsId.remove(i);
                break;
            }
        }
    }

    //返回 true 代表已在取消收藏列表中
    public static boolean checkCancelIdByList(String actId) {
        boolean canContinued = false;
        for (int i = 0; i < cancelCollectActsId.size(); i++) {
            String id = cancelCollectActsId.get(i);
            if (id.equalsIgnoreCase(actId)) {
                canContinued = true;
                break;
            }
        }

        return canContinued;
    }
}
