// Stand-in for the imaging and rendering library: an axis-aligned rectangle (x1,y1)-(x2,y2).
package Beatmup.Geometry;

public class Rectangle {
    public float x1, y1, x2, y2;

    public Rectangle() {
    }

    /** A square of half-size r around (x, y) */
    public Rectangle(float x, float y, float r) {
        x1 = x - r;
        y1 = y - r;
        x2 = x + r;
        y2 = y + r;
    }

    public float getCenterX() {
        return (x1 + x2) / 2;
    }

    public float getCenterY() {
        return (y1 + y2) / 2;
    }

    public float getWidth() {
        return x2 - x1;
    }

    public float getHeight() {
        return y2 - y1;
    }

    public void expandTo(float x, float y) {
        x1 = Math.min(x1, x);
        y1 = Math.min(y1, y);
        x2 = Math.max(x2, x);
        y2 = Math.max(y2, y);
    }

    public Rectangle squarizeMax() {
        return new Rectangle(getCenterX(), getCenterY(), Math.max(getWidth(), getHeight()) / 2);
    }

    /** The largest scale at which a w1 x h1 box fits into w2 x h2 */
    public static float fit(float w1, float h1, float w2, float h2) {
        return Math.min(w2 / w1, h2 / h1);
    }
}
