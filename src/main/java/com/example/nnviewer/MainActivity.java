/*
 * Runs a remote-screen client together with a barcode list on one activity. TcpClient talks to a
 * desktop peer and reports back through myHandler as GUIUPDATEIDENTIFIER messages whose arg1 picks
 * the action, and screenStates turns the peer's status codes into log lines, file transfers and
 * disconnects. Frame bytes go to the native setFrame4 for decoding into the shared Bitmap
 * m_bmpCap, which screenPaint m_sp draws, while taps, soft-keyboard keys and scanned codes become
 * control packets that sendData queues in m_sendBuf. The barcode rows live in m_data, indexed by
 * name in m_findtxt, are stored in tiaoma.txt on external storage, and can be stepped through so
 * each unsent row is typed into the remote side; zhao.txt and zhao2.txt are searched as stock and
 * difference files. showState switches between four tabs, and settings, credentials and the last
 * tab live in the NNClient preferences; thisId and mtv are static and are reassigned by every
 * onCreate.
 */
package com.example.nnviewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zhy.weixin6.ui.ChangeColorIconWithTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
    static {
        // Both native libraries load when the class is first initialised, before any instance
        // exists; the native methods newDecFrame, setFrame4 and swichFrame declared near the end
        // of the class can only be called after this block has run, and a failing load stops class
        // initialisation with an error.
        System.loadLibrary("C_to_Android");
        System.loadLibrary("Android_to_C");
    }

    /**
     * Request code passed to startActivityForResult by showScane; onActivityResult acts on a scan
     * result only when it comes back with this code and RESULT_OK.
     */
    private static final int SCANNING_REQUEST_CODE = 11;
    /**
     * Two what values for myHandler: 0x101 carries connection, frame, caret, acknowledgement and
     * timer events chosen by arg1, and 0x102 means a scanned string is waiting in gstring.
     */
    protected static final int GUIUPDATEIDENTIFIER = 0x101;
    protected static final int GUIUPDATEIDENTIFIER_12 = 0x102;
    /**
     * Static handle to myHandler, set in onCreate; gstring is the text that the
     * GUIUPDATEIDENTIFIER_12 branch reads when that message arrives.
     */
    protected static Handler gHandler;
    protected static String gstring;

    /**
     * Current activity, set in onCreate and used as the dialog context throughout and by the
     * keyboard listener's Esc key.
     */
    public static MainActivity thisId = null;
    /**
     * Shown as major.minor through integer division and remainder: 221 gives 221 / 100 = 2 and 221
     * % 100 = 21, so the title reads 2.21.
     */
    public static int m_version = 221;
    /**
     * Frame bitmap created by StartDecode with both sides rounded up to multiples of 16; DecFrame
     * decodes into it, and m_sp is the drawable that paints it plus a cursor.
     */
    public static Bitmap m_bmpCap = null;
    public static screenPaint m_sp = null;
    /**
     * True while the peer has granted remote input; OnCtrl sets it, and every mouse and key sender
     * in this class returns without building a packet while it is false.
     */
    public static boolean m_bctrl = false;

    /**
     * Set when the first frame size arrives (arg1 3) and cleared when the image goes back to the
     * launcher icon or a file view ends with no connection.
     */
    static boolean m_bShowScreen = false;
    /**
     * Login password and account name, loaded in InitTable from the NNClient preferences and
     * overwritten by the Save button.
     */
    public String msPwd;
    public String msName = "nick";

    AlertDialog alertDialog;
    /**
     * gkbd is the in-activity soft keyboard and is non-null exactly while it is shown; gkbdf, when
     * set, receives the shift and mode-change keys instead, and onActivityResult clears it when
     * the full-screen view closes.
     */
    KeyboardUtil gkbd;
    KeyboardUtil gkbdf;
    /**
     * img is the main screen view and imgs a second view that checkImgs and onExit show or hide.
     */
    ScaleImageView img;
    ScaleImageView imgs;
    SimpleAdapter madapter;
    /**
     * Rows of the barcode list; each map holds strings under idc, name, count and desc, and a desc
     * starting with "v--" marks a row as already sent.
     */
    List<HashMap<String, Object>> m_data;
    /**
     * Maps a barcode name to its numeric idc so duplicates are detected without scanning m_data;
     * rows are put here when loaded or added and removed when deleted.
     */
    HashMap<String, Integer> m_findtxt;
    /**
     * Live connection, or null when disconnected; handlers test it before sending, and onExit
     * closes it and sets it back to null.
     */
    TcpClient m_client;
    EditText editIp;
    EditText edipPort;
    EditText eduname;
    EditText edpwd;
    EditText editsr;
    String TAG = "nnviewer";
    /**
     * Outgoing packet queue filled by sendData; onCreate makes a 4 KB one and connectScreen
     * replaces it with a 10 KB plus 100 byte one on each connect.
     */
    syncBuf m_sendBuf;
    /**
     * Current tab, 1 to 4, restored from the sel preference in InitTable and written back by
     * showState when it changes.
     */
    int mstate = 1;
    ListView mlistView;
    Button btCon;
    Button btFull;
    Button btAsk;
    Button btSend2;
    Button btUpload;
    EditText etsend;
    int gsCount;
    Intent fullDlg;
    RelativeLayout layoutSend;
    public ButtonBroadcastReceiver bReceiver = null;

    /**
     * Index of the selected row in m_data, or -1 for none; curSelView is that row's on-screen view
     * and is null when the row is not currently drawn.
     */
    private int curSelList = -1;
    private View curSelView = null;
    /**
     * Next idc to hand out; loadFromFile raises it to one past the highest id read, and an add
     * uses the current value and then increments it.
     */
    int m_listId = 1;
    /**
     * Packed key setting: the low 4 bits index m_arryKey for the key appended after a barcode,
     * bits 4 to 7 hold how many times. m_splitid packs the separator key the same way; position 1
     * with count 2 gives 1 | 2 << 4 = 0x21.
     */
    int m_bSeporate = 0;
    int m_splitid = 0;
    /**
     * Filled by initMenu with the characters the key spinners select: index 0 newline, 1 tab, 2
     * space, 3 '?'.
     */
    int[] m_arryKey;
    /**
     * Number of unsaved list changes; the back key offers saveToFile while it is above zero, and
     * saveToFile and loadFromFile reset it to 0.
     */
    int m_nsendcount = 0;
    /**
     * m_nItem says whether the next getSendText call yields the name (0) or the count (1);
     * m_nLastSend is the row that this alternation belongs to.
     */
    int m_nItem = 0;
    int m_nLastSend = -1;
    /**
     * Re-entry guard for the list branch of onSend2, set while it types and advances.
     */
    boolean bSend = false;
    /**
     * Start of the current 5-second tap window and the taps counted in it, used by the send button
     * to switch on auto-send.
     */
    long lastSendTime = 0;
    int sendcount;
    AlertDialog msend = null;

    /**
     * Auto-send timer and its task; both are null when auto-send is off.
     */
    Timer timer1 = null;
    MyTask2 task;

    /**
     * Cached bytes of zhao.txt for findText; downloadFile and toBack set it to null so the next
     * search reads the file again.
     */
    byte[] zhaoArry = null;
    /**
     * curFind is the last code or text searched and prefills dialogs; lastFind is the last term
     * from the search dialog, repeated by the second find button.
     */
    String curFind = "";
    String lastFind = "";

    /**
     * Popup menu window, its list and its inflated layout, rebuilt on every open by showMenu.
     */
    private PopupWindow popLeft;
    private ListView menulistLeft;
    private View layoutLeft;

    /**
     * Maps keys of the custom on-screen keyboard to remote input: Enter, delete, Tab, Esc and
     * ordinary characters go out as single characters through bChar, navigation and function keys
     * as a key-down and key-up pair through bKeyDown and bKeyUp, and each key writes a label into
     * etsend.
     */
    KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Done and delete are sent as the character codes 13 and 8, not as key presses.
            if (primaryCode == Keyboard.KEYCODE_DONE) {
                bChar(13);
                onMouseDesc("回车");
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                bChar(8);
                onMouseDesc("删除");
            } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                // Shift and mode change only switch the local keyboard layout, preferring the
                // full-screen keyboard when gkbdf is set, and send nothing to the peer.
                if (gkbdf != null) {
                    gkbdf.onChangeShift();
                } else {
                    gkbd.onChangeShift();
                }
            } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
                if (gkbdf != null) {
                    gkbdf.onChangeNum();
                } else {
                    gkbd.onChangeNum();
                }
            } else if (primaryCode == 57419) {// left
                bKeyDown(37, 331 << 16 | 1);
                bKeyUp(37, 331 << 16 | 0xC0000001);
                onMouseDesc("向左");
            } else if (primaryCode == 57421) {// right
                bKeyDown(39, 333 << 16 | 1);
                bKeyUp(39, 333 << 16 | 0xC0000001);
                onMouseDesc("向右");
            } else if (primaryCode == 57418) {// up
                bKeyDown(38, 328 << 16 | 1);
                bKeyUp(38, 328 << 16 | 0xC0000001);
                onMouseDesc("向上");
            } else if (primaryCode == 57420) {// down
                bKeyDown(40, 336 << 16 | 1);
                bKeyUp(40, 336 << 16 | 0xC0000001);
                onMouseDesc("向下");
            } else if (primaryCode == 57422) {
                bChar(9);
                onMouseDesc("Tab");
            } else if (primaryCode == 57423) {// esc
                thisId.bChar(27);// thisId为当前的activity
                onMouseDesc("Esc");
            } else if (primaryCode == 57424) {// Ctrl
                // Ctrl sends nothing itself; it sets mbctrlClick so the next bChar sends its flag
                // as 1, and bChar clears it again after that one character.
                mbctrlClick = true;
                onMouseDesc("ctrl ");
            } else if (primaryCode == 57425) {// win键盘
                bKeyDown(91, 347 << 16 | 1);
                bKeyUp(91, 347 << 16 | 0xC0000001);
                onMouseDesc("win");

            } else if (primaryCode == 57426) {// home键盘
                bKeyDown(36, 327 << 16 | 1);
                bKeyUp(36, 327 << 16 | 0xC0000001);
                onMouseDesc("home");
            } else if (primaryCode == 57427) {// page up键盘
                bKeyDown(33, 329 << 16 | 1);
                bKeyUp(33, 329 << 16 | 0xC0000001);
                onMouseDesc("page up");
            } else if (primaryCode == 57428) {// page down键盘
                bKeyDown(34, 337 << 16 | 1);
                bKeyUp(34, 337 << 16 | 0xC0000001);
                onMouseDesc("page down");
            } else if (primaryCode == 57429) {// end键盘
                bKeyDown(35, 335 << 16 | 1);
                bKeyUp(35, 335 << 16 | 0xC0000001);
                onMouseDesc("end");
            } else if (primaryCode == 57430) {// ~ 键盘
                bKeyDown(192, 41 << 16 | 1);
                bKeyUp(192, 41 << 16 | 0xC0000001);
                onMouseDesc("`");
            } else if (primaryCode == 57431) {// 上滚动
                // Scroll keys go to onScroll with px 0 for up and 1 for down, which lands in the
                // low half of the packed scroll value.
                onScroll(0, 0);
                onMouseDesc("上滚动");
            } else if (primaryCode == 57432) {// 下滚动
                onScroll(1, 0);
                onMouseDesc("下滚动");
            } else if (primaryCode >= 57112 && primaryCode <= 57123) {
                int nByte = primaryCode - 57112;// function key
                bKeyDown(112 + nByte, (nByte + 59) << 16 | 1);
                bKeyUp(112 + nByte, (nByte + 59) << 16 | 0xC0000001);
                onMouseDesc("F" + (nByte + 1));
            } else {
                // Any other code is treated as a character: it is sent through bChar and also
                // echoed as the label.
                bChar(primaryCode);// 这里的chars是键盘上的字符，包括通过组合键才能产生的符号等
                onMouseDesc(Character.toString((char) (primaryCode)));
            }

        }
    };

    // 处理连接线程发来的界面更新消息
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is built while the activity is constructed on the UI thread, so its
            // messages are handled there and every branch may touch views directly.
            switch (msg.what) {
                case GUIUPDATEIDENTIFIER:
                    // arg1 0 means the connection ended: arg2 1 is reported as a forced logout
                    // (exit:) and any other value as a plain close (clos:); screenStates ends both
                    // in onExit.
                    if (msg.arg1 == 0) {
                        screenStates(msg.arg2 == 1 ? "exit:" : "clos:", "");
                    } else if (msg.arg1 == 1) {
                        screenStates("conn:", "");
                    } else if (msg.arg1 == 2) {
                        screenStates("cone:", "");
                    } else if (msg.arg1 == 3) {
                        // arg1 3 comes from StartDecode once m_bmpCap and m_sp exist; the view
                        // switches to matrix scaling at 1:1 showing m_sp, the connected controls
                        // are enabled and any full-screen view is closed.
                        if (m_bmpCap != null && m_client != null) {
                            mtv.setText("开始接收:" + m_bmpCap.getWidth() + "x"
                                    + m_bmpCap.getHeight() + "\r\n");
                            img.setScaleX(1.0f);
                            img.setScaleY(1.0f);
                            img.setImageDrawable(m_sp);
                            img.setScaleType(ScaleType.MATRIX);
                            m_bShowScreen = true;
                            onConnect(true);
                            showFull(false);
                        }
                    } else if (msg.arg1 == 4) {
                        // arg1 4 follows a successful login and sends a four-byte SEND_FILERET
                        // header built by inc.sethead; the upload button sends the same header
                        // with its first byte raised by one.
                        mtv.append("登录成功\r\n");
                        byte[] bt = new byte[4];
                        inc.sethead(bt, 0, inc.SEND_FILERET, 0);
                        sendData(bt, 4);
                    } else if (msg.arg1 == 5) {
                        // arg1 5 drains all queued text messages. Each getText fills m_bTemp and
                        // returns a length; a trailing zero byte is dropped, the first four bytes
                        // are skipped and the rest is split into a two-character code and its
                        // argument. For bytes of a 4-byte header plus "cn5" and a zero, ret goes 8
                        // to 7, the text is "cn5", and screenStates logs 5 remaining uses.
                        if (m_client != null) {
                            for (int ret = m_client.getText(m_bTemp, 10240); ret > 0; ret = m_client
                                    .getText(m_bTemp, 10240)) {
                                if (m_bTemp[ret - 1] == 0) {
                                    ret--;
                                }
                                try {
                                    String bstr = new String(m_bTemp, 4, ret - 4, "UTF-8");
                                    screenStates(bstr.substring(0, 2), bstr.substring(2));
                                    Log.d(TAG, bstr);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // A status code can trigger onExit, which sets m_client to null,
                                // so the loop stops instead of reading from a closed client.
                                if (m_client == null) {
                                    break;
                                }
                            }
                        }
                    } else if (msg.arg1 == 6) {
                        // arg1 6 carries the peer's decision on remote input: arg2 1 grants it
                        // through ctrl:, anything else withdraws it through ntrl:.
                        if (msg.arg2 == 1) {
                            screenStates("ctrl:", "");
                        } else {
                            screenStates("ntrl:", "");
                        }
                    } else if (msg.arg1 == 7) {
                        screenStates("lg", "播放声音");
                    } else if (msg.arg1 == 8) {
                        // arg1 8 passes a caret value in arg2 on to the main image view.
                        if (img != null) {
                            img.onCaret(msg.arg2);
                        }
                    } else if (msg.arg1 == 9) {
                        // arg1 9 is an acknowledgement carrying a sequence byte; checkSend uses it
                        // to queue the next upload chunk.
                        checkSend((byte) msg.arg2);
                    } else if (msg.arg1 == 10) {
                        // arg1 10 comes from the auto-send timer so that onSend2 runs on the UI
                        // thread, not on the timer's thread.
                        onSend2();
                    }
                    break;
                case GUIUPDATEIDENTIFIER_12:
                    // A scanned string arrives in gstring: with remote input it is typed character
                    // by character and shown as sent, otherwise it is only shown and logged with a
                    // running count.
                    gsCount++;
                    String s = gstring;
                    if (m_bctrl) {
                        int n = s.length();
                        for (int i = 0; i < n; i++) {
                            bChar(s.charAt(i));
                        }
                        etsend.setText("发送:" + s);
                    } else {
                        etsend.setText("条码:" + s);
                        onText("条码" + gsCount + ": " + s + "\r\n");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and buffers are created before listeners are wired; m_bTemp must exist before any
        // button can build a packet into it.
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        initSystemBar(this);
        thisId = this;
        // First, small send queue; connectScreen replaces it before any connection is made.
        m_sendBuf = new syncBuf(4 * 1024);
        m_bTemp = new byte[10240];
        // Listens for FullShow.ACTION_END so fullDlg is cleared when the full-screen view ends;
        // onDestroy unregisters the receiver.
        initButtonReceiver();
        img = (ScaleImageView) findViewById(R.id.imageView1);
        // The main view starts at half scale showing the launcher image until StartDecode reports
        // a frame size through arg1 3.
        img.bmain = true;
        img.startHand();
        img.setScaleX(0.5f);
        img.setScaleY(0.5f);
        imgs = (ScaleImageView) findViewById(R.id.images);
        imgs.setVisibility(View.GONE);
        // Publishes the handler statically and resets the scan counter used in log lines.
        gHandler = myHandler;
        gsCount = 0;
        TextView tvt = (TextView) findViewById(R.id.hello);
        tvt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The version title uses the same division as the settings tab: 221 shows as 2.21.
                new AlertDialog.Builder(thisId)
                        .setIcon(R.drawable.ic_launcher).setTitle("NNView 版本："+(m_version/100)+"."+(m_version%100))
                        .setMessage("本软件由示例软件提供，通过连接屏幕共享专家,可查看屏幕,远程输入.\r\n网址：http://www.vendor.example")
                        .setNegativeButton("关闭", null).show();
            }
        });

        etsend = (EditText) findViewById(R.id.txtsend1);
        btSend2 = (Button) findViewById(R.id.btupload);
        btSend2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each tap sends once. When the log view is hidden (list mode) taps are also
                // counted: a tap more than 5 seconds after the window start opens a new window,
                // and the fifth tap inside one window opens a dialog and starts auto-send.
                onSend2();
                if (mtv.getVisibility() == View.GONE) {
                    long lt = System.currentTimeMillis();
                    if (lastSendTime == 0) {
                        lastSendTime = lt;
                        sendcount = 1;
                    } else {
                        if ((lt - lastSendTime) > 5 * 1000) {
                            lastSendTime = lt;
                            sendcount = 1;
                        } else {
                            sendcount++;
                            if ((sendcount == 5) && (msend == null)) {
                                // The rate is 4 sends over the elapsed seconds of the window: five
                                // taps spread over 2000 ms give fc = 4 / 2.0 = 2 per second, and
                                // the timer period is (long) (1000 / 2.0) = 500 ms.
                                float fc;
                                fc = 0.8f * 5;
                                lt = lt - lastSendTime;
                                fc /= (lt / 1000.0f);
                                AlertDialog.Builder ad = new AlertDialog.Builder(
                                        thisId)
                                        .setIcon(R.drawable.ic_launcher)
                                        .setTitle("系统提示")
                                        .setMessage("自动发送中,1秒" + fc + "次")
                                        .setPositiveButton(
                                                "停止发送",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface arg0,
                                                            int arg1) {
                                                        stopTimer();
                                                    }
                                                });
                                // Back cannot dismiss this dialog; it closes through stopTimer,
                                // called by its button, by onSend2 at the end of the list or on
                                // over-long text, and by onConnect(false); stopTimer also nulls
                                // msend, which lets a later fifth tap open it again.
                                ad.setCancelable(false);
                                msend = ad.create();
                                starTimer((long) (1000 / fc));
                                msend.show();
                            }
                        }
                    }

                }
            }
        });

        btUpload = (Button) findViewById(R.id.btUpld);
        btUpload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With remote input, the log is shown and the scanner opens; without it, the scan
                // list replaces the log and, when the list is empty, a SEND_FILERET header with
                // its first byte incremented is sent to the peer.
                LinearLayout tb2 = (LinearLayout) findViewById(R.id.scanlist);
                if (m_bctrl) {
                    mtv.setVisibility(View.VISIBLE);
                    showScane();
                } else {
                    mtv.setVisibility(View.GONE);
                    tb2.setVisibility(View.VISIBLE);
                    if (m_data.size() == 0) {
                        byte[] bt = new byte[4];
                        inc.sethead(bt, 0, inc.SEND_FILERET, 0);
                        bt[0]++;
                        sendData(bt, 4);
                    }
                }
            }
        });

        btCon = (Button) findViewById(R.id.btcon);
        btCon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // One button both connects and disconnects, chosen by whether a client exists.
                if (m_client != null) {
                    onExit();
                } else {
                    connectScreen();
                }
            }
        });

        btFull = (Button) findViewById(R.id.full);
        btFull.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showFull(true);
            }
        });

        btAsk = (Button) findViewById(R.id.btctrl);
        btAsk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Asks for remote input with setAsk(..., 1); the grant comes back later as arg1 6,
                // which reaches OnCtrl. When input is already granted, cancelCtrl withdraws it
                // locally and then tells the peer.
                if (m_client != null) {
                    if (!m_bctrl) {
                        int n = m_client.setAsk(m_bTemp, 1);
                        if (n > 0) {
                            sendData(m_bTemp, n);
                        }
                    } else {
                        cancelCtrl();
                    }
                }
            }
        });

        Button btAdd = (Button) findViewById(R.id.button1);
        btAdd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // An empty code with bAdd true opens the blank add dialog, which prefills the
                // description from curFind when that is not all digits.
                onAddCode("", true);
            }
        });

        Button btEdit = (Button) findViewById(R.id.button2);
        btEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Editing works on the selected row, so nothing opens while curSelList is -1.
                if (curSelList >= 0) {
                    onAddCode(((String) m_data.get(curSelList).get("name")),
                            false);// 修改已有
                } else {
                    Toast.makeText(getApplicationContext(), "请在列表中选中要修改的条码!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btFind = (Button) findViewById(R.id.button5);
        btFind.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onFileInfo();

            }
        });
        Button btClear = (Button) findViewById(R.id.button6);
        btClear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only the log text and lastFind are cleared; the barcode list and files are
                // untouched.
                new AlertDialog.Builder(thisId)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle("系统提示")
                        .setMessage("是否清空文本列表中的内容？")
                        .setPositiveButton("确定清空",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        mtv.setText("已清空\r\n");
                                        lastFind = "";
                                    }
                                }).setNegativeButton("取消", null).show();
            }
        });

        Button btFind2 = (Button) findViewById(R.id.button7);
        btFind2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Repeats the last search term against zhao2.txt, read fresh from storage.
                findText2(lastFind, false);
            }
        });

        Button btMenu = (Button) findViewById(R.id.button3);
        btMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The same button opens and closes the popup menu.
                showMenu(0, 0, btMenu);
            }
        });

        // mtv is static, so this assignment also replaces the log view seen by any earlier
        // reference to the field.
        mtv = (TextView) findViewById(R.id.txtsall);
        mtv.setText("\r\n"
                + " 提示：\r\n"
                + "  连接电脑后，自动更新库存数据，产生差异文件！\r\n"
                + "  切换到盘点录入，若无盘点数据，自动从电脑更新！");


        getSharedPreferences("NNClient", Activity.MODE_PRIVATE);
        // A non-empty msreg lifts the three-row limits in SelectToIdc, onAddCode, loadFromFile,
        // saveToFile and appendToFile; showSrDialog can set it back to empty.
        msreg = "nnFree";
        TextView tvt1 = (TextView) findViewById(R.id.url);
        tvt1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvt1.getPaint().setAntiAlias(true);
        // The link opens a page in the system browser through ACTION_VIEW.
        tvt1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Uri uri = Uri.parse("http://www.vendor.example/screenshare.htm");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        // The list loads first (InitList also fills m_arryKey through initMenu), then
        // onConnect(false) puts every control into the disconnected state, and InitTable restores
        // saved settings and the last tab.
        InitList();
        onConnect(false);
        InitTable();
    }

    /**
     * On API 19 and later, makes the status bar translucent and tints it with R.color.main; older
     * versions are left unchanged.
     */
    public static void initSystemBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(activity, true);
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.main);
        }
    }

    /**
     * Sets or clears only FLAG_TRANSLUCENT_STATUS in the window flags; writing the attributes back
     * is what applies the change.
     */
    @TargetApi(19)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Wires the four tab indicators, fills the settings fields and key spinners from the NNClient
     * preferences, shows the saved tab and installs the Save handler that validates and stores the
     * settings.
     */
    void InitTable() {
        final ChangeColorIconWithTextView v1 = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_one);
        final ChangeColorIconWithTextView v2 = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_two);
        final ChangeColorIconWithTextView v3 = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_three);
        final ChangeColorIconWithTextView v4 = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_four);
        v1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showState(1);
            }
        });

        v2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showState(2);
            }
        });

        v3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The search tab is refused while remote input is on.
                if (m_bctrl) {
                    Toast.makeText(getApplicationContext(),
                            "远程输入中，请先停止远程输入！", Toast.LENGTH_SHORT).show();

                } else {
                    showState(3);
                }
            }
        });

        v4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // While remote input is on, the fourth tab toggles between the scan list and the
                // log instead of switching tabs, asking the peer for data when the list is empty.
                if (m_bctrl) {
                    LinearLayout tb2 = (LinearLayout) findViewById(R.id.scanlist);
                    if (tb2.getVisibility() != View.VISIBLE) {
                        mtv.setVisibility(View.GONE);
                        tb2.setVisibility(View.VISIBLE);
                        if (m_data.size() == 0) {
                            byte[] bt = new byte[4];
                            inc.sethead(bt, 0, inc.SEND_FILERET, 0);
                            bt[0]++;
                            sendData(bt, 4);
                        }
                    } else {
                        tb2.setVisibility(View.GONE);
                        mtv.setVisibility(View.VISIBLE);
                    }
                } else {
                    showState(4);
                }
            }
        });

        // Shows m_version as major.minor, 221 as 2.21.
        TextView tvTmp = (TextView) findViewById(R.id.ttv);
        tvTmp.setText("" + (m_version / 100) + "." + (m_version % 100));

        editIp = (EditText) findViewById(R.id.txt_ip);
        edipPort = (EditText) findViewById(R.id.txt_port);
        eduname = (EditText) findViewById(R.id.txt_uname);
        edpwd = (EditText) findViewById(R.id.txt_pwd);

        SharedPreferences mySharedPreferences = getSharedPreferences(
                "NNClient", Activity.MODE_PRIVATE);
        mip = mySharedPreferences.getString("ip", "192.168.1.100");
        mport = mySharedPreferences.getInt("port", 2013);
        msName = mySharedPreferences.getString("name", "nick");
        msPwd = mySharedPreferences.getString("dt", "");
        // A stored password longer than 30 characters is taken as encrypted and passed through
        // SimpleCrypto.decrypt, and success also ticks the remember box; shorter values are used
        // as they are, and any exception clears the password.
        if (msPwd.length() > 30) {
            try {
                msPwd = SimpleCrypto.decrypt("PLACEHOLDER_KEY_", msPwd);
                ((CheckBox) findViewById(R.id.no2)).setChecked(true);
            } catch (Exception e) {

                msPwd = "";
            }
        }
        editIp.setText(mip);
        edipPort.setText(Integer.toString(mport));
        eduname.setText(msName);
        edpwd.setText(msPwd);
        // An out-of-range saved tab falls back to 1; since mstate then equals the argument,
        // showState does not rewrite the preference.
        mstate = mySharedPreferences.getInt("sel", 1);
        if (mstate < 1 || mstate > 4) {
            mstate = 1;
        }
        showState(mstate);

        // Spinner positions match m_arryKey: 0 Enter (newline), 1 Tab, 2 space.
        String[] gv = {"回车键", "Tab键", "空格键"};
        Spinner spinner1 = (Spinner) findViewById(R.id.Spinner01);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, gv);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter);
        spinner1.setSelection(mySharedPreferences.getInt("key1", 0));
        // Repeat counts 0 to 9, where the position is the count.
        String[] gvsize = {"0次", "1次", "2次", "3次", "4次", "5次", "6次", "7次", "8次",
                "9次"};
        Spinner spinner2 = (Spinner) findViewById(R.id.Spinner02);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, gvsize);
        spinner2.setAdapter(adapter2);
        spinner2.setSelection(mySharedPreferences.getInt("ctn1", 1));

        // The separator spinners reuse the same two adapters as the terminator spinners.
        Spinner spinner3 = (Spinner) findViewById(R.id.Spinner03);
        spinner3.setAdapter(adapter);
        spinner3.setSelection(mySharedPreferences.getInt("key2", 1));
        Spinner spinner4 = (Spinner) findViewById(R.id.Spinner04);
        spinner4.setAdapter(adapter2);
        spinner4.setSelection(mySharedPreferences.getInt("ctn2", 1));
        // Packing example: terminator Enter once is 0 | 1 << 4 = 0x10. getSendText, onSend2 and
        // onActivityResult only append a key when the packed value is above 0x0f, that is when the
        // count is at least 1.
        m_bSeporate = spinner1.getSelectedItemPosition()
                | (spinner2.getSelectedItemPosition() << 4);// 结束键 | 次数
        m_splitid = spinner3.getSelectedItemPosition()
                | (spinner4.getSelectedItemPosition() << 4);// 分割键 | 次数
        Button bt = (Button) findViewById(R.id.btSave);
        bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Fields are checked in order and the first failure shows a toast and saves
                // nothing; a port that fails to parse becomes 0 and is rejected like an empty one.
                mip = editIp.getText().toString().trim();
                if (mip.length() == 0) {
                    Toast.makeText(getApplicationContext(), "请输入IP",
                            Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        mport = Integer.parseInt(edipPort.getText().toString());
                    } catch (NumberFormatException e) {
                        mport = 0;
                    }
                    if (mport == 0) {
                        Toast.makeText(getApplicationContext(), "请输入端口",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        msName = eduname.getText().toString().trim();
                        if (msName.length() == 0) {
                            Toast.makeText(getApplicationContext(), "请输入登录帐号",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            msPwd = edpwd.getText().toString();
                            SharedPreferences mySharedPreferences = getSharedPreferences(
                                    "NNClient", Activity.MODE_PRIVATE);

                            SharedPreferences.Editor editor = mySharedPreferences
                                    .edit();
                            editor.putInt("port", mport);

                            editor.putString("ip", mip);
                            editor.putString("name", msName);
                            CheckBox ck = (CheckBox) findViewById(R.id.no2);
                            // With remember checked, the password is stored encrypted, and an
                            // encryption exception stores an empty string; unchecked stores null
                            // under dt, which removes it so the next load reads the empty default.
                            if (ck.isChecked()) {
                                String sPwd = "";
                                try {
                                    sPwd = SimpleCrypto.encrypt(
                                            "PLACEHOLDER_KEY_", msPwd);
                                } catch (Exception e) {

                                }
                                editor.putString("dt", sPwd);
                            } else {
                                editor.putString("dt", null);
                            }
                            editor.putInt("key1",
                                    spinner1.getSelectedItemPosition());
                            editor.putInt("ctn1",
                                    spinner2.getSelectedItemPosition());
                            editor.putInt("key2",
                                    spinner3.getSelectedItemPosition());
                            editor.putInt("ctn2",
                                    spinner4.getSelectedItemPosition());
                            // The packed key settings are refreshed in memory too, so they apply
                            // without a restart.
                            m_bSeporate = spinner1.getSelectedItemPosition()
                                    | (spinner2.getSelectedItemPosition() << 4);// 结束键 | 次数
                            m_splitid = spinner3.getSelectedItemPosition()
                                    | (spinner4.getSelectedItemPosition() << 4);// 分割键 | 次数

                            // commit writes synchronously, so the toast appears only after the
                            // preferences are stored.
                            editor.commit();
                            Toast.makeText(getApplicationContext(), "设置已经保存！",
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the text box in one of two ways. With the log visible it goes out as one text message
     * built by TcpClient.sendText and is logged; with the log hidden (list mode) it is typed into
     * the remote side character by character, followed by the separator key repeated as set, and
     * the next unsent row is loaded into the box.
     */
    void onSend2() {

        String s = etsend.getText().toString();
        // Text over 100 characters is refused and also stops auto-send, so the timer does not keep
        // retrying it.
        if (s.length() > 100) {
            Toast.makeText(getApplicationContext(), "文字不能大于100字节",
                    Toast.LENGTH_SHORT).show();
            stopTimer();
            return;
        }
        // A tap or timer tick that arrives while the list branch is still running is ignored.
        if (bSend) {
            return;
        }
        if (mtv.getVisibility() != View.GONE) {
            int n = m_client.sendText(s, m_bTemp);
            if (n > 0) {
                sendData(m_bTemp, n);
            }
            etsend.setText("");
            onText("发送: " + s + "\r\n");
        } else {
            // Typing only happens with remote input and non-empty text; the list still advances
            // otherwise.
            bSend = true;
            if (m_bctrl && (!s.isEmpty())) {
                int n = s.length();
                for (int i = 0; i < n; i++) {
                    bChar(s.charAt(i));
                }
                int nrep;
                // The separator is typed only when its count bits are set: m_splitid 0x21 types
                // m_arryKey[1], a tab, twice.
                if (m_splitid > 0x0f) {
                    nrep = (m_splitid >> 4) & 0x0f;
                    while (nrep > 0) {
                        bChar(m_arryKey[m_splitid & 0x0f]);
                        nrep--;
                    }
                }
            }
            // NextSend(false) marks the current row as sent and moves on; an empty result means no
            // unsent row follows, which also ends auto-send.
            s = NextSend(false);
            etsend.setText(s);
            if (s.isEmpty()) {
                Toast.makeText(getApplicationContext(), "已经到最后一条",
                        Toast.LENGTH_SHORT).show();
                stopTimer();
            }
            bSend = false;
        }
    }

    /**
     * Runs MyTask2 on the Timer's own thread 10 ms from now and then every delay milliseconds; the
     * task only posts a message, so the sending itself happens on the UI thread.
     */
    void starTimer(long delay) {

        timer1 = new Timer();
        task = new MyTask2();
        task.rcv = this;
        task.id = 100;
        timer1.schedule(task, 10, delay);
    }

    /**
     * Each part is null-checked and nulled, so calling it with nothing running only passes the
     * checks; it ends the task, the timer thread and the auto-send dialog together.
     */
    void stopTimer() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer1 != null) {
            timer1.cancel();
            timer1 = null;
        }
        if (msend != null) {
            msend.dismiss();
            msend = null;
        }
    }

    /**
     * Timer task holding the activity to call back; only id 100 triggers onTimer, and starTimer
     * always sets that id.
     */
    static class MyTask2 extends TimerTask {
        public int id;
        public MainActivity rcv;

        @Override
        public void run() {
            if (id == 100) {
                rcv.onTimer();
            }
        }
    }

    /**
     * Runs on the timer thread and only posts arg1 10; once msend is null, because auto-send was
     * stopped, late ticks post nothing.
     */
    public void onTimer() {
        if (msend != null) {
            Message message = new Message();
            message.what = GUIUPDATEIDENTIFIER;
            message.arg1 = 10;
            message.arg2 = 0;
            myHandler.sendMessage(message);
        }
    }

    /**
     * Reloads the list when it is empty, as after toBack has dropped a list of over 1000 rows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (m_data.size() == 0 && mlistView != null) {
            reLoadList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Withdraws remote input locally first, then sends setAsk(..., 0) to the peer if a client
     * still exists.
     */
    void cancelCtrl() {
        OnCtrl(false);
        if (m_client != null) {
            int n = m_client.setAsk(m_bTemp, 0);
            if (n > 0) {
                sendData(m_bTemp, n);
            }
        }
    }

    /**
     * Builds new m_data and m_findtxt objects rather than clearing the old ones, loads tiaoma.txt
     * into them and binds a new adapter that maps idc, name, count and desc onto the four text
     * views of R.layout.item.
     */
    void reLoadList() {
        m_findtxt = new HashMap<String, Integer>();
        m_data = new ArrayList<HashMap<String, Object>>();
        loadFromFile();
        madapter = new SimpleAdapter(this, m_data, R.layout.item, new String[]{
                "idc", "name", "count", "desc"}, new int[]{R.id.id, R.id.name,
                R.id.phone, R.id.amount});
        mlistView.setAdapter(madapter);
    }

    /**
     * Sets up the barcode list view, its tap, long-tap and scroll handlers, the menu data and the
     * first/last and next buttons.
     */
    void InitList() {
        mlistView = (ListView) findViewById(R.id.listView);
        reLoadList();
        mlistView.setSelection(m_data.size() - 1);
        mlistView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        onSelect(position, view);
                    }
                });
        mlistView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                                                   View view, int n, long arg3) {
                        onSelect(n, view);
                        return false;
                    }
                });

        // Restores or drops the highlight once scrolling settles, since Select and off-screen rows
        // leave curSelView empty.
        mlistView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                // When scrolling stops (state 0) the selected row is highlighted red if it has
                // come into view, or the selection is dropped if it has scrolled out. getChildAt
                // wants the position relative to the first visible row: row 12 with row 10 first
                // visible is child 2.
                if (arg1 == 0 && curSelList >= 0) {
                    int nStart = mlistView.getFirstVisiblePosition();
                    if (curSelList >= nStart
                            && curSelList <= mlistView.getLastVisiblePosition()) {
                        if (curSelView == null) {
                            curSelView = mlistView.getChildAt(curSelList
                                    - nStart);
                            if (curSelView != null) {
                                curSelView.setBackgroundColor(0xffff0000);
                            }
                        }
                    } else {
                        if (curSelView != null) {
                            curSelView.setBackgroundColor(0x0);
                            curSelView = null;
                            curSelList = -1;
                        }
                    }

                }
            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

            }
        });
        initMenu();
        Button btLeft = (Button) findViewById(R.id.btleft);
        btLeft.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Jumps to the last row when the first is selected, and to the first row
                // otherwise.
                if (curSelList == 0) {
                    Select(m_data.size() - 1);
                } else {
                    Select(0);
                }
            }
        });
        Button btRight = (Button) findViewById(R.id.btRight);
        btRight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Without a selection, the first visible row becomes the starting point, and the
                // search for an unsent row begins with the row after it; NextSend(true) selects
                // without marking anything sent.
                if (curSelList < 0) {
                    curSelList = mlistView.getFirstVisiblePosition();
                }
                NextSend(true);
            }
        });

    }

    /**
     * Returns whether row n already has the "v--" sent prefix. When it has not and bAdd is true,
     * the prefix is added and a change counted, but this call still returns false.
     */
    boolean CheckUsed(int n, boolean bAdd) {
        boolean z = true;
        String st = (String) m_data.get(n).get("desc");
        if (!st.startsWith("v--")) {
            z = false;
            if (bAdd) {
                m_data.get(n).put("desc", "v--" + st);
                m_nsendcount++;

            }
        }
        return z;
    }

    /**
     * Two modes chosen by sc. With sc empty it reads zhao2.txt and shows it whole, with the record
     * count from its last "===" line. With sc set it reads zhao.txt once into zhaoArry and scans
     * it: bSingle gathers matching lines and returns at once a line that starts with sc, otherwise
     * up to 500 numbered lines go to the log. Returns the gathered lines, or null when none were
     * gathered.
     */
    String findText(String sc, boolean bSingle) {
        String sret = "";
        curFind = sc;
        String sFile = "";
        String sGet = null;
        // zhaoArry is reused across searches; the file is read only when there is no cache or when
        // the full zhao2.txt display is wanted.
        if (zhaoArry == null || sc.isEmpty()) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                if (sdCardDir == null) {
                    Toast.makeText(getApplicationContext(), "无权限读取sd卡",
                            Toast.LENGTH_SHORT).show();
                    return null;
                }
                if (sc.isEmpty()) {
                    sFile = "zhao2.txt";
                } else {
                    sFile = "zhao.txt";
                }
                File sdFile = new File(sdCardDir, sFile);// "/sdcard/zhao.txt"
                if (sdFile.isFile()) {
                    try {
                        FileInputStream fos = new FileInputStream(sdFile);
                        int n = fos.available();
                        if (n > 0) {
                            // The file length is taken from available(), capped at 4 MB, and the
                            // buffer is filled with one read call.
                            if (n > 4 * 1024 * 1024)
                                n = 4 * 1024 * 1024;
                            byte[] b = new byte[n];
                            fos.read(b);
                            fos.close();
                            if (sc.isEmpty()) {
                                String s = new String(b);
                                if (s.isEmpty())
                                    s = "没有变化!";
                                mtv.setText(s);
                                String send = "";
                                int t, p2, p3;
                                // The count is the bracketed text after the last line starting
                                // with "===": for "...\r\n=== [12] ..." the toast ends with "[12]"
                                // and the words for records.
                                t = s.lastIndexOf("\r\n===");
                                if (t > 0) {
                                    t += 2;
                                    p2 = s.indexOf("[", t);
                                    if (p2 > 0) {
                                        p3 = s.indexOf("]", p2);
                                        if (p3 > 0) {
                                            send += s.substring(p2, p3 + 1)
                                                    + "条记录";
                                        }
                                    }
                                }
                                Toast.makeText(getApplicationContext(),
                                        "读取库存差异文件完成！" + send,
                                        Toast.LENGTH_SHORT).show();
                                // Without a connection the screen flag is cleared once the log
                                // shows file text.
                                if (m_client == null)
                                    m_bShowScreen = false;
                            } else {
                                zhaoArry = b;
                            }

                        } else {
                            fos.close();
                            mtv.setText("无数据");
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "未找到 内置sd卡下的" + sFile + "，请先连接电脑更新库存文件",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "不能访问内置sd卡",
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Search runs only on cached stock data and with a non-empty term.
        if (zhaoArry != null && !sc.isEmpty()) {

            String s = new String(zhaoArry);
            int pa, p1, p2, pos, nfind;
            String stp;
            nfind = 0;
            String str1 = "";
            // Each hit is widened to its whole line: p1 is the \r\n before it, or -2 for a hit on
            // the first line so that p1 + 2 is 0, and p2 is the \r\n after it; a hit on a last
            // line without a trailing \r\n ends the scan.
            pos = s.indexOf(sc);
            if (!bSingle) {
                // For the listing the header starts with the file's last line, the text after its
                // final \r\n.
                pa = s.lastIndexOf("\r\n");
                if (pa > 0) {
                    str1 += s.substring(pa + 2) + "\r\n";
                }
                str1 += "查找：" + sc + "：";
            }

            while (pos >= 0) {
                p1 = -2;
                if (pos > 0) {
                    p1 = s.lastIndexOf("\r\n", pos - 1);
                    if (p1 < 0)
                        p1 = -2;
                }
                p2 = s.indexOf("\r\n", pos + 1);
                if (p2 < 0)
                    break;
                if (bSingle) {
                    s.substring(p1 + 2, pos);
                    nfind++;
                    stp = s.substring(p1 + 2, p2);
                    // A line that starts with sc wins immediately; the code-lookup button searches
                    // for a code plus tab or comma, so this is a whole-field match at the start of
                    // a line.
                    if (stp.startsWith(sc)) {
                        return stp;
                    }
                    if (sGet == null) {
                        sGet = stp;
                    } else {
                        sGet += "\n" + stp;
                    }
                    // The single-line mode stops after 99 lines with a toast saying later ones are
                    // not shown.
                    if (nfind >= 99) {
                        Toast.makeText(getApplicationContext(),
                                "数据可能大于99条，后面的未显示",
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    nfind++;
                    sret += nfind + ":" + s.substring(p1 + 2, p2 + 2);
                }
                // The listing stops at 500 lines and marks the header and the text as truncated.
                if (nfind >= 500) {
                    sret += "......";
                    str1 += " 大于";
                    break;
                }
                // The next search starts after this line's \r\n, so a line with several hits is
                // listed once.
                pos = s.indexOf(sc, p2 + 2);
            }
            if (!bSingle) {
                if (sret.isEmpty()) {
                    mtv.setText(str1 + "没找到！");
                } else {
                    mtv.setText(str1 + nfind + "条记录\r\n" + sret);
                }
                Toast.makeText(getApplicationContext(), "查找完成！",
                        Toast.LENGTH_SHORT).show();
                if (m_client == null)
                    m_bShowScreen = false;
            }
        }
        return sGet;
    }

    /**
     * Same file handling as the empty-sc path of findText, but always on zhao2.txt and read fresh
     * on each call without a cache; with a term it lists up to 500 matching lines. sGet is never
     * assigned, so every path returns null.
     */
    String findText2(String sc, boolean bSingle) {
        String sFile = "";
        byte zhaoArry2[] = null;
        String sGet = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            if (sdCardDir == null) {
                Toast.makeText(getApplicationContext(), "无权限读取sd卡",
                        Toast.LENGTH_SHORT).show();
                return null;
            }

            // Only the difference file is read here.
            sFile = "zhao2.txt";

            File sdFile = new File(sdCardDir, sFile);// "/sdcard/zhao2.txt"
            if (sdFile.isFile()) {
                try {
                    FileInputStream fos = new FileInputStream(sdFile);
                    int n = fos.available();
                    if (n > 0) {
                        if (n > 4 * 1024 * 1024)
                            n = 4 * 1024 * 1024;
                        byte[] b = new byte[n];
                        fos.read(b);
                        fos.close();
                        if (sc.isEmpty()) {
                            String s = new String(b);
                            if (s.isEmpty())
                                s = "没有变化!";
                            mtv.setText(s);
                            String send = "";
                            int t, p2, p3;
                            t = s.lastIndexOf("\r\n===");
                            if (t > 0) {
                                t += 2;
                                p2 = s.indexOf("[", t);
                                if (p2 > 0) {
                                    p3 = s.indexOf("]", p2);
                                    if (p3 > 0) {
                                        send += s.substring(p2, p3 + 1) + "条记录";
                                    }
                                }
                            }
                            Toast.makeText(getApplicationContext(),
                                    "已显示所有数据差异！总共 " + send + " 条",
                                    Toast.LENGTH_SHORT).show();
                            if (m_client == null)
                                m_bShowScreen = false;
                        } else {
                            zhaoArry2 = b;
                        }

                    } else {
                        fos.close();
                        mtv.setText("无数据");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        "未找到 内置sd卡下的" + sFile + "，请先连接电脑更新库存文件",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "不能访问内置sd卡",
                    Toast.LENGTH_SHORT).show();
        }

        // The listing mirrors findText's non-single mode, including the last-line header and the
        // 500-line cap.
        if (zhaoArry2 != null && !sc.isEmpty()) {

            String s = new String(zhaoArry2);
            int pa, p1, p2, pos, nfind;
            nfind = 0;
            String str1 = "";
            pos = s.indexOf(sc);

            pa = s.lastIndexOf("\r\n");
            if (pa > 0) {
                str1 += s.substring(pa + 2) + "\r\n";
            }
            str1 += "查找：" + sc + "：";

            String sret = "";
            while (pos >= 0) {
                p1 = -2;
                if (pos > 0) {
                    p1 = s.lastIndexOf("\r\n", pos - 1);
                    if (p1 < 0)
                        p1 = -2;
                }
                p2 = s.indexOf("\r\n", pos + 1);
                if (p2 < 0)
                    break;
                nfind++;
                sret += nfind + ":" + s.substring(p1 + 2, p2 + 2);
                if (nfind >= 500) {
                    sret += "......";
                    str1 += " 大于";
                    break;
                }
                pos = s.indexOf(sc, p2 + 2);
            }

            if (sret.isEmpty()) {
                mtv.setText(str1 + "没找到差记录！");
            } else {
                mtv.setText(str1 + nfind + "条差异记录\r\n" + sret);
            }
            Toast.makeText(getApplicationContext(), "查找差异完成！",
                    Toast.LENGTH_SHORT).show();
        }

        return sGet;
    }

    /**
     * CLEAR_TOP reuses an existing scanner instance. The result comes back under
     * SCANNING_REQUEST_CODE.
     */
    void showScane() {
        // The scanner activity is opened by class name, and its result comes back in
        // onActivityResult.
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, com.example.nnviewer.MipcaActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNING_REQUEST_CODE);
    }

    /**
     * Scans m_data for the row whose idc string equals idc, since idc is stored as text, and
     * selects the first match; while msreg is empty only the first three rows are searched.
     */
    void SelectToIdc(int idc) {
        int n = m_data.size();
        if (msreg.isEmpty() && n > 3)
            n = 3;
        String sr = String.valueOf(idc);
        for (int i = 0; i < n; i++) {
            if (sr.equals((String) m_data.get(i).get("idc"))) {
                Select(i);
                break;
            }
        }
    }

    /**
     * Searches desc from the current row to the end, then wraps to the start. A match anywhere in
     * desc counts, its first character included.
     */
    boolean SelectToDesc(String dec) {
        int n = m_data.size();
        // A negative selection starts at row 0, in which case the wraparound loop has nothing to
        // do.
        int nstart = curSelList;
        if (nstart < 0)
            nstart = 0;
        for (int i = nstart; i < n; i++) {
            if (((String) m_data.get(i).get("desc")).indexOf(dec) >= 0) {
                Select(i);
                return true;
            }
        }
        for (int i = 0; i < nstart; i++) {
            if (((String) m_data.get(i).get("desc")).indexOf(dec) >= 0) {
                Select(i);
                return true;
            }
        }
        return false;

    }

    /**
     * Returns the existing idc for sCode, or 0 when it is not in m_findtxt. On a hit it selects
     * that row and shows a dialog offering a rescan or editing the count.
     */
    int checkFind(final String sCode) {
        int n = 0;
        Integer fd = m_findtxt.get(sCode);
        if (fd != null) {
            SelectToIdc(fd);
            n = fd;
            new AlertDialog.Builder(thisId)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle("系统提示")
                    .setMessage(sCode + " 已经存在，\r\n编号：" + fd)
                    .setPositiveButton("重新扫描",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    showScane();
                                }
                            })
                    .setNeutralButton("修改数量",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    onAddCode(sCode, false);
                                }
                            }).setNegativeButton("关闭", null).show();
        }
        return n;
    }

    /**
     * True only for one or more ASCII digits; matches() must consume the whole string and + needs
     * at least one digit, so an empty string gives false.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Hides the soft keyboard for the window of the view that has focus.
     */
    public void HideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
    }

    // 添加或修改条码
    void onAddCode(String object, final boolean bAdd) {
        // One dialog serves several modes: bAdd with a scanned code (code locked, rescan after
        // saving), bAdd with no code (blank add), and editing the selected row's count and
        // description. A digit-only code goes into the code field, anything else into the
        // description field.
        AlertDialog at = null;

        // A duplicate scanned code stops here, before the dialog is built; checkFind has already
        // shown its own dialog for it.
        if (bAdd && object != null && !object.isEmpty()) {
            if (bAdd && checkFind(object) != 0) {
                curFind = object;
                return;
            }
            // While unregistered, adding stops at three rows.
            if (msreg.isEmpty() && m_data.size() >= 3) {
                Toast.makeText(getApplicationContext(), "未注册只能添加3条记录！",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.edit, null);
        final EditText e1 = (EditText) layout.findViewById(R.id.txt_1);
        final EditText e2 = (EditText) layout.findViewById(R.id.txt_2);
        final EditText e3 = (EditText) layout.findViewById(R.id.txt_3);

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        Button b3 = (Button) layout.findViewById(R.id.edit_scan);

        if (object != null && !object.isEmpty()) {
            if (isNumeric(object)) {
                e3.setText(object);
            } else {
                e2.setText(object);
            }
        }
        // In add mode with a code, TYPE_NULL keeps the code field from taking typed input.
        if (bAdd) {
            if (object != null && !object.isEmpty()) {
                ad.setTitle("编辑条形码信息");
                e3.setInputType(InputType.TYPE_NULL);
            } else {
                ad.setTitle("添加条形码信息");
                e3.setInputType(InputType.TYPE_CLASS_NUMBER);
                // A blank add prefills the description with the last search when that search was
                // not a number.
                if (!isNumeric(curFind))
                    e2.setText(curFind);
            }
            ad.setCancelable(false);
        } else if (object != null && !object.isEmpty()) {
            ad.setTitle("修改条形码信息");
            b3.setVisibility(View.GONE);
            // Edit mode reads the row at curSelList, so it needs a valid selection; btEdit checks
            // for one, and checkFind selects the row before offering edit.
            HashMap<String, Object> item = m_data.get(curSelList);
            e1.setText((String) item.get("count"));
            e2.setText((String) item.get("desc"));
            e3.setInputType(InputType.TYPE_NULL);
            TextView tv1 = (TextView) layout.findViewById(R.id.info_1);
            tv1.setText("数量:原=" + item.get("count"));
        } else {
            ad.setTitle("搜索相关信息");
            e3.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // The positive button's label depends on bAdd, and its handler follows the same split.
        ad.setPositiveButton(bAdd ? "确定添加" : "确定修改",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, final int arg1) {
                        // A count is required, then a non-empty code; either failure shows a toast
                        // and leaves the list unchanged.
                        String sc = e3.getText().toString().trim();
                        String sc1 = e1.getText().toString();
                        if (sc1.isEmpty()) {
                            Toast.makeText(getApplicationContext(), "没有设置数量，不保存",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (sc.isEmpty()) {
                                Toast.makeText(getApplicationContext(),
                                        "不能添加空条码", Toast.LENGTH_SHORT).show();
                            } else {
                                // A code typed into the blank add dialog is checked for duplicates
                                // again, since it was not known when the dialog opened.
                                if ((bAdd) && checkFind(sc) != 0) {
                                    curFind = object;
                                    return;
                                }
                                if (bAdd) {
                                    if (msreg.isEmpty() && m_data.size() >= 3) {
                                        Toast.makeText(getApplicationContext(),
                                                "未注册只能添加3条记录",
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // A new row takes the current m_listId as its idc and
                                    // increments it (7 gives idc "7" and leaves 8), is indexed in
                                    // m_findtxt, appended to tiaoma.txt at once and scrolled into
                                    // view.
                                    HashMap<String, Object> item = new HashMap<String, Object>();
                                    item.put("idc",
                                            String.valueOf((++m_listId - 1)));
                                    item.put("name", sc);
                                    item.put("count", e1.getText().toString());
                                    item.put("desc", e2.getText().toString());
                                    m_data.add(item);
                                    m_findtxt.put(sc, m_listId - 1);
                                    appendToFile(String.valueOf(m_listId - 1),
                                            sc, e1.getText().toString(), e2
                                                    .getText().toString());
                                    madapter.notifyDataSetChanged();
                                    mlistView.invalidate();
                                    mlistView.setSelection(m_data.size() - 1);
                                } else {
                                    // In edit mode the code must equal the original, so the row's
                                    // m_findtxt key stays correct.
                                    if (!object.equals(sc)) {
                                        Toast.makeText(getApplicationContext(),
                                                "不能修改条形码号", Toast.LENGTH_SHORT)
                                                .show();
                                        return;
                                    }
                                    HashMap<String, Object> item = m_data
                                            .get(curSelList);
                                    item.put("count", e1.getText().toString());
                                    item.put("desc", e2.getText().toString());
                                    madapter.notifyDataSetChanged();
                                    mlistView.invalidate();
                                    // Edits stay in memory only; counting them makes the back key
                                    // offer saveToFile.
                                    m_nsendcount++;
                                    Toast.makeText(getApplicationContext(),
                                            "已修改，请按【返回】键\r\n保存到文件！",
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                            // After a scanned code, the scanner reopens for the next one unless a
                            // check above returned early.
                            if (bAdd && object != null && !object.isEmpty()) {
                                showScane();
                            }
                        }
                    }
                });
        ad.setNegativeButton("取消", null);
        // Searches without saving: a code is looked up in m_findtxt, otherwise the description is
        // searched from the current row with wraparound; as a standard dialog button it also
        // closes the dialog.
        ad.setNeutralButton("列表中查找", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, final int arg1) {
                String sc = e3.getText().toString().trim();
                String sc2 = e2.getText().toString().trim();
                if (sc.isEmpty() && sc2.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "没有输入要查找的内容",
                            Toast.LENGTH_SHORT).show();
                } else if (sc.isEmpty()) {
                    if (!SelectToDesc(sc2)) {
                        Toast.makeText(getApplicationContext(),
                                "没有与说明" + sc2 + "相关记录", Toast.LENGTH_SHORT)
                                .show();
                    }

                } else {
                    curFind = sc;
                    Integer idc = m_findtxt.get(sc);
                    if (idc == null) {
                        Toast.makeText(getApplicationContext(),
                                "没有与条码" + sc + "相关记录", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        SelectToIdc(idc);
                    }

                }
            }
        });
        ad.setView(layout);
        ad.setIcon(R.drawable.sym_keyboard_search);
        at = ad.create();
        at.show();
        // The scan button is wired after show(), and the listener captures att because at was
        // reassigned and cannot be captured itself.
        final AlertDialog att = at;
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScane();
                att.dismiss();
            }
        });

        // Picker list shown when a stock lookup returns several lines; tapping one copies its
        // code, count and description into the fields and hides the list.
        final ListView lsel = (ListView) layout.findViewById(R.id.listView);
        final List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        final SimpleAdapter sadapter = new SimpleAdapter(this, data,
                R.layout.item2,
                new String[]{"idc", "name", "count", "desc"}, new int[]{
                R.id.id, R.id.name, R.id.phone, R.id.amount});
        lsel.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                lsel.setVisibility(View.GONE);
                e3.setText((String) data.get(arg2).get("name"));
                e1.setText((String) data.get(arg2).get("count"));
                e2.setText((String) data.get(arg2).get("desc"));

            }
        });

        Button b1 = (Button) layout.findViewById(R.id.edit_find);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s, sf;
                String st;
                int pos, pos1;
                sf = e3.getText().toString().trim();
                if (sf.isEmpty()) {

                }
                // Looks the code up in zhao.txt as a tab-ended field, then as a comma-ended one.
                // Searching "123" when only "99123\tWidget\t5\tx" holds it returns that line: the
                // code field becomes 99123, a toast reports a code ending in 123, and the
                // description and count fields get "Widget" and "5".
                s = findText(sf + "\t", true);
                if (s == null)
                    s = findText(sf + ",", true);
                if (s == null) {
                    Toast.makeText(getApplicationContext(), "库存中无条码" + sf,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Lines are read as code, description and count separated by tabs; the code
                    // field is replaced only when the found code differs from the typed one.
                    pos = s.indexOf("\t");
                    if (pos > 0) {
                        st = s.substring(0, pos);
                        if (!st.equals(sf)) {
                            e3.setText(st);
                            // Several lines mean several codes ending in the term; only lines with
                            // at least three tab fields enter the picker, numbered from 1.
                            if (s.indexOf("\n") > 0) {
                                String[] sa = s.split("\n");
                                int n = sa.length;
                                String[] sa1;
                                data.clear();
                                for (int i = 0; i < n; i++) {
                                    sa1 = sa[i].split("\t");
                                    if (sa1.length >= 3) {
                                        HashMap<String, Object> item = new HashMap<String, Object>();
                                        item.put("idc", String.valueOf((i + 1)));
                                        item.put("name", sa1[0]);
                                        item.put("count", sa1[2]);
                                        item.put("desc", sa1[1]);
                                        data.add(item);
                                    }
                                }
                                lsel.setAdapter(sadapter);
                                lsel.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "找到 " + sf + "结尾的条码",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The description and count come from the first returned line, even when
                        // the picker is shown.
                        pos1 = s.indexOf("\t", pos + 1);
                        if (pos1 > 0) {
                            e2.setText(s.substring(pos + 1, pos1));
                            int pos2 = s.indexOf("\t", pos1 + 1);
                            if (pos2 > 0) {
                                e1.setText(s.substring(pos1 + 1, pos2));
                            }
                        }
                    }
                }
            }
        });
    }

    // 信息
    void onFileInfo() {
        // Search dialog for zhao.txt, prefilled with curFind; a non-empty term becomes lastFind,
        // which the second find button later repeats against zhao2.txt.
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.find, null);
        final TextView e1 = (TextView) layout.findViewById(R.id.userreg);
        final EditText e2 = (EditText) layout.findViewById(R.id.txt_ip2);
        Button b2 = (Button) layout.findViewById(R.id.button3);
        e2.setText(curFind);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        e1.setText("输入要查找的信息：");
        e2.setInputType(InputType.TYPE_CLASS_TEXT);
        ad.setIcon(R.drawable.ic_launcher);
        ad.setTitle("搜索文件zhao.txt内容");

        // The search runs only for a non-empty term; an empty one closes the dialog without
        // effect.
        ad.setPositiveButton("开始查找", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, final int arg1) {
                String sc;
                sc = e2.getText().toString().trim();
                if (!sc.isEmpty()) {
                    lastFind = sc;
                    findText(sc, false);
                }
            }
        });
        ad.setNegativeButton("取消", null);
        ad.setView(layout);
        ad.setIcon(R.drawable.sym_keyboard_search);
        final AlertDialog at = ad.create();
        at.show();
        // The scan button closes this dialog and opens the scanner, whose result is searched by
        // onActivityResult when the log is shown.
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScane();
                at.dismiss();
            }
        });

    }

    /**
     * With a terminator repeated at least once, returns the name, the terminator repeated, and the
     * count in one string. For name "A1", count "5" and m_bSeporate 0x10, the result is "A1\n5".
     * Otherwise it alternates between name and count on each call for the same row.
     */
    String getSendText(int n) {
        // Both forms read the row at curSelList; n only decides whether the name/count alternation
        // restarts.
        String s;
        if (m_bSeporate > 0x0f) {
            m_nItem = 0;
            s = (String) m_data.get(curSelList).get("name");

            String sa = String.valueOf((char) m_arryKey[m_bSeporate & 0x0f]);
            int nrep = (m_bSeporate >> 4) & 0x0f;
            while (nrep > 0) {
                s += sa;
                nrep--;
            }
            s += m_data.get(curSelList).get("count");
            return s;
        }
        // Changing rows restarts at the name: selecting row 3 after row 2 resets m_nItem, so the
        // first call gives the name and the second the count.
        if (m_nLastSend != n) {
            m_nItem = 0;
            m_nLastSend = n;
        }
        if (m_nItem == 0) {
            s = (String) m_data.get(curSelList).get("name");
            m_nItem = 1;
        } else {
            s = (String) m_data.get(curSelList).get("count");
            m_nItem = 0;
        }
        return s;
    }

    /**
     * Clears the previous row's highlight, selects the tapped row and colours it green if already
     * sent or red if not; an unsent row's first send text goes into etsend.
     */
    void onSelect(int n, View v) {
        if (curSelView != null) {
            curSelView.setBackgroundColor(0x0);
        }
        curSelList = n;
        curSelView = v;
        boolean bUsed = CheckUsed(curSelList, false);
        curSelView.setBackgroundColor(bUsed ? 0xff00ff00 : 0xffff0000);
        if (!bUsed) {
            String s = getSendText(curSelList);
            etsend.setText(s);
        }
    }

    /**
     * When not only selecting and the count half is pending (m_nItem 1), returns the count for the
     * same row. Otherwise it marks the current row sent unless bSelectOnly, clears its highlight
     * and walks forward to the next row without the "v--" prefix, selecting it and returning its
     * first text. Returns "" when no later unsent row exists, and curSelList then stays on the
     * last row checked.
     */
    String NextSend(boolean bSelectOnly) {
        String s;
        if (bSelectOnly || m_nItem <= 0 || curSelList < 0) {
            if (curSelList < 0) {
                curSelList = -1;
            } else {
                if (!bSelectOnly) {
                    CheckUsed(curSelList, true);
                }
            }

            // The adapter is notified so the new "v--" prefix shows in the row that was just sent.
            if (curSelView != null) {
                curSelView.setBackgroundColor(0x0);
                madapter.notifyDataSetChanged();
                curSelView.invalidate();
                curSelView = null;
            }

            s = "";
            int nSize = m_data.size();
            // The walk starts with the row after the current one, or with row 0 when nothing is
            // selected.
            while (curSelList < nSize - 1) {

                curSelList++;
                if (!CheckUsed(curSelList, false)) {

                    Select(curSelList);
                    s = getSendText(curSelList);
                    break;
                }
            }
            if (curSelList > nSize - 1) {
                curSelList = -1;
            }

        } else {
            // Second half of a row: getSendText returns the count and resets m_nItem, so the next
            // call advances.
            s = getSendText(curSelList);
        }
        return s;
    }

    /**
     * Sets the selection and highlights the row red when it is on screen. Off-screen rows are
     * scrolled to but not highlighted here; the scroll listener highlights them once scrolling
     * settles.
     */
    void Select(int n) {
        curSelList = n;
        int nSize = m_data.size();
        int nLast = mlistView.getLastVisiblePosition();
        int nStart = mlistView.getFirstVisiblePosition();
        int nTo;
        if (curSelView != null) {
            curSelView.setBackgroundColor(0x0);
            curSelView = null;
        }

        // getChildAt takes an index counted from the first visible row.
        if (n >= nStart && n <= nLast) {
            curSelView = mlistView.getChildAt(n - nStart);
            if (curSelView != null) {
                curSelView.setBackgroundColor(0xffff0000);
            }
        } else {
            nTo = n;
            nSize = m_data.size();
            // Under 20 rows below, it scrolls past the target by one screen less two rows so the
            // target ends near the top: rows 10 to 19 visible and n 25 gives 19 - 10 + 25 - 1 =
            // 33, capped at the last row.
            if ((n > nLast) && (n - nLast) < 20) {

                nTo = nLast - nStart + n - 1;
                if (nTo > (nSize - 1)) {
                    nTo = (nSize - 1);
                }
                mlistView.smoothScrollToPosition(nTo);
            } else if ((n < nStart) && (nStart - n) < 20) {
                nTo = n - 1;

                if (nTo < 0) {
                    nTo = 0;
                }
                mlistView.smoothScrollToPosition(nTo);
            } else {
                // Far jumps first set the position beside the target without animation, then
                // smooth-scroll the last step.
                if (nTo > 0) {
                    mlistView.setSelection(nTo - 1);
                    mlistView.smoothScrollToPosition(nTo);
                } else {
                    mlistView.setSelection(nTo + 1);
                    mlistView.smoothScrollToPosition(nTo);
                }
            }

        }
    }

    /**
     * Returns the external storage root when mounted, or null otherwise or when the root cannot be
     * obtained.
     */
    File getRecPath() {

        File sdCardDir = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            sdCardDir = Environment.getExternalStorageDirectory();
            if (sdCardDir == null) {
                etsend.setText("无权限读取sd卡");
            }
        }
        return sdCardDir;
    }

    /**
     * Parses tiaoma.txt into m_data: one row per \r\n line with tab-separated idc, name and
     * optional count and description. Lines with fewer than two fields or a non-numeric idc are
     * skipped. "7\t6901234\t3" gives idc 7, name 6901234, count 3, an empty description, and lifts
     * m_listId to at least 8.
     */
    void loadFromFile() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            FileInputStream fos;
            File sdCardDir = Environment.getExternalStorageDirectory();
            if (sdCardDir == null) {
                etsend.setText("无权限读取sd卡");
                return;
            }
            File sdFile = new File(sdCardDir, "tiaoma.txt");
            try {
                fos = new FileInputStream(sdFile);
                int n = fos.available();
                if (n > 0) {
                    // Reads at most 8 MB with one read call.
                    if (n > 8 * 1024 * 1024)
                        n = 8 * 1024 * 1024;
                    byte[] b = new byte[n];
                    fos.read(b);
                    String s = new String(b);
                    String[] sline = s.split("\r\n");
                    n = sline.length;
                    // While unregistered only the first three lines are looked at, counted before
                    // the skips.
                    if (msreg.isEmpty() && n > 3)
                        n = 3;
                    for (int i = 0; i < n; i++) {
                        String[] sr = sline[i].split("\t");
                        if (sr.length >= 2) {
                            int id;
                            try {
                                id = Integer.parseInt(sr[0]);
                            } catch (NumberFormatException e) {
                                continue;
                            }

                            // Keeps m_listId above every loaded id so new rows get fresh ids.
                            if (m_listId < (id + 1)) {
                                m_listId = id + 1;
                            }

                            HashMap<String, Object> item = new HashMap<String, Object>();
                            item.put("idc", String.valueOf(id));
                            item.put("name", sr[1]);
                            // Missing trailing fields become empty strings so later code can read
                            // them as strings.
                            item.put("count", sr.length > 2 ? sr[2] : "");
                            item.put("desc", sr.length > 3 ? sr[3] : "");
                            m_data.add(item);
                            // When a name appears twice both rows are kept, and m_findtxt points
                            // at the later one.
                            m_findtxt.put(sr[1], id);
                        }
                    }
                }
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The list count label is updated whether or not the file could be read, and loading
        // counts as no unsaved changes.
        TextView tr = (TextView) findViewById(R.id.lcount);
        tr.setText("条形码(" + m_data.size() + ")");
        m_nsendcount = 0;
    }

    /**
     * Rewrites tiaoma.txt from m_data in the same tab-separated, \r\n-ended format that
     * loadFromFile reads; while unregistered only the first three rows are written.
     */
    void saveToFile() {

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            FileOutputStream fos;
            File sdCardDir = Environment.getExternalStorageDirectory();

            File sdFile = new File(sdCardDir, "tiaoma.txt");
            try {
                fos = new FileOutputStream(sdFile);
                String s;
                int n = m_data.size();
                String str = "";
                if (msreg.isEmpty() && n > 3)
                    n = 3;

                for (int i = 0; i < n; i++) {
                    HashMap<String, Object> obj = m_data.get(i);

                    s = (String) obj.get("idc");
                    s += "\t";
                    s += obj.get("name");
                    s += "\t";
                    s += obj.get("count");
                    s += "\t";
                    s += obj.get("desc");
                    s += "\r\n";
                    str += s;
                    // The text built so far is written whenever it passes 10 KB, so the string
                    // does not grow with the whole list.
                    if (str.length() > 10 * 1024) {
                        fos.write(str.getBytes());
                        str = "";
                    }
                }
                fos.write(str.getBytes());
                fos.close();
                m_nsendcount = 0;
                Toast.makeText(getApplicationContext(), "所有列表 已保存到文件",
                        Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(this, "没有SD卡不能保存", Toast.LENGTH_LONG).show();
        }
        TextView tr = (TextView) findViewById(R.id.lcount);
        tr.setText("条形码(" + m_data.size() + ")");
    }

    /**
     * True when the path exists; any exception from the check counts as absent.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Appends one row to tiaoma.txt, creating the file when it is missing. It runs right after a
     * row is added, so the size check sees the new row: while unregistered only rows one to three
     * are written.
     */
    void appendToFile(String str1, String str2, String str3, String str4) {
        if (!msreg.isEmpty() || m_data.size() <= 3) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String s = str1;
                s += "\t";
                s += str2;
                s += "\t";
                s += str3;
                s += "\t";
                s += str4;
                s += "\r\n";

                File sdCardDir = Environment.getExternalStorageDirectory();
                String sPath;
                try {
                    sPath = sdCardDir.getCanonicalPath();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return;
                }
                sPath += "/tiaoma.txt";
                // An existing file is opened in append mode; a new file is created with just this
                // row and no toast.
                if (fileIsExists(sPath)) {
                    FileWriter writer;
                    try {
                        writer = new FileWriter(sPath, true);
                        writer.write(s);
                        writer.close();
                        Toast.makeText(getApplicationContext(),
                                str1 + " 已保存到文件", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    File sdFile = new File(sdCardDir, "tiaoma.txt");

                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(sdFile);
                        fos.write(s.getBytes());
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Toast.makeText(this, "没有SD卡不能保存", Toast.LENGTH_LONG).show();
            }
            TextView tr = (TextView) findViewById(R.id.lcount);
            tr.setText("条形码(" + m_data.size() + ")");
        }
    }

    /**
     * True exactly while the in-activity keyboard exists, that is while it is shown.
     */
    boolean showHideKeyed() {
        return (gkbd != null);
    }

    /**
     * Converts dp to pixels, rounding to nearest: 13 dp at density 1.5 is 19.5, plus 0.5 gives 20.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Original height of the log view, remembered the first time the keyboard shrinks it to 200 dp
     * and restored when it closes.
     */
    int mtvheight = 0;

    /**
     * Creating or dropping gkbd is the shown or hidden state that showHideKeyed reports; a pending
     * Ctrl from the keyboard is cleared either way.
     */
    void showHideKey(boolean bShow) {
        mbctrlClick = false;
        if (bShow) {
            if (gkbd == null) {
                gkbd = new KeyboardUtil(R.id.keyboard_view, thisId, thisId,
                        listener);// 实例化
                gkbd.showKeyboard();
            }
            showHideListed();
            // The height is captured only once, so repeated shows do not store the shrunken
            // height.
            if (mtvheight <= 0) {
                mtvheight = mtv.getHeight();
            }
            int hnew = dip2px(this, 200);
            mtv.getLayoutParams().height = hnew;
        } else {
            if (gkbd != null) {
                gkbd.hideKeyboard();
                gkbd = null;
                showHideListed();
            }
            if (mtvheight > 0)
                mtv.getLayoutParams().height = mtvheight;
        }
    }

    /**
     * A tap on the image opens the keyboard through onInput(false), but not while the full-screen
     * view is open.
     */
    public void onImgClick() {
        if (fullDlg == null) {
            onInput(false);
        }
    }

    /**
     * Does nothing while the log is hidden. Otherwise bInput true hides the keyboard and false
     * shows it with an empty text box, and both only while remote input is granted.
     */
    void onInput(boolean bInput) {
        if (showHideListed()) {

        } else {
            if (bInput) {
                if (m_bctrl) {
                    if (showHideKeyed()) {
                        showHideKey(false);
                    }
                }
            } else if (m_bctrl) {
                if (!showHideKeyed()) {
                    showHideKey(true);
                    etsend.setText("");
                }
            }
        }
    }

    /**
     * Stores the tab only when it changes, sets the title, sets indicator alpha to 1 for the
     * active tab and 0 for the others, and shows the layouts for that tab. Values outside 1 to 4
     * are stored in mstate but change no layout or indicator.
     */
    private void showState(int st) {
        if (mstate != st) {
            SharedPreferences mySharedPreferences = getSharedPreferences(
                    "NNClient", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putInt("sel", st);
            editor.commit();
        }
        TextView tvt = (TextView) findViewById(R.id.hello);
        // Tabs 1 and 2 use one title string, tabs 3 and 4 the other; tab 2 also hides the title
        // bar.
        if (st < 3) {
            tvt.setText(R.string.hello_world);
        } else {
            tvt.setText(R.string.hello_2);
        }
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.ll_title);
        if (rl != null) {
            if (st == 2) {
                rl.setVisibility(View.GONE);
            } else {
                rl.setVisibility(View.VISIBLE);
            }
        }

        ChangeColorIconWithTextView v1 = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_one);
        ChangeColorIconWithTextView v2 = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_two);
        ChangeColorIconWithTextView v3 = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_three);
        ChangeColorIconWithTextView v4 = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_four);
        if (st == 1) {
            v1.setIconAlpha(1.0f);
            v2.setIconAlpha(0.0f);
            v3.setIconAlpha(0.0f);
            v4.setIconAlpha(0.0f);
        } else if (st == 2) {
            v2.setIconAlpha(1.0f);
            v1.setIconAlpha(0.0f);
            v3.setIconAlpha(0.0f);
            v4.setIconAlpha(0.0f);
        } else if (st == 3) {
            v3.setIconAlpha(1.0f);
            v2.setIconAlpha(0.0f);
            v1.setIconAlpha(0.0f);
            v4.setIconAlpha(0.0f);
        } else if (st == 4) {
            v4.setIconAlpha(1.0f);
            v2.setIconAlpha(0.0f);
            v3.setIconAlpha(0.0f);
            v1.setIconAlpha(0.0f);
        }

        mstate = st;
        if (mstate == 1) {
            LinearLayout head1 = (LinearLayout) findViewById(R.id.ll_scan);
            head1.setVisibility(View.GONE);
            LinearLayout head2 = (LinearLayout) findViewById(R.id.ll_find);
            head2.setVisibility(View.GONE);
            LinearLayout head3 = (LinearLayout) findViewById(R.id.remote);
            head3.setVisibility(View.GONE);
            LinearLayout tb1 = (LinearLayout) findViewById(R.id.ll_set);
            tb1.setVisibility(View.VISIBLE);
            LinearLayout tb2 = (LinearLayout) findViewById(R.id.scanlist);
            tb2.setVisibility(View.GONE);
            mtv.setVisibility(View.GONE);
        } else if (mstate == 2) {
            LinearLayout head1 = (LinearLayout) findViewById(R.id.ll_scan);
            head1.setVisibility(View.GONE);
            LinearLayout head2 = (LinearLayout) findViewById(R.id.ll_find);
            head2.setVisibility(View.GONE);
            LinearLayout head3 = (LinearLayout) findViewById(R.id.remote);
            head3.setVisibility(View.VISIBLE);
            LinearLayout tb1 = (LinearLayout) findViewById(R.id.ll_set);
            tb1.setVisibility(View.GONE);
            LinearLayout tb2 = (LinearLayout) findViewById(R.id.scanlist);
            tb2.setVisibility(View.GONE);
            mtv.setVisibility(View.VISIBLE);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The remote view takes a third of the screen height: 1920 px gives 640.
            int h = metrics.heightPixels / 3;
            LinearLayout.LayoutParams linearp = (LinearLayout.LayoutParams) img
                    .getLayoutParams();
            linearp.height = h;
            img.setLayoutParams(linearp);

        } else if (mstate == 3) {
            LinearLayout head3 = (LinearLayout) findViewById(R.id.remote);
            LinearLayout tb2 = (LinearLayout) findViewById(R.id.scanlist);
            tb2.setVisibility(View.GONE);
            mtv.setVisibility(View.VISIBLE);
            head3.setVisibility(View.GONE);

            LinearLayout head1 = (LinearLayout) findViewById(R.id.ll_scan);
            head1.setVisibility(View.GONE);
            LinearLayout head2 = (LinearLayout) findViewById(R.id.ll_find);
            head2.setVisibility(View.VISIBLE);
            LinearLayout tb1 = (LinearLayout) findViewById(R.id.ll_set);
            tb1.setVisibility(View.GONE);
        } else if (mstate == 4) {
            LinearLayout head3 = (LinearLayout) findViewById(R.id.remote);
            LinearLayout tb2 = (LinearLayout) findViewById(R.id.scanlist);
            tb2.setVisibility(View.VISIBLE);
            mtv.setVisibility(View.GONE);
            head3.setVisibility(View.GONE);

            LinearLayout head1 = (LinearLayout) findViewById(R.id.ll_scan);
            head1.setVisibility(View.VISIBLE);
            LinearLayout head2 = (LinearLayout) findViewById(R.id.ll_find);
            head2.setVisibility(View.GONE);
            LinearLayout tb1 = (LinearLayout) findViewById(R.id.ll_set);
            tb1.setVisibility(View.GONE);
        }
    }

    void enableSend2(boolean b) {

    }

    /**
     * True when the log view is not visible; this is how the code tells list mode from log mode.
     */
    private boolean showHideListed() {
        return mtv.getVisibility() != View.VISIBLE;
    }

    /**
     * Uses available() as the size; a missing file is created empty and reported as size 0.
     */
    private static long getFileSize(File file) throws Exception {
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } else {
            file.createNewFile();
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    /**
     * Path of the file being uploaded; it is emptied when the native reader gives back 4 bytes or
     * fewer.
     */
    String m_sFile = "";

    /**
     * Starts an upload: the zero-terminated path goes into a 5000-byte buffer, setFrame4 with a
     * null bitmap returns how many bytes of that buffer to send, 0 meaning the file could not be
     * read. Later chunks are sent from checkSend as the peer acknowledges.
     */
    void UploadFile(String s) {
        // An upload already in progress keeps its dialog, and the new request is ignored.
        if (mProgress != null) {
            return;
        }
        m_sFile = s;
        int ret = 0;
        byte[] bs = new byte[5 * 1000];
        byte[] bs1 = s.getBytes();
        System.arraycopy(bs1, 0, bs, 0, bs1.length);
        bs[bs1.length] = 0;
        // The buffer's size is passed as the length.
        ret = setFrame4(bs, null, 5 * 1000);
        if (ret == 0) {
            Toast.makeText(getApplicationContext(), "文件读取失败",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Progress counts ret - 4 for each packet, so the 4 bytes ahead of the payload are not
            // counted.
            sendCur += ret - 4;
            sendData(bs, ret);
            mProgress = new ProgressDialog(MainActivity.this);
            mProgress.setIcon(R.drawable.ic_launcher);
            mProgress.setTitle("上传条码文件");
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setCancelable(false);
            mProgress.setMax((int) sendAll);
            mProgress.setProgress((int) sendCur);
            mProgress.show();
        }

    }

    /**
     * Needs a connection and a non-empty tiaoma.txt; sendAll and sendCur must be set before
     * UploadFile, which sizes the progress bar from them.
     */
    void StartUploadFile() {
        if (m_client == null) {
            Toast.makeText(getApplicationContext(), "请先连接电脑",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            File sdFile = new File(sdCardDir, "tiaoma.txt");// "/sdcard/tiaoma.txt"
            if (sdFile.isFile()) {
                long nSize = 0;
                try {
                    nSize = getFileSize(sdFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (nSize > 0) {
                    // The progress maximum is the file size cast to int.
                    sendAll = nSize;
                    sendCur = 0;
                    String s = sdFile.getAbsolutePath();
                    UploadFile(s);
                } else {
                    Toast.makeText(getApplicationContext(), "文件为空",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "没有要上传的文件",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Continues an upload on each acknowledgement. Only the sequence byte matching
     * m_sendBuf.m_bSeq counts. If the queue lacks room for 10 KB it is cleared; otherwise, while
     * the progress dialog exists and a path is set, setFrame4 produces the next chunk of up to 10
     * KB and it is queued.
     */
    void checkSend(byte bSeq) {
        if (m_sendBuf.m_bSeq != bSeq) {
            return;
        }
        // The room check comes first, so a full queue is emptied and this acknowledgement sends
        // nothing.
        if (!m_sendBuf.checkBuf(10 * 1024)) {
            m_sendBuf.clear();
        } else if (mProgress != null) {
            if (!m_sFile.isEmpty()) {
                byte[] bs = new byte[10 * 1024];
                byte[] bs1 = m_sFile.getBytes();
                int ret;
                System.arraycopy(bs1, 0, bs, 0, bs1.length);
                bs[bs1.length] = 0;
                ret = setFrame4(bs, null, 10 * 1024);
                // A positive result is sent even when it is the last, header-only packet.
                if (ret > 0) {
                    sendCur += ret - 4;
                    mProgress.setProgress((int) sendCur);
                    sendData(bs, ret);
                }
                // A result of 4 or less ends the file, so later acknowledgements send nothing
                // more.
                if (ret <= 4) {
                    m_sFile = "";
                }
            }
        }
    }

    /**
     * bEnd true is the finish reported by code dr: the dialog closes, remote input is withdrawn
     * and a toast confirms. bEnd false comes from onConnect(false), closes the dialog and passes a
     * four-byte buffer with a zero first byte to setFrame4.
     */
    void onSendOK(boolean bEnd) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (bEnd) {
            if (m_bctrl) {
                cancelCtrl();
            }
            Toast.makeText(getApplicationContext(), "上传文件完成",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Only the first byte is set explicitly; the rest of a new Java array is already zero.
            byte[] bs = new byte[4];
            bs[0] = 0;
            setFrame4(bs, null, 5 * 1000);
        }
    }

    /**
     * Absolute path of strFile under external storage, or an empty string when storage is not
     * mounted, which callers test.
     */
    String getFilePath(String strFile) {
        String sFile = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            File sdFile = new File(sdCardDir, strFile);
            sFile = sdFile.getAbsolutePath();
        }
        return sFile;
    }

    /**
     * Bytes received in the current download, shown in the progress bar and logged in KB when it
     * ends.
     */
    int mdownloadLen;

    /**
     * Prepares to receive a file and tells the peer to start sending. zhao.txt is passed to
     * setFrame4 as a path with a 64 KB length; any other file is opened as foswrite. A
     * SEND_FILESTART header follows, its first byte raised by one when foswrite is open, then a
     * progress dialog capped at 1 MB, and zhaoArry is dropped so the next search reads the new
     * file.
     */
    void downloadFile(String strFile) {
        if (muProgress != null) {
            return;
        }
        String s = getFilePath(strFile);
        if (s.isEmpty()) {
            onText("内置sd卡不可用");
            return;
        }
        int ret = 0;
        byte[] bs = new byte[5 * 1000];
        byte[] bs1 = s.getBytes();
        System.arraycopy(bs1, 0, bs, 0, bs1.length);
        bs[bs1.length] = 0;
        // A zero result from the native call means the file cannot be saved, and no start header
        // is sent.
        if (strFile.equals("zhao.txt")) {
            ret = setFrame4(bs, null, 64 * 1024);
            if (ret == 0) {
                s = "文件保存失败:" + s;
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT)
                        .show();
                onText(s + "\r\n");
                return;
            }
        } else {
            // Opening the stream truncates any existing file at this path.
            File sdFile = new File(s);
            try {
                foswrite = new FileOutputStream(sdFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                s = "文件保存失败:" + s;
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT)
                        .show();
                onText(s + "\r\n");
                return;
            }
        }
        byte[] bt = new byte[4];

        inc.sethead(bt, 0, inc.SEND_FILESTART, 0);
        if (foswrite != null) {
            bt[0]++;
        }

        sendData(bt, 4);
        mdownloadLen = 0;
        muProgress = new ProgressDialog(MainActivity.this);
        muProgress.setIcon(R.drawable.ic_launcher);
        muProgress.setTitle("更新文件 " + strFile);
        muProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        muProgress.setCancelable(false);
        // Non-cancelable, so the dialog stays until downloadFileOK dismisses it.
        muProgress.setMax(1 * 1024 * 1024);
        muProgress.show();
        zhaoArry = null;
    }

    /**
     * Handles one received chunk. With foswrite open, the bytes after the first four are written;
     * otherwise setFrame4 takes the whole packet and its result replaces nLen.
     */
    void onFileData(byte[] bArray, int nLen) {
        if (foswrite != null) {
            try {
                foswrite.write(bArray, 4, nLen - 4);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // The length passed is the packet length plus 64 KB.
            nLen = setFrame4(bArray, null, nLen + 64 * 1024);
        }
        mdownloadLen += nLen;

        // The running total is clamped at 2 MB before it is shown.
        if (mdownloadLen > 2 * 1024 * 1024) {
            mdownloadLen = 2 * 1024 * 1024;
        }
        if (muProgress != null) {
            muProgress.setProgress(mdownloadLen);
        }
    }

    /**
     * Ends a download: closes progress and, for tiaoma.txt, closes the stream and reloads the list
     * from it. With a name it also disconnects, resets the image, stores sFileTime under the name
     * plus "time" and logs the size in KB, 5,000,000 bytes >> 10 giving 4882K. onConnect(false)
     * calls it with null only to close the dialog.
     */
    void downloadFileOK(String sFile) {
        if (muProgress != null) {
            muProgress.dismiss();
            muProgress = null;
            // Only the tiaoma.txt download has an open stream, so only that path reloads the list.
            if (foswrite != null) {
                try {
                    foswrite.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                foswrite = null;
                reLoadList();
            }
        }
        if (sFile != null) {
            if (m_client != null) {
                onExit();
                img.setScaleX(0.5f);
                img.setScaleY(0.5f);
                img.setScaleType(ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.ic_launcher);
                imgs.setVisibility(View.GONE);
                m_bShowScreen = false;
            }
            SharedPreferences mySharedPreferences = getSharedPreferences(
                    "NNClient", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences
                    .edit();

            // The keys become zhaotime and tiaomatime, which the dt and Dt branches of
            // screenStates read back.
            editor.putString(sFile + "time", sFileTime);
            editor.commit();
            String str = sFile + "文件 更新完成, " + (mdownloadLen >> 10) + "K。";
            onText(str + "\r\n");
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Menu key codes: 1 Enter, 2 space, 3 Tab, 5 starts an upload; other values do nothing.
     */
    void appendMenuKey(int key) {
        if (key == 1) {
            bChar('\r');
        } else if (key == 2) {
            bChar(' ');
        } else if (key == 3) {
            bChar(9);
        } else if (key == 5) {// 上传文件
            StartUploadFile();
        }
    }

    /**
     * true shows the second image view with the current frame drawable, only while connected;
     * false detaches the drawable and hides the view.
     */
    void checkImgs(boolean bs) {
        if (bs) {
            if (m_client != null) {
                imgs.setVisibility(View.VISIBLE);
                imgs.setImageDrawable(m_sp);

                imgs.postInvalidate();
            }
        } else {
            imgs.setImageDrawable(null);
            imgs.setVisibility(View.GONE);
        }
    }

    /**
     * Clears fullDlg when FullShow reports it has ended, so showFull builds a new intent next time
     * and image taps open the keyboard again.
     */
    public class ButtonBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FullShow.ACTION_END)) {
                fullDlg = null;
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public void initButtonReceiver() {
        bReceiver = new ButtonBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FullShow.ACTION_END);
        registerReceiver(bReceiver, intentFilter);
    }

    /**
     * Disconnects before unregistering the receiver and finishing destruction.
     */
    @Override
    public void onDestroy() {
        onExit();
        if (bReceiver != null)
            unregisterReceiver(bReceiver);
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Returns both views to the idle state: half-scale launcher icon on the main view, the second
     * view emptied and hidden.
     */
    void toDefImg() {
        img.setScaleX(0.5f);
        img.setScaleY(0.5f);
        img.setScaleType(ScaleType.FIT_CENTER);
        img.setImageDrawable(null);
        img.setImageResource(R.drawable.ic_launcher);
        imgs.setImageDrawable(null);
        imgs.setVisibility(View.GONE);
        m_bShowScreen = false;
    }

    /**
     * Moves the task to the background rather than finishing. Lists over 1000 rows are dropped
     * from memory and reloaded by onStart on return; the zhao.txt cache is always dropped.
     */
    void toBack() {
        if (m_data.size() > 1000) {
            m_nsendcount = 0;
            curSelView = null;
            curSelList = -1;
            m_findtxt.clear();
            m_data.clear();
            madapter.notifyDataSetChanged();
            mlistView.invalidate();
        }
        toDefImg();
        zhaoArry = null;
        moveTaskToBack(false);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "横向");
        } else {
            Log.d(TAG, "竖向");
        }
    }

    private long exitTime = 0;
    long touchTime = 0;

    /**
     * Back is consumed. A second press within 2 s of the "press again to disconnect" toast
     * disconnects. Otherwise an open keyboard is closed first; when disconnected, unsaved changes
     * bring up a save dialog and no changes send the app to the background; when connected, the
     * toast appears and the 2 s window starts.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean z = true;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // exitTime is only set on the connected path, so outside that window every press takes
            // this first branch.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                if (showHideKeyed()) {
                    showHideKey(false);
                } else {
                    if (m_client == null) {
                        // m_nsendcount counts unsaved edits, additions, deletions and mark
                        // changes.
                        if (m_nsendcount > 0) {
                            new AlertDialog.Builder(thisId)
                                    .setIcon(R.drawable.ic_launcher)
                                    .setTitle("系统提示")
                                    .setMessage("条码列表有修改，是否保存到文件？")
                                    .setPositiveButton(
                                            "保存",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface arg0,
                                                        int arg1) {
                                                    saveToFile();
                                                }
                                            })
                                    .setNeutralButton(
                                            "不保存",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface arg0,
                                                        int arg1) {
                                                    toBack();
                                                }
                                            }).setNegativeButton("取消", null)
                                    .show();
                            // The back key is consumed here; 不保存 leaves through toBack.

                        } else {
                            // This path also hands the key to the superclass, whose return value
                            // is returned.
                            toBack();
                            z = super.onKeyDown(keyCode, event);
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "再按一次断开连接",
                                Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    }
                }
            } else {
                // A quick second press only acts while connected.
                if (m_client != null) {
                    onExit();
                }
            }
        } else {
            z = super.onKeyDown(keyCode, event);
        }
        return z;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        Log.d(TAG, "onCreateOptionsMenu");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_exit) {
            onExit();
            finish();
            // Ends the whole process after disconnecting and finishing.
            System.exit(0);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Claims every touch that reaches the activity itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            default:
                break;
        }

        return true;
    }

    /**
     * FullShow closing clears both full-screen references. A scan result is typed remotely with
     * the terminator appended when remote input is on; otherwise it opens the add dialog in list
     * mode or searches zhao.txt in log mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before the switch, and its return skips scan handling.
        if (requestCode == FullShow.FULLDIALOG_CLOSE) {
            fullDlg = null;
            gkbdf = null;
            return;
        }
        switch (requestCode) {
            case SCANNING_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    String s = data.getExtras().getString("result");
                    gsCount++;
                    // With m_bSeporate 0x21 and result "6901", tab is appended twice and
                    // "6901\t\t" is typed and logged.
                    if (m_bctrl) {
                        if (!s.isEmpty()) {

                            int nRep;
                            String sa;
                            if (m_bSeporate > 0x0f) {
                                nRep = (m_bSeporate >> 4) & 0x0f;
                                sa = String.valueOf((char) m_arryKey[m_bSeporate & 0x0f]);
                                while (nRep > 0) {
                                    s += sa;
                                    nRep--;
                                }
                            }
                            int n = s.length();
                            for (int i = 0; i < n; i++) {
                                bChar(s.charAt(i));
                            }
                            etsend.setText(s);
                            onText("发送" + gsCount + ": " + s + "\r\n");
                        }
                    } else {
                        // Without remote input the visible panel decides: list mode adds the code,
                        // log mode looks it up in stock.
                        if (showHideListed()) {
                            onAddCode(s, true);
                        } else {
                            if (!s.isEmpty()) {
                                findText(s, false);
                                etsend.setText("条码" + gsCount + ": " + s);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * true starts FullShow, reusing the intent and, through SINGLE_TOP, an instance already on
     * top; false sends an ordered ACTION_CLOSE broadcast when one is open.
     */
    void showFull(boolean bf) {
        if (bf) {
            if (fullDlg == null) {
                fullDlg = new Intent(this, FullShow.class);
                // NEW_TASK with SINGLE_TOP avoids stacking copies when the button is pressed
                // again.
                fullDlg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivityForResult(fullDlg, 0);
        } else {
            // fullDlg stays set here; it is cleared by the ACTION_END receiver or by
            // onActivityResult.
            if (fullDlg != null) {
                Intent intent = new Intent();
                intent.setAction(FullShow.ACTION_CLOSE);
                intent.putExtra("name", "paint");
                sendOrderedBroadcast(intent, null);
            }
        }
    }

    /**
     * Dispatches a status code from the peer or the connection. Two-letter codes carry their
     * argument in id: ep, mn and im end the session, cn reports remaining uses and ends it at -1,
     * dr finishes an upload, dt and Dt offer downloads, and dt with ok finishes one. Other text of
     * five characters or more is split into a command such as conn: and the rest; anything else is
     * logged. Every path except dt ok ends by scrolling the log.
     */
    void screenStates(String text, String id) {

        if (text.equals("ep")) {
            mtv.append("账号或密码错误\r\n");
            onExit();
        } else if (text.equals("mn")) {
            mtv.append("已超过最大在线人数" + id + "\r\n");
            onExit();
        } else if (text.equals("cn")) {
            // -1 means no uses left today and ends the session; other values are only reported.
            if (id.equals("-1")) {
                mtv.append("今天剩余可用次数为0\r\n");
                onExit();
            } else {
                mtv.append("今天剩余可用次数" + id + "\r\n");
            }
        } else if (text.equals("tx")) {
            mtv.append(id + "\r\n");

        } else if (text.equals("dr")) {
            mtv.append("文件上传:\r\n" + id + "\r\n");
            onSendOK(true);

        } else if (text.equals("dt")) {
            // foswrite is only open for a tiaoma.txt download, so its presence picks which name is
            // recorded.
            if (id.equals("ok")) {
                downloadFileOK(foswrite == null ? "zhao" : "tiaoma");
                return;
            }
            SharedPreferences mySharedPreferences = getSharedPreferences(
                    "NNClient", Activity.MODE_PRIVATE);
            // The last stored zhao.txt version string, set by downloadFileOK.
            String s = mySharedPreferences.getString("zhaotime", "");
            String sfile = getFilePath("zhao.txt");
            if (!sfile.isEmpty()) {
                // Versions are compared as strings: an offered "0012" against a stored "0015"
                // compares below, so no update is offered while zhao.txt exists. A missing file or
                // an empty stored value leads to the offer.
                if (s != null && id.compareTo(s) <= 0 && fileIsExists(sfile)) {
                    if (s != null && !s.isEmpty())
                        onText("数据更新日期:" + s + "\r\n");
                } else {
                    String lt = "";
                    if (s != null && !s.isEmpty())
                        lt = "旧日期：" + s + "\r\n新";
                    sFileTime = id;
                    new AlertDialog.Builder(thisId)
                            .setIcon(R.drawable.ic_launcher).setTitle("系统提示")
                            .setMessage("离线库存文件可以更新（zhao.txt）！\r\n" + lt + "日期：" + id)
                            .setPositiveButton("立即更新",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0,
                                                            int arg1) {
                                            downloadFile("zhao.txt");
                                        }
                                    }).setNegativeButton("不更新", null).show();
                }
            }
        } else if (text.equals("Dt")) {
            SharedPreferences mySharedPreferences = getSharedPreferences(
                    "NNClient", Activity.MODE_PRIVATE);
            String s = mySharedPreferences.getString("tiaomatime", "");
            String sfile = getFilePath("tiaoma.txt");
            if (!sfile.isEmpty()) {
                // Dt offers a restore of tiaoma.txt only when the local list is empty, so local
                // rows are not overwritten.
                if (m_data.size() == 0) {
                    String lt = "";
                    if (s != null && !s.isEmpty())
                        lt = "旧日期：" + s + "\r\n新";
                    sFileTime = id;
                    new AlertDialog.Builder(thisId)
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle("系统提示")
                            .setMessage("盘点备份文件可以更新到本机！\r\n" + lt + "日期：" + id)
                            .setPositiveButton("立即更新",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface arg0, int arg1) {
                                            downloadFile("tiaoma.txt");
                                        }
                                    }).setNegativeButton("不更新", null).show();
                }
            }
        } else if (text.equals("tm")) {
            mtv.append("时间:" + id + "\r\n");
        } else if (text.equals("lg")) {
            mtv.append(id + "\r\n");
        } else if (text.equals("im")) {
            mtv.append("版本号错误，请下载对应版本：V" + id + "\r\n");
            new AlertDialog.Builder(thisId).setIcon(R.drawable.ic_launcher)
                    .setTitle("系统提示").setMessage("版本号错误，不能登录，是否重新下载客户端？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The download address uses the saved peer address and port.
                            Uri uri = Uri.parse("http://" + mip + ":" + mport + "/nnviewer.apk");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    })
                    .setNegativeButton("取消", null).show();
            onExit();
        } else if (text.equals("si")) {
            mtv.append("【播出时间结束！】\r\n");
        } else {
            // Five-character commands come from the handler or the connection; the rest of the
            // text is their data.
            if (text.length() >= 5) {
                String cmd = text.substring(0, 5);
                String data = text.substring(5);
                if (cmd.equals("conn:")) {
                    mtv.append("连接成功\r\n");
                    btCon.setEnabled(true);
                } else if (cmd.equals("clos:")) {
                    onExit();
                } else if (cmd.equals("cone:")) {
                    mtv.append("连接失败\r\n");
                    onExit();
                } else if (cmd.equals("scrt:")) {
                    mtv.append("无权限,可能端口不一致\r\n");
                    onExit();
                } else if (cmd.equals("exit:")) {
                    mtv.append("该帐号被迫退出\r\n");
                    onExit();
                } else if (cmd.equals("logn:")) {
                    mtv.append("已登录ID:" + data + "\r\n");
                } else if (cmd.equals("ctrl:")) {

                    OnCtrl(true);
                } else if (cmd.equals("ntrl:")) {
                    OnCtrl(false);
                } else if (cmd.equals("spkd:")) {
                    mtv.append("发言中\r\n");
                } else if (cmd.equals("nspk:")) {
                    mtv.append("停止发言\r\n");
                } else if (cmd.equals("tspk:")) {
                    mtv.append("发言连接...");
                } else if (cmd.equals("cspk:")) {

                } else if (cmd.equals("cser:")) {
                    mtv.append("音频连接失败\n");
                } else if (cmd.equals("cinf:")) {
                    mtv.append(data + "\r\n");

                } else if (cmd.equals("stop:")) {
                    mtv.append("停止共享\r\n");
                } else if (cmd.equals("strt:")) {

                } else {
                    mtv.append(text + ":" + id + "\r\n");
                }
            } else {
                mtv.append(text + "\r\n");
            }
        }

        // Scrolls so the last line shows: the top of the line past the end minus the view height,
        // e.g. 1200 px of text in a 400 px view scrolls to 800.
        Layout lt = mtv.getLayout();
        if (lt != null) {
            int scrollAmount = lt.getLineTop(mtv.getLineCount())
                    - mtv.getHeight();
            if (scrollAmount > 0)
                mtv.scrollTo(0, scrollAmount);
        }

    }

    /**
     * Appends to the log and scrolls to the end the same way screenStates does.
     */
    void onText(String s) {
        mtv.append(s);
        Layout lt = mtv.getLayout();
        if (lt != null) {
            int scrollAmount = lt.getLineTop(mtv.getLineCount())
                    - mtv.getHeight();
            if (scrollAmount > 0)
                mtv.scrollTo(0, scrollAmount);
        }

    }

    /**
     * The only writer of m_bctrl in this class: it updates the image's control mode, the upload
     * button and the control button's label. Withdrawing also hides the keyboard and switches back
     * from the scan list to the log.
     */
    void OnCtrl(boolean bCtrl) {
        m_bctrl = bCtrl;
        img.setbCtrl(m_bctrl);
        btUpload.setEnabled(m_bctrl);
        String str;
        if (bCtrl) {
            str = "-> 允许远程输入了\r\n";
            btAsk.setText("停止输入");
        } else {
            str = "-- 不允许远程输入";
            btAsk.setText(R.string.ctrl);
            showHideKey(false);
            enableSend2(false);
            LinearLayout tb2 = (LinearLayout) findViewById(R.id.scanlist);
            mtv.setVisibility(View.VISIBLE);
            tb2.setVisibility(View.GONE);
        }
        etsend.setText(str);
        Toast.makeText(getApplicationContext(), str,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Withdraws remote input, closes and drops the client, greys the last frame with a multiply
     * filter and puts controls in the disconnected state; with no client only the first step can
     * run.
     */
    void onExit() {
        if (m_bctrl) {
            OnCtrl(false);
        }

        if (m_client != null) {
            m_client.close();
            m_client = null;

            mtv.append("【已断开连接】\r\n");
            if (m_sp != null) {
                // The grey multiply filter stays on m_sp until the next connection creates a new
                // one in StartDecode.
                m_sp.setColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);
                img.invalidate();
            }
            imgs.setVisibility(View.GONE);
            onConnect(false);
        }
    }

    /**
     * Enables the connected-only controls for true. false also cancels auto-send, closes the
     * keyboard, the upload and download dialogs and the full-screen view, and disables the upload
     * and send buttons.
     */
    void onConnect(boolean bCon) {
        btCon.setEnabled(true);
        btAsk.setEnabled(bCon);
        btFull.setEnabled(bCon);
        btSend2.setEnabled(bCon);
        etsend.setInputType(bCon ? InputType.TYPE_CLASS_TEXT
                : InputType.TYPE_NULL);
        showFull(false);
        // The cleanup runs on every disconnect, including the first call from onCreate with
        // nothing open.
        if (!bCon) {
            stopTimer();
            btCon.setText("连接屏幕");
            showHideKey(false);
            onSendOK(false);
            downloadFileOK(null);
            btUpload.setEnabled(false);
            btSend2.setEnabled(false);
        }

    }

    /**
     * Uses the saved mip, mport and msName rather than the text fields, so edits take effect only
     * after Save. Any old connection is closed, a fresh queue is made and TcpClient starts; the
     * button stays disabled until conn: or a failure path enables it again.
     */
    void connectScreen() {
        if (mip.length() == 0) {
            Toast.makeText(getApplicationContext(), "请输入IP", Toast.LENGTH_SHORT)
                    .show();
        } else if (mport == 0) {
            Toast.makeText(getApplicationContext(), "请输入端口",
                    Toast.LENGTH_SHORT).show();
        } else if (msName.length() == 0) {
            Toast.makeText(getApplicationContext(), "请输入登录帐号",
                    Toast.LENGTH_SHORT).show();
        } else {

            // Closing first means a reconnect always starts from the disconnected state.
            onExit();
            // The new queue has room for a 10 KB chunk plus 100 bytes.
            m_sendBuf = new syncBuf(1024 * 10 + 100);
            m_client = new TcpClient(mip, mport, this,
                    myHandler, GUIUPDATEIDENTIFIER);
            m_client.start();
            btCon.setEnabled(false);
            btCon.setText("断开连接");
            mtv.setText("连接 " + mip + ":" + mport + " ...\r\n");
        }
    }

    /**
     * Called when a frame is complete. A position with px or py at 0 or above moves the cursor
     * overlay to px - 3, py - 1; then the frame is redrawn either by broadcasting to FullShow or
     * by invalidating both views.
     */
    public void OnEndFrame(final int px, final int py) {
        if (m_bmpCap != null) {
            // (-1, -1) from DecFrame redraws without moving the cursor.
            if (px >= 0 || py >= 0) {
                m_sp.mx = px - 3;
                m_sp.my = py - 1;
            }
            // While full-screen is open, only FullShow is told to repaint; the inline views are
            // left as they are.
            if (fullDlg != null) {
                Intent intent = new Intent();
                intent.setAction(FullShow.ACTION_PAINT);
                intent.putExtra("name", "paint");
                sendOrderedBroadcast(intent, null);
            } else {

                img.postInvalidate();
                imgs.postInvalidate();
            }
        }

    }

    /**
     * Decodes one packet into m_bmpCap and returns setFrame4's result; 1 is treated as a finished
     * frame and triggers a redraw.
     */
    int DecFrame(byte[] bArray, int nLen) {
        int n = setFrame4(bArray, m_bmpCap, nLen);
        if (n > 0) {
            if (n == 1)
                OnEndFrame(-1, -1);
        }
        return n;
    }

    /**
     * Rounds each side up to a multiple of 16: 1366 becomes (1366 & 0xffffff0) + 16 = 1376, and
     * 768 stays 768. It then makes the ARGB bitmap and m_sp, posts arg1 3 so the UI switches to
     * the live view, and returns newDecFrame's result for that size.
     */
    int StartDecode(int nCx, int nCy) {
        Log.d(TAG, "StartDecode:" + nCx + ":" + nCy);
        // The mask clears the low 4 bits for widths below 2^28.
        if ((nCx & 0x0f) != 0) {
            nCx = (nCx & 0xffffff0) + 16;
        }
        if ((nCy & 0x0f) != 0) {
            nCy = (nCy & 0xffffff0) + 16;
        }
        m_bmpCap = Bitmap.createBitmap(nCx, nCy, Bitmap.Config.ARGB_8888);
        m_sp = new screenPaint(m_bmpCap, BitmapFactory.decodeResource(
                this.getResources(), R.drawable.cursor));
        m_sp.m_nCx = nCx;
        m_sp.m_nCy = nCy;
        Message message = new Message();
        message.what = GUIUPDATEIDENTIFIER;
        message.arg1 = 3;
        message.arg2 = GUIUPDATEIDENTIFIER;
        myHandler.sendMessage(message);
        return newDecFrame(nCx, nCy);
    }

    /**
     * Releases the decoder by sending a size of zero.
     */
    void endDec() {
        Log.d(TAG, "endDec");
        newDecFrame(0, 0);

    }

    /**
     * Coordinates are packed as py << 16 | px: (100, 50) gives 0x00320064.
     */
    public void onMouseDown(int px, int py) {
        if (m_bctrl) {
            if (m_client != null) {
                int n = m_client.setCtrl(m_bTemp, 0x0201, 0, py << 16 | px);
                sendData(m_bTemp, n);
            }
        }

    }

    /**
     * Float coordinates are truncated to int before packing.
     */
    public void onMouseMove(float px, float py) {
        if (m_bctrl) {
            if (m_client != null) {
                int n = m_client.setCtrl(m_bTemp, 0x0200, 0x01, (int) py << 16
                        | (int) px);// 动
                sendData(m_bTemp, n);
            }
        }

    }

    public void onDoubleClick(int px, int py) {
        if (m_bctrl) {
            if (m_client != null) {
                int n = m_client.setCtrl(m_bTemp, 0x0203, 0, py << 16 | px); // 双击
                sendData(m_bTemp, n);
            }
        }

    }

    /**
     * A right click goes out as two packets, press and then release, at the same point.
     */
    public void onRightClick(int px, int py) {
        if (m_bctrl) {
            if (m_client != null) {
                int n = m_client.setCtrl(m_bTemp, 0x0204, 0, py << 16 | px); // 下
                sendData(m_bTemp, n);
                n = m_client.setCtrl(m_bTemp, 0x0205, 0, py << 16 | px); // 上
                sendData(m_bTemp, n);
            }
        }

    }

    public void onMouseUp(int px, int py) {
        if (m_bctrl) {
            if (m_client != null) {
                int n = m_client.setCtrl(m_bTemp, 0x0202, 0, py << 16 | px); // 上
                sendData(m_bTemp, n);
            }
        }

    }

    /**
     * px carries the direction (0 up, 1 down from the keyboard) and py is 0 there.
     */
    public void onScroll(int px, int py) {
        if (m_bctrl) {
            if (m_client != null) {
                int n = m_client.setCtrl(m_bTemp, 0x020a, 0, py << 16 | px); // 滚动
                sendData(m_bTemp, n);
            }
        }
    }

    /**
     * Shows the last key or mouse action as text in the send box.
     */
    void onMouseDesc(String s) {
        etsend.setText(s);
    }

    /**
     * Toggles the system soft keyboard.
     */
    public void bOpenKey() {
        InputMethodManager m = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * k is the key code and l the packed value built by the caller; nothing is sent without remote
     * input and a client.
     */
    public void bKeyDown(int k, int l) {
        if (m_bctrl) {
            if (m_client != null) {
                int n = m_client.setCtrl(m_bTemp, 0x100, k, l); // 按下
                sendData(m_bTemp, n);
            }
        }
    }

    public void bKeyUp(int k, int l) {
        if (m_bctrl) {
            if (m_client != null) {
                int n = m_client.setCtrl(m_bTemp, 0x101, k, l); // 弹出
                sendData(m_bTemp, n);
            }
        }
    }

    /**
     * Set by the keyboard's Ctrl key and cleared by the next bChar or by showHideKey.
     */
    boolean mbctrlClick = false;

    /**
     * mbctrlClick goes out as the last argument, 1 after the keyboard's Ctrl key, and is cleared
     * only once a character has actually been sent.
     */
    public void bChar(int k) {
        if (m_bctrl) {
            if (m_client != null) {
                int n = m_client.setCtrl(m_bTemp, 0x102, k,
                        mbctrlClick ? 1 : 0);
                sendData(m_bTemp, n);
                mbctrlClick = false;
            }
        }
    }

    /**
     * 10240-byte scratch buffer made in onCreate and reused by every packet builder here and by
     * the text drain in the handler.
     */
    byte m_bTemp[];

    /**
     * Native decoder entry points; the calls above also use setFrame4 with a null bitmap for file
     * and registration buffers, passing different lengths.
     */
    public native int newDecFrame(int width, int height);

    // 解析一帧
    public native int setFrame4(byte[] bea, Bitmap bmp, int len);

    public native int swichFrame(byte[] bea, byte[] reba, int size, int cxy);

    /**
     * When the queue lacks room for n bytes it is cleared, dropping whatever was pending, before
     * the packet is added.
     */
    void sendData(byte[] bData, int n) {
        if (!m_sendBuf.checkBuf(n)) {
            m_sendBuf.clear();
        }
        m_sendBuf.SetData(bData, n);
    }

    /**
     * Registration code, empty when unregistered; mysr0 holds the device code derived by checkSr.
     */
    String msreg = "";
    String mysr0 = "";
    /**
     * Log view, static and reassigned in each onCreate.
     */
    static TextView mtv;
    /**
     * mProgress exists only during an upload and muProgress only during a download; foswrite is
     * open only while a tiaoma.txt download is running.
     */
    ProgressDialog mProgress = null;
    FileOutputStream foswrite = null;
    ProgressDialog muProgress = null;

    /**
     * Peer address and port as saved, used by connectScreen and the download link.
     */
    String mip;
    int mport;
    /**
     * Upload size and bytes counted so far, for the progress bar.
     */
    long sendAll, sendCur;
    /**
     * Version string of the file offered by dt or Dt, stored by downloadFileOK when the download
     * ends.
     */
    String sFileTime;

    /**
     * Adapter for the popup menu rows in listSize; row 0 is drawn dark grey as a header and the
     * rest transparent.
     */
    public class MyAdapter extends BaseAdapter {
        private int selectItem = -1;
        private int color2 = 0xffffffff;
        private LayoutInflater mInflater;

        public MyAdapter(Context context, int nIndex) {
            selectItem = nIndex;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listSize.size();
        }

        @Override
        public Object getItem(int position) {
            return listSize.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are recycled through the holder, so the background is set again for every row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pop_menuitem, null);
                holder = new ViewHolder();
                holder.titleText = (TextView) convertView
                        .findViewById(R.id.menuitem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String s = (String) listSize.get(position).get("item");
            if (position == 0) {
                convertView.setBackgroundColor(0xff696969);
            } else {

                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.titleText.setText(s);

            return convertView;
        }

        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }
    }

    /**
     * Holds the text view of one recycled menu row.
     */
    public final class ViewHolder {
        public TextView titleText;

    }

    /**
     * Menu entries, each a map with one "item" label, built by initMenu.
     */
    private List<Map<String, String>> listSize;

    /**
     * Fills m_arryKey and the seven menu entries. showMenu acts on positions, so this order is
     * binding: 1 upload, 2 delete selected, 3 delete up to selected, 4 delete all, 5 unmark
     * selected, 6 unmark all.
     */
    void initMenu() {
        // Index 3 is '?', one past what the three spinner entries can select.
        m_arryKey = new int[4];
        m_arryKey[0] = '\n';
        m_arryKey[1] = '\t';
        m_arryKey[2] = ' ';
        m_arryKey[3] = '?';
        listSize = new ArrayList<Map<String, String>>();
        Map<String, String> mapTemp;

        mapTemp = new HashMap<String, String>();
        mapTemp.put("item", "【盘点数据操作】");
        listSize.add(mapTemp);

        mapTemp = new HashMap<String, String>();
        mapTemp.put("item", "备份盘点文件到电脑");
        listSize.add(mapTemp);

        mapTemp = new HashMap<String, String>();
        mapTemp.put("item", "(x)删除所选记录");
        listSize.add(mapTemp);

        mapTemp = new HashMap<String, String>();
        mapTemp.put("item", "(x)删除【前半]记录");
        listSize.add(mapTemp);

        mapTemp = new HashMap<String, String>();
        mapTemp.put("item", "(x)删除【全部】记录");
        listSize.add(mapTemp);

        mapTemp = new HashMap<String, String>();
        mapTemp.put("item", "去除所选已发送标识");
        listSize.add(mapTemp);

        mapTemp = new HashMap<String, String>();
        mapTemp.put("item", "去除全部已发送标识");
        listSize.add(mapTemp);
    }

    /**
     * A second tap while it is showing closes the popup. Otherwise a new list and PopupWindow are
     * built each time and dropped down from the anchor, shifted left by 140 dp.
     */
    void showMenu(int x, int y, View view) {
        // Dismissing returns before anything is rebuilt.
        if (popLeft != null && popLeft.isShowing()) {
            popLeft.dismiss();
            return;
        } else {
            layoutLeft = getLayoutInflater().inflate(
                    R.layout.pop_menulist, null);
            menulistLeft = (ListView) layoutLeft.findViewById(R.id.menulist);
            MyAdapter listAdapter = new MyAdapter(this, m_splitid);
            menulistLeft.setAdapter(listAdapter);
            menulistLeft
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int arg2, long arg3) {
                            // Position 0 is the header; it matches no branch and, with a
                            // selection, nothing happens before the popup closes.
                            if (arg2 == 1) {
                                StartUploadFile();
                            } else if (arg2 == 4) {
                                new AlertDialog.Builder(thisId)
                                        .setIcon(R.drawable.ic_launcher)
                                        .setTitle("系统提示")
                                        .setMessage("是否删除 [所有数据]? 删除后，请按【返回】键\r\n保存到文件")
                                        .setPositiveButton(
                                                "确定删除",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface arg0,
                                                            final int arg1) {
                                                        // Deletion runs from the end down so each remove
                                                        // leaves the lower indices valid; the deletion is
                                                        // only in memory until saved.
                                                        if (curSelView != null) {
                                                            curSelView
                                                                    .setBackgroundColor(0x0);
                                                            curSelView = null;
                                                        }
                                                        // Starting at the last index empties the list while
                                                        // keeping m_findtxt in step.
                                                        curSelList = m_data
                                                                .size() - 1;
                                                        while (curSelList >= 0) {
                                                            Object obj = m_data
                                                                    .get(curSelList)
                                                                    .get("name");
                                                            m_findtxt
                                                                    .remove(obj);
                                                            m_data.remove(curSelList);
                                                            curSelList--;
                                                        }
                                                        curSelList = -1;
                                                        madapter.notifyDataSetChanged();
                                                        mlistView
                                                                .invalidate();
                                                        m_nsendcount++;
                                                        onText("删除[所有记录]\r\n");
                                                        TextView tr = (TextView) findViewById(R.id.lcount);
                                                        tr.setText("条形码("
                                                                + m_data.size()
                                                                + ")");
                                                        Toast.makeText(
                                                                getApplicationContext(),
                                                                "已经删除所有记录！请按【返回】键\r\n保存到文件",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                }).setNegativeButton("取消", null)
                                        .show();

                            } else if (arg2 == 6) {
                                new AlertDialog.Builder(thisId)
                                        .setIcon(R.drawable.ic_launcher)
                                        .setTitle("系统提示")
                                        .setMessage("是否清除所有点已发送状态?")
                                        .setPositiveButton(
                                                "确定清除",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface arg0,
                                                            final int arg1) {
                                                        // Strips the three-character "v--" prefix from every
                                                        // marked row and counts each one as a change.
                                                        int n = m_data.size();
                                                        int ct = 0;
                                                        for (int i = 0; i < n; i++) {
                                                            HashMap<String, Object> sitem = m_data
                                                                    .get(i);
                                                            String s = (String) sitem
                                                                    .get("desc");
                                                            if (s.startsWith("v--")) {
                                                                sitem.put(
                                                                        "desc",
                                                                        s.substring(3));
                                                                m_nsendcount++;
                                                                ct++;
                                                            }
                                                        }
                                                        madapter.notifyDataSetChanged();
                                                        mlistView
                                                                .invalidate();
                                                        Toast.makeText(
                                                                getApplicationContext(),
                                                                "成功修改"
                                                                        + ct
                                                                        + "条记录！请按【返回】键\r\n键保存",
                                                                Toast.LENGTH_SHORT)
                                                                .show();

                                                    }
                                                }).setNegativeButton("取消", null)
                                        .show();

                            } else if (curSelList >= 0) {
                                // Positions 2, 3 and 5 need a selected row.
                                if (arg2 == 2) {
                                    String s = (String) m_data.get(curSelList)
                                            .get("name");

                                    new AlertDialog.Builder(thisId)
                                            .setIcon(R.drawable.ic_launcher)
                                            .setTitle("系统提示")
                                            .setMessage(
                                                    "是否删除"
                                                            + s
                                                            + "? 删除后，请按【返回】键\r\n保存到文件")
                                            .setPositiveButton(
                                                    "确定删除",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface arg0,
                                                                final int arg1) {
                                                            if (curSelView != null) {
                                                                curSelView
                                                                        .setBackgroundColor(0x0);
                                                                curSelView = null;
                                                            }
                                                            Object obj = m_data.get(
                                                                    curSelList)
                                                                    .get("name");
                                                            m_findtxt
                                                                    .remove(obj);
                                                            m_data.remove(curSelList);
                                                            curSelList = -1;
                                                            madapter.notifyDataSetChanged();
                                                            mlistView
                                                                    .invalidate();
                                                            m_nsendcount++;
                                                            onText("删除：" + obj
                                                                    + "\r\n");
                                                            TextView tr = (TextView) findViewById(R.id.lcount);
                                                            tr.setText("条形码("
                                                                    + m_data
                                                                    .size()
                                                                    + ")");

                                                        }
                                                    })
                                            .setNegativeButton("取消", null).show();

                                } else if (arg2 == 3) {
                                    // The dialog shows the idc, while the deletion uses the list
                                    // index.
                                    String s = (String) m_data.get(curSelList)
                                            .get("idc");
                                    new AlertDialog.Builder(thisId)
                                            .setIcon(R.drawable.ic_launcher)
                                            .setTitle("系统提示")
                                            .setMessage(
                                                    "是否删除"
                                                            + s
                                                            + "之前的所有数据? 删除后，请按【返回】键\r\n保存到文件")
                                            .setPositiveButton(
                                                    "确定删除",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface arg0,
                                                                final int arg1) {
                                                            if (curSelView != null) {
                                                                curSelView
                                                                        .setBackgroundColor(0x0);
                                                                curSelView = null;
                                                            }
                                                            // Deletes the selected row and every row before it,
                                                            // walking down from curSelList; with index 4
                                                            // selected, five rows go. nDel keeps that index for
                                                            // the log line.
                                                            int nDel = curSelList;
                                                            HashMap<String, Object> item;
                                                            while (curSelList >= 0) {
                                                                item = m_data.get(curSelList);
                                                                Object obj = item
                                                                        .get("name");
                                                                m_findtxt
                                                                        .remove(obj);
                                                                m_data.remove(curSelList);
                                                                curSelList--;
                                                            }
                                                            curSelList = -1;

                                                            madapter.notifyDataSetChanged();
                                                            mlistView
                                                                    .invalidate();
                                                            m_nsendcount++;
                                                            onText("删除" + nDel
                                                                    + "行之前的所有记录\r\n");
                                                            TextView tr = (TextView) findViewById(R.id.lcount);
                                                            tr.setText("条形码("
                                                                    + m_data
                                                                    .size()
                                                                    + ")");
                                                        }
                                                    })
                                            .setNegativeButton("取消", null).show();

                                } else if (arg2 == 5) {
                                    // Unmarks only the selected row, and only if it carries the
                                    // prefix.
                                    HashMap<String, Object> sitem = m_data
                                            .get(curSelList);
                                    String s = (String) sitem.get("desc");
                                    if (s.startsWith("v--")) {
                                        sitem.put("desc", s.substring(3));
                                        madapter.notifyDataSetChanged();
                                        mlistView.invalidate();
                                        m_nsendcount++;
                                        Toast.makeText(
                                                getApplicationContext(),
                                                "修改状态完成！请按【返回】键\r\n保存到文件",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "没有选择条码！", Toast.LENGTH_SHORT).show();
                            }
                            // The popup closes after any choice, even one that opened a dialog.
                            if (popLeft != null && popLeft.isShowing()) {
                                popLeft.dismiss();
                            }
                        }
                    });
            // Offset so the popup's right part lines up under the anchor.
            int w = dip2px(this, 140);// iconWidth
            popLeft = new PopupWindow(layoutLeft, dip2px(this, 200),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ColorDrawable cd = new ColorDrawable(0);
            popLeft.setBackgroundDrawable(cd);
            popLeft.setAnimationStyle(R.style.PopupAnimation);
            popLeft.update();
            // pop可触摸
            popLeft.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popLeft.setTouchable(true);
            popLeft.setOutsideTouchable(true);
            popLeft.setFocusable(true);

            // Outside touches also dismiss through the interceptor below.
            popLeft.showAsDropDown(view, x - w, y);
            popLeft.setTouchInterceptor(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popLeft.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Registration dialog. Unregistered: enter a 32-character code checked by checkSr, or copy the
     * device code mysr0 to the clipboard. Registered: remove the stored code. Button listeners are
     * replaced after show() so that a failed code keeps the dialog open.
     */
    void showSrDialog() {
        if (mysr0 == "") {
            checkSr("");
        }
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        if (msreg.isEmpty()) {
            ad.setTitle("请输入注册码(32字符)");
            ad.setPositiveButton("确认", null);
            ad.setNegativeButton("取消", null);
            ad.setNeutralButton("复制机器码", null);
        } else {
            ad.setTitle("该App已经注册√");
            ad.setPositiveButton("确认", null);
            ad.setNegativeButton("删除注册信息", null);
        }
        View layout = (View) getLayoutInflater().inflate(R.layout.reg, null);
        editsr = (EditText) layout.findViewById(R.id.txt_ip2);
        final TextView tr = (TextView) layout.findViewById(R.id.userreg);
        tr.setText("未注册只能扫描1分钟，添加3条记录。\r\n当前机器码:\r\n" + mysr0);
        if (!msreg.isEmpty()) {
            editsr.setVisibility(View.GONE);
        }
        ad.setView(layout);
        ad.setIcon(R.drawable.ic_launcher);
        ad.setCancelable(false);
        srDialog = ad.create();
        srDialog.show();

        srDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msreg.isEmpty()) {
                            String s = editsr.getText().toString().trim();
                            // A code equal to the device code, or not 32 characters long, is
                            // ignored without a message.
                            if (s.compareTo(mysr0) != 0
                                    && s.length() == 32) {
                                boolean bs = checkSr(s);
                                if (bs) {
                                    SharedPreferences mySharedPreferences = getSharedPreferences(
                                            "NNClient", Activity.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = mySharedPreferences
                                            .edit();

                                    editor.putString("reg", s);
                                    editor.putString("zhaotime", "");
                                    editor.commit();
                                    msreg = s;
                                    srDialog.dismiss();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "注册失败！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            srDialog.dismiss();
                        }

                    }
                });
        // Removal asks again in a second dialog, while this one always closes.
        srDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new Button.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (!msreg.isEmpty()) {
                            new AlertDialog.Builder(thisId)
                                    .setIcon(R.drawable.ic_launcher)
                                    .setTitle("系统提示")
                                    .setMessage("是否删除注册信息？删除后进入未注册状态。")
                                    .setPositiveButton(
                                            "确定删除",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                    msreg = "";
                                                    SharedPreferences mySharedPreferences = getSharedPreferences(
                                                            "NNClient",
                                                            Activity.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = mySharedPreferences
                                                            .edit();

                                                    editor.putString("reg", "");
                                                    editor.commit();
                                                    swichFrame(null, null, 0, 0);
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            "注册信息已删除，现在是未注册状态。",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            }).setNegativeButton("不删除", null)
                                    .show();
                        }
                        srDialog.dismiss();
                    }
                });
        // The copy button exists only in the unregistered layout.
        if (msreg.isEmpty()) {
            srDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    new Button.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            String text = mysr0;
                            ClipData myClip;
                            myClip = ClipData.newPlainText("text", text);
                            ClipboardManager myClipboard;
                            myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            myClipboard.setPrimaryClip(myClip);
                            Toast.makeText(getApplicationContext(),
                                    "已经拷贝到剪切板", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    AlertDialog srDialog;

    /**
     * Builds a device string from Build fields, the serial read by reflection or a fixed fallback,
     * plus srAdd, copies it into a 400-byte buffer and calls setFrame4 with a negative length when
     * verifying a code and a positive one when deriving the device code. "ok!" in the result means
     * success; with an empty srAdd, a 31- or 32-byte result becomes mysr0.
     */
    boolean checkSr(String srAdd) {

        String sid = "nntest";
        try {
            // Reflection lets the lookup fail quietly, keeping the fallback.
            Field field = Build.class.getField("SERIAL");
            sid = field.get(null).toString();

        } catch (Exception e) {
        }
        sid = Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE
                + Build.DISPLAY + Build.HOST + Build.ID + sid + Build.MODEL
                + Build.PRODUCT + Build.PRODUCT + Build.TAGS + Build.TYPE
                + Build.USER + Build.MANUFACTURER;
        sid += srAdd;
        byte[] bs;
        try {
            bs = sid.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        // Zero-filled 400-byte buffer; the native call gets the string's byte length, not the
        // buffer size.
        byte[] bs2 = new byte[400];
        System.arraycopy(bs, 0, bs2, 0, bs.length);
        Log.d(TAG, "Getsr");
        // The sign of the length tells the native side which of the two jobs to do.
        int ret = setFrame4(bs2, null, srAdd.length() > 0 ? -bs.length
                : bs.length);
        String sRet = "not";
        if (ret > 0) {
            try {
                sRet = new String(bs2, 0, ret, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            sRet = String.valueOf(ret);
        }
        if (sRet.compareTo("ok!") == 0) {
            Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT)
                    .show();
            return true;
        } else {
            // A 31-byte device code is padded to 32 with a leading "0", so mysr0 always has 32
            // characters when set here.
            if (srAdd.length() == 0) {
                if (ret == 31) {
                    sRet = "0" + sRet;
                    ret = 32;
                }
                if (ret == 32) {
                    mysr0 = sRet;
                    return true;
                }
            }
            return false;
        }
    }
}
