// Stand-in for the imaging and rendering library: the base of display views.
package Beatmup.Visual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AndroidBasicGLDisplay extends SurfaceView {

    public interface OnSizeChangeListener {
        void sizeChanged(int w, int h);
    }

    public AndroidBasicGLDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
