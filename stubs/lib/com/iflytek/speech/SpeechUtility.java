/* Stand-in for iFlytek speech's com.iflytek.speech.SpeechUtility: the speech service's registration (app id); speech runs on android.speech.tts.TextToSpeech. */
package com.iflytek.speech;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    public static synchronized SpeechUtility getUtility(Context context) {
        if (utility == null) utility = new SpeechUtility();
        return utility;
    }

    /** Android's speech engine needs no app id. */
    public void setAppid(String appid) {
    }
}
