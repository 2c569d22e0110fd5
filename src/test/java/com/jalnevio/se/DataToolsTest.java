package com.jalnevio.se;

import static com.jalnevio.se.SettingsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.ExcelExport;
import jxl.Sheet;
import jxl.Workbook;

/** Data tools: Excel export. */
@RunWith(RobolectricTestRunner.class)
public class DataToolsTest {

    private static Map<String, Object> blackRow(String mark, String phone) {
        Map<String, Object> row = new HashMap<>();
        row.put("mark", mark);
        row.put("phone_number", phone);
        return row;
    }

    // The blacklist goes to a readable .xls under the export folder; a second export of the same name gets its own file.
    @Test
    public void blacklistIsExportedToExcel() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(blackRow("骚扰", "13800000001"));
        rows.add(blackRow("推销", "13800000002"));
        assertTrue(ExcelExport.exportBlacklist(screen, "我的黑名单", rows));

        File file = new File(Environment.getExternalStorageDirectory(), "电销电话/导出数据/我的黑名单.xls");
        Workbook workbook = Workbook.getWorkbook(file);
        Sheet sheet = workbook.getSheet(0);
        assertEquals("黑名单备注", sheet.getCell(0, 0).getContents());
        assertEquals("黑名单号码", sheet.getCell(1, 0).getContents());
        assertEquals("推销", sheet.getCell(0, 2).getContents());
        assertEquals("13800000002", sheet.getCell(1, 2).getContents());
        assertEquals(3, sheet.getRows());
        workbook.close();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("我的黑名单导出成功至：\n手机存储/电销电话/导出数据/我的黑名单.xls",
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(R.id.btnPositive).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        assertTrue(ExcelExport.exportBlacklist(screen, "我的黑名单", rows));
        String[] files = file.getParentFile().list();
        assertEquals(2, files.length);
    }

    // A row without its mark fails the export with a toast.
    @Test
    public void exportOfAnIncompleteRowFails() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(blackRow(null, "13800000001"));
        assertFalse(ExcelExport.exportBlacklist(screen, "坏数据", rows));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("坏数据导出失败，请重新尝试！", toast());
    }
}
