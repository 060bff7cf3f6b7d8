/*
 * Receives PackageInstaller status results: a pending confirmation is shown to the user, success
 * does nothing, and any other status posts an UpdateTask carrying the refusal message to
 * UpdateHelper.mainHandler.
 */
package fr.garroria.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.prayer.UpdateHelper;
import app.prayer.UpdateTask;

public final class Updater$Result extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status extra counts as failure and still reports an error; a missing message
        // shows as "null".
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            UpdateHelper.mainHandler.post(new UpdateTask(context, "Mise à jour refusée : " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), 3));
        }
    }
}
