/*
 * Stand-in for the push client library's GCMRegistrar, which is not served from a registry.
 * Written from the app's calls: it checks the device and the manifest, asks the push service for
 * a registration as the client would (an intent to the service), and keeps the registration id
 * in the app's preferences, where GCMBaseIntentService puts it when the service answers.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public final class GCMRegistrar {

    static final String PREFERENCES = "push_registration";
    static final String PROPERTY_REG_ID = "registration";
    static final String INTENT_TO_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String SERVICE_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    /** Throws when the device's Android is older than push messaging (API 8). */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Push messages need API 8 or newer; this device runs API " + Build.VERSION.SDK_INT);
        }
    }

    /** Throws when the manifest lacks the package's own C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Push messages need the manifest to declare " + permission);
        }
    }

    /** Asks the push service for a registration; the answer arrives as a REGISTRATION broadcast. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_TO_REGISTER);
        intent.setPackage(SERVICE_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
