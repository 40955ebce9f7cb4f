/*
 * Serializable holder of public string fields for a camera file, each null until assigned.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;

public class CameraFileInfo implements Serializable{
	
	public String ct;
	
	public String w;
	
	public String h;
	
	public String size;
	
	public String dur;
	
	public String vts;
	
	public String msg;
	
	public String desc;
	
	public String code;
}
