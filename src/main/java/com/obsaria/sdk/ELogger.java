/*
 * Forwards debug and error messages, with their tag, to android.util.Log unchanged.
 */
package com.obsaria.sdk;

import android.util.Log;

public class ELogger
{
    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable)
    {
        Log.e(tag, msg, throwable);
    }
}
