/*
 * Encrypts one string value and writes it under a key into a named preference store through
 * PrefStore. Blank names, a blank key or a null context return without writing. Calls run one at a
 * time under the class lock, and any failure is swallowed, so the method gives the caller no sign
 * of whether the write happened.
 */
package storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import text.StringUtils;
import crypto.Crypto;

public final class SecureSaver {


    /**
     * static synchronized locks SecureSaver.class, so concurrent saves run one after another.
     */
    public synchronized static void save(Context context,
                                         String preferenceName,
                                         String key, String value) {
        // A missing store name, key or context is a silent no-op.
        if (StringUtils.isEmpty(preferenceName)
                || StringUtils.isEmpty(key)
                || context == null) {
            return;
        }

        // Any Throwable from encryption or storage is caught and dropped, so the caller cannot
        // tell a failed save from a successful one.
        try {
            String encryptedValue = Crypto.encrypt(Crypto.getKey(), value);
            Map<String, String> map = new HashMap<>();
            // A one-entry map carries the single encrypted pair to PrefStore.put.
            map.put(key, encryptedValue);
            PrefStore.put(context, preferenceName, map);
        } catch (Throwable e) {

        }
    }

}
