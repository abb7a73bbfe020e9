/*
 * Constants taken from R.drawable: a paper background, a nav button icon, and option images, where
 * each option has a plain form and a selected form.
 */
package com.lorrazo.xps;

/** Drawables of the reader and its settings. */
public final class DrawableRes {
	public static final int bg_paper = R.drawable.bg_paper;
	public static final int ic_nav_button = R.drawable.ic_nav_button;
	/**
	 * Three text sizes, each with a plain image and a selected image.
	 */
	public static final int size_small = R.drawable.size_small;
	public static final int size_small_selected = R.drawable.size_small_selected;
	public static final int size_medium = R.drawable.size_medium;
	public static final int size_medium_selected = R.drawable.size_medium_selected;
	public static final int size_large = R.drawable.size_large;
	public static final int size_large_selected = R.drawable.size_large_selected;
	/**
	 * Four text colours, the same count as the option ids in OptionClickListener.OPTIONS.
	 */
	public static final int color_black = R.drawable.color_black;
	public static final int color_black_selected = R.drawable.color_black_selected;
	public static final int color_gray = R.drawable.color_gray;
	public static final int color_gray_selected = R.drawable.color_gray_selected;
	public static final int color_brown = R.drawable.color_brown;
	public static final int color_brown_selected = R.drawable.color_brown_selected;
	public static final int color_white = R.drawable.color_white;
	public static final int color_white_selected = R.drawable.color_white_selected;
	/**
	 * Three background options. bg_option_paper is a separate id from bg_paper.
	 */
	public static final int bg_option_white = R.drawable.bg_option_white;
	public static final int bg_option_white_selected = R.drawable.bg_option_white_selected;
	public static final int bg_option_paper = R.drawable.bg_option_paper;
	public static final int bg_option_paper_selected = R.drawable.bg_option_paper_selected;
	public static final int bg_option_black = R.drawable.bg_option_black;
	public static final int bg_option_black_selected = R.drawable.bg_option_black_selected;
}
