/*
 * Tests the app's calling extras under Robolectric, each on a freshly built database and a stub
 * call log shared with CallsTest. The PC link runs over real sockets: a local WebSocket server
 * plays the helper and pushes Base64 DES-encrypted commands made by des, while the HTTP variant is
 * reached with OkHttp on a local port the screen serves. Outcomes are read back from SQL rows,
 * preferences, toasts and started intents. started skips unrelated launches, and await repeats a
 * check until it holds. Every tap goes through tap, which spaces clicks at least 850 ms apart
 * because the app ignores quick repeats, and the class hooks carry that spacing across
 * neighbouring test classes.
 */
package com.jalnevio.se;

import static com.jalnevio.se.AccountTest.await;
import static com.jalnevio.se.AccountTest.text;
import static com.jalnevio.se.AccountTest.toast;
import static com.jalnevio.se.AccountTest.type;
import static com.jalnevio.se.CallsTest.phoneOf;
import static com.jalnevio.se.CallsTest.sql;
import static com.jalnevio.se.CallsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import app.callpopup.CallRecordStore;
import app.callpopup.HttpCallStore;
import app.dao.SysPassDao;
import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.util2.FirstRunPrefs;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The call extras: the PC dialing assistant (WebSocket and HTTP), incoming calls, scan lists, searches, stats. */
@RunWith(RobolectricTestRunner.class)
public class CallExtrasTest {
    /**
     * The test application, fetched again for each test.
     */
    private Application app;

