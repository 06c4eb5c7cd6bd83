// Stand-in for the imaging and rendering library: a bitmap held as an ARGB_8888 Android bitmap.
// The pixel format is a tag: TripleByte copies are made opaque, masks keep coverage in alpha.
package Beatmup;

import Beatmup.Geometry.IntRectangle;
import Beatmup.Imaging.PixelFormat;

public class Bitmap {
    public static class BadPixelFormat extends RuntimeException {
    }

    protected final Context context;
    private final PixelFormat format;
    private final android.graphics.Bitmap bitmap;

    public Bitmap(Context context, int width, int height, PixelFormat format) {
        this(context, android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888), format);
    }

    protected Bitmap(Context context, android.graphics.Bitmap bitmap, PixelFormat format) {
        this.context = context;
        this.bitmap = bitmap;
        this.format = format;
    }

    public static void recycle(Bitmap b) {
        if (b != null) b.dispose();
    }

    public static Bitmap createEmpty(Bitmap like) {
        return new Bitmap(like.context, like.getWidth(), like.getHeight(), like.format);
    }

    /** The Android bitmap holding the pixels, shared, not copied */
    public android.graphics.Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public PixelFormat getPixelFormat() {
        return format;
    }

    @Override
    public Bitmap clone() {
        return clone(format);
    }

    public Bitmap clone(PixelFormat format) {
        android.graphics.Bitmap copy = bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
        if (format == PixelFormat.TripleByte) {
            int w = copy.getWidth(), h = copy.getHeight();
            int[] px = new int[w * h];
            copy.getPixels(px, 0, w, 0, 0, w, h);
            for (int i = 0; i < px.length; i++) px[i] |= 0xFF000000;
            copy.setPixels(px, 0, w, 0, 0, w, h);
        }
        return new Bitmap(context, copy, format);
    }

    public Bitmap copyRegion(IntRectangle r) {
        android.graphics.Bitmap part = android.graphics.Bitmap.createBitmap(bitmap, r.x1, r.y1, r.x2 - r.x1, r.y2 - r.y1);
        return new Bitmap(context, part.copy(android.graphics.Bitmap.Config.ARGB_8888, true), format);
    }

    public void zero() {
        bitmap.eraseColor(0);
    }

    public void dispose() {
        if (!bitmap.isRecycled()) bitmap.recycle();
    }
}
