/*
 * Keeps one boolean under the PERSONALIZED key of CONSENT_PREF. requestConsent shows a dialog only
 * while that key is absent, and both of its buttons write the key. isPersonalized then reads the
 * stored answer back.
 */
package utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.dradevik.mcpeaddons.AccountManager;
import com.dradevik.mcpeaddons.MyApplication;
import com.dradevik.mcpeaddons.R;

/**
 * Asks once for the EEA ad consent and keeps the answer in the CONSENT_PREF preferences.
 * Until the user has chosen personalized ads, isPersonalized returns false.
 */
public class ConsentManager {

    private static ConsentManager instance;

    public static ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return MyApplication.getAppContext().getSharedPreferences("CONSENT_PREF", Context.MODE_PRIVATE);
    }

    public boolean isPersonalized() {
        return getPrefs().getBoolean("PERSONALIZED", false);
    }

    /**
     * context must be an Activity. Does nothing once an answer is stored.
     */
    public void requestConsent(Context context) {
        // This checks for the key rather than its value, because a stored false is also an answer
        // and must not bring the dialog back.
        if (getPrefs().contains("PERSONALIZED")) {
            return;
        }

        // With setCancelable(false), back and outside taps do not close the dialog, so it closes
        // only through a button that stores an answer. The message puts AccountManager's consent
        // URL into the string resource.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.consent_message, AccountManager.getInstance().getAdmobConsentUrl()))
                .setCancelable(false)
                .setPositiveButton(R.string.consent_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the answer is saved by the time the
                        // click handler returns.
                        getPrefs().edit().putBoolean("PERSONALIZED", true).commit();
                    }
                })
                .setNegativeButton(R.string.consent_non_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPrefs().edit().putBoolean("PERSONALIZED", false).commit();
                    }
                })
                .show();
    }
}
