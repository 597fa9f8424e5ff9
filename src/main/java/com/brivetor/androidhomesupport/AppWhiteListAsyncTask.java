/*
 * Enforces an app whitelist by enabling and disabling installed packages, working on a background
 * thread. doInBackground first loads the stored whitelist status from shared preferences, then
 * initWhiteListProcess dispatches on the operation in args[0]. RULE_ADDED replaces the CSV rule
 * file with the received JSON rules, applies each allow or block rule, disables every installed
 * package that is neither a stock app nor listed, and then broadcasts the revision. PACKAGE_ADDED
 * applies the stored rules to one new package, and DATA_RESET can turn the whitelist off and
 * re-enable all packages. The status, the revision and the last parsed rule values live in
 * instance fields that these methods share.
 */
package com.brivetor.androidhomesupport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes String parameters only, since the operation and its argument arrive as a string array. The
 * task publishes no progress and returns no result.
 */
public class AppWhiteListAsyncTask extends AsyncTask<String, Void, Void> {

    private static String TAG = "AppWhiteListAsyncTask";

    /**
     * Source of the package manager, the files directory, shared preferences and the broadcasts,
     * so every step depends on it.
     */
    private Context mContext;

    /**
     * Holds the package name of the rule being parsed, or of the package passed to PACKAGE_ADDED.
     * It is overwritten on each use.
     */
    private String packageName = "";

    private String action = "";

    private String type = "";

    /**
     * Holds "Enable", "Disable" or "" as read from shared preferences, unless a RULE_ADDED payload
     * carries a value of its own. The comparisons against it are exact and case-sensitive.
     */
    private String whiteListStatus = "";

    /**
     * Holds the "rev" value from the last RULE_ADDED payload, and stays "" when the payload has
     * none. The success broadcast reports it.
     */
    private String revision = "";

    /**
     * Each of these broadcasts goes to all users. The enable and disable intents carry the
     * affected package in the extra "PACKAGE_NAME".
     */
    private static final String ACTION_PACKAGE_DISABLED="android.intent.action.PACKAGE_DISABLED";
    private static final String ACTION_PACKAGE_ENABLED="android.intent.action.PACKAGE_ENABLED";
    private static final String ACTION_WHITELIST_RULE_SUCCEED="android.intent.action.WHITELIST_RULE_SUCCEED";

