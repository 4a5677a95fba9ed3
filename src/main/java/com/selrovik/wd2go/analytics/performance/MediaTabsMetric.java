/*
 * Holds one metadb request's timing and the query details parsed from its URL: which of the two
 * TYPES it used, its category, and the dirs, files and recursive flags.
 */
package com.selrovik.wd2go.analytics.performance;

public class MediaTabsMetric extends NetworkAwareMetric {

	protected long mStartMetadbTimestamp;
	protected long mEndMetadbTimestamp;
	public static final String TYPES[] = {"metadb_info" , "metadb_group"}; 
	protected String				mType;
	protected String				mCategory;
	protected boolean				mDirs;
	protected boolean				mFiles;
	protected boolean				mRecursive;

	public MediaTabsMetric(String id){
		super(id);
	}
	
	public long getMetadbApiResponseTimeMs(){
		return mEndMetadbTimestamp - mStartMetadbTimestamp;
	}

}
