// Stand-in for ShareSDK's Platform (share / third-party sign-in SDK): a share is written to the log and completes;
// authorize/showUser complete with a stand-in account of that platform. Nothing leaves the process.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class Platform {
    /** Share type of a web page (title, text, image and link), as the callers pass it. */
    public static final int SHARE_WEBPAGE = 4;

    private static final int ACTION_AUTHORIZING = 1, ACTION_USER_INFOR = 8, ACTION_SHARE = 9;
    private static final String TAG = "ShareSDK";

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean sso = true;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** No platform client is handed to: the stand-in answers in this process. */
    public boolean isClientValid() {
        return false;
    }

    public void SSOSetting(boolean disable) {
        sso = !disable;
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING);
    }

    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    public void share(ShareParams sp) {
        Log.i(TAG, name + " share " + sp.values);
        complete(ACTION_SHARE, new HashMap<String, Object>());
    }

    /** Signs in the stand-in account of this platform and reports its fields. */
    private void signIn(int action) {
        String id = "standin_" + name.toLowerCase();
        db.fields.put("userID", id);
        db.fields.put("nickname", name + " user");
        db.fields.put("icon", "");
        db.fields.put("gender", "m");
        db.fields.put("unionid", "union_" + id);
        Log.i(TAG, name + " signed in (sso " + sso + "): " + db.fields);
        complete(action, new HashMap<>(db.fields));
    }

    /** Reports on the main thread after the caller returns, as the SDK answers asynchronously. */
    private void complete(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onComplete(Platform.this, action, res);
            }
        });
    }

    public static class ShareParams {
        final HashMap<String, Object> values = new HashMap<>();

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setImagePath(String imagePath) {
            values.put("imagePath", imagePath);
        }

        public void setImageData(Bitmap imageData) {
            values.put("imageData", imageData == null ? null : imageData.getWidth() + "x" + imageData.getHeight());
        }
    }
}
