/*
 * Example: a calling system app applies an app white list, then switches the device to standard
 * Android home mode. Robolectric is the Android host; the example plays the host's part by putting
 * a few packages on the device, the POS app disabled. Kept out of the default test run:
 *   mvn -q test -Dtest=HomeModeExample [-Drules=path/to/rules.json]
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brivetor.androidhomesupport.AndroidHomeModeSupport;
import com.brivetor.androidhomesupport.AppWhiteListAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HomeModeExample {

    /**
     * The packages whose enabled states print after each step; the loop below installs each one on
     * the host package manager.
     */
    private static final String[] PACKAGES = {
            "com.example.pos", "com.example.game", "com.example.browser", "com.android.settings"};
    /**
     * Indexed by PackageManager's enabled-state values 0, 1 and 2. print shows the raw number for
     * any higher state, such as 3 for DISABLED_USER.
     */
    private static final String[] STATES = {"DEFAULT", "ENABLED", "DISABLED"};

    private Application context;

    @Test
    public void run() throws Exception {
        // Runs AsyncTask background work inline on this thread, so execute has done its work
        // before the states are printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        for (String name : PACKAGES) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(pm).installPackage(info);
        }
        // The POS app starts disabled, so the printouts show whether the rules or the home mode
        // switch enable it again.
        pm.setApplicationEnabledSetting("com.example.pos", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        // Set the path with -Drules. The default is relative to the working directory, and the
        // bytes are decoded with the platform charset.
        String rulesFile = System.getProperty("rules", "example/rules.json");
        new AppWhiteListAsyncTask(context).execute("RULE_ADDED", new String(Files.readAllBytes(Paths.get(rulesFile))));
        print("After RULE_ADDED with " + rulesFile);

        new AndroidHomeModeSupport().setAndroidHomeMode(context);
        print("After setAndroidHomeMode");
        // The tests expect 0x24 at index 9 of this partition file after setAndroidHomeMode.
        byte[] partition = Files.readAllBytes(new File(context.getFilesDir(), "elo_partition").toPath());
        System.out.printf("  partition mode byte: 0x%02x%n", partition[9]);
    }

    /**
     * Prints each package's state, then every broadcast sent since the last call.
     */
    private void print(String title) {
        System.out.println(title + ":");
        for (String name : PACKAGES) {
            int state = context.getPackageManager().getApplicationEnabledSetting(name);
            System.out.println("  " + name + ": " + (state < STATES.length ? STATES[state] : state));
        }
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            System.out.println("  broadcast " + intent.getAction() + " " + intent.getExtras());
        }
        // Clearing the recorded broadcasts means the next call shows only that step's broadcasts.
        shadowOf(context).clearBroadcastIntents();
    }
}
