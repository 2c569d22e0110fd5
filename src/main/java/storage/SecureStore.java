package storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import text.StringUtils;
import crypto.Crypto;

/**
 * Values are encrypted before they reach PrefStore. Both methods lock on SecureStore.class.
 * SecureSaver.save writes the same way but holds a different lock, so the two do not exclude each
 * other.
 */
public class SecureStore {

    /**
     * Loads and decrypts a stored value. This method will not throw any exceptions.
     *
     * @param ctx      Android context
     * @param filename name of the store to read from
     * @param key      key name to load
     * @return the stored value, or null if no such value exists
     */
    public static String load(Context ctx, String filename, String key) {
        synchronized (SecureStore.class) {
            if (ctx == null || StringUtils.isEmpty(filename) || StringUtils.isEmpty(key)) {
                return null;
            }
            try {
                // A missing key reads back as "" and returns null without a decrypt attempt.
                String s = PrefStore.get(ctx, filename, key, "");
                if (StringUtils.isEmpty(s)) {
                    return null;
                }
                // Any failure, including a decrypt error, is swallowed and gives null. Callers
                // cannot tell a missing value from an unreadable one.
                return Crypto.decrypt(Crypto.getKey(), s);
            } catch (Throwable ex) {
            }
            return null;
        }
    }

    /**
     * Encrypts and saves a key-value pair. This method will not throw any exceptions.
     *
     * @param ctx      Android context
     * @param filename name of the store to write to
     * @param key      key name to save
     * @param value    value to store
     */
    public static void save(Context ctx, String filename, String key, String value) {
        synchronized (SecureStore.class) {
            if (StringUtils.isEmpty(filename) || StringUtils.isEmpty(key) || ctx == null) {
                return;
            }
            try {
                // The value goes to encrypt unchanged, even when null. If anything throws, nothing
                // is written.
                String s = Crypto.encrypt(Crypto.getKey(), value);
                Map<String, String> d = new HashMap<>();
                d.put(key, s);
                PrefStore.put(ctx, filename, d);
            } catch (Throwable ex) {
            }
        }
    }
}
