/*
 * Splits drawing into two stages run by one Multitask. A downscaled copy of the collage scene is
 * rendered into the bitmap of a shaded layer. The on-screen renderer then draws that layer over
 * the background, through a shader that applies a colour matrix and a brightness offset. Export
 * renders the full-size scene and passes it through the same shader, so preview and output get the
 * same adjustments. bindDisplay must run before resetView or completeRedraw, which read the
 * display. Calls to lock and unlock must pair, because a positive count suppresses all drawing.
 */
package xyz.quaverex.picturejam;

import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Rectangle;
import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.ColorMatrix;
import Beatmup.Imaging.PixelFormat;
import Beatmup.Pipelining.Multitask;
import Beatmup.Pipelining.TaskHolder;
import Beatmup.Rendering.LayerShader;
import Beatmup.Rendering.Scene;
import Beatmup.Rendering.SceneRenderer;
import Beatmup.Visual.AndroidBasicGLDisplay;
import Beatmup.Visual.AndroidGLDisplay;

import android.os.Build;

import xyz.quaverex.picturejam.Collage.Collage;

/**
 * This class operates the processes of rendering working project,
 * as well as the rendering for export.
 * Both the display surface and the scene renderers get managed through this.
 */
public class RenderingManager {
    /**
     * Nesting count: drawing runs only while it is zero or below. unlock does not check the lower
     * bound.
     */
    private int lockCount;

    /**
     * Lets the preview buffer exceed the screen width before the power-of-two rounding in
     * setCollage.
     */
    private double OVERSAMPLING_FACTOR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 1.3 : 1.0;

    private SceneRenderer dryPreviewRenderer; // non-shaded preview, rendered into the postprocessing layer bitmap
    private SceneRenderer onscreenRenderer; // displayed version with background layer
    private SceneRenderer dryPictureRenderer; // full-size picture for export, before postprocessing

    private int screenWidth;

    /**
     * Preview buffer width divided by collage width.
     */
    private float collagePreviewScale;
    /**
     * Collage height over width, used by resetView to place the preview layer.
     */
    private float collageInvAspectRatio;
    private AndroidGLDisplay display;

    private LayerShader postprocessingShader;
    private Scene.ShadedBitmapLayer postprocessingLayer;

    private Multitask previewDrawer;
    private TaskHolder dryPreviewRendering;
    private AndroidBitmap renderedImage;
    private Scene.ShapedBitmapLayer photoDraggingPreview;
    private ColorMatrix postprocessingMatrix;

    private float globalBrightness, globalContrast, globalHue, globalSaturation;

    public RenderingManager(Context context, Bitmap backgroundImage, int screenWidth) {
        this.screenWidth = screenWidth;
        dryPreviewRenderer = new SceneRenderer(context);
        onscreenRenderer = new SceneRenderer(context);
        onscreenRenderer.setBackground(backgroundImage);
        onscreenRenderer.setScene(new Scene());
        onscreenRenderer.setOutputMapping(SceneRenderer.OutputMapping.FIT_WIDTH_TO_TOP);
        previewDrawer = new Multitask(context);
        // The handle lets draw and completeRedraw re-arm the buffer render with REPEAT_UPDATE. The
        // buffer task is added before the on-screen task that displays its result.
        dryPreviewRendering = previewDrawer.addTask(dryPreviewRenderer, Multitask.RepetitionPolicy.REPEAT_UPDATE);
        previewDrawer.addTask(onscreenRenderer);
        previewDrawer.measure();
        dryPictureRenderer = new SceneRenderer(context);
        postprocessingShader = new LayerShader(context);
        // The output colour is the transform matrix times the input RGBA, plus the brightness
        // value added to RGB only, so alpha is left to the matrix.
        postprocessingShader.setSourceCode(
                "#beatmup_input_image image;" +
                "varying mediump vec2 texCoord;" +
                "uniform mediump mat4 transform;" +
                "uniform mediump float brightness;" +
                "void main() {" +
                "   gl_FragColor.rgba = transform * texture2D(image, texCoord.xy).rgba + vec4(brightness, brightness, brightness, 0.0);" +
                "}"
        );
        postprocessingMatrix = new ColorMatrix();
        Scene displayModel = onscreenRenderer.getScene();
        postprocessingLayer = displayModel.createNewShadedBitmapLayer();
        postprocessingLayer.setShader(postprocessingShader);
        // A zeroed 64x64 placeholder gives the layer a bitmap until setCollage replaces it with
        // the real preview buffer.
        Bitmap plug = new Bitmap(context, 64, 64, PixelFormat.QuadByte);
        plug.zero();
        postprocessingLayer.setBitmap(plug);
        // Overlay layer for a photo being dragged. It starts hidden, at 0.35 scale and 0.75
        // transparency.
        photoDraggingPreview = displayModel.createNewShapedBitmapLayer();
        photoDraggingPreview.setVisibility(false);
        photoDraggingPreview.setPhantom(true);
        photoDraggingPreview.setBorderWidth(0.0f);
        photoDraggingPreview.setCornerRadius(0.3f);
        photoDraggingPreview.scale(0.35f);
        photoDraggingPreview.setSlopeWidth(0.2f);
        photoDraggingPreview.setInPixels(false);
        photoDraggingPreview.setTransparency(0.75f);

        // Pushes neutral values into the shader uniforms so the first frame is unadjusted.
        resetPostprocessing();
    }

