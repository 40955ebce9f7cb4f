// Stand-in for ShareSDK's Facebook platform (share / third-party sign-in SDK): its platform name for ShareSDK.getPlatform.
package cn.sharesdk.facebook;

public class Facebook {
    public static final String NAME = "Facebook";
}
