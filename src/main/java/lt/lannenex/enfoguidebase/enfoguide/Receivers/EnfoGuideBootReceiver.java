/*
 * Makes the repeating message check get set up again on each broadcast this receiver gets, by
 * handing the context to MessagesService.startMessageReceiver.
 */
package lt.lannenex.enfoguidebase.enfoguide.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lt.lannenex.enfoguidebase.enfoguide.Services.MessagesService;

public class EnfoGuideBootReceiver extends BroadcastReceiver {
    public EnfoGuideBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MessagesService.startMessageReceiver(context);
    }
}
