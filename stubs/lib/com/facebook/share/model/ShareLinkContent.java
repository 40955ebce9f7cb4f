// Stand-in for the Facebook SDK's ShareLinkContent: a link with title, description and image to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private String contentTitle, contentDescription;
    private Uri contentUrl, imageUrl;

    @Override
    public String toString() {
        return "link " + contentUrl + " title=" + contentTitle + " description=" + contentDescription + " image=" + imageUrl;
    }

    public static class Builder {
        private final ShareLinkContent c = new ShareLinkContent();

        public Builder setContentTitle(String title) {
            c.contentTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            c.contentDescription = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            c.contentUrl = url;
            return this;
        }

        public Builder setImageUrl(Uri url) {
            c.imageUrl = url;
            return this;
        }

        /**
         * Unlike the SDK, every build() returns the builder's one object, not a new one.
         */
        public ShareLinkContent build() {
            return c;
        }
    }
}
