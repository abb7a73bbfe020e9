/*
 * Constants taken from R.layout for the reader and settings screens.
 */
package com.lorrazo.xps;

/** Layouts of the screens. */
public final class LayoutRes {
	public static final int book_reader = R.layout.book_reader;
	public static final int book_setting = R.layout.book_setting;
}