    /**
     * Resets the database like the reminder tests and empties the static call-log rows before the
     * stub is registered under the call-log authority, so each test sees only the calls it adds
     * with incoming.
     */
    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
        CallsTest.CallLogProvider.rows.clear();
        Robolectric.setupContentProvider(CallsTest.CallLogProvider.class, CallLog.AUTHORITY);
    }

    /**
     * today(0, "09:00:00") gives today's date followed by that time, and today(-1, …) gives
     * yesterday's. The results are used as call_end, placing a call inside or outside a date
     * window.
     */
    static String today(int addDays, String time) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, addDays);
        return PhoneUtils.formatIsoDate(day) + " " + time;
    }

    /**
     * Inserts a finished call on the 'quick' track, then points the phone's last_call_id at it and
     * raises its call_times by one. The phone row must already exist, or the update changes
     * nothing.
     */
    static void call(String callId, String phoneId, String end, int len, String status) {
        sql("insert into track_calls(call_id, track_id, phone_id, call_end, call_len, call_status, call_sim, record_path, call_log, type)"
                + " values(?, 'quick', ?, ?, ?, ?, 1, '', '', 1)", callId, phoneId, end, len, status);
        sql("update track_phones set last_call_id = ?, call_times = call_times + 1 where phone_id = ?", callId, phoneId);
    }

    /**
     * Adds a call-log row in the column order the CallsTest stub serves. The type is always
     * INCOMING_TYPE and the cached name is always 来电人, which the idle test later finds in c_name.
     */
    private static void incoming(int id, String number, long date, int duration) {
        CallsTest.CallLogProvider.rows.add(new Object[]{id, number, "来电人", date, duration, CallLog.Calls.INCOMING_TYPE, "0"});
    }

    /** The next started activity of the given class, skipping others (help pages and the like). */
    private static Intent started(Activity screen, Class<?> type) throws InterruptedException {
        // A one-element array lets the lambda hand back its find. Each check drains started
        // intents until one of the class appears; unmatched intents are consumed and lost to any
        // later call.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The child at index of the list container, or null when the index is past the last row.
     */
    private static View row(Activity screen, int listId, int index) {
        return ((ViewGroup) screen.findViewById(listId)).getChildAt(index);
    }

    /**
     * Time of the last tap, shared by every test in the class so the spacing holds from one test
     * to the next.
     */
    private static long lastTap;

    // PhoneUtils.isNotFastClick's window is shared with the test classes run before and after this one.
    @BeforeClass
    public static void clickWindowOfEarlierClasses() {
        // Starting the window when the class begins covers a click the previous class may have
        // made just before.
        lastTap = System.currentTimeMillis();
    }

    @AfterClass
    public static void clickWindowForLaterClasses() throws InterruptedException {
        // Waits out whatever remains of the window, so the next class's first click is not
        // swallowed.
        Thread.sleep(Math.max(0, lastTap + 850 - System.currentTimeMillis()));
    }

    /** Clicks a view of a screen or a popup, waiting out the app's double-tap guard (PhoneUtils.isNotFastClick). */
    private static void tap(View root, int id) throws InterruptedException {
        // If the last tap was 300 ms ago this sleeps 550 ms; once more than 850 ms have passed,
        // max keeps the sleep at 0.
        Thread.sleep(Math.max(0, lastTap + 850 - System.currentTimeMillis()));
        root.findViewById(id).performClick();
        // The time is taken after the click, so the next wait counts from when it happened. The
        // idle that follows runs what the click posted.
        lastTap = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity screen, int id) throws InterruptedException {
        tap(screen.getWindow().getDecorView(), id);
    }

    /**
     * Clicks a button on the newest dialog without the tap spacing.
     */
    private static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String des(String text) throws Exception {
        // The key bytes serve as both the DES key and the CBC IV. The test relies on the app
        // decrypting with this same cipher, key and IV, both for pushed commands and for the
        // scanned address.
        byte[] key = "YOUR_KEY".getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                new IvParameterSpec(key));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    /** A camera picture of a QR code holding the text. */
    private static Bitmap qrPicture(String text) throws Exception {
        // Each set module of the matrix becomes a black pixel and the rest white, giving the
        // 200×200 bitmap the camera result returns in its data extra.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    /** The PC helper's side of the WiFi link: sends what it is given, keeps what the phone answers. */
    static class PcHelper extends WebSocketServer {
        /**
         * Messages arrive on the server's own thread while the test thread polls, hence a list
         * that is thread-safe to read and append.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * Sent in order to any client as soon as it connects.
         */
        final List<String> toSend;

        PcHelper(int port, List<String> toSend) {
            super(new InetSocketAddress("127.0.0.1", port));
            this.toSend = toSend;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Everything is pushed straight on connect, so the phone gets both commands without
            // asking for them.
            for (String message : toSend) {
                conn.send(message);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    // PC link over WiFi: the screen pairs with the helper by scanning its QR code and keeps its
    // address; a number the PC pushes is recorded as a quick phone and dialed, and the call's
    // result goes back to the PC. A pushed text that is no number is refused back to the PC.
    @Test
    public void numberPushedByPcOverWebSocketIsDialedAndAnswered() throws Exception {
        // Binding port 0 finds a free port, and the socket is closed again so the helper can bind
        // it.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The first command carries text that is no number, so the refusal path runs. The second
        // has dashes, and dialing it expects 13812345678.
        PcHelper pc = new PcHelper(port, List.of(des("call:12ab"), des("call:138-1234-5678")));
        pc.start();
        try {
            // Marks the named first-run step done and sets calls to close by themselves, so no
            // first-run screen or open call blocks the flow.
            FirstRunPrefs.setFirstRun(app, "ImportOpenPC", false);
            CallRecordStore.setBooleanPref(app, "QuickCallAutoClose", true);
            // With camera granted, the scanner goes straight to the capture intent.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            ActivityController<QuickCallActivity> controller = Robolectric.buildActivity(QuickCallActivity.class).setup();
            QuickCallActivity screen = controller.get();
            tap(screen, R.id.btnQRCode);
            Intent scan = started(screen, QrcodeActivity.class);
            Activity scanner = Robolectric.buildActivity(QrcodeActivity.class, scan).setup().get();
            Intent camera = shadowOf(scanner).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // Feeds the picture back as the camera's result. The QR holds the encrypted server
            // address, and the scanner returns it and finishes.
            shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK,
                    new Intent().putExtra("data", qrPicture(des("ws://127.0.0.1:" + port))));
            assertTrue(scanner.isFinishing());
            // Passes the scanner's result to the quick-call screen, which connects to the helper
            // and receives both pushed commands.
            shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

            Intent dial = started(screen, SimCallActivity.class);
            assertEquals("Quick", dial.getStringExtra("RecordMode"));
            assertEquals("13812345678", dial.getStringExtra("PhoneNumber"));
            assertTrue(dial.getBooleanExtra("FromPC", false));
            // The phone is stored before dialing, so the id in the intent already names a row with
            // track quick and data_from 5.
            String phoneId = dial.getStringExtra("PhoneId");
            assertEquals("13812345678", phoneOf(phoneId, "phone_number"));
            assertEquals("quick", phoneOf(phoneId, "track_id"));
            assertEquals("5", phoneOf(phoneId, "data_from"));
            assertEquals("已连接外呼助手", text(screen, R.id.tvConnect));
            assertEquals("ws://127.0.0.1:" + port, CallRecordStore.getLastServer(app));
            // The refused text goes back as call_end "cancel" with the raw text as the number.
            await(() -> pc.received.contains("{\"call_end\":\"cancel\",\"phone_number\":\"12ab\"}"));

            // A result with status "1" is reported to the PC as call_y for the dialed number.
            shadowOf(screen).receiveResult(dial, Activity.RESULT_OK,
                    new Intent().putExtra("ResultCallStatus", "1").putExtra("ResultCallId", phoneId));
            await(() -> pc.received.contains("{\"call_end\":\"call_y\",\"phone_number\":\"13812345678\"}"));
            // The screen is shut down before the server is stopped in finally.
            screen.finish();
            controller.pause().stop().destroy();
        } finally {
            // Stops the helper within 1000 ms even when an assertion failed.
            pc.stop(1000);
        }
    }

    /**
     * One client is reused for every request of a test.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Sends a GET when postBody is null and a JSON POST otherwise, returning the body text. Port
     * 8080 is fixed, so the screen must be serving there.
     */
    private String http(String path, String postBody) throws Exception {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:8080" + path);
        if (postBody != null) {
            request.post(RequestBody.create(postBody, MediaType.get("application/json; charset=utf-8")));
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    // PC link over HTTP: the screen serves the helper; once the helper's heartbeat arrives, a
    // start_call it posts is dialed, and the helper reads the call's progress and result. A number
    // that is none is refused with status 3; a trial account past its daily calls is refused too.
    @Test
    public void startCallPostedOverHttpIsDialedAndReported() throws Exception {
        FirstRunPrefs.setFirstRun(app, "QuickCall", false);
        CallRecordStore.setBooleanPref(app, "QuickCallAutoClose", true);
        ActivityController<QuickCallHttpActivity> controller = Robolectric.buildActivity(QuickCallHttpActivity.class).setup();
        QuickCallHttpActivity screen = controller.get();
        try {
            // The first heart checks that the server answers OK, and makes the screen show the
            // helper as connected and switch the HTTP preference on.
            assertEquals("OK", http("/heart", null));
            await(() -> text(screen, R.id.tvConnect).equals("已连接外呼助手"));
            assertTrue(LoginPrefs.getPCUseHttp(app));

            // The test follows each start_call with a heart before expecting any result from it.
            http("/start_call", "{\"number\":\"12ab\"}");
            http("/heart", null);
            // "3" is the status the helper reads for a refused number, here 12ab.
            await(() -> HttpCallStore.getCallStatus(app).equals("3"));
            assertEquals("12ab - 不是有效的号码...", toast());

            http("/start_call", "{\"number\":\"13812345678\"}");
            http("/heart", null);
            Intent dial = started(screen, SimCallActivity.class);
            assertEquals("13812345678", dial.getStringExtra("PhoneNumber"));
            assertTrue(dial.getBooleanExtra("FromPC", false));
            assertEquals("quick", phoneOf(dial.getStringExtra("PhoneId"), "track_id"));
            // While the dial is open get_call reports "0"; after a result with status "2" it
            // reports "2".
            assertEquals("0", new JSONObject(http("/get_call", null)).getString("call_status"));

            shadowOf(screen).receiveResult(dial, Activity.RESULT_OK, new Intent()
                    .putExtra("ResultCallStatus", "2").putExtra("ResultCallId", dial.getStringExtra("PhoneId")));
            assertEquals("2", new JSONObject(http("/get_call", null)).getString("call_status"));

            // Marking the account expired and counting ten calls puts it past the trial limit. The
            // next number is refused with status 3, and no phone row is made for it.
            LoginPrefs.setHasExpire(app, true);
            for (int i = 0; i < 10; i++) {
                CallRecordStore.incrementCallCount(app);
            }
            http("/start_call", "{\"number\":\"13812345679\"}");
            http("/heart", null);
            await(() -> HttpCallStore.getCallStatus(app).equals("3"));
            assertNull(value("select phone_id from track_phones where phone_number = '13812345679'"));
        } finally {
            // The screen is finished and run down even after a failure.
            screen.finish();
            controller.pause().stop().destroy();
        }
    }

    // Incoming call: while it rings, the popup shows the number's history; when the phone goes
    // idle, the answered call from the call log is recorded under that phone, once. A call from a
    // number never dialed is only shown as such.
    @Test
    public void answeredIncomingCallRecordedOnceAtIdle() throws Exception {
        // After granting the permissions and overlay, onCreate runs again so the app's start-up
        // sees them in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
        app.onCreate();
        CallsTest.phone("p1", "13800001111", "");
        // One dial three days ago gives the popup its count of 1 and leaves call_times at 1.
        call("c0", "p1", today(-3, "10:00:00"), 30, "1");
        // Call-log row 41, 75 seconds long and stamped now, waits to be matched when the phone
        // goes idle.
        incoming(41, "13800001111", System.currentTimeMillis(), 75);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800001111");
        // The popup is the newest view added to the window manager, and it reports the one earlier
        // dial.
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals("此号码，您已拨打 1 次", ((TextView) shown.get(shown.size() - 1).findViewById(R.id.tvOther)).getText().toString());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Advancing the looper by a second lets the work that follows the idle change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Exactly one call carries sys_call_id 41, lasting 75 s. call_times rises to 2, and c_name
        // takes the log's cached name.
        assertEquals("1", value("select count(*) from track_calls where sys_call_id = 41"));
        assertEquals("75", value("select call_len from track_calls where sys_call_id = 41"));
        assertEquals("2", phoneOf("p1", "call_times"));
        assertEquals("来电人", phoneOf("p1", "c_name"));

        // A second ring and idle with the same log row adds nothing: 41 is already recorded, so
        // count and call_times stay the same.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800001111");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", value("select count(*) from track_calls where sys_call_id = 41"));
        assertEquals("2", phoneOf("p1", "call_times"));

        // A number never dialed gets the never-dialed popup, and idle records nothing for log row
        // 42.
        incoming(42, "13900009999", System.currentTimeMillis(), 20);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900009999");
        shown = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals("此号码之前未曾拨打过", ((TextView) shown.get(shown.size() - 1).findViewById(R.id.tvDate)).getText().toString());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0", value("select count(*) from track_calls where sys_call_id = 42"));

        // A new log row 43 for the known number is recorded under p1, and call_times reaches 3.
        incoming(43, "13800001111", System.currentTimeMillis(), 50);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800001111");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("50", value("select call_len from track_calls where sys_call_id = 43 and phone_id = 'p1'"));
        assertEquals("3", phoneOf("p1", "call_times"));
    }

    // Incoming-call list: a call from a number never dialed is recorded under a new quick phone
    // and leaves the list.
    @Test
    public void incomingCallOfUnknownNumberAddedAsQuickRecord() throws Exception {
        // Call log and storage permissions are granted so the list loads without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // A call one minute ago lasting 65 seconds, shown as 01:05 since 65 = 1×60 + 5.
        incoming(52, "13900002222", System.currentTimeMillis() - 60000, 65);
        Activity screen = Robolectric.buildActivity(CallInActivity.class).setup().get();
        await(() -> text(screen, R.id.tvRecordCount).equals("共1条记录"));
        View item = row(screen, R.id.call_item_list, 0);
        assertEquals("通话时长 01:05", ((TextView) item.findViewById(R.id.tvCallLength)).getText().toString());

        // Adding and confirming records the call under a new quick phone with call_times 1. The
        // row leaves the list and the quick reload flag is set.
        item.findViewById(R.id.tvAddCall).performClick();
        clickDialog(R.id.btnPositive);
        await(() -> text(screen, R.id.tvRecordCount).equals("共0条记录"));
        String phoneId = value("select phone_id from track_phones where phone_number = '13900002222'");
        assertEquals("quick", phoneOf(phoneId, "track_id"));
        assertEquals("1", phoneOf(phoneId, "call_times"));
        assertEquals("65", value("select call_len from track_calls where sys_call_id = 52 and phone_id = ?", phoneId));
        assertTrue(LoginPrefs.getReloadQuick(app));
    }

    // Scan results: each number found can be dialed as a quick call, and shows as dialed after.
    @Test
    public void scannedNumberDialedAsQuickCall() throws Exception {
        // The blank entry is dropped, so only 2 of the 3 entries are listed.
        Activity screen = Robolectric.buildActivity(ScanCallActivity.class, new Intent()
                .putExtra("PhoneNumberList", new String[]{"13812345678", " ", "02112345678"})).setup().get();
        assertEquals("本次扫码识别号码清单：2 个号码", text(screen, R.id.tvListTitle));
        tap(row(screen, R.id.call_item_list, 0), R.id.tvCall);
        Intent dial = started(screen, SimCallActivity.class);
        assertEquals("13812345678", dial.getStringExtra("PhoneNumber"));
        // The phone is stored before dialing, with data_from "6" where the PC path gave "5".
        assertEquals("6", phoneOf(dial.getStringExtra("PhoneId"), "data_from"));
        // Any result, even one with no data, shows the row as 已拨.
        shadowOf(screen).receiveResult(dial, Activity.RESULT_OK, null);
        assertEquals("已拨", ((TextView) row(screen, R.id.call_item_list, 0).findViewById(R.id.tvStatus)).getText().toString());
    }

    // Call search: the calls of the chosen days are listed; the filter narrows them by call
    // status and by a chosen other tag (not by a longer tag id); an end date before the start
    // date is refused.
    @Test
    public void callSearchByDateWindowAndStatus() throws Exception {
        // The calls fall today, yesterday and ten days ago. The yesterday-to-today window catches
        // c1 and c2, so the count reads 2.
        CallsTest.phone("p1", "13800001111", "张三");
        CallsTest.phone("p2", "13800002222", "");
        CallsTest.phone("p3", "13800003333", "");
        call("c1", "p1", today(0, "09:00:00"), 40, "1");
        call("c2", "p2", today(-1, "15:00:00"), 0, "2");
        call("c3", "p3", today(-10, "10:00:00"), 50, "1");
        Activity screen = Robolectric.buildActivity(CallSearchActivity.class, new Intent()
                .putExtra("StartDate", PhoneUtils.formatIsoDate(addDays(-1))).putExtra("EndDate", PhoneUtils.formatIsoDate(addDays(0))))
                .setup().get();
        await(() -> text(screen, R.id.tvRecordCount).equals("共有 2 条记录"));

        tap(screen, R.id.tvFilter);
        PopupWindow filter = shadowOf(app).getLatestPopupWindow();
        ((TextView) filter.getContentView().findViewById(R.id.tvStatusId)).setText("1");
        tap(filter.getContentView(), R.id.tvSearch);
        await(() -> text(screen, R.id.tvRecordCount).equals("共有 1 条记录"));
        assertEquals("13800001111", ((TextView) row(screen, R.id.orders_item_list, 0).findViewById(R.id.tvPhone)).getText().toString());

        CallsTest.phone("p4", "13800004444", "");
        CallsTest.phone("p5", "13800005555", "");
        CallsTest.phone("p6", "13800006666", "");
        // The tag lists are '1,9', '10' and ',12'. Only p4 holds tag 1 as a whole item: p5's 10
        // merely starts with 1 and p6 has no 1 at all.
        sql("update track_phones set other_tags = '1,9' where phone_id = 'p4'");
        sql("update track_phones set other_tags = '10' where phone_id = 'p5'");
        sql("update track_phones set other_tags = ',12' where phone_id = 'p6'");
        call("c4", "p4", today(0, "10:00:00"), 30, "1");
        call("c5", "p5", today(0, "11:00:00"), 30, "1");
        call("c6", "p6", today(0, "12:00:00"), 30, "1");
        // Login is switched on before the tag filter is used.
        LoginPrefs.setHasLogin(app, true);
        tap(screen, R.id.tvFilter);
        tap(filter.getContentView(), R.id.layOtherTags);
        // Returns code 505 with tag id list ["1"] and its name to the screen, as the chooser
        // would.
        shadowOf(screen).receiveResult(started(screen, OtherTagsChoseActivity.class), 505, new Intent()
                .putStringArrayListExtra("ReturnTagIdList", new ArrayList<>(List.of("1")))
                .putStringArrayListExtra("ReturnTagNameList", new ArrayList<>(List.of("愿意沟通"))));
        tap(filter.getContentView(), R.id.tvSearch);
        // The count already reads 1 from the status filter, so the test waits for the loading
        // layout to hide before reading it.
        await(() -> screen.findViewById(R.id.layLoading).getVisibility() == View.GONE);
        assertEquals("共有 1 条记录", text(screen, R.id.tvRecordCount));
        assertEquals("13800004444", ((TextView) row(screen, R.id.orders_item_list, 0).findViewById(R.id.tvPhone)).getText().toString());

        // A start of today with an end of yesterday is refused with a toast, and the count text is
        // never set.
        Activity reversed = Robolectric.buildActivity(CallSearchActivity.class, new Intent()
                .putExtra("StartDate", PhoneUtils.formatIsoDate(addDays(0))).putExtra("EndDate", PhoneUtils.formatIsoDate(addDays(-1))))
                .setup().get();
        assertEquals("结束日期不应早于开始日期！", toast());
        assertEquals("", text(reversed, R.id.tvRecordCount));
    }

    /**
     * Today's date and time moved by days days.
     */
    private static Calendar addDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }

    // Customer search: a part of the number finds the phone; a search that finds none says so.
    @Test
    public void customerSearchByNumber() throws Exception {
        CallsTest.phone("p1", "13800001111", "张三");
        CallsTest.phone("p2", "13900002222", "李四");
        Activity screen = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
        // 0000111 lies inside 13800001111, so part of the number matches; 137 matches neither
        // phone.
        type(screen, R.id.etSearch, "0000111");
        tap(screen, R.id.btnSearch);
        await(() -> text(screen, R.id.tvRecordCount).equals("共有 1 条记录"));
        // The name is shown inside full-width brackets.
        assertEquals("（张三）", ((TextView) row(screen, R.id.orders_item_list, 0).findViewById(R.id.tvName)).getText().toString());

        type(screen, R.id.etSearch, "137");
        tap(screen, R.id.btnSearch);
        await(() -> text(screen, R.id.tvRecordCount).equals("共有 0 条记录"));
        assertEquals("未能发现符合条件的客户...", toast());
    }

    // Stats: today's figures are shown and shared as text under the nickname; without a nickname
    // sharing asks for one first.
    @Test
    public void statsReportShowsAndSharesTodaysFigures() throws Exception {
        CallsTest.phone("p1", "13800001111", "");
        CallsTest.phone("p2", "13800002222", "");
        // Two calls early today: one of 120 s with status 1 and one of 0 s with status 2. That
        // gives total 2, connected 1, rate 1 of 2 = 50%, minutes 2.00 from 120 s, and an average
        // of 120 s over the one connected call.
        call("c1", "p1", today(0, "00:30:00"), 120, "1");
        call("c2", "p2", today(0, "00:40:00"), 0, "2");
        Activity screen = Robolectric.buildActivity(StatReportActivity.class).setup().get();
        // Advances 700 ms of looper time so the figures start loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        await(() -> text(screen, R.id.tvTotal).equals("2"));
        assertEquals("1", text(screen, R.id.tvConnected));
        assertEquals("50%", text(screen, R.id.tvRate));
        assertEquals("2.00/3", text(screen, R.id.tvMinutes));
        assertEquals("120", text(screen, R.id.tvAverage));

        // Without a nickname, confirming the dialog starts nothing.
        tap(screen, R.id.tvShare);
        clickDialog(R.id.btnPositive);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Stores the nickname under MyName, so a new stats screen can share.
        new SysPassDao(app).replacePass("MyName", "小王");
        Activity named = Robolectric.buildActivity(StatReportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        await(() -> text(named, R.id.tvTotal).equals("2"));
        tap(named, R.id.tvShare);
        clickDialog(R.id.btnPositive);
        // The share goes through a chooser, and the real share intent sits inside EXTRA_INTENT.
        // Its text starts with the nickname line, then the figures.
        Intent share = shadowOf(named).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("我的昵称：小王\n\n拨打总数：2\n已接通：1\n未接通：1\n接通率：50%"));
    }
}
