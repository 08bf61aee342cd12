/*
 * Parses the purchase JSON that Play signs, keeping productId and purchaseToken; a missing field
 * becomes "", while text that isn't JSON throws.
 */
package com.android.strive.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mSku;
	String mToken;

	public Purchase(String purchaseData) throws JSONException
	{
		JSONObject o = new JSONObject(purchaseData);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}
}
