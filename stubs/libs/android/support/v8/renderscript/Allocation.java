// Stand-in for the support library's RenderScript Allocation: a copy of a bitmap's ARGB pixels in memory.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Copies the bitmap's pixels now; later changes to the bitmap are not seen. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation a = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(a.pixels, 0, a.width, 0, 0, a.width, a.height);
        return a;
    }

    public Element getElement() {
        return Element.U8_4;
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
            throw new IllegalArgumentException("Bitmap size does not match the allocation");
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
