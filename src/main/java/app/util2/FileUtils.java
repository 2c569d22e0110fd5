/*
 * Static helpers for reading and overwriting text files. Folder and file name are joined by plain
 * concatenation, so folderPath must end with a separator. I/O errors are caught and ignored: a
 * read returns whatever was collected and a write leaves the file as it stands.
 */
package app.util2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class FileUtils {
    /*** 读取文本文件 ***/
    public static String readTextFile(File file) {
        // A directory, or a name not ending in "txt" or "csv", yields "" without opening anything.
        // The suffix check has no dot, so "notxt" also passes.
        boolean flag = file.isDirectory();//是否是文件夹
        String ReadResult = "";
        if (!flag) {
            if (file.getName().endsWith("txt") || file.getName().endsWith("csv")) {
                try {
                    InputStream instream = new FileInputStream(file);
                    InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = ""; //分行读取

                    while ((line = buffreader.readLine()) != null) {
                        // Every line gets "\n" appended, so the result always ends with a newline,
                        // and CRLF endings come back as LF.
                        ReadResult += line + "\n";
                    }

                    instream.close();
                } catch (IOException e) {
                }
            }
        }
        return ReadResult;
    }

    public static File createFile(String folderPath, String fileName) {
        // Only the last folder level is created; see createDir.
        createDir(folderPath);
        File file = null;
        try {
            file = new File(folderPath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
        }
        return file;
    }

    public static void createDir(String folderPath) {
        try {
            File file = new File(folderPath);
            if (!file.exists()) {
                // mkdir, unlike mkdirs, fails without error when a parent folder is missing.
                file.mkdir();
            }
        } catch (Exception e) {

        }
    }

    public static void writeTextFile(String content, String folderPath, String fileName) {
        // createFile may already have made the file. The exists check below is a second attempt
        // that also creates missing parent folders with mkdirs.
        createFile(folderPath, fileName);

        String filePath = folderPath + fileName;

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Mode "rwd" plus setLength(0) empties the file before writing, so old content never
            // survives. getBytes uses the platform charset, UTF-8 on Android.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.setLength(0);
            raf.write(content.getBytes());
            raf.close();
        } catch (Exception e) {

        }
    }
}
