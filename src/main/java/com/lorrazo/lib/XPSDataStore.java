/*
 * Writes fields of a data item into the private "xpsstore" SharedPreferences.
 */
package com.lorrazo.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrazo.info.XPSData;

/**
 * 数据字段的存储：保存在 "xpsstore" 配置中，键为 数据标识.字段名
 */
public class XPSDataStore {

	private final SharedPreferences preferences;

	public XPSDataStore(Context context) {
		preferences = context.getSharedPreferences("xpsstore", Context.MODE_PRIVATE);
	}

	/**
	 * 保存数据的字段，目前只有 "extprops"：扩展属性的 JSON
	 */
	public boolean saveDataFields(XPSData data, String fields) {
		// The fields "extprops" for id abc give the key "abc.extprops". A null extProps is stored
		// as the text "null". commit writes synchronously and returns whether it succeeded.
		return preferences.edit()
				.putString(data.getDataId() + "." + fields, String.valueOf(data.extProps))
				.commit();
	}
}
