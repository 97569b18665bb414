/*
 * Turns PackageInstaller status broadcasts into calls on InstallerPlugin. A pending-user-action
 * status hands the confirmation intent to InstallerPlugin.confirm. Every other status becomes
 * "installed", "aborted" or "failed" and goes to InstallerPlugin.result with the status message.
 */
package com.galvatix.wowme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A broadcast without a status is read as a failure, so it is reported as "failed".
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 on, the typed getParcelableExtra overload is used, and older versions
            // use the untyped one.
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirmation intent, the install is reported as "failed" with no message.
            if (confirm != null) InstallerPlugin.confirm(context, confirm);
            else InstallerPlugin.result("failed", null);
            return;
        }
        String state = (status == PackageInstaller.STATUS_SUCCESS) ? "installed"
                : (status == PackageInstaller.STATUS_FAILURE_ABORTED) ? "aborted" : "failed";
        InstallerPlugin.result(state, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}
