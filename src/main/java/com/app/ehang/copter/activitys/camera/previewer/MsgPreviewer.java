/*
 * Holds one preview URL together with a selection flag. The flag starts false and changes only
 * through setIsChoosed.
 */
package com.app.ehang.copter.activitys.camera.previewer;

public class MsgPreviewer {
	private String  url;
	private boolean isChoosed=false;

	public MsgPreviewer(String url) {
		super();
		this.url = url;
	}

	public boolean isChoosed() {
		return isChoosed;
	}

	public void setIsChoosed(boolean isChoosed) {
		this.isChoosed = isChoosed;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
