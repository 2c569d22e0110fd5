/*
 * Measures a file or a whole directory tree in bytes and converts the total to B, KB, MB or GB
 * with two decimals. The public getFileSize chooses the recursive walk or the single-file read,
 * then passes the byte count to formatSize. A failure while measuring yields 0, and a path that
 * does not exist is created as an empty file.
 */
package app.util2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileSizeUtil {

    //获取文件指定文件的大小；文件不存在时创建空文件
    private static long getFileSize(File file) throws IOException {
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } else {
            file.createNewFile();
        }
        return size;
    }

    //获取文件或目录的大小，按 type 换算单位
    public static double getFileSize(String filePath, int type) {
        long blockSize = 0;
        File file = new File(filePath);
        try {
            if (file.isDirectory()) {
                blockSize = getFileSizes(file);
            } else {
                blockSize = getFileSize(file);
            }

        } catch (Exception ex) {
        }
        return formatSize(blockSize, type);
    }

    /**
     * Sums the files below f depth-first; directories add nothing themselves.
     */
    private static long getFileSizes(File f) throws IOException {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSizes(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }

    /**
     * 转换文件大小
     * B = 1;
     * KB = 2;
     * MB = 3;
     * GB = 4;
     * 其他值返回 0
     */
    private static double formatSize(long fileS, int sizeType) {
        // Locale.ROOT keeps '.' as the decimal separator so Double.valueOf can parse the text:
        // 1000 bytes with type 2 gives 0.9765625, formatted ".98", parsed as 0.98.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double returnValue = 0;
        switch (sizeType) {
            case 1:
                returnValue = Double.valueOf(df.format((double) fileS));
                break;
            case 2:
                returnValue = Double.valueOf(df.format(((double) fileS) / 1024));
                break;
            case 3:
                returnValue = Double.valueOf(df.format(((double) fileS) / 1048576));
                break;
            case 4:
                returnValue = Double.valueOf(df.format(((double) fileS) / 1073741824));
                break;
            default:
                break;
        }
        return returnValue;
    }
}
