/*
 * Settings shared through XDataService: three public fields, a cache path, and named string
 * settings kept in a map. The getters for the named settings are lookups by fixed key.
 */
package com.lorrazo.xlib.dataservice;

import java.util.HashMap;

/**
 * 数据服务配置
 * <p>
 * 字符串配置项：user-agent, basic-auth, user-token, group, user-name, passcode,
 * http-proxy(host:port，所有 XConnection 访问经过该代理)
 */
public class XConfig {

	/** 应用语言 */
	public String AppLang = "zh-CN";
	/** 设备标识 */
	public String DeviceId;
	/** URL后追加参数 */
	public String ConnectionAddOnsParams;
	
	/**
	 * Joined directly with names such as "data" or "urlcache", so it must end with a separator.
	 */
	private String cachePath;
	private final HashMap<String, String> strConfigs = new HashMap<String, String>();
	
	/**
	 * @return 缓存目录，以分隔符结尾
	 */
	public String getCachePath(){
		
		return cachePath;
	}
	
	public void setCachePath(String path){
		
		cachePath = path;
	}
	
	public String getConnectionUserAgent(){
		
		return getStrConfig("user-agent");
	}
	
	public String getBasicAuth(){
		
		return getStrConfig("basic-auth");
	}
	
	public String getUserToken(){
		
		return getStrConfig("user-token");
	}
	
	public String getGroup(){
		
		return getStrConfig("group");
	}
	
	public String getStrConfig(String name){
		
		// Gives null for any name that was never set or has been removed.
		return strConfigs.get(name);
	}
	
	/**
	 * 设置字符串配置项，null 删除
	 */
	public void setStrConfig(String name, String value){
		
		if(value == null)
			strConfigs.remove(name);
		else
			strConfigs.put(name, value);
	}
}
