/*
 * Checks verifiedPurchase with a fresh RSA key pair. Data signed with the private key verifies
 * against the base64 public key, and the same signature over altered data gives null.
 */
package com.android.strive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest
{
	@Test public void onlyPurchasesSignedWithTheKeyVerify() throws Exception
	{
		String gem = "{\"productId\":\"gem\"}";
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(gem.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
		// The Robolectric application serves only as the context; verifiedPurchase needs nothing
		// from it but the key.
		IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
		assertEquals("gem", helper.verifiedPurchase(gem, signature).getSku());
		// Replacing gem with gold changes the signed bytes, so verify fails and null comes back
		// rather than an exception.
		assertNull(helper.verifiedPurchase(gem.replace("gem", "gold"), signature));
	}
}
