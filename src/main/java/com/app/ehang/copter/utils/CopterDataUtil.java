/*
 * Stores lists of flight records as Java-serialized .dat files under ELRALIO Play/CopterData on
 * external storage, plus one guide cache object in guide.dat in the same directory. A single
 * eagerly built instance creates the directory when it is constructed. updateCopterData later
 * drains the stored files on a background thread: it sends each record while the network is up and
 * the user is logged in, rewrites the file after every send, and deletes the file once it is
 * empty.
 */
package com.app.ehang.copter.utils;

import android.os.Environment;

import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.GuideCacheBean;
import com.elralio.net.UserClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CopterDataUtil {

	private static final String CopterDataPath = new File(Environment.getExternalStorageDirectory(),"ELRALIO Play")
			.getAbsolutePath() + "/CopterData/";
	private static final String SUFFIX = ".dat";

	/**
	 * Built at class load, so the directory exists before any caller gets the instance.
	 */
	private static CopterDataUtil util = new CopterDataUtil();

	public static CopterDataUtil getInstance() {
		return util;
	}

	private CopterDataUtil() {
		createDir();
	}

	private void createDir() {
		File file = new File(CopterDataPath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * The pattern ends in a space, so timestamped files end in " .dat"; two saves within the same
	 * second produce the same name, and the later one replaces the earlier.
	 */
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");

	/**
	 * The directory is recreated only for non-empty data; a null or empty list is still written to
	 * a file.
	 */
	public void putCopterData(List<UserClass.TUDPDataEh> data) throws IOException {
		if (data != null && data.size() > 0) {
			createDir();
		}
		// 以当前时间作为文件名
		String key = mTimeFormat.format(System.currentTimeMillis());

		File file = new File(CopterDataPath + key + SUFFIX);
		FileOutputStream fo = new FileOutputStream(file);
		ObjectOutputStream oos = new ObjectOutputStream(fo);
		oos.writeObject(data);
		oos.close();
		fo.close();
	}

	/**
	 * fileName excludes the suffix, unlike getCopterData and removeCopterData, which take the full
	 * name.
	 */
	public void putCopterData(List<UserClass.TUDPDataEh> data,String fileName) throws IOException {
		if (data != null && data.size() > 0) {
			createDir();
		}

		File file = new File(CopterDataPath + fileName + SUFFIX);
		FileOutputStream fo = new FileOutputStream(file);
		ObjectOutputStream oos = new ObjectOutputStream(fo);
		oos.writeObject(data);
		oos.close();
		fo.close();
	}

	public void putGuideCache(GuideCacheBean guideCacheBean) throws Exception{
		if (guideCacheBean != null) {
			// Fixed name, so each save replaces the previous cache; a null bean writes nothing.
			File file = new File(CopterDataPath + "guide" + SUFFIX);
			FileOutputStream fo = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fo);
			oos.writeObject(guideCacheBean);
			oos.close();
			fo.close();
		}
	}

	public GuideCacheBean getGuideCache() throws Exception{

		File file = new File(CopterDataPath + "guide" + SUFFIX);
		GuideCacheBean object = null;
		// Returns null when no cache has been saved.
		if (file != null && file.exists()) {
			FileInputStream fi = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fi);
			object = (GuideCacheBean) ois.readObject();
			ois.close();
			fi.close();
		}

		return object;
	}

	public void cleanGuideCache() throws Exception{
		File file = new File(CopterDataPath + "guide" + SUFFIX);
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * 根据文件名读取飞行数据
	 */
	@SuppressWarnings("unchecked")
	public List<UserClass.TUDPDataEh> getCopterData(String fileName) throws Exception {
		// fileName must include ".dat", as returned by File.getName() on the files from
		// getAllCopterData.
		File file = new File(CopterDataPath + fileName);
		List<UserClass.TUDPDataEh> object = null;
		if (file != null && file.exists()) {
			FileInputStream fi = new FileInputStream(file);
			try {
				ObjectInputStream ois = new ObjectInputStream(fi);
				object = (List<UserClass.TUDPDataEh>) ois.readObject();
				ois.close();
			} finally {
				fi.close();
			}
		}
		return object;
	}

	public List<File> getAllCopterData(){
		File file = new File(CopterDataPath);
		List<File> list = null;
		// Null when the directory is missing; otherwise a fixed-size view of the listing, in which
		// guide.dat appears alongside the flight files.
		if (file.exists()) {
			list = Arrays.asList(file.listFiles());
		}
		return list;
	}

	public void removeCopterData(String fileName){
		File file = new File(CopterDataPath + fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Working copy of the file being drained, holding the records still to send and written back
	 * after each send.
	 */
	private List<UserClass.TUDPDataEh> tempData = null;

	public void updateCopterData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<File> list = getAllCopterData();
				tempData = new ArrayList<>();
				if(list != null && list.size() > 0){
					for(File file : list){
						try {
							List<UserClass.TUDPDataEh> cData = getCopterData(file.getName());
							// Refilled per file; records are sent 300 ms apart, so a file of three
							// records takes at least 0.9 s.
							tempData.clear();
							tempData.addAll(cData);
							for(UserClass.TUDPDataEh dt : cData){
								Thread.sleep(300);
								// A record skipped while offline or logged out stays in tempData,
								// and so in the file, for a later run.
								if(NetworkUtils.isNetworkAvailable(App.getInstance()) && CopterUtil.newInstance().getElralioNet().isLogin()){
									CopterUtil.newInstance().getElralioNet().sendGhostNewPos(dt);
									tempData.remove(dt);
									// The suffix is stripped because this overload appends it
									// again.
									putCopterData(tempData,file.getName().replace(SUFFIX,""));
								}
							}
							// The file is deleted only when every record in it was sent.
							if(tempData.size() == 0){
								removeCopterData(file.getName());
							}
						} catch (Throwable throwable) {
							// A failure in one file is logged and the loop moves on to the next
							// file.
							throwable.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
}
