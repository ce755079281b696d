/*
 * Tests both directions of AbsService with Robolectric. Incoming: start() builds a service around
 * an intent named com.iflytek.xiri.video.<action> with fixed channel extras, runs onStartCommand,
 * and returns the hook calls that TvService recorded as strings. Outgoing: voiceService() fakes an
 * installed tv.yuyin package whose service accepts the four video actions, runs one static
 * AbsService call and returns the intent it started. Answers to unknown-channel queries are read
 * from the broadcasts the application sent.
 */
package com.iflytek.xiri.video.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AbsServiceTest {
	/** A TV maker's service, as the voice service starts it. */
	public static class TvService extends AbsService {
		final List<String> calls = new ArrayList<String>();
		/**
		 * The value onUnknownChannelDemand returns; when it is true the tests expect an
		 * ANSWERUNKNOWN broadcast.
		 */
		boolean claim;

		/**
		 * Flattens the hook's date and nested intent for comparison, writing "null" for whichever
		 * is missing; for example, no date and a tv.PLAY intent give "null tv.PLAY".
		 */
		private static String text(Date starttime, Intent intent) {
			return (starttime == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(starttime))
					+ " " + (intent == null ? null : intent.getAction());
		}

		@Override
		protected void onBoot() {
			calls.add("boot");
		}

		@Override
		protected boolean onUnknownChannelDemand(int channelnumber, String channelname, Date starttime, Intent intent) {
			calls.add(channelnumber + " " + channelname + " " + text(starttime, intent));
			return claim;
		}

		@Override
		protected void onTVDemand(String groupid, int channelnumber, String channelname, Date starttime, Intent intent) {
			calls.add(groupid + " " + channelnumber + " " + channelname + " " + text(starttime, intent));
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private List<String> start(boolean claim, String action, String starttime) {
		Intent intent = new Intent("com.iflytek.xiri.video." + action).putExtra("channelnumber", 5)
				.putExtra("channelname", "CCTV-5").putExtra("groupid", "sports")
				.putExtra("intent", new Intent("tv.PLAY"));
		if (starttime != null) {
			intent.putExtra("starttime", starttime);
		}
		ServiceController<TvService> controller = Robolectric.buildService(TvService.class).withIntent(intent).create();
		// claim has to be set before startCommand, because the hook reads it during that call.
		controller.get().claim = claim;
		controller.startCommand(0, 1);
		return controller.get().calls;
	}

	private List<Intent> answers() {
		// Every broadcast the application has sent during this test, in send order.
		return shadowOf(app).getBroadcastIntents();
	}

	@Test
	public void bootCallsOnBoot() {
		assertEquals(Arrays.asList("boot"), start(false, "BOOT", null));
	}

	@Test
	public void aClaimedUnknownChannelIsAnswered() {
		assertEquals(Arrays.asList("5 CCTV-5 2026-12-16 20:30:00 tv.PLAY"), start(true, "QUERYUNKNOWN", "2026-12-16 20:30:00"));
		assertEquals(1, answers().size());
		assertEquals("com.iflytek.xiri.video.svc.ANSWERUNKNOWN", answers().get(0).getAction());
	}

	@Test
	public void anUnknownChannelLeftAloneOrMalformedIsNotAnswered() {
		// A blank starttime reaches the hook as a null date, but an unparseable one ("tonight")
		// stops the request before the hook runs, even with claim set.
		assertEquals(Arrays.asList("5 CCTV-5 null tv.PLAY"), start(false, "QUERYUNKNOWN", " "));
		assertTrue(start(true, "QUERYUNKNOWN", "tonight").isEmpty());
		// Neither case is answered: the first is unclaimed and the second never reaches the hook.
		assertTrue(answers().isEmpty());
	}

	@Test
	public void tvDemandGivesItsGroup() {
		assertEquals(Arrays.asList("sports 5 CCTV-5 2026-12-16 20:30:00 tv.PLAY"), start(false, "TVDEMAND", "2026-12-16 20:30:00"));
	}

	/** Registers the voice service for the four calls and returns what reached it. */
	private Intent voiceService(Runnable call) {
		PackageInfo info = new PackageInfo();
		info.packageName = "tv.yuyin";
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		packageManager.installPackage(info);
		ComponentName component = new ComponentName("tv.yuyin", "tv.yuyin.VideoService");
		packageManager.addServiceIfNotPresent(component);
		IntentFilter filter = new IntentFilter("com.iflytek.xiri.video.DEMANDTV");
		filter.addAction("com.iflytek.xiri.video.UPDATETVCHANNEL");
		filter.addAction("com.iflytek.xiri.video.NOTIFYCHANNELSTART");
		filter.addAction("com.iflytek.xiri.video.NOTIFYTVEND");
		// Without this filter the call resolves to nothing and no service starts, as the last test
		// shows.
		packageManager.addIntentFilterForService(component, filter);
		call.run();
		// null here would mean nothing was started, and the package check would fail.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals("tv.yuyin", intent.getPackage());
		return intent;
	}

	@Test
	public void demandTVAsksTheVoiceServiceToPlay() {
		Intent intent = voiceService(() -> AbsService.demandTV("CCTV-1", app));
		assertEquals("com.iflytek.xiri.video.DEMANDTV", intent.getAction());
		assertEquals("CCTV-1", intent.getStringExtra("channelname"));
	}

	@Test
	public void updateTVChannelHandsOverTheWholeList() {
		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>(Arrays.asList(new ChannelInfo(1, "CCTV-1"), new ChannelInfo(2, "CCTV-2")));
		Intent intent = voiceService(() -> AbsService.updateTVChannel(TvService.class, app, "news", "maker", channels));

		assertEquals("com.iflytek.xiri.video.UPDATETVCHANNEL", intent.getAction());
		assertEquals(TvService.class.getName(), intent.getStringExtra("classname"));
		assertEquals(app.getPackageName(), intent.getStringExtra("packagename"));
		assertEquals("news", intent.getStringExtra("groupid"));
		assertEquals("maker", intent.getStringExtra("sourcename"));
		// The list arrives as one Serializable extra, so its elements come back as ChannelInfo
		// objects.
		List<?> sent = (List<?>) intent.getSerializableExtra("channelinfolist");
		assertEquals(2, sent.size());
		assertEquals(2, ((ChannelInfo) sent.get(1)).channelnumber);
		assertEquals("CCTV-2", ((ChannelInfo) sent.get(1)).channelname);
	}

	@Test
	public void playbackStateSendsBlanksForMissingValues() {
		Intent intent = voiceService(() -> AbsService.notifyChannelStart(TvService.class, app, null, -5, null));
		assertEquals("com.iflytek.xiri.video.NOTIFYCHANNELSTART", intent.getAction());
		assertEquals("", intent.getStringExtra("groupid"));
		assertEquals("", intent.getStringExtra("channelname"));
		// A negative channel number is sent as -1, so -5 becomes -1, and a null group or name is
		// sent as an empty string.
		assertEquals(-1, intent.getIntExtra("channelnumber", 0));

		intent = voiceService(() -> AbsService.notifyTVEnd(TvService.class, app, null));
		assertEquals("com.iflytek.xiri.video.NOTIFYTVEND", intent.getAction());
		assertEquals(TvService.class.getName(), intent.getStringExtra("classname"));
		assertEquals("", intent.getStringExtra("groupid"));
	}

	@Test
	public void callsAreDroppedWhenNoVoiceServiceIsInstalled() {
		AbsService.demandTV("CCTV-1", app);
		AbsService.updateTVChannel(TvService.class, app, "news", "maker", new ArrayList<ChannelInfo>());
		AbsService.notifyChannelStart(TvService.class, app, "news", 1, "CCTV-1");
		AbsService.notifyTVEnd(TvService.class, app, "news");
		// With no voice package installed, none of the four calls starts a service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
