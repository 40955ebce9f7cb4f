// Stand-in for ShareSDK's Sina-Weibo platform (share / third-party sign-in SDK): its platform name for ShareSDK.getPlatform.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
