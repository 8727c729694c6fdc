/*
 * Runs RunnerActivity through Robolectric's lifecycle and checks what its extensions do after
 * setup, on close and after destroy.
 */
package com.tortabex.contingencycommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RunnerActivityTest {
    @Test
    public void startCreatesAndInitsEachExtensionAndDestroyReleasesTheCredentialLock() {
        ActivityController<RunnerActivity> app = Robolectric.buildActivity(RunnerActivity.class).setup();
        assertSame(app.get(), RunnerActivity.CurrentActivity);
        assertEquals(4, app.get().extensions.length);
        // CCAndroidPush.Init started Firebase with the options of the running package.
        assertEquals(CCPushConfig.options(app.get().getPackageName()).getApplicationId(),
            FirebaseApp.getInstance().getOptions().getApplicationId());
        CCCredentialStore store = (CCCredentialStore) app.get().extensions[2];
        // The results are doubles compared with a delta of 0, so they must match exactly; the
        // activity's own store takes the lock for alice and gets 1.
        assertEquals(1, store.cc_android_lock(1, "alice", 0), 0);
        // A second, separate store gets -4 while the first still holds it, so the lock is shared
        // across instances rather than kept per object.
        assertEquals(-4, new CCCredentialStore().cc_android_lock(1, "alice", 0), 0);
        app.pause().stop().destroy();
        // Destroying the activity frees the lock, so a new store can take it again.
        assertEquals(1, new CCCredentialStore().cc_android_lock(1, "alice", 0), 0);
    }

    @Test
    public void closeFinishesOnceAndRefusesWithoutALiveActivity() {
        ActivityController<RunnerActivity> app = Robolectric.buildActivity(RunnerActivity.class).setup();
        CCAndroidLifecycle lifecycle = (CCAndroidLifecycle) app.get().extensions[0];
        assertFalse(app.get().isFinishing());
        assertEquals(1, lifecycle.cc_android_close(), 0);
        assertTrue(app.get().isFinishing());
        // A second close while the activity is already finishing still reports 1.
        assertEquals(1, lifecycle.cc_android_close(), 0);
        app.pause().stop().destroy();
        // Once the activity is destroyed, a fresh lifecycle object returns 0.
        assertEquals(0, new CCAndroidLifecycle().cc_android_close(), 0);
    }
}
