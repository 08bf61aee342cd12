/*
 * Drives UnityPlayerNativeActivity under Robolectric, with a stub billing service bound in place
 * of Play and the stub UnityPlayer logging under tag UnityPlayer. build registers the service,
 * sets up the activity, runs the main looper so setup work finishes, then clears the log, so
 * engine() shows only the test's own effects. Billing work is posted to the main looper, so tests
 * call idle() before reading results. PaidPlay answers OK where the plain stub refuses, which lets
 * a purchase reach signature checking.
 */
package com.quaneto.striveGooglePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.strive.util.Purchase;
import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest
{
	/**
	 * Owned purchase of gem with token t1; it is paired below with a signature that the tests
	 * expect to fail verification.
	 */
	static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
	/**
	 * Prices the stub returns; an sku outside this map, like "sword", gets no details.
	 */
	static final Map<String, String> CATALOGUE = Map.of("gem", "$0.99", "coins", "$1.99");

	// Play answering paid, for tests only
	static class PaidPlay extends InAppBillingService
	{
		PaidPlay()
		{
			super(CATALOGUE);
		}

		/**
		 * OK with a PendingIntent lets launchPurchaseFlow save its request code and start the
		 * intent sender instead of failing.
		 */
		@Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle bundle = response(0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle bundle = response(0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(List.of(GEM)));
			// The ith signature pairs with the ith purchase, so GEM is reported owned with this
			// signature.
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(List.of("c2lnbg==")));
			return bundle;
		}
	}

	static ShadowApplication application()
	{
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	static ActivityController<UnityPlayerNativeActivity> build(InAppBillingService play)
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric hands play to whatever binds this exact intent, as IabHelper.startSetup
		// does.
		application().setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Play"), play);
		ActivityController<UnityPlayerNativeActivity> controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		idle();
		// Clearing after setup drops lines logged during creation.
		ShadowLog.clear();
		return controller;
	}

	static UnityPlayerNativeActivity start()
	{
		return build(new InAppBillingService(CATALOGUE)).get();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// What reached the engine stand-in, a line each.
	static String engine()
	{
		// Each message ends in a newline, so an engine that received nothing gives "".
		String all = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			all += item.msg + "\n";
		return all;
	}

	static Object call(String name, Object... args) throws Exception
	{
		// No arguments means a method with no parameters; otherwise it must take exactly two
		// Strings. invoke returns the boxed result, for example Boolean true.
		Method method = UnityPlayerNativeActivity.class.getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] { String.class, String.class });
		method.setAccessible(true);
		// Each call starts a new activity, so calls never share state.
		return method.invoke(start(), args);
	}

	@Test public void start_showsThePlayerFullScreenAndHoldsTheMulticastLock()
	{
		UnityPlayerNativeActivity activity = start();
		assertEquals(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.multicastLock.isHeld());
	}

	@Test public void lifecycle_handsOnToThePlayerAndReleasesAtDestroy()
	{
		ActivityController<UnityPlayerNativeActivity> controller = build(new InAppBillingService(CATALOGUE));
		controller.pause().resume().destroy();
		// The stub logs pause, resume and quit, so this proves the calls reached the player in
		// lifecycle order.
		assertEquals("pause\nresume\nquit\n", engine());
		assertFalse(controller.get().multicastLock.isHeld());
		// Destroy leaves exactly one service connection unbound.
		assertEquals(1, application().getUnboundServiceConnections().size());
	}

	@Test public void packageCodePath_isTheExpansionFile()
	{
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/com.quaneto.striveGooglePlay/main.57.com.walnut.striveGooglePlay.obb",
				start().getPackageCodePath());
	}

	@Test public void launchMarket_opensTheStorePageOrFails() throws Exception
	{
		assertEquals(true, call("launchMarket"));
		Intent started = application().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.quaneto.striveGooglePlay", started.getAction() + " " + started.getDataString());
		// With activity checking on, starting an intent that no activity resolves throws, and
		// launchMarket then returns false.
		application().checkActivities(true);
		assertEquals(false, call("launchMarket"));
	}

	@Test public void sendSms_sendsTheTextOrFails() throws Exception
	{
		assertEquals(true, call("sendSms", "5551234", "hello"));
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234 hello", sent.getDestinationAddress() + " " + sent.getText());
		// SmsManager rejects an empty destination, so sendSms returns false.
		assertEquals(false, call("sendSms", "", "hello"));
	}

	@Test public void prefix()
	{
		assertEquals("r_", start().GetPrefix());
	}

	@Test public void billingSetup_succeedsOnlyWhenTheServiceBinds()
	{
		assertEquals(1, start().GetIabSupported());
		application().declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		// An unbindable action makes bindService return false, and support then reads 2 instead of
		// 1.
		assertEquals(2, start().GetIabSupported());
	}

	@Test public void prices_comeFromTheCatalogueForAddedItems()
	{
		UnityPlayerNativeActivity activity = start();
		activity.ClearSku();
		activity.AddSku("gem");
		activity.AddSku("coins");
		activity.QuerySkuDetails();
		idle();
		assertEquals("$0.99", activity.GetPrice("gem"));
		assertEquals("$1.99", activity.GetPrice("coins"));
		assertEquals("", activity.GetPrice("sword"));
		// With billing marked unsupported, GetPrice gives "" even for a priced item.
		activity.iabSupported = 2;
		assertEquals("", activity.GetPrice("gem"));
	}

	@Test public void buy_isRefusedUnpaidAndWhenTheSignatureFails()
	{
		start().PurchaseItem("gem", "payload");
		idle();
		// The plain stub answers buy requests with code 1, which reaches the engine as a canceled
		// purchase.
		assertEquals("NativeCodeListener.BuyGoogleItemReslutNo: Purchase of gem (User canceled)\n", engine());
		UnityPlayerNativeActivity activity = build(new PaidPlay()).get();
		activity.PurchaseItem("gem", "payload");
		idle();
		assertEquals(UnityPlayerNativeActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A non-matching request code is ignored without clearing the pending one, so the real
		// result below is still taken.
		assertFalse(activity.mHelper.handleActivityResult(1, Activity.RESULT_OK, null));
		// RESPONSE_CODE 0 passes the earlier checks, leaving the signature as the only reason the
		// purchase fails.
		activity.onActivityResult(UnityPlayerNativeActivity.RC_REQUEST, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", "c2lnbg=="));
		assertEquals("NativeCodeListener.BuyGoogleItemReslutNo: Purchase signature verification failed (Error)\n", engine());
	}

	@Test public void restore_consumesNothingWhoseSignatureFails()
	{
		UnityPlayerNativeActivity activity = build(new PaidPlay()).get();
		activity.AddSku("gem");
		activity.QueryPurchases();
		idle();
		// GEM is listed as owned but fails verification, so the inventory holds no purchase and
		// the engine hears nothing.
		assertEquals("", engine());
	}

	@Test public void consume_ofAnItemNotOwnedIsAServerError() throws Exception
	{
		start().ConsumeItem(new Purchase(GEM));
		idle();
		// The stub answers 8 to any consume, which the activity reports as a server error.
		assertEquals("NativeCodeListener.BuyGoogleItemReslutConsumeNo: Server Error!\n", engine());
	}
}
