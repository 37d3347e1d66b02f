/*
 * Drives ContestDialog by hand under Robolectric and prints each step, so a consent flow can be
 * watched from the command line. The StatsServer starts first, then the dialog is shown for the
 * chosen network country, and each label from -Dtaps is matched against the visible buttons and
 * clicked. After every step, settle() lets the background stats requests and the main looper
 * finish before printScreen() reports the latest dialog and any browser intent.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.telratro.consent.gdpr.ContestDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

import stats.StatsServer;

/**
 * The start: plays the Unity game's part under Robolectric, the Android host here. Reads -Dcountry
 * (network country, "de" by default), -DforceAsk, -DtestMode and -Dtaps (button labels to press in
 * order, comma-separated).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentExample {
    /**
     * The order in which buttons are searched for a label: if two visible buttons had the same
     * text, the neutral one would win, then the negative one.
     */
    private static final int[] BUTTONS = {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};

    @Test
    public void run() throws Exception {
        // Created before the dialog so that its proxy settings are already in place when the first
        // stats request goes out.
        StatsServer stats = new StatsServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso(System.getProperty("country", "de"));
        ContestDialog.showDialog(activity, Boolean.getBoolean("forceAsk"), Boolean.getBoolean("testMode"),
                "https://example.com/privacy", "ConsentManager", "OnConsent");
        // The dialog only appears once the main looper has run, so printing before settle() would
        // show "(no dialog)".
        settle();
        printScreen();
        // An unset -Dtaps gives one empty label, which ends the loop at once; "Yes,,No" presses
        // "Yes" and then stops at the empty entry, so "No" is never pressed.
        for (String label : System.getProperty("taps", "").split(",")) {
            if (label.isEmpty() || !isOnScreen())
                break;
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            for (int which : BUTTONS) {
                Button button = dialog.getButton(which);
                // A label that matches no visible button is skipped without a message, and the
                // loop moves on to the next label.
                if (button.getVisibility() == Button.VISIBLE && button.getText().toString().equals(label)) {
                    System.out.println("> " + label);
                    button.performClick();
                    settle();
                    printScreen();
                    // Taking the intent removes it, so each intent is printed only once; it is
                    // null after any button that started nothing.
                    Intent intent = shadowOf(activity).getNextStartedActivity();
                    if (intent != null)
                        System.out.println("browser: " + intent.getAction() + " " + intent.getDataString());
                    break;
                }
            }
        }
        stats.stop();
    }

    /** Runs the main looper, waiting first and last for the stats requests that run in the background. */
    private static void settle() throws InterruptedException {
        // The first wait covers requests queued before the looper runs; running the looper can
        // queue new ones, which the second wait covers.
        statsSent();
        shadowOf(Looper.getMainLooper()).idle();
        statsSent();
    }

    private static void statsSent() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were submitted, so this
        // countdown runs only after every stats request queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    private static boolean isOnScreen() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is kept even after it has been dismissed, which is why isShowing() is
        // checked as well.
        return dialog != null && dialog.isShowing();
    }

    private static void printScreen() {
        if (!isOnScreen()) {
            System.out.println("(no dialog)");
            return;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder buttons = new StringBuilder();
        for (int which : BUTTONS)
            if (dialog.getButton(which).getVisibility() == Button.VISIBLE)
                buttons.append(" [").append(dialog.getButton(which).getText()).append("]");
        // Prints the message followed by the text of each visible button in brackets, in BUTTONS
        // order.
        System.out.println("dialog: " + shadowOf(dialog).getMessage() + buttons);
    }
}
