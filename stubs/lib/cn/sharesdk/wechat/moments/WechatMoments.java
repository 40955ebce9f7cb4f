// Stand-in for ShareSDK's WeChat-Moments platform (share / third-party sign-in SDK): its platform name for ShareSDK.getPlatform.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
