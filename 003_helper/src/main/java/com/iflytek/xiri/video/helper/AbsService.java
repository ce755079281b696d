/*
 * Base Android service that a vendor app extends, both to handle command intents sent to it and to
 * send requests to another service. onStart dispatches on the intent action: the boot action calls
 * onBoot, the unknown-channel query calls onUnknownChannelDemand and broadcasts an answer when it
 * returns true, and the TV demand calls onTVDemand. The lifecycle overrides are final, so
 * subclasses change behaviour only through the three protected hooks. The static helpers build
 * action intents with extras and all route them through startXiriService.
 */
package com.iflytek.xiri.video.helper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * xiri提供了这样的一套接口，厂商可以实现这个接口，在自己的后台服务里，进行一些xiri对外提供的支持。</br>
 * 例如：当系统启动时，后台服务就可以收到这样的通知
 *
 */
public abstract class  AbsService extends Service {
	public static String TAG = "AbsService";
	
	/**
	 * Called from onStart when the boot action arrives; the default only logs.
	 */
	protected void onBoot(){
		Log.d(TAG,"onBoot");
		
	}
	
	/**
	 * Returning true makes onStart broadcast the answer action. starttime is null when the extra
	 * is missing or blank, and channelnumber is -1 when absent. The default declines.
	 */
	protected boolean onUnknownChannelDemand(int channelnumber,String channelname, Date starttime,Intent intent) {
		Log.d(TAG,"onUnknownChannelDemand");
		
		return false;
	}
	
	/**
	 * Receives the same starttime and channelnumber defaults as onUnknownChannelDemand, plus the
	 * groupid extra, which may be null.
	 */
	protected void onTVDemand(String groupid,int channelnumber,String channelname, Date starttime,Intent intent) {
		Log.d(TAG,"onTVDemand");
	}
	
