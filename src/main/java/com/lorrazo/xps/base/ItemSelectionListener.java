package com.lorrazo.xps.base;

/**
 * 列表选择监听器
 */
public interface ItemSelectionListener {

	/**
	 * @param what
	 *            列表的请求码
	 */
	void onItemSelected(int what, int position, Object object);
}
