// Stand-in for the imaging and rendering library: renders a scene with android.graphics.Canvas.
// Scene x 0..1 fills the output width, y goes down from the top; layers are drawn in creation order.
package Beatmup.Rendering;

import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Imaging.PixelFormat;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public class SceneRenderer {
    public enum OutputMapping {
        FIT_WIDTH_TO_TOP
    }

    private final Context context;
    private Scene scene;
    private Bitmap background, output;
    private int referenceWidth;
    private View view;

    public SceneRenderer(Context context) {
        this.context = context;
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * The mapping is ignored here, so output always fills the width from the top; the library's
     * renderer uses it to fit the scene.
     */
    public void setOutputMapping(OutputMapping mapping) {
    }

    public void setOutput(Bitmap output) {
        this.output = output;
    }

    /** Layer sizes given in pixels refer to this output width (default: the actual output width) */
    public void setOutputReferenceWidth(int width) {
        referenceWidth = width;
    }

    /** A view to invalidate after each render (set by the display showing the output) */
    public void setView(View view) {
        this.view = view;
    }

    public void render() {
        synchronized (context) {
            if (output == null || scene == null || output.getBitmap().isRecycled()) return;
            android.graphics.Bitmap out = output.getBitmap();
            out.eraseColor(output.getPixelFormat() == PixelFormat.TripleByte ? 0xFF000000 : 0);
            Canvas canvas = new Canvas(out);
            if (background != null && !background.getBitmap().isRecycled()) {
                Paint paint = new Paint();
                paint.setShader(new BitmapShader(background.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.drawPaint(paint);
            }
            float width = out.getWidth();
            for (Scene.Layer layer : scene.layers)
                if (layer.visible) layer.draw(canvas, width, referenceWidth > 0 ? width / referenceWidth : 1);
        }
        if (view != null) view.postInvalidate();
    }

    public void execute() {
        render();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Releases nothing here, unlike the library, whose dispose frees the renderer's native
     * resources.
     */
    public void dispose() {
    }
}
