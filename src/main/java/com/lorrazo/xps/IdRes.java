/*
 * Constants taken from R.id for the reader screen, its control buttons, the settings options and
 * the navigation bar.
 */
package com.lorrazo.xps;

/** Ids of the views that the screens look up. */
public final class IdRes {
	public static final int content = R.id.content;
	public static final int text_body = R.id.text_body;
	/**
	 * ReaderLaunch waits for this label to get text, then reads the page text from text_body.
	 */
	public static final int page_label = R.id.page_label;
	public static final int control_panel = R.id.control_panel;
	public static final int seek_panel = R.id.seek_panel;
	public static final int page_seekbar = R.id.page_seekbar;
	/**
	 * ControlClickListener tells these buttons apart. Any id other than the first four flips a
	 * page.
	 */
	public static final int bt_book_catalog = R.id.bt_book_catalog;
	public static final int bt_book_add_mark = R.id.bt_book_add_mark;
	public static final int bt_book_marks = R.id.bt_book_marks;
	public static final int bt_book_setting = R.id.bt_book_setting;
	public static final int bt_book_prev = R.id.bt_book_prev;
	public static final int bt_book_next = R.id.bt_book_next;
	/**
	 * In this order they give OptionClickListener the indexes 0 to 3.
	 */
	public static final int option_first = R.id.option_first;
	public static final int option_second = R.id.option_second;
	public static final int option_third = R.id.option_third;
	public static final int option_fourth = R.id.option_fourth;
	public static final int nav_bar = R.id.nav_bar;
	public static final int nav_title = R.id.nav_title;
	public static final int nav_right = R.id.nav_right;
}