    /* Packages that are never disabled */
    private ArrayList<String> stockAppList = new ArrayList<>(Arrays.asList(
            "com.brivetor.homelauncher",
            "com.android.cts.priv.ctsshim",
            "com.qualcomm.qti.auth.sampleextauthservice",
            "com.android.providers.telephony",
            "com.android.providers.calendar",
            "com.android.providers.media",
            "com.android.wallpapercropper",
            "com.android.documentsui",
            "com.oem.camera",
            "com.android.externalstorage",
            "com.oem.otapackageupdate",
            "com.android.htmlviewer",
            "com.qualcomm.svi",
            "com.oem.engineeringmode.verificationserialport",
            "com.android.quicksearchbox",
            "com.android.providers.downloads",
            "com.qualcomm.qti.auth.sampleauthenticatorservice",
            "com.android.messaging",
            "com.oem.engineeringmode.verificationbcr",
            "com.oem.engineeringmode.verificationcfd",
            "com.oem.engineeringmode.verificationled",
            "com.oem.engineeringmode.verificationmic",
            "com.oem.engineeringmode.verificationmsr",
            "com.oem.engineeringmode.verificationrtc",
            "com.qualcomm.qti.auth.fidocryptoservice",
            "com.elotouch.paypoint.register.barcodereader",
            "com.android.defcontainer",
            "com.oem.engineeringmode.verificationhdmi",
            "com.oem.engineeringmode.verificationwifi",
            "com.oem.engineeringmode.verificationkeypad",
            "com.android.providers.downloads.ui",
            "com.android.pacprocessor",
            "com.qualcomm.cabl",
            "com.oem.fakegpsset",
            "com.oem.engineeringmode.verificationemmcsdcard",
            "honeywell.hedc_demoapp",
            "com.oem.engineeringmode.verificationdisplay",
            "com.android.certinstaller",
            "com.android.carrierconfig",
            "org.codeaurora.bluetooth",
            "com.oem.engineeringmode",
            "com.oem.engineeringmode.verificationrtcset",
            "android",
            "com.android.camera2",
            "org.codeaurora.gallery",
            "com.oem.engineeringmode.systemInfo",
            "com.android.egg",
            "com.android.mtp",
            "com.android.stk",
            "com.android.launcher3",
            "com.android.backupconfirm",
            "org.com.MockGps",
            "com.android.provision",
            "org.codeaurora.ims",
            "com.android.statementservice",
            "com.android.calendar",
            "com.example.printer",
            "com.qualcomm.qti.auth.secureextauthservice",
            "com.qualcomm.qcrilmsgtunnel",
            "com.android.providers.settings",
            "com.android.sharedstoragebackup",
            "com.oem.alt",
            "com.android.printspooler",
            "com.android.dreams.basic",
            "com.android.frameworks.telresources",
            "com.oem.engineeringmode.verificationcd",
            "com.android.webview",
            "com.android.inputdevices",
            "com.estrongs.android.pop",
            "com.qualcomm.qti.auth.securesampleauthservice",
            "com.qualcomm.qti.CdmaCallOptions",
            "com.qti.dpmserviceapp",
            "com.oem.runin",
            "com.qti.xdivert",
            "com.android.musicfx",
            "com.oem.engineeringmode.VerificationAudio",
            "com.android.cellbroadcastreceiver",
            "android.ext.shared",
            "com.oem.engineeringmode.verificationusbflash",
            "com.android.onetimeinitializer",
            "com.qualcomm.qti.simsettings",
            "com.android.server.telecom",
            "com.android.keychain",
            "com.brivetor.secure",
            "com.elotouch.cashdrawer",
            "com.android.printservice.recommendation",
            "com.android.dialer",
            "com.elotouch.cfd",
            "android.ext.services",
            "com.android.calllogbackup",
            "com.android.packageinstaller",
            "org.codeaurora.btmultisim",
            "com.svox.pico",
            "com.oem.engineeringmode.gsensor",
            "com.dsi.ant.server",
            "com.android.proxyhandler",
            "com.android.inputmethod.latin",
            "com.oem.engineeringmode.verificationtouch",
            "com.oem.engineeringmode.verificationvideo",
            "org.chromium.webview_shell",
            "com.oem.engineeringmode.lcd",
            "com.android.managedprovisioning",
            "com.StarMicronics.StarIOSDK",
            "com.android.dreams.phototable",
            "com.oem.engineeringmode.backlightmeasure",
            "com.android.smspush",
            "com.android.wallpaper.livepicker",
            "com.example.elotouchidle",
            "com.oem.engineeringmode.verificationbluetooth",
            "com.android.storagemanager",
            "jp.co.omronsoft.openwnn",
            "com.android.bookmarkprovider",
            "com.android.settings",
            "com.qualcomm.qti.ims",
            "com.android.calculator2",
            "com.qualcomm.location",
            "com.android.cts.ctsshim",
            "com.oem.engineeringmode.suite",
            "com.oem.engineeringmode.touch",
            "com.oem.engineeringmode.verificationprinter",
            "com.qualcomm.qti.tetherservice",
            "com.qualcomm.qti.securemsm.mdtp",
            "com.android.vpndialogs",
            "com.qualcomm.location.XT",
            "com.brivetor.mocklocation",
            "com.oem.engineeringmode.verificationusbport",
            "com.android.music",
            "com.android.phone",
            "com.android.shell",
            "com.android.wallpaperbackup",
            "com.android.providers.blockednumber",
            "com.android.providers.userdictionary",
            "com.android.emergency",
            "com.qualcomm.qti.RIDL",
            "com.android.location.fused",
            "com.android.deskclock",
            "com.android.systemui",
            "com.oem.location",
            "com.android.bluetoothmidiservice",
            "com.qualcomm.qti.confdialer",
            "com.qualcomm.qti.auth.fidosuiservice",
            "android_serialport_api.sample",
            "com.android.bluetooth",
            "com.qualcomm.timeservice",
            "com.android.wallpaperpicker",
            "com.android.providers.contacts",
            "com.sis.autotool",
            "com.android.captiveportallogin",
            "com.elotouch.eloanalytics",
            "com.elotouch.webviewvideoplayer",
            "com.brivetor.slideshow",
            "com.elotouch.ic.WebViewController",
            "com.elotouch.ic.athens",
            "com.cybetra.sdk",
            "com.brivetor.demo",
            "com.example.cybeTraSDKTestApp",
            "com.elotouch.miami.testapp",
            "com.brivetor.websocket.test",
            "com.elotouch.paypoint.paypointvideo",
            "com.brivetor.peripheral",
            "com.brivetor.external.peripherals",
            "com.brivetor.bcrtest",
            "com.qualcomm.display",
            "com.elotouch.paypointdiagnostics"
    ));

