/*
 * Singleton holding per-run attributes, which are never saved, and the XPSDataStore.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XAttributeSet;

/**
 * 应用的数据服务：本次运行的临时属性和数据存储
 */
public final class XPSService {

	private static final XPSService service = new XPSService();

	/** 本次运行的属性，不保存 */
	private final XAttributeSet tmpAttributes = new XAttributeSet();
	/**
	 * Null until setStore is called, which XPSApplication.onCreate does at start.
	 */
	private XPSDataStore store = null;

	public static XPSService getInstance() {
		return service;
	}

	public XAttributeSet getTmpAttributes() {
		return tmpAttributes;
	}

	public XPSDataStore getStore() {
		return store;
	}

	public void setStore(XPSDataStore store) {
		this.store = store;
	}
}