    public synchronized void lock() {
        // Waits for the running task before raising the count, so any render in progress finishes
        // before the caller continues.
        previewDrawer.getContext().waitForTask(false);
        ++lockCount;
    }

    public synchronized void unlock() {
        --lockCount;
    }

    /**
     * Frees the exported image and the preview layer bitmap. setCollage calls it before allocating
     * a new buffer.
     */
    public synchronized void cleanUp() {
        cleanRenderedImage();
        postprocessingLayer.recycleBitmap();
    }

    public synchronized void cleanRenderedImage() {
        Bitmap.recycle(renderedImage);
        renderedImage = null;
    }

    public synchronized void setCollage(Collage c) {
        cleanUp();
        final int w = c.getWidth(), h = c.getHeight();
        collageInvAspectRatio = (float) h / w;
        // A recommended width below 5 is a multiplier on an automatic scale. The automatic scale
        // is the largest power of two not above screenWidth * OVERSAMPLING_FACTOR / w, capped at
        // 1. For example, screen 1080, factor 1.3 and w = 4000 give 0.351, log2 -1.51, floor -2,
        // so the scale is 0.25. A recommended width of 800 takes the other branch and gives 800 /
        // 4000 = 0.2.
        if (c.getRecommendedPreviewWidth() < 5) { // relative preview size
            collagePreviewScale = Math.min(1, (float) Math.pow(2, Math.floor(Math.log(screenWidth * OVERSAMPLING_FACTOR / w) / Math.log(2)))); // base-2 logarithm
            collagePreviewScale *= c.getRecommendedPreviewWidth();
        } else collagePreviewScale = c.getRecommendedPreviewWidth() / (float) w;
        dryPictureRenderer.setScene(c.getScene());
        Bitmap buffer;
        // The buffer size is rounded to whole pixels, so a scale of 0.25 on a 4000x3000 collage
        // gives 1000x750.
        buffer = new Bitmap(
                onscreenRenderer.getContext(),
                Math.round(collagePreviewScale * w),
                Math.round(collagePreviewScale * h),
                PixelFormat.TripleByte
        );
        postprocessingLayer.setBitmap(buffer);
        dryPreviewRenderer.setScene(c.getScene());
        // The preview renderer writes straight into the shaded layer's bitmap. It is given the
        // full collage width as reference while the output is the smaller buffer.
        dryPreviewRenderer.setOutput(postprocessingLayer.getBitmap());
        dryPreviewRenderer.setOutputReferenceWidth(c.getWidth());
        resetPostprocessing();
        // Needs a bound display, because resetView reads its width.
        resetView();
    }

    public void bindDisplay(AndroidGLDisplay display) {
        this.display = display;
        display.setRenderer(onscreenRenderer);
        display.addSizeChangeListeners(new AndroidBasicGLDisplay.OnSizeChangeListener() {
            @Override
            public void sizeChanged(int w, int h) {
                // Zero-sized surfaces are ignored, since the fit would divide by the width.
                if (w > 0 && h > 0) resetView();
            }
        });
    }

