package fr.garroria.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.prayer.UpdateHelper;
import app.prayer.UpdateTask;

public final class Updater$Result extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Defaults to 1 (STATUS_FAILURE) when the status extra is missing.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 1);
        // -1 is STATUS_PENDING_USER_ACTION; the user must confirm the install, and a receiver
        // needs NEW_TASK to start it.
        if (status == -1) {
            Intent confirm = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                context.startActivity(confirm.addFlags(268435456));
            }
        } else if (status != 0) {
            UpdateHelper.mainHandler.post(new UpdateTask(context, "Mise à jour refusée : " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), 3));
        }
    }
}
