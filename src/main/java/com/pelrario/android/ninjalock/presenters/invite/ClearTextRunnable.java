/*
 * Runnable that, when run, sets the given UserIdInputFragment's plain text field to an empty
 * string.
 */
package com.pelrario.android.ninjalock.presenters.invite;

final class ClearTextRunnable
  implements Runnable
{
  final UserIdInputFragment fragment;

  ClearTextRunnable(UserIdInputFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void run()
  {
    this.fragment.textField.setText("");
  }
}
