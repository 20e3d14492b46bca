// Stand-in for BlurView 1.x (eightbitlab.com.blurview), which no registry serves: a plain
// translucent overlay (no blur is rendered) that takes the library's setup chain.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    public BlurView(Context context) { this(context, null); }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts the setup chain; a BlurView without a background of its own gets a translucent white one. */
    public BlurView setupWith(ViewGroup rootView) {
        if (getBackground() == null) setBackgroundColor(0xB3FFFFFF);
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable frameClearDrawable) { return this; }

    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) { return this; }

    public BlurView setBlurRadius(float radius) { return this; }

    public BlurView setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) { return this; }
}
