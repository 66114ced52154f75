/*
 * Stores the client's session state in one private preferences file: the phone number, whether an
 * SMS code is awaited, and the logged-in and verified flags. Each setter writes one key and
 * commits it at once, and each getter reads with a fixed default (null for the number, false for
 * each flag). Each instance keeps a single Editor for all its writes.
 */
package bj.fadco.www.prestaclient.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences wrapper.
 */
public final class PrefManager {

    // Shared preferences file name
    private static final String PREF_NAME = "PrestaService";

    private static final String KEY_PHONE_NUMBER = "bj.fadco.www.prestaservice.common.helper.KEY_PHONE_NUMBER";

    private static final String KEY_IS_WAITING_FOR_SMS = "bj.fadco.www.prestaservice.common.helper.KEY_IS_WAITING_FOR_SMS";

    private static final String KEY_IS_LOGED = "bj.fadco.www.prestaservice.common.helper.KEY_IS_LOGED";

    private static final String KEY_IS_VERIFIED = "bj.fadco.www.prestaservice.common.helper.KEY_IS_VERIFIED";


    /**
     * Preferences opened once in the constructor and read by every getter.
     */
    private SharedPreferences pref;

    /**
     * One Editor reused by every setter; each setter commits right after its put, so no change is
     * left pending between calls.
     */
    private SharedPreferences.Editor editor;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * Removes all four keys at once, after which the getters return their defaults: null and
     * false.
     */
    public void clearSession() {
        editor.clear();
        editor.commit();
    }

    public void setClientNumber(String phoneNumber) {
        editor.putString(KEY_PHONE_NUMBER, phoneNumber);
        editor.commit();
    }

    /**
     * Returns null until setClientNumber has been called, or after clearSession.
     */
    public String getClientNumber() {
        return pref.getString(KEY_PHONE_NUMBER, null);
    }

    public void setIsWaitingForSms(boolean isWaiting) {
        editor.putBoolean(KEY_IS_WAITING_FOR_SMS, isWaiting);
        editor.commit();
    }

    public boolean isWaitingForSms() {
        return pref.getBoolean(KEY_IS_WAITING_FOR_SMS, false);
    }

    public void setIsLoged(boolean isLoged) {
        editor.putBoolean(KEY_IS_LOGED, isLoged);
        editor.commit();
    }

    public boolean isLoged() {
        return pref.getBoolean(KEY_IS_LOGED, false);
    }

    public void setIsVerified(boolean isVerified) {
        editor.putBoolean(KEY_IS_VERIFIED, isVerified);
        editor.commit();
    }

    public boolean isVerified() {
        return pref.getBoolean(KEY_IS_VERIFIED, false);
    }
}
