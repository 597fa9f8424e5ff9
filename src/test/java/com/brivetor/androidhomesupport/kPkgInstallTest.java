/*
 * Tests kPkgInstall's install and uninstall with two builds of one sample APK, version codes 1 and
 * 2. kInst takes an archive path and answers with PACKAGE_ADDED_STATUS, whose PACKAGE_NAME and
 * RET_CODE extras are strings. kUninst takes the package name from its Intent and answers with
 * PACKAGE_REMOVED_STATUS. The host holds uninstalls until doPendingUninstallCallbacks, so tests
 * that remove a package call it before checking the result.
 */
package com.brivetor.androidhomesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class kPkgInstallTest {

    // Built by the build from src/test/apk/AndroidManifest.xml with versionCode 1 and 2.
    private static final String SAMPLE = "com.example.sample";
    /**
     * Resolved against the working directory, so the tests need to run where target holds the
     * built APKs.
     */
    private static final String V1 = new File("target/sample-v1.apk").getAbsolutePath();
    private static final String V2 = new File("target/sample-v2.apk").getAbsolutePath();

    private Application context;
    private PackageManager pm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        pm = context.getPackageManager();
    }

    /**
     * Returns the latest matching broadcast, or null when none was sent, in which case callers
     * fail with a NullPointerException on its extras.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf(context).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : intents) {
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }

    /** The path of a file that is no APK. */
    private String notApk() throws Exception {
        // Four text bytes that archive parsing cannot read as a package.
        File file = new File(context.getFilesDir(), "not.apk");
        Files.write(file.toPath(), "text".getBytes());
        return file.getPath();
    }

    private long installedVersion() throws Exception {
        // Throws NameNotFoundException when the sample is not installed.
        return pm.getPackageInfo(SAMPLE, 0).getLongVersionCode();
    }

    private void assertAdded(String packageName, String returnCode) {
        Intent status = lastBroadcast("android.intent.action.PACKAGE_ADDED_STATUS");
        assertEquals(packageName, status.getStringExtra("PACKAGE_NAME"));
        assertEquals(returnCode, status.getStringExtra("RET_CODE"));
    }

    @Test
    public void kInstInstallsAnApk() throws Exception {
        new kPkgInstall().kInst(context, new Intent(), V1, false);

        assertEquals(1, installedVersion());
        // Success arrives as RET_CODE "1", a string rather than an int extra.
        assertAdded(SAMPLE, "1");
    }

    @Test
    public void kInstRefusesWhatIsNoApkAndADowngrade() throws Exception {
        new kPkgInstall().kInst(context, new Intent(), notApk(), false);
        // For a file that is no APK, PACKAGE_NAME is absent (null), RET_CODE is "-2" and nothing
        // is installed.
        assertAdded(null, "-2");
        assertFalse(kPkgInstall.isPackageInstalled(context, pm, SAMPLE));

        new kPkgInstall().kInst(context, new Intent(), V2, false);
        // Version 1 over version 2 without force gives "-25" and keeps version 2.
        new kPkgInstall().kInst(context, new Intent(), V1, false);
        assertAdded(SAMPLE, "-25");
        assertEquals(2, installedVersion());
    }

    @Test
    public void forcedDowngradeUninstallsFirst() throws Exception {
        new kPkgInstall().kInst(context, new Intent(), V2, false);

        // A forced downgrade uninstalls version 2 first, and version 1 is installed only once the
        // pending uninstall completes.
        new kPkgInstall().kInst(context, new Intent(), V1, true);
        assertEquals(2, installedVersion());
        shadowOf(pm).doPendingUninstallCallbacks();

        assertEquals(1, installedVersion());
        assertAdded(SAMPLE, "1");

        // A forced install that is not a downgrade takes effect at once, with no pending uninstall
        // to complete.
        new kPkgInstall().kInst(context, new Intent(), V2, true);
        assertEquals(2, installedVersion());
    }

    @Test
    public void kUninstRemovesThePackage() {
        new kPkgInstall().kInst(context, new Intent(), V1, false);

        new kPkgInstall().kUninst(context, new Intent().putExtra("PACKAGE_NAME", SAMPLE));
        shadowOf(pm).doPendingUninstallCallbacks();

        assertFalse(kPkgInstall.isPackageInstalled(context, pm, SAMPLE));
        Intent status = lastBroadcast("android.intent.action.PACKAGE_REMOVED_STATUS");
        assertEquals(SAMPLE, status.getStringExtra("PACKAGE_NAME"));
        assertEquals("1", status.getStringExtra("RET_CODE"));
    }

    @Test
    public void packageLookups() throws Exception {
        // The app's own package counts as installed, and an empty name gives false instead of
        // throwing.
        assertTrue(kPkgInstall.isPackageInstalled(context, pm, context.getPackageName()));
        assertFalse(kPkgInstall.isPackageInstalled(context, pm, SAMPLE));
        assertFalse(kPkgInstall.isPackageInstalled(context, pm, ""));

        // Reads the package name from the archive at a file path; a file that is no APK gives
        // null.
        assertEquals(SAMPLE, kPkgInstall.getPackageFromLocalUri(context, V1));
        assertNull(kPkgInstall.getPackageFromLocalUri(context, notApk()));
    }
}
