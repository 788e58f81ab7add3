// Stand-in for the account sync library's store of key records on the phone (one record per member
// id, case-insensitive), kept in the app's SharedPreferences. The download and upload classes hand
// it the app context.
package com.keeprapid.serverdataload.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.keeprapid.serverdataload.model.Key;

public class OrmUtil {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static Key getKey(String id) {
        Key key = new Key();
        key.id = id.toLowerCase();
        if (context != null) {
            SharedPreferences sp = prefs();
            key.member = sp.getInt(key.id + ".member", 0);
            key.fitness = sp.getLong(key.id + ".fitness", 0);
        }
        return key;
    }

    public static void updateObject(Key key) {
        prefs().edit().putInt(key.id.toLowerCase() + ".member", key.member)
                .putLong(key.id.toLowerCase() + ".fitness", key.fitness).commit();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("serverdataload_key", Context.MODE_PRIVATE);
    }
}
