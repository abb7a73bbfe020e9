/*
 * Runs one HTTP exchange at a time over Apache HttpClient and leaves the outcome in public fields
 * (httpCode, result, message, headers) for the caller to read afterwards. doGet and doPost load
 * the reply into memory, while downloadFile streams it to a file. Each of them first calls
 * resetState, builds a fresh client from the shared clientParams and adds headers through
 * applyHeaders. It then passes the response through readBody, handleResponse and readHeaders in
 * that order. An XUrlCache supplies ETags and freshness, so unchanged content is reported as code
 * 304 instead of a new body. Per-call state lives in fields, so overlapping calls on one instance
 * would overwrite each other's results.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP 访问
 *
 */
public class XConnection {

	/**
	 * When true, readBody writes every received body to a timestamped .xc.log file under the cache
	 * path; the field is static, so it affects all instances.
	 */
	public static boolean mLogHttp = false;
	
	private boolean connected;
	private boolean cancelled;
	public int httpCode;
	/**
	 * Set to 0 after a successful call; otherwise it holds one of the error codes set by the
	 * request methods or by handleResponse.
	 */
	public int result;
	public String message;
	public HashMap<String, String> headers;
	private byte[] responseBody;
	/**
	 * Reset to -1 for each call; readBody falls back to the decoded body length when the entity
	 * reports less than 1.
	 */
	private long contentLength = 0;
	
	/**
	 * Cleared by setTimeout, which stops doPost from deriving a size-based read timeout.
	 */
	private boolean autoTimeout = true;
	private String userAgent;
	private String postContentType = null;
	/**
	 * Held only while a request runs, so cancel can abort it from another thread; it is set back
	 * to null after each call.
	 */
	private HttpRequestBase request;
	private XHttpParams httpParams = null;
	/**
	 * Shared by every client built on this instance, so timeout and proxy settings persist across
	 * calls.
	 */
	private HttpParams clientParams = new BasicHttpParams();
	
	public XConnection(){

		// Allows 20 s to connect and 30 s between reads; setTimeout changes only the read timeout.
		HttpConnectionParams.setConnectionTimeout(clientParams, 20000);
		HttpConnectionParams.setSoTimeout(clientParams, 30000);
		//代理(host:port)
		String proxy = XDataService.getInstance().getConfig().getStrConfig("http-proxy");
		// Without an http-proxy entry, requests go direct.
		if(proxy != null)
			ConnRouteParams.setDefaultProxy(clientParams, HttpHost.create(proxy));
	}
	
	/**
	 * 设置超时(单位:毫秒)
	 * @param timeout
	 */
	public void setTimeout(int timeout){
		
		// Only the socket read timeout changes; the 20 s connect timeout stays.
		autoTimeout = false;
		HttpConnectionParams.setSoTimeout(clientParams, timeout);
	}
	
	/**
	 * 设置UserAgent
	 * @param s
	 */
	public void setUserAgent(String s){
		
		userAgent = s;
	}
	
	/**
	 * 设置Post数据类型，缺省为 text/xml
	 * @param s
	 */
	public void setPostContentType(String s){
		
		postContentType = s;
		// An empty string is treated like null, so doPost falls back to text/xml.
		if(s != null && s.length() <= 0)
			postContentType = null;
	}
	
	/**
	 * 设置HTTP指定参数
	 * @param httpParams
	 */
	public void setHttpParams(XHttpParams httpParams) {
		
		this.httpParams = httpParams;
	}
	
	/**
	 * HTTP访问之后，是否已经连接
	 * @return
	 */
	public boolean isConnected(){
		
		return connected;
	}
	
	/**
	 * HTTP访问之后的应答头
	 * @return
	 */
	public HashMap<String, String> getResponseHeaders(){
		
		return headers;
	}
	
	/**
	 * HTTP访问之后的应答内容
	 * @return
	 */
	public byte[] getResponseBody(){
		
		return responseBody;
	}
	
	public void cancel(){
		
		cancelled = true;
		// Aborting makes the pending execute throw; the catch block then sees cancelled and
		// records 65538 rather than 73728.
		if(request != null)
			request.abort();
	}
	
