/*
 * Writes lists of row maps into .xls workbooks in a fixed export folder on external storage, using
 * the jxl library. Each public export method first gets a file name from uniqueFileName and calls
 * createTemplate to write a styled header row. It then reopens that file, copies it into a
 * writable workbook and appends one body row per map, starting at row 1. createTemplate must run
 * before any rows are written, because it also rebuilds the shared static fonts and formats,
 * including the bodyFormat used for every data cell. On success a dialog shows the file location
 * and offers a button that passes the file to FileOpener. On any exception during the row pass, an
 * error toast is shown and false is returned.
 */
package app.util2;

import app.loading.MessageDialog;
import util.FileOpener;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Excel 导出工具类
 * 
 * 先创建带表头的模板文件，再将导出数据追加到模板文件内
 * 导出文件路径在提示时以中文"手机存储"进行标识
 * 支持多种数据类型导出（黑名单、通话记录、统计数据、线索、客户等）
 */
public class ExcelExport {

    /**
     * Title style is shared by all calls and rebuilt by initStyles on each createTemplate call. It
     * only formats the placeholder cell written at (0,0) before the header overwrites it.
     */
    private static WritableFont titleFont;
    private static WritableCellFormat titleFormat;
    /**
     * Header style for row 0, which createTemplate writes. It is bold and centred, with a thin
     * border and a grey background.
     */
    private static WritableFont headerFont;
    private static WritableCellFormat headerFormat;
    /**
     * Body style used by every export method for data cells. It stays null until createTemplate
     * has run initStyles at least once, which is why each export calls createTemplate before its
     * row loop.
     */
    private static WritableFont bodyFont;
    private static WritableCellFormat bodyFormat;

