package com.example.nnviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends AppTest {
    /**
     * scan() sets this preview size on the camera, so every array from frame() must be laid out
     * for exactly W by H.
     */
    static final int W = 320, H = 240;

    /** A preview frame (NV21) of white with the EAN-13 of code across its middle, or blank. */
    static byte[] frame(String code) throws Exception {
        // NV21 is a full luma plane of W*H bytes (76800) followed by chroma at quarter resolution
        // (W*H/2), so 115200 bytes in all. The bars are written only into the luma plane.
        byte[] yuv = new byte[W * H * 3 / 2];
        Arrays.fill(yuv, (byte) 255);
        if (code != null) {
            // The 280 by 100 matrix is copied at x offset 20 and y offset 70. It covers columns 20
            // to 299 and rows 70 to 169, which leaves white margins inside the 320 by 240 frame.
            BitMatrix m = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 280, 100);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) yuv[(y + 70) * W + x + 20] = 0;
        }
        return yuv;
    }

    /** Opens the scanner MainActivity asked for, shows it the frames and hands its result back. */
    void scan(byte[]... frames) {
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<MipcaActivityCapture> c = Robolectric.buildActivity(MipcaActivityCapture.class, request.intent).setup();
        Camera camera = c.get().mCamera;
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(W, H);
        camera.setParameters(p);
        for (byte[] f : frames) {
            // The check runs before each frame, so a blank frame must leave the activity open and
            // only a frame that decodes may finish it.
            assertFalse("a frame without a code returns nothing", c.get().isFinishing());
            shadowOf(camera).invokePreviewCallback(f);
        }
        assertTrue(c.get().isFinishing());
        // The result code and intent that the capture activity set are delivered to MainActivity
        // here, because the two are not linked by Robolectric on their own.
        shadowOf(app.activity).receiveResult(request.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        c.pause().stop().destroy();
        App.idle();
    }

    @Test
    public void addDialogScansACodeIntoANewRow() throws Exception {
        OfflineTest.prefs().edit().putInt("sel", 4).commit();
        app = new App();
        app.click(R.id.button1);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_scan).performClick();
        scan(frame(null), frame("6901234567892"));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("编辑条形码信息", shadowOf(add).getTitle().toString());
        assertEquals("6901234567892", ((TextView) add.findViewById(R.id.txt_3)).getText().toString());
    }

    @Test
    public void inControlModeTheCodeIsTypedToThePcWithTheTerminator() throws Exception {
        connect();
        takeControl();
        app.click(R.id.btUpld);
        scan(frame("6901234567892"));
        // PcServer prints "char " plus the character code for each typed character. 50 is '2', the
        // last digit of 6901234567892, and 10 is the line feed sent after the code.
        App.until("typed code", 10000, () -> pc.printed("char 50") && pc.printed("char 10"));
        assertTrue(app.log().contains("发送1: 6901234567892\n"));
    }
}
