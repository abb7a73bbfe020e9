/*
 * Shows a loaded book one page at a time. It splits each chapter into pages by measuring how many
 * text lines fit in the text view at each available font size. After the book loads, startReading
 * applies the saved colour, size and background settings, then opens the first saved recent
 * position or the start of chapter 0. Paging runs through loadChapter, which measures a chapter's
 * total lines and page count, and showPage, which updates the seek bar and label and posts the
 * redraw. turnPage crosses into neighbouring chapters. Positions are saved to recent.dat on pause
 * and to bookmark.dat on request, each with a short text excerpt so the page can be found again
 * after a font size change.
 */
package com.lorrazo.xps.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.book.ChapterText;
import com.lorrazo.book.ReadPosition;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSDataArrayStore;
import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.DrawableRes;
import com.lorrazo.xps.IdRes;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringRes;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.base.ItemSelectionListener;
import com.lorrazo.xps.dialog.SelectionDialog;
import com.lorrazo.xps.launcher.BookLauncher;

import java.io.File;
import java.util.ArrayList;

/**
 * Also receives picks from the bookmark and chapter selection dialogs through onItemSelected.
 */
public class BookReader extends BaseActivity implements
		ItemSelectionListener {

	/** 正在阅读的图书 */
	XPSBook book = null;

	/** 正文显示组件 */
	TextView textView = null;
	/** 各种字号文字对应的每页行数 */
	int[] linesPerSize = null;

	/** 章节列表 */
	ArrayList<ChapterText> chapters = null;
	/** 当前显示的章节 */
	ChapterText currentChapter = null;
	/** 当前章的序号 */
	int chapterIndex = -1;

	/** 每页文字行数 */
	int linesPerPage = 0;
	/** 当前文字字号对应的所有行数 */
	int lineCount = 0;
	/** 总页数 */
	int pageCount = 0;
	/** 当前页号 */
	int pageIndex = 0;

	/** 当前屏幕方向，影响文字的页数 */
	boolean portrait = true;

	/**
	 * These fields are static, so the chosen size, colour and background indexes are shared by
	 * every BookReader instance and outlive one activity. Each one indexes into the matching
	 * BookSettingActivity array.
	 */
	static int textSizeIndex = 1;
	static int textColorIndex = 0;
	static int backgroundIndex = 0;

	/** 本书的书签列表 */
	XPSDataArrayStore<ReadPosition> bookmarks;

	/** 页号显示Label */
	TextView pageLabel = null;
	/**
	 * Its range is 0 to pageCount - 1, reset by loadChapter whenever a chapter is measured.
	 */
	SeekBar pageSeekBar = null;

	View controlPanel = null;
	View seekPanel = null;
	View readerPanel = null;
	boolean active = true;
	private boolean controlsVisible = true;

	/** 页面更新Handler */
	Handler uiHandler = new PageHandler(this);

	/** 点击监听器 */
	View.OnClickListener clickListener = new ControlClickListener(this);

	/** SeekBar 事件监听器 */
	SeekBar.OnSeekBarChangeListener seekListener = new PageSeekListener(
			this);

	/** 图书加载完成后，按保存的设置和最近阅读位置显示正文 */
	static void startReading(BookReader reader) {
		// Runs unless the book is an .epub whose chapter list is still null.
		if (!reader.book.format.equalsIgnoreCase(".epub")
				|| reader.chapters != null) {
			// Lines must be measured before applyTextSize, which reads linesPerSize at the chosen
			// index.
			reader.measureLines();
			SharedPreferences sp = BookSettingActivity.loadSettings(reader);
			if (sp != null) {
				textColorIndex = sp.getInt("text_color", 0);
				reader.textView.setTextColor(reader.getResources().getColor(
						BookSettingActivity.textColors[textColorIndex]));
				textSizeIndex = sp.getInt("text_size", 0);
				reader.applyTextSize(textSizeIndex);
				backgroundIndex = sp.getInt("bg", 0);
				reader.textView
						.setBackgroundResource(BookSettingActivity.backgrounds[backgroundIndex]);
				reader.readerPanel
						.setBackgroundResource(BookSettingActivity.backgrounds[backgroundIndex]);
			}
			// Only the first entry of recent.dat is used to reopen the book where it was left.
			String recentPath = reader.book.path + File.separator + "recent.dat";
			XPSDataArrayStore<ReadPosition> recent = new XPSDataArrayStore<ReadPosition>(
					recentPath, reader);
			recent.load();
			if (recent.size() > 0) {
				reader.restorePosition(recent.get(0));
			} else {
				reader.loadChapter(0);
				reader.showPage(0);
			}
		}
	}

	static void flipPage(BookReader reader, boolean forward) {
		reader.turnPage(forward);
	}

	/** 显示书签列表，没有书签时给出提示 */
	static void showBookmarks(BookReader reader) {
		if (reader.bookmarks != null && reader.bookmarks.size() > 0) {
			// Dialog id 2 is built in onCreateDialog as the bookmark SelectionDialog.
			reader.showDialog(2);
		} else {
			Toast.makeText(reader, StringRes.no_bookmark, Toast.LENGTH_SHORT)
					.show();
		}
	}

	static boolean addPosition(BookReader reader, boolean forRecent) {
		return reader.savePosition(forRecent);
	}

	/** 屏幕方向改变后重新分页，尽量保持当前页号 */
	static void relayoutPages(BookReader reader) {
		reader.measureLines();
		reader.applyTextSize(textSizeIndex);
		int current = reader.chapterIndex;
		// Setting chapterIndex to -1 defeats loadChapter's same-chapter shortcut, so the chapter
		// is measured again with the new lines per page.
		reader.chapterIndex = -1;
		reader.loadChapter(current);
		// The old page index is clamped to the new last page: page 12 with only 10 pages after the
		// turn shows page 9.
		reader.showPage(reader.pageIndex >= reader.pageCount ? reader.pageCount - 1
				: reader.pageIndex);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Stays true for any orientation other than landscape or portrait. Otherwise it is true
		// only when the new orientation differs from the one recorded by measureLines.
		boolean orientChanged = true;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			orientChanged = portrait;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			orientChanged = !portrait;
		}
		if (orientChanged) {
			textView.postDelayed(new OrientationChangeTask(this), 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the settings screen result. Colour, background and size are each
		// applied only when their stored index changed.
		if (1 == requestCode) {
			SharedPreferences sp = BookSettingActivity
					.loadSettings(BookReader.this);

			// 加载正文配色信息
			int newTextColor = sp.getInt("text_color", 0);
			int newTextSize = sp.getInt("text_size", 0);
			int newBg = sp.getInt("bg", 0);

			if (textColorIndex != newTextColor) {
				textView.setTextColor(getResources().getColor(
						BookSettingActivity.textColors[newTextColor]));
				textColorIndex = newTextColor;
			}
			if (backgroundIndex != newBg) {
				readerPanel
						.setBackgroundResource(BookSettingActivity.backgrounds[newBg]);
				textView.setBackgroundResource(BookSettingActivity.backgrounds[newBg]);
				backgroundIndex = newBg;
			}
			if (textSizeIndex != newTextSize) {
				// grow is true when the new size index is larger. findPageForPosition then
				// searches forward from the saved page, because larger text spreads the same words
				// over more pages.
				boolean grow = textSizeIndex < newTextSize;

				String recentPath = book.path + File.separator + "recent.dat";
				XPSDataArrayStore<ReadPosition> recent = new XPSDataArrayStore<ReadPosition>(
						recentPath, BookReader.this);
				recent.load();
				// Size is reapplied only when a recent position exists, since the page is found
				// again from that position's chapter and excerpt.
				if (recent.size() > 0) {
					applyTextSize(newTextSize);
					chapterIndex = -1;
					loadChapter(recent.get(0).chapterIndex);
					int page = findPageForPosition(recent.get(0), grow);
					showPage(page);
				}
			}
		}
	}

	@Override
	public final void onItemSelected(int what, int position, Object object) {
		// what matches the request code set on each SelectionDialog: 2 for bookmarks, 3 for
		// chapters.
		if (2 == what && object != null) {
			// 置位到列表点击处
			ReadPosition bookmark = (ReadPosition) object;
			restorePosition(bookmark);
		} else if (3 == what && object != null) {
			// 置位到章节
			int chapterNumber = chapters.indexOf(object);
			loadChapter(chapterNumber);
			showPage(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		if (mImpl == null || getData() == null) {
			finish();
			return;
		}
		book = (XPSBook) getData();
		int type = book.getBookType();
		// Only book types 2 and 3 are paged here. Any other type is handed to BookLauncher to open
		// the file, and this activity closes.
		if (2 != type && 3 != type) {
			BookLauncher.prepare();
			BookLauncher.openFile(book.getFile(), this);
			finish();
			return;
		}
		
		XPSBookRecent.getInstance().addBookId(book.getDataId());

		// 正式显示
		setContentView(LayoutRes.book_reader);
		setTitle(book.title);

		showNavbar();
		getNavBar().setRightButton(null,
				DrawableRes.ic_nav_button);
		getNavBar().setOnButtonClickListener(new NavBarClickListener(this));

		readerPanel = findViewById(IdRes.content);
		textView = readerPanel.findViewById(IdRes.text_body);

		pageLabel = findViewById(IdRes.page_label);

		controlPanel = findViewById(IdRes.control_panel);
		seekPanel = controlPanel.findViewById(IdRes.seek_panel);

		pageSeekBar = findViewById(IdRes.page_seekbar);
		pageSeekBar.setOnSeekBarChangeListener(seekListener);

		findViewById(IdRes.bt_book_catalog).setOnClickListener(clickListener);
		findViewById(IdRes.bt_book_add_mark)
				.setOnClickListener(clickListener);
		findViewById(IdRes.bt_book_marks).setOnClickListener(clickListener);
		findViewById(IdRes.bt_book_setting).setOnClickListener(clickListener);
		findViewById(IdRes.bt_book_prev).setOnClickListener(clickListener);
		findViewById(IdRes.bt_book_next)
				.setOnClickListener(clickListener);

		// 加载图书内容
		showDialog(90003);
		BookLoadTask loadTask = new BookLoadTask(this, book);
		loadTask.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		SelectionDialog sd;
		// Ids 2 and 3 build the bookmark and chapter pickers, giving each a matching request code
		// so onItemSelected can tell them apart.
		switch (id) {
		case 90003:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setCancelable(true);
			pd.setTitle(getResources().getString(StringRes.dialog_wait_title));
			pd.setMessage(getResources().getString(
					StringRes.loading_book));
			pd.setOnCancelListener(new DialogCancelListener(this));
			dialog = pd;
			break;
		case 2:
			sd = new SelectionDialog(this, getResources().getString(
					StringRes.bookmark_list), bookmarks);
			dialog = sd;
			sd.setOnItemSelectionListener(this);
			sd.setRequestCode(2);
			break;
		case 3:
			sd = new SelectionDialog(this, getResources().getString(
					StringRes.chapter_list), chapters);
			dialog = sd;
			sd.setOnItemSelectionListener(this);
			sd.setRequestCode(3);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (book != null) {
			openData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every pause writes the current page to recent.dat, which startReading and the settings
		// result later read back.
		savePosition(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float eventX = event.getX();
			// The panel width is split into thirds. With a width of 900, w is 300: a tap at x 600
			// or more pages forward, at x 300 or less pages back, and in between toggles the
			// control panel.
			int w = readerPanel.getWidth() / 3;
			if (eventX >= w * 2) {
				turnPage(true);
				if (controlsVisible) {
					controlPanel.setVisibility(View.GONE);
					controlsVisible = !controlsVisible;
				}
			} else if (eventX <= w) {
				turnPage(false);
				if (controlsVisible) {
					controlPanel.setVisibility(View.GONE);
					controlsVisible = !controlsVisible;
				}
			} else {
				controlsVisible = !controlsVisible;
				controlPanel.setVisibility(controlsVisible ? View.VISIBLE
						: View.GONE);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void dataDidFinish(int id) {
	}

	// ////////////////////////////////////////////////////////////////////////
	/** 测量未来文字大小对应的每页行数 */
	final boolean measureLines() {
		boolean measureResult = false;

		// 先根据屏幕方向确定页面行数
		portrait = (Configuration.ORIENTATION_PORTRAIT == getResources()
				.getConfiguration().orientation);

		int size = BookSettingActivity.textSizes.length;
		linesPerSize = new int[size];
		// Four pixels are taken off the height. When the view has no height yet, the array stays
		// all zero and false is returned.
		int h = textView.getHeight() - 4;
		if (h > 0) {
			for (int i = 0; i < size; i++) {
				float fontSize = BookSettingActivity.textSizes[i];
				// Each size is set on the view only to read its line height. linesPerSize[i] is
				// the whole number of lines that fit; for example, 800 / 37 gives 21.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				int th = textView.getLineHeight();
				linesPerSize[i] = h / th;

				XLog.getLog().debug("BookReader page: " + linesPerSize[i]);
			}
			measureResult = true;
		}
		return measureResult;
	}

	/**
	 * 应用新的文字大小，但不重新计算当前的页码
	 * 
	 * @param sizeIndex
	 *            字体大小序号
	 */
	private void applyTextSize(int sizeIndex) {
		textSizeIndex = sizeIndex;
		linesPerPage = linesPerSize[textSizeIndex];
		textView.setTextSize(BookSettingActivity.textSizes[textSizeIndex]);
		// setLines fixes the view to exactly one page of lines.
		textView.setLines(linesPerPage);
	}

	private boolean loadChapter(int loadChapterIndex) {
		boolean isSuccess = true;
		// Returns true without doing any work for the chapter already loaded, so callers that need
		// a re-measure set chapterIndex to -1 first.
		if (chapterIndex == loadChapterIndex) {
			// 同一章，不改变操作
			isSuccess = true;
		} else if (loadChapterIndex >= chapters.size()) {
			Toast.makeText(BookReader.this, StringRes.last_chapter, Toast.LENGTH_SHORT).show();
			isSuccess = false;
		} else if (loadChapterIndex < 0) {
			Toast.makeText(BookReader.this, StringRes.first_chapter, Toast.LENGTH_SHORT).show();
			isSuccess = false;
		} else {
			chapterIndex = loadChapterIndex;
			currentChapter = chapters.get(chapterIndex);
			// 首次显示，无论折行，先用全部显示一次，以得到总行数
			textView.setText(currentChapter.text);
			int pageWidth = textView.getWidth();
			textView.measure(View.MeasureSpec.makeMeasureSpec(pageWidth,
					View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
			lineCount = textView.getLineCount();
			// pageCount rounds up: 25 lines at 10 per page gives 2 full pages plus 1 partial, so
			// 3.
			pageCount = lineCount / linesPerPage;
			if (lineCount % linesPerPage > 0) {
				pageCount++;
			}

			pageSeekBar.setMax(pageCount - 1);
		}
		return isSuccess;
	}

	/**
	 * 刷新页号或行号，生成分页内容
	 * 
	 * @param newPageIndex
	 *            要显示的页号
	 */
	final void showPage(int newPageIndex) {
		pageIndex = newPageIndex;
		pageSeekBar.setProgress(pageIndex);
		// The label is one-based: pageIndex 2 of 10 pages reads 3/10.
		pageLabel.setText((pageIndex + 1) + "/" + pageCount);

		// The page text is rendered by PageUpdateTask, posted to the text view's queue so it runs
		// after this call returns.
		textView.post(new PageUpdateTask(this));
	}

	/**
	 * 上下翻页
	 * 
	 * @param forward
	 *            向后翻页
	 */
	private void turnPage(boolean forward) {
		int newPageIndex = pageIndex;
		if (forward) {
			newPageIndex++;
			if (newPageIndex >= pageCount) {
				// Moving past the last page loads the next chapter and starts at its first page.
				// If there is no next chapter, nothing changes.
				if (loadChapter(chapterIndex + 1)) {
					newPageIndex = 0;
				} else {
					return;
				}
			}
		} else {
			newPageIndex--;
			if (newPageIndex < 0) {
				if (loadChapter(chapterIndex - 1)) {
					// After the previous chapter loads, pageCount belongs to that chapter, so this
					// lands on its last page.
					newPageIndex = pageCount - 1;
				} else {
					return;
				}
			}
		}
		showPage(newPageIndex);
	}

	/**
	 * 根据字号和竖屏与否，在制定的正文中找到最近页号
	 * 
	 * @param pos
	 *            传入的坐标
	 * @param grow
	 *            文字是否变大
	 * @return 查找到的页号
	 */
	private int findPageForPosition(ReadPosition pos,
			boolean grow) {
		int page = 0;
		Layout layout = textView.getLayout();
		// Without a layout the search is skipped and page 0 is returned.
		if (layout == null) {
			page = 0;
		} else {
			String excerpt = pos.excerpt;
			page = pos.pageIndex;
			if (grow) {
				// Searches forward from the saved page for the first page whose text contains the
				// saved excerpt. If none matches, the saved page is kept and clamped below.
				for (int i = page; i < pageCount; i++) {
					int offset = layout.getLineStart(linesPerPage * i);
					int offsetEnd = (linesPerPage * (i + 1)) > (lineCount - 1) ? layout
							.getLineStart(lineCount - 1) : layout
							.getLineStart(linesPerPage * (i + 1));
					String str = currentChapter.text.substring(
							offset, offsetEnd);
					if (str.contains(excerpt)) {
						page = i;
						break;
					}
				}
			} else {
				// Smaller text gives fewer pages, so the saved page is clamped to the last page
				// before searching backward.
				if (page >= pageCount) {
					page = pageCount - 1;
				}
				// Runs down to page 0. If no page matches, the clamped starting page is kept.
				for (int i = page; i >= 0; i--) {
					int offset = layout.getLineStart(linesPerPage * i);
					int offsetEnd = (linesPerPage * (i + 1)) > (lineCount - 1) ? layout
							.getLineStart(lineCount - 1) : layout
							.getLineStart(linesPerPage * (i + 1));
					String str = currentChapter.text.substring(
							offset, offsetEnd);
					if (str.contains(excerpt)) {
						page = i;
						break;
					}
				}
			}

			if (page >= pageCount) {
				page = pageCount - 1;
			}
		}
		return page;
	}

	private void restorePosition(ReadPosition pos) {
		// 首先判断字体大小，看是否一致
		int diff = textSizeIndex - pos.textSizeIndex;
		// The chapter is loaded first, because findPageForPosition reads that chapter's layout and
		// page count.
		loadChapter(pos.chapterIndex);
		if (diff == 0) {
			// 定位到当前字号
			showPage(pos.pageIndex);
		} else if (diff > 0) {
			// 定位到小号字
			int page = findPageForPosition(pos, true);
			showPage(page);
		} else {
			// 定位到大号字
			int page = findPageForPosition(pos, false);
			showPage(page);
		}
	}

	private boolean savePosition(boolean forRecent) {
		boolean saved = false;
		// Nothing is saved, and false is returned, until a chapter with text has been paged.
		if (pageCount > 0 && currentChapter != null && currentChapter.text != null) {
			ReadPosition rp = new ReadPosition();
			rp.chapterIndex = chapterIndex;
			rp.pageIndex = pageIndex;
			rp.textSizeIndex = textSizeIndex;
			rp.lineIndex = pageIndex * linesPerPage;
			rp.landscape = !portrait;

			Layout layout = textView.getLayout();
			int pageLineIndex = pageIndex * linesPerPage;
			int pageLineOffset = layout.getLineStart(pageLineIndex);
			// The excerpt is up to 10 characters from the page's first character. Near the chapter
			// end it is cut at length - 1: with length 100 and start 95, it holds characters 95 to
			// 98.
			int lineOffsetEnd = pageLineOffset + 10;
			if (lineOffsetEnd >= currentChapter.text.length()) {
				lineOffsetEnd = currentChapter.text.length() - 1;
				if (pageLineOffset >= lineOffsetEnd) {
					pageLineOffset = lineOffsetEnd;
				}
			}

			rp.excerpt = currentChapter.text.substring(
					pageLineOffset, lineOffsetEnd);

			if (forRecent) {
				// A new store object for recent.dat gets the position added and is saved at once.
				// The save result is what this method returns.
				String recentPath = book.path + File.separator + "recent.dat";
				XPSDataArrayStore<ReadPosition> recent = new XPSDataArrayStore<ReadPosition>(
						recentPath, BookReader.this);
				recent.add(rp);
				saved = recent.save();
			} else {
				// Bookmarks are loaded from bookmark.dat on first use and kept in the field, so
				// later additions go to the same list.
				if (bookmarks == null) {
					String bookmarkPath = book.path + File.separator
							+ "bookmark.dat";
					bookmarks = new XPSDataArrayStore<ReadPosition>(
							bookmarkPath, BookReader.this);
					bookmarks.load();
				}
				bookmarks.add(rp);
				saved = bookmarks.save();
			}
		}
		return saved;
	}
}
