package com.pelrario.android.ninjalock.presenters.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.Test;

/** Issue 14: inviting users to a lock from its user list, and editing them there. */
public class UserJobsTest extends AppTest {
    Device lock;

    /** The owner's account with one lock, a second account, and the owner's login saved; returns the lock's user list. */
    Activity userList() throws Exception {
        signUp("guest@example.com", "Passw0rd");
        NinjaLockApi.logout();
        signUp("owner@example.com", "Passw0rd");
        lock = NinjaLockApi.createNinjaLock("Front door", "NL-Front", "00:11:22:33:44:55", 1.1f, "Asia/Tokyo", new Holder(0));
        saveLogin("owner@example.com", "Passw0rd");
        Activity activity = home();
        ListView homeList = activity.findViewById(R.id.listview_home);
        shadowOf(homeList).performItemClick(0);
        settle();
        System.out.println("SCREEN " + screen(activity) + " " + texts(activity.getWindow().getDecorView()));
        tap(activity.findViewById(R.id.button_ninjalock_userlist));
        settle();
        System.out.println("SCREEN " + screen(activity) + " " + texts(activity.getWindow().getDecorView()));
        return activity;
    }

    @Test
    public void invitesByMailAddress() throws Exception {
        Activity activity = userList();
        tap(activity.findViewById(R.id.bar_right_image_button));
        System.out.println("DIALOG " + dialogText());
        shadowOf(dialog().getListView()).performItemClick(1);
        settle();
        System.out.println("SCREEN " + screen(activity) + " " + texts(activity.getWindow().getDecorView()));
    }
}
