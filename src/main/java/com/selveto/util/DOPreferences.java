/*
 * Saves one string in the private "gdb_preference" preferences with a synchronous commit. It logs
 * whether commit reported success, then reads the key back and logs a mismatch.
 */
package com.selveto.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DOPreferences {
    public static void commitSetting(Context context, String key, String value)
    {
        SharedPreferences prefs = context.getSharedPreferences("gdb_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);
        if(!editor.commit()) {

            Log.addEvent("error commit, call apply one more time " + value, context);
        } else
        {
            Log.addEvent("commit success "+ value, context);
        }

        prefs = context.getSharedPreferences("gdb_preference", Context.MODE_PRIVATE);
        // The default "" means a missing key counts as a mismatch unless value is "".
        String savedName = prefs.getString(key, "");
        if(!savedName.equals(value))
        {
            Log.addEvent("readback compare failure", context);
        }
    }
}
