/*
 * Receives any broadcast routed to it, including the repeating alarm that startPubnubService sets,
 * and starts PubnubService_, whose onCreate initializes PubNub and fetches history.
 */
package br.com.pelriren.app.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the {@link PubnubService} whenever a broadcast is received.
 *
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        Log.d("BootReceiver", "Entrei no onReceive");
        Intent intent = new Intent(context, PubnubService_.class);
        context.startService(intent);
    }
}
