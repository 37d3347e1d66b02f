/*
 * Robolectric tests of ContestDialog's consent flow. Each test sets the network country, calls
 * showDialog, clicks through the dialogs and idles the main looper after each click. It then
 * checks three things: the messages the UnityPlayer stub prints, which are captured from stdout;
 * the ConsentState preference; and the hits recorded by the StatsServer.
 */
package com.telratro.consent.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class ContestDialogTest {
    private static final String URL = "https://example.com/privacy";
    /**
     * Kept so that tearDown can restore the real stdout after it has been replaced.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StatsServer stats;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // These fields are static, so without this reset their values could carry over from one
        // test to the next.
        ReflectionHelpers.setStaticField(ContestDialog.class, "launchSent", false);
        ReflectionHelpers.setStaticField(ContestDialog.class, "testMode", false);
        stats = new StatsServer();
        // Autoflush makes each printed line show up in printed at once, including lines printed
        // from other threads.
        System.setOut(new PrintStream(printed, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        stats.stop();
    }

    private void country(String iso) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso(iso);
    }

    private void ask(boolean forceAsk) {
        ContestDialog.showDialog(activity, forceAsk, false, URL, "ConsentManager", "OnConsent");
        // Idling runs whatever showDialog posted, so any dialog it opens is already showing when
        // ask returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen, checked to show the given message; null when none is showing. */
    private AlertDialog onScreen(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        // This is only reached when a dialog is showing, so onScreen(0) is safe to call only where
        // no dialog is expected.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An EU player opens the dialogs, accepts the privacy notice and answers with the given button. */
    private void acceptThenAnswer(int answer) {
        country("de");
        ask(false);
        // If the first dialog were not showing, onScreen would return null and tap would throw, so
        // this also checks that the label1 dialog comes before the label2 one.
        tap(onScreen(R.string.label1), AlertDialog.BUTTON_POSITIVE);
        tap(onScreen(R.string.label2), answer);
    }

    private int stored() {
        // Returns -1 when no choice has been stored yet.
        return activity.getPreferences(Activity.MODE_PRIVATE).getInt("ConsentState", -1);
    }

    @Test
    public void euPlayerAcceptsAndAnswersYesOrNo() {
        acceptThenAnswer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(printed.toString().contains("ConsentManager.OnConsent(\"1\")"));
        // A positive answer sends "1" and stores 3; the negative run below sends "0" and stores 4.
        assertEquals(3, stored());
        assertNull(onScreen(0));

        // Clearing the preferences makes the second run start like a first-time player; launchSent
        // is not reset.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().clear().commit();
        acceptThenAnswer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(printed.toString().contains("ConsentManager.OnConsent(\"0\")"));
        assertEquals(4, stored());
    }

    @Test
    public void playerOutsideTheEuGetsOneWithoutDialog() {
        country("us");
        ask(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Outside the EU no dialog is ever built, and the only output is a single OnConsent
        // message.
        assertEquals("ConsentManager.OnConsent(\"1\")", printed.toString().trim());
    }

    @Test
    public void storedChoiceIsSentWithoutDialogUnlessNonEuPlayerIsNowInTheEu() {
        country("de");
        // A stored 4 is replayed as "0" without any dialog.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putInt("ConsentState", 4).commit();
        ask(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("ConsentManager.OnConsent(\"0\")", printed.toString().trim());

        // A stored 1 does not skip the dialog for a player now in the EU; the privacy notice shows
        // and the state is reset to 0.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putInt("ConsentState", 1).commit();
        ask(false);
        assertNotNull(onScreen(R.string.label1));
        assertEquals(0, stored());
    }

    @Test
    public void askingAgainOpensPersonalizedDialogThenRelaunchNotice() {
        country("de");
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putInt("ConsentState", 3).commit();
        // With forceAsk, even a stored 3 leads straight to the label2 dialog, skipping the privacy
        // notice; answering no then shows the label3 notice with a single OK button.
        ask(true);
        tap(onScreen(R.string.label2), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(printed.toString().contains("ConsentManager.OnConsent(\"0\")"));
        AlertDialog notice = onScreen(R.string.label3);
        assertEquals("OK", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(4, stored());
    }

    @Test
    public void privacyButtonOfEitherDialogOpensTheUrlAndLeavesItOpen() {
        country("de");
        ask(false);
        for (int message : new int[] {R.string.label1, R.string.label2}) {
            AlertDialog dialog = onScreen(message);
            // The neutral button starts the URL intent but leaves the dialog showing; the positive
            // tap below then moves on to the next dialog.
            tap(dialog, AlertDialog.BUTTON_NEUTRAL);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(URL, intent.getDataString());
            assertTrue(dialog.isShowing());
            tap(dialog, AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void euUserByNetworkIsoInAnyCaseThenLocaleThenTestMode() {
        country("fr");
        assertTrue(ContestDialog.isEuUser(activity));
        // A network ISO that is not in the EU decides the result on its own, without falling back
        // to the locale.
        country("US");
        assertFalse(ContestDialog.isEuUser(activity));
        // With an empty network ISO the result depends on the locale, and testMode turns it true
        // even for a US locale.
        country("");
        activity.getResources().getConfiguration().locale = Locale.GERMANY;
        assertTrue(ContestDialog.isEuUser(activity));
        activity.getResources().getConfiguration().locale = Locale.US;
        assertFalse(ContestDialog.isEuUser(activity));
        ReflectionHelpers.setStaticField(ContestDialog.class, "testMode", true);
        assertTrue(ContestDialog.isEuUser(activity));
    }

    /** Waits for the stats requests sent so far, which run one after another in the background. */
    private static void statsSent() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Works like the wait in ConsentExample but fails after 10 seconds instead of blocking for
        // ever.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void statsReportLaunchYesAndClose() throws Exception {
        acceptThenAnswer(AlertDialog.BUTTON_POSITIVE);
        statsSent();
        String bundle = activity.getPackageName() + " ";
        // Three hits arrive in this order, each with the app's package as the bundle.
        assertEquals(Arrays.asList(bundle + "l", bundle + "p", bundle + "c"), stats.hits);
    }

    @Test
    public void failedStatsRequestLeavesTheFlowGoing() {
        // With the server stopped every GET fails, so HttpGetRequest returns null and the consent
        // answer must still get through.
        stats.stop();
        acceptThenAnswer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(printed.toString().contains("ConsentManager.OnConsent(\"1\")"));
    }

    @Test
    public void slowStatsServerDoesNotHoldUpTheDialog() throws Exception {
        CountDownLatch released = new CountDownLatch(1), answered = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is then read back for the proxy setting.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // Holds each stats request open for up to 5 seconds, until the test releases it.
                released.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            answered.countDown();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        country("de");
        ask(false);
        assertNotNull(onScreen(R.string.label1));
        // A count still at 1 means the request had not been answered yet while the dialog was
        // already showing.
        assertEquals("ask waited for the stats server", 1, answered.getCount());
        // Released before waiting, otherwise statsSent would sit through the handler's 5-second
        // wait.
        released.countDown();
        statsSent();
        slow.stop(0);
    }
}
