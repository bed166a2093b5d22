/*
 * Runs the login screen: it fills the ID and password fields from saved preferences, keeps the
 * login button enabled only while both are non-empty, and sends the login request. Network work
 * runs on a private HandlerThread created in onCreate. Its queue is cleared in onPause and
 * onDestroy, and each resume posts fresh maintenance-notice, update and, if needed, auto-login
 * tasks. attemptLogin checks the input, formats IDs without Latin letters as phone numbers, and
 * turns the result code into a screen change or a dialog. Device-mismatch codes lead to
 * showConfirmationDialog, which lets the user resend a passcode by SMS or mail and then opens
 * PasscodeFragment.
 */
package com.pelrario.android.ninjalock.presenters.base;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Flag;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.activities.MainActivity;
import com.pelrario.android.ninjalock.presenters.activities.RegisterAccountActivity;
import com.pelrario.android.ninjalock.presenters.register2.PasscodeFragment;
import com.pelrario.android.ninjalock.presenters.register2.UserIdInputPresenter;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.android.ninjalock.util.SettingsFile;

public final class LoginFragment extends PermissionFragment implements TextWatcher {

    /**
     * A single background thread, so tasks posted to workerHandler run one at a time in posting
     * order. The notice check and an auto-login therefore never overlap.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    private ClearableEditText loginIdField;       
    private ClearableEditText passwordField;      
    private Button loginButton;
	private Button registerButton;
	private Button forgetPasswordButton;
    private ImageButton helpButton;  

    private TextView developTextView;

    /**
     * A nonzero code is shown as the confirmation dialog in onActivityCreated and then reset to 0.
     */
    public int pendingErrorCode;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread must be started before its looper exists, and the Handler is built on that
        // looper. The thread lives from onCreate to onDestroy, across pauses.
        workerThread = new HandlerThread("LoginFragmentThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
	}

