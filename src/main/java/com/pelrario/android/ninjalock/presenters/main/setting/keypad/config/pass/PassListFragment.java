package com.pelrario.android.ninjalock.presenters.main.setting.keypad.config.pass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.data.network.pass.Pass;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pass.edit.PassEditFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pass.input.PinInputFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The keypad's passes of one type, name and code per row. Tapping a row edits that pass; for PIN
 * types the bar's "+" starts the PIN wizard (NFC passes are only listed and edited here, the wizard
 * takes PINs only).
 */
public final class PassListFragment extends PermissionFragment implements AdapterView.OnItemClickListener {
    public Pass.PassType passType;
    public GroupOptions settings;
    List<Pass> passes;
    // The pass the wizard fills in; it is in settings from the "+" tap on.
    Pass newPass;

    private ListView listView;

    @Override
    public final String getTitle() {
        return "515067a217c553c6";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_pass_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listview_keypad_pass);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A wizard left before its PIN was taken leaves no pass behind.
        if (newPass != null && newPass.pinCode.isEmpty()) {
            settings.getPassMap(passType).remove(newPass.passIndex);
        }
        // Cleared either way, so a later resume cannot remove the pass again once the wizard has
        // stored a PIN.
        newPass = null;

        // Rebuilt on every resume, so changes made by the edit screen or the wizard are shown when
        // they return here.
        passes = settings.getPassList(passType);
        List<String> rows = new ArrayList<>();
        for (Pass pass : passes) {
            // NFC rows show the card serial; every other type shows the PIN.
            rows.add(pass.name + "  " + (passType == Pass.PassType.NFC_ID ? pass.nfcSerial : pass.pinCode));
        }
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));

        activity.setBarLeftImageVisibility(true, 0);
        // NFC_ID gets no "+" button and no listener, so no pass of that type can be added here.
        if (passType != Pass.PassType.NFC_ID) {
            activity.setRightImageButtonListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The new pass takes the first free index of its type.
                    Map<Integer, Pass> passMap = settings.getPassMap(passType);
                    newPass = new Pass();
                    newPass.passType = passType;
                    // Counts up from the index a new Pass starts with. If that is 0 and indices 0,
                    // 1 and 3 are taken, the new pass gets 2.
                    while (passMap.containsKey(newPass.passIndex)) {
                        newPass.passIndex++;
                    }
                    // The pass goes into the map before the wizard opens, so the wizard fills in
                    // an entry that settings already holds. onResume removes it if it still has no
                    // PIN.
                    passMap.put(newPass.passIndex, newPass);

                    PinInputFragment fragment = new PinInputFragment();
                    fragment.passStore = settings;
                    fragment.pass = newPass;
                    activity.pushFragmentTitled(fragment);
                }
            });
            activity.setBarRightImageVisibility(true, android.R.anim.fade_in);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The bar's right button belongs to the activity, so its listener is removed here. Without
        // that, a tap on the next screen would still add a pass of this type.
        activity.setBarRightImageVisibility(false, android.R.anim.fade_out);
        activity.setRightImageButtonListener(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PassEditFragment fragment = new PassEditFragment();
        fragment.passStore = settings;
        // passes and the rows were built together in onResume, so position picks the pass shown in
        // the tapped row.
        fragment.pass = passes.get(position);
        activity.pushFragmentTitled(fragment);
    }
}
