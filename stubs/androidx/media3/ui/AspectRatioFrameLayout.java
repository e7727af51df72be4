/* Stand-in for media3's AspectRatioFrameLayout: holds the resize mode. */
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;

    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context) { super(context); }

    /**
     * Only stores the mode; media3's view also resizes itself to match it.
     */
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }

    public int getResizeMode() { return resizeMode; }
}
