/*
 * Launches Main once under Robolectric with native graphics, draws its decor view into a bitmap,
 * writes it to target/main.png and prints whether Start and Stop are enabled.
 */
package org.syvivia.donotsleep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here: Robolectric is its host, so this launches Main as the launcher would, draws
 * its window into target/main.png and prints the state of its buttons. Run it with
 * mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Turned on before Main is built, as in the other tests, so the ad library loads in that
        // mode.
        DynamicLoaderFactory.setFallbackMode(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View decor = main.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so this relies on setup() having laid
        // the window out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module root;
        // target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main started: Start enabled " + main.findViewById(R.id.start).isEnabled()
                + ", Stop enabled " + main.findViewById(R.id.stop).isEnabled() + "; window in target/main.png");
    }
}
