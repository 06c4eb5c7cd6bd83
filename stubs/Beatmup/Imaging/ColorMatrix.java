// Stand-in for the imaging and rendering library: an RGBA colour matrix (rows are output channels).
package Beatmup.Imaging;

public class ColorMatrix extends android.graphics.ColorMatrix {

    /**
     * Hue rotation (degrees) about the grey axis, saturation scale and value scale of RGB; alpha
     * is kept. Saturation 0 gives the channel mean.
     */
    public void setHSVCorrection(float hue, float saturation, float value) {
        double h = Math.toRadians(hue);
        float c = (float) Math.cos(h), s = (float) (Math.sin(h) / Math.sqrt(3));
        reset();
        float[] m = getArray();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                int k = (j - i + 3) % 3;
                float rot = (i == j ? c : 0) + (1 - c) / 3 + (k == 1 ? -s : k == 2 ? s : 0);
                m[i * 5 + j] = value * (1 / 3f + saturation * (rot - 1 / 3f));
            }
    }
}
