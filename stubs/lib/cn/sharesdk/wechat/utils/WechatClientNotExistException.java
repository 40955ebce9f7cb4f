// Stand-in for ShareSDK's WechatClientNotExistException (share / third-party sign-in SDK): the error reported when no WeChat client is installed.
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
}
