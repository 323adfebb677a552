/*
 * Drives the push SDK through its public calls against Robolectric's alarm and notification
 * shadows, and reads the push store back through LocalPushDBHelper. Each test first binds the SDK
 * to its service and waits for the connection. Local pushes are then added and their broadcast
 * alarms fired by hand, and the shown notifications, stored rows and remaining alarms are
 * compared. The remote case registers through a loopback push server and waits for its
 * acknowledgement. The exact-list checks assume the store holds only what the test itself added.
 */
package com.platform.onepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.provider.Settings;

import com.platform.onepush.sdk.OnePushListener;
import com.platform.onepush.sdk.OnePushSDK;
import com.platform.onepush.service.db.LocalPushDBHelper;
import com.platform.onepush.service.db.LocalPushData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import example.Host;
import loopback.LoopbackServer;
import loopback.PushServer;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class OnePushTest {
    /**
     * One singleton for every test; the init call in bind() is what hooks it to each test's
     * Application.
     */
    private final OnePushSDK sdk = OnePushSDK.getInstance();
    /**
     * A minute ahead of now, so every local push added here is due in the future and its alarm
     * stays scheduled until a test fires it by hand.
     */
    private final long time = System.currentTimeMillis() + 60000;
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    /**
     * Set by the listener once the service is bound; bind() polls it with Loop.until, so no test
     * calls the SDK before the connection exists.
     */
    private boolean connected;

    /** The host's part (Host.prepare): binding hands over the real service's binder; broadcasts reach the manifest's receiver. */
    @Before
    public void bind() {
        Host.prepare();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        sdk.init(app, new OnePushListener() {
            public void onServiceConnected() {
                connected = true;
            }

            public void onServiceDisconnected() {
            }
        });
        Loop.until(() -> connected);
    }

    /**
     * Reads the store afresh and renders each row as key@time, e.g. energy@ followed by the
     * trigger time, in the order the query returns, so tests can compare whole lists.
     */
    private List<String> stored() {
        List<String> list = new ArrayList<>();
        for (LocalPushData lpd : new LocalPushDBHelper(app).queryAllData()) {
            list.add(lpd.getKey() + "@" + lpd.getTime());
        }
        return list;
    }

    /** The local pushes' alarms, soonest first (the service's keep-alive alarm starts a service). */
    private List<ShadowAlarmManager.ScheduledAlarm> pushAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation.isBroadcast()) {
                list.add(alarm);
            }
        }
        // ScheduledAlarm's natural order is by trigger time, which gives the soonest-first order
        // that get(0) relies on.
        Collections.sort(list);
        return list;
    }

    private String shownText(int i) {
        // Index i follows the order of getAllNotifications; the tests that use it hold one
        // notification at that point.
        return notifications.getAllNotifications().get(i).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void localPushIsStoredScheduledAndShownOnceWhenItsAlarmFires() {
        // An unknown sound name: the channel check below expects the default notification sound in
        // its place.
        sdk.setNotificationSound("no_such_sound");
        sdk.addLocalPush("energy", "Energy is full", time, 0);
        assertEquals(List.of("energy@" + time), stored());
        ShadowAlarmManager.ScheduledAlarm alarm = pushAlarms().get(0);
        assertEquals(time, alarm.getTriggerAtMs());

        // Firing delivers the alarm's broadcast; Loop.until waits because the notification need
        // not appear before fireAlarm returns.
        alarms.fireAlarm(alarm);
        Loop.until(() -> notifications.size() == 1);
        assertEquals("Energy is full", shownText(0));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()).getSound());
        // Once shown, a push added with 0 as its last argument leaves neither row nor alarm
        // behind.
        assertTrue(stored().isEmpty());
        assertTrue(pushAlarms().isEmpty());
    }

    @Test
    public void hourlyPushIsSetAgainAnHourLaterWhenItFires() {
        // With 32 as the last argument, firing keeps the push: the same key is stored and armed
        // again at time + 3600000, one hour on.
        sdk.addLocalPush("hourly", "Come back", time, 32);
        alarms.fireAlarm(pushAlarms().get(0));
        Loop.until(() -> notifications.size() == 1);
        assertEquals(List.of("hourly@" + (time + 3600000)), stored());
        assertEquals(time + 3600000, pushAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void cancelByKeyAndCancelAllRemovePushesAndAlarms() {
        sdk.addLocalPush("a", "A", time, 0);
        sdk.addLocalPush("b", "B", time + 1, 0);
        sdk.addLocalPush("c", "C", time + 2, 0);
        sdk.clearLocalNotificationByKey("a");
        // Cancelling a removes only its row and alarm, so b, one millisecond later than a, becomes
        // the soonest.
        assertEquals(List.of("b@" + (time + 1), "c@" + (time + 2)), stored());
        assertEquals(time + 1, pushAlarms().get(0).getTriggerAtMs());
        assertEquals(2, pushAlarms().size());

        sdk.clearAllLocalNotification();
        assertTrue(stored().isEmpty());
        assertTrue(pushAlarms().isEmpty());
        // the store's queries closed their cursors
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> e.getMessage().contains("Cursor.close")
                && Arrays.toString(e.getStackTrace()).contains("LocalPushDBHelper")));
    }

    @Test
    public void remoteRegistrationReachesThePushServerAndItsPushIsShownAndAcknowledged() throws Exception {
        LoopbackServer server = LoopbackServer.start();
        server.clear();
        // The push address is the loopback host with its UDP port; the registration itself is
        // expected as a request at PushServer.PATH, polled for below.
        sdk.addRemotePush("testgame", "test", "7", "p1", LoopbackServer.HOST + ":" + LoopbackServer.UDP_PORT);
        Loop.until(() -> !server.received(PushServer.PATH).isEmpty());
        Map<String, String> registration = server.received(PushServer.PATH).get(0).params;
        assertEquals("testgame", registration.get("gn"));
        assertEquals("7", registration.get("serverid"));

        // Sends a push to the uuid the registration carried; the returned id must come back as
        // receivedid in a later request, which acknowledges the delivery.
        String id = PushServer.push(registration.get("uuid"), "Server news");
        Loop.until(() -> notifications.size() == 1);
        assertEquals("Server news", shownText(0));
        Loop.until(() -> server.received(PushServer.PATH).stream().anyMatch(r -> id.equals(r.params.get("receivedid"))));
    }

    @Test
    public void withNotificationsOffTheSettingsAreOpenedOnlyOnce() {
        // With notifications disabled, each addLocalPush could send the user to the app's
        // notification settings; the second call must start no further activity.
        notifications.setNotificationsEnabled(false);
        sdk.addLocalPush("a", "A", time, 0);
        sdk.addLocalPush("b", "B", time, 0);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
