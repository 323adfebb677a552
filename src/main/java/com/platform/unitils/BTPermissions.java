/*
 * Asks Android for runtime permissions for an activity. Every request goes through
 * requestMorePermissions with the one fixed REQUEST_CODE. requestPermissions(Context) builds its
 * list from the manifest, keeping each permission that is dangerous and not yet granted.
 * checkPermissions reports one permission's state as text.
 */
package com.platform.unitils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. The answers come back to the activity's onRequestPermissionsResult with
 * REQUEST_CODE.
 */
public class BTPermissions {

    /**
     * The activity compares the incoming requestCode with this value to pick out these answers.
     */
    public static final int REQUEST_CODE = 38778;

    public static void requestMorePermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /**
     * The app's default set: every dangerous permission the manifest asks for and the user has not
     * granted yet. Permissions can only be asked for from an activity.
     */
    public static void requestPermissions(Context context) {
        // A context that isn't an activity, such as the application context, makes this return
        // without asking for anything.
        if (!(context instanceof Activity)) {
            return;
        }
        List<String> permissions = new ArrayList<String>();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no permissions.
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // Normal permissions, which are granted at install, fail the dangerous test
                    // and are never asked for.
                    if (isDangerous(pm, permission)
                            && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info can't be read, the list stays empty and nothing is requested.
            e.printStackTrace();
        }
        if (!permissions.isEmpty()) {
            requestMorePermissions((Activity) context, permissions.toArray(new String[0]));
        }
    }

    private static boolean isDangerous(PackageManager pm, String permission) {
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            // The mask strips flag bits from the level, so a dangerous permission that carries
            // extra flags still matches.
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            // A permission this device doesn't know counts as not dangerous and is skipped.
            return false;
        }
    }

    /**
     * The permission's state as PackageManager gives it: "0" granted, "-1" denied.
     */
    public static String checkPermissions(Activity activity, String permission) {
        return String.valueOf(ContextCompat.checkSelfPermission(activity, permission));
    }

    public static void requestPermissions(Activity activity, String permission) {
        requestMorePermissions(activity, new String[]{permission});
    }
}
