/*
 * Adds headers for outside sites from the shared config. User-Agent is added only when one is set,
 * and Accept-Language is always added from AppLang.
 */
package com.lorrazo.xlib.http;

import com.lorrazo.xlib.dataservice.XConfig;
import com.lorrazo.xlib.dataservice.XDataService;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 外部网站的请求头：不带 XPS 身份
 *
 */
public class XHttpParams {

	public void setHeaders(HttpRequestBase httpBase){
		
		XConfig config = XDataService.getInstance().getConfig();
		if(config.getConnectionUserAgent() != null)
			httpBase.addHeader("User-Agent", config.getConnectionUserAgent());
		httpBase.addHeader("Accept-Language", config.AppLang);
	}
}
