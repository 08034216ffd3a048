/*
 * Registers a fake Play Store package whose referrer service always answers one given referrer.
 */
package com.bratelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store, a host that can't be had here: installs com.android.vending in
 * Robolectric's package manager and answers its install-referrer service with the given referrer,
 * so the real InstallReferrerClient connects to it.
 */
public final class PlayStoreStub {
    public static final String PACKAGE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    private static final String BIND_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private PlayStoreStub() {
    }

    public static void install(Application application, final String referrer) {
        PackageManager pm = application.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(80837300L);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(pm).installPackage(info);

        ComponentName service = new ComponentName(PACKAGE, SERVICE);
        shadowOf(pm).addServiceIfNotPresent(service);
        shadowOf(pm).addIntentFilterForService(service, new IntentFilter(BIND_ACTION));
        shadowOf(application).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                return answer;
            }
        });
    }
}
