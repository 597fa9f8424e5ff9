package com.brivetor.androidhomesupport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.ManifestDigest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManagerStandIn;
import android.content.pm.VerificationParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

public class kPkgInstall {

    private static final String EXTRA_MANIFEST_DIGEST = "com.android.packageinstaller.extras.manifest_digest";
    private static final String TAG = "EloKPkgInst";
    private static final Boolean DEBUG = true;
    private PackageDeleteObserver mDeleteObserver;
    private PackageInstallObserver mInstallObserver;
    private static final String ACTION_INSTALL_PACKAGE_SILENT = "android.intent.action.INSTALL_PACKAGE_SILENT";

    private static final String ACTION_UNINSTALL_PACKAGE_SILENT = "android.intent.action.UNINSTALL_PACKAGE_SILENT";

    private static final String ACTION_PACKAGE_ADDED_STATUS  = "android.intent.action.PACKAGE_ADDED_STATUS";
    private static final String ACTION_PACKAGE_REMOVED_STATUS  = "android.intent.action.PACKAGE_REMOVED_STATUS";

    public kPkgInstall() {
		//Empty
    }


	public void kInst(Context context, Intent intent, String apkPath, boolean force_install) {
        silentInstall(context, intent, apkPath, force_install);
    }

    private void silentInstall(Context context, Intent intent, String apkPath, boolean force_install) {
        String installerPackageName = intent.getStringExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME);
        Uri originatingURI = intent.getParcelableExtra(Intent.EXTRA_ORIGINATING_URI);
        Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        int originatingUid = intent.getIntExtra(Intent.EXTRA_ORIGINATING_UID, -1);
        ManifestDigest manifestDigest = intent.getParcelableExtra(EXTRA_MANIFEST_DIGEST);
        VerificationParams verificationParams
                = new VerificationParams(null, originatingURI, referrer, originatingUid,
                manifestDigest);
        int installFlags = PackageManager.INSTALL_REPLACE_EXISTING;
        String pkgName = null;

		Uri packageURI = Uri.parse(Uri.encode(apkPath));
        PackageManager pm = context.getPackageManager();

        if(force_install){
            Log.d(TAG, "Checking if package is installed first");
            pkgName = getPackageFromLocalUri(context, packageURI.getPath());
            if(isPackageInstalled(context, pm, pkgName)){
                PackageInfo newPkgInfo, oldPkginfo = null;
                Log.d(TAG, "Package is installed already, checking if we need to uninstall first");
                newPkgInfo = pm.getPackageArchiveInfo(packageURI.getPath(), 0);
                try{
                    oldPkginfo = pm.getPackageInfo(pkgName, 0);
                }
                catch (Exception e) {
                    Log.e(TAG, "Reinstall - PackageManager NameNotFoundException");
                }
                boolean isDowngrade = newPkgInfo.versionCode < oldPkginfo.versionCode;
                if (isDowngrade) {              // a downgrade needs an uninstall first; the install follows in packageDeleted
                    Log.d(TAG, "This is a downgrade, uninstall is required");
                    unInstallPackage(context, intent, pkgName, apkPath);
                    return;
                } else {
                    Log.d(TAG, "This is an upgrade");
                }
            }
            Log.d(TAG, "Uninstall not required");
        }


        if (packageURI != null) {
            String packageName = getPackageFromLocalUri(context, packageURI.getPath());
            Log.i(TAG, "ACTION_INSTALL_PACKAGE_SILENT - packageURI:= " + packageURI.getPath());
            Log.i(TAG, "ACTION_INSTALL_PACKAGE_SILENT - packageName:= " + packageName);
            if(packageName == null){

                Intent localIntent = new Intent(ACTION_PACKAGE_ADDED_STATUS);
                localIntent.putExtra("PACKAGE_NAME",packageName);
                localIntent.putExtra("RET_CODE", "-2");
                context.sendBroadcastAsUser(localIntent, new UserHandle(UserHandle.USER_ALL));
                return;
            }

            try {
                Log.d(TAG, "Trying to install apk at " +packageURI.getPath());
                mInstallObserver = new PackageInstallObserver(context);
                PackageManagerStandIn.installPackageWithVerificationAndEncryption(pm, packageURI, mInstallObserver, installFlags,
                        installerPackageName, verificationParams, null);
            } catch (Exception E) {
                Log.e(TAG, "ACTION_INSTALL_PACKAGE_SILENT - Exception");
                mInstallObserver.packageInstalled(packageName, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
            }
        } else {
            Log.e(TAG, "ACTION_INSTALL_PACKAGE_SILENT - packageURI:= null");

            Intent localIntent = new Intent(ACTION_PACKAGE_ADDED_STATUS);
            localIntent.putExtra("PACKAGE_NAME",pkgName);
            localIntent.putExtra("RET_CODE", "-3");
            context.sendBroadcastAsUser(localIntent, new UserHandle(UserHandle.USER_ALL));
        }
    }