	/**
	 * Returning null means the service cannot be bound and is driven only through start intents.
	 */
	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * These lifecycle overrides only delegate to Service; being final, subclasses cannot replace
	 * them.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public final void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	
	@Override
	public final void onStart(Intent intent, int startId) {
		Log.d(TAG,"onStart");
		// Android can restart a sticky service with a null intent; in that case no hook runs.
		if(intent!=null){
			if("com.iflytek.xiri.video.BOOT".equals(intent.getAction())){
				onBoot();
			}
			if("com.iflytek.xiri.video.QUERYUNKNOWN".equals(intent.getAction())){
				try {
					int channelnumber = intent.getIntExtra("channelnumber", -1);
					String channelname = intent.getStringExtra("channelname");
					String starttime = intent.getStringExtra("starttime");
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Intent iintent = intent.getParcelableExtra("intent");
					boolean iswant = false;
					Log.d(TAG,"channelname="+channelname);
					// A blank value such as "  " trims to "", so the hook gets a null date instead
					// of a parse attempt.
					if(starttime!=null && !"".equals(starttime.trim())){
						// A value that does not match yyyy-MM-dd HH:mm:ss throws ParseException,
						// caught below, so the hook is skipped and no answer is broadcast.
						iswant = onUnknownChannelDemand(channelnumber, channelname, df.parse(starttime), iintent);
					}else{
						iswant = onUnknownChannelDemand(channelnumber, channelname, null, iintent);
					}
					Log.d(TAG,"onUnknownChannelDemand "+channelname+" iswant="+iswant);
					if(iswant){
						// The answer broadcast carries no extras, so receivers learn only that
						// some handler wants the queried channel.
						Intent in = new Intent();
						in.setAction("com.iflytek.xiri.video.svc.ANSWERUNKNOWN");
						this.sendBroadcast(in);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if("com.iflytek.xiri.video.TVDEMAND".equals(intent.getAction())){
				try {
					int channelnumber = intent.getIntExtra("channelnumber", -1);
					String channelname = intent.getStringExtra("channelname");
					String starttime = intent.getStringExtra("starttime");
					String groupid = intent.getStringExtra("groupid");
					Intent iintent = intent.getParcelableExtra("intent");
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					if(starttime!=null && !"".equals(starttime.trim())){
						// As in the query branch, an unparseable starttime skips onTVDemand
						// entirely.
						onTVDemand(groupid,channelnumber, channelname, df.parse(starttime), iintent);
					}else{
						onTVDemand(groupid,channelnumber, channelname, null, iintent);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
			}
		}
		// The superclass call runs after dispatch, whatever the action was.
		super.onStart(intent, startId);
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// The default Service implementation forwards to onStart, which is how the dispatch above
		// is reached.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public final boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**
	 * 播放某个频道
	 * @param context
	 */
	public static void demandTV(String channelname,Context context){
		Log.d(TAG,"changeChannel");
		
		Intent in = new Intent();
		in.setAction("com.iflytek.xiri.video.DEMANDTV");
		in.putExtra("channelname", channelname);
		startXiriService(context, in);
	}
	
	/**
	 * 更新频道列表
	 * @param clas
	 * @param context
	 * @param groupid 频道的分组id，厂商自定义一些id来对应某些分组
	 * @param sourcename 厂商名
	 * @param lst
	 */
	public static void updateTVChannel(Class clas,Context context,String groupid,String sourcename,List<ChannelInfo> lst){
		Log.d(TAG,"updateTVChannel");
		Intent in = new Intent();
		in.setAction("com.iflytek.xiri.video.UPDATETVCHANNEL");
		in.putExtra("classname", clas.getName());
		in.putExtra("packagename", context.getPackageName());
		in.putExtra("groupid", groupid);
		in.putExtra("sourcename", sourcename);
		
		// The cast throws ClassCastException if the passed List implementation is not
		// Serializable.
		in.putExtra("channelinfolist", (Serializable)lst);
		startXiriService(context, in);
	}
	
	/**
	 * 通知指定频道开始
	 * @param clas 服务类，这里写.class
	 * @param context 上下文
	 * @param groupid 频道的分组id
	 * @param channelnumber 频道号，小于0时传-1
	 * @param channelname 频道名
	 */
	public static void notifyChannelStart(Class clas,
			Context context,
			String groupid,
			 int channelnumber, String channelname){
		Log.d(TAG,"notifyChannelStart");
		Intent in = new Intent();
		in.setAction("com.iflytek.xiri.video.NOTIFYCHANNELSTART");
		in.putExtra("classname", clas.getName());
		in.putExtra("packagename", context.getPackageName());
		// Nulls become "" and any negative channel number becomes -1; for example -5 is sent as
		// -1.
		in.putExtra("groupid", groupid == null?"":groupid);
		in.putExtra("channelname", channelname == null?"":channelname);//频道名，如果为空就传""
		in.putExtra("channelnumber", channelnumber>=0?channelnumber:-1);
		
		startXiriService(context, in);
	}
	
	/**
	 * 通知频道关闭
	 * 
	 * @param clas
	 * @param context
	 * @param groupid 频道的分组
	 */
	public static void notifyTVEnd(Class clas,
			Context context,
			String groupid){
		Log.d(TAG,"notifyTVEnd");
		Intent in = new Intent();
		in.setAction("com.iflytek.xiri.video.NOTIFYTVEND");
		in.putExtra("classname", clas.getName());
		in.putExtra("packagename", context.getPackageName());
		in.putExtra("groupid", groupid ==null?"":groupid);
		startXiriService(context, in);
	}

	/**
	 * Android refuses a service intent with only an action, so it goes to the package of the
	 * installed service that handles it. If none does, the intent is dropped without error.
	 */
	private static void startXiriService(Context context, Intent in) {
		// The first resolved service wins if several packages handle the action.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(in, 0);
		if (services == null || services.isEmpty()) {
			return;
		}
		in.setPackage(services.get(0).serviceInfo.packageName);
		context.startService(in);
	}
}
