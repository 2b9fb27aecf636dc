/*
 * Maps a url to a path under the app cache folder, dropping everything up to the first "//". get
 * returns that path only if the file exists, and set moves a downloaded file there.
 */
package com.calrarix.pp.loader.cache;

import com.calrarix.pp.application.App;

import java.io.File;

public class FileCache {

	/**
	 * 将网址转化为文件路径
	 * @param url 网址
	 * @return 文件路径
	 */
	private static String getLocalPath(String url) {
		String path=null;
		if(url==null) {
			path=null;
		}else {
			int index=url.indexOf("//");
			String filename=null;
			if(index==-1) {
				filename=url;
			}else {
				filename=url.substring(index+2);
			}
			String cachePath=App.getInstance().getCachePath();
			path=cachePath+"/"+filename;
		}
		return path;
	}

	/**
	 * 创建目录
	 * @param path
	 */
	private static void createFolders(String path) {
		if(path!=null) {
			// getLocalPath always inserts a "/", so lastIndexOf finds one here.
			String folder=path.substring(0,path.lastIndexOf("/"));
			File file=new File(folder);
			if(!file.exists()) {
				file.mkdirs();
			}
		}
	}

	/**
	 * 获取本地文件
	 * @param url 网址
	 * @return 文件路径
	 */
	public static String get(String url) {
		String path=null;
		if(url==null) {
			path=null;
		}else {
			path=getLocalPath(url);
			File file=new File(path);
			if(!file.exists()) {
				path=null;
			}
		}
		return path;
	}

	/**
	 * 保存文件到本地
	 * @param url 网址
	 * @param path 本地文件路径
	 */
	public static void set(String url, String path) {
		if(url!=null&&path!=null) {
			String localPath=getLocalPath(url);
			createFolders(localPath);
			File source=new File(path);
			if(source.exists()) {
				File target=new File(localPath);
				// Moves the temp file rather than copying it.
				source.renameTo(target);
			}
		}
	}
}
