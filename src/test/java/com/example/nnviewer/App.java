/*
 * Wraps one MainActivity started under Robolectric for tests. Static helpers reach files on the
 * emulated sd card and the main looper. Instance helpers type into fields, click views and read
 * the app's log text view. Clicks idle the looper so the work they post runs before the test goes
 * on, while until steps through posted tasks one at a time for results that come from background
 * threads.
 */
package com.example.nnviewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts MainActivity with the sd card mounted and drives it as a person would. */
class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    App() {
        // Set before the activity is built, so onCreate already finds the sd card mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup runs create, start, resume and visible, so the views are laid out and ready for
        // clicks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static File sd(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static void write(File f, String text) throws IOException {
        // Creates missing folders, so tests can write files under sd paths that don't exist yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the text without idling the looper.
     */
    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String log() {
        // Reads the static text view, so it returns the log of the most recently created
        // MainActivity.
        return MainActivity.mtv.getText().toString();
    }

    /** Saves the settings to point at the stand-in, shows the screen tab and presses connect. */
    void connect(int port, String password) {
        type(R.id.txt_ip, "127.0.0.1");
        type(R.id.txt_port, String.valueOf(port));
        type(R.id.txt_uname, "nick");
        type(R.id.txt_pwd, password);
        click(R.id.btSave);
        click(R.id.id_indicator_two);
        click(R.id.btcon);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper a task at a time until the condition holds; fails after ms milliseconds. */
    static void until(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            if (condition.getAsBoolean()) return;
            // The condition is checked after each task, so the wait stops right at the task that
            // made it true and leaves later tasks queued.
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (condition.getAsBoolean()) return;
            }
            // The deadline is checked only while the looper is idle; the sleep gives background
            // threads time to post their work.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void close() {
        // Tears the activity down in lifecycle order.
        controller.pause().stop().destroy();
    }
}
