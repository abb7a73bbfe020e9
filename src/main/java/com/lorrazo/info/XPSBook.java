/*
 * XPSData for a book file. Its id is the MD5 of the absolute path, the title and extension come
 * from the file name, and a per-book folder is made under files/books.
 */
package com.lorrazo.info;

import android.content.Context;

import com.lorrazo.xlib.util.XCoder;

import java.io.File;

/**
 * 图书文件。数据标识为文件路径的 MD5，path 为本书的数据目录(recent.dat, bookmark.dat)
 */
public class XPSBook extends XPSData {

	public String title;
	/** 本书的数据目录 */
	public String path;
	/** 扩展名，如 ".txt" */
	public String format;
	private final File file;

	public XPSBook(Context context, File file) {
		super(XCoder.getInstance().getMD5(file.getAbsolutePath()));
		this.file = file;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// The name is split at the last dot only when that dot is not the first character.
		// "a.b.epub" gives "a.b" and ".epub", while ".notes" keeps the whole name and gets an
		// empty format.
		title = dot > 0 ? name.substring(0, dot) : name;
		format = dot > 0 ? name.substring(dot) : "";
		File dir = new File(context.getFilesDir(), "books" + File.separator + getDataId());
		dir.mkdirs();
		path = dir.getPath();
	}

	/**
	 * @return 2: 文本, 3: epub, 0: 其他
	 */
	public int getBookType() {
		if (".txt".equalsIgnoreCase(format)) {
			return 2;
		}
		return ".epub".equalsIgnoreCase(format) ? 3 : 0;
	}

	public File getFile() {
		return file;
	}
}
