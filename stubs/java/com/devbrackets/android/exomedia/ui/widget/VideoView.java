// Stand-in for ExoMedia's VideoView: a FrameLayout that hands playback on to one child
// android.widget.VideoView filling it.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends FrameLayout {
    private final android.widget.VideoView child;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        child = new android.widget.VideoView(context);
        addView(child, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setVideoURI(Uri uri) {
        child.setVideoURI(uri);
    }

    public void setOnPreparedListener(final OnPreparedListener l) {
        if (l == null) {
            child.setOnPreparedListener(null);
            return;
        }
        child.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                l.onPrepared();
            }
        });
    }

    public void start() {
        child.start();
    }
}
