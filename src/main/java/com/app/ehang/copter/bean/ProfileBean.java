/*
 * Holds a user's profile fields and stores them as one JSON string in preferences under
 * PROFILE_KEY. saveProfile writes the string, getProfile reads it back, and cleanProfile writes
 * null over the key. A bean made with the no-argument constructor starts with empty strings and
 * sex set to 1.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.google.gson.JsonSyntaxException;

/**
 * 用户信息表类
 */
public class ProfileBean {
    public String id="";
    public String nick="";
    public int sex=1;
    public String location="";
    public String last_location="";
    public String last_time="";
    public String ico="";
    public String account="";
    public String birthday="";
    public String sign="";
    public static final String PROFILE_KEY = "Profile_key";


    public ProfileBean() {}

    public ProfileBean(String location, int sex, String nick, String account, String birthday, String sign) {
        this.location=location;
        this.sex=sex;
        this.nick=nick;
        this.account=account;
        this.birthday=birthday;
        this.sign=sign;
    }

    /**
     * 获取保存后的用户信息
     * @return
     */
    public static ProfileBean getProfile(){
        // Returns null when nothing is stored, when the stored text is blank, or when the JSON is
        // malformed; a parse error is printed, not thrown.
        ProfileBean bean = null;
        String profileStr = PreferenceUtil.getString(PROFILE_KEY);
        if (!StringUtil.isBlank(profileStr)){
            try {
                bean = GsonUtil.getGson().fromJson(profileStr, ProfileBean.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                bean = null;
            }
        }
        return bean;
    }

    /**
     * 保存用户信息
     * @param bean
     */
    public static void saveProfile(ProfileBean bean){
        // A null bean is ignored, leaving the stored profile unchanged.
        if (bean != null){
            String beanStr = GsonUtil.getGson().toJson(bean);
            PreferenceUtil.putString(PROFILE_KEY,beanStr);
        }
    }

    /**
     * 清除用户信息
     */
    public static void cleanProfile(){
        PreferenceUtil.putString(PROFILE_KEY,null);
    }


}
