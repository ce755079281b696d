/*
 * Checks FocusScene on a resumed Activity by sending the three broadcasts the voice service would
 * send, then draining the main looper. The listener records the execute and text-filter intents
 * and always answers queries with "play,pause". A final receiver on the ordered query collects the
 * query's result data into answers.
 */
package com.iflytek.xiri.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FocusSceneTest {
	private final List<Intent> executed = new ArrayList<Intent>();
	private final List<Intent> filtered = new ArrayList<Intent>();
	private final List<String> answers = new ArrayList<String>();
	private Activity activity;
	private FocusScene scene;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).create().resume().get();
		scene = new FocusScene(activity);
		scene.init(new IFocusSceneListener() {
			public void onTextFilter(Intent intent) {
				filtered.add(intent);
			}
			public void onExecute(Intent intent) {
				executed.add(intent);
			}
			public String onQuery() {
				return "play,pause";
			}
		});
	}

	/** Sends what the voice service sends; the query's result data goes to answers. */
	private void voiceService() {
		// No initial result data is given, so any answer can only come from FocusScene's receiver
		// setting it.
		activity.sendOrderedBroadcast(new Intent(FocusScene.ACTION_QUERY), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(getResultData());
			}
		}, null, 0, null, null);
		activity.sendBroadcast(new Intent(FocusScene.ACTION_EXECUTE).putExtra("cmd", "play"));
		activity.sendBroadcast(new Intent(FocusScene.ACTION_TEXT_FILTER).putExtra("text", "next"));
		// Robolectric queues broadcasts on the main looper, and nothing is delivered until the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theVoiceServiceReachesTheFocusedScreen() {
		voiceService();

		assertEquals("[play,pause]", answers.toString());
		assertEquals(1, executed.size());
		assertEquals("play", executed.get(0).getStringExtra("cmd"));
		assertEquals(1, filtered.size());
		assertEquals("next", filtered.get(0).getStringExtra("text"));
	}

	@Test
	public void nothingReachesTheListenerAfterRelease() {
		scene.release();
		voiceService();

		// After release no receiver sets result data, so the final receiver reads null, which
		// prints as "[null]".
		assertEquals("[null]", answers.toString());
		assertTrue(executed.isEmpty());
		// Release cuts off all three actions, not just the query.
		assertTrue(filtered.isEmpty());
	}
}
