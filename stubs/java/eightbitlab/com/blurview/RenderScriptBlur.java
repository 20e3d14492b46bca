// Stand-in for BlurView 1.x (eightbitlab.com.blurview), which no registry serves: the blur
// algorithm argument of the setup chain; it blurs nothing.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {
    public RenderScriptBlur(Context context) {}
}
