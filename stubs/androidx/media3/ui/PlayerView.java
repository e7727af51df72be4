/* Stand-in for media3's PlayerView: shows nothing; holds the player and, in its content frame, the resize mode. */
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

public class PlayerView extends FrameLayout {
    private final AspectRatioFrameLayout contentFrame;
    private ExoPlayer player;

    public PlayerView(Context context) {
        super(context);
        contentFrame = new AspectRatioFrameLayout(context);
        addView(contentFrame);
    }

    public void setPlayer(ExoPlayer player) { this.player = player; }

    public ExoPlayer getPlayer() { return player; }

    /**
     * Ignored in this stub; media3's PlayerView shows or hides its playback controls by this flag.
     */
    public void setUseController(boolean use) { }

    public void setShutterBackgroundColor(int color) { contentFrame.setBackgroundColor(color); }

    public void setResizeMode(int resizeMode) { contentFrame.setResizeMode(resizeMode); }

    public int getResizeMode() { return contentFrame.getResizeMode(); }
}
