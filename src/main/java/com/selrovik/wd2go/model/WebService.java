/*
 * Describes one addable web service by its numeric type code, display name and drawable icon id,
 * with constants for the type codes and matching icon resources.
 */
package com.selrovik.wd2go.model;

import com.selrovik.wd2go.R;

public class WebService {
	public static final int WEB_SERVICE_CLOUD = 1;
	public static final int WEB_SERVICE_GOOGLE_DRIVE = 2;
	public static final int WEB_SERVICE_DROP_BOX = 3;
	public static final int WEB_SERVICE_SKY_DRIVE = 4;
	public static final int WEB_SERVICE_BOX = 5;
	public static final int WEB_SERVICE_BAIDU_NETDISK = 6;
	public static final int WEB_SERVICE_WDMYCLOUD = 7;
	
	public static final int ICON_RES_ID_WDMYCLOUD= R.drawable.ic_add_wd_my_cloud;
    public static final int ICON_RES_ID_GOOGLE_DRIVE = R.drawable.ic_google_drive;
    public static final int ICON_RES_ID_DROPBOX = R.drawable.ic_dropbox;
    public static final int ICON_RES_ID_SKYDRIVE = R.drawable.ic_skydrive;
    public static final int ICON_RES_ID_BOX = R.drawable.ic_box;
    public static final int ICON_RES_ID_BAIDU_NETDISK = R.drawable.ic_baidu_netdisk;
	
	/**
	 * Holds one of the WEB_SERVICE_ codes; the constructor does not check the value.
	 */
	public int webServicType;
	public String webServiceName;
	/**
	 * Expected to be one of the ICON_RES_ID_ drawables, but any resource id is accepted.
	 */
	public int iconResId;
	
	public WebService(int webServicType, String webServiceName, int iconResId){
		this.webServiceName = webServiceName;
		this.iconResId = iconResId;
		this.webServicType = webServicType;
	}
}
