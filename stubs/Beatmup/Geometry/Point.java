// Stand-in for the imaging and rendering library: a 2D point.
package Beatmup.Geometry;

public class Point {
    public float x, y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point p) {
        this(p.x, p.y);
    }
}
