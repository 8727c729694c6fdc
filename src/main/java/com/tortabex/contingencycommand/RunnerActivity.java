/*
 * Stand-in for the game runner's activity: it publishes itself as CurrentActivity, creates one of
 * each extension, calls Init() on each, and hands onDestroy() on to each when it is destroyed. The
 * game's script reaches the cc_* functions through extensions.
 */
package com.tortabex.contingencycommand;

import android.app.Activity;
import android.os.Bundle;

public class RunnerActivity extends Activity {
    public static RunnerActivity CurrentActivity;
    public ExtensionBase[] extensions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
        extensions = new ExtensionBase[] {
            new CCAndroidLifecycle(), new CCAndroidUpdater(), new CCCredentialStore(), new CCAndroidPush()
        };
        for (ExtensionBase extension : extensions) extension.Init();
    }

    @Override
    protected void onDestroy() {
        for (ExtensionBase extension : extensions) extension.onDestroy();
        super.onDestroy();
    }
}
