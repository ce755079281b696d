/*
 * Callback contract for a focused scene: two methods take an Intent, one returns a String.
 */
package com.iflytek.xiri.scene;

import android.content.Intent;

public interface IFocusSceneListener {
	
	/**
	 * 文本过滤
	 *
	 */
	public void onTextFilter(Intent intent);
	
	/**
	 * 执行指令
	 *
	 */
	public void onExecute(Intent intent);
	
	/**
	 * 获取当前语境中的可见词汇
	 *
	 */
	public String onQuery();
}
