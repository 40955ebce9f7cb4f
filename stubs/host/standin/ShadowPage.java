/**
 * Stand-in for the phone's web view under the flight pages: every javascript: call the app makes on a page is kept in
 * CALLS, so a test reads what the page was given. The page's own side (its command URLs) a test plays by handing the
 * URL to the view's client, as the page's controls would.
 */
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class ShadowPage extends ShadowWebView {
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        CALLS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
