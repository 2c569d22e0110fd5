/*
 * Drives the app's settings screens under Robolectric against a freshly built database and the
 * "SysConfig" preferences, checking both what each screen shows and what it writes. Each test
 * builds an activity, fills its fields through the type and tap helpers, then reads the outcome
 * back from SharedPreferences, a DAO or the views. List screens and their editors are chained by
 * hand: editorFor builds the editor from the intent the list started, and returnResult feeds the
 * editor's result back to the list. The double-tap clock in PhoneUtils is static and shared by
 * every screen and test, so it is reset before each click, and await polls for work done on worker
 * threads.
 */
package com.jalnevio.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.callpopup.CallRecordStore;
import app.dao.BlackListDao;
import app.dao.CaseCharDao;
import app.dao.DbCaseValueDao;
import app.dao.TrackDao;
import app.dao.TrackTagDao;
import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.loading.QuickSetPopup;
import app.util2.PhoneUtils;
import model.CaseCharInfo;

/** The settings screens: call warnings and caps, custom field values, tags, blacklist, tracks, customer sources. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application, new for each test; every DAO and preference read in these tests
     * goes through it.
     */
    private Application app;
    /**
     * Reused output list for the DAO load calls. The checks that read it after a second load, such
     * as the empty check after a delete, only hold if each load replaces its contents instead of
     * appending. JUnit builds a new instance per test, so the list starts empty in every test.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();

    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        // Removes any database file left behind before initDatabase runs. Each test then starts
        // from the seeded data alone: the three fields of the "quick" track, the six tags and the
        // five customer sources that the tests count on.
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
    }

    /** Also leaves the app's shared double-tap window open for the next test class. */
    @After
    public void removeDatabase() {
        // Deletes the same file after the test, so the next class does not open it.
        new File(DataPaths.basePath + "se_data").delete();
        waitOutTapGuard();
    }

    /**
     * The preferences file that the screens write their settings into. Tests read keys from it
     * directly, and seed it before building a screen when a stored value must be shown.
     */
    private SharedPreferences sysConfig() {
        return app.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
    }

    // Short-call warning: zero is refused, good values are stored.
    @Test
    public void callAlarmStoresThresholds() {
        // setup() runs create, start and resume, so the form already shows its stored or default
        // value, here 30.
        Activity screen = Robolectric.buildActivity(CallAlarmActivity.class).setup().get();
        assertEquals("30", text(screen, R.id.etAlarmLengthMin));
        // Zero is the refused case. The toast appears and no CallAlarmMin key is written at all,
        // which contains() checks instead of reading a default.
        type(screen, R.id.etAlarmLengthMin, "0");
        tap(screen, R.id.tvOk);
        assertEquals("请输入正确的通话时长阈值！", toast());
        assertFalse(sysConfig().contains("CallAlarmMin"));

        type(screen, R.id.etAlarmLengthMin, "15");
        type(screen, R.id.etAlarmNumber, "8");
        tap(screen, R.id.tvOk);
        // A valid save stores both numbers as ints and closes the screen.
        assertTrue(screen.isFinishing());
        assertEquals(15, sysConfig().getInt("CallAlarmMin", 0));
        assertEquals(8, sysConfig().getInt("CallAlarmNumber", 0));
    }

    // Repeat-dial warning: an empty count is refused, good values are stored.
    @Test
    public void callRepeatStoresWindowAndCount() {
        Activity screen = Robolectric.buildActivity(CallRepeatActivity.class).setup().get();
        // Only the count is emptied, while the window field keeps what the screen loaded, so the
        // refusal comes from the count alone.
        type(screen, R.id.etRepeatNumber, "");
        tap(screen, R.id.tvOk);
        assertEquals("请输入预警拨打次数！", toast());

        type(screen, R.id.etRepeatTimes, "60");
        type(screen, R.id.etRepeatNumber, "5");
        tap(screen, R.id.tvOk);
        assertEquals(60, sysConfig().getInt("CallRepeatTimes", 0));
        assertEquals(5, sysConfig().getInt("CallRepeatNumber", 0));
    }

    // Daily caps: with only the second card in, the first card's rows are hidden and saved as 0.
    @Test
    public void callLimitKeepsOnlyTheCardThatIsIn() {
        // Seeded cap for the first card. The screen must overwrite it because that card is absent.
        sysConfig().edit().putInt("CallAllMax1", 50).apply();
        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
        // card(1) builds subscription id 2 in SIM slot 1, the second slot; slot 0 stays empty.
        subscriptions.setActiveSubscriptionInfos(card(1));
        Activity screen = Robolectric.buildActivity(CallLimitActivity.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.layCall1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layCall2).getVisibility());

        type(screen, R.id.etCallMax2, "80");
        tap(screen, R.id.tvOk);
        // The hidden first-card cap is saved as 0, replacing the seeded 50, while the typed 80
        // lands under CallAllMax2.
        assertEquals(0, sysConfig().getInt("CallAllMax1", -1));
        assertEquals(80, sysConfig().getInt("CallAllMax2", -1));
    }

    // With two cards in, both cards' rows stay and keep their stored caps.
    @Test
    public void callLimitShowsBothCardsOfADualSimPhone() {
        sysConfig().edit().putInt("CallAllMax1", 50).apply();
        // card(0) and card(1) fill slots 0 and 1, so both rows stay visible.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(card(0), card(1));
        Activity screen = Robolectric.buildActivity(CallLimitActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layCall1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layCall2).getVisibility());
        // The first card's row shows the seeded 50, which proves stored caps are loaded and not
        // only saved.
        assertEquals("50", text(screen, R.id.etCallMax1));
    }

    // Values of a dropdown field: added, renamed and deleted through the list and its editor.
    @Test
    public void fieldValuesAreAddedEditedAndDeleted() {
        // TrackId, CharId and CharName tell the value list which field of which track it
        // maintains; the title is built from CharName.
        Intent open = new Intent(app, CharValueManageActivity.class)
                .putExtra("TrackId", "quick").putExtra("CharId", "8b9d5fc3-35c8").putExtra("CharName", "公司名称");
        ActivityController<CharValueManageActivity> list = Robolectric.buildActivity(CharValueManageActivity.class, open).setup();
        assertEquals("“公司名称”值集维护", text(list.get(), R.id.tvTitle));
        // With no values yet, the empty-state layout shows.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.layNoData).getVisibility());

        tap(list.get(), R.id.fabAdd);
        Activity editor = editorFor(list.get(), CharValueEditActivity.class);
        // Saving an empty name shows a toast and leaves the editor open, so the same editor is
        // reused for the next try.
        tap(editor, R.id.tvOk);
        assertEquals("请输入值集内容！", toast());
        // Surrounding spaces are trimmed on save, so the row shows the bare name.
        type(editor, R.id.etName, "  甲公司 ");
        tap(editor, R.id.tvOk);
        // returnResult asserts that the editor finished, then hands its result to the list, which
        // reloads its rows and its count text.
        returnResult(list.get(), editor);
        ViewGroup values = list.get().findViewById(R.id.chars_item_list);
        assertEquals(1, values.getChildCount());
        assertEquals("甲公司", ((TextView) values.getChildAt(0).findViewById(R.id.tvValueName)).getText().toString());
        assertEquals("共有 1 个值", text(list.get(), R.id.tvRecordCount));

        // Clicking a row opens the editor in edit mode, filled with that row's value.
        values.getChildAt(0).performClick();
        editor = editorFor(list.get(), CharValueEditActivity.class);
        assertEquals("甲公司", text(editor, R.id.etName));
        type(editor, R.id.etName, "乙公司");
        tap(editor, R.id.tvOk);
        returnResult(list.get(), editor);
        // The rename is checked in the database, not only on screen.
        new DbCaseValueDao(app).loadValues(rows, "quick", "8b9d5fc3-35c8");
        assertEquals("乙公司", rows.get(0).get("ListItemTitle"));

        // The long click makes the row the context-menu target; item 10 then asks for delete
        // confirmation using the value's name.
        values.getChildAt(0).performLongClick();
        list.get().onContextItemSelected(new RoboMenuItem(10));
        confirm("请确认是否删除值“乙公司”？");
        // After the confirmed delete, reloading gives an empty list and the screen returns to its
        // empty state.
        new DbCaseValueDao(app).loadValues(rows, "quick", "8b9d5fc3-35c8");
        assertTrue(rows.isEmpty());
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.layNoData).getVisibility());
    }

    // A tag is renamed and switched off; the form shows what is stored.
    @Test
    public void tagIsRenamed() {
        // Tag "2" with type 1 is a call tag from the seeded data, stored under the name B类客户.
        Intent open = new Intent(app, TagsEditActivity.class).putExtra("TagsId", "2").putExtra("TagsType", 1);
        Activity screen = Robolectric.buildActivity(TagsEditActivity.class, open).setup().get();
        // The form is filled off the main thread, so the test polls until the stored name appears
        // before touching it.
        await(() -> "B类客户".equals(text(screen, R.id.etName)));
        assertTrue(((Switch) screen.findViewById(R.id.switchUse)).isChecked());

        // The padded name is stored trimmed, and the unchecked switch is stored as "N".
        type(screen, R.id.etName, " 重点客户 ");
        ((Switch) screen.findViewById(R.id.switchUse)).setChecked(false);
        tap(screen, R.id.btnSave);
        // The screen reports RESULT_OK to its caller when it saves.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("重点客户", new TrackTagDao(app).getTrackTag("2").getTagsName());
        assertEquals("N", new TrackTagDao(app).getTrackTag("2").getIsUse());
    }

    // Stage tags (type 2) have no "willing" row.
    @Test
    public void stageTagHidesTheWillingRow() {
        // Tag "8" is a stage tag in the seeded data; type 2 alone decides that the row is hidden.
        Intent open = new Intent(app, TagsEditActivity.class).putExtra("TagsId", "8").putExtra("TagsType", 2);
        Activity screen = Robolectric.buildActivity(TagsEditActivity.class, open).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.layWilling).getVisibility());
    }

    // A number is blacklisted once, its note changed, and a second entry of it refused.
    @Test
    public void numberIsBlacklistedEditedAndNotAddedTwice() {
        // Mode "ModeNew" selects the add form and its title.
        Activity screen = Robolectric.buildActivity(BlackEditActivity.class, new Intent().putExtra("Mode", "ModeNew")).setup().get();
        assertEquals("新增黑名单", text(screen, R.id.tvTitle));
        // The number is stored trimmed, as 13800000001 without spaces.
        type(screen, R.id.etPhoneNumber, " 13800000001 ");
        type(screen, R.id.etContent, "骚扰");
        tap(screen, R.id.btnSave);
        assertEquals("黑名单添加成功！", toast());
        new BlackListDao(app).loadAllBlackItems(rows);
        assertEquals(1, rows.size());
        assertEquals("13800000001", rows.get(0).get("phone_number"));

        // A second add screen with the same number is refused with a toast and stays open.
        Activity again = Robolectric.buildActivity(BlackEditActivity.class, new Intent().putExtra("Mode", "ModeNew")).setup().get();
        type(again, R.id.etPhoneNumber, "13800000001");
        tap(again, R.id.btnSave);
        assertEquals("该号码已经加入黑名单！", toast());
        assertFalse(again.isFinishing());

        // Modify mode takes the row's black_id, plus the number and note to prefill. black_id is
        // read from the row loaded above, whatever id the DAO assigned.
        Intent modify = new Intent().putExtra("Mode", "ModeModify").putExtra("BlackId", rows.get(0).get("black_id").toString())
                .putExtra("PhoneNumber", "13800000001").putExtra("Mark", "骚扰");
        Activity edit = Robolectric.buildActivity(BlackEditActivity.class, modify).setup().get();
        assertEquals("骚扰", text(edit, R.id.etContent));
        type(edit, R.id.etContent, "推销");
        tap(edit, R.id.btnSave);
        // The changed note is read back from the same single row.
        new BlackListDao(app).loadAllBlackItems(rows);
        assertEquals("推销", rows.get(0).get("mark"));
    }

    // Track rename, and picking a track from the list returns it to the caller.
    @Test
    public void trackIsRenamedAndPicked() {
        // Two tracks are imported so that the list has more than one row to search through.
        importTrack("t1", "一月名单");
        importTrack("t2", "二月名单");
        // The phone total is captured before the rename, to prove that renaming touches only the
        // name.
        String total = new TrackDao(app).getTrack("t1").getPhoneTotal();
        Intent open = new Intent().putExtra("TrackId", "t1").putExtra("TrackName", "一月名单");
        Activity editor = Robolectric.buildActivity(TrackEditActivity.class, open).setup().get();
        assertEquals("一月名单", text(editor, R.id.etName));
        // An empty name is refused with a toast before the valid rename.
        type(editor, R.id.etName, "");
        tap(editor, R.id.btnSave);
        assertEquals("请输入线索名称！", toast());
        type(editor, R.id.etName, "朋友介绍");
        tap(editor, R.id.btnSave);
        assertEquals("朋友介绍", new TrackDao(app).getTrack("t1").getTrackName());
        assertEquals(total, new TrackDao(app).getTrack("t1").getPhoneTotal());

        Activity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
        ViewGroup tracks = list.findViewById(R.id.track_item_list);
        assertTrue(tracks.getChildCount() > 0);
        // Typing "朋友" filters the list down to the renamed track, so row 0 is t1.
        type(list, R.id.etSearch, "朋友");
        assertEquals(1, tracks.getChildCount());
        tracks.getChildAt(0).performClick();
        // Picking a track finishes with result code 403 and the chosen TrackId in the result
        // intent.
        assertEquals(403, shadowOf(list).getResultCode());
        assertEquals("t1", shadowOf(list).getResultIntent().getStringExtra("TrackId"));
    }

    // Dragging a track over the one above it and saving the order writes the new show_index.
    @Test
    public void trackOrderIsDraggedAndSaved() {
        importTrack("t1", "一月名单");
        importTrack("t2", "二月名单");
        Activity list = Robolectric.buildActivity(TrackListActivity.class).setup().get();
        // Idling lets the list lay out, so its rows have real top coordinates for the drag.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tracks = list.findViewById(R.id.track_item_list);
        // The names are read from the screen instead of being assumed, since the test only needs
        // their order to swap.
        String first = trackName(tracks, 0);
        String second = trackName(tracks, 1);
        View under = tracks.getChildAt(1);
        View above = tracks.getChildAt(0);
        // Pressing 5 px inside the second row and moving to 5 px inside the first drags the lower
        // track above the upper one.
        drag(tracks, under.getTop() + 5, above.getTop() + 5);
        assertEquals(second, trackName(tracks, 0));
        assertEquals(first, trackName(tracks, 1));

        // Menu item 11 saves the shown order. The toast arrives from a worker thread, hence await.
        list.onContextItemSelected(new RoboMenuItem(11));
        await(() -> "排序调整成功！".equals(toast()));
        // listTracks returns rows in saved order, so the swapped names must come back first and
        // second.
        new TrackDao(app).listTracks(rows);
        assertEquals(second, rows.get(0).get("track_name"));
        assertEquals(first, rows.get(1).get("track_name"));

        // the moved row's menu acts on the track it shows
        tracks.getChildAt(0).performLongClick();
        list.onContextItemSelected(new RoboMenuItem(10));
        // Deleting through that menu leaves a single row, and that row names the track that was
        // not moved.
        confirm("请确认是否删除线索“" + second + "”？\n\n线索内标记有意向的号码不会删除");
        await(() -> tracks.getChildCount() == 1);
        assertEquals(first, trackName(tracks, 0));
    }

    // Delete mode: a track is chosen for the batch, deleted, and the caller told.
    @Test
    public void tracksAreBatchDeleted() {
        importTrack("t1", "一月名单");
        importTrack("t2", "二月名单");
        // IsDeleteMode lets the list offer batch delete; menu item 12 then shows the delete bar.
        Intent open = new Intent().putExtra("IsDeleteMode", true);
        Activity list = Robolectric.buildActivity(TrackListActivity.class, open).setup().get();
        ViewGroup tracks = list.findViewById(R.id.track_item_list);
        int before = tracks.getChildCount();
        String victim = trackName(tracks, 0);
        list.onContextItemSelected(new RoboMenuItem(12));
        assertEquals(View.VISIBLE, list.findViewById(R.id.layDelete).getVisibility());
        // Delete with nothing chosen is refused with a toast.
        tap(list, R.id.btnDelete);
        assertEquals("请选中要删除的线索！", toast());

        // In delete mode, a row click chooses the track for the batch instead of returning it to
        // the caller.
        tracks.getChildAt(0).performClick();
        tap(list, R.id.btnDelete);
        // The confirmation counts the chosen tracks, here 1.
        confirm("是否删除选中的1组线索？\n\n线索内标记有意向的号码不会删除");
        await(() -> "线索批量删除成功！".equals(toast()));
        // There is one row fewer, and the first row now shows a different track; the list also
        // reports RESULT_OK.
        assertEquals(before - 1, tracks.getChildCount());
        assertFalse(victim.equals(trackName(tracks, 0)));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    // Customer sources: added, renamed and deleted.
    @Test
    public void customerSourcesAreAddedRenamedAndDeleted() {
        // The five customer sources come from the seeded data.
        ActivityController<WillingFromActivity> list = Robolectric.buildActivity(WillingFromActivity.class).setup();
        ViewGroup sources = list.get().findViewById(R.id.from_item_list);
        assertEquals(5, sources.getChildCount());

        tap(list.get(), R.id.fabAdd);
        // peek leaves the started intent in place so that editorFor can take it next. The new
        // source's ShowIndex is one past the five shown, so 6.
        Intent add = shadowOf(list.get()).peekNextStartedActivityForResult().intent;
        assertEquals(6, add.getIntExtra("ShowIndex", 0));
        Activity editor = editorFor(list.get(), WillingFromEditActivity.class);
        type(editor, R.id.etName, "展会");
        tap(editor, R.id.btnSave);
        returnResult(list.get(), editor);
        assertEquals(6, sources.getChildCount());
        assertEquals("共有 6 类客户来源", text(list.get(), R.id.tvRecordCount));

        // The row is clicked directly instead of through tap, so the double-tap clock is reset by
        // hand first; otherwise the click could fall inside the previous tap's guard.
        waitOutTapGuard();
        sources.getChildAt(5).performClick();
        editor = editorFor(list.get(), WillingFromEditActivity.class);
        assertEquals("展会", text(editor, R.id.etName));
        type(editor, R.id.etName, "展会现场");
        tap(editor, R.id.btnSave);
        returnResult(list.get(), editor);
        // Row index 5, the sixth row, is the source just added, now showing its new name.
        assertEquals("展会现场", ((TextView) sources.getChildAt(5).findViewById(R.id.tvFromName)).getText().toString());

        sources.getChildAt(5).performLongClick();
        // Menu.FIRST is 1, so this is item 10, the delete entry on this screen.
        list.get().onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 9));
        confirm("请确认是否删除客户来源“展会现场”？");
        // The list is back to the five seeded sources.
        assertEquals(5, sources.getChildCount());
    }

    // Battery guide on a Xiaomi phone: the system exemption request, the app page, then "no" falls back to the general steps.
    @Test
    public void batteryGuideFollowsTheBrand() {
        // The brand set here decides which guide layout shows.
        ShadowBuild.setBrand("Xiaomi");
        ActivityController<BatteryConfigActivity> controller = Robolectric.buildActivity(BatteryConfigActivity.class).setup();
        Activity screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layXiaomi).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layGeneral).getVisibility());
        // Building the screen already starts the system request to ignore battery optimization.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals(View.GONE, screen.findViewById(R.id.btnXiaomiNo).getVisibility());

        tap(screen, R.id.btnXiaomiStep);
        // The step button opens the app's own details page, addressed by a package URI.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.jalnevio.se", details.getDataString());
        // Coming back to the screen, as a pause followed by a resume, reveals the "no" button.
        controller.pause().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnXiaomiNo).getVisibility());
        // Answering no switches to the general guide, whose second step stays hidden.
        tap(screen, R.id.btnXiaomiNo);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layGeneral).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnGeneralStep2).getVisibility());
    }

    // Settings screen: switches and the interval picker are stored and shown again; tags-only and SMS-only exclude each other.
    @Test
    public void sysConfigStoresSwitchesAndPicks() {
        // With the phone-state grant, no permission dialog appears. With no active subscriptions
        // the SIM row reads 未发现SIM卡, and the interval starts at 6 seconds.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity screen = openSysConfig();
        assertEquals("未发现SIM卡", text(screen, R.id.tvDualSimChose));
        assertEquals("6 秒", text(screen, R.id.tvSpinValue));

        // Each switch writes its own key when clicked.
        screen.findViewById(R.id.switchOnlySms).performClick();
        assertTrue(sysConfig().getBoolean("OnlySms", false));
        // Turning tags-only on also clears SMS-only in preferences.
        screen.findViewById(R.id.switchOnlyTags).performClick();
        assertTrue(sysConfig().getBoolean("OnlyTags", false));
        assertFalse(sysConfig().getBoolean("OnlySms", true));

        // The picker opens in a popup window; its wheel rows are the children of the selector's
        // first child.
        tap(screen, R.id.laySpinSet);
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ViewGroup wheel = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.selectorView)).getChildAt(0);
        // Row index 14 holds 15 秒. Clicking it and then the confirm button stores the number 15
        // under spinValue.
        assertEquals("15 秒", ((TextView) wheel.getChildAt(14)).getText().toString());
        wheel.getChildAt(14).performClick();
        picker.findViewById(R.id.selectorButton).performClick();
        assertEquals(15, sysConfig().getInt("spinValue", 0));

        // A second screen reads the stored values back, with SMS-only off.
        Activity again = openSysConfig();
        assertEquals("15 秒", text(again, R.id.tvSpinValue));
        assertTrue(((Switch) again.findViewById(R.id.switchOnlyTags)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switchOnlySms)).isChecked());
    }

    // Import number kinds: "any digits" excludes mobile and fixed-line numbers, and one kind always stays on.
    @Test
    public void sysConfigKeepsOneNumberKind() {
        Activity screen = openSysConfig();
        // Without the grant, the screen asks for phone-state access; the dialog is checked and
        // declined before the switches are used.
        confirmAway();
        Switch mobile = screen.findViewById(R.id.switchMobilePhone);
        Switch digital = screen.findViewById(R.id.switchDigital);
        assertTrue(mobile.isChecked());
        // Turning "any digits" on turns mobile off, both on screen and in ImportMobile.
        digital.performClick();
        assertFalse(mobile.isChecked());
        assertFalse(sysConfig().getBoolean("ImportMobile", true));
        // Turning it off again brings mobile back, so at least one kind stays on.
        digital.performClick();
        assertTrue(mobile.isChecked());
        assertTrue(sysConfig().getBoolean("ImportMobile", false));
        assertFalse(sysConfig().getBoolean("ImportDigital", true));
    }

    // The daily caps set on their screen show on the settings screen when it comes back.
    @Test
    public void sysConfigShowsTheCallCaps() {
        Activity screen = openSysConfig();
        confirmAway();
        // With no cap stored, the row shows 无.
        assertEquals("无", text(screen, R.id.tvCallLimit));
        tap(screen, R.id.layCallLimit);
        // The intent the settings screen started is used to build the cap screen, which writes
        // straight to preferences.
        Intent limit = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity caps = Robolectric.buildActivity(CallLimitActivity.class, limit).setup().get();
        type(caps, R.id.etCallMax1, "100");
        tap(caps, R.id.tvOk);
        // The result comes back as canceled with no data, yet the settings screen still rereads
        // the stored caps on return.
        shadowOf(screen).receiveResult(limit, Activity.RESULT_CANCELED, null);
        // The first card's cap, 100, and today's zero counts appear.
        assertTrue(text(screen, R.id.tvCallLimit).startsWith("主卡拨打上限：100"));
        assertEquals("主卡今日拨打 0 通，接通 0 通", text(screen, R.id.tvCallLimitStat));
    }

    // Custom fields: a dropdown field is added (taking the next free column), made required, sent on to its values, then deleted.
    @Test
    public void customFieldIsAddedAndDeleted() {
        // The "quick" track starts with three seeded fields, and the first one shows a special
        // marker.
        Intent open = new Intent().putExtra("TrackId", "quick");
        ActivityController<CharsManageActivity> list = Robolectric.buildActivity(CharsManageActivity.class, open).setup();
        ViewGroup fields = list.get().findViewById(R.id.chars_item_list);
        assertEquals(3, fields.getChildCount());
        assertEquals(View.VISIBLE, fields.getChildAt(0).findViewById(R.id.tvCharSpecial).getVisibility());

        tap(list.get(), R.id.fabAdd);
        Activity editor = editorFor(list.get(), CharEditActivity.class);
        assertEquals("新增客户属性", text(editor, R.id.tvTitle));
        tap(editor, R.id.btnSave);
        assertEquals("请输入属性名称！", toast());
        type(editor, R.id.etName, "意向产品");
        // Tapping the type opens a selection dialog. Position 2 is the dropdown type, which
        // reveals the value-list row.
        tap(editor, R.id.tvType);
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.lvSelect);
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);
        assertEquals("下拉列表", text(editor, R.id.tvType));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layList).getVisibility());
        Switch required = editor.findViewById(R.id.switchNull);
        // The switch is marked pressed before the click, as a finger would leave it, and the click
        // makes the field required.
        required.setPressed(true);
        required.performClick();

        // Opening the value list saves the new field first: the editor's title turns to modify,
        // and the started intent carries the new CharId used below.
        tap(editor, R.id.tvList);
        Intent values = shadowOf(editor).getNextStartedActivity();
        assertEquals(CharValueManageActivity.class.getName(), values.getComponent().getClassName());
        assertEquals("修改客户属性", text(editor, R.id.tvTitle));
        // Saving again finishes the editor, and the list reloads to four fields and a count of
        // four.
        tap(editor, R.id.btnSave);
        returnResult(list.get(), editor);
        assertEquals(4, fields.getChildCount());
        assertEquals("共有 4 个客户属性", text(list.get(), R.id.tvRecordCount));
        View added = fields.getChildAt(3);
        assertEquals("下拉列表", ((TextView) added.findViewById(R.id.tvCharType)).getText().toString());
        assertEquals(View.VISIBLE, added.findViewById(R.id.tvCharNull).getVisibility());
        // The stored field took column character4 and sequence 3, its position after the three
        // seeded fields.
        CaseCharInfo stored = new CaseCharDao(app).findChar(values.getStringExtra("CharId"));
        assertEquals("character4", stored.getColumnName());
        assertEquals(3, stored.getCharSequence());

        // The long click sets the row as the menu target; item 10 deletes it after confirmation,
        // leaving the three seeded fields.
        added.performLongClick();
        list.get().onContextItemSelected(new RoboMenuItem(10));
        confirm("请确认是否删除客户属性“意向产品”？");
        assertEquals(3, fields.getChildCount());
    }

    // A track has 40 columns for its fields; the 41st is refused.
    @Test
    public void customFieldBeyondFortyIsRefused() {
        // i runs from 4 to 40, adding 37 fields to the three seeded ones: 40 in all, in columns
        // character4 to character40.
        for (int i = 4; i <= 40; i++) {
            CaseCharInfo field = new CaseCharInfo();
            field.setCharId("f" + i);
            field.setCharName("字段" + i);
            field.setCharDatatype("2");
            field.setTrackId("quick");
            field.setCharMulti("N");
            field.setCharUnit("");
            field.setCharNull("Y");
            field.setColumnName("character" + i);
            new CaseCharDao(app).insertChar(field);
        }
        // A new-field editor is opened on its own, without a list, in ModeNew for the full track.
        Activity editor = Robolectric.buildActivity(CharEditActivity.class,
                new Intent().putExtra("Mode", "ModeNew").putExtra("TrackId", "quick")).setup().get();
        type(editor, R.id.etName, "第41个");
        // The 41st field is refused with a toast, and the editor stays open.
        tap(editor, R.id.btnSave);
        assertEquals("当前要素超过40个，无法保存！", toast());
        assertFalse(editor.isFinishing());
    }

    // Dragging a field up and saving the order stores the new sequence.
    @Test
    public void customFieldOrderIsSaved() {
        Intent open = new Intent().putExtra("TrackId", "quick");
        Activity list = Robolectric.buildActivity(CharsManageActivity.class, open).setup().get();
        // Layout runs first, so the rows have their top coordinates.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup fields = list.findViewById(R.id.chars_item_list);
        View second = fields.getChildAt(1);
        // The second row is dragged to y 5, inside the top row, which puts it first.
        drag(fields, second.getTop() + 5, 5);
        list.onContextItemSelected(new RoboMenuItem(11));
        await(() -> "排序调整成功！".equals(toast()));
        new CaseCharDao(app).loadCharList(rows, "quick");
        // The seeded order was 公司名称 then 生日; after saving, 生日 comes first.
        assertEquals("生日", rows.get(0).get("char_name"));
        assertEquals("公司名称", rows.get(1).get("char_name"));

        // the moved row's menu acts on the field it shows
        fields.getChildAt(0).performLongClick();
        list.onContextItemSelected(new RoboMenuItem(10));
        // Deleting through the top row's menu removes 生日, leaving 公司名称 first.
        confirm("请确认是否删除客户属性“生日”？");
        new CaseCharDao(app).loadCharList(rows, "quick");
        assertEquals("公司名称", rows.get(0).get("char_name"));
    }

    // A drag among the fields a search leaves shown is saved into, and shown in, the full order.
    @Test
    public void customFieldOrderIsSavedWhileSearched() {
        // The extra field gets sequence 3 and column character4, placing it after the three seeded
        // fields.
        CaseCharInfo field = new CaseCharInfo();
        field.setCharId("f4");
        field.setCharName("年龄段");
        field.setCharDatatype("2");
        field.setTrackId("quick");
        field.setCharSequence(3);
        field.setCharMulti("N");
        field.setCharUnit("");
        field.setCharNull("Y");
        field.setColumnName("character4");
        new CaseCharDao(app).insertChar(field);
        Activity list = Robolectric.buildActivity(CharsManageActivity.class, new Intent().putExtra("TrackId", "quick")).setup().get();
        // The search "年龄" leaves two fields shown: the seeded 年龄 and the new 年龄段.
        type(list, R.id.etSearch, "年龄");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup fields = list.findViewById(R.id.chars_item_list);
        assertEquals(2, fields.getChildCount());
        // Dragging the second shown field to the top swaps the two within the search.
        drag(fields, fields.getChildAt(1).getTop() + 5, 5);
        list.onContextItemSelected(new RoboMenuItem(11));
        await(() -> "排序调整成功！".equals(toast()));
        new CaseCharDao(app).loadCharList(rows, "quick");
        // Saving writes the swap into the full order: the two hidden fields keep their places, and
        // 年龄段 now stands before 年龄.
        assertEquals(java.util.Arrays.asList("公司名称", "生日", "年龄段", "年龄"),
                rows.stream().map(row -> row.get("char_name")).collect(java.util.stream.Collectors.toList()));

        // Clearing the search shows all four fields, with 年龄段 at index 2.
        type(list, R.id.etSearch, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("年龄段", ((TextView) fields.getChildAt(2).findViewById(R.id.tvCharName)).getText().toString());
    }

    // Tag list: call and stage tags, and a tag opened for editing reloads the list when it comes back.
    @Test
    public void tagListOpensTagsForEditing() {
        ActivityController<TagsManageActivity> controller = Robolectric.buildActivity(TagsManageActivity.class).setup();
        Activity list = controller.get();
        ViewGroup tags = list.findViewById(R.id.tags_item_list);
        // Six tags show at first. Choosing the stage-tag radio narrows the list to five, and their
        // rows hide the willing marker.
        assertEquals(6, tags.getChildCount());
        ((android.widget.RadioButton) list.findViewById(R.id.rdTypeWilling)).setChecked(true);
        assertEquals(5, tags.getChildCount());
        assertEquals(View.GONE, tags.getChildAt(0).findViewById(R.id.tvTagsIsWilling).getVisibility());

        // Row clicks bypass tap, so the guard is reset first.
        waitOutTapGuard();
        tags.getChildAt(1).performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        // Row 1 is stage tag "8" of type 2; the intent it started builds the editor.
        assertEquals("8", edit.getStringExtra("TagsId"));
        assertEquals(2, edit.getIntExtra("TagsType", 0));
        Activity editor = Robolectric.buildActivity(TagsEditActivity.class, edit).setup().get();
        // The editor fills off the main thread, so the test waits for the stored name.
        await(() -> "意向".equals(text(editor, R.id.etName)));
        type(editor, R.id.etName, "有意向");
        tap(editor, R.id.btnSave);
        returnResult(list, editor);
        // On return the list reloads, and row 1 shows the new name.
        assertEquals("有意向", ((TextView) tags.getChildAt(1).findViewById(R.id.tvTagsName)).getText().toString());
    }

    // Recordings: the folder's recordings are listed, one is deleted, and the clean-up removes those older than a month.
    @Test
    public void recordingsAreListedDeletedAndCleaned() throws Exception {
        // The recordings sit in Recordings/Call under external storage. recording() gives them
        // modified times 0, 7 and 400 days back.
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Recordings/Call");
        folder.mkdirs();
        File fresh = recording(folder, "13800000001_今天.m4a", 0);
        File week = recording(folder, "13800000002_上周.m4a", 7);
        File old = recording(folder, "13800000003_去年.m4a", 400);
        // soundOpen and soundStorage point the screen at this folder.
        sysConfig().edit().putBoolean("soundOpen", true).putString("soundStorage", folder.getPath()).apply();

        Activity screen = Robolectric.buildActivity(SoundManageActivity.class).setup().get();
        ViewGroup list = screen.findViewById(R.id.sound_item_list);
        // Files are listed off the main thread. The count line reports three, none of them from
        // the app's own calls.
        await(() -> list.getChildCount() == 3);
        assertEquals("显示3条录音；有0条为APP外呼，共0 ", text(screen, R.id.tvRecordCount));

        waitOutTapGuard();
        // Row 1 holds the week-old file. Its delete icon asks first, and after confirmation the
        // file itself is gone from disk.
        list.getChildAt(1).findViewById(R.id.ivDelete).performClick();
        confirm("是否确认删除录音文件\n“13800000002_上周.m4a”？");
        await(() -> list.getChildCount() == 2);
        assertFalse(week.exists());

        // The clear button opens a menu, and entry 2 is the one-month clean-up.
        tap(screen, R.id.btnClear);
        Dialog menu = ShadowDialog.getLatestDialog();
        ((ViewGroup) menu.findViewById(R.id.rvMenuList)).getChildAt(2).performClick();
        confirm("系统将批量删除 1 个月前的所有录音文件，是否确认？");
        // Only the 400-day file is older than a month, so one row, the fresh file, remains.
        await(() -> list.getChildCount() == 1);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    // Quick-dial side panel: the auto-close switch is stored, and its links open the field list and the date-range delete.
    @Test
    public void quickSetPanelStoresAutoClose() {
        // A bare Activity hosts the panel, so the intents the panel starts can be read from it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View panel = new QuickSetPopup(host, false).getContentView();
        Switch autoClose = panel.findViewById(R.id.switchAutoClose);
        assertFalse(autoClose.isChecked());
        autoClose.setPressed(true);
        autoClose.performClick();
        // The switch state is stored under QuickCallAutoClose, and a new panel reads it back as
        // checked.
        assertTrue(CallRecordStore.getBooleanPref(app, "QuickCallAutoClose"));
        assertTrue(((Switch) new QuickSetPopup(host, false).getContentView().findViewById(R.id.switchAutoClose)).isChecked());

        // The field link opens the field list for the "quick" track, and the delete link opens
        // QuickDeleteActivity.
        panel.findViewById(R.id.tvCustomerConfig).performClick();
        Intent fields = shadowOf(host).getNextStartedActivity();
        assertEquals(CharsManageActivity.class.getName(), fields.getComponent().getClassName());
        assertEquals("quick", fields.getStringExtra("TrackId"));
        panel.findViewById(R.id.tvDelete).performClick();
        assertEquals(QuickDeleteActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    private static File recording(File folder, String name, int daysOld) throws Exception {
        File file = new File(folder, name);
        // Writes a 64-byte file, then backdates its modified time.
        java.nio.file.Files.write(file.toPath(), new byte[64]);
        // The 24L makes the product a long: 7 days is 604,800,000 ms, but 400 days is
        // 34,560,000,000 ms, which is past the int range.
        file.setLastModified(System.currentTimeMillis() - daysOld * 24L * 3600 * 1000);
        return file;
    }

    private Activity openSysConfig() {
        Activity screen = Robolectric.buildActivity(SysConfigActivity.class).setup().get();
        // idleFor runs main-thread tasks posted up to 400 ms ahead, so delayed work the screen
        // posts after create has run before the test reads its views.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        return screen;
    }

    /** Turns down the phone-state request that the settings screen shows without the grant. */
    private static void confirmAway() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be the phone-state request. Its exact text is checked before it
        // is declined with the negative button.
        assertEquals("APP需要读取手机状态信息权限，这样才能获得手机卡信息，实现外呼设置。", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(R.id.btnNegative).performClick();
    }

    private void importTrack(String id, String name) {
        // The number is "1380000" followed by 1000 plus the size of rows. rows is still empty
        // whenever the tests import, so each track gets 13800001000.
        new TrackDao(app).addPhonesToNewTrack(id, new String[]{"1380000" + (1000 + rows.size())}, new ArrayList<>(), new ArrayList<>(), name, "1", false, 0);
    }

    private static SubscriptionInfo card(int slot) {
        // The subscription id is the slot plus one, so card(0) has id 1 in slot 0 and card(1) has
        // id 2 in slot 1.
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).buildSubscriptionInfo();
    }

    private static String trackName(ViewGroup tracks, int row) {
        // Reads a row's name label as it is drawn now, so it reflects drags and searches.
        return ((TextView) tracks.getChildAt(row).findViewById(R.id.tvTrackName)).getText().toString();
    }

    /** Presses on the row at fromY and moves the finger to toY. */
    private static void drag(ViewGroup list, int fromY, int toY) {
        // One timestamp anchors the gesture: down at 0 ms, move at 50 ms and up at 100 ms, all at
        // x 10, so the list sees a single press, move and release.
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, fromY, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 10, toY, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 10, toY, 0));
    }

    /** Builds the editor the list started for a result. */
    private static <T extends Activity> Activity editorFor(Activity list, Class<T> editorClass) {
        // getNextStartedActivityForResult removes the entry it returns, so each call takes the
        // next started editor. The class check fails at once if the list opened something else.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(editorClass.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(editorClass, started).setup().get();
    }

    /** Hands the editor's result back to the list that started it. */
    private static void returnResult(Activity list, Activity editor) {
        assertTrue(editor.isFinishing());
        // The request intent names only the editor's component. Robolectric matches it against the
        // intent the list started to find the request code, so extras need not be repeated.
        shadowOf(list).receiveResult(new Intent(list, editor.getClass()), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Idling runs the reload that the delivered result triggers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the latest message dialog's text and presses its positive button. */
    static void confirm(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is compared exactly, line breaks included.
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(R.id.btnPositive).performClick();
        // Idling runs what the positive button posts, such as a reload or a delete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        // Works for any view with text, EditText included, since EditText is a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Clicks a view past the app's 800 ms double-tap guard (PhoneUtils.isNotFastClick). */
    static void tap(Activity screen, int id) {
        waitOutTapGuard();
        screen.findViewById(id).performClick();
        // Idling after the click runs posted main-thread work before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitOutTapGuard() {
        // The guard compares clicks against the static lastClickTime. Setting it to 0 makes any
        // click look far from the last one, and because the field is static, the reset reaches
        // every screen.
        ReflectionHelpers.setStaticField(PhoneUtils.class, "lastClickTime", 0L);
    }

    /** Lets worker threads finish and the main thread take their posts until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) {
        // The condition is checked before each sleep, so a condition already met costs no wait.
        // 250 rounds of 20 ms make the cap, and the final assert fails the test once it runs out.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked error.
                throw new RuntimeException(e);
            }
            // Sleeping gives worker threads time, and idling then delivers their posts to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text of the latest toast (ToastUtils puts it in toast_text). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown, so a comparison with an expected message
        // fails as a mismatch instead of throwing.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
