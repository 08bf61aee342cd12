/*
 * Pairs a billing response code with a readable message; success means the code equals
 * IabHelper.OK.
 */
package com.android.strive.util;

// The outcome of a billing operation: the service's response code and what it means.
public class IabResult
{
	static final String[] RESPONSES = { "OK", "User canceled", "Unknown", "Billing unavailable", "Item unavailable",
			"Developer error", "Error", "Item already owned", "Item not owned" };

	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		// Codes inside the table get their name and others their number: 1 gives "Purchase (User
		// canceled)", 12 gives "Purchase (response 12)".
		mMessage = message + " (" + (response >= 0 && response < RESPONSES.length ? RESPONSES[response] : "response " + response) + ")";
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return mMessage;
	}

	@Override public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
