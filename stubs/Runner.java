/*
 * Stand-in for the game's script, which is not in this repository. It launches RunnerActivity under
 * Robolectric, as the package that the class path's test_config.properties names, and plays a calls
 * file: each line is a function name and its arguments, invoked on the extension that has it (an
 * argument is a double where the function takes one, else a string; "..." holds spaces, and \n or
 * \" inside it). "push-token T" hands CCPushService a new token and "push-message key=value ..." a
 * message with those data fields, as the push service would. An argument $f stands for the last
 * result of function f. After each line it waits for the background work to end, then prints the
 * result and each new dialog, notification and CC log line. It starts the update feed stand-in on
 * stubs/feed and copies those files into the test build's fixture folder. Start it with stubs/run.
 */
package stubs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;
import com.tortabex.contingencycommand.CCPushService;
import com.tortabex.contingencycommand.ExtensionBase;
import com.tortabex.contingencycommand.RunnerActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Runner {
    private final List<Object> printed = new ArrayList<>();
    private final Map<String, Object> results = new HashMap<>();
    private int logs = 0;

    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result result = new JUnitCore().run(Runner.class);
        for (Failure failure : result.getFailures()) System.out.println("runner failed: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        AndroidKeyStoreProvider.install();
        ActivityController<RunnerActivity> app = Robolectric.buildActivity(RunnerActivity.class).setup();
        System.out.println("started " + app.get().getPackageName());
        // The feed serves stubs/feed; the test build's fixture check reads the same files.
        File feed = FeedServer.start(new File("stubs/feed"));
        File fixture = new File(app.get().getExternalFilesDir(null), "updater-test");
        fixture.mkdirs();
        for (File file : feed.listFiles()) Files.copy(file.toPath(), new File(fixture, file.getName()).toPath());
        CCPushService push = Robolectric.setupService(CCPushService.class);
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            List<String> words = split(line);
            if (words.isEmpty() || words.get(0).startsWith("#")) continue;
            String name = words.get(0);
            List<String> arguments = words.subList(1, words.size());
            if (name.equals("push-token")) {
                push.onNewToken(arguments.get(0));
                System.out.println(line + " -> handed to CCPushService");
            } else if (name.equals("push-message")) {
                Map<String, String> data = new HashMap<>();
                for (String field : arguments) data.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
                push.onMessageReceived(new RemoteMessage.Builder("runner@push").setData(data).build());
                System.out.println(line + " -> handed to CCPushService");
            } else {
                for (int i = 0; i < arguments.size(); i++) {
                    if (arguments.get(i).startsWith("$")) arguments.set(i, String.valueOf(results.get(arguments.get(i).substring(1))));
                }
                Object result = call(app.get(), name, arguments);
                results.put(name, result);
                System.out.println(line + " -> " + (result instanceof String ? '"' + ((String) result).replace("\n", "\\n") + '"' : result));
            }
            settle();
        }
        app.pause().stop().destroy();
        System.out.println("destroyed");
    }

    private static Object call(RunnerActivity activity, String name, List<String> arguments) throws Exception {
        for (ExtensionBase extension : activity.extensions) {
            for (Method method : extension.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != arguments.size()) continue;
                Object[] values = new Object[arguments.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = method.getParameterTypes()[i] == double.class ? (Object) Double.parseDouble(arguments.get(i)) : arguments.get(i);
                }
                return method.invoke(extension, values);
            }
        }
        return "no function " + name + " with " + arguments.size() + " arguments";
    }

    /** Waits for the extensions' background threads, runs what they posted, then prints what appeared. */
    private void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("CC-")) {
                    thread.join();
                    busy = true;
                }
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (printed.contains(dialog) || !(dialog instanceof AlertDialog)) continue;
            printed.add(dialog);
            AlertDialog alert = (AlertDialog) dialog;
            StringBuilder text = new StringBuilder("  dialog: " + Shadows.shadowOf(alert).getTitle() + " | "
                + String.valueOf(Shadows.shadowOf(alert).getMessage()).replace("\n", "\\n") + " |");
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
                Button button = alert.getButton(which);
                if (button != null && button.getText().length() > 0) text.append(" [").append(button.getText()).append(']');
            }
            System.out.println(text);
        }
        NotificationManager manager = (NotificationManager) RunnerActivity.CurrentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            if (printed.contains(notification)) continue;
            printed.add(notification);
            System.out.println("  notification (" + notification.getChannelId() + "): " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            if (items.get(logs).tag.startsWith("CC") && items.get(logs).type >= Log.INFO) System.out.println("  log " + items.get(logs).tag + ": " + items.get(logs).msg);
        }
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (!quoted && Character.isWhitespace(c)) {
                if (word != null) words.add(word.toString());
                word = null;
                continue;
            }
            if (word == null) word = new StringBuilder();
            if (c == '"') quoted = !quoted;
            else if (c == '\\' && quoted && i + 1 < line.length()) word.append(line.charAt(++i) == 'n' ? '\n' : line.charAt(i));
            else word.append(c);
        }
        if (word != null) words.add(word.toString());
        return words;
    }
}
