/* Stand-in for iFlytek speech's com.iflytek.speech.ISpeechModule: a speech engine handed to InitListener when it is ready. */
package com.iflytek.speech;

public interface ISpeechModule {
}
