// Stand-in for the Facebook SDK's SharePhoto: one photo, by URI, of a SharePhotoContent.
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto {
    private Uri imageUrl;

    @Override
    public String toString() {
        return String.valueOf(imageUrl);
    }

    public static class Builder {
        private final SharePhoto p = new SharePhoto();

        public Builder setImageUrl(Uri url) {
            p.imageUrl = url;
            return this;
        }

        public SharePhoto build() {
            return p;
        }
    }
}
