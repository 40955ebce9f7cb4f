/* Stand-in for Vitamio's io.vov.vitamio.widget.VideoView (the Vitamio player's view), on android.widget.VideoView / android.media.MediaPlayer. */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

/**
 * Wraps Android's VideoView so the listeners set here receive the player field rather than
 * Android's MediaPlayer, and keeps the buffer percentage itself; a path with no scheme, or a file
 * or content scheme, reports 100 once prepared.
 */
public class VideoView extends android.widget.VideoView {

    private final MediaPlayer player = new MediaPlayer(this);
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private boolean localSource;
    private int bufferPercentage;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPreparedListener(mp -> {
            mp.setOnBufferingUpdateListener((m, percent) -> onBuffered(percent));
            if (preparedListener != null) preparedListener.onPrepared(player);
            // Android's player reports buffering for streams only; a local file is all there once prepared.
            if (localSource) onBuffered(100);
        });
    }

    private void onBuffered(int percent) {
        bufferPercentage = percent;
        if (bufferingListener != null) bufferingListener.onBufferingUpdate(player, percent);
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public void setVideoPath(String path) {
        String scheme = Uri.parse(path).getScheme();
        localSource = scheme == null || "file".equals(scheme) || "content".equals(scheme);
        bufferPercentage = 0;
        super.setVideoPath(path);
    }

    /** Android's player chooses its own buffer size. */
    public void setBufferSize(int bufferSize) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        bufferingListener = l;
    }

    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener l) {
        super.setOnCompletionListener(l == null ? null : mp -> l.onCompletion(player));
    }

    public void setOnInfoListener(final MediaPlayer.OnInfoListener l) {
        super.setOnInfoListener(l == null ? null : (mp, what, extra) -> l.onInfo(player, what, extra));
    }
}
