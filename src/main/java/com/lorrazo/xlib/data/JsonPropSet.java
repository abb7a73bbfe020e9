/*
 * Attribute set over a given JSONObject, so changes go to that same object.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.util.XAttributeSet;

import org.json.JSONObject;

/**
 * JSONObject 上的属性集
 *
 */
public class JsonPropSet extends XAttributeSet {

	public JsonPropSet(JSONObject json){
		
		super(json);
	}
}
