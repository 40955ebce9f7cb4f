/* Stand-in for iFlytek speech's com.iflytek.speech.SynthesizerListener: progress of one text spoken by SpeechSynthesizer. */
package com.iflytek.speech;

import android.os.RemoteException;

public interface SynthesizerListener {
    void onSpeakBegin();

    void onSpeakPaused() throws RemoteException;

    void onSpeakResumed() throws RemoteException;

    void onBufferProgress(int percent);

    void onSpeakProgress(int percent);

    /** error is 0 when the text was spoken to its end. */
    void onCompleted(int error);

    abstract class Stub implements SynthesizerListener {
    }
}
