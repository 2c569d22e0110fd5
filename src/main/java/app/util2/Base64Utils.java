/*
 * Encodes a string's UTF-8 bytes as single-line Base64; any exception yields an empty string.
 */
package app.util2;

import android.util.Base64;

/**
 * Desc:Base64转化码
 */
public class Base64Utils {
    public static String encodeBase64(String str) {
        String encrypt = "";
        try {
            byte[] strBy = str.getBytes("utf-8");//字节数组

            encrypt = Base64.encodeToString(strBy, Base64.NO_WRAP);    // 编码结果不含\n
        } catch (Exception e) {
        }
        return encrypt;
    }
}
