/*
 * Constants taken from R.string for the bookmark and chapter lists, the wait dialog, the settings
 * title and locationFailed.
 */
package com.lorrazo.xps;

/** Strings that the code shows. */
public final class StringRes {
	public static final int no_bookmark = R.string.no_bookmark;
	public static final int dialog_wait_title = R.string.dialog_wait_title;
	public static final int loading_book = R.string.loading_book;
	public static final int bookmark_list = R.string.bookmark_list;
	public static final int chapter_list = R.string.chapter_list;
	public static final int last_chapter = R.string.last_chapter;
	public static final int first_chapter = R.string.first_chapter;
	public static final int book_setting = R.string.book_setting;
	public static final int locationFailed = R.string.locationFailed;
}
