/*
 * Forwards every broadcast it gets to the one listener given at construction, whatever the
 * intent's action or extras; ACTION is what a registration filters on, so the receiver itself
 * never checks the intent.
 */
package com.lorvorix.gos.MainActivity.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the billing service's broadcast that the purchases have changed, e.g. when a pending
 * purchase was finalized, and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver
{
    public interface IabBroadcastListener
    {
        void receivedBroadcast();
    }

    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mListener.receivedBroadcast();
    }
}
