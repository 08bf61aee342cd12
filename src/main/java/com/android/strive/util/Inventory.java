/*
 * Holds what queryInventoryAsync gathered, filled by IabHelper through these package-visible maps
 * and read by sku; an unknown sku gives null, or false from hasPurchase.
 */
package com.android.strive.util;

import java.util.HashMap;
import java.util.Map;

// What a query found: the details of the items asked for and the purchases owned, by sku.
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}
}
