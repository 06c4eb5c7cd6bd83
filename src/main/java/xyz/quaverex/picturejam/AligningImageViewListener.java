/*
 * Lets the user adjust how a photo sits inside a collage slot. prepare fits the slot's border
 * polygons into the view with a 10% margin and builds a mask path that covers everything outside
 * the slot. It then turns the photo's current transform into the view's viewport matrix.
 * afterRenderAction paints the mask over the rendered image. retrieveMapping reverses that
 * placement to turn the viewport matrix back into slot-relative coordinates, and autoAlign snaps
 * to the closest default mapping. prepare must run before the other methods, because it sets slot,
 * scale, xpos and ypos, which they all read.
 */
package xyz.quaverex.picturejam;

import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import xyz.quaverex.picturejam.Collage.Photoslot;

/**
 *
 * This ImageView listener modifies the AnimatedImageView for adjusting the image alignment within the photo slot
 *
 */
public class AligningImageViewListener implements AnimatedImageView.ActionListener {
    /**
     * Translucent white at alpha 0xC0 (about three quarters opaque), so the image outside the slot
     * is dimmed rather than hidden.
     */
    private static final int MASKING_COLOR = Color.argb(0xC0, 0xFF, 0xFF, 0xFF);

    /**
     * Holds the slot's border polygons plus the full view rectangle. Under EVEN_ODD filling,
     * points inside a slot polygon are enclosed twice and stay clear, while the rest of the
     * rectangle is filled.
     */
    private Path contours;
    /**
     * A slot point (sx, sy) is drawn at screen position (xpos + scale*sx, ypos + scale*sy); all
     * three values are set in prepare.
     */
    private float xpos, ypos, scale;
    private Photoslot slot;
    private Paint contourPaint;

