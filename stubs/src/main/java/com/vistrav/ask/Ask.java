/*
 * Stand-in for the permission library's Ask, written from the apps' calls:
 * Ask.on(activity).forPermissions(...).withRationales(...).go() requests the permissions the app
 * does not hold yet through the activity, first showing the rationale when the system says one
 * is due.
 */
package com.vistrav.ask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Ask {

    private static final int REQUEST_CODE = 0x41;

    private final Activity activity;
    private String[] permissions = new String[0];
    private String[] rationales = new String[0];

    private Ask(Activity activity) {
        this.activity = activity;
    }

    public static Ask on(Activity activity) {
        return new Ask(activity);
    }

    public Ask forPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Texts shown before the request, in the order of the permissions. */
    public Ask withRationales(String... rationales) {
        this.rationales = rationales;
        return this;
    }

    public void go() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return; // granted at install time
        }
        final List<String> missing = new ArrayList<>();
        List<String> explain = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permissions[i]);
                if (i < rationales.length && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    explain.add(rationales[i]);
                }
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        final String[] request = missing.toArray(new String[0]);
        if (explain.isEmpty()) {
            // The grant or denial reaches only the activity's onRequestPermissionsResult under
            // REQUEST_CODE. The library's Ask instead calls the activity's @AskGranted and
            // @AskDenied methods, which this stub never does, and Cancel here leaves the
            // permissions unrequested.
            activity.requestPermissions(request, REQUEST_CODE);
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(TextUtils.join("\n", explain))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.requestPermissions(request, REQUEST_CODE))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
