/* Stand-in for Vitamio's io.vov.vitamio.MediaPlayer (the Vitamio player) as handed to the VideoView listeners; runs on android.media.MediaPlayer through android.widget.VideoView. */
package io.vov.vitamio;

import io.vov.vitamio.widget.VideoView;

public class MediaPlayer {

    public static final int MEDIA_INFO_BUFFERING_START = android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START;
    public static final int MEDIA_INFO_BUFFERING_END = android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END;

    private final VideoView view;

    public MediaPlayer(VideoView view) {
        this.view = view;
    }

    /** Starts or resumes playback through the view, so the view and its controller see it playing. */
    public void start() {
        view.start();
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }
}
