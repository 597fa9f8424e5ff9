/*
 * Tests AppWhiteListAsyncTask by calling execute with an operation and one argument: RULE_ADDED
 * with JSON rules text, PACKAGE_ADDED with a package name, and DATA_RESET with a status. Each test
 * first installs packages on the Robolectric package manager. It then checks enabled states, the
 * PACKAGE_NAME extras of the broadcasts sent, the stored APP_WHITELIST_STATUS, and the CSV rule
 * file under the files folder. The persist.sys.oem.model.id property selects per-model behaviour.
 */
package com.brivetor.androidhomesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class AppWhiteListAsyncTaskTest {

    /**
     * Status Enable, revision 7, one allow rule and one block rule. Tests derive variants with
     * String.replace, so replace("Enable", "Disable") works only while "Enable" appears nowhere
     * but the status.
     */
    static final String RULES = "{\"whitelistStatus\":\"Enable\",\"rev\":\"7\",\"rulePackages\":["
            + "{\"name\":\"com.example.allowed\",\"type\":\"package\",\"action\":\"allow\"},"
            + "{\"name\":\"com.example.blocked\",\"type\":\"package\",\"action\":\"block\"}]}";
    /**
     * A stock package that the tests expect never to be disabled, even when a block rule names it.
     */
    static final String STOCK = "com.android.settings";
    /**
     * Of the model ids tried, only 110 enables this package again on DATA_RESET.
     */
    static final String DIAGNOSTICS = "com.elotouch.paypointdiagnostics";

    private Application context;
    private PackageManager pm;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        pm = context.getPackageManager();
    }

    /**
     * Package-private and static so AndroidHomeModeSupportTest can share it. A package installed
     * without disabled stays at DEFAULT (0), which lets asserts tell untouched packages from ones
     * set to ENABLED.
     */
    static void install(PackageManager pm, String name, boolean disabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(pm).installPackage(info);
        if (disabled) {
            pm.setApplicationEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
    }

    /**
     * Finishes before it returns because setUp made the AsyncTask executor run inline.
     */
    private void run(String operation, String argument) {
        new AppWhiteListAsyncTask(context).execute(operation, argument);
    }

    private int state(String name) {
        return pm.getApplicationEnabledSetting(name);
    }

    /**
     * Broadcasts pile up over the whole test and are never cleared, so this returns the
     * PACKAGE_NAME extras of all matching broadcasts so far, in send order.
     */
    private List<String> broadcasts(String action) {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                names.add(intent.getStringExtra("PACKAGE_NAME"));
            }
        }
        return names;
    }

    private String storedStatus() {
        return context.getSharedPreferences("ELO_SECURE", Context.MODE_PRIVATE)
                .getString("APP_WHITELIST_STATUS", null);
    }

    private List<String> ruleFile() throws Exception {
        // Throws NoSuchFileException if no rule file was written, which is why the parse-failure
        // test checks exists() instead.
        return Files.readAllLines(new File(context.getFilesDir(), "elo/whitelist/AppWhiteList.csv").toPath());
    }

    @Test
    public void ruleAddedAppliesTheRules() throws Exception {
        // The allowed package starts disabled and the blocked one enabled, so both must change.
        // com.example.other has no rule.
        install(pm, "com.example.allowed", true);
        install(pm, "com.example.blocked", false);
        install(pm, "com.example.other", false);
        install(pm, STOCK, false);

        run("RULE_ADDED", RULES);

        // One line per rule, in JSON order, as name,type,action.
        assertEquals(Arrays.asList("com.example.allowed,package,allow", "com.example.blocked,package,block"),
                ruleFile());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.example.allowed"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.example.blocked"));
        // Under status Enable a package that no rule names is disabled, while the stock package is
        // left at DEFAULT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.example.other"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(STOCK));
        // Only the allowed package gets a PACKAGE_ENABLED broadcast, so packages that stay enabled
        // or untouched send none.
        assertEquals(Arrays.asList("com.example.allowed"), broadcasts("android.intent.action.PACKAGE_ENABLED"));
        assertTrue(broadcasts("android.intent.action.PACKAGE_DISABLED")
                .containsAll(Arrays.asList("com.example.blocked", "com.example.other")));
        assertEquals("Enable", storedStatus());
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // WHITELIST_RULE_SUCCEED is the last broadcast, sent after every state change, and it
        // carries the JSON rev "7" as WHITELIST_REVISION.
        Intent succeed = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.WHITELIST_RULE_SUCCEED", succeed.getAction());
        assertEquals("7", succeed.getStringExtra("WHITELIST_REVISION"));
    }

    @Test
    public void ruleAddedWithStatusDisableEnablesEveryPackage() {
        install(pm, "com.example.blocked", true);

        // Under status Disable every package is enabled, the blocked one included despite its
        // block rule.
        run("RULE_ADDED", RULES.replace("Enable", "Disable"));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.example.blocked"));
        assertEquals("Disable", storedStatus());
    }

    @Test
    public void packageAddedFollowsTheRulesWhileEnabled() {
        // The rules are stored before these packages exist. Each PACKAGE_ADDED then applies them
        // to one package: allowed is enabled, blocked is disabled and the unlisted new one is
        // disabled.
        run("RULE_ADDED", RULES);
        install(pm, "com.example.allowed", true);
        install(pm, "com.example.blocked", false);
        install(pm, "com.example.new", false);

        run("PACKAGE_ADDED", "com.example.allowed");
        run("PACKAGE_ADDED", "com.example.blocked");
        run("PACKAGE_ADDED", "com.example.new");

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.example.allowed"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.example.blocked"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.example.new"));

        // DATA_RESET stores Disable, so a later PACKAGE_ADDED leaves the package at DEFAULT.
        run("DATA_RESET", "Disable");
        install(pm, "com.example.later", false);
        run("PACKAGE_ADDED", "com.example.later");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("com.example.later"));
    }

    @Test
    public void dataResetEnablesDisabledPackagesAndDiagnosticsOnlyOnPaypoint() {
        run("RULE_ADDED", RULES);
        install(pm, "com.example.blocked", true);
        install(pm, DIAGNOSTICS, true);

        run("DATA_RESET", "Disable");

        assertEquals("Disable", storedStatus());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.example.blocked"));
        // With no model id set, diagnostics stays disabled even though other disabled packages are
        // enabled again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DIAGNOSTICS));

        ShadowSystemProperties.override("persist.sys.oem.model.id", "380");
        run("DATA_RESET", "Disable");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DIAGNOSTICS));

        ShadowSystemProperties.override("persist.sys.oem.model.id", "110");
        run("DATA_RESET", "Disable");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(DIAGNOSTICS));
    }

    @Test
    public void productNameFollowsTheModelId() {
        // Pairs of model id and expected product name; any id not listed gives "UNKNOWN".
        String[][] models = {
                {"110", "PAYPOINT-1.5_7.1.2_G-SENSOR_PANEL-10"},
                {"150", "PAYPOINT-1.5_7.1.2_G-SENSOR_PANEL-50"},
                {"130", "PAYPOINT-2.0-EVT0_7.1.2_G-SENSOR_PANEL-30"},
                {"170", "PAYPOINT-2.0-EVT0_7.1.2_G-SENSOR_PANEL-70"},
                {"230", "PAYPOINT-2.0_7.1.2_G-SENSOR_PANEL-30"},
                {"270", "PAYPOINT-2.0_7.1.2_G-SENSOR_PANEL-70"},
                {"380", "PUCK_PANEL-80"},
                {"420", "I-SERIES-2.0-STD_10_7.1.2_G-SENSOR_PANEL-20"},
                {"530", "I-SERIES-2.0-STD_15_7.1.2_G-SENSOR_PANEL-30"},
                {"640", "I-SERIES-2.0-STD_22_7.1.2_G-SENSOR_PANEL-40"},
                {"720", "I-SERIES-2.0-VAL_10_7.1.2_G-SENSOR_PANEL-20"},
                {"860", "I-SERIES-2.0-VAL_15_7.1.2_G-SENSOR_PANEL-60"},
                {"999", "UNKNOWN"}};
        AppWhiteListAsyncTask task = new AppWhiteListAsyncTask(context);
        // One task is reused while the property changes, so getProductName reads the model id on
        // every call and does not fix it at construction.
        assertEquals("UNKNOWN", task.getProductName());
        for (String[] model : models) {
            ShadowSystemProperties.override("persist.sys.oem.model.id", model[0]);
            // The model id is the failure message, so a wrong entry names itself.
            assertEquals(model[0], model[1], task.getProductName());
        }
    }

    @Test
    public void stockPackagesAreNeverDisabled() {
        install(pm, STOCK, false);
        install(pm, "com.android.launcher3", false);

        // The stock package takes the blocked entry's place and so has a block action. launcher3
        // has no rule, which would otherwise disable it. Both stay DEFAULT and send no
        // PACKAGE_DISABLED.
        run("RULE_ADDED", RULES.replace("com.example.blocked", STOCK));
        run("PACKAGE_ADDED", "com.android.launcher3");

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(STOCK));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("com.android.launcher3"));
        assertTrue(broadcasts("android.intent.action.PACKAGE_DISABLED").stream().noneMatch(
                name -> name.equals(STOCK) || name.equals("com.android.launcher3")));
    }

    @Test
    public void ruleWithAnEmptyFieldIsNotWritten() throws Exception {
        install(pm, "com.example.allowed", false);

        // Empties the allow rule's type. That rule is left out of the file, so the allowed package
        // counts as unlisted and is disabled.
        run("RULE_ADDED", RULES.replace("\"type\":\"package\",\"action\":\"allow\"", "\"type\":\"\",\"action\":\"allow\""));

        assertEquals(Arrays.asList("com.example.blocked,package,block"), ruleFile());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.example.allowed"));
    }

    @Test
    public void rulesWithoutStatusKeepTheStoredStatus() {
        run("RULE_ADDED", RULES);
        install(pm, "com.example.other", false);

        // Without the whitelistStatus key the stored Enable is kept and still applied:
        // com.example.other, installed after the first run, is now disabled.
        run("RULE_ADDED", RULES.replace("\"whitelistStatus\":\"Enable\",", ""));

        assertEquals("Enable", storedStatus());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.example.other"));
    }

    @Test
    public void rulesThatFailToApplyAreNotReportedAsApplied() {
        // The first rules have no rulePackages. The second put the number 7 in the array ahead of
        // the first rule object. Neither run may send WHITELIST_RULE_SUCCEED.
        run("RULE_ADDED", "{\"whitelistStatus\":\"Enable\",\"rev\":\"8\"}");
        run("RULE_ADDED", RULES.replace("{\"name\":\"com.example.allowed\"", "7,{\"name\":\"com.example.allowed\""));

        assertTrue(broadcasts("android.intent.action.WHITELIST_RULE_SUCCEED").isEmpty());
    }

    @Test
    public void rulesThatDoNotParseApplyNothing() {
        install(pm, "com.example.other", false);

        // Truncated JSON: nothing is stored, no state changes, no broadcast is sent and no rule
        // file is created.
        run("RULE_ADDED", "{\"whitelistStatus\":\"Enable\",");

        assertEquals(null, storedStatus());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("com.example.other"));
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
        assertFalse(new File(context.getFilesDir(), "elo/whitelist/AppWhiteList.csv").exists());
    }
}
