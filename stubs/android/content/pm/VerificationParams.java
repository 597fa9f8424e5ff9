/*
 * Stand-in for the framework's hidden install verification parameters, which the SDK 35 host no
 * longer has. The install request only carries them.
 */
package android.content.pm;

import android.net.Uri;

/**
 * Only stores its arguments; unlike the framework class it has no getters and cannot be parcelled.
 */
public class VerificationParams {

    private final Uri mVerificationURI;
    private final Uri mOriginatingURI;
    private final Uri mReferrer;
    private final int mOriginatingUid;
    private final ManifestDigest mManifestDigest;

    public VerificationParams(Uri verificationURI, Uri originatingURI, Uri referrer,
            int originatingUid, ManifestDigest manifestDigest) {
        mVerificationURI = verificationURI;
        mOriginatingURI = originatingURI;
        mReferrer = referrer;
        mOriginatingUid = originatingUid;
        mManifestDigest = manifestDigest;
    }
}
