/*
 * Collects the permission settings for a new user invitation and sends it. An owner/guest spinner
 * sits above three limit tabs: no limit, date period and per weekday. Each tab swaps a child
 * fragment into the limit container and hands it the shared editedAuth, which that child edits in
 * place. When Next is pressed, buildAuthFromInput assembles a fresh AuthRelation from the spinner
 * and the active child, and NinjaLockApi.inviteUsers sends it. The result either opens a success
 * dialog that navigates away or shows an error message.
 */
package com.pelrario.android.ninjalock.presenters.invite;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.android.ninjalock.NinjaLockApp;

/**
 *
 * 초대설정 입력페이지
 *
 */
public final class UserInviteInputFragment extends PermissionFragment {

  /**
   * Passed to each limit child fragment as its invite or settings target; this class reads it for
   * nothing else.
   */
  public Contact inviteTarget;
  /**
   * The auth the child fragments edit in place. onResume uses it to restore the spinner and the
   * tab, and the Next handler replaces it with the built result. If it is still null at
   * onViewCreated, a default non-owner auth is created.
   */
  public AuthRelation editedAuth;

  /**
   * Its code is sent with the invitation. UserIdList gets a single OK dialog after success; every
   * other type gets the invite-more or end choice.
   */
  public UserIdInputFragment.InputType inviteType;
  /**
   * Sent unchanged as the invitee identifier; this class never inspects it.
   */
  public String inviteUserId;


  /*
  * 상단 빈 space 뷰의 표시 여부를 조절합니다.
  * true 이면 숨깁니다.
  */
  public void setTopSpaceHidden(boolean hidden) {

    // spacer is assigned in onViewCreated, so this must not run before the view has been created.
    this.spacer.setVisibility(hidden ? View.GONE : View.VISIBLE);
  }

  /**
   * Position 0 means owner and position 1 means guest, following the order the adapter is filled;
   * the tab handlers, onResume and buildAuthFromInput all rely on index 0 being owner.
   */
  Spinner authLevelSpinner;
  ViewGroup noLimitButton;
  ViewGroup limitPeriodButton;
  ViewGroup limitWeekdayButton;

  private TextView noLimitTextView;
  private TextView limitPeriodTextView;
  private TextView limitWeekdayTextView;

  private View noLimitUnderbar;
  private View limitPeriodUnderbar;
  private View limitWeekdayUnderbar;

  /**
   * Compared by reference in selectLimitButton and buildAuthFromInput, so it must hold one of the
   * three button fields.
   */
  private ViewGroup selectedLimitButton;
  /**
   * The child currently in the container. buildAuthFromInput casts it according to
   * selectedLimitButton, so both are always reassigned together.
   */
  private Fragment limitFragment;