	/**
	 * 下载
	 * @param url
	 * @param xurl
	 * @return
	 */
	public byte[] doGet(String url, XUrlCache xurl){
		
		// Allows one retry: the loop runs at most twice and repeats only after an exception.
		int tryTimes = 1;
		XLog.getLog().debug("doGet: " + url);
		if(url == null || url.length() <= 0){
			result = 65540;
			return null;
		}
		resetState();
		
		// A fresh cache entry skips the network entirely; httpCode 304 with a null return tells
		// the caller to use its cached copy.
		if(xurl != null && !xurl.isTimeout()){
			//不超时(不过期)
			XLog.getLog().debug("doGet from cache.");
			httpCode = 304;
			return null;
		}
		
		HttpClient httpClient = new DefaultHttpClient(clientParams);
		HttpGet httpGet = new HttpGet(buildUrl(url));
		request = httpGet;
		applyHeaders(httpGet);
		// With a stored ETag the server can reply 304, which handleResponse accepts as success.
		if(xurl != null && xurl.etag != null)
			//有缓存：If-None-Match:{Etag}
			httpGet.addHeader("If-None-Match", xurl.etag);
		httpGet.addHeader("Accept-Encoding", "gzip, deflate");
		
		while(true){
			
			try{
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				if(httpEntity != null)
					readBody(httpEntity);
				
				connected = true;
				result = 0;
				// A true result from handleResponse means an error, so the body (possibly an error
				// document) is discarded; on success the headers are kept and the cache entry is
				// refreshed from the response.
				if(handleResponse(httpResponse, false)){
					responseBody = null;
				}else{
					
					//相关头信息
					readHeaders(httpResponse);
					if(xurl != null)
						xurl.setCache(url, httpResponse, null);
				}
				break;
			}catch (Exception e){
				
				XLog.getLog().error("doGet error:", e);
				message = e.getMessage();
				headers = null;
				if(cancelled)
					result = 65538;
				else
					result = 73728;
			}
			if(tryTimes <= 0)
				break;
			tryTimes --;
		}
		// Each call owns its client, and shutting down its connection manager releases that
		// client's connections; the client is never reused.
		httpClient.getConnectionManager().shutdown();
		request = null;
		return responseBody;
	}
	
	/**
	 * 上传
	 * @param url
	 * @param act
	 * @param body
	 * @return
	 */
	public byte[] doPost(String url, String act, byte[] body){
		
		XLog.getLog().debug("doPost: " + url);
		if(url == null || url.length() <= 0){
			result = 65540;
			return null;
		}
		resetState();
		
		// Bodies over 100 KB get 30 s plus 60 ms per KB: a 512000-byte body is 500 KB, so the
		// timeout is 30000 + 500*60 = 60000 ms. setTimeout also clears autoTimeout, so this value
		// stays for later posts on the instance.
		if(body != null && body.length > 1024*100 && autoTimeout)
			//>100K，100K以下用30秒
			setTimeout(30*1000 + (body.length / 1024) * 60);
		
		HttpClient httpClient = new DefaultHttpClient(clientParams);
		HttpPost httpPost = new HttpPost(buildUrl(url));
		request = httpPost;

		try{
			// The entity is attached before applyHeaders because XHttpHeaders.setHeaders reads a
			// POST body to compute XPS-SIGN.
			if(body != null && body.length > 0){
				
				ByteArrayEntity entity = new ByteArrayEntity(body);
				httpPost.setEntity(entity);
			}
			applyHeaders(httpPost);
			httpPost.addHeader("XPS-Action", act);
			if(postContentType != null)
				httpPost.addHeader("Content-Type", postContentType);
			else
				httpPost.addHeader("Content-Type", "text/xml");
			
			httpPost.addHeader("Accept-Encoding", "gzip, deflate");
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			if(httpEntity != null)
				readBody(httpEntity);
			
			connected = true;
			if(handleResponse(httpResponse, false))
				responseBody = null;
			else
				readHeaders(httpResponse);
		}catch (Exception e){
			
			XLog.getLog().error("doPost", e);
			message = e.getMessage();
			if(cancelled)
				result = 65538;
			else
				result = 73728;
		}
		httpClient.getConnectionManager().shutdown();
		request = null;
		return responseBody;
	}
	
