// Stand-in for the imaging and rendering library: applies a 4x5 colour matrix to the pixels
// (out[c] = add + inR R + inG G + inB B + inA A, all on a 0..1 scale). A new transform is the identity.
package Beatmup.Imaging.Filters.Local;

import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Imaging.Color;
import Beatmup.Imaging.ColorMatrix;

import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ColorMatrixTransform {
    private final Context context;
    private final ColorMatrix matrix = new ColorMatrix();
    private Bitmap input, output;

    public ColorMatrixTransform(Context context) {
        this.context = context;
    }

    public void setBitmaps(Bitmap input, Bitmap output) {
        this.input = input;
        this.output = output;
    }

    public void setCoefficients(int outChannel, float add, float inR, float inG, float inB, float inA) {
        System.arraycopy(new float[]{inR, inG, inB, inA, add * 255}, 0, matrix.getArray(), outChannel * 5, 5);
    }

    public void setHSVCorrection(float hueOffset, float saturationScale, float valueScale) {
        matrix.setHSVCorrection(hueOffset, saturationScale, valueScale);
    }

    /**
     * Inverts the chroma of each pixel (mirrors it about the hue of the preserved colour, or turns
     * the hue by 180 degrees for a grey one) keeping the grey level, then scales the chroma by
     * saturationScale and the result by valueScale. The preserved colour and greys stay as they are.
     */
    public void setColorInversion(Color preserved, float saturationScale, float valueScale) {
        float[] p = {preserved.r, preserved.g, preserved.b};
        float mean = (p[0] + p[1] + p[2]) / 3, n = 0;
        for (int i = 0; i < 3; i++) {
            p[i] -= mean;
            n += p[i] * p[i];
        }
        n = (float) Math.sqrt(n);
        matrix.reset();
        float[] m = matrix.getArray();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                float reflection = (n > 0 ? 2 * p[i] * p[j] / (n * n) : 0) - (i == j ? 1 : 0) + 1 / 3f;
                m[i * 5 + j] = valueScale * (1 / 3f + saturationScale * reflection);
            }
    }

    public void execute() {
        synchronized (context) {
            android.graphics.Bitmap src = input.getBitmap(), dst = output.getBitmap();
            if (src == dst) src = src.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            new Canvas(dst).drawBitmap(src, 0, 0, paint);
        }
    }

    public void dispose() {
    }
}
