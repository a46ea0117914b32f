/*
 * Tests the features that need the PC by running MainActivity against a StandIn process started
 * for the test. StandIn listens on pc.port, keeps files in pc.data and prints what it receives.
 * Tests connect through AppTest and act in the app. They then wait with App.until for lines that
 * StandIn prints, or for the app's log, dialogs and files to change, since replies arrive on
 * background threads.
 */
package com.example.nnviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The features that go through the PC, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends AppTest {

    /** Waits for the dialog whose message holds text and presses its positive button. */
    static void accept(String text) {
        // The latest dialog may be an earlier one, so the wait also requires its message to
        // contain the text.
        App.until(text, 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void connectsLogsInAndShowsTheDesktop() throws Exception {
        // The PC screen is asked for at 500x300, while the checks below expect a frame 512 pixels
        // wide and 304 rows high.
        connect("--size", "500x300");
        App.until("login at the pc", 10000, () -> pc.printed("login nick id"));
        // the stand-in's background, drawn through the native decoder (the bitmap is bottom-up)
        App.until("screen", 10000, () -> MainActivity.m_bmpCap != null && MainActivity.m_bmpCap.getPixel(100, 150) == 0xfff0f4f8);
        // The image view must show the shared drawable m_sp, which draws the received frame.
        assertSame(MainActivity.m_sp, app.activity.img.getDrawable());
        assertEquals(512, MainActivity.m_sp.m_nCx);
        // the frame is 304 rows high; the desktop's top row is drawn at the screen's row 0
        Bitmap shown = Bitmap.createBitmap(512, 304, Bitmap.Config.ARGB_8888);
        MainActivity.m_sp.draw(new Canvas(shown));
        assertEquals(0xfff0f4f8, shown.getPixel(100, 0));
    }

    @Test
    public void wrongPasswordIsRefusedAndDisconnects() throws Exception {
        pc = new StandIn("--password", "secret");
        app = new App();
        app.connect(pc.port, "wrong");
        App.until("refusal", 10000, () -> app.log().contains("账号或密码错误"));
        // After the refusal the client is dropped, so m_client is null.
        assertNull(app.activity.m_client);
        App.until("refusal at the pc", 10000, () -> pc.printed("login refused"));
    }

    @Test
    public void remoteControlSendsTapsAndSoftKeysToThePc() throws Exception {
        connect();
        takeControl();
        ScaleImageView img = app.activity.img;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a tap, which the PC reports as a left
        // button release.
        img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 30, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 30, 0));
        App.until("tap", 10000, () -> pc.printed("left up"));
        assertNotNull("a tap on the screen opens the soft keyboard", app.activity.gkbd);

        KeyboardView kv = app.activity.findViewById(R.id.keyboard_view);
        // Keys go through the activity's keyboard listener: h arrives as char 104, and shift then
        // backslash arrives as char 92.
        app.activity.listener.onKey(key(kv, "h").codes[0], null);
        app.activity.listener.onKey(Keyboard.KEYCODE_SHIFT, null);
        app.activity.listener.onKey(key(kv, "\\").codes[0], null);
        app.activity.listener.onKey(57419, null);
        App.until("keys", 10000, () -> pc.printed("char 104") && pc.printed("char 92") && pc.printed("key up 37"));
    }

    /**
     * Builds a two-finger event at y 100, with the first finger at left and the second at right.
     */
    static MotionEvent pinch(int action, float left, float right) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = i == 0 ? left : right;
            coords[i].y = 100;
        }
        long t = SystemClock.uptimeMillis();
        // Two pointers, x and y precision 1, and every other field 0.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static float scale(ScaleImageView img) {
        float[] v = new float[9];
        img.getImageMatrix().getValues(v);
        // Index 0 of the matrix values is the x scale.
        return v[0];
    }

    @Test
    public void pinchZoomsTheScreenAndShowsTheThumbnail() throws Exception {
        connect();
        // the pointer comes after the frames: once it is in, idling runs their caret message before the pinch
        App.until("screen", 10000, () -> app.activity.img.getDrawable() == MainActivity.m_sp && MainActivity.m_sp.mx == 317);
        App.idle();
        ScaleImageView img = app.activity.img;
        assertFalse(app.visible(R.id.images));
        long t = SystemClock.uptimeMillis();
        img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The pointer index bits mark the second finger, index 1, as the one going down.
        img.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200));
        float before = scale(img);
        img.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 85, 215));
        // The fingers were 100 px apart (100 to 200) and spread to 130 px (85 to 215), so the
        // scale grows by 130 / 100 = 1.3.
        assertEquals(before * 1.3f, scale(img), 0.001f);
        assertTrue("the zoomed screen shows its thumbnail", app.visible(R.id.images));

        // then a one-finger drag moves the image with the finger
        img.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 85, 215));
        // Lifting the last finger ends the gesture; the idle lets posted work run before the drag
        // starts.
        img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 85, 100, 0));
        App.idle();
        float[] from = new float[9], to = new float[9];
        img.getImageMatrix().getValues(from);
        img.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_DOWN, 150, 150, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, 147, 140, 0));
        img.getImageMatrix().getValues(to);
        // Indexes 2 and 5 are the x and y translation. The finger moved from (150,150) to
        // (147,140), so they change by -3 and -10.
        assertEquals(-3, to[2] - from[2], 0.01f);
        assertEquals(-10, to[5] - from[5], 0.01f);
    }

    @Test
    public void fullScreenShowsTheScreenAndTakesKeys() throws Exception {
        connect();
        takeControl();
        app.click(R.id.full);
        // Robolectric records the start instead of launching it, so FullShow is built here from
        // the recorded intent.
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        ActivityController<FullShow> c = Robolectric.buildActivity(FullShow.class, intent).setup();
        FullShow full = c.get();
        assertSame(MainActivity.m_sp, full.img.getDrawable());
        full.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back opens a dialog, and its neutral button opens FullShow's keyboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle();
        assertTrue("its keyboard opens", full.findViewById(R.id.keyboard_view1).getVisibility() == View.VISIBLE);
        // Enter arrives as char 13. The q key on FullShow's keyboard, passed through the main
        // activity's listener, arrives as char 113.
        full.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.activity.listener.onKey(key(full.gkbd.keyboardView, "q").codes[0], null);
        App.until("keys from full screen", 10000, () -> pc.printed("char 13") && pc.printed("char 113"));
        // FullShow is torn down here because App.close closes only MainActivity.
        c.pause().stop().destroy();
    }

    @Test
    public void sendTypesTheSelectedRowToThePcAndMovesToTheNext() throws Exception {
        App.write(App.sd("tiaoma.txt"), "1\t111\t2\tfirst\r\n2\t222\t5\tsecond\r\n");
        connect();
        takeControl();
        app.click(R.id.id_indicator_four);
        ListView list = app.activity.findViewById(R.id.listView);
        shadowOf(list).performItemClick(0);
        EditText box = app.activity.findViewById(R.id.txtsend1);
        // Selecting a row puts its barcode and count, on two lines, into the send box.
        assertEquals("111\n2", box.getText().toString());
        app.click(R.id.btupload);
        // Sending types the row at the PC and selects the next row, whose values fill the box. The
        // sent row's description gets the v-- mark.
        assertEquals("222\n5", box.getText().toString());
        assertEquals("v--first", app.activity.m_data.get(0).get("desc"));
        // The typed row includes a newline (10), the digit 2 (50) and a tab (9).
        App.until("row typed", 10000, () -> pc.printed("char 10") && pc.printed("char 50") && pc.printed("char 9"));
    }

    /**
     * Finds a key by its label on the keyboard shown; fails the test when none matches.
     */
    static Keyboard.Key key(KeyboardView kv, String label) {
        for (Keyboard.Key k : kv.getKeyboard().getKeys())
            if (label.equals(String.valueOf(k.label))) return k;
        throw new AssertionError("no key " + label);
    }

    @Test
    public void chatGoesBothWays() throws Exception {
        connect();
        ((EditText) app.activity.findViewById(R.id.txtsend1)).setText("hello pc");
        // Here the send button delivers the box's content to the PC as text.
        app.click(R.id.btupload);
        App.until("text at the pc", 10000, () -> pc.printed("text: hello pc"));
        pc.say("txhi phone");
        App.until("text in the log", 10000, () -> app.log().contains("hi phone"));
        // The exit message ends the session: the app logs a forced exit and drops its client.
        pc.say("/exit");
        App.until("forced exit", 10000, () -> app.log().contains("该帐号被迫退出"));
        assertNull(app.activity.m_client);
    }

    @Test
    public void stockUpdateDownloadsZhaoAndWritesTheDifferences() throws Exception {
        // The app's zhao.txt differs from the PC's copy, so a download is offered.
        App.write(App.sd("zhao.txt"), "6901234567892\t矿泉水550ml\t120\t瓶\r\n6920202888883\t方便面 红烧牛肉\t50\t包\r\n编码\t名称\t库存\t单位");
        connect();
        accept("zhao.txt");
        App.until("download", 10000, () -> app.log().contains("zhao文件 更新完成"));
        // The download replaces the local file with the PC's copy. zhao2.txt then lists the
        // changed rows followed by their count.
        assertEquals(App.read(new File(pc.data, "zhao.txt")), App.read(App.sd("zhao.txt")));
        assertEquals("6920202888883\t方便面 红烧牛肉\t48\t包\r\n6933211500017\t薯片 原味\t35\t袋\r\n"
                + "6902083881085\t纯牛奶250ml\t200\t盒\r\n6954767412341\t可乐330ml\t96\t罐\r\n=== changed [4]",
                App.read(App.sd("zhao2.txt")));
        assertNull("the update ends the session", app.activity.m_client);

        // with no tiaoma.txt, a reconnect with the current zhao.txt offers nothing and logs the date
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new File(pc.data, "zhao.txt").lastModified()));
        app.click(R.id.btcon);
        App.until("date logged", 10000, () -> app.log().contains("数据更新日期:" + date));
        // With zhao.txt current and no tiaoma.txt, no dialog is showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backupUploadsTheBarcodeList() throws Exception {
        StringBuilder rows = new StringBuilder();
        // The 400 rows are all ASCII, so rows.length() is both the character count and the byte
        // count that the log line reports.
        for (int i = 1; i <= 400; i++) rows.append(i).append('\t').append(6900000000000L + i).append("\t1\titem\r\n");
        App.write(App.sd("tiaoma.txt"), rows.toString());
        connect();
        app.click(R.id.id_indicator_four);
        app.click(R.id.button3);
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menulist);
        // Position 1 of the popup menu starts the upload.
        menu.performItemClick(null, 1, 1);
        assertNotNull("the upload shows its progress", app.activity.mProgress);
        // The longer timeout covers the whole transfer.
        App.until("upload", 20000, () -> "上传文件完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(rows.toString(), App.read(new File(pc.data, "tiaoma.txt")));
        assertTrue(app.log().contains("文件上传:\r\ntiaoma.txt " + rows.length()));
    }

    @Test
    public void anEmptyListIsRestoredFromThePc() throws Exception {
        connect();
        // The PC's file is written after connecting, and the sd card has no tiaoma.txt, so the
        // list starts empty.
        App.write(new File(pc.data, "tiaoma.txt"), "5\t111\t2\tfirst\r\n6\t222\t3\tsecond\r\n");
        app.click(R.id.btUpld);
        // The restore asks first; accepting downloads the PC file, fills the list and writes the
        // file to the sd card.
        accept("盘点备份文件");
        App.until("restore", 10000, () -> app.log().contains("tiaoma文件 更新完成"));
        assertEquals(2, ((ListView) app.activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("5\t111\t2\tfirst\r\n6\t222\t3\tsecond\r\n", App.read(App.sd("tiaoma.txt")));
    }
}
