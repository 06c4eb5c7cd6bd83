// Stand-in for the imaging and rendering library: the computing context. Tasks run synchronously
// while holding this object's lock, so waitForTask returns once no task runs.
package Beatmup;

import Beatmup.Imaging.PixelFormat;

import java.io.BufferedReader;
import java.io.FileReader;

public abstract class Context {

    public static long getTotalRAMBytes() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            return 1024 * Long.parseLong(r.readLine().replaceAll("\\D", ""));
        } catch (Exception e) {
            return Runtime.getRuntime().maxMemory();
        }
    }

    public Bitmap copyBitmap(Bitmap src, PixelFormat format) {
        return src.clone(format);
    }

    public void waitForTask(boolean abort) {
        synchronized (this) {
        }
    }

    public void recycleGPUGarbage() {
    }

    public void dispose() {
    }
}
