/*
 * Builds the common request headers from XConfig: user agent, basic auth, user token and language.
 * When a group is configured, it also adds the XPS identity headers XPS-ID, XPS-KEY and XPS-SIGN.
 * Three entry points produce this set for a plain map, an Apache request and an HttpURLConnection.
 * XPS-KEY joins a yyyyMMddHHmmss timestamp of the current time, the group and an optional user
 * name. XPS-SIGN is the MD5 of passcode + key + request path, except for Apache posts, where the
 * body stream is hashed in place of the path. Because of the timestamp, both values change every
 * second, so they are built anew for each request.
 */
package com.lorrazo.xlib.dataservice;

import android.net.Uri;

import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP Header
 *
 */
public class XHttpHeaders {
	
	/**
	 * HTTP 请求头
	 * @param sURL
	 * @return
	 */
	public static HashMap<String, String> getHeaders(String sURL){
		
		// Returns a new map on every call; Accept-Language is always put, even when AppLang is
		// null.
		HashMap<String, String> httpHeaders = new HashMap<String, String>(5);
		
		XConfig config = XDataService.getInstance().getConfig();
		//User Agent
		if(config.getConnectionUserAgent() != null)
			httpHeaders.put("User-Agent", config.getConnectionUserAgent());
		//basic auth
		if(config.getBasicAuth() != null)
			httpHeaders.put("Authorization", config.getBasicAuth());
		//统一验证
		String token = config.getUserToken();
		if(token != null)
			httpHeaders.put("XPS-Usertoken", token);
		//语言(与XPS中应用语言叠加)
		httpHeaders.put("Accept-Language", config.AppLang);
		
		String sGroup = config.getGroup();
		if(sGroup != null && sGroup.length() > 0){
			
			StringBuilder sbXPS = new StringBuilder(128);
			httpHeaders.put("XPS-ID", config.DeviceId);
			//20110127235959-xps01-appName
			sbXPS.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			sbXPS.append('-');
			sbXPS.append(sGroup);
			String userName = config.getStrConfig("user-name");
			if(userName != null && userName.length() > 0)
				sbXPS.append('-').append(userName);
			String sKey = sbXPS.toString();
			// The builder is emptied so it can be reused for the signature input.
			sbXPS.delete(0, sbXPS.length());
			httpHeaders.put("XPS-KEY", sKey);
			
			//MD5('passcode$key/path')：xps block post
			String sPasscode = config.getStrConfig("passcode");
			if(sPasscode != null && sPasscode.length() > 0){
				
				Uri uri = Uri.parse(sURL);		//实际HOST和URL中肯定一致，用URL
				sbXPS.append(sPasscode).append(sKey).append(uri.getPath());
				httpHeaders.put("XPS-SIGN", XCoder.getInstance().getMD5(sbXPS.toString()));
				sbXPS.delete(0, sbXPS.length());
			}
		}
		
		return httpHeaders;
	}
	
