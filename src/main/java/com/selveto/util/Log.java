/*
 * Static logging facade. addEvent and getHistory always go to one shared DOEventHistory. v, d and
 * e pass messages to android.util.Log only when GDB_LOG_ENABLED is true.
 */
package com.selveto.util;

import android.content.Context;

import com.selveto.gdb.DOEventHistory;

public class Log {

    /**
     * Because this is false, v, d and e currently write nothing.
     */
    private static final boolean GDB_LOG_ENABLED = false;

    /**
     * One instance created when the class loads and shared by every caller.
     */
    private static DOEventHistory eventHistory = new DOEventHistory();
    public static void addEvent(String sEvent, Context context)
    {
        eventHistory.addEvent(sEvent, context);
    }
    public static String getHistory(Context context)
    {
        return  eventHistory.getEvents(context);
    }

    public static void v( String Tag,  String message ) {
        if ( GDB_LOG_ENABLED ) {
            android.util.Log.v(Tag, message);
        }
    }

    public static void d( String Tag,  String message ) {
        if ( GDB_LOG_ENABLED) {
            android.util.Log.d(Tag, message);
        }
    }

    public static void e( String Tag,  String message ) {
        if ( GDB_LOG_ENABLED) {
            android.util.Log.e(Tag, message);
        }
    }

}
