/*
 * Replaces MulticastLock.toString under Robolectric with text built from isHeld alone, such as
 * "MulticastLock held: true", so printing a lock never touches its binder.
 */
package com.quaneto.striveGooglePlay;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

// Robolectric's multicast locks lack the binder that toString() reads.
@Implements(WifiManager.MulticastLock.class)
public class ShadowNamedMulticastLock extends ShadowWifiManager.ShadowMulticastLock
{
	@Implementation @Override public String toString()
	{
		return "MulticastLock held: " + isHeld();
	}
}
