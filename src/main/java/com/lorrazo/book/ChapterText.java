/*
 * A chapter's title and whole text, both public and mutable. toString yields only the title.
 */
package com.lorrazo.book;

/**
 * 图书的一章
 */
public class ChapterText {

	public String title;
	public String text;

	public ChapterText(String title, String text) {
		this.title = title;
		this.text = text;
	}

	@Override
	public String toString() {
		return title;
	}
}
