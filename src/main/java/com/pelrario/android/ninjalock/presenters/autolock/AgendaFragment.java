/*
 * Shows where the user stands in a three-part setup flow and sends the next-button tap to the
 * screen for the current step. The creator sets the public step field before the fragment is
 * shown. onViewCreated uses step to grey out every section except the current one and to choose
 * where the next button leads. onResume configures the bar buttons, again by step, and starts a
 * background poll. The poll runs every ten seconds while the view is visible and asks the shared
 * connection in dataSource.status for a read. onPause removes the poll and restores the bar.
 */
package com.pelrario.android.ninjalock.presenters.autolock;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.register.LockOrientationFragment;
import com.pelrario.android.ninjalock.presenters.register.ScanNinjaLockFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.StartPositionFragment;

/**
 * セットアップの進行状況画面
 */
public final class AgendaFragment extends PermissionFragment {

    /**
     * Serves as the next-step button and also as the view that the refresh poll is posted on. Once
     * the button is no longer shown, the poll stops rescheduling itself.
     */
    Button nextButton;
    /**
     * Set by whoever creates the fragment before pushing it; InstallGuideFragment sets 2, for
     * example. Values 0 to 3 select the highlighted section, the next screen and the bar
     * behaviour. Any other value greys nothing, makes the next button do nothing and adds no bar
     * listener.
     */
    public int step;
    private Runnable refreshTask;
    /**
     * Delay both before the first poll after onResume and between later polls, so the first read
     * request comes about ten seconds after the screen resumes.
     */
    private final int refreshIntervalMs = 10000;

