// Stand-in for the imaging and rendering library: a 2D affine mapping
// (x', y') = (a11 u + a12 v + x, a21 u + a22 v + y).
package Beatmup.Geometry;

public class AffineMapping {
    public float a11 = 1, a12, a21, a22 = 1, x, y;

    public AffineMapping() {
    }

    public AffineMapping(AffineMapping m) {
        assign(m);
    }

    /** Maps the unit square onto the rectangle */
    public AffineMapping(Rectangle r) {
        x = r.x1;
        y = r.y1;
        a11 = r.getWidth();
        a22 = r.getHeight();
    }

    /** Six numbers "a11 a12 a21 a22 x y", as written by toString() */
    public static AffineMapping parse(String s) {
        String[] v = s.trim().split("\\s+");
        AffineMapping m = new AffineMapping();
        m.a11 = Float.parseFloat(v[0]);
        m.a12 = Float.parseFloat(v[1]);
        m.a21 = Float.parseFloat(v[2]);
        m.a22 = Float.parseFloat(v[3]);
        m.x = Float.parseFloat(v[4]);
        m.y = Float.parseFloat(v[5]);
        return m;
    }

    @Override
    public String toString() {
        return a11 + " " + a12 + " " + a21 + " " + a22 + " " + x + " " + y;
    }

    public void assign(AffineMapping m) {
        set(m.a11, m.a12, m.a21, m.a22, m.x, m.y);
    }

    public void setIdentity() {
        assign(new AffineMapping());
    }

    public void setTranslation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Shifts in the output space */
    public void translate(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public void scale(float factor) {
        a11 *= factor;
        a12 *= factor;
        a21 *= factor;
        a22 *= factor;
    }

    /** Moves the mapping so that the centre of the unit square lands at (cx, cy) */
    public void setCenterPosition(float cx, float cy) {
        x = cx - 0.5f * (a11 + a12);
        y = cy - 0.5f * (a21 + a22);
    }

    /** out = left o right (right applied first); out may be one of the arguments */
    public static void compose(AffineMapping out, AffineMapping l, AffineMapping r) {
        float b11 = l.a11 * r.a11 + l.a12 * r.a21, b12 = l.a11 * r.a12 + l.a12 * r.a22;
        float b21 = l.a21 * r.a11 + l.a22 * r.a21, b22 = l.a21 * r.a12 + l.a22 * r.a22;
        out.set(b11, b12, b21, b22, l.mapX(r.x, r.y), l.mapY(r.x, r.y));
    }

    private void set(float b11, float b12, float b21, float b22, float tx, float ty) {
        a11 = b11;
        a12 = b12;
        a21 = b21;
        a22 = b22;
        x = tx;
        y = ty;
    }

    public AffineMapping compose(AffineMapping right) {
        AffineMapping m = new AffineMapping();
        compose(m, this, right);
        return m;
    }

    public AffineMapping getInverse() {
        AffineMapping m = new AffineMapping();
        getInverse(m);
        return m;
    }

    public void getInverse(AffineMapping out) {
        float d = det(), b11 = a22 / d, b12 = -a12 / d, b21 = -a21 / d, b22 = a11 / d;
        out.set(b11, b12, b21, b22, -(b11 * x + b12 * y), -(b21 * x + b22 * y));
    }

    /** this := this o (T(f) B T(-f)): the source point f stays in place */
    private void around(float fx, float fy, float b11, float b12, float b21, float b22) {
        AffineMapping b = new AffineMapping();
        b.set(b11, b12, b21, b22, fx - (b11 * fx + b12 * fy), fy - (b21 * fx + b22 * fy));
        compose(this, this, b);
    }

    public void scaleAround(float fx, float fy, float factor) {
        around(fx, fy, factor, 0, 0, factor);
    }

    public void scaleAround(float fx, float fy, float sx, float sy) {
        around(fx, fy, sx, 0, 0, sy);
    }

    /** Rotates clockwise on a y-down screen; getOrientationDegrees() grows by the angle */
    public void rotateAround(float fx, float fy, float degrees) {
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        around(fx, fy, c, -s, s, c);
    }

    /** Shears by the factors kx (x grows with y) and ky (y grows with x) */
    public void skewAround(float fx, float fy, float kx, float ky) {
        around(fx, fy, 1, kx, ky, 1);
    }

    public void flipAround(float fx, float fy, boolean flipX, boolean flipY) {
        around(fx, fy, flipX ? -1 : 1, 0, 0, flipY ? -1 : 1);
    }

    public float det() {
        return a11 * a22 - a12 * a21;
    }

    public float getScale() {
        return (float) Math.sqrt(Math.abs(det()));
    }

    /** The direction of the image of the v axis; 90 for an unrotated mapping */
    public float getOrientationDegrees() {
        return (float) Math.toDegrees(Math.atan2(a22, a12));
    }

    public Rectangle getAxesBoundingBox() {
        Rectangle r = new Rectangle(x, y, 0);
        r.expandTo(x + a11, y + a21);
        r.expandTo(x + a12, y + a22);
        r.expandTo(x + a11 + a12, y + a21 + a22);
        return r;
    }

    public float mapX(float u, float v) {
        return a11 * u + a12 * v + x;
    }

    public float mapY(float u, float v) {
        return a21 * u + a22 * v + y;
    }

    public Point map(float u, float v) {
        return new Point(mapX(u, v), mapY(u, v));
    }

    public Point map(Point p) {
        return map(p.x, p.y);
    }

    /** Maps interleaved x,y pairs in place */
    public float[] mapPoints(float[] xy) {
        for (int i = 0; i + 1 < xy.length; i += 2) {
            float u = xy[i];
            xy[i] = mapX(u, xy[i + 1]);
            xy[i + 1] = mapY(u, xy[i + 1]);
        }
        return xy;
    }
}