	@Override
	public void onDestroy() {
        // Pending runnables are removed first, so quitSafely only waits for a task that is already
        // running.
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
		super.onDestroy();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginIdField = ((ClearableEditText)view.findViewById(R.id.edittext_user_login_id));       
        passwordField = ((ClearableEditText)view.findViewById(R.id.edittext_user_login_password));      
        loginButton = ((Button)view.findViewById(R.id.button_login));
		registerButton = ((Button)view.findViewById(R.id.button_register));
		forgetPasswordButton = ((Button)view.findViewById(R.id.forget_password_button));
        helpButton = ((ImageButton)view.findViewById(R.id.help_button));

        developTextView = ((TextView)view.findViewById(R.id.develop_textview));

		anchorView = forgetPasswordButton;
		spacer = (Space) view.findViewById(R.id.topspace);

		loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registration opens a separate activity; this screen stays on the back stack.
				final Intent intent = new Intent(getActivity(), RegisterAccountActivity.class);
				startActivity(intent);
			}
		});

		// Both fields report edits through afterTextChanged, which re-evaluates the login button.
		loginIdField.addTextChangedListener(this);
		passwordField.addTextChangedListener(this);
		
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Pushes the user ID input screen in reset mode with an empty Contact to fill in.
                final UserIdInputPresenter trx = new UserIdInputPresenter();
                trx.resetMode = true;
                trx.userData = new Contact();
                activity.pushFragmentTitled(trx);
			}
		});

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ address comes from a string resource and opens in whatever app handles
                // ACTION_VIEW.
                Uri uri = Uri.parse(getString(R.string.id_lang_url_faq));
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        activity.setActionBarVisible(false);

        // Uses the saved ID and password, not the fields, because the fields are filled only later
        // in onResume.
        if (pendingErrorCode != 0) {
            String userLoginID = AppPreferences.getUserLoginId();
            // Same rule as attemptLogin: an ID with any Latin letter is kept as typed, and
            // anything else goes through phone formatting.
            if (!userLoginID.matches(".*[a-zA-Z].*")) {
                userLoginID = AppUtils.formatPhoneNumber(userLoginID);
            }
            String password = AppPreferences.getUserPassword();
            showConfirmationDialog(pendingErrorCode, userLoginID, password);
            // Reset so this instance shows the dialog only once for the stored code.
            pendingErrorCode = 0;
        }
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the last-login version code is 0, the ID is prefilled from the SettingsFile
		// telephone number. It is converted to national form only when that gives a non-empty
		// string, and the password is left blank.
		if (AppPreferences.getLastLoginVersionCode() == 0) {
            String savedTelephoneNumber = SettingsFile.getTelephoneNumber();
            if (savedTelephoneNumber != null) {
                String formatted = AppUtils.toNationalPhoneNumber(savedTelephoneNumber);
                if (formatted != null && formatted.length() != 0) {
                    savedTelephoneNumber = formatted;
                }
                loginIdField.setText(savedTelephoneNumber);
            }
        }
		else {
            // Otherwise the saved ID is shown as stored, which is the raw input from the last
            // successful login. The password is filled only when auto-login is enabled.
            String userLoginID = AppPreferences.getUserLoginId();
            loginIdField.setText(userLoginID);
            if (AppPreferences.isAutoLoginEnabled()) {
                String password = AppPreferences.getUserPassword();
                passwordField.setText(password);
            }
        }

		if (developTextView != null) {
			developTextView.setVisibility(View.GONE);
		}
		// setText already fires afterTextChanged, but this call also covers the case where neither
		// field was filled.
		updateLoginButton();

		// Runs on the worker thread. Progress shows while the maintenance info is fetched, and the
		// update check runs only when showServerNoticeIfAny returns true.
		workerHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.showProgress(getString(R.string.id_lang_progress_connecting));
                if (showServerNoticeIfAny()) {
                    showUpdateDialog();
                }
                activity.dismissProgress();
            }
        });

        // Auto-login starts here only when the device is offline at resume. Polling once per 1000
        // ms for 10 rounds gives up after about ten seconds, and onPause drops the task if it has
        // not started yet.
        if (NinjaLockApi.isNetworkConnected() == false
            && AppPreferences.isAutoLoginEnabled()) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 接続を最大10回待ち、繋がったら一度だけ自動ログインする
                    for (int i = 0; i < 10; i++) {
                        if (NinjaLockApi.isNetworkConnected()) {
                            attemptLogin();
                            break;
                        }
                        else {
                            AppUtils.sleepQuietly(1000L);
                        }
                    }
                }
            });
        }

	}

	@Override
    public void onPause() {
	    // Drops queued notice, update and auto-login tasks; a task already running still finishes.
	    workerHandler.removeCallbacksAndMessages(null);
	    super.onPause();
    }

	/**
	 * The button is enabled only when both fields hold at least one character.
	 */
	private void updateLoginButton() {
		if (loginIdField.length() == 0 || passwordField.length() == 0) {
			loginButton.setEnabled(false);
		}
		else {
			loginButton.setEnabled(true);
		}
	}

	/**
	 * checkAppUpdate returns the version and reports two flags through Flag holders. The dialog
	 * appears only for a non-null version with onSaleFlag off and onPreparingFlag on, so a version
	 * with both flags off shows nothing.
	 */
	void showUpdateDialog() {
	    Flag onSaleFlag = new Flag();
	    Flag onPreparingFlag = new Flag();
        String newVersion = NinjaLockApi.checkAppUpdate(onSaleFlag, onPreparingFlag);
        if (newVersion != null && !onSaleFlag.enabled && onPreparingFlag.enabled) {
            activity.showConfirmDialog(getString(R.string.id_lang_common_confirmation),
                    String.format(getString(R.string.id_lang_error_need_update_app), newVersion),
                    getString(R.string.id_lang_common_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String appPackageName = activity.getPackageName();
                            try {
                                // Tries the store app first. If no activity handles market: URIs,
                                // it opens the same listing as an https page.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    },
                    false, null, null);
        }
    }

    /**
     * Returns true when there is no maintenance notice (null info or isMaintenance false) and
     * false after showing one. Pressing OK re-posts the check, so the notice keeps coming back
     * while maintenance lasts; that repeat ignores the result, so the update check is not run from
     * it.
     */
    boolean showServerNoticeIfAny() {
        NinjaLockApi.MaintenanceInfo info = NinjaLockApi.fetchMaintenanceInfo();
        if (info != null && info.isMaintenance) {
            activity.showConfirmDialog(info.title, info.body,
                    getString(R.string.id_lang_common_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            workerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showServerNoticeIfAny();
                                }
                            });
                        }
                    },
                    false, null, null);
            return false;
        }
        return true;
    }

    void attemptLogin() {
        // The empty-field checks run on the calling thread and stop before any network work. This
        // matters for auto-login, which calls this method directly instead of through the button.
        if (loginIdField.length() == 0) {
            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_login_id);
            return;
        }        

        if (passwordField.length() == 0) {
            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_login_password);
            return;
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Progress stays up for the whole request. It is dismissed at the end of every
                // path except success, where the activity is finished instead.
                activity.showProgress(getString(R.string.id_lang_progress_connecting));

                String userInputLoginID = loginIdField.getText().toString();
                String password = passwordField.getText().toString();

                // userLoginID is what gets sent, while userInputLoginID keeps the raw entry for
                // saving.
                String userLoginID = userInputLoginID;

                if (userInputLoginID.matches(".*[a-zA-Z].*")) {
                    // ログインIDは何かしらの英字を中に含む場合は電話番号ではない
                }
                else {
                    // 電話番号として整形できた場合はそれを使う
                    String formatted = AppUtils.formatPhoneNumber(userInputLoginID);
                    // A null or empty formatting result leaves the typed ID unchanged.
                    if (formatted != null && formatted.length() > 0) {
                        userLoginID = formatted;
                    }
                }

                int err = NinjaLockApi.login(userLoginID, password);

                if (err == 0) {
                    // Saves the ID as typed, not the formatted one; onActivityCreated reformats it
                    // when the confirmation dialog needs it.
                    AppPreferences.setUserLoginId(userInputLoginID);
                    AppPreferences.setUserPassword(password);

                    // Starting MainActivity and finishing this activity means back navigation does
                    // not return to login.
                    final Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    activity.finish();
                    return;
                } else {
                    // Each of the three ID-mismatch codes opens the passcode resend choice with
                    // the formatted ID and the password.
                    if (NinjaLockApi.ApiErrorCode.NOT_MATCHES_UDID_TEL.matches(err)
                            || NinjaLockApi.ApiErrorCode.NOT_MATCHES_UDID_EMAIL.matches(err)
                            || NinjaLockApi.ApiErrorCode.NOT_MATCHES_UDID_TEL_EMAIL.matches(err)) {
                        showConfirmationDialog(err, userLoginID, password);
                    }
                    else if (NinjaLockApi.ApiErrorCode.INVALID_ID_OR_PASSWORD.matches(err)) {
                        activity.showMessageDialogRes(R.string.id_lang_common_error,
                                R.string.id_lang_error_invalid_login);
                    }
                    else if (NinjaLockApi.ApiErrorCode.NOT_FOUND.matches(err)) {
                        activity.showMessageDialogRes(R.string.id_lang_common_error,
                                R.string.id_lang_error_invalid_login);
                    }
                    else if (err == -100) {
                        showUpdateDialog();
                    }
                    else if (err == -999) {
                    }
                    else if (err == -1000) {
                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_network);
                    }
                    else {
                        activity.showMessageDialog(getString(R.string.id_lang_common_error),
                                getString(R.string.id_lang_common_error) + " (" + err + ")");
                    }
                }
                activity.dismissProgress();
            }
        });
    }
    
    @Override
    public void afterTextChanged(Editable e) {
    	// Runs after every edit of either field, so the button follows the current text.
    	updateLoginButton();
    }
    
    /**
     * Not used; TextWatcher requires this method and onTextChanged below.
     */
    @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

    private void showConfirmationDialog(int err, String userLoginID, String password) {
        // Builds the option list from the code: 10000011 offers only SMS, 10000012 only mail, and
        // 10000013 both in that order. Any other code, including -100, returns without a dialog.
        if (err != -100) {
            int rids[] = null;
            if (err == 10000011) {
                rids = new int[] { R.string.id_lang_user_confirmation_sms };
            } else if (err == 10000012) {
                rids = new int[] { R.string.id_lang_user_confirmation_mail };
            } else if (err == 10000013) {
                rids = new int[] { R.string.id_lang_user_confirmation_sms,
                        R.string.id_lang_user_confirmation_mail };
            }

            if (rids == null) {
                return;
            }

            // rids is reassigned above, so it is copied to a final local that the listener can
            // capture.
            final int finalIds[] = rids;
            activity.showListDialogRes(R.string.id_lang_user_confirmation_message, rids,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            // The choice is handled on the worker thread, so reissueAuth does not
                            // run in the dialog's click callback.
                            workerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                            if (position >= 0 && position <= finalIds.length) {
                                final Contact registration = new Contact();
                                // The password reaches PasscodeFragment through registration.note.
                                registration.note = password;
                                final PasscodeFragment pr = new PasscodeFragment();
                                int result = -1;
                                // Options are matched by resource ID: SMS calls reissueAuth with 1
                                // and mail with 2. The chosen channel also sets attemptCount and
                                // decides which contact field holds the login ID.
                                if (finalIds[position] == R.string.id_lang_user_confirmation_sms) {
                                    result = NinjaLockApi.reissueAuth(userLoginID, password, 1);
                                    if (result == 0) {
                                        pr.attemptCount = 1;
                                        registration.telNumber = userLoginID;
                                    }
                                } else if (finalIds[position] == R.string.id_lang_user_confirmation_mail) {
                                    result = NinjaLockApi.reissueAuth(userLoginID, password, 2);
                                    if (result == 0) {
                                        pr.attemptCount = 2;
                                        registration.mailAddress = userLoginID;
                                    }
                                }
                                // Only a successful resend opens the passcode screen, with
                                // inputMode 3. If neither option matched, result stays -1 and
                                // shows the generic resend failure, unless the code is the
                                // trial-locked one.
                                if (result == 0) {
                                    pr.userData = registration;
                                    pr.inputMode = 3;
                                    activity.pushFragmentTitled(pr);
                                } else {
                                    if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LOCKED.matches(result)) {
                                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_passcode_trial_locked);
                                    } else {
                                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_resend_passcode_failed);
                                    }
                                }
                            }
                                }
                            });
                        }
                    });
        }
    }
}
