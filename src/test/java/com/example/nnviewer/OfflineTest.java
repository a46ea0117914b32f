/*
 * Tests the features that work without a PC by driving MainActivity through App. Each test seeds
 * the NNClient preferences and the sd card files before starting the app, since the activity reads
 * them when it is created. It then presses buttons and dialog buttons and checks views, toasts,
 * preferences and files.
 */
package com.example.nnviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The features that need no PC: tabs, settings, the barcode list and the stock search. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTest {
    /**
     * The preference file whose keys sel, dt and ip the tests read and preset.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NNClient", Context.MODE_PRIVATE);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the work the button posts has run.
     */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        App.idle();
    }

    static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnTheSavedTabAndSwitchesTabs() {
        // sel 4 is written before the app starts, so the app opens on the scan tab.
        prefs().edit().putInt("sel", 4).commit();
        app = new App();
        assertTrue(app.visible(R.id.ll_scan) && app.visible(R.id.scanlist));
        assertFalse(app.visible(R.id.ll_set));
        app.click(R.id.id_indicator_one);
        assertTrue(app.visible(R.id.ll_set));
        assertFalse(app.visible(R.id.scanlist));
        app.click(R.id.id_indicator_three);
        assertTrue(app.visible(R.id.ll_find) && app.visible(R.id.txtsall));
        // Switching tabs stores the new tab, so after the third indicator sel reads 3.
        assertEquals(3, prefs().getInt("sel", 0));
    }

    @Test
    public void settingsAreSavedAndComeBackWithTheRememberedPasswordEncrypted() {
        app = new App();
        app.type(R.id.txt_ip, "127.0.0.1");
        app.type(R.id.txt_port, "2100");
        app.type(R.id.txt_uname, "amy");
        app.type(R.id.txt_pwd, "secret");
        ((CheckBox) app.activity.findViewById(R.id.no2)).setChecked(true);
        app.click(R.id.btSave);
        assertEquals("设置已经保存！", ShadowToast.getTextOfLatestToast());
        String stored = prefs().getString("dt", "");
        // The password is kept encrypted under dt. "secret" is 6 bytes, padded to one 16-byte AES
        // block, which gives 32 hex characters, and the plain word must not appear.
        assertTrue(stored.length() > 30 && !stored.contains("secret"));
        app.close();

        // A fresh app must refill the fields and the check box from the saved preferences, with
        // the password decrypted.
        app = new App();
        assertEquals("127.0.0.1", ((EditText) app.activity.findViewById(R.id.txt_ip)).getText().toString());
        assertEquals("2100", ((EditText) app.activity.findViewById(R.id.txt_port)).getText().toString());
        assertEquals("secret", ((EditText) app.activity.findViewById(R.id.txt_pwd)).getText().toString());
        assertTrue(((CheckBox) app.activity.findViewById(R.id.no2)).isChecked());

        // A blank IP is rejected with a toast and leaves the saved ip unchanged.
        app.type(R.id.txt_ip, " ");
        app.click(R.id.btSave);
        assertEquals("请输入IP", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", prefs().getString("ip", ""));
    }

    @Test
    public void barcodeListLoadsAddsEditsSavesAndDeletes() throws Exception {
        // Each row holds a number, a barcode, a count and a description, tab-separated and ending
        // in CRLF.
        App.write(App.sd("tiaoma.txt"), "1\t111\t2\tfirst\r\n2\t222\t5\tsecond\r\n");
        Files.copy(new File("stubs/data/zhao.txt").toPath(), App.sd("zhao.txt").toPath());
        prefs().edit().putInt("sel", 4).commit();
        app = new App();
        ListView list = app.activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("条形码(2)", ((TextView) app.activity.findViewById(R.id.lcount)).getText().toString());

        // add: the dialog's stock lookup fills the row from zhao.txt
        app.click(R.id.button1);
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.txt_3)).setText("6901234567892");
        add.findViewById(R.id.edit_find).performClick();
        // For the typed barcode, the lookup copies the description from zhao.txt into txt_2 and
        // the stock count into txt_1.
        assertEquals("矿泉水550ml", text(add, R.id.txt_2));
        assertEquals("120", text(add, R.id.txt_1));
        press(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getAdapter().getCount());
        // The positive button appends the new row, numbered 3, to tiaoma.txt.
        assertTrue(App.read(App.sd("tiaoma.txt")).endsWith("3\t6901234567892\t120\t矿泉水550ml\r\n"));

        // edit the first row, then back saves the list
        shadowOf(list).performItemClick(0);
        app.click(R.id.button2);
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.txt_1)).setText("7");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back does not finish at once: a dialog asks about saving, and its positive button writes
        // the file with the edited count.
        assertFalse("the app waits for the save choice", app.activity.isFinishing());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.read(App.sd("tiaoma.txt")).startsWith("1\t111\t7\tfirst\r\n"));

        // delete the selected row from the popup menu
        shadowOf(list).performItemClick(1);
        app.click(R.id.button3);
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menulist);
        // Position 2 of the popup menu is the delete entry, and the next dialog confirms it.
        menu.performItemClick(null, 2, 2);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("条形码(2)", ((TextView) app.activity.findViewById(R.id.lcount)).getText().toString());
        app.click(R.id.button2);
        // After the delete no row is selected, so edit shows its prompt instead of a dialog.
        assertEquals("the deleted row is no longer selected", "请在列表中选中要修改的条码!", ShadowToast.getTextOfLatestToast());

        // a description search finds a term at the start of a description and selects that row
        app.click(R.id.button1);
        AlertDialog search = dialog();
        ((EditText) search.findViewById(R.id.txt_2)).setText("矿泉");
        // The neutral button searches the descriptions; the edit dialog then opens on the row that
        // was found.
        press(search, DialogInterface.BUTTON_NEUTRAL);
        app.click(R.id.button2);
        assertEquals("6901234567892", text(dialog(), R.id.txt_3));
    }

    @Test
    public void stockSearchFindsLinesOfZhaoAndShowsTheDifferenceFile() throws Exception {
        Files.copy(new File("stubs/data/zhao.txt").toPath(), App.sd("zhao.txt").toPath());
        // zhao2.txt holds the changed rows and ends with a line giving their count.
        App.write(App.sd("zhao2.txt"), "6954767412341\t可乐330ml\t96\t罐\r\n=== changed [1]");
        prefs().edit().putInt("sel", 3).commit();
        app = new App();
        app.click(R.id.button7);
        assertTrue(app.log().startsWith("6954767412341\t可乐330ml"));
        // The toast reports the count taken from that last line.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("[1]条记录"));

        app.click(R.id.button5);
        AlertDialog find = dialog();
        ((EditText) find.findViewById(R.id.txt_ip2)).setText("牛");
        press(find, DialogInterface.BUTTON_POSITIVE);
        String log = app.log();
        // The search output lists the header, then the term with its hit count, then the numbered
        // matching rows.
        assertTrue(log, log.startsWith("编码\t名称\t库存\t单位\r\n查找：牛：2条记录"));
        assertTrue(log.contains("1:6920202888883\t方便面 红烧牛肉") && log.contains("2:6902083881085\t纯牛奶250ml"));
    }
}
