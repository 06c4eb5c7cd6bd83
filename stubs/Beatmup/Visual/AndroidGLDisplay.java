// Stand-in for the imaging and rendering library: the display view. Its renderer draws into a
// bitmap of the view's size, which onDraw shows. getHolder() answers a surface that is valid once
// the view has a size. Touches reach the gesture listener in view-width units while UI actions are on.
package Beatmup.Visual;

import Beatmup.Bitmap;
import Beatmup.Imaging.PixelFormat;
import Beatmup.Rendering.SceneRenderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class AndroidGLDisplay extends AndroidBasicGLDisplay {
    private final List<OnSizeChangeListener> sizeListeners = new ArrayList<>();
    private SceneRenderer renderer;
    private Bitmap frame;
    private GestureListener gestureListener;
    private boolean uiActionsEnabled = true;

    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return getWidth() > 0 && getHeight() > 0;
        }
    };

    private final SurfaceHolder holder = new SurfaceHolder() {
        // Callbacks are dropped here, so surfaceCreated, surfaceChanged and surfaceDestroyed never
        // reach a caller, unlike Android's SurfaceHolder, which reports each surface change to
        // them.
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        // Always null in this stub, whereas Android's holder gives a canvas to draw on while the
        // surface is valid.
        public Canvas lockCanvas() { return null; }
        public Canvas lockCanvas(Rect dirty) { return null; }
        public void unlockCanvasAndPost(Canvas canvas) {}
        public Rect getSurfaceFrame() { return new Rect(0, 0, getWidth(), getHeight()); }
        public Surface getSurface() { return surface; }
    };

    public AndroidGLDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public SurfaceHolder getHolder() {
        return holder;
    }

    public void setRenderer(SceneRenderer renderer) {
        this.renderer = renderer;
        renderer.setView(this);
        newFrame();
    }

    public void addSizeChangeListeners(OnSizeChangeListener listener) {
        sizeListeners.add(listener);
    }

    public void setGestureListener(GestureListener listener) {
        gestureListener = listener;
    }

    public void setUIActionsEnabled(boolean enabled) {
        uiActionsEnabled = enabled;
    }

    private void newFrame() {
        if (renderer != null && getWidth() > 0 && getHeight() > 0) {
            frame = new Bitmap(renderer.getContext(), getWidth(), getHeight(), PixelFormat.QuadByte);
            frame.zero();
            renderer.setOutput(frame);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        newFrame();
        for (OnSizeChangeListener l : sizeListeners) l.sizeChanged(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap f = frame;
        if (f != null) canvas.drawBitmap(f.getBitmap(), 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (uiActionsEnabled && gestureListener != null && getWidth() > 0) gestureListener.onTouch(event, getWidth());
        return true;
    }
}
