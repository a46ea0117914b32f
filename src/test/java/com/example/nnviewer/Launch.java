package com.example.nnviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Start command (not part of the test run): starts MainActivity on Robolectric with the sd card
 * mounted, optionally connects to -Dnnviewer.host / -Dnnviewer.port, runs the app for
 * -Dnnviewer.wait milliseconds and writes target/nnviewer.png of its window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Launch {
    @Test
    public void run() throws Exception {
        // Robolectric has no status bar by default; with one, fitsSystemWindows keeps the content below the app's tint.
        Object systemUi = ReflectionHelpers.callStaticMethod(Launch.class.getClassLoader(),
                "org.robolectric.shadows.SystemUi", "systemUiForDefaultDisplay");
        ReflectionHelpers.callInstanceMethod(systemUi, "setStatusBarBehavior",
                ClassParameter.from(Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi.getClass(), "STANDARD_STATUS_BAR")));
        App app = new App();
        String host = System.getProperty("nnviewer.host");
        if (host != null) {
            app.type(R.id.txt_ip, host);
            app.type(R.id.txt_port, System.getProperty("nnviewer.port", "2013"));
            app.type(R.id.txt_uname, System.getProperty("nnviewer.user", "nick"));
            app.type(R.id.txt_pwd, System.getProperty("nnviewer.password", ""));
            app.click(R.id.btSave);
            app.click(R.id.id_indicator_two);
            app.click(R.id.btcon);
        }
        long end = System.currentTimeMillis() + Long.getLong("nnviewer.wait", 3000);
        while (System.currentTimeMillis() < end) {
            App.idle();
            Thread.sleep(20);
        }
        View root = app.activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/nnviewer.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("log:\n" + app.log() + "\nwrote target/nnviewer.png");
        app.close();
    }
}
