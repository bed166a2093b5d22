/*
 * Drives the app's account flows end to end from the launcher intent: logging in by mail or phone
 * number, server maintenance and forced-update notices, confirming another phone by passcode,
 * registration, password reset and editing account settings. Each test prepares server and
 * preference state, launches the launcher, then taps and types through real views. It then asserts
 * on the fragment on screen, the dialog text, AppPreferences or the user record from NinjaLockApi.
 * The static helpers login, password and passcode fill fixed view ids and tap that screen's
 * button. The instance helpers next and register follow a hand-off by launching the intent the
 * previous activity started.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.presenters.base.LoginFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditTextTelNumber;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

/** The account jobs, from the launcher. */
public class AccountJobsTest extends AppTest {

    @Test
    public void aSavedPasswordTheServerRefusesEndsOnTheLoginScreenWithTheError() throws Exception {
        signUp("old@example.com", "Passw0rd");
        // The saved password differs from the one signed up with, so the launcher stops on the
        // login screen with both values filled in, and tapping login gets the invalid-login error.
        saveLogin("old@example.com", "Changed0");
        Activity activity = launch(launcherIntent());
        assertTrue(screen(activity) instanceof LoginFragment);
        // The first two texts under the main container are the id and password fields, prefilled
        // from the saved login.
        assertEquals(Arrays.asList("old@example.com", "Changed0"), texts(activity.findViewById(R.id.mainContainer)).subList(0, 2));
        tap(activity.findViewById(R.id.button_login));
        shows(R.string.id_lang_error_invalid_login);
    }

    @Test
    public void logsInWithAPhoneNumberAndOpensTheHomeScreen() throws Exception {
        // The account is created with digits only, yet logging in with the formatted "(201)
        // 555-0123" succeeds, and the preference keeps the id exactly as typed, formatting
        // included.
        signUp("12015550123", "Passw0rd");
        NinjaLockApi.logout();
        Activity activity = login(launch(launcherIntent()), "(201) 555-0123", "Passw0rd");
        assertTrue(screen(next(activity)) instanceof HomeFragment);
        assertEquals("(201) 555-0123", AppPreferences.getUserLoginId());
    }

    @Test
    public void loginRefusesAWrongPasswordAndAnEmptyField() throws Exception {
        signUp("mail@example.com", "Passw0rd");
        NinjaLockApi.logout();
        Activity activity = login(launch(launcherIntent()), "mail@example.com", "Wrong000");
        shows(R.string.id_lang_error_invalid_login);
        press(BUTTON_POSITIVE);
        // After the error is dismissed, clearing only the password field is enough to disable the
        // login button.
        type(activity.findViewById(R.id.edittext_user_login_password), "");
        assertFalse(activity.findViewById(R.id.button_login).isEnabled());
        type(activity.findViewById(R.id.edittext_user_login_password), "Passw0rd");
        tap(activity.findViewById(R.id.button_login));
        assertTrue(screen(next(activity)) instanceof HomeFragment);
    }

    @Test
    public void theServersMaintenanceNoticeRepeatsAndItsUpdatePromptOpensTheStore() throws Exception {
        // putAll merges into the server config, so keys set here stay in place unless a later
        // putAll overwrites them.
        server.conf.putAll(Map.of("isMaintenance", true, "title", "Maintenance", "body", "Back at ten"));
        Activity activity = launch(launcherIntent());
        // Dismissing the notice while the server still reports maintenance brings the same notice
        // back.
        assertTrue(dialogText().contains("Back at ten"));
        press(BUTTON_POSITIVE);
        assertTrue(dialogText().contains("Back at ten"));
        // With minVersionCode at Integer.MAX_VALUE, no installed version code can exceed the
        // minimum, so the next check demands an update and names version "9.0".
        server.conf.putAll(Map.of("isMaintenance", false, "minVersionCode", Integer.MAX_VALUE, "version", "9.0", "onSale", false, "onPreparing", true));
        press(BUTTON_POSITIVE);
        // Once maintenance is off, the dialog is gone; the update prompt appears after the login
        // below.
        assertNull(dialog());
        login(activity, "mail@example.com", "Passw0rd");
        assertTrue(dialogText().contains(String.format(activity.getString(R.string.id_lang_error_need_update_app), "9.0")));
        press(BUTTON_POSITIVE);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anotherPhoneIsConfirmedBySmsPasscodeThenOpensTheHomeScreen() throws Exception {
        signUp("12015550123", "Passw0rd");
        saveLogin("(201) 555-0123", "Passw0rd");
        // Giving ANDROID_ID a new value before launch makes this install look like another phone,
        // so the launcher asks how to confirm it.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "another phone");
        Activity activity = launch(launcherIntent());
        ListView choices = dialog().getListView();
        // An account with only a phone number offers a single row, SMS confirmation.
        assertEquals(Arrays.asList(activity.getString(R.string.id_lang_user_confirmation_sms)), rows(choices));
        choices.performItemClick(null, 0, 0);
        settle();
        // The code is read from the server outbox under the digits-only number, not the formatted
        // form that was saved.
        passcode(activity, server.outbox.get("12015550123"));
        assertTrue(screen(next(activity)) instanceof HomeFragment);
    }

    @Test
    public void anotherPhoneLoggingInByMailNeedsAResendAfterFiveWrongPasscodes() throws Exception {
        signUp("me@example.com", "Passw0rd");
        NinjaLockApi.logout();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "another phone");
        Activity activity = login(launch(launcherIntent()), "me@example.com", "Passw0rd");
        // A mail account offers only confirmation by mail.
        assertEquals(Arrays.asList(activity.getString(R.string.id_lang_user_confirmation_mail)), rows(dialog().getListView()));
        dialog().getListView().performItemClick(null, 0, 0);
        settle();
        // The first wrong code gives the invalid-code error; four more, five in all, bring the
        // trial-limit message, whose format argument is the resend button's label.
        passcode(activity, "0");
        shows(R.string.id_lang_error_registration_code_invalid);
        for (int i = 0; i < 4; i++) {
            passcode(activity, "0");
        }
        assertTrue(dialogText().contains(String.format(activity.getString(R.string.id_lang_error_passcode_trial_limit_exceeded_fmt), activity.getString(R.string.id_lang_resend_passcode))));
        tap(activity.findViewById(R.id.button_resend_pass_code));
        // After the resend, the freshly sent code from the outbox is accepted.
        passcode(activity, server.outbox.get("me@example.com"));
        assertTrue(screen(next(activity)) instanceof HomeFragment);
    }

