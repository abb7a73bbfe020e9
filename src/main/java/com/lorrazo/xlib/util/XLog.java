/*
 * Singleton logger that forwards debug and error messages to android.util.Log, always under the
 * tag "XPS".
 */
package com.lorrazo.xlib.util;

import android.util.Log;

/**
 * 日志，输出到 android.util.Log
 *
 */
public class XLog {

	private static final XLog log = new XLog();
	
	public static XLog getLog(){
		
		return log;
	}
	
	public void debug(String msg){
		
		Log.d("XPS", msg);
	}
	
	public void error(String msg, Throwable t){
		
		Log.e("XPS", msg, t);
	}
}
