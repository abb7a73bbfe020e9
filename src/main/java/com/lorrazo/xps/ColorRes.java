/*
 * Constants taken from R.color for four text colours (black, gray, brown, white) and three
 * backgrounds (white, gray, black).
 */
package com.lorrazo.xps;

/** Text and background colours of the reader. */
public final class ColorRes {
	public static final int text_black = R.color.text_black;
	public static final int text_gray = R.color.text_gray;
	public static final int text_brown = R.color.text_brown;
	public static final int text_white = R.color.text_white;
	public static final int bg_white = R.color.bg_white;
	public static final int bg_gray = R.color.bg_gray;
	public static final int bg_black = R.color.bg_black;
}
