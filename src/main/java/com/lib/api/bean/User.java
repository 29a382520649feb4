package com.lib.api.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前用户。由login、regist、thirdlogin的返回数据解析：
 * {"code":"0","msg":"","content":{"userid":"","sessionid":"","account":"","name":"","email":"",
 * "phone":"","sex":1,"level":1,"leveldesc":""}}。
 * type、token不在返回数据中，由调用者设置。
 */
public class User {

    /** 返回数据是否为有效的登录用户 */
    private boolean valide;
    /** 服务器返回的信息 */
    private String msg;
    /** 用户编号 */
    private String id;
    /** 会话编号 */
    private String sessionId;
    /** 登录账号(邮箱或手机号) */
    private String account;
    /** Dao.encrypt(账号|密码) */
    private String token;
    /** 登录类型：-1未登录，0本站账号，1微博，2QQ，3支付宝钱包，4支付宝快捷登录 */
    private int type = -1;
    private String name;
    private String email;
    /** 绑定的手机号 */
    private String phone;
    /** 性别：0女，1男 */
    private int sex;
    /** 会员等级 */
    private int level;
    /** 会员等级描述 */
    private String levelDesc;

    public User() {
    }

    public boolean isValide() {
        return valide;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 有用户编号和会话编号即为已登录
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(sessionId);
    }

    public String getId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public int getSex() {
        return sex;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLevelDesc() {
        return levelDesc;
    }

    /**
     * 复制用户的全部数据
     */
    public void copy(User user) {
        valide = user.valide;
        msg = user.msg;
        id = user.id;
        sessionId = user.sessionId;
        account = user.account;
        token = user.token;
        type = user.type;
        name = user.name;
        email = user.email;
        phone = user.phone;
        sex = user.sex;
        level = user.level;
        levelDesc = user.levelDesc;
    }

    /**
     * 清除用户的全部数据(包括账号)
     */
    public void clear() {
        copy(new User());
    }

    /**
     * 解析登录返回的数据，不会返回null
     */
    public static User getFromJSONString(String json) {
        User user = new User();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject result = new JSONObject(json);
                user.msg = result.optString("msg");
                JSONObject data = result.optJSONObject("content");
                if ("0".equals(result.optString("code")) && data != null) {
                    user.valide = true;
                    user.id = data.optString("userid");
                    user.sessionId = data.optString("sessionid");
                    user.account = data.optString("account");
                    user.name = data.optString("name");
                    user.email = data.optString("email");
                    user.phone = data.optString("phone");
                    user.sex = data.optInt("sex");
                    user.level = data.optInt("level");
                    user.levelDesc = data.optString("leveldesc");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return user;
    }
}
