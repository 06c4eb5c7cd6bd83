// Stand-in for the imaging and rendering library: resizes the input bitmap to fill the output.
package Beatmup.Imaging.Filters;

import Beatmup.Bitmap;
import Beatmup.Context;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class Resampler {
    private final Context context;
    private Bitmap input, output;

    public Resampler(Context context) {
        this.context = context;
    }

    public void setBitmaps(Bitmap input, Bitmap output) {
        this.input = input;
        this.output = output;
    }

    public void execute() {
        synchronized (context) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            new Canvas(output.getBitmap()).drawBitmap(input.getBitmap(), null, new Rect(0, 0, output.getWidth(), output.getHeight()), paint);
        }
    }
}
