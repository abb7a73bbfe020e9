/*
 * Named attributes held in one JSONObject, which a subclass may supply. toString gives its JSON
 * text.
 */
package com.lorrazo.xlib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 属性集，保存在 JSONObject 中
 *
 */
public class XAttributeSet {

	protected final JSONObject json;
	
	public XAttributeSet(){
		
		this(new JSONObject());
	}
	
	protected XAttributeSet(JSONObject json){
		
		this.json = json;
	}
	
	public boolean hasAttribute(String name){
		
		return json.has(name);
	}
	
	/**
	 * @return 属性值，不存在时为 null
	 */
	public String getString(String name){
		
		Object value = json.opt(name);
		// Any stored value comes back as text, so the number 12 gives "12".
		return value == null ? null : value.toString();
	}
	
	/**
	 * 设置属性，value 为 null 时删除
	 */
	public void setAttribute(String name, Object value){
		
		try{
			json.put(name, value);
		}catch (JSONException e){
			// A rejected put, such as a non-finite number, is only logged and leaves the set
			// unchanged.
			XLog.getLog().error("setAttribute " + name, e);
		}
	}
	
	@Override
	public String toString(){
		
		return json.toString();
	}
}
