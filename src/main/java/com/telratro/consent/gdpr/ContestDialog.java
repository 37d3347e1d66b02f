/*
 * Decides whether a user must be asked for ad consent and, if so, walks them through two modal
 * dialogs: a privacy notice, then a yes/no question about personalized ads. The static showDialog
 * entry point builds an instance and shows it. The constructor restores the saved state from the
 * activity's preferences, reclassifies the user by country, and wires the dialogs so that
 * dismissing the first opens the second and dismissing the second reports the result. The result
 * reaches Unity as "1" or "0" through a listener, which fires at most once per instance because it
 * is cleared after use.
 */
package com.telratro.consent.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

public class ContestDialog {
    /**
     * Receives the final decision; true means personalized ads may be shown.
     */
    public interface ContestDialogListener{
        void onClose(boolean personalizedAds);
    }

    private Activity activity;
    private AlertDialog dialogPrivacy;
    private AlertDialog dialogPersonalized;
    private ContestDialogListener listener;
    public static final String TAG = "ContestDialog";
    private SharedPreferences preferences;
    private ConsentState state;
    /**
     * Static and set only by showDialog; when true, InvokeOnClose adds an extra message after
     * reporting.
     */
    private static boolean isForced = false;
    private static boolean testMode = false;
    /**
     * Static, so it outlives instances; once any instance sets it, the PrivacyAccepted path in
     * show skips its launch event.
     */
    private static boolean launchSent = false;
    private String privacyUrl;

    public static final String StatUrl = "http://api.stats.example/pp.php";

    /**
     * The state is stored through getValue and read back by indexing values() with that number, so
     * each value must equal its constant's position.
     */
    private enum ConsentState {
        Undefined(0),
        NonEu(1),
        PrivacyAccepted(2),
        PersonalizedAds(3),
        NonPersonalizedAds(4);


        private final int value;
        ConsentState(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Upper-case codes compared with the detected country; "TEST" matches only when test mode
     * replaces the detected code.
     */
    private static final String[] countries = {
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
        "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
        "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
        "SI", "ES", "SE", "GB", "TEST"};

    /**
     * The flag is set before construction because InvokeOnClose, which may run inside the
     * constructor, reads it.
     */
    public static void showDialog(Activity activity, boolean forceAsk, boolean testMode, String privacyUrl, final String gameObjectName, final String methodName){

        isForced = forceAsk;
        ContestDialog dialog = new ContestDialog(activity, new ContestDialogListener() {
            @Override
            public void onClose(boolean showPersonalized) {
                Log.d(TAG, "onClose: " + showPersonalized);
                // UnitySendMessage carries a single string, so the boolean is sent as "1" or "0".
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, showPersonalized ? "1" : "0");
            }
        }, privacyUrl, forceAsk, testMode);
        dialog.show();
    }

    /**
     * Uses the mobile network's country first and falls back to the locale's country when that is
     * empty.
     */
    private static String getCountryCode(final Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();
        if(countryCodeValue.isEmpty())
            countryCodeValue = activity.getResources().getConfiguration().locale.getCountry();
        return countryCodeValue;
    }

    public static boolean isEuUser(final Activity activity){
        String curCountry = getCountryCode(activity);
        // Reads the static flag that the constructor assigns just before calling this method, so
        // test mode always counts as an EU user.
        if(testMode)
            curCountry = "TEST";
        Log.d(TAG, "country: " + curCountry);
        boolean isEu = false;
        if(curCountry != null){
            for (int i = 0; i < countries.length; i++) {
                // Upper-casing makes the match case-insensitive; for example "de" becomes "DE" and
                // matches.
                if(countries[i].equals(curCountry.toUpperCase())) {
                    isEu = true;
                    break;
                }
            }
        }
        return isEu;
    }

