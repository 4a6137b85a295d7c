/*
 * Loads the automatic-login flag from the default shared preferences, defaulting to true when it
 * is unset. Callers change it in memory, and it is written back only when savePreferences runs.
 */
package com.syrevan.PointFit.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper
{
    public static final String PREF_AUTOMATIC_LOGIN = "automatic_login";
    Boolean boolAutomaticLogin;
    SharedPreferences settings;
    int currentPlan;

    public Boolean getBoolAutomaticLogin() {
        return boolAutomaticLogin;
    }

    public void setBoolAutomaticLogin(Boolean boolAutomaticLogin) {
        this.boolAutomaticLogin = boolAutomaticLogin;
    }

    public PreferencesHelper(Context context)
    {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolAutomaticLogin = settings.getBoolean(PREF_AUTOMATIC_LOGIN,true);
    }

    public void savePreferences()
    {
        SharedPreferences.Editor editor = settings.edit();
        // boolAutomaticLogin must be non-null here, because putBoolean unboxes it.
        editor.putBoolean(PREF_AUTOMATIC_LOGIN,boolAutomaticLogin);
        // commit writes synchronously and blocks until the write finishes. A changed flag is lost
        // if savePreferences is never called.
        editor.commit();
    }
}