    AligningImageViewListener() {
        super();
        this.contours = new Path();
        contours.setFillType(Path.FillType.EVEN_ODD);

        this.contourPaint = new Paint();
        contourPaint.setColor(MASKING_COLOR);
        contourPaint.setStrokeCap(Paint.Cap.ROUND);
        contourPaint.setStrokeJoin(Paint.Join.ROUND);
        contourPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds the viewport matrix from three point pairs: the bitmap points (0,0), (width,0) and
     * (0,width) go to the mapping's translation and its two columns. The bitmap width therefore
     * spans one column of the mapping; for example, width 1000 and scale 500 with an identity
     * mapping put bitmap x=1000 at xpos+500.
     */
    private void setMapping(AnimatedImageView imageView, AffineMapping mapping) {
        Bitmap bitmap = slot.getPhotoLayer().getBitmap();

        Matrix viewportMapping = imageView.getViewportMapping();
        float srcBounds[] = new float[] { 0, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth() };
        float dstBounds[] = new float[] {
                xpos + scale * mapping.x,                   ypos + scale * mapping.y,
                xpos + scale * (mapping.a11 + mapping.x),   ypos + scale * (mapping.a21 + mapping.y),
                xpos + scale * (mapping.a12 + mapping.x),   ypos + scale * (mapping.a22 + mapping.y)
        };
        viewportMapping.setPolyToPoly(srcBounds, 0, dstBounds, 0, srcBounds.length / 2);

        // configuring zoom controls
        float basicZoom = scale / bitmap.getWidth();
        // basicZoom is the on-screen pixels per bitmap pixel for a unit mapping (500/1000 = 0.5
        // above), so the slot's zoom limits are converted into view zoom.
        imageView.setMinZoom(slot.getMinZoom() * basicZoom);
        // The maximum is raised to at least the current zoom, so the current placement never lies
        // beyond the limit.
        imageView.setMaxZoom(Math.max(imageView.getZoom(), slot.getMaxZoom() * basicZoom));

        // The matrix was changed in place, so the view must be told to redraw.
        imageView.viewportUpdated();
    }

    public void prepare(AnimatedImageView imageView, Photoslot slot) {
        this.slot = slot;

        // this action can happen during the initial layout where the view has no measures yet
        // so just in case...
        if (imageView.getMeasuredWidth() == 0 || imageView.getMeasuredHeight() == 0) {
            // trigger the layout process
            imageView.requestLayout();
        }

        // fetching actual final view size
        int w = imageView.getMeasuredWidth();
        int h = imageView.getMeasuredHeight();
        // requestLayout only schedules a layout pass, so the measured size can still be zero here,
        // and preparing fails instead of dividing by zero below.
        if (w == 0 || h == 0) {
            throw new RuntimeException("Aligning view is not ready");
        }

        // calculating image scaling
        int components = slot.getBorderComponentCount();
        RectF borderBounds = new RectF();
        for (int comp = 0; comp < components; comp++) {
            float[] vertices = slot.getBorderComponent(comp);

            if (vertices.length >= 2) {
                // The box is seeded from the first vertex of component 0, so it is not anchored at
                // the origin.
                if (comp == 0) {
                    borderBounds.right = borderBounds.left = vertices[0];
                    borderBounds.top = borderBounds.bottom = vertices[1];
                }

                for (int p = 0; p < vertices.length / 2; p++) {
                    float x = vertices[2 * p], y = vertices[2 * p + 1];
                    borderBounds.left = Math.min(borderBounds.left, x);
                    borderBounds.right = Math.max(borderBounds.right, x);
                    borderBounds.top = Math.min(borderBounds.top, y);
                    borderBounds.bottom = Math.max(borderBounds.bottom, y);
                }
            }
        }

        // Fits the border bounding box into the view at 90%. For example, a 1000x800 view and a
        // 2x1 box give min(500, 800) * 0.9 = 450.
        scale = 0.9f * Math.min((float) w / borderBounds.width(), (float) h / borderBounds.height());

        // calculating the position of the slot on screen
        xpos = (float) (w/2) - scale * (borderBounds.left + borderBounds.width() / 2);
        // Centers the box: with box left 0, width 2 and w=1000, xpos = 500 - 450*1 = 50.
        ypos = (float) (h/2) - scale * (borderBounds.top + borderBounds.height() / 2);

        // building the contour path
        contours.reset();

        for (int comp = 0; comp < components; comp++) {
            Path contour = new Path();
            float[] vertices = slot.getBorderComponent(comp);

            if (vertices.length > 0) {
                contour.moveTo(xpos + scale * vertices[0], ypos + scale * vertices[1]);
                for (int p = 1; p < vertices.length / 2; p++)
                    contour.lineTo(xpos + scale * vertices[2 * p], ypos + scale * vertices[2 * p + 1]);
            }

            // Each component becomes its own subpath, so holes and separate pieces of the slot all
            // take part in the even-odd fill.
            contours.addPath(contour);
        }

        // adding special outer contour
        Path outerContour = new Path();
        // Under even-odd filling the rectangle's direction does not matter; it only gives the
        // outer region that is filled.
        outerContour.addRect(0, 0, w-1, h-1, Path.Direction.CCW);
        contours.addPath(outerContour);

        // finally, the image is transformed onto the screen
        setMapping(imageView, slot.getPhotoLayer().getImageTransform());
    }

    /**
     * Taps have no effect while aligning.
     */
    @Override
    public void clickAction(AnimatedImageView imageView, int viewportX, int viewportY, float imageX, float imageY) {

    }

    @Override
    public void afterRenderAction(AnimatedImageView imageView, Canvas canvas) {
        // Runs after the image is rendered, so the mask is painted on top of it.
        canvas.drawPath(contours, contourPaint);
    }

    /**
     * Retrieves the image->slot relative coordinate mapping from the image viewport mapping
     *
     * @param viewportMapping The current viewport mapping
     * @param bitmap The mapped image
     * @return  Relative affine mapping for the image
     */
    public AffineMapping retrieveMapping(Matrix viewportMapping, Bitmap bitmap) {
        AffineMapping mapping = new AffineMapping();

        // Reverses setMapping: the same three bitmap points are mapped to the screen, turned into
        // slot units by subtracting the offset and dividing by scale, and the two columns are
        // taken as differences from the mapped origin. Round-tripping a mapping through setMapping
        // therefore gives it back.
        float[] pp = new float[] { 0, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth() };
        viewportMapping.mapPoints(pp);
        mapping.x = (pp[0] - xpos) / scale;
        mapping.y = (pp[1] - ypos) / scale;
        mapping.a11 = (pp[2] - xpos) / scale - mapping.x;
        mapping.a21 = (pp[3] - ypos) / scale - mapping.y;
        mapping.a12 = (pp[4] - xpos) / scale - mapping.x;
        mapping.a22 = (pp[5] - ypos) / scale - mapping.y;

        return mapping;
    }

    public void autoAlign(AnimatedImageView imageView) {
        Bitmap bitmap = slot.getPhotoLayer().getBitmap();

        // The user's current placement is read back, snapped to the nearest default mapping,
        // fitted to the bitmap's aspect ratio, and then shown.
        AffineMapping imageTransform = slot.fitImage(((float) bitmap.getWidth()) / bitmap.getHeight(),
                Photoslot.getClosestDefaultMapping(retrieveMapping(imageView.getViewportMapping(), bitmap)));
        setMapping(imageView, imageTransform);
    }
}
