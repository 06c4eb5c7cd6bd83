// Stand-in for the imaging and rendering library: an 8-bit RGBA colour.
package Beatmup.Imaging;

public class Color {
    public static final Color TRANSPARENT_BLACK = new Color(0, 0, 0, 0);
    public static final Color WHITE = new Color(255, 255, 255, 255);

    public int r, g, b, a;

    public Color(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /** Reads "r,g,b[,a]" in decimal or hex "RRGGBB[AA]" with an optional '#'; alpha defaults to 255 */
    public static Color parseString(String s) {
        s = s.trim();
        if (s.contains(",")) {
            String[] v = s.split(",");
            return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()),
                    v.length > 3 ? Integer.parseInt(v[3].trim()) : 255);
        }
        if (s.startsWith("#")) s = s.substring(1);
        long c = Long.parseLong(s, 16);
        if (s.length() <= 6) c = (c << 8) | 255;
        return new Color((int) (c >> 24) & 255, (int) (c >> 16) & 255, (int) (c >> 8) & 255, (int) c & 255);
    }

    /** A fully saturated, opaque colour of the given hue in degrees */
    public static Color byHue(float degrees) {
        int c = android.graphics.Color.HSVToColor(new float[]{(degrees % 360 + 360) % 360, 1, 1});
        return new Color((c >> 16) & 255, (c >> 8) & 255, c & 255, 255);
    }

    /** RGB scaled by factor, alpha by alphaFactor */
    public Color scale(float factor, float alphaFactor) {
        return new Color(clamp(r * factor), clamp(g * factor), clamp(b * factor), clamp(a * alphaFactor));
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /** Packed 0xAARRGGBB */
    public int getCode() {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