  private Button nextButton;

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_userinvite_input_permission, container, false);
  }

  @Override
  public final void onViewCreated(final View view, final Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    this.authLevelSpinner = (Spinner) view.findViewById(R.id.auth_level_spinner);

    this.noLimitButton = (ViewGroup) view.findViewById(R.id.no_limit_button);
    this.noLimitTextView = (TextView) view.findViewById(R.id.no_limit_button_textview);
    this.noLimitUnderbar = view.findViewById(R.id.no_limit_button_underbar);

    this.limitPeriodButton = (ViewGroup) view.findViewById(R.id.limit_period_button);
    this.limitPeriodTextView = (TextView) view.findViewById(R.id.limit_period_button_textview);
    this.limitPeriodUnderbar = view.findViewById(R.id.limit_period_button_underbar);

    this.limitWeekdayButton = (ViewGroup) view.findViewById(R.id.limit_weekday_button);
    this.limitWeekdayTextView = (TextView) view.findViewById(R.id.limit_weekday_button_textview);
    this.limitWeekdayUnderbar = view.findViewById(R.id.limit_weekday_button_underbar);

    this.nextButton = (Button)view.findViewById(R.id.button_next);

    anchorView = nextButton;

    // 상단 여백용 빈 space.
    spacer = (Space)view.findViewById(R.id.topspace);

    // The order of the add calls defines the index meaning; reordering or inserting items would
    // break every index-0-is-owner check.
    final ArrayAdapter<String> ad = new ArrayAdapter<String>(this.activity, R.layout.spinner_dropdown_item_center);
    ad.add(getString(R.string.id_lang_common_owner));
    ad.add(getString(R.string.id_lang_common_guest));

    this.authLevelSpinner.setAdapter(ad);
    this.authLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Child 0 is the view showing the current selection, and it is restyled on every selection
        // so it stays centered in the button color.
        TextView tv = (TextView) parent.getChildAt(0);
        tv.setTextColor(ContextCompat.getColor(activity, R.color.button_text_color));
        tv.setGravity(Gravity.CENTER);

        // 1st item: owner
        if (position == 0) {

          // Choosing owner grants every right and forces the no-limit tab, because the limit tabs
          // are ignored for owners.
          editedAuth.setAllEnabled(true);
          selectLimitButton(noLimitButton);
        } else if (position == 1) { // 2nd item: guest

          // Choosing guest clears every right but leaves whichever tab is currently active.
          editedAuth.setAllEnabled(false);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // init button event listeners
    this.noLimitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        selectLimitButton(noLimitButton);
      }
    });

    this.limitPeriodButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // With owner selected the tap is ignored, so the no-limit tab stays active.
        if (authLevelSpinner.getSelectedItemPosition() == 0) { // owner 에서는 제한 버튼이 동작하지 않는다.

          return;
        }

        selectLimitButton(limitPeriodButton);
      }
    });

    this.limitWeekdayButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (authLevelSpinner.getSelectedItemPosition() == 0) { // owner 에서는 제한 버튼이 동작하지 않는다.

          return;
        }

        selectLimitButton(limitWeekdayButton);
      }
    });

    // init inputs
    // A new invitation starts as a default non-owner auth unless one was passed in.
    if (this.editedAuth == null) {

      this.editedAuth = AuthRelation.createDefault(false);
    }
    // Runs only after editedAuth is guaranteed non-null, because the no-limit child receives it as
    // its invitationList.
    this.selectLimitButton(this.noLimitButton);

    // next button event listener
    this.nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // try update auth from view
        AuthRelation updatedAuth = buildAuthFromInput();

        // A null result means the active child did not match the tab or reading it threw; the
        // press is then dropped without sending anything.
        if (updatedAuth != null) {

          editedAuth = updatedAuth;
        } else {

          return;
        }

        // send invitation
        int ret = NinjaLockApi.inviteUsers(inviteType.code, inviteUserId, dataSource, editedAuth);

        // ret is 0 on success, and any other value is treated as an error code.
        int errMessageId = 0;

        if (ret == 0) { // success

          if (inviteType == UserIdInputFragment.InputType.UserIdList) {

            activity.showDialogRes(R.string.id_lang_invite_message_title, R.string.id_lang_invite_message, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                // Dismissing the dialog pops the stack back to the named screen.
                activity.popToName("80ec6a4c3c9bf9d9");
              }
            }, false);

          } else {

            // The positive choice goes back to the user id input screen for another invitation;
            // the second choice ends the flow.
            activity.showConfirmDialogRes(R.string.id_lang_invite_message_title, R.string.id_lang_invite_message, R.string.id_lang_invite_more, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // user id 입력 화면으로 전환
                Fragment fragment = activity.findFragmentByName("849b4cc024ad94c2");
                // The named fragment may not be found; the pop below still runs either way.
                if(fragment != null) {
                  UserIdInputFragment userInputFragment = (UserIdInputFragment) fragment;

                  // 데이터소스, 입력타입, 권한 정보 전달
                  userInputFragment.dataSource = dataSource;
                  userInputFragment.inputType = inviteType;
                  // The same editedAuth is handed over, so the next invitation starts from the
                  // permissions just sent.
                  userInputFragment.invitationList = editedAuth; // AuthRelation

                  // 입력 필드 reset
                  userInputFragment.telNumberField.post(new ClearTelNumberRunnable(userInputFragment));
                  // Clearing is posted to each field's UI queue, so it runs after this dialog
                  // callback returns rather than inside it.
                  userInputFragment.textField.post(new ClearTextRunnable(userInputFragment));
                }
                activity.popToName("849b4cc024ad94c2");
              }
            }, true, R.string.id_lang_common_end, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Only when the app is active and lastResult is Step.FOUR does it pop to root;
                // every other case returns to the same named screen.
                if(NinjaLockApp.getInstance().active == false) {
                  activity.popToName("80ec6a4c3c9bf9d9");
                } else {
                  if (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.FOUR) {
                    activity.popToRootIfNeeded();
                  } else {
                    activity.popToName("80ec6a4c3c9bf9d9");
                  }
                }
              }
            });
          }
        } else { // failed


          // Only this code gets its own message. Any other nonzero code shows the generic error
          // followed by the number, e.g. a return of 42 shows the error text with " (42)".
          if (ret == 10000101) { // already invited
            errMessageId = R.string.id_lang_error_already_invited_user;
          }

          if (errMessageId != 0) {

            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_already_invited_user);
          } else {

            activity.showMessageDialog(getString(R.string.id_lang_common_error), getString(R.string.id_lang_common_error) + " (" + ret + ")");
          }
        }
      }
    });
  }

  @Override
  public final void onActivityCreated(final Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public final void onResume() {
    super.onResume();

    activity.setActionBarVisible(true);

    // refresh ui
    // 1) init auth level spinner
    int authLevelIndex = this.editedAuth.isAllEnabled() ? 0 : 1;
    // Restores the level from editedAuth: all rights enabled shows owner, anything else shows
    // guest.
    this.authLevelSpinner.setSelection(authLevelIndex);

    // 2) select default limit menu button
    AuthRelation.LimitType limitType = this.editedAuth.getLimitType();
    // selectLimitButton returns early for the tab already active. So on a plain resume the
    // existing child and its edits survive, and the child is only replaced when the stored limit
    // type differs.
    switch (limitType) {

      case NO_LIMIT:

        this.selectLimitButton(this.noLimitButton);
        break;
      case LIMIT_PERIOD:

        this.selectLimitButton(this.limitPeriodButton);
        break;
      case LIMIT_PER_WEEKDAY:

        this.selectLimitButton(this.limitWeekdayButton);
        break;
    }
  }

  // customize auth info from input
  final AuthRelation buildAuthFromInput() {

    try {

      // The spinner at press time decides owner or guest, not the state of editedAuth.
      int selectedAuthLevelIndex = this.authLevelSpinner.getSelectedItemPosition();

      // Starts from a fresh default instead of editedAuth, so only the fields copied below carry
      // over; a no-limit invite takes nothing else from editedAuth.
      AuthRelation builtAuth = AuthRelation.createDefault(selectedAuthLevelIndex == 0);

      // 1) step: limit fragment
      if (this.selectedLimitButton == this.limitPeriodButton) { // limit period

        // Returning null makes the Next handler ignore the press.
        if (!(this.limitFragment instanceof LimitPeriodFragment)) return null;

        LimitPeriodFragment limitPeriodFragment = (LimitPeriodFragment) this.limitFragment;

        builtAuth.limitPeriod = true;
        // The period child was given editedAuth as its permissionLimit, so these are the dates it
        // has written into that shared object.
        builtAuth.limitDateFrom = limitPeriodFragment.permissionLimit.limitDateFrom;
        builtAuth.limitDateTo = limitPeriodFragment.permissionLimit.limitDateTo;
      }

      if (this.selectedLimitButton == this.limitWeekdayButton) { // limit weekday

        if (!(this.limitFragment instanceof LimitWeekdayFragment)) return null;

        // Set before the radio buttons are checked, so it stays true even when neither is checked
        // and src remains null.
        builtAuth.additionalAuthPeriodEnabled = true;

        LimitWeekdayFragment weekdayFragment = (LimitWeekdayFragment) this.limitFragment;

        AuthRelation src = null;

        if (weekdayFragment.onceRadioButton.isChecked()) {

          // customize limit date range
          ((LimitWeekdayOnceFragment)weekdayFragment.onceFragment).saveTimeRange();

          // saveTimeRange runs before onceLimit is read, so the copy reflects the range just
          // saved.
          src = weekdayFragment.onceLimit;
        } else if (weekdayFragment.perdayRadioButton.isChecked()) {

          src = weekdayFragment.perdayLimit;
        }

        if (src != null) {

          // Assigns the reference, so builtAuth and the child's limit object share the same
          // periods.
          builtAuth.additionalAuthPeriods = src.additionalAuthPeriods;
        }
      }

      return builtAuth;
    } catch (Exception ex) {

      // Any exception resets Guard and returns null, which makes the Next press a no-op.
      Guard.reset();

      return null;
    }
  }


  private void showLimitFragment(final Fragment fragment) {

    // getView() is the root of this fragment's view; without the container, nothing is swapped in.
    View v = getView().findViewById(R.id.limit_period_container);

    // The transaction replaces whatever child was in the container. commit is asynchronous, so the
    // new child's views appear later, after limitFragment has already been reassigned.
    if (v != null) {

      FragmentTransaction ft = getChildFragmentManager().beginTransaction();
      ft.replace(R.id.limit_period_container, fragment);
      ft.commit();
    }
  }

  // 기본설정 버튼 선택
  final void selectLimitButton(ViewGroup button) {

    // if no change
    if (this.selectedLimitButton == button) return;

    // Reaching here means the tab really changed, because reselecting the active tab returned
    // above without rebuilding its child.
    this.selectedLimitButton = button;

    // reset ui
    int textWhiteColor = ContextCompat.getColor(this.activity, R.color.textWhite);
    int textWhiteUnselectedColor = ContextCompat.getColor(this.activity, R.color.textWhiteUnselected);

    // select button
    if (button.getId() == R.id.no_limit_button) {

      // The chosen tab's text and underbar get textWhite and the other two get the unselected
      // color; each branch repeats this pattern for its own tab.
      this.noLimitTextView.setTextColor(textWhiteColor);
      this.noLimitUnderbar.setBackgroundColor(textWhiteColor);

      this.limitPeriodTextView.setTextColor(textWhiteUnselectedColor);
      this.limitPeriodUnderbar.setBackgroundColor(textWhiteUnselectedColor);

      this.limitWeekdayTextView.setTextColor(textWhiteUnselectedColor);
      this.limitWeekdayUnderbar.setBackgroundColor(textWhiteUnselectedColor);

      // show fragment
      NoLimitPermissionFragment noLimitFragment = new NoLimitPermissionFragment();
      // A new child is built on every tab change, so edits made in a previously shown child
      // survive only through the shared editedAuth.
      noLimitFragment.dataSource = dataSource;
      noLimitFragment.settings = this.inviteTarget;
      noLimitFragment.invitationList = this.editedAuth;

      this.showLimitFragment(noLimitFragment);

      this.limitFragment = noLimitFragment;

      // layout 정렬
      this.setTopSpaceHidden(false);
    } else if (button.getId() == R.id.limit_period_button) {

      this.noLimitTextView.setTextColor(textWhiteUnselectedColor);
      this.noLimitUnderbar.setBackgroundColor(textWhiteUnselectedColor);

      this.limitPeriodTextView.setTextColor(textWhiteColor);
      this.limitPeriodUnderbar.setBackgroundColor(textWhiteColor);

      this.limitWeekdayTextView.setTextColor(textWhiteUnselectedColor);
      this.limitWeekdayUnderbar.setBackgroundColor(textWhiteUnselectedColor);

      LimitPeriodFragment fragment = new LimitPeriodFragment();
      fragment.dataSource = this.dataSource;
      fragment.invite = this.inviteTarget;
      fragment.permissionLimit = this.editedAuth;

      this.showLimitFragment(fragment);

      this.limitFragment = fragment;

      // layout 정렬
      this.setTopSpaceHidden(false);
    } else if (button.getId() == R.id.limit_weekday_button) {

      this.noLimitTextView.setTextColor(textWhiteUnselectedColor);
      this.noLimitUnderbar.setBackgroundColor(textWhiteUnselectedColor);

      this.limitPeriodTextView.setTextColor(textWhiteUnselectedColor);
      this.limitPeriodUnderbar.setBackgroundColor(textWhiteUnselectedColor);

      this.limitWeekdayTextView.setTextColor(textWhiteColor);
      this.limitWeekdayUnderbar.setBackgroundColor(textWhiteColor);

      final LimitWeekdayFragment fragment = new LimitWeekdayFragment();
      fragment.dataSource = this.dataSource;
      fragment.invite = this.inviteTarget;
      fragment.permissionLimit = this.editedAuth;
      // The weekday child also receives this fragment. Unlike the other branches, this one leaves
      // the top spacer in whatever state it had.
      fragment.currentFragment = this;

      this.showLimitFragment(fragment);

      this.limitFragment = fragment;
    }
  }

}
