/* Stand-in for Firebase Common's FirebaseInitProvider, which registers the default app at process start; here it registers the stand-in s5.f_2 default app and nothing else. */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import s5.f_2;

public class FirebaseInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Always registers a default app; Firebase's provider first loads options from resources
        // and skips registration without them.
        if (getContext() != null) f_2.initializeApp(getContext());
        return false;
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
