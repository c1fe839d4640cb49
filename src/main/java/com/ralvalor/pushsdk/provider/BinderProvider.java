/*
 * A caller reaches the binder through ContentResolver.call with a method name. The provider
 * answers only the name given at construction, putting the subclass's binder under the key. Every
 * data operation returns null or 0 and changes nothing.
 */
package com.ralvalor.pushsdk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A provider that holds no rows and serves one binder: call(method) answers a bundle that holds
 * it under key (ProviderUtil reads it back).
 */
abstract class BinderProvider extends ContentProvider {

    private final String method;
    private final String key;

    /**
     * ProviderUtil must use the same method and key pair, or it finds no binder.
     */
    BinderProvider(String method, String key) {
        this.method = method;
        this.key = key;
    }

    abstract IBinder binder();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name gets null, which ProviderUtil turns into a null binder.
        if (!this.method.equals(method)) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putBinder(key, binder());
        return bundle;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; there is nothing to set up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
