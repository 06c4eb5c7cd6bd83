// Stand-in for the imaging and rendering library: a bitmap sharing its pixels with an Android bitmap.
package Beatmup.Imaging;

import Beatmup.Bitmap;
import Beatmup.Context;

import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class AndroidBitmap extends Bitmap {

    private AndroidBitmap(Context context, android.graphics.Bitmap bitmap) {
        super(context, bitmap, PixelFormat.QuadByte);
    }

    /** null stays null; only ARGB_8888 is supported */
    private static AndroidBitmap wrap(Context context, android.graphics.Bitmap bitmap) {
        if (bitmap == null) return null;
        if (bitmap.getConfig() != android.graphics.Bitmap.Config.ARGB_8888) throw new BadPixelFormat();
        return new AndroidBitmap(context, bitmap);
    }

    public static AndroidBitmap decodeStream(Context context, InputStream in) throws IOException {
        return wrap(context, BitmapFactory.decodeStream(in));
    }

    public static AndroidBitmap decodeFile(Context context, String path, BitmapFactory.Options opts) {
        return wrap(context, BitmapFactory.decodeFile(path, opts));
    }

    public static AndroidBitmap decodeFileDescriptor(Context context, FileDescriptor fd, Rect outPadding, BitmapFactory.Options opts) {
        return wrap(context, BitmapFactory.decodeFileDescriptor(fd, outPadding, opts));
    }

    public static AndroidBitmap createColorBitmap(Context context, int width, int height) {
        return new AndroidBitmap(context, android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888));
    }

    @Override
    public AndroidBitmap clone() {
        return new AndroidBitmap(context, getBitmap().copy(android.graphics.Bitmap.Config.ARGB_8888, true));
    }
}
