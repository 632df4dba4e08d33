package com.jalmevik.edtradepad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the stand-in data server, points the app's server setting at it and
 * starts the app as the launcher does, under Robolectric; once the Welcome screen has loaded, a
 * picture of the window is written to target/start.png. Run it with mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppDriver.start();
        TextView lastUpdated = activity.findViewById(R.id.textViewWelcomeHide);
        // The text contains "AGO" only once the last-updated time has loaded.
        AppDriver.idleUntil("the Welcome screen", () -> lastUpdated.getText().toString().contains("AGO"));
        View window = activity.getWindow().getDecorView();
        // The qualifiers give 360x640 dp at xhdpi, twice the base density, so the picture is
        // 720x1280 px.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // target/ is Maven's build directory and exists once the tests have compiled.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