    public static boolean isPackageInstalled(Context ctx, PackageManager pm, String pkgName) {
        boolean status = false;
        if (TextUtils.isEmpty(pkgName)) {
            Log.e(TAG, "isPackageInstalled - No Package name found");
            return status;
        }

        try {
            pm.getApplicationInfo(pkgName, 0);
            status = true;
        } catch (Exception e) {
            if (e != null) {
                Log.e(TAG, "pkgName["+pkgName+"] App not found "+e);
                e.printStackTrace();
            }
        }
        return status;
    }

    public static String getPackageFromLocalUri(Context context , String archiveFilePath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageArchiveInfo(archiveFilePath, 0);
            if (pInfo != null) {
                return pInfo.packageName;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, " getPackageFromLocalUri: PACKAGE_INSTALLER apk_installation ["+archiveFilePath+"] ", e);
        }
        return null;
    }

    public void kUninst(Context context, Intent intent) {
        mDeleteObserver = new PackageDeleteObserver(context,intent, null);
        Bundle args = intent.getExtras();
        String pkgName = args.getString("PACKAGE_NAME");
        PackageManager pm = context.getPackageManager();
        pm.deletePackage(pkgName, mDeleteObserver, PackageManager.DELETE_ALL_USERS);
    }

    private void unInstallPackage(Context context, Intent intent, String pkgName,String APKPath) {
        if (DEBUG) {
            Log.d(TAG, "unInstallPackage - packageName:= " + pkgName);
        }

        mDeleteObserver = new PackageDeleteObserver(context,intent,APKPath);
        PackageManager pm = context.getPackageManager();
        pm.deletePackage(pkgName, mDeleteObserver, PackageManager.DELETE_ALL_USERS);

    }

    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

        private Context mContext = null;
        private Intent mIntent = null;
        private String mdowngradeAPKPath = null;

        public PackageDeleteObserver(Context context , Intent intent,String downgradeAPKPath) {
            mContext = context;
            mIntent = intent;
            mdowngradeAPKPath = downgradeAPKPath;
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            if (DEBUG) {
                Log.d(TAG, "packageDeleted() packageName:= "+ packageName + " returnCode := " + returnCode);
            }
            if(TextUtils.isEmpty(mdowngradeAPKPath)) {
                Intent localIntent = new Intent(ACTION_PACKAGE_REMOVED_STATUS);
                localIntent.putExtra("PACKAGE_NAME", packageName);
                localIntent.putExtra("RET_CODE", Integer.toString(returnCode));
                if (mContext != null) {
                    mContext.sendBroadcastAsUser(localIntent, new UserHandle(UserHandle.USER_ALL));
                }
            }
            else{
                if(!TextUtils.isEmpty(mdowngradeAPKPath)) {
                    Log.d(TAG, "Installing downgraded APK ...");
                    silentInstall(mContext, mIntent, mdowngradeAPKPath, false);
                }else {
                    Log.e(TAG, "packageDeleted - context is null");
                }
            }
        }
    }

    class PackageInstallObserver extends IPackageInstallObserver.Stub {

        private Context mContext = null;

        public PackageInstallObserver(Context context) {
            mContext = context;
        }

        public void packageInstalled(String packageName, int returnCode) {
            if (DEBUG) {
                Log.d(TAG, "packageInstalled() packageName:= " + packageName + " returnCode := " + returnCode);
            }

            Intent localIntent = new Intent(ACTION_PACKAGE_ADDED_STATUS);
            localIntent.putExtra("PACKAGE_NAME", packageName);
            localIntent.putExtra("RET_CODE", Integer.toString(returnCode));
            if(mContext != null) {
                mContext.sendBroadcastAsUser(localIntent, new UserHandle(UserHandle.USER_ALL));
            }else{
                Log.e(TAG, "packageInstalled - context is null");
            }
        }
    }
}