    public AgendaFragment() {
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // Returning here without posting again ends the polling loop until the next
                // onResume. The same happens when the fragment has no dataSource yet.
                if (nextButton == null || !nextButton.isShown() || dataSource == null) {
                    return;
                }
                NinjaLockConnection instance = dataSource.status;
                // The read is skipped while the connection is disconnected or awaiting a latch,
                // but the task still reschedules below, so polling continues.
                if (instance != null && instance.isConnected() && !instance.isAwaitingLatch()) {
                    instance.supportsRead();
                }
                // 再帰
                nextButton.postDelayed(this, refreshIntervalMs);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ns_agenda, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        this.nextButton = (Button) rootView.findViewById(R.id.button_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps 0 and 1 open the install guide and step 2 opens device scanning. Step 3
                // picks a configuration screen from the device type below.
                switch (step) {
                    case 0:
                    case 1: {
                        InstallGuideFragment fragment = new InstallGuideFragment();
                        activity.pushFragmentTitled(fragment);
                        break;
                    }

                    case 2: {
                        ScanNinjaLockFragment register = new ScanNinjaLockFragment();
                        activity.pushFragmentTitled(register);
                        break;
                    }

                    case 3:
                        // Type 1 goes to lock orientation and type 2 goes to start position, both
                        // sharing this dataSource. For any other type, a tap at step 3 does
                        // nothing.
                        if (dataSource.getType() == 1) {
                            LockOrientationFragment lockOrientationFragment = new LockOrientationFragment();
                            lockOrientationFragment.dataSource = dataSource;
                            activity.pushFragmentTitled(lockOrientationFragment);

                        } else if (dataSource.getType() == 2) {
                            StartPositionFragment fragment = new StartPositionFragment();
                            fragment.dataSource = dataSource;

                            // The new fragment's task is registered as the listener on the shared
                            // connection before the fragment is pushed.
                            fragment.dataSource.status.setConnectionListener(fragment.task);
                            activity.pushFragmentTitled(fragment);
                        }

                    default:
                        break;
                }
            }
        });

        // Each case greys the text of two sections and clears their backgrounds, which leaves one
        // section styled as current. Steps 0 and 1 keep the first section, step 2 the second, and
        // step 3 the third. The first section has only one sub line, so it needs fewer lookups.
        switch (step) {
            case 0:
            case 1:
                TextView stateThirdProgressTextView = (TextView) rootView.findViewById(R.id.text_third_progress);
                stateThirdProgressTextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView stateThirdSub1TextView = (TextView) rootView.findViewById(R.id.text_third_sub1);
                stateThirdSub1TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView stateThirdSub2TextView = (TextView) rootView.findViewById(R.id.text_third_sub2);
                stateThirdSub2TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView stateThirdSub3TextView = (TextView) rootView.findViewById(R.id.text_third_sub3);
                stateThirdSub3TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView statesecondProgressTextView = (TextView) rootView.findViewById(R.id.text_second_progress);
                statesecondProgressTextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView statesecondSub1TextView = (TextView) rootView.findViewById(R.id.text_second_sub1);
                statesecondSub1TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView statesecondSub2TextView = (TextView) rootView.findViewById(R.id.text_second_sub2);
                statesecondSub2TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView statesecondSub3TextView = (TextView) rootView.findViewById(R.id.text_second_sub3);
                statesecondSub3TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                LinearLayout thirdProgressLinearLayout = (LinearLayout) rootView.findViewById(R.id.layout_third_progress);
                thirdProgressLinearLayout.setBackground(null);

                LinearLayout secondProgressLinearLayout = (LinearLayout) rootView.findViewById(R.id.layout_second_progress);
                secondProgressLinearLayout.setBackground(null);

                break;

            case 2:
                TextView stateFirstProgressTextView = (TextView) rootView.findViewById(R.id.text_first_progress);
                stateFirstProgressTextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView stateFirstSub1TextView = (TextView) rootView.findViewById(R.id.text_first_sub1);
                stateFirstSub1TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView stateThirdProgressTextView2 = (TextView) rootView.findViewById(R.id.text_third_progress);
                stateThirdProgressTextView2.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView stateThirdSub1TextView2 = (TextView) rootView.findViewById(R.id.text_third_sub1);
                stateThirdSub1TextView2.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView stateThirdSub2TextView2 = (TextView) rootView.findViewById(R.id.text_third_sub2);
                stateThirdSub2TextView2.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView stateThirdSub3TextView2 = (TextView) rootView.findViewById(R.id.text_third_sub3);
                stateThirdSub3TextView2.setTextColor(getResources().getColor(R.color.textLightGray));

                // At step 2 only the second section stays highlighted.
                LinearLayout firstProgressLinearLayout2 = (LinearLayout) rootView.findViewById(R.id.layout_first_progress);
                firstProgressLinearLayout2.setBackground(null);

                LinearLayout thirdProgressLinearLayout2 = (LinearLayout) rootView.findViewById(R.id.layout_third_progress);
                thirdProgressLinearLayout2.setBackground(null);

                break;

            case 3:
                TextView stateFirstProgressTextView2 = (TextView) rootView.findViewById(R.id.text_first_progress);
                stateFirstProgressTextView2.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView stateFirstSub1TextView2 = (TextView) rootView.findViewById(R.id.text_first_sub1);
                stateFirstSub1TextView2.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView secondProgressTextView = (TextView) rootView.findViewById(R.id.text_second_progress);
                secondProgressTextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView secondSub1TextView = (TextView) rootView.findViewById(R.id.text_second_sub1);
                secondSub1TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView secondSub2TextView = (TextView) rootView.findViewById(R.id.text_second_sub2);
                secondSub2TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                TextView secondSub3TextView = (TextView) rootView.findViewById(R.id.text_second_sub3);
                secondSub3TextView.setTextColor(getResources().getColor(R.color.textLightGray));

                LinearLayout secondProgressLinearLayout3 = (LinearLayout) rootView.findViewById(R.id.layout_second_progress);
                secondProgressLinearLayout3.setBackground(null);

                LinearLayout firstProgressLinearLayout3 = (LinearLayout) rootView.findViewById(R.id.layout_first_progress);
                firstProgressLinearLayout3.setBackground(null);

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bar is configured only while the app is active. Otherwise only the action bar
        // visibility and the poll below are set.
        if (NinjaLockApp.getInstance().active) {
            switch (step) {
                case 0:
                case 1:
                    //バーの表示
                    activity.setBarLeftImageVisibility(false, 0);
                    activity.setButtonText(R.id.bar_left_button, "NinjaStationに戻る");
                    activity.setBarRightImageVisibility(true, 0);
                    activity.setLeftButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // At steps 0 and 1 the back button cancels the whole activity with
                            // RESULT_CANCELED instead of popping a single screen.
                            activity.setResult(Activity.RESULT_CANCELED);
                            activity.finish();
                        }
                    });
                    break;
                case 2:
                case 3:
                    //バーの表示
                    activity.setBarLeftImageVisibility(false, 0);
                    activity.setButtonText(R.id.bar_left_button, "前の画面に戻る");
                    activity.setBarRightImageVisibility(true, 0);
                    activity.setLeftButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // At steps 2 and 3 the back button returns to the previous fragment on
                            // the stack.
                            activity.popFragment();
                        }
                    });
                    break;
            }
            // The storage permission check runs on every resume, but only in active mode.
            hasStoragePermission();
        }

        activity.setActionBarVisible(true);
        // This call pairs with removeCallbacks in onPause, so the poll runs only between resume
        // and pause.
        nextButton.postDelayed(refreshTask, refreshIntervalMs);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (NinjaLockApp.getInstance().active) {
            // Puts the bar buttons back for the screen that follows this one.
            activity.updateBarButtons();
        }
        nextButton.removeCallbacks(refreshTask);
    }
}
