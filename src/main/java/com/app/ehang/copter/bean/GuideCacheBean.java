/*
 * Serializable per-user record holding a done flag and two int counters, where setting
 * StandardTime to one or more also raises the flag.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;

public class GuideCacheBean implements Serializable {
    private String userId;
    private boolean isStandardDone;
    private int StandardTime;
    private int AvatarTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isStandardDone() {
        return isStandardDone;
    }

    public void setStandardDone(boolean standardDone) {
        isStandardDone = standardDone;
    }

    public int getStandardTime() {
        return StandardTime;
    }

    public void setStandardTime(int standardTime) {
        StandardTime = standardTime;
        // The flag is only ever raised here, never cleared: setStandardTime(0) after
        // setStandardTime(2) leaves isStandardDone true.
        if (StandardTime >= 1) {
            isStandardDone = true;
        }
    }

    /**
     * Resets this same instance rather than making a new one and returns it; the flag is cleared
     * first, and the later time of 0 does not touch it.
     */
    public GuideCacheBean getDefault(String userId){
        setUserId(userId);
        setStandardDone(false);
        setStandardTime(0);
        setAvatarTime(0);
        return this;
    }

    public int getAvatarTime() {
        return AvatarTime;
    }

    public void setAvatarTime(int avatarTime) {
        AvatarTime = avatarTime;
    }
}