    /**
     * Passed through to addWhiteListRule, which does not write it to the rule file.
     */
    private boolean isForce = false;

    /**
     * The leading slash does not make this an absolute path: File(File, String) resolves it under
     * the app files directory, giving files/elo/whitelist.
     */
    private final static String WHITELIST_FOLDER = "/elo/whitelist";

    private final static String WHITELIST_FILE = "AppWhiteList.csv";

    private static final boolean FORCE_ATTRIBUTE_ALLOWED = false;

    /**
     * The context must be non-null, because most methods call it before any null check.
     */
    public AppWhiteListAsyncTask(Context context) {
        mContext = context;
    }

    /**
     * Both readWhiteList and addWhiteListRule resolve the rule file through this directory, so
     * reads and writes always use the same path.
     */
    private File getWhiteListDir() {
        return new File(mContext.getFilesDir(), WHITELIST_FOLDER);
    }

    /**
     * Method to enable or allow the application
     *
     * @param package_name , its a name of the package
     */
    private void enablePackage(String package_name) {
        /*
         * Allowed Only those packages which are available on device
         * Enable it
         */
        PackageManager packageManager = mContext.getPackageManager();

        // Unknown packages are skipped with only a log line, so a rule can name an app that is not
        // installed yet; PACKAGE_ADDED handles it once it appears.
        if(isPackageInstalled(package_name)) {
            // Only the DISABLED, DISABLED_USER and DISABLED_UNTIL_USED states pass the check
            // below. DEFAULT counts as enabled and is left alone, so no broadcast is sent for it.
            int state = packageManager.getApplicationEnabledSetting(package_name);
            /*Don't enable package if it's already enabled*/
            if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){

                // Whatever the rules say, this one package is enabled only when the product name
                // contains the marker that isPaypointDevice tests for.
                if("com.elotouch.paypointdiagnostics".equals(package_name) && !isPaypointDevice())
                {
                    Log.i(TAG, "Not paypoint device so do not enable the "+package_name);
                    return;
                }

                // DONT_KILL_APP changes the enabled state without stopping the app's running
                // process.
                packageManager.setApplicationEnabledSetting(package_name,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                Log.i(TAG, "Package enabled :: " + package_name);
            /*To Send Broadcast of Package enabled.*/
                Intent intent = new Intent(ACTION_PACKAGE_ENABLED);
                intent.putExtra("PACKAGE_NAME", package_name);
                if (mContext != null) {
                    // The broadcast is sent only after a real state change, so listeners never
                    // hear about packages that were already enabled.
                    mContext.sendBroadcastAsUser(intent, new UserHandle(UserHandle.USER_ALL));
                }
            }
            else
            {
                Log.i(TAG, "This package is already enabled :: " + package_name);
            }
        }
        else {
            Log.i(TAG, "Package is not installed on device :: " + package_name);
        }
    }

