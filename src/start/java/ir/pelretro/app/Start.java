/*
 * Launches Main and waits until the album list has rows. It then lays the window out at 480 by 800
 * pixels, draws it into a bitmap written as target/screenshot.png, and prints the path and every
 * text found on screen.
 */
package ir.pelretro.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (`mvn test -Pstart`): runs Main under Robolectric the way Android launches it,
 * against the backend stand-in, waits for the home screen, saves a screenshot and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        final Main main = TestHost.launchMain().get();
        final View root = main.getWindow().getDecorView();
        // The list or its adapter may not exist yet, so each is checked before the row count.
        TestHost.idleUntil(() -> {
            ListView list = (ListView) root.findViewById(R.id.albumList);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        TestHost.settle();
        // Measuring and laying out at a fixed size makes the drawn bitmap independent of the
        // runner's default screen size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("On screen:");
        for (String text : TestHost.texts(root))
            System.out.println("  " + text);
    }
}
