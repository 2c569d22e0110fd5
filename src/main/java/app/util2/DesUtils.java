/*
 * Decrypts a Base64 string with DES in CBC mode with PKCS5 padding and returns the plaintext as a
 * String. The UTF-8 bytes of the key string serve both as the DES key and as the IV.
 */
package app.util2;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesUtils {

    /**
     * Nothing is caught here; every failure surfaces as one of the declared checked exceptions.
     */
    public static String decryptDes(String decryptString, String decryptKey)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] byteMi = Base64.decode(decryptString.getBytes(), Base64.DEFAULT);
        // CBC for DES needs an 8-byte IV, so the key string must encode to exactly 8 UTF-8 bytes
        // or cipher.init throws InvalidAlgorithmParameterException. DESKeySpec also throws when
        // given fewer than 8 bytes.
        IvParameterSpec zeroIv = new IvParameterSpec(decryptKey.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        DESKeySpec keySpec = new DESKeySpec(decryptKey.getBytes("UTF-8"));
        SecretKey key = keyFactory.generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
        byte decryptedData[] = cipher.doFinal(byteMi);
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        return new String(decryptedData);
    }
}
