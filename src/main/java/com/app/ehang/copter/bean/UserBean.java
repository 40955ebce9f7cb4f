/*
 * Holds the logged-in user's id and password and keeps them in preferences as JSON. save writes
 * the full bean under USER_BEAN_KEY and an id-only copy under USER_BEAN_KEY_BACKUP, and getUser
 * and getUserBackup read each one back. Both readers return null when the key is blank or the JSON
 * is malformed. clearUser removes only the main entry, so getUserBackup still returns the id
 * afterwards. The id may hold two space-separated parts, which getSimpleId and getSimpleName take
 * apart.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.google.gson.JsonSyntaxException;

/**
 * 登录用户信息结构体
 */
public class UserBean {
    public static final String USER_BEAN_KEY = "USER_BEAN_KEY";
    /**改key用来备份登录信息,退出登录后,依然可以获取到用户信息*/
    public static final String USER_BEAN_KEY_BACKUP = "user_bean_key_backup";
    public static final String AUTO_LOGIN_KEY = "AUTO_LOGIN_KEY";
    public static final String USER_LOGIN_PW_KEY = "USER_LOGIN_PW_KEY";
    public static final String USER_LOGIN_NAME_KEY = "USER_LOGIN_NAME_KEY";

    /**用户注册返回码 0：失败 1：成功 2：操作频繁 3:发送激活邮件失败 4：已有同名的用户注册*/
    public static final int USER_REGISTER_ERROR = 0;
    public static final int USER_REGISTER_SUCCESS = 1;
    public static final int USER_REGISTER_FREQUENTLY = 2;
    public static final int USER_REGISTER_EMAIL_SEND_FAILED = 3;
    public static final int USER_REGISTER_ALREADY = 4;

    private String id;
    private String password;

    public String getId() {
        return id;
    }

    /**
     * Returns the text before the first space, or the whole id when it has no space: "u1 pilot"
     * gives "u1", "u1" gives "u1", and null gives null.
     */
    public String getSimpleId() {
        if(id!=null){
            if(id.contains(" ")){
                return id.split(" ")[0];
            }else{
                return id;
            }
        }else{
            return null;
        }

    }

    /**
     * Returns the second space-separated part: "u1 pilot" gives "pilot", "a b c" gives "b", and an
     * id without a space gives null.
     */
    public String getSimpleName(){
        if(id!=null) {
            if (id.contains(" ")) {
                return id.split(" ")[1];
            } else {
                return null;
            }
        }else{
            return null;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 保存用户信息
     * @param userBean
     */
    public static void save(UserBean userBean) {
        if(userBean != null) {
            String userInfoStr = GsonUtil.getGson().toJson(userBean);
            // When serialization produces a blank string, nothing is written, so neither key
            // changes.
            if(!StringUtil.isBlank(userInfoStr)){
                PreferenceUtil.putString(USER_BEAN_KEY, userInfoStr);
                // The backup outlives logout, so it keeps the id alone and not the password.
                UserBean backup = new UserBean();
                backup.setId(userBean.getId());
                PreferenceUtil.putString(USER_BEAN_KEY_BACKUP, GsonUtil.getGson().toJson(backup));
            }
        }
    }

    /**
     * 获取保存的用户信息
     * @return
     */
    public static UserBean getUser() {
        UserBean bean = null;
        String s = PreferenceUtil.getString(USER_BEAN_KEY);
        if(!StringUtil.isBlank(s)) {
            try {
                bean = GsonUtil.getGson().fromJson(s, UserBean.class);
            } catch (JsonSyntaxException e) {
            }
        }
        return bean;
    }

    public static UserBean getUserBackup() {
        UserBean bean = null;
        String s = PreferenceUtil.getString(USER_BEAN_KEY_BACKUP);
        if(!StringUtil.isBlank(s)) {
            try {
                bean = GsonUtil.getGson().fromJson(s, UserBean.class);
            } catch (JsonSyntaxException e) {
            }
        }
        return bean;
    }

    /**
     * 清除用户信息
     */
    public static void clearUser() {
        PreferenceUtil.putString(USER_BEAN_KEY, null);
    }

    /**
     * 退出登录的时候.清除用户信息
     */
    public static void clearUserInfo(){
        // Only turns off the auto-login flag; the stored user and its backup stay in place.
        PreferenceUtil.putBoolean(AUTO_LOGIN_KEY,false);
    }

    @Override
    public String toString() {
        return "UserBean{" +
                "id='" + id + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
