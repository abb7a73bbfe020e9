/*
 * Keeps, for each URL, an ETag, an expiry time and a saved copy of a downloaded file. They are
 * stored as a properties file and a data file in urlcache under the cache path, both named by the
 * URL's MD5. getCache loads a record into the fields, isTimeout checks the expiry, setCache
 * records a response, and pasteTo copies the saved file out.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.util.XCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * URL 缓存：ETag、过期时间和缓存的文件，保存在缓存目录的 urlcache 下
 *
 */
public class XUrlCache {

	public String etag;
	/** 缓存的文件 */
	public String file;
	/** 过期时间(毫秒)，0：无缓存 */
	private long expires = 0;
	
	/**
	 * 读取URL的缓存记录
	 * @return 有记录
	 */
	public boolean getCache(String url){
		
		Properties prop = new Properties();
		try(FileInputStream fis = new FileInputStream(entry(url, ".prop"))){
			prop.load(fis);
		}catch (IOException e){
			// With no record the fields stay as they were.
			return false;
		}
		etag = prop.getProperty("etag");
		file = prop.getProperty("file");
		// A record without expires loads 0, which isTimeout treats as expired.
		expires = Long.parseLong(prop.getProperty("expires", "0"));
		return true;
	}
	
	public boolean isTimeout(){
		
		return System.currentTimeMillis() >= expires;
	}
	
	/**
	 * 按应答头(ETag, Cache-Control: max-age)记录缓存，path 不为 null 时保存其文件的副本
	 */
	public void setCache(String url, HttpResponse httpResponse, String path){
		
		Header header = httpResponse.getFirstHeader("ETag");
		// Without an ETag header, any earlier etag stays and is saved again.
		if(header != null)
			etag = header.getValue();
		// With no max-age, expires stays at now, so the entry is already timed out. max-age=300
		// gives now plus 300000 ms.
		expires = System.currentTimeMillis();
		header = httpResponse.getFirstHeader("Cache-Control");
		if(header != null){
			
			Matcher m = Pattern.compile("max-age=(\\d+)").matcher(header.getValue());
			if(m.find())
				expires += Long.parseLong(m.group(1)) * 1000;
		}
		File copy = entry(url, ".dat");
		// If path is null or the copy fails, file keeps its earlier value.
		if(path != null && copyFile(new File(path), copy))
			file = copy.getPath();
		
		Properties prop = new Properties();
		prop.setProperty("expires", String.valueOf(expires));
		if(etag != null)
			prop.setProperty("etag", etag);
		if(file != null)
			prop.setProperty("file", file);
		try(FileOutputStream fos = new FileOutputStream(entry(url, ".prop"))){
			prop.store(fos, url);
		}catch (IOException e){}
	}
	
	/**
	 * 把缓存的文件拷贝到 path
	 */
	public boolean pasteTo(String path){
		
		return file != null && copyFile(new File(file), new File(path));
	}
	
	private static File entry(String url, String ext){
		
		File fdr = new File(XDataService.getInstance().getConfig().getCachePath() + "urlcache");
		fdr.mkdirs();
		return new File(fdr, XCoder.getInstance().getMD5(url) + ext);
	}
	
	private static boolean copyFile(File from, File to){
		
		try{
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}catch (IOException e){
			return false;
		}
	}
}
