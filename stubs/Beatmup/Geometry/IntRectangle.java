// Stand-in for the imaging and rendering library: an integer pixel rectangle, x2 and y2 excluded.
package Beatmup.Geometry;

public class IntRectangle {
    public final int x1, y1, x2, y2;

    public IntRectangle(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
