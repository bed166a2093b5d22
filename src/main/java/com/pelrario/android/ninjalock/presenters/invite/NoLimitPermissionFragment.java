/*
 * Fragment that inflates its no-limit permission layout; every other lifecycle callback here only
 * passes through to PermissionFragment, so any behaviour beyond the inflated view comes from that
 * base class or the layout itself.
 */
package com.pelrario.android.ninjalock.presenters.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

public final class NoLimitPermissionFragment
  extends PermissionFragment
{
  public AuthRelation invitationList;
  public Contact settings;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself; passing true would attach it early and make that later add fail.
    return inflater.inflate(R.layout.fragment_userinvite_input_permission_no_limit, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle bundle)
  {
    super.onViewCreated(view, bundle);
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
  }
}
