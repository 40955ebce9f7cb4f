/*
 * Builds share requests for WeChat friends, WeChat Moments and Facebook, through ShareSDK's
 * Platform.ShareParams or the Facebook SDK's ShareDialog, and supplies the pictures those requests
 * carry. Link shares attach one picture: a video thumbnail from getThum, a remote avatar URL
 * resolved by getPortraitUrl, or a bundled default avatar chosen from the stored profile. Image
 * shares take a local file path, which takeScreenshot and takeScreenshotWithActivity can produce
 * by capturing a view through SurfaceControl and writing a PNG to one fixed path. ShareSDK results
 * reach the PlatformActionListener the caller passes in. The Facebook dialog paths report an
 * unavailable share with an error dialog or a toast.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareUtils {
    /**
     * Log tag used by getThum and the screenshot helpers; the screenshot catch blocks log under
     * "Show" instead.
     */
    public static String TAG = "ShareUtils";

    /**
     * 分享链接至Facebook
     * @param vedioPath 分享链接
     */
    public static void shareLinkToFacebook(String portraitUrl, String title, String vedioPath, BaseActivity mactivity) {
        // A relative avatar path becomes a full URL here; a null portraitUrl throws
        // NullPointerException before any dialog is built.
        portraitUrl = getPortraitUrl(portraitUrl);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentUrl(Uri.parse(vedioPath))
                .setImageUrl(Uri.parse(portraitUrl))
                .build();
        ShareDialog shareDialog = new ShareDialog(mactivity);
        // AUTOMATIC lets the SDK choose how to present the share; when canShow is false for this
        // content, the user gets the error dialog instead.
        if (shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC)) {
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            showAlertDialog(mactivity, R.string.you_have_not_install_facebook_app);
        }
        // Posted after either branch, so the progress-dismiss event goes out whether or not the
        // share dialog appeared.
        EventBus.getDefault().post(new MessageEvent(EventType.DISMISS_PROGRESS_DIALOG));
    }

    /**
     * 分享链接至微信好友
     * @param vedioPath 分享链接
     */
    public static void shareLinkToWechatFriend(String portraitUrl, String title, String vedioPath, PlatformActionListener platformActionListener, boolean isPortrait) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(4);//设置分享类型为图文分享
        sp.setTitle(title); //分享标题
        sp.setText(""); //分享文本
        // This overload has no null check, and a video path gets a thumbnail even when isPortrait
        // is true. If the thumbnail fails, only a toast appears and the share still goes out
        // without image data.
        if (CameraUtil.isVideoFile(portraitUrl)) {//分享图片缩略图
            Bitmap thum = getThum(portraitUrl);
            if (thum != null) {
                sp.setImageData(thum);
            } else {
                ToastUtil.showMidToast(ResourceManager.getContext(), "无法生成缩略图");
            }

        } else if(isPortrait){//分享图片
            // A URL containing FACEBOOK_WEB_SIGN is never fetched; the bundled avatar is used
            // instead. Any other value, including "", goes through getPortraitUrl, so "" becomes
            // the bare base URL.
            if(!portraitUrl.contains(StaticValues.FACEBOOK_WEB_SIGN)) {
                sp.setImageUrl(getPortraitUrl(portraitUrl));
            }else{
                // Profile sex 0 picks the male icon; any other value, or no stored profile, picks
                // the woman icon.
                int portraitId = (ProfileBean.getProfile() != null && ProfileBean.getProfile().sex == 0) ? R.mipmap.icon_head_portrait_male : R.mipmap.icon_head_portrait_woman;
                sp.setImageData(BitmapFactory.decodeResource(ResourceManager.getResources(), portraitId));
            }
        }
        sp.setUrl(vedioPath);
        Platform wechatFriend = ShareSDK.getPlatform(Wechat.NAME);
        wechatFriend.setPlatformActionListener(platformActionListener); // 设置分享事件回调
        // 执行图文分享
        wechatFriend.share(sp);
    }

    /**
     * 分享链接至微信好友
     * @param vedioPath 分享链接
     */
    public static void shareLinkToWechatFriend(String portraitUrl, String title, String subTitle,String vedioPath, PlatformActionListener platformActionListener, boolean isPortrait) {
        // A null portraitUrl ends the call with no share and no listener callback.
        if (portraitUrl == null) {
            return;
        }
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(4);//设置分享类型为图文分享
        sp.setTitle(title); //分享标题
        sp.setText(subTitle); //分享文本
        // A video thumbnail is used only when isPortrait is false; with isPortrait true a video
        // path falls through to the avatar branch. With isPortrait false and a non-video path, no
        // image is set.
        if (CameraUtil.isVideoFile(portraitUrl) && !isPortrait) {//分享图片缩略图
            Bitmap thum = getThum(portraitUrl);
            if (thum != null) {
                sp.setImageData(thum);
            } else {
                ToastUtil.showMidToast(ResourceManager.getContext(), "无法生成缩略图");
            }

        } else if(isPortrait){//分享图片
            // Here an empty string picks the bundled avatar rather than a URL built from the bare
            // base.
            if(portraitUrl.contains(StaticValues.FACEBOOK_WEB_SIGN) || portraitUrl.equals("")) {
                int portraitId = (ProfileBean.getProfile() != null && ProfileBean.getProfile().sex == 0) ? R.mipmap.icon_head_portrait_male : R.mipmap.icon_head_portrait_woman;
                sp.setImageData(BitmapFactory.decodeResource(ResourceManager.getResources(), portraitId));
            }else{
                sp.setImageUrl(getPortraitUrl(portraitUrl));
            }
        }
        sp.setUrl(vedioPath);
        Platform wechatFriend = ShareSDK.getPlatform(Wechat.NAME);
        wechatFriend.setPlatformActionListener(platformActionListener); // 设置分享事件回调
        // 执行图文分享
        wechatFriend.share(sp);
    }

    /**
     * 分享链接至微信朋友圈
     * @param vedioPath 分享链接
     */
    public static void shareLinkToMoments(String portraitUrl, String title, String vedioPath, PlatformActionListener platformActionListener, boolean isPortrait) {
        if (portraitUrl == null) {
            return;
        }
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(4);//设置分享类型为图文分享
        sp.setTitle(title); //分享标题
        // Same image rules as the six-argument friend overload, but this overload never calls
        // setText.
        if (CameraUtil.isVideoFile(portraitUrl) && !isPortrait) {//分享图片缩略图
            Bitmap thum = getThum(portraitUrl);
            if (thum != null) {
                sp.setImageData(thum);
            } else {
                ToastUtil.showMidToast(ResourceManager.getContext(), "无法生成缩略图");
            }

        } else if(isPortrait){//分享图片
            if(portraitUrl.contains(StaticValues.FACEBOOK_WEB_SIGN) || portraitUrl.equals("")) {
                int portraitId = (ProfileBean.getProfile() != null && ProfileBean.getProfile().sex == 0) ? R.mipmap.icon_head_portrait_male : R.mipmap.icon_head_portrait_woman;
                sp.setImageData(BitmapFactory.decodeResource(ResourceManager.getResources(), portraitId));
            }else{
                sp.setImageUrl(getPortraitUrl(portraitUrl));
            }
        }
        sp.setUrl(vedioPath);
        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        wechatMoments.setPlatformActionListener(platformActionListener); // 设置分享事件回调
        // 执行图文分享
        wechatMoments.share(sp);
    }

    /**
     * 分享链接至微信朋友圈
     * @param vedioPath 分享链接
     */
    public static void shareLinkToMoments(String portraitUrl, String title, String subTitle,String vedioPath, PlatformActionListener platformActionListener, boolean isPortrait) {
        if (portraitUrl == null) {
            return;
        }
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(4);//设置分享类型为图文分享
        sp.setTitle(title); //分享标题
        sp.setText(subTitle); //分享文本
        if (CameraUtil.isVideoFile(portraitUrl) && !isPortrait) {//分享图片缩略图
            Bitmap thum = getThum(portraitUrl);
            if (thum != null) {
                sp.setImageData(thum);
            } else {
                ToastUtil.showMidToast(ResourceManager.getContext(), "无法生成缩略图");
            }

        } else if(isPortrait){//分享图片
            if(portraitUrl.contains(StaticValues.FACEBOOK_WEB_SIGN) || portraitUrl.equals("")) {
                int portraitId = (ProfileBean.getProfile() != null && ProfileBean.getProfile().sex == 0) ? R.mipmap.icon_head_portrait_male : R.mipmap.icon_head_portrait_woman;
                sp.setImageData(BitmapFactory.decodeResource(ResourceManager.getResources(), portraitId));
            }else{
                sp.setImageUrl(getPortraitUrl(portraitUrl));
            }
        }
        sp.setUrl(vedioPath);
        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        wechatMoments.setPlatformActionListener(platformActionListener); // 设置分享事件回调
        // 执行图文分享
        wechatMoments.share(sp);
    }



    /**
     * 分享图片
     * @param title 标题
     * @param subTitle 副标题
     * @param imgUrl 图片路径
     * @param callback 回调接口
     */
    public static void shareImageToWechatFriend(String title, String subTitle, String imgUrl, PlatformActionListener callback) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(2);//设置分享类型为图片分享
        sp.setTitle(title);
        sp.setText("");
        sp.setImagePath(imgUrl.replace("file://",""));
        Platform wechatFriend = ShareSDK.getPlatform(Wechat.NAME);
        wechatFriend.setPlatformActionListener(callback); // 设置分享事件回调
        // 执行图片分享
        wechatFriend.share(sp);
    }

    /**
     * 分享图片至Facebook
     * @param imgUrl 图片路径
     */
    public static void shareImageToFacebook(String title, String subTitle, String imgUrl, PlatformActionListener callback) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setText("");
        sp.setImagePath(imgUrl);
        Platform facebook = ShareSDK.getPlatform(Facebook.NAME);
        facebook.setPlatformActionListener(callback); // 设置分享事件回调
        // 执行图片分享
        facebook.share(sp);
    }

    /**
     * The Uri becomes the image URL of the only photo in a one-item SharePhotoContent, shown
     * through the same AUTOMATIC dialog mode as link shares.
     */
    public static void uploadImageToFacebookServer(Uri localVideoPath, Activity mactivity) {
        SharePhoto photo = new SharePhoto.Builder()
                .setImageUrl(localVideoPath)
                .build();
        ArrayList<SharePhoto> listSharePhoto = new ArrayList<>();
        listSharePhoto.add(photo);

        SharePhotoContent content = new SharePhotoContent.Builder()
                .setPhotos(listSharePhoto)
                .build();
        ShareDialog shareDialog = new ShareDialog(mactivity);
        if (shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC)) {
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            // Unlike shareLinkToFacebook, the unavailable case shows a toast rather than the error
            // dialog, and no progress-dismiss event is posted.
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.you_have_not_install_facebook_app));
        }
    }

    public static void shareImageToMoments(String title, String subTitle, String imgUrl, PlatformActionListener callback) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(2);//设置分享类型为图片分享
        sp.setTitle(title);
        sp.setText("");
        sp.setImagePath(imgUrl.replace("file://", ""));
        Platform wechatMoment = ShareSDK.getPlatform(WechatMoments.NAME);
        wechatMoment.setPlatformActionListener(callback); // 设置分享事件回调
        // 执行图片分享
        wechatMoment.share(sp);
    }

    public static Bitmap getThum(String url) {
        Log.d(TAG, "getThum: url = " + url);
        url = url.replace("file://", "");
        int cutPostion = url.lastIndexOf("/");
        String substr = url.substring(0, cutPostion + 1);
        String filePath = substr + "temp/" + url.hashCode() + ".jpg";
        Bitmap bitmap;
        File file = new File(filePath);
        if (!file.exists()) {
            ByteArrayOutputStream baos = null;
            FileOutputStream fos = null;
            try {
                // createVideoThumbnail returns null when the video cannot be read, and that ends
                // the call with null.
                bitmap = ThumbnailUtils.createVideoThumbnail(url,
                        MediaStore.Images.Thumbnails.MINI_KIND);
                if (bitmap == null) {
                    return null;
                }
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                new ByteArrayInputStream(baos.toByteArray());

                //确保父目录存在
                File dirFile = new File(file.getParent());
                // Creates the temp folder, with any missing parents, beside the video.
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // An existing file is decoded directly; if decoding gives null, this toast shows and
            // null is returned, so a calling share method shows its own toast as well.
            bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) {
                ToastUtil.showMidToast(ResourceManager.getContext(), "无法读取缩略图");
            }
        }
        return bitmap;
    }

    /**
     * Shows an error dialog whose message is the string resource id passed as type, used through
     * setText(int). The content view is set on the window after show(), and tapping tvEnter only
     * dismisses it.
     */
    private static void showAlertDialog(BaseActivity mactivity, int type) {
        final Dialog dialog = new Dialog(mactivity, R.style.myDialog);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_error);
        TextView tvTips = (TextView) window.findViewById(R.id.tvTips);
        tvTips.setText(type);
        window.findViewById(R.id.tvEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns "" when the view yields no bitmap or writing fails. Otherwise it returns the fixed
     * share path.
     */
    public static String takeScreenshot(View v) {
        Bitmap bitmap = SurfaceControl.screenshot(v);
        if (bitmap == null) {
            return "";
        }
        String filename = StaticValues.sElralioFlightDetailSharePath;
        File file = new File(filename);
        try {
            // An existing file is deleted and recreated before writing. Both screenshot methods
            // use the same sElralioFlightDetailSharePath, so each call replaces the previous
            // capture.
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Log.d(TAG, "saveCustomViewBitmap: 截屏文件已保存至" + filename);
        } catch (Exception e) {
            Log.i("Show", e.toString());
            return "";
        }
        return filename;
    }

    /**
     * Returns "" when the window yields no bitmap or writing fails; otherwise it returns the fixed
     * share path, as takeScreenshot does.
     */
    public static String takeScreenshotWithActivity(Activity activity) {
        Bitmap bitmap = SurfaceControl.screenshotWithActivity(activity);
        if (bitmap == null) {
            return "";
        }
        String filename = StaticValues.sElralioFlightDetailSharePath;
        File file = new File(filename);
        try {
            // Unlike takeScreenshot there is no delete step; opening a FileOutputStream truncates
            // an existing file, so the written result is the same.
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Log.d(TAG, "saveCustomViewBitmap: 截屏文件已保存至" + filename);
        } catch (Exception e) {
            Log.i("Show", e.toString());
            return "";
        }
        return filename;
    }

    /**
     * 获取最终URL
     * @param portraitUrl
     * @return
     */
    public static String getPortraitUrl(String portraitUrl){
        if(!portraitUrl.startsWith("http://") && !portraitUrl.startsWith("https://")) {
            return PropertiesUtils.PORTRAIT_BASE_URL.value() + portraitUrl;
        }
        return portraitUrl;
    }
}
