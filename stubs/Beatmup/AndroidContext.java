// Stand-in for the imaging and rendering library: the Android computing context. The camera
// calls only record what they get.
package Beatmup;

import android.hardware.Camera;

import java.io.File;

public class AndroidContext extends Context {
    private Camera camera;
    private int frameWidth, frameHeight;

    public AndroidContext(int poolCount, File filesDir) {
    }

    public void useCamera(Camera camera) {
        this.camera = camera;
    }

    public void cameraFrameReceived(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }
}
