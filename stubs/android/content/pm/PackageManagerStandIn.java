/*
 * Stand-in for PackageManager.installPackageWithVerificationAndEncryption, a hidden call that the
 * SDK 35 host no longer has and that a framework class can't gain. It does what the device does,
 * with the Robolectric host's package manager as the device's.
 */
package android.content.pm;

import android.net.Uri;
import android.os.RemoteException;

import static org.robolectric.Shadows.shadowOf;

public final class PackageManagerStandIn {

    private static final int INSTALL_SUCCEEDED = 1;
    private static final int INSTALL_FAILED_INVALID_APK = -2;
    private static final int INSTALL_FAILED_VERSION_DOWNGRADE = -25;

    private PackageManagerStandIn() {
    }

    /** Installs the archive at packageURI and answers the observer; encryptionParams is unused. */
    public static void installPackageWithVerificationAndEncryption(PackageManager pm, Uri packageURI,
            IPackageInstallObserver observer, int flags, String installerPackageName,
            VerificationParams verificationParams, Object encryptionParams) {
        PackageInfo archive = pm.getPackageArchiveInfo(packageURI.getPath(), 0);
        String packageName = archive == null ? null : archive.packageName;
        int returnCode = INSTALL_SUCCEEDED;
        if (archive == null) {
            returnCode = INSTALL_FAILED_INVALID_APK;
        } else {
            try {
                // flags is never read, so a downgrade is refused whatever flags the caller passes,
                // unlike the device, which honours its install flags.
                if (pm.getPackageInfo(packageName, 0).getLongVersionCode() > archive.getLongVersionCode()) {
                    returnCode = INSTALL_FAILED_VERSION_DOWNGRADE;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed yet: a new install.
            }
        }
        if (returnCode == INSTALL_SUCCEEDED) {
            // The host keeps marking a package that it deleted as uninstalled until it is taken back.
            shadowOf(pm).getDeletedPackages().remove(packageName);
            shadowOf(pm).installPackage(archive);
        }
        try {
            // The observer is answered before this call returns, while on a device the install
            // finishes later and the answer comes asynchronously.
            observer.packageInstalled(packageName, returnCode);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
