// Stand-in for ShareSDK's WeChat platform (share / third-party sign-in SDK): its platform name for ShareSDK.getPlatform.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
