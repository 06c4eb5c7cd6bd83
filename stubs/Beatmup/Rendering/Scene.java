// Stand-in for the imaging and rendering library: a scene of layers, drawn in creation order
// (later on top). Spaces: a bitmap spans 1 x height/width in image space; the image transform maps
// it to layer space, the mask transform maps the unit square (mask space) to layer space, and the
// layer transform maps layer space to the scene.
package Beatmup.Rendering;

import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Imaging.Color;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scene {
    final List<Layer> layers = new CopyOnWriteArrayList<>();

    private <T extends Layer> T add(T layer) {
        layers.add(layer);
        return layer;
    }

    public BitmapLayer createNewBitmapLayer() {
        return add(new BitmapLayer());
    }

    public MaskedBitmapLayer createNewMaskedBitmapLayer() {
        return add(new MaskedBitmapLayer());
    }

    public ShapedBitmapLayer createNewShapedBitmapLayer() {
        return add(new ShapedBitmapLayer());
    }

    public ShadedBitmapLayer createNewShadedBitmapLayer() {
        return add(new ShadedBitmapLayer());
    }

    /** The topmost visible non-phantom layer holding the scene point, or null */
    public Layer getLayer(float x, float y) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer l = layers.get(i);
            if (l.visible && !l.phantom && l.contains(x, y)) return l;
        }
        return null;
    }

    public void dispose() {
        layers.clear();
    }

    /** An android.graphics matrix of the mapping followed by scaling by k */
    static Matrix matrix(AffineMapping m, float k) {
        Matrix r = new Matrix();
        r.setValues(new float[]{m.a11, m.a12, m.x, m.a21, m.a22, m.y, 0, 0, 1});
        r.postScale(k, k);
        return r;
    }

    /** The unit square through the matrix */
    static Path quad(Matrix m) {
        Path quad = new Path();
        quad.addRect(0, 0, 1, 1, Path.Direction.CW);
        quad.transform(m);
        return quad;
    }

    public static class Layer {
        private String name;
        boolean phantom, visible = true;
        final AffineMapping transform = new AffineMapping();

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setPhantom(boolean phantom) {
            this.phantom = phantom;
        }

        public void setPosition(float x, float y) {
            transform.setTranslation(x, y);
        }

        public void scale(float factor) {
            transform.scale(factor);
        }

        public void rotate(float degrees) {
            transform.rotateAround(.5f, .5f, degrees);
        }

        public float getOrientation() {
            return transform.getOrientationDegrees();
        }

        public void setTransform(AffineMapping m) {
            transform.assign(m);
        }

        public AffineMapping getTransform() {
            return new AffineMapping(transform);
        }

        public void getTransform(AffineMapping out) {
            out.assign(transform);
        }

        public void hide() {
            visible = false;
        }

        public void show() {
            visible = true;
        }

        public void setVisibility(boolean visible) {
            this.visible = visible;
        }

        public boolean getVisibility() {
            return visible;
        }

        boolean contains(float x, float y) {
            return false;
        }

        /** k: output pixels per scene unit, px: output pixels per reference pixel */
        void draw(Canvas canvas, float k, float px) {
        }
    }

    public static class BitmapLayer extends Layer {
        public enum ImageSource {
            BITMAP, CAMERA
        }

        Bitmap bitmap;
        ImageSource source = ImageSource.BITMAP;
        final AffineMapping image = new AffineMapping();
        Color modulation = Color.WHITE;
        float opacity = 1;

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void recycleBitmap() {
            Bitmap.recycle(bitmap);
            bitmap = null;
        }

        public void setImageSource(ImageSource source) {
            this.source = source;
        }

        public ImageSource getImageSource() {
            return source;
        }

        public void setImageTransform(AffineMapping m) {
            image.assign(m);
        }

        public AffineMapping getImageTransform() {
            return new AffineMapping(image);
        }

        public void getImageTransform(AffineMapping out) {
            out.assign(image);
        }

        public void setModulationColor(Color color) {
            modulation = color;
        }

        public Color getModulationColor() {
            return modulation;
        }

        /** The opacity the layer is drawn with */
        public void setTransparency(float t) {
            opacity = t;
        }

        private boolean drawable() {
            return source == ImageSource.BITMAP && bitmap != null && !bitmap.getBitmap().isRecycled();
        }

        @Override
        boolean contains(float x, float y) {
            if (!drawable()) return false;
            AffineMapping inv = transform.compose(image).getInverse();
            float u = inv.mapX(x, y), v = inv.mapY(x, y);
            return u >= 0 && u <= 1 && v >= 0 && v <= (float) bitmap.getHeight() / bitmap.getWidth();
        }

        ColorFilter filter() {
            if (modulation.getCode() == -1) return null;
            android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
            m.setScale(modulation.r / 255f, modulation.g / 255f, modulation.b / 255f, modulation.a / 255f);
            return new ColorMatrixColorFilter(m);
        }

        @Override
        void draw(Canvas canvas, float k, float px) {
            if (!drawable()) return;
            Matrix m = matrix(transform.compose(image), k);
            m.preScale(1f / bitmap.getWidth(), 1f / bitmap.getWidth());
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            paint.setAlpha(Math.round(255 * opacity));
            paint.setColorFilter(filter());
            canvas.drawBitmap(bitmap.getBitmap(), m, paint);
        }
    }

    /** A bitmap layer cut to its mask, with a background colour filling the mask under the image */
    public static class CustomMaskedBitmapLayer extends BitmapLayer {
        final AffineMapping mask = new AffineMapping();
        Color background = Color.TRANSPARENT_BLACK;

        public void setMaskTransform(AffineMapping m) {
            mask.assign(m);
        }

        public AffineMapping getMaskTransform() {
            return new AffineMapping(mask);
        }

        public void setBackgroundColor(Color color) {
            background = color;
        }

        /** Moves the layer so that the centre of its mask lands at (x, y) */
        public void setCenterPosition(float x, float y) {
            float u = mask.mapX(.5f, .5f), v = mask.mapY(.5f, .5f);
            transform.translate(x - transform.mapX(u, v), y - transform.mapY(u, v));
        }

        @Override
        boolean contains(float x, float y) {
            AffineMapping inv = transform.compose(mask).getInverse();
            return covers(inv.mapX(x, y), inv.mapY(x, y));
        }

        /** Whether the mask covers the mask space point */
        boolean covers(float u, float v) {
            return u >= 0 && u <= 1 && v >= 0 && v <= 1;
        }

        /** The clipping outline in output pixels (the mask's unit square), or null for none */
        Path outline(Matrix toOutput, float px) {
            return quad(toOutput);
        }

        @Override
        void draw(Canvas canvas, float k, float px) {
            Matrix toOutput = matrix(transform.compose(mask), k);
            canvas.save();
            Path clip = outline(toOutput, px);
            if (clip != null) canvas.clipPath(clip);
            if (background.a > 0) {
                Path quad = quad(toOutput);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(background.getCode());
                paint.setAlpha(Math.round(background.a * opacity));
                canvas.drawPath(quad, paint);
            }
            super.draw(canvas, k, px);
            canvas.restore();
        }
    }

    /** A layer cut by a mask bitmap (coverage in alpha) stretched over the unit square */
    public static class MaskedBitmapLayer extends CustomMaskedBitmapLayer {
        private Bitmap maskBitmap;

        public void setMask(Bitmap mask) {
            maskBitmap = mask;
        }

        public Bitmap getMask() {
            return maskBitmap;
        }

        private boolean hasMask() {
            return maskBitmap != null && !maskBitmap.getBitmap().isRecycled();
        }

        @Override
        boolean covers(float u, float v) {
            if (!super.covers(u, v)) return false;
            if (!hasMask()) return true;
            int x = Math.min((int) (u * maskBitmap.getWidth()), maskBitmap.getWidth() - 1);
            int y = Math.min((int) (v * maskBitmap.getHeight()), maskBitmap.getHeight() - 1);
            return maskBitmap.getBitmap().getPixel(x, y) >>> 24 != 0;
        }

        /** Without a mask bitmap the layer is not cut */
        @Override
        Path outline(Matrix toOutput, float px) {
            return hasMask() ? super.outline(toOutput, px) : null;
        }

        @Override
        void draw(Canvas canvas, float k, float px) {
            if (!hasMask()) {
                super.draw(canvas, k, px);
                return;
            }
            int saved = canvas.saveLayer(null, null);
            super.draw(canvas, k, px);
            Matrix m = matrix(transform.compose(mask), k);
            m.preScale(1f / maskBitmap.getWidth(), 1f / maskBitmap.getHeight());
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap.getBitmap(), m, paint);
            canvas.restoreToCount(saved);
        }
    }

    /**
     * A layer cut to the mask's unit square, inset by the border width and rounded by the corner
     * radius (both in reference pixels when in pixels, else in mask units; a radius of zero or less
     * gives a plain rectangle). The layer fades out over the slope width inward from its outline.
     */
    public static class ShapedBitmapLayer extends CustomMaskedBitmapLayer {
        private boolean inPixels;
        private float borderWidth, slopeWidth, cornerRadius;
        private int shape;

        public void setInPixels(boolean inPixels) {
            this.inPixels = inPixels;
        }

        public void setBorderWidth(float width) {
            borderWidth = width;
        }

        public float getBorderWidth() {
            return borderWidth;
        }

        public void setSlopeWidth(float width) {
            slopeWidth = width;
        }

        public float getSlopeWidth() {
            return slopeWidth;
        }

        public void setCornerRadius(float radius) {
            cornerRadius = radius;
        }

        public float getCornerRadius() {
            return cornerRadius;
        }

        public void setShape(int shape) {
            this.shape = shape;
        }

        public int getShape() {
            return shape;
        }

        @Override
        Path outline(Matrix toOutput, float px) {
            return roundRect(toOutput, px, 0);
        }

        /** The outline moved inward by the inset, in the units of the border width */
        private Path roundRect(Matrix toOutput, float px, float inset) {
            float[] axes = {1, 0, 0, 1};
            toOutput.mapVectors(axes);
            float su = inPixels ? px / (float) Math.hypot(axes[0], axes[1]) : 1;
            float sv = inPixels ? px / (float) Math.hypot(axes[2], axes[3]) : 1;
            float width = borderWidth + inset, radius = Math.max(0, cornerRadius - inset);
            Path path = new Path();
            path.addRoundRect(new RectF(width * su, width * sv, 1 - width * su, 1 - width * sv),
                    radius * su, radius * sv, Path.Direction.CW);
            path.transform(toOutput);
            return path;
        }

        /**
         * The slope: a blurred ring, from the outline inset by half the slope out past the outline,
         * erases the drawn layer by its coverage.
         */
        @Override
        void draw(Canvas canvas, float k, float px) {
            Matrix toOutput = matrix(transform.compose(mask), k);
            float[] axis = {1, 0};
            toOutput.mapVectors(axis);
            float slope = slopeWidth * (inPixels ? px : (float) Math.hypot(axis[0], axis[1]));
            if (slope <= 0) {
                super.draw(canvas, k, px);
                return;
            }
            int saved = canvas.saveLayer(null, null);
            super.draw(canvas, k, px);
            RectF bounds = new RectF();
            outline(toOutput, px).computeBounds(bounds, true);
            bounds.inset(-2 * slope, -2 * slope);
            Path ring = roundRect(toOutput, px, slopeWidth / 2);
            ring.addRect(bounds, Path.Direction.CW);
            ring.setFillType(Path.FillType.EVEN_ODD);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setMaskFilter(new BlurMaskFilter(slope / 2, BlurMaskFilter.Blur.NORMAL));
            canvas.drawPath(ring, paint);
            canvas.restoreToCount(saved);
        }
    }

    /** A bitmap layer drawn through its shader's colour matrix and brightness */
    public static class ShadedBitmapLayer extends BitmapLayer {
        private LayerShader shader;

        public void setShader(LayerShader shader) {
            this.shader = shader;
        }

        @Override
        ColorFilter filter() {
            return shader != null ? shader.getFilter() : super.filter();
        }
    }
}