	/**
	 * 文件下载(非通信数据)
	 * @param url
	 * @param path
	 * @return
	 */
	public boolean downloadFile(String url, String path){

		File file = null;
		XLog.getLog().debug("downloadFile: " + url);
		if(url == null || url.length() <= 0){
			result = 65540;
			return false;
		}
		resetState();
		
		// getCache reports whether an entry exists for this URL; xurl also supplies the ETag and
		// the cached file used below.
		XUrlCache xurl = new XUrlCache();
		if(xurl.getCache(url) && !xurl.isTimeout()){
			if(xurl.pasteTo(path)){
				//不超时(不过期)
				httpCode = 304;
				return true;
			}
		}
		
		HttpClient httpClient = new DefaultHttpClient(clientParams);
		try{
			// Unlike doGet, the URL is only trimmed and never extended by buildUrl; a URL that
			// HttpGet rejects is reported as 65540.
			HttpGet httpGet = new HttpGet(url.trim());
			request = httpGet;
			applyHeaders(httpGet);
			httpGet.addHeader("Accept-Encoding", "gzip, deflate");
			if(xurl.etag != null)
				//有缓存：If-None-Match:{Etag}
				httpGet.addHeader("If-None-Match", xurl.etag);
		}catch(Exception e){
			result = 65540;
			message = e.getMessage();
			return false;
		}

		try{
			HttpResponse httpResponse = httpClient.execute(request);
			HttpEntity httpEntity = httpResponse.getEntity();
			if(httpEntity != null){
				
				contentLength = httpEntity.getContentLength();
				//读取用于缓存的XML，先保存为临时文件
				file = new File(path + ".tmp");
				FileOutputStream fos = new FileOutputStream(file);
				try{
					httpEntity.writeTo(fos);
					fos.flush();
				}finally{
					fos.close();
				}
				Header header = httpEntity.getContentEncoding();
				// A gzip body is inflated into path + ".tmp2", and file then points there, so the
				// later rename or cleanup acts on the decompressed copy.
				if(header != null && header.getValue() != null && "gzip".equalsIgnoreCase(header.getValue())){
					
					GZIPInputStream zipIn = new GZIPInputStream(new FileInputStream(file));
					File gzFile = new File(path + ".tmp2");
					FileOutputStream zipOut = new FileOutputStream(gzFile);
					try{
						byte[] buff = new byte[4096];
						int bsize = 1;
						while(bsize > 0){
							
							bsize = zipIn.read(buff);
							if(bsize > 0){
								zipOut.write(buff, 0, bsize);
								zipOut.flush();
							}
						}
						zipOut.flush();
					}finally{
						zipOut.close();
						zipIn.close();
					}
					file.delete();
					file = gzFile;
				}
			}
			
			connected = true;
			if(!handleResponse(httpResponse, false)){
				// A 304 means the cached ETag still matches, so the cached file is copied to path
				// and result stays 0.
				if(200 != httpCode){
					
					if(304 == httpCode){
						//已经是最新数据
						XLog.getLog().debug("From Cache: " + xurl.file);
						xurl.pasteTo(path);	// 拷贝缓存文件
					}
				}else{

					File f = new File(path);
					try{
						// result is preset to a failure code, so a failed or throwing rename makes
						// the method return false.
						result = 65545;
						if(f.exists())
							f.delete();
						
						if(file.renameTo(f))
							result = 0;
					}catch (Throwable tt){
						
						XLog.getLog().error("Rename file error: ", tt);
					}
					// Cleared so the cleanup below deletes nothing once the rename has taken the
					// temp file.
					file = null;
					
					// The cache entry is recorded against path, which later pasteTo calls copy
					// from.
					xurl.setCache(url, httpResponse, path);
				}
			}
		}catch (Exception e){
			
			XLog.getLog().error("downloadFile error: ", e);
			message = e.getMessage();
			if(cancelled)
				result = 65538;
			else
				result = 73728;
		}
		//删除临时文件
		if(file != null)
			file.delete();
		httpClient.getConnectionManager().shutdown();
		request = null;
		
		// Success requires result 0: a 200 whose rename worked, a 304, or a fresh cache hit.
		return (result == 0);
	}
	
	/**
	 * 重置参数和状态
	 */
	private void resetState(){
		
		// Called at the start of every request so values from the previous call never leak into
		// this call's outcome.
		result = 0;
		httpCode = 0;
		message = null;
		responseBody = null;
		
		cancelled = false;
		connected = false;
		contentLength = -1;
		headers = null;
	}
	
	/**
	 * 设置HTTP请求头信息
	 * @param httpBase
	 */
	private void applyHeaders(HttpRequestBase httpBase){
		
		// A custom user agent replaces all standard headers, so no Authorization, token or XPS
		// headers are added in that case.
		if(userAgent != null){
		
			httpBase.addHeader("User-Agent", userAgent);
		}else{
			
			if(httpParams != null)
				httpParams.setHeaders(httpBase);
			else
				XHttpHeaders.setHeaders(httpBase);
		}
	}
	
