/*
 * Robolectric tests for buying tickets through the payment drop-in against the API server,
 * checking a stored ticket by its checker code, and the museum-message alarm, boot receiver and
 * service that turn a server message into a notification. inRow and checkedRow idle the main
 * looper before reading rows, so the rows show the latest clicks; runService runs one start of
 * MessagesService and waits until it stops itself. buyTickets and museumMessages call
 * TestSupport.useServer themselves, while checkTicket works only on tickets added locally.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.braintreepayments.api.DropInActivity;
import com.braintreepayments.api.models.PaymentMethodNonce;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Services.MessagesService;

import static lt.lannenex.enfoguidebase.enfoguide.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying tickets, checking them, and museum messages.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsMessagesTest {

    /** The row's view whose text is text, laid out afresh. */
    private static View inRow(ListView list, int row, String text) {
        // Idling first lays out adapter changes from earlier clicks, so the row is current.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // The first view whose text matches is taken, so the text should be unique within the row.
        list.getChildAt(row).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static boolean checkedRow(ListView list, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rowView = (ViewGroup) list.getChildAt(row);
        // The row's last child is taken as its check box.
        return ((CheckBox) rowView.getChildAt(rowView.getChildCount() - 1)).isChecked();
    }

    @Test
    public void buyTickets() throws Exception {
        TestSupport.useServer();
        // Without a MuseumId extra the screen finishes during create.
        assertTrue(Robolectric.buildActivity(TicketBuyActivity.class).create().get().isFinishing());

        Intent start = new Intent(RuntimeEnvironment.getApplication(), TicketBuyActivity.class).putExtra("MuseumId", 1232);
        ActivityController<TicketBuyActivity> controller = Robolectric.buildActivity(TicketBuyActivity.class, start).setup();
        final TicketBuyActivity activity = controller.get();
        View buy = activity.findViewById(R.id.buy);
        ListView list = (ListView) activity.findViewById(R.id.ticketlist);
        // Buy stays disabled while every quantity is 0.
        assertFalse(buy.isEnabled());
        // Row 0 goes to 2; row 1 goes to 2 and back to 1 with minus, which gives the 2 x 4.00 + 1
        // x 2.00 order priced below.
        inRow(list, 0, "+").performClick();
        inRow(list, 0, "+").performClick();
        inRow(list, 1, "+").performClick();
        inRow(list, 1, "+").performClick();
        inRow(list, 1, "-").performClick();
        assertTrue(buy.isEnabled());

        // The token's amount is priced by the server from the quantities sent: 2 x 4.00 + 1 x 2.00.
        buy.performClick();
        // Disabled right after the click; it is enabled again once the drop-in returns without
        // payment.
        assertFalse(buy.isEnabled());
        IntentForResult dropIn = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("10.00", dropIn.intent.getStringExtra("amount"));
        // Created with no answer, the drop-in finishes at once, so its result is not a payment.
        Activity unpaid = Robolectric.buildActivity(DropInActivity.class, dropIn.intent).create().get();
        assertTrue(unpaid.isFinishing());
        // Handing that result back stores no tickets and re-enables Buy.
        shadowOf(activity).receiveResult(dropIn.intent, shadowOf(unpaid).getResultCode(), shadowOf(unpaid).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DataManager.getTickets(activity).length());
        assertTrue(buy.isEnabled());

        // Paid: the test answers for the drop-in with a nonce, after the activity behind it was
        // recreated; the nonce pays the order of the token.
        buy.performClick();
        IntentForResult paidDropIn = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
        // Recreating yields a new activity instance; the result goes to it under the original
        // request code.
        final TicketBuyActivity recreated = controller.recreate().get();
        Intent paid = new Intent().putExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE", new PaymentMethodNonce("test-nonce"));
        shadowOf(recreated).callOnActivityResult(paidDropIn.requestCode, Activity.RESULT_OK, paid);
        AlertDialog success = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.buy_ticket_success), shadowOf(success).getTitle().toString());
        // Three tickets, one per unit bought: 2 + 1.
        assertEquals(3, DataManager.getTickets(activity).length());
        assertEquals("Paprastas", DataManager.getTickets(activity).getJSONObject(0).getString("Name"));
        assertFalse(recreated.findViewById(R.id.buy).isEnabled());

        // The same nonce again: the server has no open order and answers without tickets.
        shadowOf(recreated).callOnActivityResult(paidDropIn.requestCode, Activity.RESULT_OK, paid);
        // The second, failed payment shows the error toast, hides the loader and keeps the stored
        // count at 3.
        waitFor(() -> recreated.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, recreated.findViewById(R.id.loader).getVisibility());
        assertEquals(3, DataManager.getTickets(activity).length());
    }

    /**
     * Two local tickets; the dialog for row 1 (ticket 1000-2) is answered first with 4321, the
     * checker code of 1000-1, then with its own 8765.
     */
    @Test
    public void checkTicket() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataManager.addTicket(context, new JSONObject().put("Code", "1000-1").put("CheckerCode", "4321").put("Name", "Paprastas"));
        DataManager.addTicket(context, new JSONObject().put("Code", "1000-2").put("CheckerCode", "8765").put("Name", "Vaikiškas"));
        TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ticket_list);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        for (String code : new String[]{"4321", "8765"}) {
            shadowOf(Looper.getMainLooper()).idle();
            // The clicked view is the row's 1000-2 text, at position and id 1.
            list.performItemClick(inRow(list, 1, "1000-2"), 1, 1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(code);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The first code is the other ticket's: nothing changes.
            assertEquals(code.equals("8765"), checkedRow(list, 1));
            // Only the matching code vibrates, for 500 ms; the shadow reports 0 while nothing has
            // vibrated.
            assertEquals(code.equals("8765") ? 500 : 0, shadowOf(vibrator).getMilliseconds());
        }
        assertFalse(checkedRow(list, 0));
    }

    /**
     * Fetches museum 1232's config into the path Core gives for it and makes it current; then
     * checks that the boot broadcast reschedules the alarm, that one tick posts the museum's
     * message as a notification with its link, and that with 1240 current nothing is posted.
     */
    @Test
    public void museumMessages() throws Exception {
        TestSupport.useServer();
        Context context = RuntimeEnvironment.getApplication();
        Core.setLanguage("en", context);
        File museum = new File(Core.getFilePath(context, 1232, DataManager.MUSEUMCONFIGFILENAME));
        // The museum's folder is created first so the config can be written into it.
        museum.getParentFile().mkdirs();
        Core.getApi().getMuseum(1232, museum.getPath());
        DataManager.setCurrentMuseum(context, new JSONObject().put("Id", 1232));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        MessagesService.startMessageReceiver(context);
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // Cancelled so the next alarm found can only come from the boot broadcast.
        alarmManager.cancel(alarm.operation);
        // After a reboot the receiver of the manifest sets it again.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Repeats every 10 minutes: 10 x 60 x 1000 = 600000 ms.
        assertEquals(10 * 60 * 1000, alarm.interval);
        // The alarm's saved intent is reused to start the service directly.
        Intent tick = shadowOf(alarm.operation).getSavedIntent();

        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        runService(tick);
        // Notification id 0 is polled until the service has handled the server's reply.
        Notification notification = waitFor(() -> shadowOf(notifications).getNotification(0));
        assertEquals("Town History Museum", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A guided tour starts today at 3 pm.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("http://www.museum-api.example/news/1"), shadowOf(notification.contentIntent).getSavedIntent().getData());

        // Museum 1240 has no message: nothing is posted.
        notifications.cancelAll();
        DataManager.setCurrentMuseum(context, new JSONObject().put("Id", 1240));
        runService(tick);
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Runs one alarm tick of the service and waits until it has stopped itself. */
    private static void runService(Intent tick) throws Exception {
        // Created and started with flags 0 and start id 1; waitFor polls until the service calls
        // stopSelf with that id.
        final MessagesService service = Robolectric.buildService(MessagesService.class, tick).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).getStopSelfId() == 1);
    }
}
