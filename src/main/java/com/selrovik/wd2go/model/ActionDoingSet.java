/*
 * Holds one user action (share, download, open, rename and so on) together with its target bean,
 * the tab it started from, an optional new name and a direct-download flag. showInfo writes a
 * debug log line naming the target, tab and action. getWdFile and getDownloadActivity convert
 * between a WdFile and its download WdActivity, so callers get either view from a bean of either
 * type.
 */
package com.selrovik.wd2go.model;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.util.Log;

public class ActionDoingSet {

	private boolean isDirectDownloading = Boolean.FALSE;
	private DatabaseBean bean;
	private int action;
	private int tabIndex;//0 for cloud; 5 for local tab; 6 for activities tab
	private String newName;

	public String getNewName() {
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}
	
	public ActionDoingSet(int action,int tabOnCreate) {
		this.action = action;
		this.tabIndex = tabOnCreate;
	}
	
	public ActionDoingSet(DatabaseBean bean, int action, int tabOnCreate) {
		this.bean = bean;
		this.action = action;
		this.tabIndex = tabOnCreate;
	}

	
	/**
	 * Logs nothing when bean is null or debug logging is off. In the downloads and activity tabs
	 * the bean is cast to WdActivity, so any other bean type throws ClassCastException there. A
	 * tab or action that no case matches leaves its text null, and string concatenation prints it
	 * as "null".
	 */
	public void showInfo(String tag){
		if(bean == null){
			return;
		}else{
			if(Log.DEBUG.get()){
				String tabInfo = null;
				String actionInfo = null;
				String objectName = null;
				switch (tabIndex) {
				case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
					tabInfo = "Cloud tab-->";
					// Only the cloud tab can hold a Device or a WdFile; any other bean there is
					// treated as a WdActivity.
					if(bean instanceof Device){
						objectName = ((Device)bean).deviceName;
					}else if(bean instanceof WdFile){
						objectName = ((WdFile)bean).name;
					}else{
						objectName = ((WdActivity)bean).name;
					}
					break;
				case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
					tabInfo = "Local tab-->";
					objectName = ((WdActivity)bean).name;
					break;	
				case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
					tabInfo = "Activity tab-->";
					objectName = ((WdActivity)bean).name;
					break;
				}
				
				switch (action) {
				case GlobalConstant.MDActivity.EDIT_SHARE:
					actionInfo = "-->>Share file";
					break;
				case GlobalConstant.MDActivity.EDIT_DOWNLOAD:
					actionInfo = "-->>Download File";
					break;
				case GlobalConstant.MDActivity.EDIT_OPEN:
					actionInfo = "-->>Open File";
					break;
				case GlobalConstant.MDActivity.EDIT_OPEN_WITH:
					actionInfo = "-->>Open As";
					break;
				case GlobalConstant.MDActivity.EDIT_RENAME:
					actionInfo = "-->>Rename File";
					break;	
				case GlobalConstant.MDActivity.EDIT_SAVE_AS:
					actionInfo = "-->>Save As";
					break;
				case GlobalConstant.MDActivity.EDIT_INFO:
					actionInfo = "-->>Property";
					break;
				case GlobalConstant.MDActivity.EDIT_DELETE:
					actionInfo = "-->>Delete File";
					break;
				case GlobalConstant.MDActivity.EDIT_MOVE:
					actionInfo = "-->>Move file";
					break;
				}
				if(Log.DEBUG.get())
					Log.i("ActionDoingInfo", tag  + "-->>" + objectName + "|||" +tabInfo + actionInfo );
				
			}else{
				return;
			}
		}
	}
	
	public void setDirectDownloading(boolean isDerictly) {
		this.isDirectDownloading = isDerictly;
	}

	public DatabaseBean getBean() {
		return bean;
	}

	public WdFile getWdFile() {
		// A null bean gives null and a WdFile is returned as it is. Any other bean is cast to
		// WdActivity and its file is returned, so a Device bean throws ClassCastException here.
		return bean!=null?(bean instanceof WdFile?(WdFile) bean:((WdActivity) bean).getWdFile()):null;
	}

	public WdActivity getDownloadActivity() {
		// Mirrors getWdFile: an activity is returned as it is, and a file yields its download
		// activity.
		return bean!=null?(bean instanceof WdActivity?(WdActivity) bean:((WdFile) bean).getWdActivityDownload()):null;
	}

	public boolean isDerictlyDownloading() {
		return isDirectDownloading;
	}

	public int getAction() {
		return action;
	}

	public int getTabIndex() {
		return tabIndex;
	}

}
