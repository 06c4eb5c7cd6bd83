// Stand-in for the imaging and rendering library: region growing from seed pixels into a mask
// (coverage in alpha), its bounding crop and the outer border of each region as a polygon.
// Border morphology: only NONE (no post-processing).
package Beatmup.Imaging;

import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Geometry.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class RegionMask {
    public enum BorderMorphology {
        NONE
    }

    private static final int[] DX = {-1, -1, 0, 1, 1, 1, 0, -1}, DY = {0, -1, -1, -1, 0, 1, 1, 1};

    private final Context context;
    private Bitmap input, output;
    private List<android.graphics.Point> seeds;
    private int maskX, maskY;
    private float tolerance;
    private boolean computeContours;
    private final List<int[]> contours = new ArrayList<>();

    public RegionMask(Context context) {
        this.context = context;
    }

    public void setInput(Bitmap input) {
        this.input = input;
    }

    public void setOutput(Bitmap output) {
        this.output = output;
    }

    public void setSeeds(List<android.graphics.Point> seeds) {
        this.seeds = seeds;
    }

    /** Position of the output mask in the input */
    public void setMaskPos(int x, int y) {
        maskX = x;
        maskY = y;
    }

    /** Largest channel difference from the seed colour, 0..1 */
    public void setTolerance(float tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Only NONE exists here, and the morphology, hold and release arguments are ignored, so the
     * mask border is never post-processed. The library instead applies the chosen morphological
     * operation to the mask border.
     */
    public void setBorderPostprocessing(BorderMorphology morphology, float hold, float release) {
    }

    public void setComputeContours(boolean on) {
        computeContours = on;
    }

    /** Grows 4-connected regions of pixels close to each seed's colour */
    public void execute() {
        synchronized (context) {
            int w = input.getWidth(), h = input.getHeight(), ow = output.getWidth(), oh = output.getHeight();
            int[] px = new int[w * h], stack = new int[w * h];
            input.getBitmap().getPixels(px, 0, w, 0, 0, w, h);
            boolean[] region = new boolean[w * h];
            for (android.graphics.Point s : seeds) {
                if (s.x < 0 || s.y < 0 || s.x >= w || s.y >= h || region[s.y * w + s.x]) continue;
                int ref = px[s.y * w + s.x], top = 0;
                stack[top++] = s.y * w + s.x;
                region[s.y * w + s.x] = true;
                while (top > 0) {
                    int p = stack[--top];
                    for (int d = 0; d < 8; d += 2) {
                        int x = p % w + DX[d], y = p / w + DY[d], q = y * w + x;
                        if (x >= 0 && y >= 0 && x < w && y < h && !region[q] && distance(px[q], ref) <= tolerance * 255) {
                            region[q] = true;
                            stack[top++] = q;
                        }
                    }
                }
            }
            int[] mask = new int[ow * oh];
            boolean[] covered = new boolean[ow * oh];
            for (int y = 0; y < oh; y++)
                for (int x = 0; x < ow; x++) {
                    int ix = x + maskX, iy = y + maskY;
                    if (ix >= 0 && iy >= 0 && ix < w && iy < h && region[iy * w + ix]) {
                        mask[y * ow + x] = 0xFFFFFFFF;
                        covered[y * ow + x] = true;
                    }
                }
            output.getBitmap().setPixels(mask, 0, ow, 0, 0, ow, oh);
            contours.clear();
            if (computeContours) traceContours(covered, ow, oh);
        }
    }

    private static int distance(int c1, int c2) {
        int d = 0;
        for (int shift = 0; shift < 32; shift += 8)
            d = Math.max(d, Math.abs(((c1 >>> shift) & 255) - ((c2 >>> shift) & 255)));
        return d;
    }

    /** Traces the outer border of each 8-connected component clockwise (radial sweep) */
    private void traceContours(boolean[] m, int w, int h) {
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        for (int start = 0; start < w * h; start++) {
            if (!m[start] || seen[start]) continue;
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int p = stack[--top];
                for (int d = 0; d < 8; d++) {
                    int x = p % w + DX[d], y = p / w + DY[d], q = y * w + x;
                    if (x >= 0 && y >= 0 && x < w && y < h && m[q] && !seen[q]) {
                        seen[q] = true;
                        stack[top++] = q;
                    }
                }
            }
            List<Integer> path = new ArrayList<>();
            path.add(start);
            int p = start, dir = 0, second = -1;
            for (int guard = 0; guard < 4 * w * h; guard++) {
                int q = -1, nd = 0;
                for (int k = 0; k < 8 && q < 0; k++) {
                    nd = (dir + k) % 8;
                    int x = p % w + DX[nd], y = p / w + DY[nd];
                    if (x >= 0 && y >= 0 && x < w && y < h && m[y * w + x]) q = y * w + x;
                }
                if (q < 0 || (p == start && q == second)) break;
                if (second < 0) second = q;
                path.add(q);
                p = q;
                dir = (nd + 5) % 8;
            }
            if (path.size() > 1) path.remove(path.size() - 1);
            int[] xy = new int[2 * path.size()];
            for (int i = 0; i < path.size(); i++) {
                xy[2 * i] = path.get(i) % w;
                xy[2 * i + 1] = path.get(i) / w;
            }
            contours.add(xy);
        }
    }

    /** A copy of the output cropped to its covered pixels; the crop goes to outCrop in units of the mask width */
    public Bitmap optimizeMask(Rectangle outCrop) {
        android.graphics.Bitmap m = output.getBitmap();
        int w = m.getWidth(), h = m.getHeight(), x1 = w, y1 = h, x2 = 0, y2 = 0;
        int[] px = new int[w * h];
        m.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++)
            if (px[i] >>> 24 != 0) {
                x1 = Math.min(x1, i % w);
                y1 = Math.min(y1, i / w);
                x2 = Math.max(x2, i % w + 1);
                y2 = Math.max(y2, i / w + 1);
            }
        if (x2 <= x1) {
            x1 = y1 = 0;
            x2 = w;
            y2 = h;
        }
        Bitmap crop = new Bitmap(context, x2 - x1, y2 - y1, output.getPixelFormat());
        crop.getBitmap().setPixels(px, y1 * w + x1, w, 0, 0, x2 - x1, y2 - y1);
        outCrop.x1 = (float) x1 / w;
        outCrop.y1 = (float) y1 / w;
        outCrop.x2 = (float) x2 / w;
        outCrop.y2 = (float) y2 / w;
        return crop;
    }

    public int getContourCount() {
        return contours.size();
    }

    /** Pixel coordinates (x,y interleaved) of a border, taking a point every step pixels along it */
    public int[] getContour(int index, float step) {
        int[] c = contours.get(index), r = new int[c.length];
        int n = 0;
        float walked = step;
        for (int i = 0; i < c.length; i += 2) {
            if (i > 0) walked += (float) Math.hypot(c[i] - c[i - 2], c[i + 1] - c[i - 1]);
            if (walked >= step) {
                r[n++] = c[i];
                r[n++] = c[i + 1];
                walked = 0;
            }
        }
        return java.util.Arrays.copyOf(r, n);
    }
}
