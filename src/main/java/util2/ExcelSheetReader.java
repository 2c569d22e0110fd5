/*
 * Turns an Excel workbook into lists of text rows and gives two views of them. readSheets sums up
 * each sheet so a caller can choose one and its header row. readRows then returns that sheet's
 * rows as maps keyed by column index. Both reread and reparse the file on every call through read,
 * which picks the .xlsx or .xls reader by the file extension. Number cells from either format pass
 * through text, so a whole number such as 13800000001 stays digits and does not become
 * 1.3800000001E10.
 */
package util2;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jxl.Cell;
import jxl.CellType;
import jxl.NumberCell;
import jxl.Workbook;
import jxl.WorkbookSettings;

/**
 * Reads the sheets of an Excel file: .xls through jxl, .xlsx from its XML parts. Every cell comes
 * as text, whole numbers without a decimal point or exponent. An unreadable file gives null.
 */
public class ExcelSheetReader {

    /**
     * One parsed sheet; rows holds ragged lists of cell text in file order, with row 1 at index 0.
     */
    private static class Sheet {
        String name;
        boolean hidden;
        List<List<String>> rows = new ArrayList<>();
    }

    /**
     * One map per sheet: name, rows (the row count), isHidden, useSecond (the header is on row 2,
     * under a one-cell title row), listColumn (the header's cells) and hasPhoneData (a header cell
     * names a phone column).
     */
    public static List<Map<String, Object>> readSheets(Context context, String path) {
        List<Sheet> sheets = read(path);
        if (sheets == null) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Sheet sheet : sheets) {
            List<List<String>> rows = sheet.rows;
            // Example: row 1 holding only the title "Customers" (1 filled cell) and row 2 holding
            // "Name", "Phone", "Note" (3 filled) makes row 2 the header; if row 1 already had 2 or
            // more filled cells, row 1 stays the header.
            boolean useSecond = rows.size() > 1 && filled(rows.get(0)) <= 1 && filled(rows.get(1)) > filled(rows.get(0));
            // The header is padded to the widest row of the sheet, so listColumn has one entry per
            // column, with blank names as ""; an empty sheet gives an empty header.
            List<String> header = rows.isEmpty() ? new ArrayList<>() : padded(rows.get(useSecond ? 1 : 0), width(rows));
            boolean hasPhoneData = false;
            for (String name : header) {
                // The |= keeps the flag true once any header cell matches; a cell containing 电话
                // counts unless it also contains 电话小结.
                hasPhoneData |= name.contains("手机号") || name.contains("客户手机") || name.equals("联系方式")
                        || (name.contains("电话") && !name.contains("电话小结"));
            }
            Map<String, Object> map = new HashMap<>();
            map.put("name", sheet.name);
            // Counts all rows, including any title row and the header row.
            map.put("rows", rows.size());
            map.put("isHidden", sheet.hidden);
            map.put("useSecond", useSecond);
            map.put("listColumn", header);
            map.put("hasPhoneData", hasPhoneData);
            result.add(map);
        }
        return result;
    }

    /**
     * The header row (row 1, or row 2 with useSecondRow) and every row below it, each keyed by its
     * zero-based column index; short rows are filled with "".
     */
    public static List<Map<String, Object>> readRows(Context context, String path, int sheetIndex, boolean useSecondRow) {
        List<Sheet> sheets = read(path);
        // Returns null for an unreadable file or for an index past the last sheet.
        if (sheets == null || sheetIndex >= sheets.size()) {
            return null;
        }
        List<List<String>> rows = sheets.get(sheetIndex).rows;
        List<Map<String, Object>> result = new ArrayList<>();
        // Only the title row is skipped; the header row itself comes back as the first map, so a
        // caller that wants data only must skip it.
        for (int r = useSecondRow ? 1 : 0; r < rows.size(); r++) {
            Map<Integer, Object> cells = new HashMap<>();
            // Every map gets the keys 0 to width-1, where width is the widest row; rows of 2, 5
            // and 3 cells all give keys 0 to 4.
            List<String> row = padded(rows.get(r), width(rows));
            for (int c = 0; c < row.size(); c++) {
                cells.put(c, row.get(c));
            }
            // The raw cast lets the Integer-keyed map sit in the declared list, so callers must
            // look cells up with Integer keys, not Strings.
            result.add((Map) cells);
        }
        return result;
    }

    private static int filled(List<String> row) {
        int count = 0;
        for (String cell : row) {
            // Cells holding only whitespace count as empty.
            if (!cell.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    private static int width(List<List<String>> rows) {
        int width = 0;
        for (List<String> row : rows) {
            width = Math.max(width, row.size());
        }
        return width;
    }

    private static List<String> padded(List<String> row, int width) {
        List<String> cells = new ArrayList<>(row);
        while (cells.size() < width) {
            cells.add("");
        }
        return cells;
    }

    private static List<Sheet> read(String path) {
        try {
            // Only a .xlsx suffix, in any case, goes to the XML reader; every other path goes to
            // jxl. Any exception from either reader, a missing file included, becomes null.
            return path.toLowerCase().endsWith(".xlsx") ? readXlsx(path) : readXls(path);
        } catch (Exception e) {
            return null;
        }
    }

    private static List<Sheet> readXls(String path) throws Exception {
        WorkbookSettings settings = new WorkbookSettings();
        settings.setEncoding("ISO-8859-1");
        Workbook workbook = Workbook.getWorkbook(new File(path), settings);
        try {
            List<Sheet> sheets = new ArrayList<>();
            for (jxl.Sheet source : workbook.getSheets()) {
                Sheet sheet = new Sheet();
                sheet.name = source.getName();
                for (int r = 0; r < source.getRows(); r++) {
                    List<String> row = new ArrayList<>();
                    // getRow gives only the cells the row holds, so rows can differ in length;
                    // readSheets and readRows pad them.
                    for (Cell cell : source.getRow(r)) {
                        boolean number = cell.getType() == CellType.NUMBER || cell.getType() == CellType.NUMBER_FORMULA;
                        // Number cells are rebuilt from their double value, so a number format in
                        // the file does not change whole numbers; other cells keep jxl's displayed
                        // contents.
                        row.add(number ? text(((NumberCell) cell).getValue(), cell.getContents()) : cell.getContents());
                    }
                    sheet.rows.add(row);
                }
                // jxl reads a sheet's settings along with its cells, so only after them
                sheet.hidden = source.getSettings().isHidden();
                sheets.add(sheet);
            }
            return sheets;
        } finally {
            // Closing in finally releases the workbook even when a sheet fails; the exception
            // still reaches read, which returns null.
            workbook.close();
        }
    }

    /** A whole number as its digits; any other number as the file shows it. */
    private static String text(double value, String shown) {
        // Example: 13800000001.0 is whole and below 1e17, so BigDecimal gives "13800000001"; 3.5
        // is not whole, so the shown text is kept. NaN, infinities and values of 1e17 or more also
        // keep the shown text.
        return value == Math.rint(value) && Math.abs(value) < 1e17 ? new BigDecimal(value).toPlainString() : shown;
    }

    private static List<Sheet> readXlsx(String path) throws Exception {
        try (ZipFile zip = new ZipFile(path)) {
            List<String> shared = new ArrayList<>();
            // Shared strings are read first because cells of type "s" store only an index into
            // this list; a workbook with no sharedStrings part gives a null parser and an empty
            // list.
            XmlPullParser parser = parser(zip, "xl/sharedStrings.xml");
            StringBuilder item = null;
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("si")) {
                    // One si item can hold several t runs; they are joined into one string.
                    item = new StringBuilder();
                } else if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("t") && item != null) {
                    item.append(parser.nextText());
                } else if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("si")) {
                    shared.add(item.toString());
                }
            }

            Map<String, String> targets = new HashMap<>();
            parser = parser(zip, "xl/_rels/workbook.xml.rels");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Relationship")) {
                    String target = parser.getAttributeValue(null, "Target");
                    // A target is relative to the xl folder unless it starts with "/":
                    // "worksheets/sheet1.xml" and "/xl/worksheets/sheet1.xml" both become
                    // "xl/worksheets/sheet1.xml".
                    targets.put(parser.getAttributeValue(null, "Id"), target.startsWith("/") ? target.substring(1) : "xl/" + target);
                }
            }

            List<Sheet> sheets = new ArrayList<>();
            parser = parser(zip, "xl/workbook.xml");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("sheet")) {
                    Sheet sheet = new Sheet();
                    sheet.name = parser.getAttributeValue(null, "name");
                    // A missing state attribute means visible; any value other than "visible"
                    // counts as hidden.
                    sheet.hidden = parser.getAttributeValue(null, "state") != null && !"visible".equals(parser.getAttributeValue(null, "state"));
                    String id = null;
                    // The relationship id is matched by any attribute name ending in "id", which
                    // covers the prefixed name; "sheetId" ends in "Id" and does not match, because
                    // the comparison is case-sensitive.
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).endsWith("id")) {
                            id = parser.getAttributeValue(i);
                        }
                    }
                    // Sheets come in workbook.xml order, and each sheet part is parsed as soon as
                    // its entry is met.
                    readXlsxRows(parser(zip, targets.get(id)), shared, sheet.rows);
                    sheets.add(sheet);
                }
            }
            return sheets;
        }
    }

    /** Cells are placed by their reference ("C7" is row 7, column 3); gaps become "". */
    private static void readXlsxRows(XmlPullParser parser, List<String> shared, List<List<String>> rows) throws Exception {
        // column, type and value carry the current c element's state from its start tag to its end
        // tag.
        int column = 0;
        String type = "";
        String value = "";
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("row")) {
                    String r = parser.getAttributeValue(null, "r");
                    // A row without r goes right after the last one; a numbered row first adds
                    // empty rows for any skipped numbers, so r="5" after row 2 adds rows 3 and 4
                    // as empty.
                    int number = r == null ? rows.size() + 1 : Integer.parseInt(r);
                    while (rows.size() < number) {
                        rows.add(new ArrayList<>());
                    }
                } else if (tag.equals("c")) {
                    String ref = parser.getAttributeValue(null, "r");
                    column = 0;
                    for (int i = 0; ref != null && i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
                        // The letters are read in base 26 with A=1: "C7" gives 3 and "AB12" gives
                        // 1*26+2 = 28, which become the zero-based indexes 2 and 27.
                        column = column * 26 + (ref.charAt(i) - 'A' + 1);
                    }
                    // A cell without a reference goes right after the last cell of the current
                    // row.
                    column = ref == null ? rows.get(rows.size() - 1).size() : column - 1;
                    type = parser.getAttributeValue(null, "t") == null ? "" : parser.getAttributeValue(null, "t");
                    value = "";
                } else if (tag.equals("v") || tag.equals("t")) {
                    // v holds the stored value; t covers inline strings, whose text sits inside
                    // is/t.
                    value = parser.nextText();
                }
            } else if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("c")) {
                if (type.equals("s")) {
                    value = shared.get(Integer.parseInt(value));
                } else if (type.isEmpty() || type.equals("n")) {
                    try {
                        value = text(Double.parseDouble(value), value);
                    } catch (NumberFormatException e) {
                        // left as written
                    }
                }
                List<String> row = rows.get(rows.size() - 1);
                // Skipped columns are filled with "", so the cell lands at its own index: a lone
                // "C7" makes row 7 into ["", "", value].
                while (row.size() < column) {
                    row.add("");
                }
                row.add(value);
            }
        }
    }

    /**
     * A missing part gives null, not an exception; the stream stays open here and is released when
     * the enclosing ZipFile closes.
     */
    private static XmlPullParser parser(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        InputStream in = zip.getInputStream(entry);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        return parser;
    }
}
