/*
 * Registers one receiver for three voice-service actions and routes each to the
 * IFocusSceneListener passed to init. Queries are answered through the ordered broadcast's result
 * data, while execute and text-filter requests hand the whole intent to the listener. The receiver
 * lives in mReceiver between init and release; release unregisters it and clears the field, so no
 * callback reaches the listener afterwards.
 */
package com.iflytek.xiri.scene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Hands the voice service's requests for the focused screen to its IFocusSceneListener, from
 * init until release.
 */
public class FocusScene {
	public static final String ACTION_QUERY = "com.iflytek.xiri.scene.QUERY";
	public static final String ACTION_EXECUTE = "com.iflytek.xiri.scene.EXECUTE";
	public static final String ACTION_TEXT_FILTER = "com.iflytek.xiri.scene.TEXT_FILTER";

	private final Context mContext;
	/**
	 * Non-null only between init and release.
	 */
	private BroadcastReceiver mReceiver;

	public FocusScene(Context context) {
		mContext = context;
	}

	public void init(final IFocusSceneListener listener) {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ACTION_QUERY.equals(intent.getAction())) {
					// The query is an ordered broadcast: the words go back as its result.
					setResultData(listener.onQuery());
				} else if (ACTION_EXECUTE.equals(intent.getAction())) {
					listener.onExecute(intent);
				} else if (ACTION_TEXT_FILTER.equals(intent.getAction())) {
					listener.onTextFilter(intent);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_QUERY);
		filter.addAction(ACTION_EXECUTE);
		filter.addAction(ACTION_TEXT_FILTER);
		// The voice service is another app, so the receiver is exported where Android asks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	public void release() {
		// Needs the receiver that init registered; it must follow init.
		mContext.unregisterReceiver(mReceiver);
		mReceiver = null;
	}
}
