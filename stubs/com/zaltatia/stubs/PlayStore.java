/*
 * Registers a Play Store package whose bound referrer service answers with the given referrer.
 */
package com.zaltatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Play Store, which these machines lack: installs com.android.vending in
 * Robolectric's package manager with the install referrer service that the Play Install Referrer
 * library binds, answering with the referrer its caller gives.
 */
public final class PlayStore {
    private PlayStore() {
    }

    public static void install(final String installReferrer) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.versionCode = 80837300;
        packageManager.installPackage(vending);

        ComponentName service = new ComponentName(vending.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                // Only the referrer is filled; the Play Store also reports click and install
                // times, which stay unset here.
                details.putString("install_referrer", installReferrer);
                return details;
            }
        });
    }
}
