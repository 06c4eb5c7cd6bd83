// Stand-in for the imaging and rendering library: a layer shader. No shader code runs here; the
// renderer applies the one shader the app has, "transform * colour + brightness", as a colour filter.
package Beatmup.Rendering;

import Beatmup.Context;
import Beatmup.Imaging.ColorMatrix;

import android.graphics.ColorMatrixColorFilter;

public class LayerShader {
    private String sourceCode;
    private final android.graphics.ColorMatrix transform = new android.graphics.ColorMatrix();
    private float brightness;

    public LayerShader(Context context) {
    }

    public void setSourceCode(String glsl) {
        sourceCode = glsl;
    }

    /**
     * Uniform names are ignored here; GLSL sets each named uniform.
     */
    public void setFloatMatrix(String uniform, ColorMatrix matrix) {
        transform.set(matrix);
    }

    public void setFloat(String uniform, float value) {
        brightness = value;
    }

    ColorMatrixColorFilter getFilter() {
        android.graphics.ColorMatrix m = new android.graphics.ColorMatrix(transform);
        for (int c = 0; c < 3; c++) m.getArray()[c * 5 + 4] += brightness * 255;
        return new ColorMatrixColorFilter(m);
    }
}
