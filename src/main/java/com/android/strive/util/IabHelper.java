/*
 * Talks to Google Play's billing service over a bound connection. startSetup binds it and reports
 * whether billing is supported. After that, queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync post their work to the main looper and call the service through mService. A
 * purchase flow ends when the activity passes its result to handleActivityResult, which matches
 * the saved request code and reports to the saved listener. Every purchase, whether from the owned
 * list or from a finished flow, passes through verifiedPurchase against the public key given at
 * construction, and dispose unbinds the service.
 */
package com.android.strive.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Google Play In-app Billing v3 for in-app items; listeners are called on the main thread.
public class IabHelper
{
	static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;
	/**
	 * Response codes as the service numbers them; IabResult.RESPONSES names each one at the same
	 * index.
	 */
	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ERROR = 6;

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * All async work runs on the main looper, so service calls and listener callbacks happen on
	 * the main thread, after the caller's current message returns.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * -1 while no purchase flow is pending; only a result carrying this exact request code is
	 * taken by handleActivityResult.
	 */
	int mRequestCode = -1;
	/**
	 * Saved together with mRequestCode when a buy intent is launched, and called once its activity
	 * result arrives.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binding is asynchronous: the listener gets the isBillingSupported code once connected, or
	 * BILLING_UNAVAILABLE at once if bindService returns false.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				// Later calls then find mService null until the service connects again.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// The listener hears the service's own code, for example 0 (OK) when API 3 in-app
				// billing is supported.
				listener.onIabSetupFinished(new IabResult(mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP), "Billing setup"));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package means only the Play Store's service can answer this bind.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service cannot be bound"));
	}

	public void dispose()
	{
		// Only a set-up helper unbinds; clearing the connection makes a second dispose do nothing,
		// though mService keeps its last value.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * When querySkuDetails is true, moreSkus must hold the skus to price; a null list throws
	 * inside the copy and ends as an ERROR result.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Inventory inv = new Inventory();
				IabResult result;
				try
				{
					// The continuation token is null, so only the first page of owned purchases is
					// read.
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					result = new IabResult(owned.getInt("RESPONSE_CODE"), "Purchases query");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// A failed response stops the loop before data.size() is read, so the lists
					// are only touched after success; the ith signature belongs to the ith data
					// string.
					for (int i = 0; result.isSuccess() && i < data.size(); i++)
					{
						Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
						// Purchases that fail verification are dropped without a report; two with
						// the same sku keep the last.
						if (purchase != null)
							inv.mPurchaseMap.put(purchase.getSku(), purchase);
					}
					// Details are asked for only after the purchases query succeeded, and their
					// result replaces the earlier one as the one reported.
					if (result.isSuccess() && querySkuDetails)
					{
						Bundle query = new Bundle();
						query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
						result = new IabResult(details.getInt("RESPONSE_CODE"), "Item details query");
						ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
						for (int i = 0; result.isSuccess() && i < list.size(); i++)
						{
							SkuDetails d = new SkuDetails(list.get(i));
							inv.mSkuMap.put(d.mSku, d);
						}
					}
				}
				catch (Exception e)
				{
					// Any exception, such as a null mService before the service connects, becomes
					// ERROR; the listener still gets whatever inv held so far.
					result = new IabResult(ERROR, "Inventory query: " + e);
				}
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * On OK the listener is kept and called later from handleActivityResult; any other response or
	 * an exception calls it right away with a null purchase.
	 */
	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String developerPayload)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
					int response = buy.getInt("RESPONSE_CODE");
					if (response == OK)
					{
						mRequestCode = requestCode;
						mPurchaseListener = listener;
						PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
						act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
						return;
					}
					result = new IabResult(response, "Purchase of " + sku);
				}
				catch (Exception e)
				{
					result = new IabResult(ERROR, "Purchase of " + sku + ": " + e);
				}
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	/**
	 * Returns false for a request code it did not start, so the activity can handle that result
	 * itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode)
			return false;
		// Cleared first, so a second delivery of the same result is ignored.
		mRequestCode = -1;
		IabResult result = new IabResult(OK, "Purchase");
		Purchase purchase = null;
		// Checks run in order: cancel or no data gives USER_CANCELED, then a nonzero RESPONSE_CODE
		// (a missing extra counts as OK), then the signature. For example, RESULT_OK with code 7
		// gives "Purchase (Item already owned)".
		if (resultCode != Activity.RESULT_OK || data == null)
			result = new IabResult(USER_CANCELED, "Purchase");
		else if (data.getIntExtra("RESPONSE_CODE", OK) != OK)
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", OK), "Purchase");
		else if ((purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) == null)
			result = new IabResult(ERROR, "Purchase signature verification failed");
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// The message names the sku, for example "Consume of gem (OK)" when the service
				// answers 0.
				listener.onConsumeFinished(purchase, new IabResult(mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()), "Consume of " + purchase.getSku()));
			}
		});
	}

	// The purchase if Play's signature on its data verifies with the key; a key that does not decode fails.
	Purchase verifiedPurchase(String purchaseData, String signature)
	{
		try
		{
			// The key is decoded on every call. Null data or signature, undecodable base64, or
			// data that Purchase cannot parse as JSON also end in the catch and return null.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(purchaseData);
		}
		catch (Exception e)
		{
			Log.w("IabHelper", "Purchase signature check: " + e);
		}
		return null;
	}
}
