/*
 * Groups the MsgLocalFile entries that share one date, so a whole date group can be selected or
 * cleared at once and its selected entries counted.
 */
package com.app.ehang.copter.activitys.NewHome.msg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Function : 文件时间预览对象
 */
public class FilePreviewItem {
	public Date date;
	public List<MsgLocalFile> list = new ArrayList<MsgLocalFile>();

	public void setIsChoosed(boolean choosed) {
		for (int i = 0; i != list.size(); i++) {
			list.get(i).setIsChoosed(choosed);
		}
	}

	// 取得已经选择的item的数目
	public int getChoosenItemSum() {
		int sum = 0;
		for (int i = 0; i != list.size(); i++) {
			if (list.get(i).isChoosed()) {
				sum++;
			}
		}
		return sum;
	}
}
