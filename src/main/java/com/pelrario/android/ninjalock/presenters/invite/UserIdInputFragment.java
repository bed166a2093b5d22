/*
 * Collects the identifier of the person to invite, in one of three forms chosen by inputType: a
 * phone number, an e-mail address or a Ninja ID. onViewCreated binds the views and hooks one
 * shared text watcher to both inputs, onResume shows the input matching inputType with its icon,
 * title and hint, and every text change re-runs validateInput quietly to enable or disable the
 * next button. Pressing next validates again with error dialogs and pushes either
 * UserInviteInputFragment or SearchResultFragment, handing on dataSource, invitationList and the
 * entered value. The address-book button picks a contact's phone number, which onActivityResult
 * writes into the phone field.
 */
package com.pelrario.android.ninjalock.presenters.invite;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditTextTelNumber;
import com.pelrario.android.ninjalock.util.AppUtils;

public final class UserIdInputFragment
  extends PermissionFragment
{
  /**
   * Package-private so ClearTextRunnable and ClearTelNumberRunnable in this package can reach in
   * and empty these fields.
   */
  ClearableEditText textField;
  ClearableEditTextTelNumber telNumberField;
  /**
   * Must be set before onResume runs; every switch here reads it, and switching on a null enum
   * throws NullPointerException.
   */
  public InputType inputType;
  public AuthRelation invitationList;
  private ImageView iconView;
  private TextView titleView;
  private Button referButton;
  private Button nextButton;

  @Override
  public final String getTitle()
  {
    return "849b4cc024ad94c2";
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_userinvite_input_userid, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle bundle)
  {
    super.onViewCreated(view, bundle);
    this.iconView = ((ImageView)view.findViewById(R.id.image_input_userid));
    this.titleView = ((TextView)view.findViewById(R.id.text_input_userid));
    this.telNumberField = ((ClearableEditTextTelNumber)view.findViewById(R.id.edittext_userid_telnumber));
    this.textField = ((ClearableEditText)view.findViewById(R.id.edittext_userid));
    this.referButton = ((Button)view.findViewById(R.id.button_refer_to_addressbook));
    this.nextButton = ((Button)view.findViewById(R.id.button_next));
    // Inherited PermissionFragment fields, filled here with this layout's next button and top
    // space.
    this.anchorView = this.nextButton;
    this.spacer = ((Space)view.findViewById(R.id.topspace));
    // One watcher serves both inputs and only afterTextChanged acts, so each edit in either field
    // re-checks the input as a whole.
    TextWatcher inputWatcher = new TextWatcher()
    {
      @Override
      public final void afterTextChanged(Editable editable)
      {
        UserIdInputFragment.this.updateNextButton();
      }

      @Override
      public final void beforeTextChanged(CharSequence text, int start, int count, int after)
      {
      }

      @Override
      public final void onTextChanged(CharSequence text, int start, int before, int count)
      {
      }
    };
    // Both fields are watched even though only one is visible; validation always reads whichever
    // field inputType selects, not the one that changed.
    this.telNumberField.telEditText.addTextChangedListener(inputWatcher);
    this.textField.addTextChangedListener(inputWatcher);
    this.referButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        // 1200 is the request code of the phone number picked from the contacts
        UserIdInputFragment.this.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1200);
      }
    });
    this.nextButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        // true makes validateInput open an error dialog when the value is rejected; an empty value
        // returns false before any dialog, so nothing happens at all.
        if (UserIdInputFragment.this.validateInput(true))
        {
          switch (UserIdInputFragment.this.inputType)
          {
          case TelNumber:
          case MailAddress:
          {
            UserInviteInputFragment inviteFragment = new UserInviteInputFragment();
            inviteFragment.dataSource = UserIdInputFragment.this.dataSource;
            inviteFragment.editedAuth = UserIdInputFragment.this.invitationList;
            inviteFragment.inviteType = UserIdInputFragment.this.inputType;
            // A phone number is handed on in the international form produced by the tel field; an
            // e-mail address is handed on exactly as typed.
            if (UserIdInputFragment.this.inputType.equals(InputType.TelNumber))
              inviteFragment.inviteUserId = UserIdInputFragment.this.telNumberField.getInternationalTelNumber();
            else
              inviteFragment.inviteUserId = UserIdInputFragment.this.textField.getText().toString();
            UserIdInputFragment.this.activity.pushFragmentTitled(inviteFragment);
            return;
          }
          // A Ninja ID goes to a search screen instead of straight to the invite screen, with the
          // raw text as the id to look up.
          case NinjaId:
          {
            SearchResultFragment searchFragment = new SearchResultFragment();
            searchFragment.dataSource = UserIdInputFragment.this.dataSource;
            searchFragment.selectedUser = UserIdInputFragment.this.invitationList;
            searchFragment.inviteTarget = UserIdInputFragment.this.inputType;
            searchFragment.ninjaId = UserIdInputFragment.this.textField.getText().toString();
            UserIdInputFragment.this.activity.pushFragmentTitled(searchFragment);
            break;
          }
          // UserIdList has no branch, so pressing next does nothing for it.
          default:
            break;
          }
        }
      }
    });
  }

  @Override
  public final void onActivityCreated(Bundle bundle)
  {
    super.onActivityCreated(bundle);
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    this.activity.setBarLeftImageVisibility(true, 0);
    // Only one input is visible at a time; INVISIBLE keeps the hidden input's space, while GONE
    // removes the address-book button from the layout for the two non-phone types.
    switch (this.inputType)
    {
    case TelNumber:
      this.iconView.setImageResource(R.drawable.input_phone_icon_2x);
      this.titleView.setText(R.string.id_lang_input_telnumber);
      this.textField.setVisibility(View.INVISIBLE);
      this.telNumberField.setVisibility(View.VISIBLE);
      this.telNumberField.telEditText.setHint(R.string.id_lang_telnumber_without_hyphen);
      this.referButton.setVisibility(View.VISIBLE);
      break;
    case MailAddress:
      this.iconView.setImageResource(R.drawable.input_mail_icon_2x);
      this.titleView.setText(R.string.id_lang_input_mailaddress);
      this.textField.setVisibility(View.VISIBLE);
      this.telNumberField.setVisibility(View.INVISIBLE);
      this.textField.setHint(R.string.id_lang_common_mailaddress);
      this.referButton.setVisibility(View.GONE);
      break;
    case NinjaId:
      this.iconView.setImageResource(R.drawable.input_ninjaid_icon_2x);
      this.titleView.setText(R.string.id_lang_input_ninjaid);
      this.textField.setVisibility(View.VISIBLE);
      this.telNumberField.setVisibility(View.INVISIBLE);
      this.textField.setHint(R.string.id_lang_common_ninjaid);
      this.referButton.setVisibility(View.GONE);
      break;
    default:
      break;
    }
    // Re-run here because the watcher only fires on edits; text already present when the screen
    // returns would otherwise leave the button's enabled state out of step.
    updateNextButton();
  }

  /**
   * Quiet check: never shows a dialog, and enables next only when the current value passes
   * validateInput.
   */
  final void updateNextButton()
  {
    this.nextButton.setEnabled(validateInput(false));
  }

  /**
   * Returns whether the value for the current inputType passes its AppUtils check, with showError
   * deciding whether a failure also opens an error dialog. An empty value returns false before any
   * check, so an empty field never produces an error message. For example, with MailAddress and an
   * address that isValidEmail rejects, the result is false and, only when showError is true, the
   * invalid-mail dialog appears.
   */
  final boolean validateInput(boolean showError)
  {
    String input;
    switch (this.inputType)
    {
    case TelNumber:
      // The phone case checks getInternationalTelNumber's result rather than reading the edit text
      // directly.
      input = this.telNumberField.getInternationalTelNumber();
      break;
    case MailAddress:
    case NinjaId:
      input = this.textField.getText().toString();
      break;
    default:
      input = null;
      break;
    }
    if (input.length() == 0)
      return false;
    boolean valid = false;
    switch (this.inputType)
    {
    case TelNumber:
      valid = AppUtils.isPhoneNumberNeedingFormat(input);
      if (showError && !valid)
        this.activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_invalid_telnumber);
      break;
    case MailAddress:
      valid = AppUtils.isValidEmail(input);
      if (showError && !valid)
        this.activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_invalid_mailaddress);
      break;
    case NinjaId:
      valid = AppUtils.isValidPassword(input, false);
      if (showError && !valid)
        this.activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_invalid_ninjaid);
      break;
    default:
      break;
    }
    return valid;
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful pick with request code 1200 and non-null data is handled; cancelled picks
    // and other requests get the base class call alone.
    if ((requestCode == 1200) && (resultCode == Activity.RESULT_OK) && (data != null))
    {
      Cursor cursor = null;
      try
      {
        // The picked URI points at one phone row, so the first row's data1 column, the column
        // behind Phone.NUMBER, holds the number.
        cursor = this.activity.getContentResolver().query(data.getData(), null, null, null, null);
        cursor.moveToFirst();
        String number = cursor.getString(cursor.getColumnIndex("data1"));
        if ((number != null) && (number.length() > 0))
        {
          // The formatted international number is preferred; if formatting yields null or empty,
          // the raw number is stored as a national number instead. A null or empty picked number
          // leaves the field untouched.
          String internationalNumber = AppUtils.formatPhoneNumber(number);
          if ((internationalNumber != null) && (internationalNumber.length() > 0))
          {
            this.telNumberField.setInternationalTelNumber(internationalNumber);
            // This return still runs the finally block, so the cursor is closed on this path too.
            return;
          }
          this.telNumberField.setNationalTelNumber(number);
        }
      }
      catch (Exception e)
      {
        // Any failure while reading the contact, including a null cursor reaching moveToFirst, is
        // dropped and the field keeps its previous value.
        return;
      }
      finally
      {
        // cursor stays null if the query itself threw, so closing is guarded.
        if (cursor != null)
          cursor.close();
      }
    }
  }

  /**
   * Each constant carries a fixed numeric code, 0 to 3 in declaration order; UserIdList has no
   * branch in this fragment's switches.
   */
  public static enum InputType
  {
    TelNumber(0),
    MailAddress(1),
    NinjaId(2),
    UserIdList(3);

    public final int code;

    private InputType(int code)
    {
      this.code = code;
    }
  }
}
