/*
 * Parses one entry of the details list, keeping productId and price, each "" when absent.
 */
package com.android.strive.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	String mSku;
	String mPrice;

	public SkuDetails(String details) throws JSONException
	{
		JSONObject o = new JSONObject(details);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getPrice()
	{
		return mPrice;
	}
}