    /**
     * Method to disable or block the application unless it's a stock application.
     *
     * @param package_name , its a name of the package
     * @param force_attr   , force attribute of the rule, currently unused
     */
    private void disablePackage(String package_name, String force_attr) {

        // The stock list always wins over a block rule. A stock package is never disabled here,
        // whether it comes from a rule, from a new install or from disableAllPackages.
        boolean isStockApp = false;

        /*
         * Blocked Only those packages which are available on device
         * Disable it, If it's not already disabled
         *
         * Don't disable the packages of the default whitelist (stockAppList)
         */
        if(stockAppList!=null && stockAppList.size()>0){
            // This is a linear scan over about 170 names; it behaves the same as
            // stockAppList.contains(package_name).
            for (int i = 0; i < stockAppList.size(); i++){
                if(package_name.equals(stockAppList.get(i))){
                    isStockApp = true;
                    break;
                }
            }
        }
        if(isStockApp){
            Log.i(TAG, "Don't disable this package as it's part of default whitelist :: " + package_name);
        } else {
            PackageManager packageManager = mContext.getPackageManager();
            if(isPackageInstalled(package_name)) {
                // Any state other than DISABLED gets disabled, and that includes DEFAULT,
                // DISABLED_USER and DISABLED_UNTIL_USED.
                int state = packageManager.getApplicationEnabledSetting(package_name);
                /*Don't disable package if it's already disabled*/
                if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        // DONT_KILL_APP only changes the enabled flag, so an app that is already
                        // running keeps its process until something else stops it.
                        packageManager.setApplicationEnabledSetting(package_name,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                        Log.i(TAG, "Package disabled :: " + package_name);
                        /* To Send Broadcast of package disabled*/
                        Intent intent = new Intent(ACTION_PACKAGE_DISABLED);
                        intent.putExtra("PACKAGE_NAME", package_name);
                        if (mContext != null) {
                            mContext.sendBroadcastAsUser(intent, new UserHandle(UserHandle.USER_ALL));
                        }
                }else{
                    Log.i(TAG, "This package is already disabled :: " + package_name);
                }
            }else {
                Log.i(TAG, "Package is not installed on device :: " + package_name);
            }
        }
    }


    /**
     * Method to read all packages have available on system.
     */
    private ArrayList<String> getAllPackages() {
        PackageManager packageManager = mContext.getPackageManager();

        // Lists every installed application, system apps included. The stock-list and whitelist
        // filters in disableAllPackages decide which of them survive.
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        ArrayList<String> appList = new ArrayList<>();
        for (ApplicationInfo appInfo : apps){
            appList.add(appInfo.packageName);
        }
        return appList;
    }

    /**
     * Method to disable all installed packages which are neither stock nor whitelisted.
     */
    private void disableAllPackages(){
        // Computes the installed set minus stock apps minus every name in the rule file, and
        // disables what remains. For example, with installed {a.b, c.d, android} and a rule for
        // a.b, "android" is dropped as stock and a.b as listed, so only c.d is disabled.
        ArrayList<String> allPackages = getAllPackages();
        // Any listed name counts here, whatever its action, so a rule with an action other than
        // allow or block still keeps its package from being disabled.
        ArrayList<WhiteListApp> whiteApps = readWhiteList();
        ArrayList<String> whitePackage = new ArrayList<>();
        if(whiteApps!=null && whiteApps.size()>0){
            for (int i = 0; i < whiteApps.size(); i++){
                whitePackage.add(whiteApps.get(i).getPackageName());
            }
            Log.d(TAG,"WhiteList Packages :: "+whitePackage);
        }
        if(allPackages!=null && allPackages.size()>0){
            // removeAll deletes every matching element, so duplicate entries go as well. The same
            // happens with the whitelist on the next line.
            allPackages.removeAll(stockAppList); //removing default whitelisted stock packages
            allPackages.removeAll(whitePackage); //removing whiltelisted packages apps
            for (int i = 0; i < allPackages.size(); i++)
            {
                // An empty force attribute is passed because these packages have no rule.
                disablePackage(allPackages.get(i),"");
            }
        }
    }

