/*
 * Stores per-key first-run flags in the "FistRunConfig" preferences file; a key that was never set
 * reads as true.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstRunPrefs {

    public static boolean isFirstRun(Context context,String keyString)
    {
        SharedPreferences preferences = context.getSharedPreferences("FistRunConfig",Context.MODE_PRIVATE);
        return preferences.getBoolean(keyString,true);
    }

    public static void setFirstRun(Context context, String keyString,boolean isFirst)
    {
        SharedPreferences preferences = context.getSharedPreferences("FistRunConfig",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyString,isFirst);
        // commit() writes synchronously, so the flag is on disk when this returns.
        editor.commit();
    }
}
