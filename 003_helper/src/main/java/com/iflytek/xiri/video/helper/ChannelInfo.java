/*
 * Holds one channel's number and name; it is Serializable so a whole list can travel as one intent
 * extra.
 */
package com.iflytek.xiri.video.helper;

import java.io.Serializable;

/**
 * One channel of the list that AbsService.updateTVChannel hands to the voice service.
 */
public class ChannelInfo implements Serializable {
	public int channelnumber;
	public String channelname;

	public ChannelInfo(int channelnumber, String channelname) {
		this.channelnumber = channelnumber;
		this.channelname = channelname;
	}
}