    public ContestDialog(final Activity activity, ContestDialogListener dlistener, final String privacyUrl, boolean forceAsk, boolean testMode){

        listener = dlistener;
        this.activity = activity;
        this.privacyUrl = privacyUrl;
        this.testMode = testMode;
        preferences = activity.getPreferences(Activity.MODE_PRIVATE);
        // Restores the last saved state; with nothing saved, 0 maps to Undefined.
        setState(ConsentState.values()[preferences.getInt("ConsentState", 0)]);

        // A non-EU user is stored as NonEu whatever they chose before, while an EU user previously
        // saved as NonEu is reset to Undefined so that they get asked; other saved EU choices are
        // kept.
        boolean isEu = isEuUser(activity);
        if(!isEu){
                setState(ConsentState.NonEu);
        }else if(isEu && state == ConsentState.NonEu){
                setState(ConsentState.Undefined);
        }

        // Forcing skips the privacy notice and goes straight to the personalization question, even
        // for a non-EU user.
        if(forceAsk){
            setState(ConsentState.PrivacyAccepted);
        }

        // The dialogs are built only for these two states; in any other state the result is
        // reported right away, and a later show() finds the listener already cleared.
        if(state == ConsentState.Undefined || state == ConsentState.PrivacyAccepted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.label1);
            // This placeholder makes the builder create the neutral button; the real handler is
            // attached in onShow, because a builder button closes the dialog when clicked.
            builder.setNeutralButton(R.string.privacy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    //do nothing. We will assign real listener later...
                }
            });
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancelling triggers the dismiss listener below, which records the acceptance
                    // and opens the second dialog.
                    dialogPrivacy.cancel();
                }
            });

            dialogPrivacy = builder.create();
            // Back presses and outside touches cannot skip the choice.
            dialogPrivacy.setCancelable(false);
            dialogPrivacy.setCanceledOnTouchOutside(false);


            dialogPrivacy.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The button exists only once the dialog is shown; its new listener opens the
                    // browser and leaves the dialog open.
                    Button b = dialogPrivacy.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                            activity.startActivity(browserIntent);
                        }
                    });
                }
            });

            dialogPrivacy.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Saved before the next dialog appears, so a user who leaves at this point is
                    // asked only the personalization question next time.
                    setState(ContestDialog.ConsentState.PrivacyAccepted);
                    if(dialogPersonalized != null){
                        dialogPersonalized.show();
                    }
                }
            });

            AlertDialog.Builder builderPersonalized = new AlertDialog.Builder(activity);
            builderPersonalized.setMessage(R.string.label2);
            builderPersonalized.setNeutralButton(R.string.privacy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    //do nothing? We will assign real listener later...
                }
            });
            // The button handlers run before the dialog dismisses, so the choice is saved before
            // the dismiss listener reports it.
            builderPersonalized.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setState(ContestDialog.ConsentState.NonPersonalizedAds);
                }
            });
            builderPersonalized.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setState(ContestDialog.ConsentState.PersonalizedAds);
                    sendStats("p");
                }
            });

            dialogPersonalized = builderPersonalized.create();
            dialogPersonalized.setCancelable(false);
            dialogPersonalized.setCanceledOnTouchOutside(false);

            dialogPersonalized.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = dialogPersonalized.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                            activity.startActivity(browserIntent);
                        }
                    });
                }
            });

            // Reports the decision through InvokeOnClose, then sends the close event.
            dialogPersonalized.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    InvokeOnClose();
                    sendStats("c");
                }
            });
        }else{
            InvokeOnClose();
        }
    }

    /**
     * commit writes synchronously, so each step is saved before the flow goes on.
     */
    private void setState(ConsentState state){
        this.state = state;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ConsentState", state.getValue());
        editor.commit();
        Log.d(TAG, "state: " + state);
    }

    /**
     * Undefined starts at the privacy notice and always sends the launch event; PrivacyAccepted
     * starts at the second dialog and sends it only if none was sent yet; any other state reports
     * at once.
     */
    public void show(){
        if(state == ConsentState.Undefined) {
            if (dialogPrivacy != null){
                dialogPrivacy.show();
                launchSent = true;
                sendStats("l");
            }
        }else if(state == ConsentState.PrivacyAccepted){
            if(dialogPersonalized != null){
                dialogPersonalized.show();
                if(!launchSent){
                    launchSent = true;
                    sendStats("l");
                }
            }
        }else{
            InvokeOnClose();
        }
    }

    private void InvokeOnClose(){
        if(listener != null) {
            // True only for PersonalizedAds or NonEu; for example, a non-EU user yields "1" and a
            // "no" answer yields "0".
            listener.onClose(state == ConsentState.PersonalizedAds || state == ConsentState.NonEu);
        }
        // Clearing the listener keeps a repeated call from reporting a second time.
        listener = null;

        // In forced mode an informational message follows, and its OK button only closes it.
        if(isForced){
            AlertDialog.Builder relaunchMessage = new AlertDialog.Builder(activity);
            relaunchMessage.setMessage(R.string.label3);
            relaunchMessage.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            relaunchMessage.create().show();
        }
    }

    /**
     * Builds a GET query from the app's package name and the action code; for example, action "c"
     * adds "&a=c".
     */
    private void sendStats(String action){
        // Action codes are "l" for launch, "p" for personalized yes and "c" for close. The request
        // runs in the background; a failed one is only printed and never stops the consent flow.
        new HttpGetRequest().execute(StatUrl + "?bundle=" + this.activity.getApplicationContext().getPackageName() + "&a=" + action);

    }

}