    /**
     * Method to enable all packages which are installed on device.
     */
    private void enableAllPackages(){
        // Every installed package goes through enablePackage. That method skips the ones already
        // enabled or in DEFAULT state, and it still holds back the product-gated package.
        ArrayList<String> allPackages = getAllPackages();
        if(allPackages!=null && allPackages.size()>0){
            for (int i = 0; i < allPackages.size(); i++)
            {
                enablePackage(allPackages.get(i));
            }
        }
    }

    /**
     * Method to check the given package is available on system.
     * @param targetPackage package name
     */
    private boolean isPackageInstalled(String targetPackage) {
        // getPackageInfo throws NameNotFoundException for an unknown name, so a return value means
        // the package exists. Any other exception is also treated as not installed.
        try {
            mContext.getPackageManager().getPackageInfo(targetPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Method to perform update operation
     *
     * @param args - The array of identifier.
     *             args[0] - operation
     *             args[1] - rules JSON, package name or white list status, depending on the operation
     */
    private void initWhiteListProcess(String[] args) {
        // An empty args array throws here, outside the try, and doInBackground logs it. args[1] is
        // read only inside the cases that need it.
        String operation = args[0];
        try {
            // TextUtils.isEmpty is true for both null and "", so either one makes the call a
            // silent no-op.
            if (TextUtils.isEmpty(operation))
                return;

            Log.d(TAG, "Received operation is :: " + operation);

            // An unknown operation matches no case and does nothing.
            switch (operation) {
                case "RULE_ADDED":
                    String whiteList = args[1];

                    // The rule file is deleted before the JSON is parsed. A payload that fails to
                    // parse therefore leaves no rules stored, and nothing is applied.
                    File file = new File(getWhiteListDir(), WHITELIST_FILE);
                    if(file.exists()) file.delete(); //Once, you have received response. It's time to clear all Rules in File...

                    JSONObject jsonObject = new JSONObject(whiteList);
                    // When the key is missing, the status loaded from preferences in
                    // doInBackground is kept, and the next line writes it back unchanged.
                    if(jsonObject.has("whitelistStatus")){
                        whiteListStatus = jsonObject.getString("whitelistStatus");
                    }
                    if(jsonObject.has("rev")) {
                        this.revision = jsonObject.getString("rev");
                    }
                    // The status is saved before the rules are applied, so a later PACKAGE_ADDED
                    // task reads the new status even if applying the rules fails partway.
                    saveWhiteListStatus(whiteListStatus); //Save the white list state to shared preference
                    performAddProcessOperation(jsonObject);
                    break;
                case "PACKAGE_ADDED": {
                    // A newly installed package is checked against the stored rules only while the
                    // whitelist is "Enable"; otherwise it is left as installed.
                    if(whiteListStatus.equals("Enable")){
                        packageName = args[1];
                        processPackageUsingWhiteListRules(packageName);
                    }
                }
                break;
                case "DATA_RESET":
                    String requestedStatus = args[1];
                    // Only the exact string "Disable" turns the whitelist off. Any other value,
                    // null included, does nothing and leaves the status as it is.
                    if(!TextUtils.isEmpty(requestedStatus) && requestedStatus.equals("Disable")){
                        saveWhiteListStatus("Disable");
                        // The status is written first, so a PACKAGE_ADDED arriving during the loop
                        // below sees the whitelist as off.
                        enableAllPackages();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception : initWhiteListProcess()"+e.toString());
        }
    }

    /**
     * Method to store the received rules and apply them, or to enable all packages
     * when the white list is not enabled.
     *
     * @param jsonObject received white list
     */
    private void performAddProcessOperation(JSONObject jsonObject) {
        // Any status other than the exact "Enable" re-enables every package; "Disable", "" and a
        // missing key all count as not enabled.
        if(whiteListStatus.equals("Enable")){
            try {
                // getJSONArray throws when "rulePackages" is missing or not an array. The catch
                // below then returns without the success broadcast.
                JSONArray ruleAry = jsonObject.getJSONArray("rulePackages");
                if(ruleAry!=null && ruleAry.length()>0){
                    for (int i = 0; i < ruleAry.length(); i++){
                        JSONObject ruleObj = ruleAry.getJSONObject(i);
                        if(ruleObj.has("name")){
                            packageName = ruleObj.getString("name");
                        }
                        if(ruleObj.has("type")){
                            type = ruleObj.getString("type");
                        }
                        if(ruleObj.has("action")){
                            action = ruleObj.getString("action");
                        }

                        // Each rule is appended to the file, which was deleted earlier, so the
                        // file ends up holding just this payload's rules, in array order.
                        addWhiteListRule(packageName, type, action, isForce);
                    }
                }
                // Runs even for an empty rule array. In that case no file exists, readWhiteList
                // returns an empty list, and every installed package that is not a stock app gets
                // disabled.
                processWhiteListPackages();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception : performAddProcessOperation()"+e.toString());
                // This return skips the success broadcast, so listeners get no revision for a
                // payload that failed.
                return;
            }
        }else {
            // Here the rule array is not read and the deleted file is not rebuilt, so the rule
            // file stays absent.
            enableAllPackages();
        }
        // This is sent on both branches, but not after a caught exception. It carries the last
        // "rev" received by this task, or "" if none was received.
        sendWhitelistRuleSucceedBroadcast();
    }

    /**
     * Method to read the packageName whitelist and process them accordingly...
     */
    private void processWhiteListPackages(){
        Log.d(TAG, "Process WhiteList called ::");
        // Rules are applied in file order: allow enables the package and block disables it, unless
        // it is a stock app. disableAllPackages then disables all unlisted packages.
        ArrayList<WhiteListApp> whiteApps = readWhiteList();
        if(whiteApps!=null && whiteApps.size()>0) {
            for (int i = 0; i < whiteApps.size(); i++) {
                WhiteListApp wapp = whiteApps.get(i);
                Log.d(TAG, "Process whiteList PackageName :: " + wapp.getPackageName());
                // The action compare is exact and case-sensitive, so "Allow" or "BLOCK" match
                // neither branch and that rule changes nothing.
                if (wapp.getAction().equals("allow")) {
                    enablePackage(wapp.getPackageName());
                } else if (wapp.getAction().equals("block")) {
                    disablePackage(wapp.getPackageName(), wapp.getForce());
                }
            }
        }
        // Packages with a rule are excluded from this pass, so an allowed package that was just
        // enabled is not disabled again.
        disableAllPackages(); //To disable all available packages that have no rule
    }

    /**
     * Method to read the packageName whitelist and process them accordingly...
     * Read whitelist rule, if the package is available in whitelist, then do processing.
     * @param package_name, package name of the newly added application.
     */
    private void processPackageUsingWhiteListRules(String package_name){
        Log.i(TAG, "processPackageUsingWhiteListRules called ::");
        // Default deny: a package is enabled only by an allow rule. Having no rule, or having only
        // rules whose action is neither allow nor block, ends in disablePackage, which still
        // spares stock apps.
        ArrayList<WhiteListApp> whiteApps = readWhiteList();
        if(whiteApps!=null && whiteApps.size()>0) {
            for (int i = 0; i < whiteApps.size(); i++) {
                WhiteListApp wapp = whiteApps.get(i);
                // The first matching entry with a known action decides and returns. An entry with
                // an unknown action is passed over, and the loop keeps searching.
                if (wapp.getPackageName().equals(package_name)) {
                    if (wapp.getAction().equals("allow")) {
                        Log.d(TAG, "Package is available in whitelist :: " + package_name);
                        enablePackage(package_name);
                        return;
                    } else if (wapp.getAction().equals("block")) {
                        Log.d(TAG, "Package is available in whitelist :: " + package_name);
                        disablePackage(package_name, wapp.getForce());
                        return;
                    }
                }
            }
            // Reached when no entry matched with allow or block, including when the name matched
            // only entries with other actions.
            Log.d(TAG, "Package is NOT available in whitelist :: " + package_name);
            disablePackage(package_name, ""); // disabled this package as it's NOT available in whitelist
        }else{
            // An empty or missing rule file disables every new package except stock apps.
            Log.d(TAG, "Package is NOT available in whitelist :: " + package_name);
            disablePackage(package_name, "");
        }
    }

    /**
     * Method to append a white list rule to the rule file.
     *
     * @param identifier, either domain or package name will be processed..
     * @param type, either remote or package type will be processed..
     * @param action, either allow or block, will be processed
     * @param force, force attribute of the rule, not written to the file
     */
    private void addWhiteListRule(String identifier, String type, String action, boolean force) {
        try {
            File dir = getWhiteListDir();
            // mkdirs builds the nested elo/whitelist folders under the files directory on the
            // first write.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, WHITELIST_FILE);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append mode makes each call add one line after those already in the file;
            // performAddProcessOperation deletes the file at the start of a payload.
            FileWriter writer = new FileWriter(file, true);

            String line = "";
            // A rule with an empty or null name, type or action writes "" and so adds no line. It
            // is still logged as added.
            if(!TextUtils.isEmpty(identifier) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(action)){
                line = String.format("%s,%s,%s\n", identifier, type, action);
            }
            // The line format is name,type,action followed by a newline, which is the three-field
            // layout readWhiteList splits on commas.
            writer.write(line);
            writer.flush();
            writer.close();

            Log.d(TAG, "Rule Added Successfully :: " + line);

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException : addWhiteListRule()"+e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception : addWhiteListRule()"+e.toString());
        }
    }

    /**
     * Method to get the list of applications
     *
     * @return whiteListApps
     */
    private ArrayList<WhiteListApp> readWhiteList() {
        File file = new File(getWhiteListDir(), WHITELIST_FILE);
        WhiteListApp whitelistApp;
        ArrayList<WhiteListApp> whiteListApps = new ArrayList<>();
        try {
            // Without the file the result is an empty list, not null, so callers treat a missing
            // file the same as having no rules.
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    // A line written by addWhiteListRule splits into exactly three fields: name,
                    // type and action. A name that contains a comma would produce more fields.
                    String[] str_array = line.split(",");
                    whitelistApp = null;
                    if (str_array.length == 3) {
                        whitelistApp = new WhiteListApp(str_array[0],
                                str_array[1], str_array[2]);
                    }
                    // The entries keep file order, which is the order of the received rule array.
                    whiteListApps.add(whitelistApp);
                }
                br.close();
            } else {
                Log.i(TAG, "WhiteList file does not exists ::");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "FileNotFoundException : readWhiteList()"+e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException : readWhiteList()"+e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception : readWhiteList()"+e.toString());
        }
        // On an exception the lines read so far are still returned, so a partial list is possible.
        return whiteListApps;
    }

    /**
     * Stores the status under the same preference file and key that doInBackground reads at the
     * start of every task.
     */
    private void saveWhiteListStatus(String status){
        Log.i(TAG, "WhiteList status :: "+status);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ELO_SECURE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("APP_WHITELIST_STATUS", status);
        // commit writes synchronously, which is fine on this background thread, and the value is
        // on disk before the rules are applied.
        editor.commit();
    }

    /**
     * Sent after the rules or the full enable pass complete without an exception escaping
     * performAddProcessOperation, and to all users.
     */
    private void sendWhitelistRuleSucceedBroadcast() {
        Intent intent = new Intent(ACTION_WHITELIST_RULE_SUCCEED);
        // The extra is "" when no "rev" was received.
        intent.putExtra("WHITELIST_REVISION", this.revision);
        Log.d(TAG,"White list revision : "+this.revision);
        if (mContext != null)
            mContext.sendBroadcastAsUser(intent, new UserHandle(UserHandle.USER_ALL));
    }

    /**
     * True only when the mapped product name contains the uppercase marker, so the "UNKNOWN"
     * default and names from other branches give false.
     */
    private boolean isPaypointDevice()
    {
        if(getProductName().contains("PAYPOINT"))
        {
            return true;
        }
        return false;
    }

    /**
     * Maps the model id system property to a fixed name through exact string matches. For example,
     * "110" yields a name containing the marker, while an unset property reads as "0", matches no
     * branch and yields "UNKNOWN".
     */
    public String getProductName()
    {

        String modelName="UNKNOWN";
        // SystemProperties.get returns the given default "0" when the property is unset.
        String modelId=SystemProperties.get("persist.sys.oem.model.id","0");
        Log.d(TAG, "modelId:= "+modelId);
        if(modelId.equals("110"))
        {
            modelName="PAYPOINT-1.5_7.1.2_G-SENSOR_PANEL-10";
        }
        else if(modelId.equals("150"))
        {
            modelName="PAYPOINT-1.5_7.1.2_G-SENSOR_PANEL-50";
        }
        else if(modelId.equals("130"))
        {
            modelName="PAYPOINT-2.0-EVT0_7.1.2_G-SENSOR_PANEL-30";
        }
        else if(modelId.equals("170"))
        {
            modelName="PAYPOINT-2.0-EVT0_7.1.2_G-SENSOR_PANEL-70";
        }
        else if(modelId.equals("230"))
        {
            modelName="PAYPOINT-2.0_7.1.2_G-SENSOR_PANEL-30";
        }
        else if(modelId.equals("270"))
        {
            modelName="PAYPOINT-2.0_7.1.2_G-SENSOR_PANEL-70";
        }
        else if(modelId.equals("380"))
        {
            modelName="PUCK_PANEL-80";
        }
        else if(modelId.equals("420"))
        {
            modelName="I-SERIES-2.0-STD_10_7.1.2_G-SENSOR_PANEL-20";
        }
        else if(modelId.equals("530"))
        {
            modelName="I-SERIES-2.0-STD_15_7.1.2_G-SENSOR_PANEL-30";
        }
        else if(modelId.equals("640"))
        {
            modelName="I-SERIES-2.0-STD_22_7.1.2_G-SENSOR_PANEL-40";
        }
        else if(modelId.equals("720"))
        {
            modelName="I-SERIES-2.0-VAL_10_7.1.2_G-SENSOR_PANEL-20";
        }
        else if(modelId.equals("860"))
        {
            modelName="I-SERIES-2.0-VAL_15_7.1.2_G-SENSOR_PANEL-60";
        }
        Log.d(TAG, "modelId:= "+modelId+" productName:= "+modelName);

        return modelName;
    }

    /**
     * Any exception that escapes, such as one from an empty args array, is logged here so the task
     * still completes and returns null.
     */
    @Override
    protected Void doInBackground(String... params) {
        try {
            // The stored status is loaded before dispatch, so PACKAGE_ADDED and RULE_ADDED both
            // start from whatever the last RULE_ADDED or DATA_RESET saved.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("ELO_SECURE", Context.MODE_PRIVATE);
            whiteListStatus = sharedPreferences.getString("APP_WHITELIST_STATUS", "");

            // Runs the whole operation on this worker thread: package changes, file I/O and
            // broadcasts.
            initWhiteListProcess(params);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception : doInBackground()"+e.toString());
        }
        return null;
    }
}
