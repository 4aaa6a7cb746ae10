/*
 * Host patch for Robolectric, the device stand-in: an empty shadow, so that the platform's own
 * SigningInfo answers with the signers read from an APK. Named in robolectric.properties.
 */
package io.fensarix.joyorbit.device;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowSigningInfo {}
