/*
 * A lazily created single shared instance whose readPassword returns the bundle's "Password"
 * entry.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.os.Bundle;

public class EGHL
{
    private static EGHL instance;

    /**
     * synchronized, so two first callers cannot each create an instance.
     */
    public static synchronized EGHL getInstance()
    {
        if (instance == null)
        {
            instance = new EGHL();
        }
        return instance;
    }

    /**
     * @return the merchant password that the payment arguments carry
     */
    public String readPassword(Context context, Bundle arguments)
    {
        // arguments must not be null; a missing key yields null.
        return arguments.getString("Password");
    }
}
