/*
 * Callbacks reporting the album selection count, whether files exist, the selection mode and which
 * select-all button to show.
 */
package com.app.ehang.copter.listener;

public interface OnNumOfAlbumItemsSelected {
	void OnNumChanged(int total);
	void OnFilesExist();
	void OnNoFiles();
	void OnSelectFinish();
	void OnSelectState();
	void showAllUnselectBtn();
	void showAllSelectBtn();
	boolean isShowOnePage();
}
