/*
 * An ArrayList that loads itself from one file and saves itself to it with Java serialization.
 * load replaces the contents and save writes them back.
 */
package com.lorrazo.info;

import android.content.Context;

import com.lorrazo.xlib.util.XLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存在文件中的数据列表
 */
public class XPSDataArrayStore<T extends Serializable> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private final String path;

	public XPSDataArrayStore(String path, Context context) {
		this.path = path;
	}

	/** 从文件读取列表，没有文件时为空 */
	@SuppressWarnings("unchecked")
	public void load() {
		// The list is cleared first, so a missing, unreadable or mismatched file leaves it empty,
		// with the cause logged at debug level.
		clear();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			addAll((List<T>) in.readObject());
		} catch (Exception e) {
			XLog.getLog().debug("XPSDataArrayStore load " + path + ": " + e);
		}
	}

	public boolean save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			// Written as a plain ArrayList copy, which is the form load reads back and casts.
			out.writeObject(new ArrayList<T>(this));
			return true;
		} catch (Exception e) {
			XLog.getLog().error("XPSDataArrayStore save " + path, e);
			return false;
		}
	}
}
