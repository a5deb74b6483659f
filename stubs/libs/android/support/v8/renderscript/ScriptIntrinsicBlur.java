// Stand-in for the support library's ScriptIntrinsicBlur: a Gaussian blur of an allocation, computed in Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /** The radius in pixels, above 0 and at most 25. */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25)
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25)");
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /** Writes the blurred input into out, which has the input's size. */
    public void forEach(Allocation out) {
        if (out.width != input.width || out.height != input.height)
            throw new IllegalArgumentException("Output size does not match the input");
        float[] kernel = kernel();
        int[] rows = new int[input.pixels.length];
        pass(input.pixels, rows, input.width, input.height, kernel, true);
        pass(rows, out.pixels, input.width, input.height, kernel, false);
    }

    /** Gaussian weights from -r to r, sigma = r / 2, summing to 1. */
    private float[] kernel() {
        int r = (int) Math.ceil(radius);
        float sigma = radius / 2f;
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            k[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += k[i + r];
        }
        for (int i = 0; i < k.length; i++)
            k[i] /= sum;
        return k;
    }

    /** One direction of the separable blur, each channel apart; the edge pixels repeat outward. */
    private static void pass(int[] src, int[] dst, int w, int h, float[] k, boolean horizontal) {
        int r = k.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int i = -r; i <= r; i++) {
                    int sx = horizontal ? Math.min(w - 1, Math.max(0, x + i)) : x;
                    int sy = horizontal ? y : Math.min(h - 1, Math.max(0, y + i));
                    int c = src[sy * w + sx];
                    float f = k[i + r];
                    a += f * (c >>> 24);
                    red += f * ((c >> 16) & 0xFF);
                    g += f * ((c >> 8) & 0xFF);
                    b += f * (c & 0xFF);
                }
                dst[y * w + x] = (Math.round(a) << 24) | (Math.round(red) << 16)
                        | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
