/*
 * Drives the file picker through its real launch path: a FilePickerBuilder is started from a
 * throwaway caller activity, the intent it starts is captured, and FilePickerActivity is built
 * from that intent. setUp lays out a fixed tree under external storage, so each test's type filter
 * and size limit decide exactly which rows appear. Assertions read the rendered rows by name from
 * the fastscroll list through names and row, and read what the picker returns from its shadow's
 * result code and intent. Entering a folder completes later than the click, so that step polls the
 * main looper.
 */
package com.jalnevio.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnevio.filepicker.ui.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.util3.PathConstants;
import filepicker.FilePickerBuilder;

/** The file picker as BlackListActivity starts it: browse, pick, multi-select, folder mode, delete. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    /**
     * Folder under external storage that every test starts in, except the one that passes its own
     * start path.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        // The tree is written again before every test, so the file removed by the delete test is
        // back for the next one; write overwrites any file left from a previous run.
        root = new File(Environment.getExternalStorageDirectory(), "picker");
        new File(root, "sub").mkdirs();
        // The 10-byte files fall under the 1000-byte limit the tests pass, while big.xls at 5000
        // bytes is over it. That is why big.xls never appears although "xls" is in every filter,
        // and c.jpg never appears because no filter names "jpg".
        write(new File(root, "a.xls"), 10);
        write(new File(root, "b.txt"), 10);
        write(new File(root, "c.jpg"), 10);
        write(new File(root, "big.xls"), 5000);
        // d.csv can only show after entering sub. Sub itself is listed even under filters that
        // leave out csv, since the expected lists keep folders.
        write(new File(root, "sub/d.csv"), 10);
    }

    // The folder is listed by type and size; tapping a file returns its path.
    @Test
    public void listsFolderAndReturnsPickedFile() {
        // Single-file choose mode with a limit of 1000 and isGreater false. Expected rows: a.xls
        // and b.txt pass type and size, c.jpg fails the type, big.xls fails the size (5000 >
        // 1000), and the folder sub stays.
        FilePickerActivity picker = open(picker().withChooseMode(true).withMultiMode(false)
                .withFileFilter(new String[]{"xls", "txt", "csv"}).withFileSize(1000).withIsGreater(false));
        // The picker's row order is not pinned, so both sides are compared sorted.
        assertEquals(List.of("a.xls", "b.txt", "sub"), sorted(names(picker)));

        // The click goes to the name area inside the row, which is the view that picks the file.
        row(picker, "a.xls").findViewById(R.id.fileName).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picked files come back as absolute paths in a string array list under
        // PathConstants.PATHS.
        ArrayList<String> paths = shadowOf(picker).getResultIntent().getStringArrayListExtra(PathConstants.PATHS);
        assertEquals(List.of(new File(root, "a.xls").getAbsolutePath()), paths);
    }

    // A folder row opens the folder; "up" goes back to the parent.
    @Test
    public void entersFolderAndGoesUp() throws Exception {
        FilePickerActivity picker = open(picker().withFileFilter(new String[]{"xls", "csv"}).withFileSize(1000));
        row(picker, "sub").findViewById(R.id.fileName).performClick();
        // Polls up to 100 times at 20 ms, about 2 s, idling the main looper each round so the
        // posted folder listing is applied. If d.csv never shows, the loop simply ends and the
        // next assertion fails.
        for (int i = 0; i < 100 && !names(picker).contains("d.csv"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("d.csv"), names(picker));
        // Only the end of the path header is checked, because the storage root in front of it
        // depends on the environment.
        assertTrue(((TextView) picker.findViewById(R.id.path)).getText().toString().endsWith("/picker/sub"));

        // The parent listing is asserted right after the click with no polling, so going up has to
        // update the list synchronously.
        picker.findViewById(R.id.up).performClick();
        assertEquals(List.of("a.xls", "sub"), sorted(names(picker)));
    }

    // Several files picked with "select all"; confirming with none picked asks for a file.
    @Test
    public void multiSelectReturnsAllFiles() throws Exception {
        FilePickerActivity picker = open(picker().withMultiMode(true).withFileFilter(new String[]{"xls", "txt"}).withFileSize(1000));
        // Confirming with nothing selected must only toast and keep the picker open, so
        // isFinishing stays false.
        picker.findViewById(R.id.confirm).performClick();
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // The 850 ms pauses space the taps further apart than the 800 ms fast-click window that
        // ImportTest.tap also waits out, so each tap counts.
        Thread.sleep(850);
        picker.findViewById(R.id.btn_fp_selectall).performClick();
        Thread.sleep(850);
        picker.findViewById(R.id.confirm).performClick();
        ArrayList<String> paths = shadowOf(picker).getResultIntent().getStringArrayListExtra(PathConstants.PATHS);
        // Select-all returns only the listed files: the folder sub is not included and big.xls is
        // excluded by size.
        assertEquals(List.of(new File(root, "a.xls").getAbsolutePath(), new File(root, "b.txt").getAbsolutePath()), sorted(paths));
    }

    // In folder mode a file can't be picked; confirming returns the shown folder.
    @Test
    public void folderModeReturnsCurrentFolder() {
        // Choose mode false is folder mode, so tapping a file row returns nothing and only shows a
        // toast asking for a folder.
        FilePickerActivity picker = open(picker().withChooseMode(false).withFileFilter(new String[]{"xls"}).withFileSize(1000));
        row(picker, "a.xls").findViewById(R.id.fileName).performClick();
        assertEquals("请选择文件夹", ShadowToast.getTextOfLatestToast());

        picker.findViewById(R.id.confirm).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // In folder mode the path list is empty and the shown folder comes back under "path" as a
        // display path, with the storage root replaced by its internal-storage label.
        assertTrue(result.getStringArrayListExtra(PathConstants.PATHS).isEmpty());
        assertEquals("/内部存储/picker", result.getStringExtra("path"));
    }

    // Long-press "delete this file" asks, then deletes the pressed file and reloads.
    @Test
    public void deletesLongPressedFile() {
        FilePickerActivity picker = open(picker().withFileFilter(new String[]{"xls", "txt"}).withFileSize(1000));
        // The long press registers the row for the context menu. Item 10 is then delivered
        // straight to onContextItemSelected, and the assertions below show it deletes the pressed
        // file after the dialog's positive button.
        row(picker, "b.txt").performLongClick();
        picker.onContextItemSelected(new RoboMenuItem(10));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertFalse(new File(root, "b.txt").exists());
        assertEquals("文件删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("a.xls", "sub"), sorted(names(picker)));
    }

    // On Android 11 and later the WeChat download folder is looked for under Download/Weixin.
    @Test
    public void wechatFolderMovesToDownloadWeixin() throws Exception {
        // The folder with w.xls is created under Download/Weixin, but the picker is started at the
        // tencent/MicroMsg/Download path. The title and the single w.xls row show that the picker
        // moved to the Download/Weixin folder.
        File weixin = new File(Environment.getExternalStorageDirectory(), "Download/Weixin");
        weixin.mkdirs();
        write(new File(weixin, "w.xls"), 10);
        // Uses a plain builder instead of picker(), because picker() would set the start path to
        // root.
        FilePickerActivity picker = open(new FilePickerBuilder().withTitle("微信导入").withFileFilter(new String[]{"xls"}).withFileSize(1000)
                .withStartPath(Environment.getExternalStorageDirectory().getPath() + "/tencent/MicroMsg/Download"));
        assertEquals("微信文件保存目录", ((TextView) picker.findViewById(R.id.title)).getText().toString());
        assertEquals(List.of("w.xls"), names(picker));
    }

    /**
     * start() calls startActivityForResult on the caller, and Robolectric records that call
     * instead of launching anything. The recorded intent is taken from the caller's shadow and the
     * picker is built and set up from it. If the builder started nothing,
     * getNextStartedActivityForResult returns null and the line after it throws.
     */
    private FilePickerActivity open(FilePickerBuilder builder) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        builder.withActivity(caller).withRequestCode(501).withIconStyle(3).withShowHidden(false).start();
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    /**
     * Base builder at root; each test adds its own mode, filter and size options.
     */
    private FilePickerBuilder picker() {
        return new FilePickerBuilder().withStartPath(root.getAbsolutePath());
    }

    /**
     * Reads the name text of every child view of the list, in display order. Only rows that exist
     * as child views are seen.
     */
    private static List<String> names(Activity picker) {
        ViewGroup list = picker.findViewById(R.id.fastscroll);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first row whose name matches. It throws an AssertionError naming the row, so a
     * missing row fails with a readable message instead of a null click.
     */
    private static View row(Activity picker, String name) {
        ViewGroup list = picker.findViewById(R.id.fastscroll);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Sorts a copy in natural order (the null comparator), so immutable lists from List.of and the
     * picker's own result lists can be passed without being changed.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    /**
     * Writes size zero bytes; only the length matters for the picker's size filter.
     */
    private static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}
