/*
 * Drives the number-import screens: the filter switches (ImportInputSetActivity), the prefix
 * screen (ImportPrefixActivity), the input screen (ImportInputActivity) for typed, file and photo
 * numbers, the result and reject list (ImportInputResultActivity), and the spreadsheet upload
 * screen (FileUploadActivity). Settings are seeded into or read from the "SysConfig" preferences
 * the screens use, and each screen is built from an intent. Results are read back from the
 * activity's shadow, and where one screen opens another, the started intent is built into the
 * second screen and its result fed back with receiveResult. Clicks go through tap, which waits out
 * the shared fast-click window and drains the main looper, and background work is waited for with
 * await.
 */
package com.jalnevio.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import org.robolectric.shadows.ShadowActivity;
import app.util2.LoginPrefs;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util2.PhoneUtils;
import app.dao.TrackDao;
import app.database.DataPaths;
import app.database.DatabaseHelper;
import app.database.DatabaseUpgrader;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import backend.BackendServer;
import fi.iki.elonen.NanoHTTPD;

/** The number-import screens: filter settings, prefixes, the result and rejected-number list. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Time of the last tap. It is static because JUnit creates a new instance for every test, and
     * the fast-click window it spaces taps against is shared across tests.
     */
    private static long lastTap;
    private Application app;
    private SharedPreferences sysConfig;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the screens read their filter rules and prefixes from, so
        // tests can seed them before a screen opens and check what it saved.
        sysConfig = app.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
    }

    /**
     * One backend for the whole class, started in startServer and stopped in stopServer.
     */
    private static BackendServer server;

    /** A list picker left open would keep the app's shared picker from opening in later tests. */
    @After
    public void closeDialog() {
        // getLatestDialog returns null when no dialog was shown in the test, hence the check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Listens on port 18080, which must be free. NanoHTTPD's start(timeout, daemon) runs the
        // server on a daemon thread, so it cannot keep the JVM alive.
        server = new BackendServer(18080);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    // PhoneUtils.isNotFastClick's 800 ms window is shared by every screen in the JVM: let it pass
    // so the next test class's first tap counts.
    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.stop();
        Thread.sleep(850);
    }

    // The three filters; digits excludes the other two and one filter always stays on.
    @Test
    public void filterSwitchesKeepOneRuleOn() {
        // With no filter preferences saved, the screen opens with the digits rule on.
        Activity screen = Robolectric.buildActivity(ImportInputSetActivity.class).setup().get();
        Switch mobile = screen.findViewById(R.id.switchMobilePhone);
        Switch tele = screen.findViewById(R.id.switchTelePhone);
        Switch digits = screen.findViewById(R.id.switchDigital);
        assertTrue(digits.isChecked());

        // Turning mobile on turns digits off, and both changes are written to preferences at once,
        // not on leaving the screen.
        mobile.setChecked(true);
        assertFalse(digits.isChecked());
        assertTrue(sysConfig.getBoolean("ImportMobile", false));
        assertFalse(sysConfig.getBoolean("ImportDigital", true));

        tele.setChecked(true);
        // Telephone is still on, so switching mobile off leaves digits off. Only when the last of
        // mobile and telephone goes off does digits come back.
        mobile.setChecked(false);
        assertFalse(digits.isChecked());
        tele.setChecked(false);
        assertTrue(digits.isChecked());

        // Switching off digits while it is the only rule turns mobile back on as the fallback, and
        // that is saved too.
        digits.setChecked(false);
        assertTrue(mobile.isChecked());
        assertTrue(sysConfig.getBoolean("ImportMobile", false));
    }

    // Call prefixes for one SIM are stored ";"-separated and summed up for the caller.
    @Test
    public void callPrefixSingleSim() throws Exception {
        // No active SIM subscriptions are set here, so the screen shows one prefix row.
        Activity screen = prefixScreen("ModeConfig");
        assertEquals(View.GONE, screen.findViewById(R.id.laySim2).getVisibility());
        assertEquals("外呼前缀：", text(screen, R.id.tvSim1));
        // The gap of two spaces between "12" and "34" is saved and returned as the single
        // separator in "12;34". The field 30 is stored as the int CallMaxPrefix1.
        type(screen, R.id.etContent1, "12  34");
        type(screen, R.id.etNumber1, "30");
        tap(screen, R.id.tvOk);

        // 802 is also the request code the input screen uses when it opens this screen.
        assertEquals(802, shadowOf(screen).getResultCode());
        assertEquals("12;34", shadowOf(screen).getResultIntent().getStringExtra("Number"));
        assertEquals("12;34", sysConfig.getString("CallPrefix1", null));
        assertEquals(30, sysConfig.getInt("CallMaxPrefix1", 0));
        // The second card's prefix is saved as an empty string even though its row is hidden.
        assertEquals("", sysConfig.getString("CallPrefix2", null));
    }

    // With two SIM cards each card gets its own prefix row and a labelled line in the summary.
    @Test
    public void callPrefixDualSim() throws Exception {
        SubscriptionManager manager = app.getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> cards = new ArrayList<>();
        cards.add(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        cards.add(SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        // Two active subscriptions in slots 0 and 1 make the screen show the second prefix row.
        shadowOf(manager).setActiveSubscriptionInfoList(cards);

        Activity screen = prefixScreen("ModeConfig");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.laySim2).getVisibility());
        // With the first prefix cleared, the summary returned holds only the second card's
        // labelled line.
        type(screen, R.id.etContent1, "");
        type(screen, R.id.etContent2, "9");
        tap(screen, R.id.tvOk);
        assertEquals("副卡：9", shadowOf(screen).getResultIntent().getStringExtra("Number"));
        assertEquals("9", sysConfig.getString("CallPrefix2", null));
    }

    // Without leave to read the SIM cards the screen falls back to one prefix and says why.
    @Test
    public void callPrefixWithoutSimPermission() {
        // Turning off the phone-state permission on the subscription manager makes reading the
        // cards fail: the screen toasts and shows only one row.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setReadPhoneStatePermission(false);
        Activity screen = prefixScreen("ModeConfig");
        assertEquals("读取手机卡信息授权出错", toast());
        assertEquals(View.GONE, screen.findViewById(R.id.laySim2).getVisibility());
    }

    // The import prefix comes back with the chosen type and is kept for next time.
    @Test
    public void importPrefixReturnsPrefixAndType() throws Exception {
        // Seeded so the test can see the import mode prefill the field from ImportPrefix.
        sysConfig.edit().putString("ImportPrefix", "010").apply();
        Activity screen = prefixScreen("ModeImport");
        assertEquals("010", text(screen, R.id.etContent1));
        assertEquals(View.GONE, screen.findViewById(R.id.layNumber1).getVisibility());
        type(screen, R.id.etContent1, "021");
        // The alternate type is returned as "TypeAlternate" under "Type", and is what makes the
        // input screen prefix every other line.
        screen.findViewById(R.id.rdbAlternate).performClick();
        tap(screen, R.id.tvOk);

        assertEquals(802, shadowOf(screen).getResultCode());
        assertEquals("021", shadowOf(screen).getResultIntent().getStringExtra("Number"));
        assertEquals("TypeAlternate", shadowOf(screen).getResultIntent().getStringExtra("Type"));
        assertEquals("021", sysConfig.getString("ImportPrefix", null));
    }

    // Without a mode the screen only offers to leave.
    @Test
    public void prefixWithoutModeExits() {
        // The intent carries no "Mode" extra; the error dialog's positive button finishes the
        // screen.
        Activity screen = Robolectric.buildActivity(ImportPrefixActivity.class).setup().get();
        assertEquals("传入数据异常！", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(screen.isFinishing());
    }

    // The import summary counts each kind of rejected number and reports the change to the caller.
    @Test
    public void importSummaryCountsRejects() throws Exception {
        // The summary screen gets the totals and one list per kind of rejected number.
        // "ResultFromMain" and "ResultCheckRoot" are passed as true, and the assertions show a
        // cross-lead dedupe line and no in-lead one.
        Intent intent = new Intent(app, ImportInputResultActivity.class)
                .putExtra("ResultType", "TypeImport").putExtra("ResultFromMain", true).putExtra("ResultCheckRoot", true)
                .putExtra("ResultPhoneTotal", 3).putExtra("ResultPhoneSuccess", 3)
                .putStringArrayListExtra("ResultPhoneCheckList", list("12345"))
                .putStringArrayListExtra("ResultPhoneRepeatList", list("13800000001"))
                .putStringArrayListExtra("ResultPhoneBlackList", list("13800000002", "13800000003"))
                .putStringArrayListExtra("ResultPhoneRootRepeatList", list("13800000004"));
        Activity screen = Robolectric.buildActivity(ImportInputResultActivity.class, intent).setup().get();
        String message = text(screen, R.id.tvMessage);
        assertTrue(message, message.startsWith("本次共有记录：5 条\n共成功导入号码：3 条"));
        assertTrue(message, message.contains("解析号码有重复：1 条\n解析号码格式不正确：1 条"));
        assertTrue(message, message.contains("去除黑名单号码：2 条"));
        assertTrue(message, message.contains("跨线索导入去重：1 条"));
        assertFalse(message, message.contains("本线索内导入去重"));
        // Export is offered, and the screen sets RESULT_OK with DataChanged "Y" on opening,
        // without any tap.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnExport).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Y", shadowOf(screen).getResultIntent().getStringExtra("DataChanged"));

        // The export text is built in the background, so await polls until the result area is
        // shown. The expected text pins the output order: the two blacklist numbers come out in
        // the reverse of the order passed.
        tap(screen, R.id.btnExport);
        await(() -> screen.findViewById(R.id.clResult).getVisibility() == View.VISIBLE);
        assertEquals("解析号码有重复：\n13800000001\n\n解析号码格式不正确：\n12345\n\n去除黑名单号码：\n13800000003\n13800000002\n跨线索导入去重：\n13800000004\n",
                text(screen, R.id.etContent));
    }

    // The rejected numbers of a check are listed and saved as a text file that can be sent on.
    @Test
    public void checkListIsSavedAndShared() throws Exception {
        // TypeCheck opens straight on the reject list with its own title. Its text is filled
        // asynchronously, again in reverse order ("abc" before "12345").
        Intent intent = new Intent(app, ImportInputResultActivity.class).putExtra("ResultType", "TypeCheck")
                .putStringArrayListExtra("ResultPhoneCheckList", list("12345", "abc"))
                .putStringArrayListExtra("ResultPhoneRepeatList", list());
        Activity screen = Robolectric.buildActivity(ImportInputResultActivity.class, intent).setup().get();
        assertEquals("被过滤的号码清单", text(screen, R.id.tvTitle));
        await(() -> !text(screen, R.id.etContent).isEmpty());
        assertEquals("解析号码格式不正确：\nabc\n12345\n", text(screen, R.id.etContent));

        // Saving writes the list as UTF-8 to a file named with the current date under external
        // storage, then shows a dialog whose positive button starts a share chooser.
        tap(screen, R.id.ivSave);
        await(() -> ShadowDialog.getLatestDialog() != null);
        File file = new File(Environment.getExternalStorageDirectory(), "电销电话/导出数据/无效号码" + PhoneUtils.getCurrentDate() + ".txt");
        assertEquals("解析号码格式不正确：\nabc\n12345\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    // Typed numbers are checked by the rules; the rejects are confirmed before the rest go back.
    @Test
    public void typedNumbersFilteredAndReturned() throws Exception {
        // Only the mobile rule is on. Traced: "138 0013 8000" becomes 13800138000 and is kept;
        // "1380013800" is one digit short and is rejected; the third line repeats the first and
        // goes to the repeat list; "(010)12345678" becomes 01012345678 and is rejected as not
        // mobile; "013900139000" is kept. That gives 2 rejects plus 1 repeat, the 3 in the dialog.
        sysConfig.edit().putBoolean("ImportMobile", true).putBoolean("ImportTele", false).putBoolean("ImportDigital", false).apply();
        Activity screen = inputScreen("TypeInput", null);
        assertEquals("输入号码", text(screen, R.id.tvTitle));
        assertEquals("点击修改过滤规则(已限定手机号)", text(screen, R.id.tvFormat));
        type(screen, R.id.etContent, "138 0013 8000\n1380013800\n13800138000\n(010)12345678\n013900139000");
        // The count line counts raw lines, 5, before any filtering.
        assertEquals("共输入 5 行", text(screen, R.id.tvCount));

        tap(screen, R.id.btnSave);
        assertEquals("您输入的号码中，有 3 条不符合过滤规则，将不会导入，是否继续？", dialogMessage());
        assertEquals("无效过滤号码，共 3 条，点击查看详情 ", text(screen, R.id.tvClearList));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        // Typed input returns code 205 with the kept numbers as a String array, the rejects and
        // repeats as ArrayLists, and "0" as the list source.
        assertEquals(205, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(List.of("13800138000", "013900139000"), List.of(result.getStringArrayExtra("PhoneNumberList")));
        assertEquals(List.of("1380013800", "01012345678"), result.getStringArrayListExtra("PhoneNumberClearList"));
        assertEquals(List.of("13800138000"), result.getStringArrayListExtra("PhoneNumberRepeatList"));
        assertEquals("0", result.getStringExtra("PhoneListFrom"));
    }

    // The rejected numbers of the last check open in the list screen; with nothing valid nothing goes back.
    @Test
    public void rejectedNumbersListedAndNothingValidStays() throws Exception {
        sysConfig.edit().putBoolean("ImportMobile", true).putBoolean("ImportDigital", false).apply();
        Activity screen = inputScreen("TypeInput", null);
        type(screen, R.id.etContent, "12345\n888");
        // The check button filters without saving: both lines fail the mobile rule, so the box is
        // emptied and they become the reject list the link below opens.
        tap(screen, R.id.fabCheck);
        assertEquals("", text(screen, R.id.etContent));
        tap(screen, R.id.tvClearList);
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImportInputResultActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("TypeCheck", list.getStringExtra("ResultType"));
        assertEquals(List.of("12345", "888"), list.getStringArrayListExtra("ResultPhoneCheckList"));

        type(screen, R.id.etContent, "12345");
        // With only rejected text left, saving keeps nothing valid, so it toasts and stays open.
        tap(screen, R.id.btnSave);
        assertEquals("请输入电话号码！", toast());
        assertFalse(screen.isFinishing());
    }

    // A .txt or .csv file's numbers are picked out of its text; the list is named after the file.
    @Test
    public void textFileNumbersImported() throws Exception {
        // Mobile and telephone rules are on. The header row and the row without a number give
        // nothing, while the dashed numbers lose their dashes. The kept lines are written back
        // joined with CRLF.
        sysConfig.edit().putBoolean("ImportMobile", true).putBoolean("ImportTele", true).putBoolean("ImportDigital", false).apply();
        File file = new File(Environment.getExternalStorageDirectory(), "客户.csv");
        Files.write(file.toPath(), "姓名,电话\n张三,138-0013-8000\n李四,010-12345678\n王五,无\n".getBytes("UTF-8"));
        Activity screen = inputScreen("TypeFile", file.getAbsolutePath());
        await(() -> text(screen, R.id.tvFileName).equals("载入数据文件：客户.csv"));
        assertEquals("13800138000\r\n01012345678\r\n", text(screen, R.id.etContent));

        tap(screen, R.id.btnSave);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(List.of("13800138000", "01012345678"), List.of(result.getStringArrayExtra("PhoneNumberList")));
        // The list name is the file name without its extension, and "3" marks a file as the
        // source.
        assertEquals("客户", result.getStringExtra("PhoneListName"));
        assertEquals("3", result.getStringExtra("PhoneListFrom"));
    }

    // A prefix chosen on the prefix screen goes in front of every line, or every other line.
    @Test
    public void prefixAddedToNumbers() throws Exception {
        Activity screen = inputScreen("TypeInput", null);
        type(screen, R.id.etContent, "12345678\n87654321\n23456789");
        // The prefix button opens the prefix screen for result 802. The test builds that screen
        // from the same intent and feeds its result back, as the system would.
        tap(screen, R.id.fabPrefix);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(802, asked.requestCode);

        Activity prefixScreen = Robolectric.buildActivity(ImportPrefixActivity.class, asked.intent).setup().get();
        type(prefixScreen, R.id.etContent1, "021");
        prefixScreen.findViewById(R.id.rdbAlternate).performClick();
        tap(prefixScreen, R.id.tvOk);
        shadowOf(screen).receiveResult(asked.intent, shadowOf(prefixScreen).getResultCode(), shadowOf(prefixScreen).getResultIntent());
        // Alternate mode prefixes the first and third lines and leaves the second as typed.
        assertEquals("02112345678\r\n87654321\r\n02123456789\r\n", text(screen, R.id.etContent));
    }

    // The filter screen opens from the rules line, and its rules show on return; the order can be reversed.
    @Test
    public void filterRulesReloadAndOrderReverses() throws Exception {
        // With default preferences the rule line names digits.
        Activity screen = inputScreen("TypeInput", null);
        assertEquals("点击修改过滤规则(已限定数字)", text(screen, R.id.tvFormat));
        tap(screen, R.id.tvFormat);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ImportInputSetActivity.class.getName(), asked.intent.getComponent().getClassName());
        // Preferences are changed while the filter screen is notionally open. The cancelled result
        // with no data still makes the input screen reread them, so rules are reloaded on any
        // return.
        sysConfig.edit().putBoolean("ImportTele", true).putBoolean("ImportDigital", false).apply();
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("点击修改过滤规则(已限定 座机号)", text(screen, R.id.tvFormat));

        type(screen, R.id.etContent, "01012345678\n02187654321");
        // The sort button reverses the current line order.
        tap(screen, R.id.fabSort);
        assertEquals("02187654321\r\n01012345678\r\n", text(screen, R.id.etContent));
    }

    // Photo OCR needs a login; the photo goes to the backend and the numbers read come into the box.
    @Test
    public void photoNumbersRecognised() throws Exception {
        Activity screen = inputScreen("TypeOcr", null);
        assertEquals("拍照取号", text(screen, R.id.tvTitle));
        // The login check runs after a delay, so the looper is advanced 300 ms before its dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("此项功能需要您先登录您的账号！", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        LoginPrefs.setHasLogin(app, true);
        // After login is set, the camera and storage permissions are granted so the camera choice
        // in the popup can start the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        tap(screen, R.id.layOCR);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.layCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(Environment.getExternalStorageDirectory(), "Pictures/takephoto/" + output.getLastPathSegment());
        Files.write(photo.toPath(), "名片 13800138000 电话 010-62345678".getBytes("UTF-8"));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        await(() -> !text(screen, R.id.etContent).isEmpty());
        // The landline comes back without its area code. The photo file is deleted once
        // recognition is done.
        assertEquals("13800138000\r\n62345678\r\n", text(screen, R.id.etContent));
        assertFalse(photo.exists());
    }

    // An .xls whose header names the phone column goes into a new list at once. In this build
    // the app-name check in isValidNumber (left in force) writes each number into btn3 from the
    // import's worker thread, which Android refuses: the import stops and nothing is kept.
    @Test
    public void xlsImportStoppedByAppNameCheck() throws Exception {
        // Each upload test starts from a newly initialised database so the row checks below see
        // only this import.
        freshDatabase();
        File file = xls("客户.xls", new String[][]{{"姓名", "手机号", "地区"}, {"张三", "13800138000", "北京"}, {"李四", "13900139000", "上海"}});
        Activity screen = uploadScreen(file, "UploadTypeNew", null);
        await(() -> text(screen, R.id.tvMessage).startsWith("导入时发生异常"));
        assertTrue(text(screen, R.id.tvMessage).contains("Only the original thread that created a view hierarchy can touch its views"));
        // Both header cells were recognised, so the phone and name columns were set without a
        // manual choice.
        assertEquals("手机号", text(screen, R.id.tvPhone));
        assertEquals("姓名", text(screen, R.id.tvName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivClose).getVisibility());
        SQLiteDatabase db = new DatabaseHelper(app).openDatabase();
        // row returns an empty string when a query has no rows, so these checks mean nothing was
        // stored.
        assertEquals("", row(db, "select track_name from track_list where track_name = '客户'"));
        assertEquals("", row(db, "select phone_number from track_phones"));
        db.close();
    }

    // With no phone header the columns are chosen by hand: a phone column is required and
    // must differ from the name column; the chosen columns are marked in the header preview.
    @Test
    public void xlsColumnsChosenByHand() throws Exception {
        freshDatabase();
        File file = xls("名单.xls", new String[][]{{"姓名", "号码", "备注"}, {"甲", "13800138000", ""}, {"乙", "13700137000", ""}});
        // Appends to the existing lead "quick" instead of creating a new list.
        Activity screen = uploadScreen(file, "UploadTypeAppend", "quick");
        await(() -> screen.findViewById(R.id.btnOk).getVisibility() == View.VISIBLE);
        // The sheet chooser is hidden for a one-sheet workbook. The row count 3 includes the
        // header row.
        assertEquals(View.GONE, screen.findViewById(R.id.laySheet).getVisibility());
        assertEquals("3", text(screen, R.id.tvRows));
        assertEquals("姓名", text(screen, R.id.tvName));
        // The header of column B is not recognised as a phone header, so the phone column stays
        // unset until chosen by hand.
        assertEquals("号码", text(screen, R.id.tvCellTitleB));

        tap(screen, R.id.btnOk);
        assertEquals("“电话号码”对应的列尚未设定！", toast());
        tap(screen, R.id.tvPhone);
        // Item 0 is column A, the column already used for the name, so the next confirm is
        // refused.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvSelect)).performItemClick(0);
        tap(screen, R.id.btnOk);
        assertEquals("“电话号码”和“客户姓名”不能使用同一列数据！", toast());

        tap(screen, R.id.tvPhone);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvSelect)).performItemClick(1);
        assertEquals("号码", text(screen, R.id.tvPhone));
        // The header preview colours the phone column green and the name column blue.
        assertEquals(app.getColor(R.color.greenPrimary), ((ColorDrawable) screen.findViewById(R.id.tvCellTitleB).getBackground()).getColor());
        assertEquals(app.getColor(R.color.bluePrimary), ((ColorDrawable) screen.findViewById(R.id.tvCellTitleA).getBackground()).getColor());
        tap(screen, R.id.btnOk);
        await(() -> text(screen, R.id.tvMessage).startsWith("导入时发生异常"));
    }

    // With several sheets the sheet is chosen (empty ones are not offered, hidden ones are marked);
    // a file that is no workbook is refused.
    @Test
    public void sheetChosenAndBadFileRefused() throws Exception {
        freshDatabase();
        // Three sheets: Sheet1 with two rows, Sheet2 empty, and Sheet3, which xls always hides.
        File file = xls("两表.xls", new String[][]{{"姓名", "电话"}, {"甲", "13800138000"}}, new String[0][],
                new String[][]{{"公司", "联系电话", "地址"}, {"乙公司", "13900139000", "杭州"}, {"丙公司", "13600136000", "苏州"}});
        Activity screen = uploadScreen(file, "UploadTypeNew", null);
        await(() -> screen.findViewById(R.id.btnOk).getVisibility() == View.VISIBLE);
        assertEquals("Sheet1", text(screen, R.id.tvSheet));
        assertEquals("2", text(screen, R.id.tvRows));
        tap(screen, R.id.tvSheet);
        ListView sheets = ShadowDialog.getLatestDialog().findViewById(R.id.lvSelect);
        // The empty sheet is not offered, so the chooser holds 2 items and the hidden sheet
        // carries its marker in the "ListItemTitle" field.
        assertEquals(2, sheets.getCount());
        assertEquals("Sheet3[隐藏工作表]", ((Map<?, ?>) sheets.getItemAtPosition(1)).get("ListItemTitle"));
        shadowOf(sheets).performItemClick(1);
        // Switching sheets recounts the rows (header plus two) and detects that sheet's phone
        // header again.
        assertEquals("3", text(screen, R.id.tvRows));
        assertEquals("联系电话", text(screen, R.id.tvPhone));
        assertEquals("Sheet3", text(screen, R.id.tvSheetTitle));

        File bad = new File(Environment.getExternalStorageDirectory(), "坏.xls");
        Files.write(bad.toPath(), "not a workbook".getBytes("UTF-8"));
        Activity refused = uploadScreen(bad, "UploadTypeNew", null);
        // A file that is not a workbook ends with the format-error message and the close icon,
        // without reaching the column choice.
        await(() -> text(refused, R.id.tvMessage).contains("文件格式有误"));
        assertEquals(View.VISIBLE, refused.findViewById(R.id.ivClose).getVisibility());
    }

    // An .xlsx is read from its XML parts: shared (also rich) and inline text, numbers, gaps.
    @Test
    public void xlsxSheetRead() throws Exception {
        freshDatabase();
        File file = new File(Environment.getExternalStorageDirectory(), "新表.xlsx");
        // The .xlsx is built by hand as a zip of the parts the reader uses: the workbook sheet
        // list, its relationship to the sheet part, shared strings and the sheet. Shared string 1
        // is split across two rich-text runs that must read back joined. Row 1 skips column B, A2
        // is an inline string, and C2 is a number written in exponent form.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            entry(zip, "xl/workbook.xml", "<workbook><sheets><sheet name=\"名单\" sheetId=\"1\" r:id=\"rId1\" xmlns:r=\"r\"/></sheets></workbook>");
            entry(zip, "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>");
            entry(zip, "xl/sharedStrings.xml", "<sst><si><t>客户姓名</t></si><si><r><t>号</t></r><r><t>码</t></r></si></sst>");
            entry(zip, "xl/worksheets/sheet1.xml", "<worksheet><sheetData>"
                    + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"s\"><v>1</v></c></row>"
                    + "<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>周七</t></is></c><c r=\"C2\"><v>1.3800138E10</v></c></row>"
                    + "</sheetData></worksheet>");
        }
        Activity screen = uploadScreen(file, "UploadTypeNew", null);
        await(() -> screen.findViewById(R.id.btnOk).getVisibility() == View.VISIBLE);
        assertEquals("名单", text(screen, R.id.tvSheetTitle));
        assertEquals("2", text(screen, R.id.tvRows));
        assertEquals("客户姓名", text(screen, R.id.tvName));
        // The skipped cell B1 shows as an empty header, and it is still offered as one of the 3
        // columns.
        assertEquals("", text(screen, R.id.tvCellTitleB));
        assertEquals("号码", text(screen, R.id.tvCellTitleC));
        tap(screen, R.id.tvPhone);
        ListView columns = ShadowDialog.getLatestDialog().findViewById(R.id.lvSelect);
        assertEquals(3, columns.getCount());
    }

    /**
     * trackId may be null and is then passed as a null extra.
     */
    private Activity uploadScreen(File file, String type, String trackId) {
        Intent intent = new Intent(app, FileUploadActivity.class).putExtra("FileUrl", file.getAbsolutePath())
                .putExtra("UploadType", type).putExtra("TrackId", trackId);
        // Frames are laid out as soon as they are due, as on a device, where the screen has long
        // been laid out when the import reaches its first number.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        return Robolectric.buildActivity(FileUploadActivity.class, intent).setup().get();
    }

    /** The rows of a query, columns joined by "|" and rows by ",". */
    private static String row(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    cells.add(cursor.getString(i));
                }
                rows.add(String.join("|", cells));
            }
        }
        return String.join(",", rows);
    }

    /**
     * Writes each part as one complete UTF-8 entry; closeEntry must run before the next
     * putNextEntry.
     */
    private static void entry(ZipOutputStream zip, String name, String xml) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /**
     * The database file is deleted and initDatabase is called again, so the upload tests always
     * start from a newly created database. delete's result is ignored.
     */
    private void freshDatabase() {
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
    }

    /** An .xls in external storage with one sheet of the given rows (each array a row). */
    private static File xls(String name, String[][]... sheets) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        WritableWorkbook book = Workbook.createWorkbook(file);
        for (int s = 0; s < sheets.length; s++) {
            WritableSheet sheet = book.createSheet("Sheet" + (s + 1), s);
            sheet.getSettings().setHidden(s == 2);
            for (int r = 0; r < sheets[s].length; r++) {
                for (int c = 0; c < sheets[s][r].length; c++) {
                    sheet.addCell(new Label(c, r, sheets[s][r][c]));
                }
            }
        }
        book.write();
        book.close();
        return file;
    }

    private Activity inputScreen(String type, String filePath) {
        // filePath is null for types other than TypeFile.
        Intent intent = new Intent(app, ImportInputActivity.class).putExtra("Type", type).putExtra("FilePath", filePath);
        return Robolectric.buildActivity(ImportInputActivity.class, intent).setup().get();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    private Activity prefixScreen(String mode) {
        Intent intent = new Intent(app, ImportPrefixActivity.class).putExtra("Mode", mode);
        return Robolectric.buildActivity(ImportPrefixActivity.class, intent).setup().get();
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(List.of(items));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The app's toasts put their text in a custom view under R.id.toast_text, so the text is read
     * from there; the method returns null when no toast was shown.
     */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    static void tap(Activity screen, int id) throws InterruptedException {
        // Sleeps until 850 ms after the previous tap, or not at all if that time has passed.
        // Example: last tap at 1000 ms, now 1300 ms, sleep 550 ms. The looper is drained after the
        // click so posted work has run before the assertions.
        Thread.sleep(Math.max(0, lastTap + 850 - System.currentTimeMillis()));
        screen.findViewById(id).performClick();
        lastTap = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 250 × 20 ms, about 5 s, idling the main looper each round so results
        // posted from worker threads are applied. On timeout it returns silently and leaves the
        // failure to the next assertion.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
