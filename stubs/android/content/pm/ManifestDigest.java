/*
 * Stand-in for the framework's hidden manifest digest, which the SDK 35 host no longer has. The
 * install request only carries it.
 */
package android.content.pm;

/**
 * Empty, unlike the framework class, which holds digest bytes.
 */
public class ManifestDigest {
}
