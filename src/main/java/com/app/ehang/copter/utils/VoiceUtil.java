/*
 * Speaks prompts through either the platform TextToSpeech engine or a SpeechSynthesizer engine,
 * and reports the UI locale. init creates a TextToSpeech whose onInit callback chooses the engine.
 * For a Chinese locale it either launches an installer and drops both engine references, or
 * creates the SpeechSynthesizer; otherwise it sets the platform engine's language. speak prefers
 * SpeechSynthesizer when present, while speakQueue only uses the platform engine.
 */
package com.app.ehang.copter.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.app.ehang.copter.app.App;
import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SpeechUtility;
import com.iflytek.speech.SynthesizerListener;
import com.lidroid.xutils.util.LogUtils;

import java.util.Locale;

public class VoiceUtil implements TextToSpeech.OnInitListener {

    private static VoiceUtil util = new VoiceUtil();

    private VoiceUtil(){

    }

    public static VoiceUtil getInstance(){
        return util;
    }

    private ApkInstaller mInstaller;

    /**
     * Creates one ApkInstaller bound to the first activity passed; later calls reuse it and ignore
     * their argument.
     */
    public ApkInstaller getInstaller(Activity activity){
        if (null == mInstaller) {
            mInstaller = new ApkInstaller(activity);
        }
        return mInstaller;
    }

    // 语音合成对象
    private SpeechSynthesizer mTts;

    private TextToSpeech tts;

    static boolean isInit = false;

    private SharedPreferences mSharedPreferences;

    /**
     * Returns -1 when SpeechSynthesizer is used or no engine exists; otherwise returns the
     * TextToSpeech result, and QUEUE_FLUSH drops anything already queued.
     */
    public int speak(String msg) {

        int result = -1;

        if(mTts != null){
            mTts.startSpeaking(msg, mTtsListener);
            LogUtils.d("mTts");
        } else if(tts != null) {
            result = tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
            LogUtils.d("tts");
        }
        return result;
    }

    /**
     * Only drops the references without stopping or shutting down either engine; Destroy does
     * that.
     */
    public void clean(){
        mTts = null;
        tts = null;
    }

    /**
     * Returns -101 while locale is still null or the UI is Chinese. locale is only set by
     * isChinese or isCs, and the null check runs first, so this stays -101 until one of them has
     * been called, for example in onInit.
     */
    public int speakQueue(String msg){
        int result = -101;
        if(locale != null &&  !isChinese()){
            LogUtils.d(msg);
            result = tts.speak(msg, TextToSpeech.QUEUE_ADD, null);
        }
        return result;
    }

    Locale locale;

    /**
     * Also stores the current locale in the locale field. A country of CN or a language of zh
     * counts as Chinese, so zh_TW matches by language and en_CN matches by country.
     */
    public boolean isChinese(){
        locale = App.getInstance().getResources().getConfiguration().locale;
        return Locale.CHINA.getCountry().equals(locale.getCountry()) || Locale.CHINESE.getLanguage().equals(locale.getLanguage());
    }

    public boolean isCs(){
        locale = App.getInstance().getResources().getConfiguration().locale;
        return "cs".equalsIgnoreCase(locale.getLanguage());
    }

    /**
     * Chinese is tested first, so a Chinese locale gives "0"; a language of "cs" gives "2", and
     * anything else gives "1".
     */
    public String getChineseCode(){
        if(isChinese()){
            return "0";
        } else if(isCs()){
            return "2";
        } else{
            return "1";
        }
    }

    /**
     * Reads from ResourceManager's context rather than App, and leaves the locale field unchanged.
     */
    public String getLanguage(){
        Locale locale = ResourceManager.getContext().getResources()
                .getConfiguration().locale;
        String language = locale.getLanguage();
        return language;
    }

    Activity activity;

    /**
     * The engine choice happens later, in onInit; activity is kept for the installer and the
     * SpeechSynthesizer.
     */
    public void init(Activity activity) {

        this.activity = activity;
        tts = new TextToSpeech(activity, this);

    }

    private SynthesizerListener mTtsListener = new SynthesizerListener.Stub() {

        @Override
        public void onSpeakBegin() {
        }

        @Override
        public void onSpeakPaused() throws RemoteException {

        }

        @Override
        public void onSpeakResumed() throws RemoteException {

        }

        @Override
        public void onBufferProgress(int percent) {
        }

        @Override
        public void onSpeakProgress(int percent) {

        }

        @Override
        public void onCompleted(int error) {
        }
    };

    /**
     * The speech rate is set only after the engine reports status 0; isInitVoice is put into the
     * app cache once, as in the non-Chinese branch of onInit.
     */
    private void initChineseVoice(){
        SpeechUtility.getUtility(activity).setAppid("YOUR_IFLYTEK_APP_ID");
        mTts = new SpeechSynthesizer(activity,
                new InitListener() {

                    @Override
                    public void onInit(ISpeechModule module, int status) {

                        if (status == 0) {

                            if(!App.getInstance().getCache().containsKey("isInitVoice")) {
                                App.getInstance().getCache().put("isInitVoice", "");
                            }
                            mTts.setParameter("speed", "75");
                        }
                    }
                });
    }

    /**
     * When the speech service is missing, the platform engine is shut down and both references are
     * cleared, so speak returns -1 until init runs again. On a failed status the tts reference
     * stays set.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            if(isChinese()) {
                if (!getInstaller(activity).checkSpeechServiceInstall()) {
                    getInstaller(activity).install();
                    if(tts != null){
                        tts.shutdown();
                    }
                    clean();
                } else {
                    initChineseVoice();
                }
            } else {
                tts.setLanguage(Locale.getDefault());

                if (!App.getInstance().getCache().containsKey("isInitVoice")) {
                    App.getInstance().getCache().put("isInitVoice", "");
                }
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    /**
     * Exceptions are caught and logged so teardown cannot throw; the references are not cleared,
     * so call clean as well if the instance will be reused.
     */
    public void Destroy(){
        LogUtils.d("voice destroy");
        try {
            if(tts != null){
                tts.stop();
                tts.shutdown();
            }
            if(mTts != null){
                mTts.stopSpeaking(mTtsListener);
                mTts.destory();
            }
        } catch (Exception e) {
            LogUtils.d(e.getMessage());
        }
    }

    /**
     * Sets the music stream to its maximum and shows the system volume UI.
     */
    public static void MaxVolume(Activity activity){

        AudioManager mAudioManager = (AudioManager) activity
                .getSystemService(Activity.AUDIO_SERVICE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_SHOW_UI);
    }

}
