/*
 * Runs a stack of PermissionFragment screens in R.id.mainContainer, together with a custom action
 * bar, a progress spinner and tracked alert dialogs. The first screen pushed is named
 * RootFragmentName, and the pop-to-root methods target that name. The bar's back buttons and the
 * system back key both go through handleBackPress, which an optional BackInterceptor can veto.
 * Most public methods wrap their work in runOnUiThread, so callers on other threads can use them.
 * Once attachLayoutListener runs, a layout listener infers the soft keyboard from the visible
 * frame, shrinks the current screen's spacer and broadcasts show and hide events locally.
 */
package com.pelrario.android.ninjalock.presenters.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.presenters.base.LoginFragment;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.direct.AuthUserListFragment;
import com.pelrario.android.ninjalock.presenters.direct.LockPresenter;
import com.pelrario.android.ninjalock.presenters.autolock.RssiCheckFragment;
import com.pelrario.android.ninjalock.presenters.setting.SettingTopFragment;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends AppCompatActivity implements PermissionFragment.OnFragmentInteractionListener {

    /**
     * Set while the keyboard is judged up, so the hide branch of layoutListener runs once per
     * change from shown to hidden instead of on every layout pass.
     */
    boolean keyboardShown;
    /**
     * Read by handleBackPress; when it is null, back always pops.
     */
    public BackInterceptor backInterceptor;
    /**
     * Set only by attachLayoutListener, so onDestroy reads it only when listenerAttached is true.
     */
    private ViewGroup contentView;
    public ImageButton barLeftImageButton;

    /**
     * These bar buttons are looked up in onCreate only when getSupportActionBar returns non-null.
     * The methods that use these fields directly assume that lookup happened.
     */
    private Button barLeftButton;
    private Button barRightButton;
    private ImageButton barRightImageButton;

    /**
     * Created once in onCreate and shared by showProgress, updateProgressMessage and
     * dismissProgress. It is not cancelable, so the back key cannot close it.
     */
    ProgressDialog progressDialog;

    /**
     * Holds the dialogs shown through showDialog and showListDialog, each with its tag. The list
     * is created lazily on the UI thread, and isDialogShowing prunes the closed dialogs from it.
     */
    private List<DialogEntry> pendingDialogs;
    /**
     * Pairs a shown dialog with the tag used to find it: the message text for confirm dialogs and
     * the title for list dialogs.
     */
    private final class DialogEntry {
        String tag;
        AlertDialog dialog;
    }

    /**
     * Installed through the public backInterceptor field; returning false stops back from popping
     * the current screen.
     */
    public interface BackInterceptor {
        boolean shouldPopOnBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate and before any content is set, because window
        // features cannot be requested after that.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // The system's copies of the screens are not restored: each screen gets its fields from
        // the one that opens it, and each activity's onCreate builds its first screen afresh.
        super.onCreate(null);

        // The custom bar view replaces the standard title and home views. Without an action bar,
        // the bar button fields stay null and updateBarButtons is not called.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setElevation(0.0F);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View actionBarView = inflater.inflate(R.layout.actionbar_custom_view, null);
            actionBar.setCustomView(actionBarView);

            barLeftButton = (Button) actionBarView.findViewById(R.id.bar_left_button);
            barLeftImageButton = (ImageButton) actionBarView.findViewById(R.id.bar_left_image_button);
            barRightButton = (Button) actionBarView.findViewById(R.id.bar_right_button);
            barRightImageButton = (ImageButton) actionBarView.findViewById(R.id.bar_right_image_button);

            // Keeps the button labels in the case they are given.
            barLeftButton.setAllCaps(false);
            barRightButton.setAllCaps(false);

            updateBarButtons();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed only when attachLayoutListener ran, because contentView is unset
        // otherwise.
        if(this.listenerAttached) {
            ViewTreeObserver o = contentView.getViewTreeObserver();
            o.removeGlobalOnLayoutListener(layoutListener);
        }
    }

    /**
     * Infers the soft keyboard from how much of the root view lies below the visible window frame.
     * Example: a root height of 1920 and a frame bottom of 1100 give a difference of 820. That is
     * above 1920 * 0.15 = 288, so the keyboard counts as shown. A difference of 0 counts as
     * hidden.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(NavigationActivity.this);
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);

            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = screenHeight - (r.bottom);
            // While the keyboard stays up, every layout pass runs this branch again and sends
            // KeyboardWillShow again.
            if (heightDifference > screenHeight * 0.15) {
                // キーボードが上がってきたことの判定
                {
                    int targetHeight = 0;
                    NavigationActivity activity = NavigationActivity.this;
                    Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
                    if (currentFragment instanceof PermissionFragment) {
                        PermissionFragment pf = (PermissionFragment) currentFragment;
                        if (pf.anchorView != null) {
                            int[] location = new int[2];
                            pf.anchorView.getLocationOnScreen(location);
                            DisplayMetrics dm = AppUtils.getDisplayMetrics(activity);
                            // Example: a heightPixels of 1920 and a difference of 820 leave 1100
                            // pixels visible. An anchor at y 1050 with height 100 then gives a
                            // targetHeight of 1050 + 100 - 1100 = 50.
                            int visibleHeight = dm.heightPixels - heightDifference;
                            // how far the anchor view reaches below the visible area
                            targetHeight = location[1] + pf.anchorView.getHeight() - visibleHeight;
                        }
                        // The spacer shrinks only when the anchor is actually covered and the
                        // spacer has a positive fixed height. With a targetHeight of 50 and a
                        // spacer of 300, the spacer becomes 300 - (50 + 8) = 242.
                        if (targetHeight > 0 && pf.spacer != null && pf.spacer.getLayoutParams().height > 0) {
                            ViewGroup.LayoutParams pp = pf.spacer.getLayoutParams();
                            // A positive height is saved as savedSpacerHeight before shrinking, so
                            // restoreSpacerHeight can put it back; MATCH_PARENT and WRAP_CONTENT
                            // are negative and are not saved.
                            if (pp.height > 0) pf.savedSpacerHeight = pp.height;
                            pp.height -= (targetHeight + 8);
                            pf.spacer.setLayoutParams(pp);
                        }
                    }
                }
                // Receivers registered with LocalBroadcastManager get the hidden height in pixels
                // under the KeyboardHeight extra.
                Intent intent = new Intent("KeyboardWillShow");
                intent.putExtra("KeyboardHeight", heightDifference);
                manager.sendBroadcast(intent);
                keyboardShown = true;
            } else if (keyboardShown) {
                // Cleared first, so later layout passes with the keyboard down do nothing until
                // the keyboard rises again.
                keyboardShown = false;
                NavigationActivity activity = NavigationActivity.this;
                Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
                if (currentFragment instanceof PermissionFragment) {
                    PermissionFragment pf = (PermissionFragment) currentFragment;
                    // Puts back the spacer height that was saved before the spacer was shrunk.
                    pf.restoreSpacerHeight();
                }

                // キーボードが下がっていったことの判定
                manager.sendBroadcast(new Intent("KeyboardWillHide"));
            }
        }
    };

    private boolean listenerAttached = false;

    /**
     * Must run after the content view is set, because it hooks the first child of
     * android.R.id.content. The flag turns repeat calls into no-ops.
     */
    protected final void attachLayoutListener() {
        if(listenerAttached) return;
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        this.contentView = (ViewGroup) content.getChildAt(0);
        ViewTreeObserver o = contentView.getViewTreeObserver();
        o.addOnGlobalLayoutListener(layoutListener);
        listenerAttached = true;
    }

    /**
     * Wires the bar's back control according to NinjaLockApp's active flag. When the flag is
     * false, the left image button goes back and the three other buttons lose their listeners.
     * When it is true, the image button is hidden but keeps its space, and the left text button is
     * shown with a fixed label and goes back. In that case the listeners on the right buttons are
     * left as they are.
     */
    public final void updateBarButtons() {
        if(!NinjaLockApp.getInstance().active) {
            barLeftImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackPress();
                }
            });
            barLeftButton.setOnClickListener(null);
            barRightImageButton.setOnClickListener(null);
            barRightButton.setOnClickListener(null);
        } else {
            barLeftImageButton.setVisibility(View.INVISIBLE);
            barLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackPress();
                }
            });

            barLeftButton.setVisibility(View.VISIBLE);
            barLeftButton.setText("前の画面に戻る");
        }
    }

    /**
     * This setter and the two after it replace whatever listener updateBarButtons or an earlier
     * call set; passing null removes the listener.
     */
    public final void setLeftButtonListener(View.OnClickListener listener) {
        barLeftButton.setOnClickListener(listener);
    }

    public final void setRightImageButtonListener(View.OnClickListener listener) {
        barRightImageButton.setOnClickListener(listener);
    }

    public final void setRightButtonListener(View.OnClickListener listener) {
        barRightButton.setOnClickListener(listener);
    }

    /**
     * Posted through runOnUiThread, so callers on any thread can use it; it does nothing when
     * there is no action bar.
     */
    public final void setActionBarVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar ab = getSupportActionBar();
                if(ab == null) return;
                if (visible) {
                    ab.show();
                } else {
                    ab.hide();
                }
            }
        });
    }

    /**
     * Shows or hides one view of the custom bar by its id. An animId of 0 skips the animation;
     * otherwise the same animation resource plays on both show and hide. Hidden views become
     * INVISIBLE, so the bar layout keeps their space, and ids not found in the bar are ignored.
     */
    private void setViewVisibility(final int viewId, final boolean visible, final int animId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar ab = getSupportActionBar();
                if(ab == null) return;
                View v = ab.getCustomView().findViewById(viewId);
                if(v != null){
                    if (visible) {
                        if(animId != 0) {
                            Animation animation = AnimationUtils.loadAnimation(NavigationActivity.this, animId);
                            v.startAnimation(animation);
                        }
                        v.setVisibility(View.VISIBLE);
                    } else {
                        if(animId != 0) {
                            Animation animation = AnimationUtils.loadAnimation(NavigationActivity.this, animId);
                            v.startAnimation(animation);
                        }
                        v.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Ignores ids that are not found in the custom bar view.
     */
    public final void setViewEnabled(final int viewId, final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar ab = getSupportActionBar();
                if(ab == null) return;
                View v = ab.getCustomView().findViewById(viewId);
                if(v != null){
                    v.setEnabled(enabled);
                }
            }
        });
    }

    /**
     * The view found under viewId is cast to Button, so the id must belong to a Button for the
     * cast to succeed.
     */
    public final void setButtonText(final int viewId, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar ab = getSupportActionBar();
                if(ab == null) return;
                Button b = (Button) ab.getCustomView().findViewById(viewId);
                if(b != null) {
                    b.setText(text);
                }
            }
        });
    }

    /**
     * These four wrappers map each bar control to its view id for setViewVisibility.
     */
    public final void setBarLeftImageVisibility(final boolean visible, final int animId) {
        setViewVisibility(R.id.bar_left_image_button, visible, animId);
    }

    public final void setBarLeftVisibility(final boolean visible, final int animId) {
        setViewVisibility(R.id.bar_left_button, visible, animId);
    }

    public final void setBarRightImageVisibility(final boolean visible, final int animId) {
        setViewVisibility(R.id.bar_right_image_button, visible, animId);
    }

    public final void setBarRightVisibility(final boolean visible, final int animId) {
        setViewVisibility(R.id.bar_right_button, visible, animId);
    }

    /**
     * Replaces the container's content and records the change on the back stack under the title,
     * so popToName can return to it. The pop animations are always the system slide-in-left and
     * slide-out-right, whatever enter and exit animations the caller gives.
     */
    private void pushFragmentAnimated(final PermissionFragment fragment, final int enterAnim, final int exitAnim, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();

                FragmentTransaction tran = fm.beginTransaction();
                tran.setCustomAnimations(enterAnim, exitAnim, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                String tag = title;

                // When the back stack is empty, the entry is named RootFragmentName instead of the
                // title. popToRootIfNeeded and popToName rely on that name.
                if(fm.getBackStackEntryCount() == 0) {
                    tag = "RootFragmentName";
                }
                tran.replace(R.id.mainContainer, fragment, tag);
                tran.addToBackStack(tag);
                tran.commit();

                // Hides any keyboard still showing for the old screen once the transaction is
                // committed.
                View focusedView = NavigationActivity.this.getCurrentFocus();
                if(focusedView != null) {
                    AppUtils.hideKeyboard(NavigationActivity.this, focusedView);
                }
            }
        });
    }

    /**
     * The standard forward push, which slides the new screen in from the right and the old one out
     * to the left.
     */
    public final void pushFragment(final PermissionFragment fragment, final String title) {
        pushFragmentAnimated(fragment, R.anim.slide_in_right, R.anim.slide_out_left, title);
    }

    /**
     * Uses the fragment's own title as its back-stack name, so later popToName calls can find it.
     */
    public final void pushFragmentTitled(final PermissionFragment fragment) {
        pushFragment(fragment, fragment.getTitle());
    }

    /**
     * Hides the keyboard first in every case. The pop is skipped when one entry or none remains,
     * so back never takes the root screen off the stack.
     */
    public final void popFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View focusedView = NavigationActivity.this.getCurrentFocus();
                if(focusedView != null) {
                    AppUtils.hideKeyboard(NavigationActivity.this, focusedView);
                }
                if (NavigationActivity.this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    NavigationActivity.this.getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * Pops back to the entry named tag and keeps that entry on top, because the flag 0 is not
     * inclusive. When the active flag is false and tag is RootFragmentName, the whole stack is
     * cleared instead. A new root screen is then pushed with a null title, chosen by the
     * activity's type. The keyboard is hidden afterwards on every path.
     */
    public final void popToName(final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(NinjaLockApp.getInstance().active) {
                    getSupportFragmentManager().popBackStack(tag, 0);
                } else {
                    if(tag.equals("RootFragmentName")) {
                        PermissionFragment fragment = null;
                        FragmentManager fm = NavigationActivity.this.getSupportFragmentManager();
                        // 1: pop inclusive, clearing the whole back stack
                        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        if(NavigationActivity.this instanceof MainActivity) {
                            // Picks the root screen from NinjaLockApp's lastResult step and gives
                            // it the first lock in BleLockScanner's nearbyLocks, if there is one,
                            // as its dataSource. Otherwise HomeFragment becomes the root.
                            if (NinjaLockApp.getInstance().active) {
                                Device d = null;
                                if(BleLockScanner.getInstance().nearbyLocks.size() > 0) {
                                    d = BleLockScanner.getInstance().nearbyLocks.get(0);
                                }
                                switch(NinjaLockApp.getInstance().lastResult) {
                                    case NinjaLockApp.Step.ONE:
                                        fragment = new LockPresenter();
                                        break;
                                    case NinjaLockApp.Step.TWO:
                                        // Loads the lock's fixed password by its deviceId into its
                                        // settings before the settings screen opens.
                                        d.settings.fixedPassword = NinjaLockApi.getFixedPassword(d.deviceId);
                                        fragment = new SettingTopFragment();
                                        break;
                                    case NinjaLockApp.Step.THREE:
                                        fragment = new RssiCheckFragment();
                                        break;
                                    case NinjaLockApp.Step.FOUR:
                                        fragment = new AuthUserListFragment();
                                        break;
                                }
                                fragment.dataSource = d;
                                pushFragmentAnimated(fragment, android.R.anim.slide_in_left, android.R.anim.slide_out_right, null);
                            } else {
                                pushFragmentAnimated(new HomeFragment(), android.R.anim.slide_in_left, android.R.anim.slide_out_right, null);
                            }
                        } else if(NavigationActivity.this instanceof LoginNavigationActivity) {
                            pushFragmentAnimated(new LoginFragment(), android.R.anim.slide_in_left, android.R.anim.slide_out_right, null);
                        }
                    } else {
                        getSupportFragmentManager().popBackStack(tag, 0);
                    }
                }

                View focusedView = NavigationActivity.this.getCurrentFocus();
                if(focusedView != null) {
                    AppUtils.hideKeyboard(NavigationActivity.this, focusedView);
                }
            }
        });
    }

    /**
     * When no fragment carries the tag, this falls back to popping to the root, which itself does
     * nothing on the home or login screen.
     */
    public final void popToNameIfPresent(String tag) {
        if(findFragmentByName(tag) != null) {
            popToName(tag);
        } else {
            popToRootIfNeeded();
        }
    }

    /**
     * Returns at once when the container already shows HomeFragment or LoginFragment, so no stack
     * rebuild runs there.
     */
    public final void popToRootIfNeeded() {
        Fragment fragment = currentFragment();
        if(fragment instanceof HomeFragment || fragment instanceof LoginFragment) return;
        popToName("RootFragmentName");
    }

    /**
     * Looks up the tag given at push time, which is also the back-stack name.
     */
    public final Fragment findFragmentByName(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    public final Fragment currentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        return fragment;
    }

    /**
     * Sends the system back key down the same path as the bar's back buttons.
     */
    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    public final void handleBackPress() {
        // With no interceptor, back always pops. With one, it pops only when shouldPopOnBack
        // returns true.
        if(backInterceptor == null || backInterceptor.shouldPopOnBack()) {
            popFragment();
        }
    }

    /**
     * When the dialog is already up, only the message changes, and a null or empty message is set
     * as it is. When the dialog is first shown, such a message is replaced by the default progress
     * text.
     */
    public final void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.setMessage(message);
                    } else {
                        String m = (message == null || message.length() == 0) ? getString(R.string.id_lang_progress_doing) : message;
                        progressDialog.setMessage(m);
                        progressDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Does nothing unless the dialog is showing; a null or empty message falls back to the default
     * progress text.
     */
    public final void updateProgressMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        String m = (message == null || message.length() == 0) ? getString(R.string.id_lang_progress_doing) : message;
                        progressDialog.setMessage(m);
                    }
                }
            }
        });
    }

    public final void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }

    /**
     * Every builder is shown, even when a dialog with the same tag is already up; the tag only
     * decides whether the new dialog is recorded. isDialogShowing runs after show but before the
     * new entry is added, so it sees only earlier dialogs. A duplicate tag therefore leaves the
     * new dialog untracked.
     */
    public final void showDialog(final AlertDialog.Builder builder, final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog d = builder.create();
                d.show();

                if (pendingDialogs == null) {
                    pendingDialogs = new ArrayList<DialogEntry>();
                }
                if(!isDialogShowing(tag)) {
                    DialogEntry e = new DialogEntry();
                    e.tag = tag;
                    e.dialog = d;
                    pendingDialogs.add(e);
                }
            }
        });
    }

    /**
     * The message text serves as the tracking tag, which is why isDialogShowingRes can be given
     * the message's resource id. The negative button is added only when showCancel is true.
     */
    public final void showConfirmDialog(String title, String message, String positiveTitle, DialogInterface.OnClickListener positiveListener, boolean showCancel, String negativeTitle, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveTitle, positiveListener);
        if (showCancel) {
            builder.setNegativeButton(negativeTitle, negativeListener);
        }
        showDialog(builder, message);
    }

    /**
     * All four ids are resolved, including negativeTitleId when showCancel is false.
     */
    public final void showConfirmDialogRes(int titleId, int messageId, int positiveTitleId, DialogInterface.OnClickListener positiveListener, boolean showCancel, int negativeTitleId, DialogInterface.OnClickListener negativeListener) {
        showConfirmDialog(getString(titleId), getString(messageId), getString(positiveTitleId), positiveListener, showCancel, getString(negativeTitleId), negativeListener);
    }

    /**
     * The cancel button, when shown, has no listener, so pressing it only closes the dialog.
     */
    public final void showOkCancelDialogRes(int titleId, int messageId, DialogInterface.OnClickListener okListener, boolean showCancel) {
        showConfirmDialogRes(titleId, messageId, R.string.id_lang_common_ok, okListener, showCancel, R.string.id_lang_common_cancel, null);
    }

    public final void showDialogRes(int titleId, int messageId, DialogInterface.OnClickListener okListener, boolean showCancel) {
        showOkCancelDialogRes(titleId, messageId, okListener, showCancel);
    }

    /**
     * Shows a single OK button with no listener.
     */
    public final void showMessageDialogRes(int titleId, int messageId) {
        showDialogRes(titleId, messageId, null, false);
    }

    public final void showOkCancelDialog(String title, String message, DialogInterface.OnClickListener okListener, boolean showCancel, DialogInterface.OnClickListener cancelListener) {
        showConfirmDialog(title, message, getString(R.string.id_lang_common_ok), okListener, showCancel, getString(R.string.id_lang_common_cancel), cancelListener);
    }

    public final void showMessageDialog(String title, String message) {
        showConfirmDialog(title, message, getString(R.string.id_lang_common_ok), null, false, null, null);
    }

    /**
     * Tracked the same way as in showDialog, but under the title rather than the message.
     */
    public final void showListDialog(final String title, final String[] items, final DialogInterface.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(NavigationActivity.this)
                        .setTitle(title);
                // list items and their click listener
                builder.setItems(items, listener);
                AlertDialog d = builder.create();
                d.show();

                if (pendingDialogs == null) {
                    pendingDialogs = new ArrayList<DialogEntry>();
                }
                if(!isDialogShowing(title)) {
                    DialogEntry e = new DialogEntry();
                    e.tag = title;
                    e.dialog = d;
                    pendingDialogs.add(e);
                }
            }
        });
    }

    /**
     * Resolves each item id to its string in order, so the index the listener receives matches the
     * position in items.
     */
    public final void showListDialogRes(int messageId, int[] items, DialogInterface.OnClickListener listener) {
        String[] strings = new String[items.length];
        for(int i=0;i<items.length;i++) strings[i] = getString(items[i]);
        showListDialog(getString(messageId), strings, listener);
    }

    /**
     * Matches on the resolved string, so it finds confirm dialogs by their message id and list
     * dialogs by their title id.
     */
    public final boolean isDialogShowingRes(int resourceId) {
        return isDialogShowing(getString(resourceId));
    }

    /**
     * Returns true when a tracked dialog that is still showing has this tag, and drops every entry
     * whose dialog has closed; a null tag is never reported as showing. Closed entries are
     * gathered first and removed after the loop, because removing them inside the for-each would
     * throw. If anything throws, Guard.reset is called and the result found so far is returned.
     */
    private boolean isDialogShowing(String tag) {
        if(tag == null) return false;

        boolean result = false;
        try {
            if (pendingDialogs != null) {
                List<DialogEntry> processed = new ArrayList<DialogEntry>();
                for (DialogEntry dialog : pendingDialogs) {
                    if (!dialog.dialog.isShowing()) {
                        processed.add(dialog);
                    } else if (dialog.tag.equals(tag)) {
                        result = true;
                    }
                }
                pendingDialogs.removeAll(processed);
            }
        } catch (Exception e) {
            Guard.reset();
        }
        return result;
    }

    /**
     * パーミッション付与を促すダイアログを表示、あるいは既に表示されている場合は何もしない。
     *
     * @return ダイアログを新たに表示した場合はtrue、既に表示されている場合はfalse
     */
    public final boolean checkPermissionOrPrompt(int allowPermissionMessageId) {
        // The message string is the tag that showConfirmDialog used, so a prompt already on screen
        // is not shown twice.
        if (!isDialogShowingRes(allowPermissionMessageId)) {
            // The OK button returns to the root screen and opens this app's details page in the
            // system settings; a cancel button is shown as well.
            showDialogRes(R.string.id_lang_common_error, allowPermissionMessageId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popToRootIfNeeded();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + NavigationActivity.this.getPackageName()));
                    // Outside active mode, the settings page opens in its own task and stays out
                    // of history and recents. In active mode, a home_enabled setting of "true" is
                    // saved before the page opens.
                    if(!NinjaLockApp.getInstance().active) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    }
                    if(NinjaLockApp.getInstance().active) {
                        AppPreferences.saveSharedSetting("home_enabled", "true");
                    }
                    startActivity(intent);
                }
            }, true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Swaps the drawable of the right image button; any other view type found under that id is
     * left alone.
     */
    public final void setPlusIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar ab = NavigationActivity.this.getSupportActionBar();
                if(ab==null) return;
                View view = ab.getCustomView().findViewById(R.id.bar_right_image_button);
                if(view instanceof ImageButton) {
                    ImageButton button = (ImageButton) view;
                    if (button != null) {
                        button.setImageResource(R.drawable.plus_icon_2x);
                    }
                }
            }
        });
    }
}
