/*
 * Declares the loader that LocalProbeLoader implements: initialize takes a dock and a listener
 * that is told about each loaded probe, getProbe looks one up by name, and iteration yields the
 * loaded probes.
 */
package com.telledex.behaviorstat;

import android.content.Context;

import com.landerel.behaviorstat.core.StatisticsDock;
import com.landerel.behaviorstat.core.StatisticsProbe;

/**
 * LanderelBehaviorStat 使用的 Probe 加载器接口。
 * 加载器用于获取最新的 Probe ，并在需要时加载到 LanderelBehaviorStat 中。
 */
public interface ProbeLoader extends Iterable<StatisticsProbe> {
	
	public interface ProbeLoadListener {
		public void onProbeLoaded(StatisticsProbe probe);
		
		public void onNeedRestart();
	}
	
	public void initialize(Context context, StatisticsDock dock, ProbeLoadListener listener);
	
	public void destory();
	
	public StatisticsProbe getProbe(String name);
}
