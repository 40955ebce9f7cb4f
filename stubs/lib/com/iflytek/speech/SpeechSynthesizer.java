/* Stand-in for iFlytek speech's com.iflytek.speech.SpeechSynthesizer (Chinese text to speech), on android.speech.tts.TextToSpeech. */
package com.iflytek.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public class SpeechSynthesizer implements ISpeechModule {

    private TextToSpeech tts;
    private volatile SynthesizerListener listener;
    private volatile int textLength;

    public SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.CHINA);
            }
            if (initListener != null) initListener.onInit(this, status);
        });
        // Buffer progress, pause and resume, which iFlytek reports, never reach the listener; only
        // begin, progress and completion do.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                SynthesizerListener l = listener;
                if (l != null) l.onSpeakBegin();
            }

            @Override
            public void onRangeStart(String utteranceId, int start, int end, int frame) {
                SynthesizerListener l = listener;
                if (l != null && textLength > 0) l.onSpeakProgress(end * 100 / textLength);
            }

            @Override
            public void onDone(String utteranceId) {
                SynthesizerListener l = listener;
                if (l != null) l.onCompleted(0);
            }

            @Override
            public void onError(String utteranceId) {
                onError(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                SynthesizerListener l = listener;
                if (l != null) l.onCompleted(errorCode);
            }
        });
    }

    /** "speed" is 0..100 with 50 as normal speed. */
    public void setParameter(String key, String value) {
        // Keys other than "speed" are ignored, unlike iFlytek's engine, which also takes settings
        // such as pitch, volume and voice.
        if ("speed".equals(key)) {
            tts.setSpeechRate(Integer.parseInt(value) / 50f);
        }
    }

    /** Speaks text at once, dropping what was still being spoken. */
    public void startSpeaking(String text, SynthesizerListener listener) {
        this.listener = listener;
        textLength = text.length();
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(System.nanoTime()));
    }

    public void stopSpeaking(SynthesizerListener listener) {
        tts.stop();
    }

    public void destory() {
        tts.shutdown();
    }
}