    /**
     * 导出黑名单数据
     *
     * @param context     上下文
     * @param excelName   导出的 Excel 文件名
     * @param dataSets    数据集合
     * @return 是否成功导出
     */
    public static boolean exportBlacklist(Context context, String excelName, List<Map<String, Object>> dataSets) {
        // Every export method builds this same folder under the external storage root. mkdirs also
        // creates missing parent folders. If the folder cannot be made, the later FileInputStream
        // throws, and for a non-empty list the method ends in its catch block.
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据";
        File dir = new File(externalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The existence check uses the cleaned name. The returned name has \ / : * ? " < > |
        // removed and may carry a timestamp suffix. The path on the next line is built from that
        // returned name.
        excelName = uniqueFileName(externalPath + "/" + excelName + ".xls", excelName);
        String excelPath = externalPath + "/" + excelName + ".xls";
        // Display form of the path for the success dialog: a storage label plus the relative
        // folder and the final file name, in place of the absolute storage root.
        String excelTitle = "手机存储/电销电话/导出数据/" + excelName + ".xls";
        // Sheet name passed to createTemplate. The export reads and writes only sheet index 0, so
        // the name has no effect on which sheet receives rows.
        String excelSheet = "数据";

        // 定义每列 title
        String[] firstRow = new String[]{
                "黑名单备注", "黑名单号码"
        };

        // Writes the header-only file and leaves an existing file untouched. It also initializes
        // bodyFormat, which the row loop below relies on, so it has to run before the workbook is
        // reopened.
        createTemplate(excelPath, excelSheet, firstRow);

        int index = 0;
        // A null or empty list still leaves the header-only file from createTemplate on disk. The
        // method then returns false without showing the dialog or the error toast.
        if (dataSets != null && dataSets.size() > 0) {
            WorkbookSettings workbookSettings = null;
            Workbook openWorkbook = null;
            WritableWorkbook workbook = null;
            InputStream is = null;

            // The template is read from a stream and then copied into a writable workbook
            // targeting the same path. This keeps the header row at row 0 while new cells are
            // added below it.
            try {
                // 获取输入流
                workbookSettings = new WorkbookSettings();
                workbookSettings.setEncoding("UTF-8");
                is = new FileInputStream(new File(excelPath));

                // 先从输入流中读取WorkBook
                openWorkbook = Workbook.getWorkbook(is);

                // 根据该 WorkBook 创建 可写入 的 Workbook
                workbook = Workbook.createWorkbook(new File(excelPath), openWorkbook);

                // Sheet 索引首位 0
                WritableSheet sheet = workbook.getSheet(0);

                // Each map becomes sheet row index + 1. Both keys must be present: a missing key
                // makes toString throw, and the catch block then reports failure and returns
                // false.
                while (index < dataSets.size()) {

                    List<String> angentData = new ArrayList<>();

                    // 黑名单备注
                    angentData.add(dataSets.get(index).get("mark").toString());
                    // 电话号码
                    angentData.add(dataSets.get(index).get("phone_number").toString());

                    // Width is set again for every row, so a column ends up with the width derived
                    // from its last row's cell. Short values get more padding: a 3-character
                    // remark gives width 11, an 11-digit number gives 16.
                    for (int i = 0; i <= angentData.size() - 1; i++) {
                        // 列索引从 0 开始，行索引从 1 开始（首行为表头）
                        sheet.addCell(new Label(i, index + 1, angentData.get(i), bodyFormat));
                        //	根据字符位数设置列宽
                        if (angentData.get(i).length() <= 4) {
                            sheet.setColumnView(i, angentData.get(i).length() + 8);
                        } else {
                            sheet.setColumnView(i, angentData.get(i).length() + 5);
                        }
                    }
                    //	根据 index 位置设置固定行高
                    index++;
                    // After the increment, index equals the sheet row just written. For the first
                    // map, the cell goes to row 1, index becomes 1, and row 1 gets height 350.
                    sheet.setRowView(index, 350);
                }

                // write must happen before the writable workbook is closed in finally, otherwise
                // the appended rows are not saved. The read-only workbook is closed afterwards
                // because only the copy is written.
                workbook.write();
                openWorkbook.close();

                // 弹出导出成功提示框，可通过微信发送导出的文件
                MessageDialog.MessageDialogBuilder lBuilder = new MessageDialog.MessageDialogBuilder(context);
                // Uses the cleaned, possibly timestamped name from uniqueFileName, so the message
                // matches the file actually written.
                lBuilder.setMessage(excelName + "导出成功至：" + "\n" + excelTitle);
                // The lambda captures excelPath, so the button opens exactly the file written
                // above. The dialog and button index come from the listener signature.
                lBuilder.setPositiveButton("通过微信发送", (d1, w1) -> openBlacklistFile(excelPath, context, d1, w1));
                lBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int w) {
                        // Closing only dismisses the dialog; the exported file stays in the export
                        // folder.
                        dialogInterface.dismiss();
                    }
                });
                MessageDialog lBuilder1 = lBuilder.create();
                lBuilder1.show();
            } catch (Exception e) {
                // Any failure while reading the template, building rows or writing ends here. This
                // includes a missing key in a row map and a folder that could not be created.
                ToastUtils.createErrorToast(context, excelName + "导出失败，请重新尝试！", Toast.LENGTH_LONG, true).show();
                return false;
            } finally {
                // Runs on every exit path, including the early return in the catch block. Close
                // errors are swallowed so they cannot replace the method's boolean result.
                if (workbook != null) {
                    try {
                        workbook.close();
                    } catch (Exception e) {
                    }
                }
                // The input stream is closed last, after the writable copy, and independently of
                // it.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Reached only after the dialog was shown, so true means rows were written and the
            // user was notified.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 导出通话记录数据
     *
     * @param context     上下文
     * @param excelName   导出的 Excel 文件名
     * @param dataSets    数据集合
     * @param otherList   额外列（name 为列名，column 为数据键）
     * @param prefixName  工作表名称及提示信息前缀
     * @return 是否成功导出
     */
    public static boolean exportCallRecords(Context context, String excelName, List<Map<String, Object>> dataSets,
                                            List<Map<String, Object>> otherList, String prefixName) {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据";
        File dir = new File(externalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The same cleaning and timestamp rules as the blacklist export apply here, and excelPath
        // is rebuilt from the returned name.
        excelName = uniqueFileName(externalPath + "/" + excelName + ".xls", excelName);
        String excelPath = externalPath + "/" + excelName + ".xls";
        String excelTitle = "手机存储/电销电话/导出数据/" + excelName + ".xls";

        // 定义每列 title
        String[] firstRow = new String[]{
                "客户姓名", "电话号码", "外呼次数", "意向标签", "信息标签", "外呼时间", "通话状态", "通话时长(秒)", "电话小结", "客户备注"
        };

        // 添加其他列
        if (otherList != null) {
            // Extra column headers are appended after the 10 fixed ones in otherList order. The
            // row loop appends values in the same order, so header and data columns line up.
            List<String> firstRowList = new ArrayList<>();
            firstRowList.addAll(Arrays.asList(firstRow));
            for (int i = 0; i < otherList.size(); i++) {
                firstRowList.add(otherList.get(i).get("name").toString());
            }
            firstRow = firstRowList.toArray(new String[firstRowList.size()]);
        }

        // The sheet name and the dialog and toast texts use prefixName, so one method serves
        // different record kinds.
        createTemplate(excelPath, prefixName + "数据", firstRow);

        int index = 0;
        // A null or empty list keeps the header-only file and returns false without any message.
        if (dataSets != null && dataSets.size() > 0) {
            WorkbookSettings workbookSettings = null;
            Workbook openWorkbook = null;
            WritableWorkbook workbook = null;
            InputStream is = null;

            try {
                // 获取输入流
                workbookSettings = new WorkbookSettings();
                workbookSettings.setEncoding("UTF-8");
                is = new FileInputStream(new File(excelPath));

                // 先从输入流中读取WorkBook
                openWorkbook = Workbook.getWorkbook(is);

                // 根据该 WorkBook 创建 可写入 的 Workbook
                workbook = Workbook.createWorkbook(new File(excelPath), openWorkbook);

                // Sheet 索引首位 0
                WritableSheet sheet = workbook.getSheet(0);

                while (index < dataSets.size()) {

                    List<String> angentData = new ArrayList<>();

                    // 客户姓名
                    angentData.add(dataSets.get(index).get("c_name").toString());
                    // 电话号码
                    angentData.add(dataSets.get(index).get("phone_number").toString());
                    // 外呼次数
                    if (dataSets.get(index).get("call_times").toString().equals("0")) {
                        // A call count of "0" leaves the cell empty. Any other value gets a unit
                        // suffix, so "3" becomes "3 次".
                        angentData.add("");
                    } else {
                        angentData.add(dataSets.get(index).get("call_times").toString() + " " + "次");
                    }
                    // 意向标签
                    angentData.add(dataSets.get(index).get("tags_name").toString());
                    // 信息标签
                    angentData.add(dataSets.get(index).get("other_tags_name").toString());
                    // 通话时间
                    String callTime = (String) dataSets.get(index).get("call_end");
                    // call_end is cast straight to String. A null or non-String value throws here
                    // and is handled by the catch block like any other row error.
                    if (callTime.isEmpty()) {
                        angentData.add("");
                    } else {
                        angentData.add(PhoneUtils.formatDateWithLabel(callTime));
                    }
                    // 通话状态
                    String callStatus = "";
                    // The raw call length is kept unless the status code overrides it below.
                    String callTimeLen = dataSets.get(index).get("call_len").toString();
                    // Status codes 0 to 5 and 7 map to labels. Any other code, for example "6",
                    // leaves the status cell empty and the length unchanged.
                    switch (dataSets.get(index).get("call_status").toString()) {
                        // For code "0" the duration is forced to "0", whatever call_len holds.
                        case "0": callStatus = "未拨打"; callTimeLen = "0"; break;
                        case "1": callStatus = "已接通"; break;
                        case "2": callStatus = "未接通"; break;
                        case "3": callStatus = "外呼失败"; break;
                        case "4": callStatus = "黑名单"; break;
                        case "5": callStatus = "拨打中"; break;
                        case "7": callStatus = "取消拨打"; break;
                    }
                    angentData.add(callStatus);
                    // 通话时长
                    angentData.add(callTimeLen);
                    // 电话小结
                    angentData.add(dataSets.get(index).get("call_log").toString());
                    // 客户备注
                    angentData.add(dataSets.get(index).get("mark").toString());

                    // 导出其他列
                    if (otherList != null) {
                        for (int i = 0; i < otherList.size(); i++) {
                            // Each extra column reads the row map by that entry's "column" key. A
                            // key missing from the row throws and fails the whole export.
                            angentData.add(dataSets.get(index).get(otherList.get(i).get("column").toString()).toString());
                        }
                    }

                    // Column widths follow the same rule as the blacklist export: length + 8 up to
                    // 4 characters, otherwise length + 5.
                    for (int i = 0; i <= angentData.size() - 1; i++) {
                        // 列索引从 0 开始，行索引从 1 开始（首行为表头）
                        sheet.addCell(new Label(i, index + 1, angentData.get(i), bodyFormat));
                        //	根据字符位数设置列宽
                        if (angentData.get(i).length() <= 4) {
                            sheet.setColumnView(i, angentData.get(i).length() + 8);
                        } else {
                            sheet.setColumnView(i, angentData.get(i).length() + 5);
                        }
                    }
                    //	根据 index 位置设置固定行高
                    index++;
                    // Rows get a fixed height of 350, applied to the row just filled.
                    sheet.setRowView(index, 350);
                }

                workbook.write();
                openWorkbook.close();

                // 弹出导出成功提示框，可通过微信发送导出的文件
                MessageDialog.MessageDialogBuilder lBuilder = new MessageDialog.MessageDialogBuilder(context);
                // The message names prefixName rather than the file name. The file name still
                // appears in the path line below it.
                lBuilder.setMessage(prefixName + "导出成功至：" + "\n" + excelTitle);
                // Opens the file written at excelPath through openCallRecordFile.
                lBuilder.setPositiveButton("通过微信发送", (d1, w1) -> openCallRecordFile(excelPath, context, d1, w1));
                lBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int w) {
                        dialogInterface.dismiss();
                    }
                });
                MessageDialog lBuilder1 = lBuilder.create();
                lBuilder1.show();
            } catch (Exception e) {
                // Reports failure with prefixName, matching the label used in the success message.
                ToastUtils.createErrorToast(context, prefixName + "导出失败，请重新尝试！", Toast.LENGTH_LONG, true).show();
                return false;
            } finally {
                if (workbook != null) {
                    try {
                        workbook.close();
                    } catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Same close-and-return pattern as the blacklist export: true only after the dialog
            // was shown.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 导出统计数据
     *
     * @param context     上下文
     * @param monthOrDay  true=月度导出，false=日度导出
     * @param currentDate 日度报表名称中的日期
     * @param dataSets    数据集
     * @return 是否成功导出
     */
    public static boolean exportStatistics(Context context, boolean monthOrDay, String currentDate,
                                           List<Map<String, Object>> dataSets) {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据";
        File dir = new File(externalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String tips;
        String excelName;
        // monthOrDay picks both the file name and the unit label shown in two headers. The same
        // flag later picks the time label format and the divisors.
        if (monthOrDay) {// 月度数据导出
            excelName = "月度统计报表";
            tips = "(小时)";
        } else {
            // Daily reports append currentDate to the name, so different days get different files
            // even before uniqueFileName adds a timestamp.
            excelName = "日度统计报表" + currentDate;
            tips = "(分)";
        }
        // A repeated export of the same report gets a timestamp suffix instead of reusing the
        // existing file.
        excelName = uniqueFileName(externalPath + "/" + excelName + ".xls", excelName);
        String excelPath = externalPath + "/" + excelName + ".xls";
        String excelTitle = "手机存储/电销电话/导出数据/" + excelName + ".xls";
        String excelSheet = "数据";

        // 定义每列 title
        String[] firstRow = new String[]{
                "时间", "拨打总数", "已接通", "接通率", "总通话时长" + tips, "总计费通话时长" + tips, "平均通话时长（秒）", "意向客户", "意向率", "发送短信"
        };

        // 创建模板
        createTemplate(excelPath, excelSheet, firstRow);

        int index = 0;
        if (dataSets != null && dataSets.size() > 0) {
            WorkbookSettings workbookSettings = null;
            Workbook openWorkbook = null;
            WritableWorkbook workbook = null;
            InputStream is = null;

            try {
                // 获取输入流
                workbookSettings = new WorkbookSettings();
                workbookSettings.setEncoding("UTF-8");
                is = new FileInputStream(new File(excelPath));

                // 先从输入流中读取WorkBook
                openWorkbook = Workbook.getWorkbook(is);

                // 根据该 WorkBook 创建 可写入 的 Workbook
                workbook = Workbook.createWorkbook(new File(excelPath), openWorkbook);

                // Sheet 索引首位 0
                WritableSheet sheet = workbook.getSheet(0);

                while (index < dataSets.size()) {

                    // Counts are parsed as doubles through PhoneUtils.parseDoubleSafe, so all
                    // later ratios are computed in floating point.
                    double total1 = PhoneUtils.parseDoubleSafe(dataSets.get(index).get("total").toString());
                    double connected1 = PhoneUtils.parseDoubleSafe(dataSets.get(index).get("connected").toString());
                    // Connection rate is a plain ratio: 50 connected out of 200 total gives 0.25,
                    // which is handed to formatPercent.
                    double coverage1 = connected1 / total1;
                    double minutes1 = PhoneUtils.parseDoubleSafe(dataSets.get(index).get("minutes").toString());
                    double minutes_tag1 = PhoneUtils.parseDoubleSafe(dataSets.get(index).get("minutes_fee").toString());
                    double willing1 = PhoneUtils.parseDoubleSafe(dataSets.get(index).get("willing").toString());
                    double sms1 = PhoneUtils.parseDoubleSafe(dataSets.get(index).get("sms").toString());

                    List<String> angentData = new ArrayList<>();
                    // 时间（按月或按日）
                    if (monthOrDay) {
                        // In monthly mode "second" is written before the year label and "first"
                        // before the month label. In daily mode they are written as month and day.
                        angentData.add(dataSets.get(index).get("second").toString() + "年" + dataSets.get(index).get("first").toString() + "月");
                    } else {
                        angentData.add(dataSets.get(index).get("second").toString() + "月" + dataSets.get(index).get("first").toString() + "日");
                    }
                    // 拨打总数
                    angentData.add(PhoneUtils.formatThousandsDouble(total1));
                    // 已接通
                    angentData.add(PhoneUtils.formatThousandsDouble(connected1));
                    // 接通率
                    angentData.add(PhoneUtils.formatPercent(coverage1));
                    // 总通话时长
                    if (monthOrDay) {
                        // minutes1 is divided by 3600 under the hour label and by 60 under the
                        // minute label. A value of 7200 gives 2.0 for a monthly report and 120.0
                        // for a daily one.
                        angentData.add(PhoneUtils.formatTwoDecimals(minutes1 / 3600));
                    } else {
                        angentData.add(PhoneUtils.formatTwoDecimals(minutes1 / 60));
                    }
                    // 总计费通话时长
                    if (monthOrDay) {
                        // The billed duration uses different scaling: divided by 60 in monthly
                        // mode, passed unchanged to formatPlain in daily mode. A value of 120
                        // gives 2.0 and 120 respectively.
                        angentData.add(PhoneUtils.formatTwoDecimals(minutes_tag1 / 60));
                    } else {
                        angentData.add(PhoneUtils.formatPlain(minutes_tag1));
                    }
                    // 平均通话时长
                    if (minutes1 > 0) {
                        // Average is minutes1 / connected1, for example 600 / 50 = 12.0. It is
                        // computed only when minutes1 is positive; otherwise the literal "0.00" is
                        // written.
                        angentData.add(PhoneUtils.formatTwoDecimals(minutes1 / connected1));
                    } else {
                        angentData.add("0.00");
                    }
                    // 意向客户
                    angentData.add(PhoneUtils.formatThousandsDouble(willing1));
                    // 意向率
                    angentData.add(PhoneUtils.formatPercent(willing1 / total1));
                    // 发送短信
                    angentData.add(PhoneUtils.formatThousandsDouble(sms1));

                    // Statistic cells are written as text labels like every other export, so the
                    // sheet holds formatted strings rather than numbers.
                    for (int i = 0; i <= angentData.size() - 1; i++) {
                        // 列索引从 0 开始，行索引从 1 开始（首行为表头）
                        sheet.addCell(new Label(i, index + 1, angentData.get(i), bodyFormat));
                        //	根据字符位数设置列宽
                        if (angentData.get(i).length() <= 4) {
                            sheet.setColumnView(i, angentData.get(i).length() + 8);
                        } else {
                            sheet.setColumnView(i, angentData.get(i).length() + 5);
                        }
                    }
                    //	根据 index 位置设置固定行高
                    index++;
                    sheet.setRowView(index, 350);
                }

                workbook.write();
                openWorkbook.close();

                // 弹出导出成功提示框，可通过微信发送导出的文件
                MessageDialog.MessageDialogBuilder lBuilder = new MessageDialog.MessageDialogBuilder(context);
                // The message uses the report name, including any timestamp suffix from
                // uniqueFileName.
                lBuilder.setMessage(excelName + "导出成功至：" + "\n" + excelTitle);
                // Opens the file written at excelPath through openStatisticsFile.
                lBuilder.setPositiveButton("通过微信发送", (d1, w1) -> openStatisticsFile(excelPath, context, d1, w1));
                lBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int w) {
                        dialogInterface.dismiss();
                    }
                });
                MessageDialog lBuilder1 = lBuilder.create();
                lBuilder1.show();
            } catch (Exception e) {
                // Reports failure with the report name, which may include the timestamp suffix.
                ToastUtils.createErrorToast(context, excelName + "导出失败，请重新尝试！", Toast.LENGTH_LONG, true).show();
                return false;
            } finally {
                if (workbook != null) {
                    try {
                        workbook.close();
                    } catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Same close-and-return pattern as the other exports: true only after the dialog was
            // shown.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 导出线索数据
     *
     * @param context    上下文
     * @param excelName  Excel 文件名
     * @param dataSets   数据集
     * @param otherList  额外列（name 为列名，column 为数据键）
     * @param otherList1 第二组额外列（name 为列名，column 为数据键）
     * @return 是否成功导出
     */
    public static boolean exportLeads(Context context, String excelName, List<Map<String, Object>> dataSets,
                                      List<Map<String, Object>> otherList, List<Map<String, Object>> otherList1) {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据";
        File dir = new File(externalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Same name cleaning and timestamp handling as the other exports.
        excelName = uniqueFileName(externalPath + "/" + excelName + ".xls", excelName);
        String excelPath = externalPath + "/" + excelName + ".xls";
        String excelTitle = "手机存储/电销电话/导出数据/" + excelName + ".xls";
        String excelSheet = "数据";

        // 定义每列 title
        String[] firstRow = new String[]{
                "客户姓名", "电话号码", "外呼次数", "意向标签", "信息标签", "外呼时间", "通话状态", "通话时长(秒)", "电话小结", "客户备注"
        };

        // First extra group: its header names go right after the 10 fixed columns.
        if (otherList != null) {
            List<String> firstRowList = new ArrayList<>();
            firstRowList.addAll(Arrays.asList(firstRow));
            for (int i = 0; i < otherList.size(); i++) {
                firstRowList.add(otherList.get(i).get("name").toString());
            }
            firstRow = firstRowList.toArray(new String[firstRowList.size()]);
        }

        // Second extra group: its headers are added after the first group's. The row loop appends
        // values in the same two-group order, keeping the columns aligned.
        if (otherList1 != null) {
            List<String> firstRowList = new ArrayList<>();
            firstRowList.addAll(Arrays.asList(firstRow));
            for (int i = 0; i < otherList1.size(); i++) {
                firstRowList.add(otherList1.get(i).get("name").toString());
            }
            firstRow = firstRowList.toArray(new String[firstRowList.size()]);
        }

        // The sheet name is the fixed leads label plus the base sheet name.
        createTemplate(excelPath, "线索" + excelSheet, firstRow);

        int index = 0;
        if (dataSets != null && dataSets.size() > 0) {
            WorkbookSettings workbookSettings = null;
            Workbook openWorkbook = null;
            WritableWorkbook workbook = null;
            InputStream is = null;

            try {
                // 获取输入流
                workbookSettings = new WorkbookSettings();
                workbookSettings.setEncoding("UTF-8");
                is = new FileInputStream(new File(excelPath));

                // 先从输入流中读取WorkBook
                openWorkbook = Workbook.getWorkbook(is);

                // 根据该 WorkBook 创建 可写入 的 Workbook
                workbook = Workbook.createWorkbook(new File(excelPath), openWorkbook);

                // Sheet 索引首位 0
                WritableSheet sheet = workbook.getSheet(0);

                // Each lead row uses the same fixed fields and status mapping as the call record
                // export.
                while (index < dataSets.size()) {

                    List<String> angentData = new ArrayList<>();

                    // 客户姓名
                    angentData.add(dataSets.get(index).get("c_name").toString());
                    // 电话号码
                    angentData.add(dataSets.get(index).get("phone_number").toString());
                    // 外呼次数
                    if (dataSets.get(index).get("call_times").toString().equals("0")) {
                        // As in the call record export, a count of "0" leaves the cell empty and
                        // any other value gets the unit suffix.
                        angentData.add("");
                    } else {
                        angentData.add(dataSets.get(index).get("call_times").toString() + " 次");
                    }
                    // 意向标签
                    angentData.add(dataSets.get(index).get("tags_name").toString());
                    // 信息标签
                    angentData.add(dataSets.get(index).get("other_tags_name").toString());
                    // 通话时间
                    String callTime = (String) dataSets.get(index).get("call_end");
                    // The same cast-and-empty check on call_end as the call record export applies
                    // here.
                    if (callTime.isEmpty()) {
                        angentData.add("");
                    } else {
                        angentData.add(PhoneUtils.formatDateWithLabel(callTime));
                    }
                    // 通话状态
                    String callStatus = "";
                    String callTimeLen = dataSets.get(index).get("call_len").toString();
                    // Codes outside 0 to 5 and 7 leave the status empty, and code "0" forces the
                    // duration to "0".
                    switch (dataSets.get(index).get("call_status").toString()) {
                        case "0": callStatus = "未拨打"; callTimeLen = "0"; break;
                        case "1": callStatus = "已接通"; break;
                        case "2": callStatus = "未接通"; break;
                        case "3": callStatus = "外呼失败"; break;
                        case "4": callStatus = "黑名单"; break;
                        case "5": callStatus = "拨打中"; break;
                        case "7": callStatus = "取消拨打"; break;
                    }
                    angentData.add(callStatus);
                    // 通话时长
                    angentData.add(callTimeLen);
                    // 电话小结
                    angentData.add(dataSets.get(index).get("call_log").toString());
                    // 客户备注
                    angentData.add(dataSets.get(index).get("mark").toString());

                    // 导出第一组额外列
                    if (otherList != null) {
                        // Values of the first extra group, read from each row by their "column"
                        // keys.
                        for (int i = 0; i < otherList.size(); i++) {
                            angentData.add(dataSets.get(index).get(otherList.get(i).get("column").toString()).toString());
                        }
                    }
                    // 导出第二组额外列
                    if (otherList1 != null) {
                        // Values of the second extra group, appended after the first to match the
                        // header order.
                        for (int i = 0; i < otherList1.size(); i++) {
                            angentData.add(dataSets.get(index).get(otherList1.get(i).get("column").toString()).toString());
                        }
                    }

                    for (int i = 0; i <= angentData.size() - 1; i++) {
                        // 列索引从 0 开始，行索引从 1 开始（首行为表头）
                        sheet.addCell(new Label(i, index + 1, angentData.get(i), bodyFormat));
                        //	根据字符位数设置列宽
                        if (angentData.get(i).length() <= 4) {
                            sheet.setColumnView(i, angentData.get(i).length() + 8);
                        } else {
                            sheet.setColumnView(i, angentData.get(i).length() + 5);
                        }
                    }
                    //	根据 index 位置设置固定行高
                    index++;
                    sheet.setRowView(index, 350);
                }

                workbook.write();
                openWorkbook.close();

                // 弹出导出成功提示框，可通过微信发送导出的文件
                MessageDialog.MessageDialogBuilder lBuilder = new MessageDialog.MessageDialogBuilder(context);
                // The message uses a fixed leads label, not the file name. The path line shows the
                // actual file.
                lBuilder.setMessage("线索" + "导出成功至：" + "\n" + excelTitle);
                // Opens the file written at excelPath through openLeadFile.
                lBuilder.setPositiveButton("通过微信发送", (d1, w1) -> openLeadFile(excelPath, context, d1, w1));
                lBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int w) {
                        dialogInterface.dismiss();
                    }
                });
                MessageDialog lBuilder1 = lBuilder.create();
                lBuilder1.show();
            } catch (Exception e) {
                // Reports failure with the fixed leads label, matching the success message.
                ToastUtils.createErrorToast(context, "线索" + "导出失败，请重新尝试！", Toast.LENGTH_LONG, true).show();
                return false;
            } finally {
                if (workbook != null) {
                    try {
                        workbook.close();
                    } catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Same close-and-return pattern as the other exports: true only after the dialog was
            // shown.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 导出客户数据
     *
     * @param context  上下文
     * @param excelName 导出的 Excel 文件名
     * @param dataSets 导出数据集合
     * @param otherList 额外列（name 为列名，column 为数据键）
     * @return 是否成功导出
     */
    public static boolean exportCustomers(Context context, String excelName, List<Map<String, Object>> dataSets,
                                          List<Map<String, Object>> otherList) {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据";
        File dir = new File(externalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Same name cleaning and timestamp handling as the other exports.
        excelName = uniqueFileName(externalPath + "/" + excelName + ".xls", excelName);
        String excelPath = externalPath + "/" + excelName + ".xls";
        String excelTitle = "手机存储/电销电话/导出数据/" + excelName + ".xls";
        String excelSheet = "数据";

        // 定义每列 title
        String[] firstRow = new String[]{
                "客户姓名", "电话号码", "外呼次数", "意向标签", "信息标签", "客户标签", "外呼时间", "通话状态", "通话时长(秒)", "电话小结", "客户备注", "客户来源"
        };

        // 添加其他列
        if (otherList != null) {
            List<String> firstRowList = new ArrayList<>();
            firstRowList.addAll(Arrays.asList(firstRow));
            for (int i = 0; i < otherList.size(); i++) {
                firstRowList.add(otherList.get(i).get("name").toString());
            }
            firstRow = firstRowList.toArray(new String[firstRowList.size()]);
        }

        // The sheet name is the fixed customer label plus the base sheet name. The base header has
        // 12 fixed columns, adding customer tags and source to the call record set.
        createTemplate(excelPath, "我的客户" + excelSheet, firstRow);

        int index = 0;
        if (dataSets != null && dataSets.size() > 0) {
            WorkbookSettings workbookSettings = null;
            Workbook openWorkbook = null;
            WritableWorkbook workbook = null;
            InputStream is = null;

            try {
                // 获取输入流
                workbookSettings = new WorkbookSettings();
                workbookSettings.setEncoding("UTF-8");
                is = new FileInputStream(new File(excelPath));

                // 先从输入流中读取WorkBook
                openWorkbook = Workbook.getWorkbook(is);

                // 根据该 WorkBook 创建 可写入 的 Workbook
                workbook = Workbook.createWorkbook(new File(excelPath), openWorkbook);

                // Sheet 索引首位 0
                WritableSheet sheet = workbook.getSheet(0);

                // Each customer row must also carry willing_tags_name and track_name, the two
                // fields not used by the lead and call record exports.
                while (index < dataSets.size()) {

                    List<String> angentData = new ArrayList<>();

                    // 客户姓名
                    angentData.add(dataSets.get(index).get("c_name").toString());
                    // 电话号码
                    angentData.add(dataSets.get(index).get("phone_number").toString());
                    // 外呼次数
                    if (dataSets.get(index).get("call_times").toString().equals("0")) {
                        // As in the other exports, a count of "0" leaves the cell empty.
                        angentData.add("");
                    } else {
                        angentData.add(dataSets.get(index).get("call_times").toString() + " 次");
                    }
                    // 意向标签
                    angentData.add(dataSets.get(index).get("tags_name").toString());
                    // 信息标签
                    angentData.add(dataSets.get(index).get("other_tags_name").toString());
                    // 客户标签
                    angentData.add(dataSets.get(index).get("willing_tags_name").toString());
                    // 通话时间
                    String callTime = (String) dataSets.get(index).get("call_end");
                    // The same cast-and-empty check on call_end as the other exports applies here.
                    if (callTime.isEmpty()) {
                        angentData.add("");
                    } else {
                        angentData.add(PhoneUtils.formatDateWithLabel(callTime));
                    }
                    // 通话状态
                    String callStatus = "";
                    // The raw call length is kept unless code "0" forces it to "0" below.
                    String callTimeLen = dataSets.get(index).get("call_len").toString();
                    // The status mapping is identical to the lead and call record exports.
                    // Unlisted codes produce an empty status cell.
                    switch (dataSets.get(index).get("call_status").toString()) {
                        case "0": callStatus = "未拨打"; callTimeLen = "0"; break;
                        case "1": callStatus = "已接通"; break;
                        case "2": callStatus = "未接通"; break;
                        case "3": callStatus = "外呼失败"; break;
                        case "4": callStatus = "黑名单"; break;
                        case "5": callStatus = "拨打中"; break;
                        case "7": callStatus = "取消拨打"; break;
                    }
                    angentData.add(callStatus);
                    // 通话时长
                    angentData.add(callTimeLen);
                    // 电话小结
                    angentData.add(dataSets.get(index).get("call_log").toString());
                    // 客户备注
                    angentData.add(dataSets.get(index).get("mark").toString());
                    // 客户来源
                    angentData.add(dataSets.get(index).get("track_name").toString());

                    // 导出其他列
                    if (otherList != null) {
                        // Extra values follow the 12 fixed columns, in otherList order, matching
                        // the headers built above.
                        for (int i = 0; i < otherList.size(); i++) {
                            angentData.add(dataSets.get(index).get(otherList.get(i).get("column").toString()).toString());
                        }
                    }

                    // Width and row height use the same rules as the other exports.
                    for (int i = 0; i <= angentData.size() - 1; i++) {
                        // 列索引从 0 开始，行索引从 1 开始（首行为表头）
                        sheet.addCell(new Label(i, index + 1, angentData.get(i), bodyFormat));
                        //	根据字符位数设置列宽
                        if (angentData.get(i).length() <= 4) {
                            sheet.setColumnView(i, angentData.get(i).length() + 8);
                        } else {
                            sheet.setColumnView(i, angentData.get(i).length() + 5);
                        }
                    }
                    //	根据 index 位置设置固定行高
                    index++;
                    sheet.setRowView(index, 350);
                }

                workbook.write();
                openWorkbook.close();

                // 弹出导出成功提示框，可通过微信发送导出的文件
                MessageDialog.MessageDialogBuilder lBuilder = new MessageDialog.MessageDialogBuilder(context);
                // The message uses a fixed customer label, with the path line naming the file.
                lBuilder.setMessage("我的客户" + "导出成功至：" + "\n" + excelTitle);
                // Opens the file written at excelPath through openCustomerFile.
                lBuilder.setPositiveButton("通过微信发送", (d1, w1) -> openCustomerFile(excelPath, context, d1, w1));
                lBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int w) {
                        dialogInterface.dismiss();
                    }
                });
                MessageDialog lBuilder1 = lBuilder.create();
                lBuilder1.show();
            } catch (Exception e) {
                // Reports failure with the fixed customer label, matching the success message.
                ToastUtils.createErrorToast(context, "我的客户" + "导出失败，请重新尝试！", Toast.LENGTH_LONG, true).show();
                return false;
            } finally {
                if (workbook != null) {
                    try {
                        workbook.close();
                    } catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Same close-and-return pattern as the other exports: true only after the dialog was
            // shown.
            return true;
        } else {
            return false;
        }
    }

    // ======== 私有辅助方法 ========

    /**
     * 获取唯一文件名，若同名文件已存在，则添加时间戳
     *
     * @param filePathWithExtension 完整路径
     * @param excelName             文件名
     * @return 处理后的文件名
     */
    private static String uniqueFileName(String filePathWithExtension, String excelName) {
        // Removes the raw name and ".xls" from the end of the full path to get the folder prefix,
        // then checks for the cleaned name there. For ".../导出数据/a:b.xls" with name "a:b", the
        // checked file is ".../导出数据/ab.xls".
        File file = new File(filePathWithExtension.substring(0, filePathWithExtension.length()
                - String.valueOf(excelName).length() - ".xls".length()) + sanitizeFileName(excelName) + ".xls");
        // When the cleaned file exists, the raw name gets "_" plus a timestamp, for example
        // "a:b_15093012". The result is not checked again for an existing file.
        if (file.exists()) {
            excelName = excelName + "_" + timestamp();
        }
        // Cleaning again is needed because the timestamp was appended to the raw, uncleaned name.
        // "a:b_15093012" becomes "ab_15093012".
        return sanitizeFileName(excelName);
    }

    /**
     * 文件名称检验，去除不合法字符
     *
     * @param fileName 文件名
     * @return 有效文件名
     */
    private static String sanitizeFileName(String fileName) {
        // The character class matches backslash, slash, colon, asterisk, question mark, double
        // quote, the two angle brackets and the pipe.
        String regEx = "[\\\\/:*?\"<>|]";
        Pattern p = Pattern.compile(regEx);

        String result = null;
        // A null name returns null rather than an empty string.
        if (fileName == null) {
            return result;
        }
        Matcher m = p.matcher(fileName);
        // Matching characters are deleted, not replaced: "a/b?c" becomes "abc", and a name made
        // only of such characters becomes empty.
        result = m.replaceAll("");
        return result;
    }

    /**
     * 初始化 Excel 样式
     */
    private static void initStyles() {
        // A WriteException is swallowed. Formats assigned before the failing call keep their new
        // values; later fields keep their previous values, or null on the first call.
        try {
            // Title style: 14-point bold, light blue text, centred, thin borders, pale yellow
            // background.
            titleFont = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
            titleFont.setColour(Colour.LIGHT_BLUE);
            titleFormat = new WritableCellFormat(titleFont);
            titleFormat.setAlignment(Alignment.CENTRE);
            titleFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            titleFormat.setBackground(Colour.VERY_LIGHT_YELLOW);

            // Header style: 10-point bold, centred, thin borders, 25 percent grey background.
            headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
            headerFormat = new WritableCellFormat(headerFont);
            headerFormat.setAlignment(Alignment.CENTRE);
            headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            headerFormat.setBackground(Colour.GRAY_25);

            // Body style: 10-point regular, centred, thin borders, no background colour.
            bodyFont = new WritableFont(WritableFont.ARIAL, 10);
            bodyFormat = new WritableCellFormat(bodyFont);
            bodyFormat.setAlignment(Alignment.CENTRE);
            bodyFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        } catch (WriteException e) {
            // 忽略
        }
    }

    /**
     * Builds the suffix used by uniqueFileName from the current day of month, hour, minute and
     * second.
     */
    private static String timestamp() {
        // The pattern contains no month or year. The 15th at 09:30:12 gives "15093012", eight
        // digits.
        SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss");
        return sdf.format(new Date());
    }

    /**
     * 创建模板的方法，文件已存在时不做处理
     *
     * @param path          模板文件路径
     * @param name          模板内 sheet 表名
     * @param firstRowTitle 首行标题
     */
    public static void createTemplate(String path, String name, String[] firstRowTitle) {
        // Styles are rebuilt before the existence check, so callers get a usable bodyFormat even
        // when the file already exists and nothing else is done.
        initStyles();
        WritableWorkbook workbook = null;
        try {
            File file = new File(path);
            // An existing file is left as it is, and its existing first sheet is what the export
            // reopens.
            if (file.exists()) {
                return;
            }

            // The empty file is created first, then jxl builds a new workbook that will be written
            // to it.
            file.createNewFile();
            workbook = Workbook.createWorkbook(file);
            // 第一步，创建一个Sheet
            WritableSheet sheet = workbook.createSheet(name, 0);

            // 第二步，在首个单元格写入路径（随后被首行标题覆盖）
            sheet.addCell(new Label(0, 0, path, titleFormat));

            // 第三步，写入第一行 Row
            for (int i = 0; i < firstRowTitle.length; i++) {
                // Header cells go in row 0 from column 0, so the first title replaces the path
                // placeholder in cell (0,0).
                sheet.addCell(new Label(i, 0, firstRowTitle[i], headerFormat));
            }

            // 设置首行高度
            sheet.setRowView(0, 340);

            // Any exception here is swallowed. The caller only notices a problem when its
            // FileInputStream or Workbook.getWorkbook call on this path fails.
            workbook.write();
        } catch (Exception e) {
            // 忽略
        } finally {
            // Closing finishes the file jxl is writing; its errors are swallowed as well.
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    // 忽略
                }
            }
        }
    }

    // ======== 文件发送辅助方法（通过微信发送）========

    private static void openBlacklistFile(String path, Context context, DialogInterface d, int w) {
        // Hands a File for the exported path to FileOpener.openFile. The dialog and button index
        // are received from the click listener.
        FileOpener.openFile(context, new File(path));
    }

    /**
     * Same behaviour as the blacklist opener, used by the call record dialog.
     */
    private static void openCallRecordFile(String path, Context context, DialogInterface d, int w) {
        FileOpener.openFile(context, new File(path));
    }

    /**
     * Same behaviour as the blacklist opener, used by the statistics dialog.
     */
    private static void openStatisticsFile(String path, Context context, DialogInterface d, int w) {
        FileOpener.openFile(context, new File(path));
    }

    /**
     * Same behaviour as the blacklist opener, used by the leads dialog.
     */
    private static void openLeadFile(String path, Context context, DialogInterface d, int w) {
        FileOpener.openFile(context, new File(path));
    }

    /**
     * Same behaviour as the blacklist opener, used by the customer dialog.
     */
    private static void openCustomerFile(String path, Context context, DialogInterface d, int w) {
        FileOpener.openFile(context, new File(path));
    }
}
