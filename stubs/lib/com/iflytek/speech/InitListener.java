/* Stand-in for iFlytek speech's com.iflytek.speech.InitListener: told once an engine is ready (status 0) or failed. */
package com.iflytek.speech;

public interface InitListener {
    void onInit(ISpeechModule module, int status);
}
