/*
 * Declares media search on a device, either by keyword alone or by keyword with month and year
 * keys, returning pages of WdFileMedia in a ReleasableList.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.Device;

public interface SearchAgent extends OrionDeviceAgent {
	public static final String SEARCH_ORDERBY_DATE = "date";
	/** The search filter for search fileName and createDate or lastWriteDate */
	public static final int SEARCH_FILTER_DATE = 2;		
	/**
	 * Search by Media
	 */
	public ReleasableList<WdFileMedia> searchByKeyword(Device device, String keyword, String path, int mediaType,
			String limit, String orderBy, String orderDir, int startAt, boolean needReturnJSON) ;

	/**
	 * Takes the same paging and ordering parameters as searchByKeyword, plus monthKey and yearKey;
	 * limit is a String while startAt is an int.
	 */
	public ReleasableList<WdFileMedia> searchByKeywordAndDate(Device device, String keyword, String path, int mediaType,
			String limit, String orderBy, String orderDir, String monthKey, String yearKey, int startAt,
			boolean needReturnJSON);
}
