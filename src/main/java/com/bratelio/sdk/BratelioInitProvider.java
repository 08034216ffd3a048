/*
 * Uses a content provider's onCreate, which the platform runs as the app's process starts, to
 * register LifecycleInitializer on the Application so activity callbacks are in place without app
 * code calling init. Every data method is an empty stub returning 0 or null.
 */
package com.bratelio.sdk;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class BratelioInitProvider extends ContentProvider {
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Cast to Application because activity lifecycle callbacks are registered there.
        Application application = (Application) getContext().getApplicationContext();

        LifecycleInitializer.register(application);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
