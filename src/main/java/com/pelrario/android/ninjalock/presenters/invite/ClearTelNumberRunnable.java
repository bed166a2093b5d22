/*
 * Runnable that, when run, empties the phone-number edit text inside the given
 * UserIdInputFragment's tel-number field.
 */
package com.pelrario.android.ninjalock.presenters.invite;

final class ClearTelNumberRunnable
  implements Runnable
{
  final UserIdInputFragment fragment;

  ClearTelNumberRunnable(UserIdInputFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void run()
  {
    this.fragment.telNumberField.telEditText.setText("");
  }
}
