/*
 * Loads a book's chapters and bookmarks off the main thread for a BookReader, then signals its
 * uiHandler. An epub gives one chapter per spine document, found through container.xml and the OPF
 * file. Any other type is read whole as one chapter named by the book's title.
 */
package com.lorrazo.xps.activity;

import android.text.Html;

import com.lorrazo.book.ChapterText;
import com.lorrazo.book.ReadPosition;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSDataArrayStore;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 在后台加载图书的章节(.txt 为一章，.epub 每个 spine 文档一章)和书签，完成后通知 uiHandler
 */
final class BookLoadTask extends Thread {
	final BookReader reader;
	final XPSBook book;

	BookLoadTask(BookReader reader, XPSBook book) {
		this.reader = reader;
		this.book = book;
	}

	@Override
	public void run() {
		ArrayList<ChapterText> chapters = new ArrayList<ChapterText>();
		try {
			if (3 == book.getBookType()) {
				loadEpub(chapters);
			} else {
				// Book type 0 also lands here, so any other file is read as UTF-8 text.
				chapters.add(new ChapterText(book.title, read(new FileInputStream(book.getFile()))));
			}
		} catch (IOException e) {
			// The error is only logged. The reader still gets whatever chapters were added,
			// possibly none.
			XLog.getLog().error("BookLoadTask " + book.getFile(), e);
		}
		XPSDataArrayStore<ReadPosition> marks = new XPSDataArrayStore<ReadPosition>(
				book.path + File.separator + "bookmark.dat", reader);
		marks.load();
		// Both fields are set before the message is sent, so the handler sees them when it runs.
		reader.bookmarks = marks;
		reader.chapters = chapters;
		reader.uiHandler.sendEmptyMessage(0);
	}

	/** 每个 spine 文档一章，标题取其 &lt;title&gt; */
	private void loadEpub(ArrayList<ChapterText> chapters) throws IOException {
		try (ZipFile zip = new ZipFile(book.getFile())) {
			String opfPath = find(read(zip, "META-INF/container.xml"), "full-path=\"([^\"]+)\"");
			String opf = read(zip, opfPath);
			// "OEBPS/content.opf" gives "OEBPS/", and a path with no slash gives "".
			String base = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
			HashMap<String, String> hrefs = new HashMap<String, String>();
			Matcher m = Pattern.compile("<item\\s[^>]*>").matcher(opf);
			while (m.find()) {
				// The leading whitespace stops other attributes whose names end in id from
				// matching.
				hrefs.put(find(m.group(), "\\sid=\"([^\"]*)\""), find(m.group(), "href=\"([^\"]*)\""));
			}
			m = Pattern.compile("<itemref\\s[^>]*idref=\"([^\"]*)\"").matcher(opf);
			while (m.find()) {
				String html = read(zip, base + hrefs.get(m.group(1)));
				String title = find(html, "(?s)<title[^>]*>(.*?)</title>");
				// The match is greedy, so the body runs to the last closing tag. Html.fromHtml
				// turns markup and entities into plain text.
				String body = find(html, "(?s)<body[^>]*>(.*)</body>");
				chapters.add(new ChapterText(
						Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString().trim(),
						Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString()));
			}
		}
	}

	/** 第一组匹配，没有时为 "" */
	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// A missing match gives "", so a chapter without a title gets an empty one.
		return m.find() ? m.group(1) : "";
	}

	private static String read(ZipFile zip, String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			throw new FileNotFoundException(name);
		}
		return read(zip.getInputStream(entry));
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int bsize;
		try {
			while ((bsize = in.read(buff)) > 0) {
				bos.write(buff, 0, bsize);
			}
		} finally {
			in.close();
		}
		// All bytes are collected before decoding, so a multi-byte character split across reads
		// stays intact.
		return bos.toString("UTF-8");
	}
}
