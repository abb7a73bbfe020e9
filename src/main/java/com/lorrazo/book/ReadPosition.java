/*
 * A serializable reading position with zero-based chapter and page indexes.
 */
package com.lorrazo.book;

import java.io.Serializable;

/**
 * 阅读位置：最近阅读和书签
 */
public class ReadPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	public int chapterIndex;
	public int pageIndex;
	public int textSizeIndex;
	public int lineIndex;
	public boolean landscape;
	/** 页首的文字 */
	public String excerpt;

	@Override
	public String toString() {
		// Printed one-based: chapter 0, page 4 and excerpt "Once" give "1-5 Once".
		return (chapterIndex + 1) + "-" + (pageIndex + 1) + " " + excerpt;
	}
}
