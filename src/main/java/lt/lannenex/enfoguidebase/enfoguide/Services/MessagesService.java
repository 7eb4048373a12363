/*
 * Checks the server for a message for the current museum on a repeating wake-up alarm, and shows
 * any message it gets as a notification. startMessageReceiver schedules the alarm, and the alarm's
 * PendingIntent starts this IntentService. onHandleIntent then runs on the service's worker thread
 * and asks Core's API for a message using the museum id and the phone id from DataManager. A
 * non-null reply is turned into a notification with a translated text, title and link.
 */
package lt.lannenex.enfoguidebase.enfoguide.Services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.DataManager;

import org.json.JSONObject;

public class MessagesService extends IntentService {

    /**
     * Safe to call more than once: the same service intent with request code 0 and no flags yields
     * an equal PendingIntent, and setRepeating replaces an earlier alarm for an equal
     * PendingIntent rather than adding a second one.
     */
    public static void startMessageReceiver(Context context){

        Intent intent = new Intent(context, MessagesService.class);
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is the current time, so the first check fires at once; the interval of
        // 60 * 10000 ms is 600,000 ms.
        Calendar cal = Calendar.getInstance();

        // start now, repeat every 10 minutes
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60 * 10000, pintent);

    }

    /**
     * IntentService needs a no-argument constructor so the system can create it from the alarm's
     * intent; the string only names the worker thread.
     */
    public MessagesService() {
        super("MessagesServices");
    }
    public MessagesService(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            // Any failure here, such as a missing museum or phone id, a network error or a missing
            // JSON key, is caught below and only printed, so one failed check does not stop later
            // alarms.
            int museumId = DataManager.getCurrentMuseumId(getApplicationContext());

            JSONObject jsonObject = Core.getApi().getMessage(museumId, getClientId(getApplicationContext()));

            // A null reply means there is no message, and nothing is shown.
            if (jsonObject != null){

                JSONObject museum = DataManager.getCurrentMuseum(getApplicationContext());

                // The message Text and Link come from the reply and the title is the current
                // museum's Name, each passed through Core.getTranslation first.
                showNotification(Core.getTranslation(getApplicationContext(), jsonObject.getString("Text")), Core.getTranslation(getApplicationContext(), museum.getString("Name")), Core.getTranslation(getApplicationContext(), jsonObject.getString("Link")), getApplicationContext());
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Tapping the notification opens the url with ACTION_VIEW, and auto-cancel removes the
     * notification after that tap.
     */
    private static void showNotification(String eventtext, String title, String url, Context ctx){

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                notificationIntent,
                0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(eventtext)
                        .setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true);

        // BigTextStyle lets a long message show in full when the notification is expanded, instead
        // of being cut to one line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(eventtext);
        mBuilder.setStyle(bigTextStyle);

        Notification noti = mBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every message is posted under id 0, so a new message replaces the one still on screen
        // rather than adding another.
        notificationManager.notify(0, noti);
    }

    private static String getClientId(Context context) throws Exception {
        return DataManager.getPhoneId(context);
    }

}
