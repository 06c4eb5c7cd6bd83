// Stand-in for the imaging and rendering library: turns touch events (in view-width units) into
// gesture callbacks. One pointer moves the gesture mapping, two also scale (clamped to the
// setGesture limits) and rotate it. Moving less than the tolerance gives a tap on release, or a
// hold after HOLD_DELAY_MS when hold events are on.
package Beatmup.Visual;

import Beatmup.Geometry.AffineMapping;

import android.view.MotionEvent;

public abstract class GestureListener {
    static final long HOLD_DELAY_MS = 500;

    private final float tolerance;
    private final AffineMapping initial = new AffineMapping(), gesture = new AffineMapping();
    private float minScale = 0, maxScale = Float.MAX_VALUE;
    private final float[] x = new float[2], y = new float[2], startX = new float[2], startY = new float[2];
    private int pointers;
    private float downX, downY;
    private boolean moved, held;
    private Animator animator;

    private final Runnable holdCheck = new Runnable() {
        @Override
        public void run() {
            if (pointers == 1 && !moved) {
                held = true;
                onHold(x[0], y[0]);
            }
        }
    };

    public GestureListener(float pointerTolerance) {
        tolerance = pointerTolerance;
    }

    public abstract void onTap(float x, float y);

    public abstract void onHold(float x, float y);

    public abstract void onPointerDown(int pointerIndex, float x, float y);

    /** Receives the proposed mapping (it may change it); false ends the gesture until a pointer goes down */
    public abstract boolean onGesture(AffineMapping mapping);

    public abstract void onRelease(AffineMapping mapping);

    public abstract void onCancel();

    public void enableHoldEvent(Animator animator) {
        this.animator = animator;
    }

    /** Starts a new gesture from a copy of the mapping, at the current pointer positions */
    public void setGesture(AffineMapping mapping, float minScale, float maxScale) {
        initial.assign(mapping);
        gesture.assign(mapping);
        this.minScale = minScale;
        this.maxScale = maxScale;
        restart();
    }

    public void reset() {
        cancelHold();
        pointers = 0;
        moved = held = false;
        initial.setIdentity();
        gesture.setIdentity();
    }

    /**
     * target := G o target, G taking the old pointer positions to the new ones (a translation for
     * one pointer, NaN second point; a similarity about the midpoint for two).
     */
    protected void resolveGesture(AffineMapping target, float X1, float Y1, float X2, float Y2,
                                  float newX1, float newY1, float newX2, float newY2) {
        float c = 1, s = 0, cx = X1, cy = Y1, ncx = newX1, ncy = newY1;
        if (!Float.isNaN(X2) && !Float.isNaN(newX2)) {
            cx = (X1 + X2) / 2;
            cy = (Y1 + Y2) / 2;
            ncx = (newX1 + newX2) / 2;
            ncy = (newY1 + newY2) / 2;
            double d = Math.hypot(X2 - X1, Y2 - Y1), nd = Math.hypot(newX2 - newX1, newY2 - newY1), scale = target.getScale();
            if (d > 0 && scale > 0) {
                double k = Math.min(Math.max(scale * nd / d, minScale), maxScale) / scale;
                double a = Math.atan2(newY2 - newY1, newX2 - newX1) - Math.atan2(Y2 - Y1, X2 - X1);
                c = (float) (k * Math.cos(a));
                s = (float) (k * Math.sin(a));
            }
        }
        AffineMapping g = new AffineMapping();
        g.a11 = g.a22 = c;
        g.a12 = -s;
        g.a21 = s;
        g.setTranslation(ncx - (c * cx - s * cy), ncy - (s * cx + c * cy));
        AffineMapping.compose(target, g, target);
    }

    private void restart() {
        initial.assign(gesture);
        for (int i = 0; i < 2; i++) {
            startX[i] = x[i];
            startY[i] = y[i];
        }
    }

    private void cancelHold() {
        if (animator != null) animator.handler.removeCallbacks(holdCheck);
    }

    void onTouch(MotionEvent event, float width) {
        int count = Math.min(event.getPointerCount(), 2), index = event.getActionIndex();
        for (int i = 0; i < count; i++) {
            x[i] = event.getX(i) / width;
            y[i] = event.getY(i) / width;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointers = 1;
                moved = held = false;
                downX = x[0];
                downY = y[0];
                restart();
                onPointerDown(0, x[0], y[0]);
                if (animator != null) animator.handler.postDelayed(holdCheck, HOLD_DELAY_MS);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (index > 1) break;
                cancelHold();
                pointers = 2;
                moved = true;
                restart();
                onPointerDown(1, x[index], y[index]);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x[0] - downX, y[0] - downY) > tolerance) {
                    moved = true;
                    cancelHold();
                }
                if (moved && pointers > 0) {
                    gesture.assign(initial);
                    float nan = Float.NaN;
                    if (pointers == 2)
                        resolveGesture(gesture, startX[0], startY[0], startX[1], startY[1], x[0], y[0], x[1], y[1]);
                    else
                        resolveGesture(gesture, startX[0], startY[0], nan, nan, x[0], y[0], nan, nan);
                    if (!onGesture(gesture)) pointers = 0;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (index > 1 || pointers < 2) break;
                x[0] = x[1 - index];
                y[0] = y[1 - index];
                pointers = 1;
                restart();
                break;
            case MotionEvent.ACTION_UP:
                cancelHold();
                pointers = 0;
                onRelease(gesture);
                if (!moved && !held) onTap(x[0], y[0]);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelHold();
                pointers = 0;
                onCancel();
                break;
        }
    }
}
