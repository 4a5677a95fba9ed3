/*
 * Holds one get-shares call's share count and its request and response timestamps; their
 * difference is the API response time.
 */
package com.selrovik.wd2go.analytics.performance;

public class GetSharesMetric extends NetworkAwareMetric{

	protected long mStartSharesRequestTimestamp;
	protected long mEndSharesRequestTimestamp;
	protected int mNumberOfShares;
	
	public GetSharesMetric(String id){
		super(id);
	}
	
	public long getApiResponseTimeMs(){
		return mEndSharesRequestTimestamp - mStartSharesRequestTimestamp;
	}

}
