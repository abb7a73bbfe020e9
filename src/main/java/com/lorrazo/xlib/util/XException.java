/*
 * Checked exception carrying an int code beside its message. The code is set once.
 */
package com.lorrazo.xlib.util;

/**
 * 带错误码的异常
 *
 */
public class XException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public final int code;
	
	public XException(int code, String message){
		
		super(message);
		this.code = code;
	}
}
