/*
 * Singleton that hashes a string, optionally followed by a stream's bytes, into a lowercase MD5
 * hex string.
 */
package com.lorrazo.xlib.util;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 编码工具
 *
 */
public class XCoder {

	private static final XCoder coder = new XCoder();
	
	public static XCoder getInstance(){
		
		return coder;
	}
	
	public String getMD5(String s){
		
		return getMD5(s, null);
	}
	
	/**
	 * MD5(s + 流的内容)，十六进制小写
	 */
	public String getMD5(String s, InputStream is){
		
		try{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(s.getBytes("UTF-8"));
			if(is != null){
				
				byte[] buff = new byte[4096];
				int bsize;
				while((bsize = is.read(buff)) > 0)
					md5.update(buff, 0, bsize);
			}
			StringBuilder sb = new StringBuilder(32);
			// Two digits per byte give 32 characters. A negative byte such as -1 formats as "ff".
			for(byte b : md5.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		}catch (Exception e){
			
			XLog.getLog().error("getMD5", e);
			// Any failure, such as a read error, yields null instead of an exception.
			return null;
		}
	}
}