	/**
	 * XPS 请求头
	 * @param httpBase
	 */
	public static void setHeaders(HttpRequestBase httpBase){
		
		XConfig config = XDataService.getInstance().getConfig();
		//User Agent
		if(config.getConnectionUserAgent() != null)
			httpBase.addHeader("User-Agent", config.getConnectionUserAgent());
		//basic auth
		if(config.getBasicAuth() != null)
			httpBase.addHeader("Authorization", config.getBasicAuth());
		//统一验证
		String token = config.getUserToken();
		if(token != null)
			httpBase.addHeader("XPS-Usertoken", token);
		//语言(与XPS中应用语言叠加)
		httpBase.addHeader("Accept-Language", config.AppLang);
		
		final String sGroup = config.getGroup();
		if(sGroup != null && sGroup.length() > 0){
			
			StringBuilder sbXPS = new StringBuilder(128);
			httpBase.addHeader("XPS-ID", config.DeviceId);
			//20110127235959-xps01-appName
			sbXPS.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			sbXPS.append('-');
			sbXPS.append(sGroup);
			String userName = config.getStrConfig("user-name");
			if(userName != null && userName.length() > 0)
				sbXPS.append('-').append(userName);
			String sKey = sbXPS.toString();
			sbXPS.delete(0, sbXPS.length());
			httpBase.addHeader("XPS-KEY", sKey);
			
			//MD5('passcode$key/path')：xps block post
			String sPasscode = config.getStrConfig("passcode");
			if(sPasscode != null && sPasscode.length() > 0){
				
				// The branch below uses an exact class test: only a plain HttpPost signs passcode
				// + key + body, and every other request signs passcode + key + URI path.
				String xpsMD5;
				//POST：+ BODY(for SERVER, for big data query may exceed OOM，EXPENSIVE)
				if(httpBase.getClass() == HttpPost.class){
					
					sbXPS.append(sPasscode).append(sKey);
					// Reads the entity already set on the request, which is why XConnection.doPost
					// attaches the body before applyHeaders.
					HttpEntity httpEntity = ((HttpPost)httpBase).getEntity();
					if(httpEntity != null){
						
						InputStream is = null;
						try{
							is = httpEntity.getContent();
						}catch (Exception e){
							
							XLog.getLog().error("XHttpHeaders.setHeaders", e);
						}
						// If getContent fails, the error is logged and is remains null when passed
						// to getMD5.
						xpsMD5 = XCoder.getInstance().getMD5(sbXPS.toString(), is);
					}else{
						
						xpsMD5 = XCoder.getInstance().getMD5(sbXPS.toString());
					}
				}else{
					
					//GET：不带BODY(httpBase.getRequestLine().getUri())
					URI uri = httpBase.getURI();
					sbXPS.append(sPasscode).append(sKey).append(uri.getPath());
					xpsMD5 = XCoder.getInstance().getMD5(sbXPS.toString());
				}
				sbXPS.delete(0, sbXPS.length());
				// addHeader appends, so calling this twice on one request adds a second XPS-SIGN.
				httpBase.addHeader("XPS-SIGN", xpsMD5);
			}
		}
	}
	
	/**
	 * XPS 请求头
	 * @param httpURLConnection
	 */
	public static void setHeaders(HttpURLConnection httpURLConnection){
		
		XConfig config = XDataService.getInstance().getConfig();
		//User Agent
		if(config.getConnectionUserAgent() != null)
			httpURLConnection.setRequestProperty("User-Agent", config.getConnectionUserAgent());
		//basic auth
		if(config.getBasicAuth() != null)
			httpURLConnection.setRequestProperty("Authorization", config.getBasicAuth());
		//统一验证
		String token = config.getUserToken();
		if(token != null)
			httpURLConnection.setRequestProperty("XPS-Usertoken", token);
		//语言(与XPS中应用语言叠加)
		httpURLConnection.setRequestProperty("Accept-Language", config.AppLang);
		
		// The group is read through getStrConfig("group") rather than getGroup, as the other two
		// methods do.
		String sGroup = config.getStrConfig("group");
		if(sGroup != null && sGroup.length() > 0){
			
			StringBuilder sbXPS = new StringBuilder(128);
			httpURLConnection.setRequestProperty("XPS-ID", config.DeviceId);
			//20110127235959-xps01-appName
			sbXPS.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			sbXPS.append('-');
			sbXPS.append(sGroup);
			String userName = config.getStrConfig("user-name");
			if(userName != null && userName.length() > 0)
				sbXPS.append('-').append(userName);
			String sKey = sbXPS.toString();
			sbXPS.delete(0, sbXPS.length());
			httpURLConnection.setRequestProperty("XPS-KEY", sKey);
			
			//MD5('passcode$key/path')：xps block post
			String sPasscode = config.getStrConfig("passcode");
			// Only GET connections are signed here; other methods get XPS-KEY but no XPS-SIGN.
			// setRequestProperty replaces earlier values, so repeated calls do not duplicate
			// headers.
			if(sPasscode != null && sPasscode.length() > 0 && "GET".equals(httpURLConnection.getRequestMethod())){
				
				sbXPS.append(sPasscode).append(sKey).append(httpURLConnection.getURL().getPath());
				httpURLConnection.setRequestProperty("XPS-SIGN", XCoder.getInstance().getMD5(sbXPS.toString()));
				sbXPS.delete(0, sbXPS.length());
			}
		}
	}
}
