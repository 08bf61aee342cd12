/*
 * Hosts the Unity player inside a NativeActivity and connects it to Google Play in-app billing
 * through IabHelper. onCreate builds the player, makes the window full screen, holds a Wi-Fi
 * multicast lock, and starts billing setup in the background; the setup callback sets iabSupported
 * to 1 on success or 2 on failure, and every billing call runs only when it is 1. Game code
 * registers SKUs with ClearSku and AddSku, then QuerySkuDetails fills skuPriceList in the same
 * order for GetPrice. A purchase goes from PurchaseItem through onActivityResult, the purchase
 * listener, an inventory query and consumption, and ends in a message back to Unity.
 */
package com.quaneto.striveGooglePlay;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.strive.util.IabHelper;
import com.android.strive.util.IabResult;
import com.android.strive.util.Inventory;
import com.android.strive.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UnityPlayerNativeActivity extends NativeActivity 
{
	private static final String TAG = "WalnutPlg";
	
	protected UnityPlayer mUnityPlayer;

	WifiManager.MulticastLock multicastLock;
	
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// The player must exist before the settings reads below; when unset, hide_status_bar
		// defaults to true and gles_mode to 1.
		mUnityPlayer = new UnityPlayer(this);
		
		
		// Window features must be requested before any content view is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Passing null detaches NativeActivity's own surface callbacks, so the window surface is
		// left to the Unity view set as content below.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);
		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
		allowMulticast();
		
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// Start setup. This is asynchronous and the specified listener 
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result)
			{
				// iabSupported is 0 while setup is pending, 1 after success and 2 after failure;
				// only 1 lets the billing methods below act.
				if (!result.isSuccess())
				{
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
					iabSupported = 2;
					
				}
				else
				{
					Log.d(TAG, "Succeeded setting up In-app Billing: " + result);
					iabSupported = 1;
				}
			}
		});
		
	}
	
	/**
	 * The lock is reference counted and acquired once here, so the single release in onDestroy
	 * brings its count back to zero.
	 */
	private void allowMulticast(){
		
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifi.createMulticastLock(
		this.getClass().getSimpleName());
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
		Log.d("BCXXXPlayer", "multicastLock.isHeld() = " + multicastLock.isHeld());
		Log.d("BCXXXPlayer", "multicastLock.toString() = " + multicastLock.toString());
	}
	
	/**
	 * Returns a fixed expansion-file path under external storage instead of the installed package
	 * path, so any caller of getPackageCodePath gets that file.
	 */
	@Override public String getPackageCodePath()
	{
		// Points at the main expansion OBB file on external storage.
		File sdcard = Environment.getExternalStorageDirectory();
		return sdcard
				+ "/Android/obb/" + getPackageName()
				+ "/main.57.com.walnut.striveGooglePlay.obb";
	}

	/**
	 * Returns true only when startActivity did not throw, for example false when no installed
	 * activity handles market: links.
	 */
	private boolean launchMarket() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		boolean result = false;
		try {
			startActivity(myAppLinkToMarket);
			result = true;
		} catch (Exception e) {
			
		}
		return result;
	}

	/**
	 * With null sent and delivery intents, no delivery report comes back, so true only means
	 * sendTextMessage returned without an exception.
	 */
	private boolean sendSms(String phoneNo, String sms) {
		boolean result = false;
		try {
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(phoneNo, null, sms, null, null);
			Log.i("SendSms", "Sms sent!");
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("SendSms", "Sms failed!");
		}
		return result;
	}
	

	@Override protected void onStart()
	{
		super.onStart();
	}

	@Override protected void onStop()
	{
		super.onStop();
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		super.onDestroy();

		// The lock and the billing helper are released only after super.onDestroy has run; mHelper
		// is then set to null.
		if(multicastLock!=null){
			multicastLock.release();
		}
			
		if (mHelper != null)
		{
			mHelper.dispose();
		}
		mHelper = null;
		
		
		mUnityPlayer.quit();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
		// When the activity is finishing, the player is shut down here at pause time rather than
		// waiting for onDestroy.
		if (isFinishing()) {
			mUnityPlayer.quit();
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events go straight to the player; all other keys take the normal
		// dispatch path.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);

		return super.dispatchKeyEvent(event);
	}
	
	
	
	public String GetPrefix()
	{
		return "r_";
	}
	
	
		IabHelper mHelper;
		int iabSupported = 0;
		
	
		/**
		 * skuPriceList runs parallel to skuIdList: the price at index i belongs to the SKU at
		 * index i, but only after a successful QuerySkuDetails on the current list.
		 */
		List<String> skuPriceList = new ArrayList<String>();
		List<String> skuIdList = new ArrayList<String>();
	
		// request code for the purchase flow
		static final int RC_REQUEST = 10001;
	
		// Listener that's called when we finish querying the items and
		// subscriptions we own
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
		{
			// Consumes every owned SKU that is in skuIdList and leaves other owned items alone; a
			// failed query is only logged, and Unity is not told.
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				if (result.isFailure())
				{
					Log.d("checkout", "QueryPurchases Fail");
	
					return;
				}
				
				Log.d("checkout", "QueryPurchases Succeeded");
				for (int i = 0; i < skuIdList.size(); i++)
				{
					String sku = skuIdList.get(i);
					if (inventory.hasPurchase(sku))
					{
						ConsumeItem(inventory.getPurchase(sku));
					}
				}
				
	
				
			}
		};
	
		// Callback for when a purchase is finished
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
		{
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				Log.d("checkout", "Start Purchase flow: " + result);
				
				// On failure Unity gets the helper's message; on success the SKU is not reported
				// here, because the follow-up inventory query consumes it and the consume listener
				// sends BuyOk.
				if (result.isFailure())
				{
					CallUnityBuyNo(result.getMessage());
					return;
				}
				else
				{
					QueryPurchases();
				}
	
			}
		};
	
		// Called when consumption is complete
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
		{
			public void onConsumeFinished(Purchase purchase, IabResult result)
			{
				Log.d("checkout", "Consume Purchases: " + result);
				// On success Unity receives the consumed SKU; on failure it receives a fixed text
				// instead of the result's message.
				if (result.isSuccess())
				{
					CallUnityBuyOk(purchase.getSku());
				}
				else
				{
					CallUnityBuyConsumeNo("Server Error!");
				}
				
			}
		};
	
		public void ClearSku()
		{
			skuIdList.clear();
		}
	
		public void AddSku(String sku)
		{
			skuIdList.add(sku);
		}
	
		/**
		 * Searches linearly and returns "" when billing is not ready, the id is unknown, or no
		 * price exists yet at that index. For example, with SKUs [a, b] and prices [p],
		 * GetPrice("b") returns "" because a size of 1 is not greater than 1.
		 */
		public String GetPrice(String id)
		{
			if (iabSupported == 1)
			{
				for (int i = 0; i < skuIdList.size(); i++)
				{
					if (id.equals(skuIdList.get(i)) && skuPriceList.size() > i)
					{
						return skuPriceList.get(i);
					}
				}
				return "";
			}
			return "";
		}
	
		public int GetIabSupported()
		{
			return iabSupported;
		}
	
		public void QuerySkuDetails()
		{
			if (iabSupported == 1)
			{
				// The true flag asks for SKU details for skuIdList as well as owned purchases; the
				// results arrive in mQueryFinishedListener.
				mHelper.queryInventoryAsync(true, skuIdList, mQueryFinishedListener);
			}
		}
	
		IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
		{
			public void onQueryInventoryFinished(IabResult result, Inventory inv)
			{
				Log.d("Checkout", "mQueryFinishedListener");
				if (result.isFailure())
				{
					Log.d("Checkout", "mQueryFinishedListener: Query Fail");
				}
				else
				{
					// Prices are rebuilt in skuIdList order, and any owned SKU is consumed in the
					// same pass.
					skuPriceList.clear();
					for (int i = 0; i < skuIdList.size(); i++)
					{
						String sku = skuIdList.get(i);
						String price = inv.getSkuDetails(sku).getPrice();
						Log.d("Checkout", "mQueryFinishedListener: sku: " + sku + ", price: " + price);
						skuPriceList.add(price);
						if (inv.hasPurchase(sku))
						{
							ConsumeItem(inv.getPurchase(sku));
						}
					}
				}
	
			}
		};
	
		
		public void PurchaseItem(String sku, String developerPayload)
		{
			if (iabSupported == 1)
			{
				// The purchase result returns through onActivityResult with RC_REQUEST, which
				// passes it to mPurchaseFinishedListener.
				mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
			}
		}
	
		@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			Log.d("checkout", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			// The helper handles results of its own purchase flow; any other result goes on to the
			// default handling.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data))
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
			else
			{
				Log.d("checkout", "onActivityResult handled by IABUtil.");
			}
		}
	
		public void QueryPurchases()
		{
			if (iabSupported == 1)
			{
				// Queries owned purchases only, without SKU details, and consumes them in
				// mGotInventoryListener.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
	
		}
	
		public void ConsumeItem(Purchase p)
		{
			if (iabSupported == 1)
			{
				mHelper.consumeAsync(p, mConsumeFinishedListener);
			}
		}
	
		
		public void CallUnityBuyOk(String msg)
		{
			
			// The object name and method names must match the Unity-side script exactly as
			// spelled, or the message is not delivered.
			UnityPlayer.UnitySendMessage("NativeCodeListener", "BuyGoogleItemReslutOk", msg);
		}
	
		public void CallUnityBuyNo(String msg)
		{
			UnityPlayer.UnitySendMessage("NativeCodeListener", "BuyGoogleItemReslutNo", msg);
		}
	
		public void CallUnityBuyConsumeNo(String msg)
		{
			UnityPlayer.UnitySendMessage("NativeCodeListener", "BuyGoogleItemReslutConsumeNo", msg);
		}

}
