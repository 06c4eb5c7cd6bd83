package xyz.quaverex.picturejam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>The AnimatedImageView class displays an image which can be panned, zoomed,
 * and rotated using multi touch gestures.</p>
 * <p>After setting an image the view can be reset manually with {@link #resetViewport()}
 * (the image will be fitted to the view size). Image
 * can be set with the {@code resetViewport} flag in such way that the view
 * resets automatically (see {@link #setImageBitmap(Bitmap, boolean)}).</p>
 * <p>To directly adjust graphics with canvas one must obtain the
 * output rendering matrix (with {@link #getViewportMapping()})</p>
 * <p>User can interact with image by panning, zooming and rotating
 * (the last one might be disabled by {@link #setRotationEnabled(boolean)}.
 * Graphics interaction is modeled with {@link MobileObject} class, which can behave as a sprite
 * of some kind. See its description for details.</p>
 * <p>User extensions are: {@link ActionListener}, an implementation
 * of which would be informed about click events and free canvas draw operations.</p>
 */

public class AnimatedImageView extends View
{
    ///////////////////////////////////////////////////////////
    // data
    ///////////////////////////////////////////////////////////

    private static Bitmap backgroundBitmap = null;

    /**
     * {@code padding} is used in the zoom-out situation (the bitmap is
     * smaller than the view) with {@code LIMIT_OUTER_MARGIN} constraints.
     * The allowed margin is {@code view_size * padding}.
     */

    private float padding = 0.f;

    /**
     * This value describes the maximum acceptable
     * zoom-in scale.
     */

    private float maxViewportScaleFactor = 3.f;

    /**
     * This value describes the minimum acceptable
     * zoom-out scale.
     */

    private float minViewportScaleFactor = 1.f;

    /**
     * The {@code ConstraintsMode} determines the way the viewport
     * constraints are applied.
     */

    private ConstraintsMode constraintsMode = ConstraintsMode.KEEP_CENTER_INSIDE;

    private BackgroundType backgroundType = BackgroundType.BITMAP;

    /**
     * {@code rotationEnabled} determines if the bitmap might be freely
     * rotated by user with two-finger rotation. If rotation should be
     * disabled, one needs to clear the flag.
     */

    private boolean rotationEnabled = true;

    /**
     * If {@code viewportToReset} is true, the viewport matrix is reset
     * on first opportunity.
     */

    private boolean viewportToReset = true;

    /**
     * The {@code uiActionsEnabled} determines if click actions
     * are reported to the action listener.
     */

    private boolean uiActionsEnabled = true;

    /**
     * During view update, this {@code targetRect} structure is used for temporal data.
     */

    private RectF targetRect;

    /**
     * {@code source} is a bitmap reference (currently set with
     * {@link #setImageBitmap(Bitmap, boolean)}). If {@code source == null}, only the
     * background and objects are displayed.
     */

    private Bitmap source;

    /**
     * {@code bitmapRect} holds the ({@code 0};{@code 0};{@code w-1};{@code h-1}) coordinates
     * of the associated {@code source} bitmap.
     */

    private RectF bitmapRect;

    /**
     * {@code viewport} is a matrix which is initially set to fit the bitmap into the view
     * (centered). User interaction can change the matrix.
     */

    private Matrix viewport = new Matrix();

    /**
     * Temporal inverse matrix used during update
     */

    private Matrix viewportInverse = new Matrix();

    /**
     * {@code objects} stores all the {@code MobileObject} instances which were added directly
     * to the view object. An instance of {@code MobileObject} can be removed from this list
     * manually with {@link #removeObject(MobileObject)}.
     */

    private List<MobileObject> objects = new ArrayList<>();

    /**
     * {@code pickedObject} can be null or one of {@code objects} entries. The reference
     * is set when one of {@code objects} pieces get grabbed by finger pointer.
     */

    private MobileObject pickedObject = null;

    /**
     * {@code actionListener} can be {@code null} or implement the ActionListener protocol
     */

    public ActionListener actionListener;

    /**
     * Paint information for the checkered background
     */

    private Paint paintBgRect1 = new Paint();
    private Paint paintBgRect2;

    ///////////////////////////////////////////////////////////
    // enum
    ///////////////////////////////////////////////////////////

    /**
     * {@code ConstraintsMode} determines how the viewport is constrained
     * in relation to the displayed bitmap. If {@code KEEP_CENTER_INSIDE},
     * the viewport is managed in a way that the view center point
     * is kept inside the bitmap. If {@code LIMIT_OUTER_MARGIN},
     * the image is allowed to leave the view according to the ratio
     * {@code view_size * padding}.
     */

    public enum ConstraintsMode
    {
        KEEP_CENTER_INSIDE, LIMIT_OUTER_MARGIN
    }

    public enum BackgroundType
    {
        CHECKERED, BITMAP
    }

    ///////////////////////////////////////////////////////////

    /**
     * The {@code ActionListener} interface is used to trace view actions:
     *   - click actions, informing about position on the source bitmap
     *   - free custom drawing actions after rendering
     */

    public interface ActionListener
    {
        void clickAction(AnimatedImageView theView, int viewX, int viewY, float bitmapX, float bitmapY);

        void afterRenderAction(AnimatedImageView theView, Canvas canvas);
    }

    ///////////////////////////////////////////////////////////

    /**
     * The {@code TouchListener} class implements the {@code OnTouchListener} interface.
     */

    private class TouchListener implements OnTouchListener
    {
        final static int INVALID_POINTER_ID = -1;

        ScaleGestureDetector scaleDetector;
        final static int CLICK_TIME_MS = 300;
        long downClockTime;
        PointF lastTouch;
        int mainPtrId;
        int secondPtrId;

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float X = detector.getFocusX();
                float Y = detector.getFocusY();
                float dScale = detector.getScaleFactor();

                // mapRadius(1) gives the current uniform zoom of the viewport; rotation does not
                // change it, so it can be compared with the zoom limits directly.
                float actualScale = viewport.mapRadius(1.f);

                // Clamps the step so zoom never falls below the minimum; a detector factor of 0.5
                // at zoom 1.2 with minimum 1 becomes 1/1.2.
                if ( actualScale * dScale < minViewportScaleFactor ) {
                    dScale = minViewportScaleFactor / actualScale;
                }
                else if ( actualScale * dScale > maxViewportScaleFactor &&
                          maxViewportScaleFactor >= minViewportScaleFactor ) {
                    dScale = maxViewportScaleFactor / actualScale;
                }

                // Scaling is done about the gesture focus point: move it to the origin, scale,
                // move it back, so the point under the fingers stays put.
                viewport.postTranslate(-X, -Y);
                viewport.postScale(dScale, dScale);
                viewport.postTranslate(X, Y);

                invalidate();
                return true;
            }
        }

        public TouchListener(Context context)
        {
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            lastTouch = new PointF();
            downClockTime = 0;
        }

        /**
         * Sentinel meaning no angle has been measured yet since the second finger went down, so
         * the first move only records an angle.
         */
        final static float ROTATION_UNDEFINED = -123.f;
        float lastRotationAngle;

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            Matrix target;
            int ptrIdx;

            // While an active object is picked, drags and rotations move that object's matrix
            // instead of the viewport.
            if ( pickedObject != null && pickedObject.active ) {
                target = pickedObject.matrix;
            }
            else {
                target = viewport;
            }

            switch ( event.getActionMasked() ) {
                case MotionEvent.ACTION_DOWN:
                    downClockTime = System.currentTimeMillis();
                    ptrIdx = event.getActionIndex();
                    if ( ptrIdx < 0 ) {
                        break;
                    }
                    float x = event.getX(ptrIdx);
                    float y = event.getY(ptrIdx);
                    lastTouch.set(x, y);
                    mainPtrId = event.getPointerId(ptrIdx);
                    // Objects are sorted by ascending zIndex, so walking backwards tests the
                    // topmost first and stops at the first negative zIndex; objects under the
                    // bitmap can never be picked.
                    for ( int i = objects.size()-1; i >= 0; i-- ) {
                        MobileObject obj = objects.get(i);
                        if ( obj.zIndex < 0 ) {
                            break;
                        }
                        if ( obj.visible && obj.active && obj.isPointed(x, y) ) {
                            pickedObject = obj;
                            target = obj.matrix;
                            break;
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    ptrIdx = event.getActionIndex();
                    if ( ptrIdx < 0 ) {
                        break;
                    }
                    secondPtrId = event.getPointerId(ptrIdx);
                    // A new second finger starts a new rotation baseline, so the angle jump from
                    // the old pair is not applied.
                    lastRotationAngle = ROTATION_UNDEFINED;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    ptrIdx = event.getActionIndex();
                    int ptrId = event.getPointerId(ptrIdx);
                    if ( ptrId == mainPtrId ) {
                        // When the main finger lifts, the other finger of a two-finger pair takes
                        // over so panning continues without a jump.
                        int remainingIdx = ( ptrIdx == 0 ? 1 : 0 );
                        lastTouch.x = event.getX(remainingIdx);
                        lastTouch.y = event.getY(remainingIdx);
                        mainPtrId = event.getPointerId(remainingIdx);
                    }
                    secondPtrId = INVALID_POINTER_ID;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // For ACTION_MOVE the action index is normally 0, so panning follows the
                    // pointer at index 0 only while it is the main pointer.
                    ptrIdx = event.getActionIndex();
                    if ( ptrIdx < 0 ) {
                        break;
                    }
                    ptrId = event.getPointerId(ptrIdx);
                    if ( ptrId != mainPtrId ) {
                        break;
                    }

                    x = event.getX(ptrIdx);
                    y = event.getY(ptrIdx);
                    // Panning is applied in screen space via postTranslate, so it is independent
                    // of the current zoom and rotation.
                    target.postTranslate(x - lastTouch.x, y - lastTouch.y);
                    lastTouch.set(x, y);

                    if ( rotationEnabled && secondPtrId != INVALID_POINTER_ID ) {
                        int idx = event.findPointerIndex(secondPtrId);
                        if ( idx >= 0 ) {
                            x = event.getX(idx);
                            y = event.getY(idx);
                            // Angle of the line from the main finger to the second finger; the
                            // change since the last move is rotated about the main finger.
                            float angle = -(float) Math.toDegrees(Math.atan2(x - lastTouch.x, y - lastTouch.y));
                            if ( lastRotationAngle != ROTATION_UNDEFINED ) {
                                target.postTranslate(-lastTouch.x, -lastTouch.y);
                                target.postRotate(angle - lastRotationAngle);
                                target.postTranslate(lastTouch.x, lastTouch.y);
                            }
                            lastRotationAngle = angle;
                        }
                    }

                    invalidate();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    mainPtrId = secondPtrId = INVALID_POINTER_ID;
                    pickedObject = null;
                    break;

                case MotionEvent.ACTION_UP:
                    // A touch shorter than CLICK_TIME_MS counts as a click whatever the distance
                    // moved; the position reported is the last touch point.
                    if ( System.currentTimeMillis() - downClockTime < CLICK_TIME_MS ) {
                        float[] xy = new float[2];
                        xy[0] = lastTouch.x;
                        xy[1] = lastTouch.y;
                        Matrix viewportInverse = new Matrix();
                        // The click is mapped back through the target matrix; for a picked object
                        // that gives object coordinates, not bitmap coordinates.
                        if ( target.invert(viewportInverse) ) {
                            viewportInverse.mapPoints(xy);
                            if (actionListener != null && uiActionsEnabled ) {
                                actionListener.clickAction(AnimatedImageView.this, Math.round(lastTouch.x), Math.round(lastTouch.y), xy[0], xy[1]);
                            }
                        }
                    }
                    mainPtrId = secondPtrId = INVALID_POINTER_ID;
                    pickedObject = null;
                    break;
            }
            // The scale detector sees every event, including those after picking an object, but
            // always scales the viewport.
            scaleDetector.onTouchEvent(event);

            return true;
        }
    }

    ///////////////////////////////////////////////////////////
    // ImageView methods
    ///////////////////////////////////////////////////////////

    public AnimatedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paintBgRect1.setStyle(Paint.Style.FILL);
        paintBgRect1.setColor(0xFFFFFFFF);
        paintBgRect2 = new Paint();
        paintBgRect2.setStyle(Paint.Style.FILL);
        paintBgRect2.setColor(0xFFDDDDDD);

        targetRect = new RectF();
        setOnTouchListener(new AnimatedImageView.TouchListener(context));
        setWillNotDraw(false);

        // The background tile is static and decoded once, then shared by all instances of the
        // view.
        if ( backgroundBitmap == null) {
            backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_view_bg);
        }
    }

    /**
     * Resets the viewport matrix so the bitmap fits the view. If the bitmap or the view size
     * is not known yet, the reset is postponed until the next draw.
     */

    public void resetViewport()
    {
        int W = getWidth();
        int H = getHeight();

        if ( bitmapRect == null || W == 0 || H == 0 ) {
            viewportToReset = true;
            return;
        }

        // The target rectangle uses W-1 and H-1 to match bitmapRect, which also holds the last
        // pixel indices, not sizes.
        viewport.setRectToRect(bitmapRect, new RectF(0, 0, W - 1, H - 1), Matrix.ScaleToFit.CENTER );
        viewportToReset = false;
    }

    /**
     * Sets the bitmap for display. If {@code resetViewport} flag is set, the viewport matrix is
     * reset to initial position (image size adjusted to fit the view and centered).
     * @param bitmap bitmap object to display
     * @param resetViewport if set, viewport matrix is reset
     */

    public void setImageBitmap(Bitmap bitmap, boolean resetViewport)
    {
        // The first bitmap ever set always resets the viewport, because there is no previous fit
        // to keep.
        if ( source == null ) {
            resetViewport = true;
        }
        source = bitmap;
        // A null bitmap clears the source but keeps the old bitmapRect and does not redraw.
        if ( bitmap != null ) {
            bitmapRect = new RectF(0, 0, source.getWidth() - 1, source.getHeight() - 1);
            if ( resetViewport ) {
                resetViewport();
            }
            invalidate();
        }
    }

    /**
     * Obtains the bitmap object specified previously with {@code setImageBitmap()}.
     * @return the current bitmap
     */

    public Bitmap getImageBitmap()
    {
        return source;
    }

    public Matrix getViewportMapping()
    {
        return viewport;
    }

    /**
     * Callers that set the viewport matrix themselves call this so a pending reset does not
     * overwrite their matrix on the next draw.
     */
    public void viewportUpdated()
    {
        viewportToReset = false;
    }

    public float getMinZoom()
    {
        return minViewportScaleFactor;
    }

    public float getMaxZoom()
    {
        return maxViewportScaleFactor;
    }

    public float getZoom()
    {
        return viewport == null ? Float.NaN : viewport.mapRadius(1.f);
    }

    public void setRotationEnabled(boolean enabled)
    {
        rotationEnabled = enabled;
        // Turning rotation off refits the image so no leftover rotation stays in the viewport.
        if ( !enabled ) {
            resetViewport();
        }
    }

    ///////////////////////////////////////////////////////////
    // AnimatedImageView methods
    ///////////////////////////////////////////////////////////

    /**
     * With this method one can adjust zoom-out view margin restrictions. The {@code padding} value
     * is clamped to range {@code <0.f;0.5f>}.
     * @param padding allowed padding size
     */

    public void setPadding(float padding)
    {
        this.padding = Math.min(Math.max(0.f, padding), 0.5f);
    }

    public void setConstraintsMode(ConstraintsMode mode)
    {
        constraintsMode = mode;
    }

    public void setMinZoom(float factor)
    {
        // Only the lower bound is clamped; a maximum below the minimum disables the maximum in the
        // scale handler.
        minViewportScaleFactor = Math.max(0.f, factor);
    }

    public void setMaxZoom(float factor)
    {
        maxViewportScaleFactor = factor;
    }

    public boolean isRotationEnabled()
    {
        return rotationEnabled;
    }

    public void setUIActionsEnabled(boolean enabled)
    {
        uiActionsEnabled = enabled;
    }

    /**
     * <p>The {@code MobileObject} class provides the structure for moving elements
     * of a given view. It behaves like a 2D sprite. It implements three things:</p>
     *   <p>- its position on the screen - via 2D matrix,</p>
     *   <p>- detecting whether a point on the screen points at it,</p>
     *   <p>- drawing functionality.</p>
     * <p>An instance of {@code MobileObject} is added to the view passed to the constructor
     * and may be moved to another view with {@link AnimatedImageView#addObject(MobileObject)}.
     * No object can be associated with two or more views at the same time.</p>
     */

    public static class MobileObject
    {
        private AnimatedImageView owner;

        protected Matrix matrix;

        private int zIndex;

        protected boolean visible = true;
        protected boolean active = true;
        protected boolean topmostWhenPicked = true;

        /**
         * Attaching in the constructor means every object is owned by a view from the start; owner
         * must not be null.
         */
        protected MobileObject(AnimatedImageView owner)
        {
            owner.addObject(this);
        }

        public boolean isPointed(float x, float y)
        {
            return false;
        }

        public void draw(Canvas canvas)
        {
        }

        public AnimatedImageView getView()
        {
            return owner;
        }

        public boolean getVisible() { return visible; }

        /**
         * These setters redraw the owner, so they throw if the object has been removed from its
         * view.
         */
        public void setVisible(boolean flag)
        {
            visible = flag;
            owner.invalidate();
        }

        public boolean getActive() { return active; }

        public void setActive(boolean flag)
        {
            active = flag;
            owner.invalidate();
        }

        public boolean topmostWhenPicked() { return topmostWhenPicked; }

        public void setTopmostWhenPicked(boolean flag)
        {
            topmostWhenPicked = flag;
            owner.invalidate();
        }
    }

    ///////////////////////////////////////////////////////////
    // MobileObject management methods
    ///////////////////////////////////////////////////////////

    /**
     * <p>The {@code addObject} method associates given {@code MobileObject} instance with {@code this}
     * view object, detaching it from its previous view. In particular {@code this} view draws the
     * object when repainting itself and looks for the object on the touch events.</p>
     * @param obj object which is being added to the view
     * @return added object
     */

    public MobileObject addObject(MobileObject obj)
    {
        // Detaching from the previous owner first keeps an object in at most one view's list.
        if ( obj.owner != null ) {
            obj.owner.removeObject(obj);
        }
        obj.owner = this;
        objects.add(obj);
        orderObjects();
        return obj;
    }

    /**
     * <p>The {@code removeObject} method is the opposite method for {@link #addObject(MobileObject)}.
     * The call removes the {@code MobileObject} instance from the {@code this} view object only
     * if the object is currently associated with this view.</p>
     * @param obj object which will be removed from the view
     * @return detached object
     */

    public MobileObject removeObject(MobileObject obj)
    {
        if ( obj.owner == this ) {
            objects.remove(obj);
            obj.owner = null;
        }
        return obj;
    }

    /**
     * orders objects by zIndex value
     */
    private void orderObjects()
    {
        // The sort is stable, so objects with equal zIndex keep their insertion order for drawing
        // and picking.
        Collections.sort(objects, new Comparator<MobileObject>() {
            @Override
            public int compare(MobileObject obj1, MobileObject obj2)
            {
                return obj1.zIndex < obj2.zIndex ? -1 : ( obj1.zIndex > obj2.zIndex ? 1 : 0 );
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int W = getWidth();
        int H = getHeight();

        if ( W == 0 || H == 0 ) {
            return;
        }

        switch ( backgroundType ) {
            case CHECKERED:
                // With a side under 16 pixels rectSize is 0 and these loops never end.
                int rectSize = Math.min(W, H) / 16;
                for ( int x = 0; x < W; x += rectSize ) {
                    for ( int y = 0; y < H; y += rectSize ) {
                        // Alternates the two paints in a checkerboard; (x+y)/rectSize parity flips
                        // on every step in either direction.
                        canvas.drawRect(x, y, x+rectSize-1, y+rectSize-1, ((x + y) / rectSize % 2 == 0 ? paintBgRect1 : paintBgRect2));
                    }
                }
                break;

            case BITMAP:
                int w = backgroundBitmap.getWidth();
                int h = backgroundBitmap.getHeight();
                for ( int x = 0; x < W; x += w ) {
                    for ( int y = 0; y < H; y += h ) {
                        canvas.drawBitmap(backgroundBitmap, x, y, null);
                    }
                }
                break;

        }

        if ( source != null ) {
            // A reset postponed because the size was unknown happens here, once the view has a
            // size.
            if ( viewportToReset ) {
                resetViewport(); // updates the current viewport matrix to fit the current graphics size;
            }

            int SRC_W = source.getWidth() - 1;
            int SRC_H = source.getHeight() - 1;
            float PAD_X = W * padding;
            float PAD_Y = H * padding;

            if ( constraintsMode == ConstraintsMode.KEEP_CENTER_INSIDE ) {
                if ( viewport.invert(viewportInverse) ) {
                    float[] pts = new float[2];
                    pts[0] = W / 2;
                    pts[1] = H / 2;
                    // The view centre mapped into bitmap coordinates; how far it lies outside
                    // 0..SRC is then shifted back in.
                    viewportInverse.mapPoints(pts);
                    if ( pts[0] > SRC_W ) {
                        pts[0] -= SRC_W;
                    }
                    else {
                        if ( pts[0] > 0.f ) {
                            // A centre inside the bitmap needs no correction; a negative value
                            // stays as the overshoot.
                            pts[0] = 0.f;
                        }
                    }
                    if ( pts[1] > SRC_H ) {
                        pts[1] -= SRC_H;
                    }
                    else {
                        if ( pts[1] > 0.f ) {
                            pts[1] = 0.f;
                        }
                    }
                    if ( pts[0] != 0.f || pts[1] != 0.f ) {
                        // The bitmap-space overshoot becomes a screen-space vector and the
                        // viewport moves by it, pulling the bitmap edge back to the centre.
                        viewport.mapVectors(pts);
                        viewport.postTranslate(pts[0], pts[1]);
                    }
                }
            }
            else {
                viewport.mapRect(targetRect, bitmapRect);
                float w = targetRect.right - targetRect.left;
                float h = targetRect.bottom - targetRect.top;
                float tRight = targetRect.right - (W - 1);
                float tBottom = targetRect.bottom - (H - 1);
                // If the mapped image is wider than the view plus both paddings, gaps at the left
                // or right edge are narrowed to the padding; otherwise the image is centred
                // horizontally.
                float dx =
                    w > W + 2.f * PAD_X
                        ? Math.max(0.f, targetRect.left - PAD_X) + Math.min(0.f, tRight + PAD_X)
                        : (targetRect.left + targetRect.right) / 2.f - W / 2;
                float dy =
                    h > H + 2.f * PAD_Y
                        ? Math.max(0.f, targetRect.top - PAD_Y) + Math.min(0.f, tBottom + PAD_Y)
                        : (targetRect.top + targetRect.bottom) / 2.f - H / 2;
                viewport.postTranslate(-dx, -dy);
            }

            // Negative zIndex objects come first in sorted order and are drawn under the bitmap;
            // the loop stops at the first non-negative one.
            for ( MobileObject obj : objects ) {
                if ( obj.zIndex >= 0 ) {
                    break;
                }
                if ( obj.visible && (pickedObject != obj || !obj.topmostWhenPicked) ) {
                    obj.draw(canvas);
                }
            }

            canvas.drawBitmap(source, viewport, null);

            // Objects with a zIndex of 0 or more are drawn over the bitmap.
            for ( MobileObject obj : objects ) {
                if ( obj.zIndex >= 0 ) {
                    if ( obj.visible && (pickedObject != obj || !obj.topmostWhenPicked) ) {
                        obj.draw(canvas);
                    }
                }
            }

            // A picked object marked topmost is skipped above and drawn last so it appears over
            // everything.
            if ( pickedObject != null && pickedObject.visible && pickedObject.topmostWhenPicked ) {
                pickedObject.draw(canvas);
            }

            if (actionListener != null) {
                actionListener.afterRenderAction(this, canvas);
            }
        }
        else {
            // Without a bitmap every visible object is drawn in zIndex order and the listener's
            // after-render hook is not called.
            for ( MobileObject obj : objects ) {
                if ( obj.visible ) {
                    obj.draw(canvas);
                }
            }
        }
    }
}
