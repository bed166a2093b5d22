/*
 * Tests how invitations made on the server reach the invitee, driving the app under Robolectric.
 * invited has one account invite another to a lock through NinjaLockApi and saves the invitee's
 * login, so the app that each test starts runs as the invitee. notifications reads the text of
 * every posted notification and then cancels them all, so each call sees only what was posted
 * since the one before. The tests check the unread count on the home button, the
 * InformationService check task run by hand, and the paged notice list with its detail screen.
 */
package com.pelrario.android.ninjalock.presenters.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.InformationService;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/** Notices the server makes (invitations) as notifications, the unread count, the list and a notice's detail. */
public class NoticeJobsTest extends AppTest {

    /** a@example.com invites b@example.com to its lock that many times (removing b between); b's login is saved. */
    void invited(int times) {
        signUp("b@example.com", "Passw0rd");
        // This id is read right after the first signUp, so it is b's account; the signUp below
        // replaces the connection, so these two lines must stay in this order.
        int b = app().connection.id;
        signUp("a@example.com", "Passw0rd");
        // The lock belongs to a, the account that signed up last.
        Device lock = NinjaLockApi.createNinjaLock("Door", "NL-1", "00:11:22:33:44:55", 1.1f, "Asia/Tokyo", new Holder(0));
        for (int i = 0; i < times; i++) {
            // The first round has no earlier invitation, so the ternary skips deleteUser and
            // compares 0 with 0. Later rounds remove b so the next invite counts again: times 3
            // makes three invitations and two deletions.
            assertEquals(0, i == 0 ? 0 : NinjaLockApi.deleteUser(b, lock));
            assertEquals(0, NinjaLockApi.inviteUsers(1, "b@example.com", lock, AuthRelation.createDefault(false)));
        }
        // Saved after the invitations, so the app started later by each test logs in as b.
        saveLogin("b@example.com", "Passw0rd");
    }

    /** The texts of the notifications shown, then clears them. */
    static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // Cancelling here keeps later calls from returning old notifications; the empty-list check
        // after the second task run relies on this.
        manager.cancelAll();
        return texts;
    }

    @Test
    public void aNoticeShowsAsANotificationAndItsCountOnTheHomeScreen() throws Exception {
        invited(1);
        Button notices = home().findViewById(R.id.button_notices);
        // The count arrives asynchronously, so the test waits for the label before asserting it.
        await(() -> notices.getText().toString().equals("Notices (1)"));
        assertEquals("Notices (1)", notices.getText().toString());
        assertEquals(Collections.singletonList("User a@example.com invited you to Door"), notifications());
    }

    @Test
    public void theServiceStartedWithTheAppNotifiesEachNoticeOnceAndStopsInStationMode() throws Exception {
        invited(1);
        assertEquals(0, NinjaLockApi.login("b@example.com", "Passw0rd"));
        // The service is built from the intent the app queued when it started, then created and
        // sent a start command with flags 0 and start id 1.
        InformationService service = Robolectric.buildService(InformationService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1).get();
        // checkTask is private; reflection lets the test run one check directly instead of waiting
        // on its timer.
        Field task = InformationService.class.getDeclaredField("checkTask");
        task.setAccessible(true);
        ((TimerTask) task.get(service)).run();
        await(() -> shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
        assertEquals(Collections.singletonList("User a@example.com invited you to Door"), notifications());
        ((TimerTask) task.get(service)).run();
        // The second run must post nothing for a notice it already posted; settle lets pending
        // work finish before the empty list is asserted.
        settle();
        assertEquals(Collections.emptyList(), notifications());
        // With active set, the next check must make the service stop itself, as the following wait
        // and assertion require.
        app().active = true;
        ((TimerTask) task.get(service)).run();
        await(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theListPagesOpensANoticeAndLeavingMarksAllRead() throws Exception {
        // 21 invitations need more than one load: the first load shows 21 rows and reaching the
        // end loads one more, giving 22.
        invited(21);
        Activity activity = home();
        tap(activity.findViewById(R.id.button_notices));
        ListView list = activity.findViewById(R.id.listview_history);
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Other", "Invitation"), Arrays.asList(rows(list).get(0), rows(list).get(2)));
        assertEquals(21, list.getAdapter().getCount());
        // Selecting the last loaded row, index 20, is what asks for the next page.
        list.setSelection(20);
        await(() -> list.getAdapter().getCount() == 22);
        // Reaching the new end, index 21, must not load anything further, so the count stays at
        // 22.
        list.setSelection(21);
        settle();
        assertEquals(22, list.getAdapter().getCount());
        // Clicks the last row through the adapter's own view for position 21.
        list.performItemClick(list.getAdapter().getView(21, null, list), 21, 21);
        settle();
        assertTrue(screen(activity) instanceof EventHistoryDetailPresenter);
        assertEquals("Invitation", texts(screen(activity).getView()).get(0));
        assertEquals("User a@example.com invited you to Door", texts(screen(activity).getView()).get(2));
        // The server's unread count is already 0 while the detail is still open.
        assertEquals(0, NinjaLockApi.getInformationCount());
        // Two backs: first from the detail to the list, then from the list to home.
        activity.onBackPressed();
        activity.onBackPressed();
        settle();
        assertTrue(screen(activity) instanceof HomeFragment);
        // Advances the main looper by 30 seconds so work it has delayed runs before the label is
        // read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Button notices = activity.findViewById(R.id.button_notices);
        await(() -> notices.getText().toString().equals("Notices (0)"));
        assertEquals("Notices (0)", notices.getText().toString());
    }
}