	/**
	 * XPS服务返回之后的处理和判断
	 * @return true:有错误，应该返回
	 */
	private boolean handleResponse(HttpResponse httpResponse, boolean bXPS){
		
		boolean err = true;
		httpCode = httpResponse.getStatusLine().getStatusCode();
		XLog.getLog().debug("HTTP code: " + httpCode + " len=" + contentLength);
		
		//获取XPS错误
		Header[] errorHeaders = httpResponse.getHeaders("XPS-Error");
		if(errorHeaders == null)
			errorHeaders = httpResponse.getHeaders("Xps-Error");
		if(errorHeaders != null && errorHeaders.length > 0){
			
			// A non-numeric XPS-Error value throws NumberFormatException, which reaches the
			// caller's catch block.
			int xpsError = Integer.parseInt(errorHeaders[0].getValue());
			// An XPS-Error of 0 counts as success whatever the HTTP status.
			if(xpsError != 0){
				
				//错误：
				result = 69632;
				// Only two values are folded into result: with base 69632, XPS-Error 104 gives
				// 69736 and 202 gives 69834; any other value leaves 69632.
				if((69736 == result + xpsError) ||
					(69834 == result + xpsError)){
					result += xpsError;
				}
				// The body is parsed as an XML error document and its text becomes message; parse
				// failures are ignored.
				if(responseBody != null){
					
					try{
						XXmlParser xml = new XXmlParser();
						XXmlParser.XErrorHandler errHandler = new XXmlParser.XErrorHandler();
						ByteArrayInputStream xmlReader = new ByteArrayInputStream(responseBody);
						xml.parseDatas(xmlReader, errHandler);
						xmlReader.close();
						
						message = errHandler.getErrorText();
					}catch (Exception e){
					}
				}
			}else{
				err = false;
			}
		}else if(!bXPS && (200 == httpCode || 304 == httpCode)){
			//200:有新数据，304:先前已缓存
			err = false;
		}else if(401 == httpCode){
			//401：用户验证失败
			result = 65543;
		}else{
			result = 69632;
		}
		if(err){
			
			//XPS错误，尝试获取描述
			String httpErr = message;
			// Message precedence is the parsed XPS error text, then the status reason phrase, then
			// the raw body decoded as UTF-8.
			if(httpErr == null)
				//响应信息
				httpErr = httpResponse.getStatusLine().getReasonPhrase();
			if((httpErr == null || httpErr.length() <= 0) && (responseBody != null && responseBody.length > 0)){
				
				try{
					httpErr = new String(responseBody, "UTF-8");
				}catch (UnsupportedEncodingException e){
				}
			}
			message = httpErr;
			XLog.getLog().debug(message);
		}
		return err;
	}
	
	/**
	 * URL后追加参数
	 * @param url
	 * @return
	 */
	private String buildUrl(String url){
		
		if(url != null){
			
			if(XDataService.getInstance().getConfig().ConnectionAddOnsParams == null)
				//无追加参数
				url = url.trim();
			else{
				
				StringBuilder sb = new StringBuilder(256);
				sb.append(url.trim());
				if(url.indexOf('?') > 0)
					sb.append('&');
				else
					sb.append('?');
				sb.append(XDataService.getInstance().getConfig().ConnectionAddOnsParams);
				url = sb.toString();
			}
		}
		return url;
	}
	
	/**
	 * 读取返回的数据，保存到responseBody
	 * @param httpEntity
	 * @throws IOException 
	 */
	private void readBody(HttpEntity httpEntity) throws IOException{
		
		contentLength = httpEntity.getContentLength();
		Header header = httpEntity.getContentEncoding();
		// Only gzip is inflated; any other encoding, deflate included, is stored as received.
		if(header != null && header.getValue() != null && "gzip".equalsIgnoreCase(header.getValue())){
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPInputStream zipIn = new GZIPInputStream(httpEntity.getContent());
			try{
				byte[] buff = new byte[4096];
				int bsize = 1;
				while(bsize > 0){
					
					bsize = zipIn.read(buff);
					if(bsize > 0)
						bos.write(buff, 0, bsize);
				}
				bos.flush();
				bos.close();
			}finally{
				zipIn.close();
			}
			
			responseBody = bos.toByteArray();
		}else{
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			httpEntity.writeTo(bos);
			bos.flush();
			bos.close();
			responseBody = bos.toByteArray();
		}
		// An unknown (-1) or zero entity length is replaced by the decoded body size.
		if(contentLength < 1 && responseBody != null)
			contentLength = responseBody.length;
		
		if(mLogHttp){
			try{
				String xmlFile = XDataService.getInstance().getConfig().getCachePath() + System.currentTimeMillis() + ".xc.log";
				FileOutputStream fos = new FileOutputStream(xmlFile);
				fos.write(responseBody);
				fos.flush();
				fos.close();
			}catch (Exception e){}
		}
	}
	
	/**
	 * 读取返回的头信息，保存到headers
	 * @param httpResponse
	 */
	private void readHeaders(HttpResponse httpResponse){
		
		Header[] headerList = httpResponse.getAllHeaders();
		if(headerList != null && headerList.length > 0){
			
			// Duplicate header names keep only their last value, because later puts overwrite
			// earlier ones.
			headers = new HashMap<String, String>(headerList.length);
			for(Header h : headerList)
				headers.put(h.getName(), h.getValue());
		}
	}
}
