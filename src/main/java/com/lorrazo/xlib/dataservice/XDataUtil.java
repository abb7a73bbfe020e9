/*
 * Builds per-item cache paths from the shared cache path and the data id.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.info.XPSData;

import java.io.File;

/**
 * 数据缓存路径
 *
 */
public class XDataUtil {

	/**
	 * @return 数据的缓存目录(已创建)，以分隔符结尾
	 */
	public static String getDataCacheFdr(XPSData data){
		
		// Cache path "/c/" and id abc give "/c/data/abc/".
		File fdr = new File(XDataService.getInstance().getConfig().getCachePath() + "data", data.getDataId());
		fdr.mkdirs();
		return fdr.getPath() + File.separator;
	}
	
	public static String getDataCacheFileName(XPSData data){
		
		return data.getDataId();
	}
}
