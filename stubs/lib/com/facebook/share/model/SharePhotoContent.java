// Stand-in for the Facebook SDK's SharePhotoContent: the photos a ShareDialog shares.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos = new ArrayList<>();

    @Override
    public String toString() {
        return "photos " + photos;
    }

    public static class Builder {
        private final SharePhotoContent c = new SharePhotoContent();

        public Builder setPhotos(List<SharePhoto> photos) {
            c.photos.clear();
            if (photos != null) c.photos.addAll(photos);
            return this;
        }

        /**
         * Unlike the SDK, every build() returns one shared object, not a copy.
         */
        public SharePhotoContent build() {
            return c;
        }
    }
}
