/*
 * Robolectric tests drive CCAndroidUpdater, the running activity's second extension, against a
 * local feed and check CCUpdateProvider's content URI. Each test calls cc_update_action with a
 * newline-separated list of dialog words. settle then joins the updater's CC- threads and idles
 * the main looper, so the dialogs those threads posted exist before the assertions run. Failure
 * text carries a bracketed stage/reason line only on the test build, so expectations branch on
 * testBuild.
 */
package com.tortabex.contingencycommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class CCAndroidUpdaterTest {
    /**
     * Thirteen lines. The word-count test shows that twelve or fourteen lines are refused with 0.
     */
    private static final String WORDS = "Update\nVersion\nDownload\nLater\nDownloading\nUp to date\nUpdate failed\nOK\nReady\nInstall\nAllow\nCompatibility\nDownload now?";
    private File feed;
    private RunnerActivity activity;
    private CCAndroidUpdater updater;

    @Before
    public void start() throws Exception {
        // FeedServer.start returns the folder it serves, so writing Latest.txt and Latest.sig
        // there sets what a feed check finds.
        feed = FeedServer.start(new File("target/feed"));
        activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        // Index 1 follows the order in which RunnerActivity creates its extensions.
        updater = (CCAndroidUpdater) activity.extensions[1];
    }

    private boolean testBuild() {
        // The test build is recognised only by this package name, and that changes the expected
        // results in several tests.
        return activity.getPackageName().equals("com.tortabex.contingencycommandtest");
    }

    /** Waits for the updater's threads, shows what they posted, and returns the newest dialog's text. */
    private String settle() throws Exception {
        // Joining each live thread whose name starts with CC- waits for the updater's background
        // work to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("CC-")) thread.join();
        // Idling the main looper runs what those threads posted, such as showing a dialog.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // This returns null when no dialog has been shown, which the no-update test relies on.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
            : String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void write(File folder, String name, String text) throws Exception {
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void feedCheckFetchesBothFilesAndEndsOnTheSignature() throws Exception {
        write(feed, "Latest.txt", "Schema=1\n");
        // With the signature file absent, the check accepted by action 1 fails on the HTTP 404. A
        // second call with action 0 while that check runs returns 0.
        new File(feed, "Latest.sig").delete();
        assertEquals(1, updater.cc_update_action(1, WORDS), 0);
        assertEquals(0, updater.cc_update_action(0, WORDS), 0);
        assertEquals("Update failed" + (testBuild() ? "\n[feed-check/http-404]" : ""), settle());
        // Once a signature exists, the check gets past fetching and fails on the signature itself,
        // leaving state 6 and progress 0.
        write(feed, "Latest.sig", "c2lnbmF0dXJl");
        assertEquals(1, updater.cc_update_action(1, WORDS), 0);
        assertEquals("Update failed" + (testBuild() ? "\n[feed-check/signature]" : ""), settle());
        assertEquals(6, updater.cc_update_state(), 0);
        assertEquals(0, updater.cc_update_progress(), 0);
    }

    @Test
    public void fixtureCheckRunsOnlyOnTheTestBuild() throws Exception {
        File fixture = new File(activity.getExternalFilesDir(null), "updater-test");
        write(fixture, "Latest.txt", "Schema=1\n");
        write(fixture, "Latest.sig", "c2lnbmF0dXJl");
        // Action 3 reads the feed from updater-test under the external files folder. Other builds
        // refuse it with 0, show no dialog and keep state 0.
        assertEquals(testBuild() ? 1 : 0, updater.cc_update_action(3, WORDS), 0);
        assertEquals(testBuild() ? "Update failed\n[fixture-check/signature]" : null, settle());
        assertEquals(testBuild() ? 6 : 0, updater.cc_update_state(), 0);
    }

    @Test
    public void wrongWordCountIsRefusedAndReopeningShowsNothingWithoutAnUpdate() throws Exception {
        // Dropping the last word gives twelve lines and adding one gives fourteen; both calls
        // return 0.
        assertEquals(0, updater.cc_update_action(1, WORDS.substring(0, WORDS.lastIndexOf('\n'))), 0);
        assertEquals(0, updater.cc_update_action(1, WORDS + "\nextra"), 0);
        // Action 2 is accepted, but with no update found it shows no dialog and leaves state 0.
        assertEquals(1, updater.cc_update_action(2, WORDS), 0);
        assertNull(settle());
        assertEquals(0, updater.cc_update_state(), 0);
    }

    @Test
    public void initLogsTheArchiveSelfTestOnTheTestBuild() throws Exception {
        // Init ran during activity setup, so settle first waits for anything it started before the
        // log is read.
        settle();
        boolean logged = ShadowLog.getLogsForTag("CCUpdater").stream().anyMatch(item -> item.msg.startsWith("archive-signers/"));
        assertEquals(testBuild(), logged);
    }

    @Test
    public void providerServesTheDownloadedUpdate() throws Exception {
        // The file goes where the provider looks: apk-updates/update-7.apk in the no-backup
        // folder.
        write(new File(activity.getNoBackupFilesDir(), "apk-updates"), "update-7.apk", "apk-bytes");
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/apk/7");
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(uri));
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("apk-bytes", new String(input.readAllBytes(), StandardCharsets.US_ASCII));
        }
        // An extra path segment is refused by the pattern check, while apk/8 passes the check but
        // has no file.
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(Uri.parse(uri + "/x")));
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(Uri.parse("content://" + activity.getPackageName() + ".updates/apk/8")));
    }
}
