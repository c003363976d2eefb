/*
 * Connects once to the Play Install Referrer service when constructed and stores the referrer
 * string when the service answers. The answer comes later through a callback, so the getters
 * return the empty defaults until then. getKeyReferrerParam reads the stored string as a URL
 * query.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class GSNInstallReferrer {
    /**
     * Kept so the callback can read the referrer through it and close the connection.
     */
    protected InstallReferrerClient _referrerClient;
    protected boolean _isGetReferrerSuccess;
    protected String _referrer;

    /**
     * Asks the Play Store for the install referrer. Until it answers OK, the referrer stays "" and
     * isGetReffererSuccess false.
     */
    public GSNInstallReferrer(Context context) {
        _isGetReferrerSuccess = false;
        _referrer = "";
        try {
            _referrerClient = InstallReferrerClient.newBuilder(context).build();
            _referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Any code other than OK only logs; the referrer and flag keep their defaults.
                    if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                        Log.i(GSNTracker.SDK_VERSION, "InstallReferrer response " + responseCode);
                        return;
                    }
                    try {
                        // The flag is set only after the read returns, so a true flag always comes
                        // with the service's value.
                        _referrer = _referrerClient.getInstallReferrer().getInstallReferrer();
                        _isGetReferrerSuccess = true;
                    } catch (RemoteException e) {
                        Log.i(GSNTracker.SDK_VERSION, "InstallReferrer error " + e.getMessage());
                    }
                    // Reached after a successful read or a RemoteException alike, so the
                    // connection is closed after the single read either way.
                    _referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            // A failure to build the client or start the connection only logs, leaving the
            // defaults.
            Log.i(GSNTracker.SDK_VERSION, "InstallReferrer start error " + e.getMessage());
        }
    }

    public boolean isGetReffererSuccess() {
        return _isGetReferrerSuccess;
    }

    public String getReferrer() {
        return _referrer;
    }

    /**
     * The referrer is a URL query such as "utm_source=google-play&utm_medium=cpc". Returns the
     * decoded value of key, or "" when the key is absent.
     */
    public String getKeyReferrerParam(String key) {
        // The "?" makes Uri treat the whole string as its query; getQueryParameter returns the
        // first match, percent-decoded with + as space, so "utm_term=siete+y+media" gives "siete y
        // media". Before any answer the string is "", so every key gives "".
        String value = Uri.parse("?" + _referrer).getQueryParameter(key);
        return value == null ? "" : value;
    }
}
