/*
 * Holds the consent version strings, the legal links and the sharing disclosure, with checks
 * against them that make no Android calls.
 */
package io.fensarix.joyorbit.privacy;

/** Pure, Android-independent consent rules. */
public final class ConsentState {
  /**
   * Changing either version makes decisions stored under the old one stale.
   */
  public static final String TERMS_VERSION = "arcadio-terms-v3";
  public static final String SHARING_VERSION = "arcadio-bandwidth-v1";
  public static final String PRIVACY_URL = "https://legal.example/privacy-policy";
  public static final String EULA_URL = "https://legal.example/terms-of-service";
  public static final String SHARING_DISCLOSURE =
      "If you allow it, Tellmark may use one of our partners to share your device\u2019s unused internet bandwidth. Your internet connection and public IP address may be used to route third-party traffic for commercial purposes. This uses network data. You can turn this permission off at any time in Settings. Bandwidth sharing is optional.";

  private ConsentState() {}

  public static boolean accepted(String persistedVersion) {
    // Only an exact match counts, so null, empty or an older version reads as not accepted.
    return TERMS_VERSION.equals(persistedVersion);
  }

  public static boolean mayShare(boolean termsAccepted, boolean explicitOptIn, boolean providerReady) {
    // Sharing needs all three conditions to be true.
    return termsAccepted && explicitOptIn && providerReady;
  }
}
