/*
 * Stand-in for Bedrock's in-app purchase manager, a billing service that is not rebuilt: the store
 * is unavailable, so nothing is ever bought and every purchase request stays unpaid.
 */
package com.alrono.bedrock.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alrono.bedrock.BedrockInterface;
import com.alrono.bedrock.wrapper.BedrockWrapper;

public class brIAPManager {
	private static final String TAG = "brIAPManager";

	public brIAPManager(BedrockInterface parent) {
	}

	public void initializeIAPService(String applicationKey) { Log.i(TAG, "no store"); }
	public int getIAPServiceStatus() { return BedrockWrapper.BR_IAP_AVAILABILITY_UNAVAILABLE; }
	public void addIAPProductID(String productID, int isOffer) { Log.i(TAG, "product " + productID); }
	public void initializeIAPConnection() { }
	public void requestPurchase(String productIdentifier) { Log.i(TAG, "unpaid: " + productIdentifier); }
	public void clearPurchase(String productIdentifier) { }
	public void shutdownIAPConnection() { }
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return false; }
	public void onResume() { }
	public void onStart() { }
}
