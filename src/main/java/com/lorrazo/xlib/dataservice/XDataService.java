/*
 * Process-wide singleton owning one XConfig. Every caller gets the same instance, so settings are
 * shared.
 */
package com.lorrazo.xlib.dataservice;

/**
 * 数据服务，持有配置
 *
 */
public class XDataService {

	private static final XDataService service = new XDataService();
	
	private final XConfig config = new XConfig();
	
	public static XDataService getInstance(){
		
		return service;
	}
	
	public XConfig getConfig(){
		
		return config;
	}
}
