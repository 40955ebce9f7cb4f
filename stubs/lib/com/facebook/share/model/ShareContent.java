// Stand-in for the Facebook SDK's ShareContent: the common type of the contents a ShareDialog shares.
package com.facebook.share.model;

public abstract class ShareContent {
}