    @Test
    public void createsAnAccountFromTheEulaToThePasscodeThenOpensTheHomeScreen() throws Exception {
        Activity activity = register(launch(launcherIntent()));
        // Registration opens on the EULA, loaded into the WebView from the URL string resource.
        assertEquals(activity.getString(R.string.id_lang_url_eula_android), shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        tap(activity.findViewById(R.id.button_eula_accept));
        type(activity.findViewById(R.id.edittext_username), "Hanako");
        tap(activity.findViewById(R.id.button_next));
        // The phone field is a compound view, so typing goes into its inner telEditText.
        type(((ClearableEditTextTelNumber) activity.findViewById(R.id.edittext_userid_telnumber)).telEditText, "(201) 555-0188");
        tap(activity.findViewById(R.id.button_next));
        // "password" is refused with the format error, while "Passw0rd" below is accepted.
        password(activity, "password", "password");
        shows(R.string.id_lang_error_invalid_password_format);
        press(BUTTON_POSITIVE);
        password(activity, "Passw0rd", "Passw0rd");
        // Resending reports success in a dialog, and the code then sent to 12015550188 completes
        // registration with the chosen display name on the user record.
        tap(activity.findViewById(R.id.button_resend_pass_code));
        shows(R.string.id_lang_resend_passcode_success);
        press(BUTTON_POSITIVE);
        passcode(activity, server.outbox.get("12015550188"));
        assertTrue(screen(next(activity)) instanceof HomeFragment);
        assertEquals("Hanako", NinjaLockApi.getUser().displayName);
    }

    @Test
    public void registrationGoesBackOnDeclineAndChecksEachField() throws Exception {
        signUp("used@example.com", "Passw0rd");
        NinjaLockApi.logout();
        Activity activity = register(launch(launcherIntent()));
        // Declining the EULA finishes the activity and returns to the login screen, from which
        // register starts a new registration activity.
        tap(activity.findViewById(R.id.button_eula_decline));
        activity = register(next(activity));
        tap(activity.findViewById(R.id.button_eula_accept));
        // Next stays disabled until a username is entered.
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
        type(activity.findViewById(R.id.edittext_username), "Hanako");
        tap(activity.findViewById(R.id.button_next));
        tap(activity.findViewById(R.id.mailaddress_button));
        type(activity.findViewById(R.id.edittext_userid_mailaddress), "used@example");
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
        type(activity.findViewById(R.id.edittext_userid_mailaddress), "used@example.com");
        tap(activity.findViewById(R.id.button_next));
        password(activity, "Passw0rd", "Passw0rd1");
        shows(R.string.id_lang_error_password_confirm_failed);
        press(BUTTON_POSITIVE);
        password(activity, "Passw0rd", "Passw0rd");
        // Every field is valid, but the address belongs to the account signed up above, so
        // temporary registration fails.
        shows(R.string.id_lang_error_temp_registration_failed);
    }

    @Test
    public void resetsAPasswordThroughItsPasscodeThenLogsInWithTheNewOne() throws Exception {
        signUp("forgot@example.com", "Passw0rd");
        NinjaLockApi.logout();
        Activity activity = launch(launcherIntent());
        // Forgot-password takes the address, sends a passcode, then takes the new password twice;
        // completing returns to the login screen in the same activity.
        tap(activity.findViewById(R.id.forget_password_button));
        tap(activity.findViewById(R.id.mailaddress_button));
        type(activity.findViewById(R.id.edittext_userid_mailaddress), "forgot@example.com");
        tap(activity.findViewById(R.id.button_next));
        passcode(activity, server.outbox.get("forgot@example.com"));
        password(activity, "N3wPassword", "N3wPassword");
        shows(R.string.id_lang_password_reset_complete);
        press(BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof LoginFragment);
        login(activity, "forgot@example.com", "N3wPassword");
        assertTrue(screen(next(activity)) instanceof HomeFragment);
    }

    @Test
    public void changesTheAccountsNameAndPhoneNumberAndDisplayPreferencesThenLogsOut() throws Exception {
        signUp("me@example.com", "Passw0rd");
        saveLogin("me@example.com", "Passw0rd");
        Activity activity = home();
        tap(activity.findViewById(R.id.button_username));
        type(activity.findViewById(R.id.edit_username), "Taro");
        tap(activity.findViewById(R.id.bar_right_button));
        tap(activity.findViewById(R.id.button_telnumber));
        type(activity.findViewById(R.id.edit_telnumber), "(201) 555-0199");
        tap(activity.findViewById(R.id.bar_right_button));
        // A new number takes effect only after the passcode sent to it is entered, after which the
        // user record holds the name and the digits-only number.
        passcode(activity, server.outbox.get("12015550199"));
        assertTrue(screen(activity) instanceof HomeFragment);
        assertEquals(Arrays.asList("Taro", "12015550199"), Arrays.asList(NinjaLockApi.getUser().displayName, NinjaLockApi.getUser().telNumber));
        tap(activity.findViewById(R.id.button_telnumber));
        // Reopening the editor shows the stored 12015550199 without its leading 1, as 2015550199.
        assertEquals("2015550199", texts(activity.findViewById(R.id.edit_telnumber)).get(0));
        activity.onBackPressed();
        settle();
        tap(activity.findViewById(R.id.button_display_setting));
        tap(activity.findViewById(R.id.order_by_date_cell));
        tap(activity.findViewById(R.id.switch_show_entrance));
        // Display settings land in AppPreferences at once: the date cell sets SortMode.ByDate and
        // tapping the entrance switch turns the entrance off.
        assertEquals(AppPreferences.SortMode.ByDate, AppPreferences.getListSortMode());
        assertFalse(AppPreferences.isNinjaEntranceShown());
        activity.onBackPressed();
        settle();
        tap(activity.findViewById(R.id.button_logout));
        // Logout hands over to a new activity on the login screen, and NinjaLockApi no longer
        // reports a login.
        assertTrue(screen(next(activity)) instanceof LoginFragment);
        assertFalse(NinjaLockApi.checkLoginStatus());
    }

    @Test
    public void accountSettingsRefuseAnEmptyNameAndTheOnlyIdentifiersRemoval() throws Exception {
        signUp("12015550123", "Passw0rd");
        saveLogin("12015550123", "Passw0rd");
        Activity activity = home();
        tap(activity.findViewById(R.id.button_username));
        type(activity.findViewById(R.id.edit_username), "");
        tap(activity.findViewById(R.id.bar_right_button));
        // An empty display name is refused when the edit is confirmed.
        shows(R.string.id_lang_error_invalid_displayname);
        press(BUTTON_POSITIVE);
        activity.onBackPressed();
        settle();
        tap(activity.findViewById(R.id.button_telnumber));
        type(activity.findViewById(R.id.edit_telnumber), "");
        tap(activity.findViewById(R.id.bar_right_button));
        // The account's only identifier is its phone number, so clearing it is refused.
        shows(R.string.id_lang_error_needs_identifier_at_least_one);
    }

    /**
     * Fills the login id and password and taps login, returning the same activity so the call can
     * wrap launch and be followed by next.
     */
    static Activity login(Activity activity, String id, String password) throws Exception {
        type(activity.findViewById(R.id.edittext_user_login_id), id);
        type(activity.findViewById(R.id.edittext_user_login_password), password);
        tap(activity.findViewById(R.id.button_login));
        return activity;
    }

    static void shows(int message) {
        // Only containment is checked, so the dialog may show more text than this message.
        assertTrue(dialogText().contains(app().getString(message)));
    }

    static void passcode(Activity activity, String code) throws Exception {
        // Callers pass either a fixed wrong code or the code read from the server outbox.
        type(activity.findViewById(R.id.edit_text_pass_code), code);
        tap(activity.findViewById(R.id.button_ok));
    }

    static void password(Activity activity, String password, String confirmation) throws Exception {
        // Fills the password and its confirmation, then taps Next; a mismatch or a refused format
        // shows an error dialog that the caller dismisses.
        type(activity.findViewById(R.id.edittext_user_password), password);
        type(activity.findViewById(R.id.edittext_user_password_confirm), confirmation);
        tap(activity.findViewById(R.id.button_next));
    }

    /** Taps the login screen's register button and returns the registration activity. */
    Activity register(Activity login) throws Exception {
        tap(login.findViewById(R.id.button_register));
        return launch(shadowOf(login).getNextStartedActivity());
    }

    /** The activity this one started as it finished. */
    Activity next(Activity activity) throws Exception {
        // Waiting for isFinishing ensures the hand-off has happened before the started intent is
        // read from the shadow.
        await(activity::isFinishing);
        return launch(shadowOf(activity).getNextStartedActivity());
    }
}
