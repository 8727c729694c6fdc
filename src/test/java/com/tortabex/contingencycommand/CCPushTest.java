/*
 * Robolectric tests of the push path use CCAndroidPush, the activity's fourth extension, to store
 * settings and read the token. A CCPushService started directly receives tokens and messages.
 * receive wraps a data map in a RemoteMessage and passes it to onMessageReceived. Outcomes are
 * then read from the shadow NotificationManager and the cc_push preferences that both classes
 * share. The last test calls CCPushPolicy.accepts with a fixed time value to check each acceptance
 * rule alone.
 */
package com.tortabex.contingencycommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CCPushTest {
    private RunnerActivity activity;
    private CCAndroidPush push;
    private CCPushService service;
    private NotificationManager manager;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        push = (CCAndroidPush) activity.extensions[3];
        // The service is created and started here, separately from the activity that builds the
        // extension.
        service = Robolectric.setupService(CCPushService.class);
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Map<String, String> notice(String id, String binding, String expires) {
        Map<String, String> data = new HashMap<>();
        data.put("notice_id", id);
        data.put("binding_id", binding);
        data.put("title", "Fleet ready");
        data.put("body", "Your fleet is back.");
        data.put("expires_at", expires);
        return data;
    }

    private void receive(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage.Builder("test@push").setData(data).build());
    }

    @Test
    public void newTokenIsStoredAndReadByTheGame() {
        assertEquals("", push.cc_push_token());
        service.onNewToken("token-1");
        // A later token replaces the earlier one, and only the latest is read back.
        service.onNewToken("token-2");
        assertEquals("token-2", push.cc_push_token());
    }

    @Test
    public void settingsAreStoredForTheServiceAndBadLabelsAreRefused() throws Exception {
        assertEquals(1, push.cc_push_settings(1, "player_7", "bind-42", "{\"channel\":\"Fleet reminders\"}"), 0);
        // Labels that are not JSON return 0 and leave the first call's owner, binding and enabled
        // flag in place.
        assertEquals(0, push.cc_push_settings(0, "other", "bind-9", "not json"), 0);
        assertEquals("player_7", CCAndroidPush.prefs(activity).getString("owner", ""));
        assertEquals("bind-42", CCAndroidPush.prefs(activity).getString("binding", ""));
        assertTrue(CCAndroidPush.prefs(activity).getBoolean("enabled", false));
        // After the labels are cleared in memory, starting another service is expected to bring
        // back the stored channel label.
        CCAndroidPush.labels = new org.json.JSONObject();
        Robolectric.setupService(CCPushService.class);
        assertEquals("Fleet reminders", CCAndroidPush.labels.getString("channel"));
        receive(notice("7", "bind-42", "4102444800"));
        // The channel, created after the notice arrives, takes its name from the stored labels.
        assertEquals("Fleet reminders", manager.getNotificationChannel("galaxy_reminders").getName());
    }

    @Test
    public void acceptedNoticeIsShownOnceAndRejectedOnesShowNothing() {
        push.cc_push_settings(1, "player_7", "bind-42", "{}");
        // One notice has a binding other than the stored one and another has expires_at 1000. The
        // test expects neither to show anything.
        receive(notice("1001", "bind-99", "4102444800"));
        receive(notice("1002", "bind-42", "1000"));
        assertEquals(0, Shadows.shadowOf(manager).size());
        receive(notice("1001", "bind-42", "4102444800"));
        // The same notice id arriving twice still yields one notification, tagged cc_push_<id>
        // with id 0.
        receive(notice("1001", "bind-42", "4102444800"));
        assertEquals(1, Shadows.shadowOf(manager).size());
        Notification shown = Shadows.shadowOf(manager).getNotification("cc_push_1001", 0);
        assertEquals("galaxy_reminders", shown.getChannelId());
        assertEquals("Fleet ready", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap intent targets RunnerActivity.
        assertEquals(RunnerActivity.class.getName(),
            Shadows.shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Seen ids are kept with a bar on each side, so |1001| cannot match a longer id containing
        // those digits.
        assertEquals("|1001|", CCAndroidPush.prefs(activity).getString("seen", ""));
        // Storing settings with enabled 0 stops further notices from showing.
        push.cc_push_settings(0, "player_7", "bind-42", "{}");
        receive(notice("1003", "bind-42", "4102444800"));
        assertNull(Shadows.shadowOf(manager).getNotification("cc_push_1003", 0));
    }

    @Test
    public void seenListKeepsOnlyItsNewestTail() {
        push.cc_push_settings(1, "player_7", "bind-42", "{}");
        StringBuilder seen = new StringBuilder();
        // Each entry such as |100000| is eight characters, so this stops at 256 entries, exactly
        // 2048 characters.
        for (int id = 100000; seen.length() < 2048; id++) seen.append('|').append(id).append('|');
        CCAndroidPush.prefs(activity).edit().putString("seen", seen.toString()).commit();
        receive(notice("42", "bind-42", "4102444800"));
        String kept = CCAndroidPush.prefs(activity).getString("seen", "");
        // After |42| is added, exactly 1536 characters remain: the newest entry is kept and the
        // oldest is dropped.
        assertEquals(1536, kept.length());
        assertTrue(kept.endsWith("|42|"));
        assertFalse(kept.contains("|100000|"));
    }

    @Test
    public void optionsExistForBothPackagesAndNoOther() {
        // Each of the two packages gets its own options with distinct application IDs, and any
        // other package throws IllegalArgumentException.
        assertNotNull(CCPushConfig.options("com.tortabex.contingencycommand"));
        assertNotEquals(CCPushConfig.options("com.tortabex.contingencycommand").getApplicationId(),
            CCPushConfig.options("com.tortabex.contingencycommandtest").getApplicationId());
        assertThrows(IllegalArgumentException.class, () -> CCPushConfig.options("com.example.other"));
    }

    @Test
    public void policyRefusesEachBrokenRule() {
        Map<String, String> good = notice("12", "b", "101");
        // The baseline passes even though seen holds |123|, since only |12| would match. Each
        // later call breaks one input: the first flag, the second flag, an empty owner, an empty
        // binding, id 12 already seen, and time equal to the expiry. Further calls use a
        // non-numeric expiry, a non-digit id, a 21-digit id, a 2501-character body and a
        // 201-character title.
        assertTrue(CCPushPolicy.accepts(true, true, "o", "b", "|123|", good, 100));
        assertFalse(CCPushPolicy.accepts(false, true, "o", "b", "", good, 100));
        assertFalse(CCPushPolicy.accepts(true, false, "o", "b", "", good, 100));
        assertFalse(CCPushPolicy.accepts(true, true, "", "b", "", good, 100));
        assertFalse(CCPushPolicy.accepts(true, true, "o", "", "", notice("12", "", "101"), 100));
        assertFalse(CCPushPolicy.accepts(true, true, "o", "b", "|12|", good, 100));
        // Expiry 101 is accepted at time 100 but refused at 101, so it must lie strictly after the
        // given time.
        assertFalse(CCPushPolicy.accepts(true, true, "o", "b", "", good, 101));
        assertFalse(CCPushPolicy.accepts(true, true, "o", "b", "", notice("12", "b", "soon"), 100));
        assertFalse(CCPushPolicy.accepts(true, true, "o", "b", "", notice("1a", "b", "101"), 100));
        assertFalse(CCPushPolicy.accepts(true, true, "o", "b", "", notice("123456789012345678901", "b", "101"), 100));
        Map<String, String> longBody = notice("12", "b", "101");
        longBody.put("body", "x".repeat(2501));
        assertFalse(CCPushPolicy.accepts(true, true, "o", "b", "", longBody, 100));
        Map<String, String> longTitle = notice("12", "b", "101");
        longTitle.put("title", "x".repeat(201));
        assertFalse(CCPushPolicy.accepts(true, true, "o", "b", "", longTitle, 100));
    }
}
