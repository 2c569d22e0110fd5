/*
 * Launches the splash screen under Robolectric and follows where it leads: the guide on first run,
 * the agreement started for a result, the main screen, an opened or shared file handed on to main,
 * an error dialog for an unreadable stream, and the database set up once storage is granted. It
 * also checks how the app's crash handler chains to the one installed before it. runFor moves the
 * main looper in 100 ms steps with short real sleeps, so that worker threads can post back. launch
 * builds the splash screen and runs it for a second. agree plays the agreement screen and returns
 * the splash screen's next start. There is no shared setup, so each test sets the first-run, login
 * and storage flags it relies on.
 */
package com.jalnevio.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.callpopup.CallRecordStore;
import app.database.DataPaths;
import app.util2.FirstRunPrefs;
import app.util2.LoginPrefs;
import app.util2.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Lets the app run on for the given time, with its worker threads. */
    static void runFor(int ms) throws InterruptedException {
        // The loop runs ms / 100 steps, so runFor(1000) takes 10 steps and any value under 100
        // does nothing. Each step idles 100 ms of looper time and then sleeps 10 ms of real time,
        // giving background threads a chance to post their results.
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static SplashActivity launch(Intent intent) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // One second of looper time lets the splash screen's delayed and background work start the
        // next screen before the test looks.
        runFor(1000);
        return splash;
    }

    private static void pastGuideAndAgreement() {
        // Clearing both first-run flags makes the splash screen skip the guide and the agreement.
        FirstRunPrefs.setFirstRun(RuntimeEnvironment.getApplication(), "needShowGuide", false);
        FirstRunPrefs.setFirstRun(RuntimeEnvironment.getApplication(), "needShowAgreement", false);
    }

    private static Intent agree(SplashActivity splash, int button) {
        // The agreement must be the next screen started for a result, or the assertion fails
        // before any button is clicked.
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(AgreementActivity.class.getName(), request.getComponent().getClassName());
        Activity agreement = Robolectric.buildActivity(AgreementActivity.class, request).setup().get();
        agreement.findViewById(button).performClick();
        assertTrue(agreement.isFinishing());
        // Returning the agreement's result to the splash screen is what makes it start main or
        // finish; the returned intent is null when nothing is started.
        shadowOf(splash).receiveResult(request, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
        return shadowOf(splash).getNextStartedActivity();
    }

    // A crash within a minute of the last recorded one is still handed on to the handler that was
    // there before the app's, also after a second start.
    @Test
    public void crashIsHandedOnToTheEarlierHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The recording handler is installed before the app starts, so the app's handler finds it
        // as the earlier one.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            pastGuideAndAgreement();
            launch(new Intent());
            // A second launch installs the app's handler again; the single recorded crash checked
            // below shows the chain still ends at the recording handler, exactly once.
            launch(new Intent());
            // commit writes synchronously, so the handler sees a last upload time from moments
            // ago.
            RuntimeEnvironment.getApplication().getSharedPreferences("CRASH", 0).edit()
                    .putLong("LastUpload", System.currentTimeMillis()).commit();
            RuntimeException crash = new RuntimeException();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void firstLaunchShowsGuideThenAgreementThenMain() throws Exception {
        SplashActivity splash = launch(new Intent());
        Intent guide = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ((ViewPager) guideActivity.findViewById(R.id.vpGuide)).setCurrentItem(4);
        guideActivity.findViewById(R.id.btnLogin).performClick();
        Intent back = shadowOf(guideActivity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());

        // The splash screen launched from the guide's intent now shows the agreement, and
        // accepting it leads to main.
        Intent main = agree(launch(back), R.id.tvOk);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // A third launch goes straight to main, since the guide and the agreement have both been
        // done.
        Intent next = shadowOf(launch(new Intent())).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void decliningTheAgreementFinishesTheApp() throws Exception {
        // Only the guide flag is cleared, so the splash screen goes to the agreement.
        FirstRunPrefs.setFirstRun(RuntimeEnvironment.getApplication(), "needShowGuide", false);
        SplashActivity splash = launch(new Intent());
        agree(splash, R.id.tvNo);
        assertTrue(splash.isFinishing());
        // Declining leaves the agreement flag set, so it is asked again on the next start.
        assertTrue(FirstRunPrefs.isFirstRun(splash, "needShowAgreement"));
    }

    @Test
    public void sharedFileReachesMain() throws Exception {
        pastGuideAndAgreement();
        File file = new File(Environment.getExternalStorageDirectory(), "numbers.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("13800138000\n");
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        Intent main = shadowOf(launch(view)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(file.getPath(), main.getStringExtra("OpenFilePath"));
    }

    @Test
    public void unreadableFileShowsErrorThenGoesOn() throws Exception {
        pastGuideAndAgreement();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nowhere/missing.txt"));
        SplashActivity splash = launch(send);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(R.id.tvMessage);
        assertTrue(message.getText().toString().startsWith("未能读取到正确的文件"));
        // While the error dialog is open, nothing has been started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.findViewById(R.id.btnPositive).performClick();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(TextUtils.isEmpty(main.getStringExtra("OpenFilePath")));
        runFor(1000);
        // After another second nothing more has started, so main was started only once after the
        // error.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void mainScreenOpensBeforeTheDataIsLaidOut() throws Exception {
        new File(DataPaths.basePath + "se_data").delete();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The short run leaves data setup unfinished, so the init banner is still showing.
        runFor(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layInitDataBase).getVisibility());
    }

    // Once storage is granted each start lays out the database, then opens the main screen once.
    @Test
    public void databaseIsLaidOutOnceStorageIsGranted() throws Exception {
        pastGuideAndAgreement();
        SettingsStore.putString(RuntimeEnvironment.getApplication(), "Storage", "True");
        LoginPrefs.setHasLogin(RuntimeEnvironment.getApplication(), true);
        CallRecordStore.setLongPref(RuntimeEnvironment.getApplication(), "LAST_UPLOAD", System.currentTimeMillis());
        File data = new File(DataPaths.basePath + "se_data");
        data.delete();
        SplashActivity splash = launch(new Intent());
        assertTrue(data.exists());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The second read is null, so main was started exactly once.
        assertNull(shadowOf(splash).getNextStartedActivity());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(data.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("select pass_value from sys_pass where pass_id = ?", new String[]{"version"});
        assertTrue(cursor.moveToFirst());
        // The setup writes version "10" into sys_pass under the key "version".
        assertEquals("10", cursor.getString(0));
        cursor.close();
        db.close();
    }
}
