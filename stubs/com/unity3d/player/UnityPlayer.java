// Stand-in for the Unity engine's player: an empty view that logs its calls and the engine's messages.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public UnityPlayer(Activity activity)
	{
		super(activity);
	}

	/**
	 * Only logs under tag UnityPlayer; Unity delivers the message to that game object's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
	}

	public Bundle getSettings()
	{
		return new Bundle();
	}

	public void init(int glesMode, boolean trueColor)
	{
	}

	public View getView()
	{
		return this;
	}

	public void pause()
	{
		Log.i("UnityPlayer", "pause");
	}

	public void resume()
	{
		Log.i("UnityPlayer", "resume");
	}

	public void quit()
	{
		Log.i("UnityPlayer", "quit");
	}

	public void configurationChanged(Configuration newConfig)
	{
	}

	public void windowFocusChanged(boolean hasFocus)
	{
	}
}
