package com.bratelio.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the SDK when the launcher activity is first created, once per process.
 */
final class LifecycleInitializer {
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    public static void register(Application application) {
        // compareAndSet makes a second register call, even from another thread, do nothing.
        if (!initialized.compareAndSet(false, true))
            return;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                if (activity.getClass().getName().equalsIgnoreCase(DeviceInfo.getLauncherActivityName(activity))) {
                    // The saved process id marks a launcher activity re-created from saved state in
                    // this process, so the SDK is not started again for it; a new process starts it.
                    if (bundle == null || bundle.getInt("bratelio_init", 0) != Process.myPid()) {
                        Log.i(DeviceInfo.TAG,"init version2.0.3");
                        SdkInitializer.getInstance().start(activity);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                // Marks the saved state with this process, so the launcher activity re-created in it
                // skips initialization.
                if (activity.getClass().getName().equalsIgnoreCase(DeviceInfo.getLauncherActivityName(activity)))
                    bundle.putInt("bratelio_init", Process.myPid());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
