/*
 * Adds network setters and the tester for builders whose metrics carry LAN and Wi-Fi flags. lan
 * and wifi write to the metric that fetchMetric returns for the calling thread, and every setter
 * returns the builder for chaining.
 */
package com.selrovik.wd2go.analytics.performance;

import com.selrovik.wd2go.analytics.health.NasTester;

import java.util.concurrent.ExecutorService;

public abstract class NetworkAwareMetricBuilder<M extends NetworkAwareMetric, T extends NetworkAwareMetricBuilder> extends BaseMetricBuilder<M, T>{
	
	protected NasTester mNasTester;
	
	public NetworkAwareMetricBuilder(NasTester tester, ExecutorService executor){
		super(executor);
		mNasTester = tester;
	}

	@SuppressWarnings("unchecked")
	public T lan(boolean lan){
		// Needs the calling thread to be bound to a metric already, otherwise there is nothing to
		// write to.
		M metric = fetchMetric();
		metric.mOnLan = lan;
		return (T) this;
	}
	
	@SuppressWarnings("unchecked")
	public T wifi(boolean wifi){
		M metric = fetchMetric();
		metric.mOnWifi = wifi;
		return (T) this;
	}
	
	@SuppressWarnings("unchecked")
	public T signalStrength(String signalStrength){
		return (T) this;
	}
}