    /**
     * Works in display units where width is 1 and height is the display's height over width. The
     * collage is scaled to colSize and centred on both axes. For a 1080x1920 display (1.778) and a
     * square collage with colSize 1, the translation is (0, 0.389).
     */
    public void resetView() {
        if (display.getWidth() != 0) {
            float displayInvAspectRatio = (float)display.getHeight() / display.getWidth();
            float colSize = Rectangle.fit(1, collageInvAspectRatio, 1, displayInvAspectRatio);
            AffineMapping collageMapping = new AffineMapping();
            collageMapping.scale(colSize);
            collageMapping.setTranslation((1 - colSize) * 0.5f, (displayInvAspectRatio - colSize * collageInvAspectRatio) * 0.5f);
            if (postprocessingLayer != null) postprocessingLayer.setTransform(collageMapping);
            completeRedraw();
        }
    }

    public Scene.Layer getCollagePreviewLayer() {
        return postprocessingLayer;
    }

    public Scene.ShapedBitmapLayer getPhotoDraggingPreview() {
        return photoDraggingPreview;
    }

    public float getCollagePreviewScale() {
        return collagePreviewScale;
    }

    /**
     * Renders the collage at the output's size into a QuadByte clone of it. A temporary one-layer
     * scene then draws that clone through the postprocessing shader into output. All temporaries
     * are disposed afterwards, and output keeps its own pixel format.
     */
    public synchronized void renderImage(Bitmap output) {
        Bitmap bitmap = output.clone(PixelFormat.QuadByte);
        dryPictureRenderer.setOutput(bitmap);
        dryPictureRenderer.render();

        SceneRenderer effectRenderer = new SceneRenderer(dryPictureRenderer.getContext());
        effectRenderer.setScene(new Scene());
        Scene.ShadedBitmapLayer layer = effectRenderer.getScene().createNewShadedBitmapLayer();
        layer.setBitmap(bitmap);
        layer.setShader(postprocessingShader);
        effectRenderer.setOutput(output);
        effectRenderer.render();

        bitmap.dispose();
        effectRenderer.getScene().dispose();
        effectRenderer.dispose();
    }

    /**
     * Does nothing while locked. redrawBuffer re-arms the buffer task so the collage is
     * re-rendered, not just recomposited.
     */
    public synchronized void draw(boolean redrawBuffer) {
        if (lockCount <= 0) {
            if (redrawBuffer)
                previewDrawer.setRepetitionPolicy(dryPreviewRendering, Multitask.RepetitionPolicy.REPEAT_UPDATE);
            previewDrawer.repeat(false);
        }
    }

    /**
     * Returns -1 when locked or when the display surface is not valid. Otherwise it re-arms the
     * buffer task and returns the result of execute().
     */
    public synchronized float completeRedraw() {
        float result = -1;
        if (lockCount <= 0 && display.getHolder().getSurface().isValid()) {
            previewDrawer.setRepetitionPolicy(dryPreviewRendering, Multitask.RepetitionPolicy.REPEAT_UPDATE);
            result = previewDrawer.execute();
        }
        return result;
    }

    /**
     * Brightness is added only below the midpoint: lum 0 gives 0.05 and lum 0.5 or more gives 0.
     * Contrast runs from 0.75 to 1.25, so lum 0.5 gives the reset values 0 and 1.0.
     */
    public void setLuminosity(float lum) { // 0..1
        globalBrightness = Math.max(0.0f, (0.5f - lum) * 0.1f);
        globalContrast = lum * 0.5f + 0.75f;
        updatePostprocessing();
        draw(true);
    }

    /**
     * A fraction of a turn becomes degrees, so 0.5 gives 180.
     */
    public void setHue(float hue, boolean draw) {
        globalHue = hue * 360.0f;
        updatePostprocessing();
        if (draw)
        draw(true);
    }

    public void setSaturation(float sat) {
        // 0.5 maps to 1.0, the neutral value set by resetPostprocessing.
        globalSaturation = 2.0f * sat;
        updatePostprocessing();
        draw(true);
    }

    private void updatePostprocessing() {
        // Contrast is passed as the third argument of the HSV correction, and brightness is sent
        // separately as a uniform.
        postprocessingMatrix.setHSVCorrection(globalHue, globalSaturation, globalContrast);
        if (postprocessingShader != null) {
            postprocessingShader.setFloatMatrix("transform", postprocessingMatrix);
            postprocessingShader.setFloat("brightness", globalBrightness);
        }
    }

    private void resetPostprocessing() {
        globalBrightness = 0.0f;
        globalContrast = 1.0f;
        globalHue = 0.0f;
        globalSaturation = 1.0f;
        updatePostprocessing();
    }

}
