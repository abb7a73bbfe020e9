/*
 * Robolectric tests that drive BookReader end to end: opening txt and epub books, turning pages by
 * taps, buttons and the seek bar, the chapter and bookmark lists, the settings round trip,
 * resuming, rotation and cancelling a load. Books are generated into the cache dir with numbered
 * lines, so the shown text can be checked by line number. ReaderLaunch helpers open a book and
 * wait for the background load. The click, tap and pick helpers idle the main looper after acting,
 * so page updates posted there have run before the assertions.
 */
package com.lorrazo.xps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.xps.ColorRes;
import com.lorrazo.xps.DrawableRes;
import com.lorrazo.xps.IdRes;
import com.lorrazo.xps.R;
import com.lorrazo.xps.dialog.SelectionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {

	/**
	 * Builds n lines from prefix 1 to prefix n, each ending in a newline; the trailing newline
	 * leaves an empty last line in a layout.
	 */
	static String lines(String prefix, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			sb.append(prefix).append(' ').append(i).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Every test writes to the same sample.txt, so the reader title is always sample.
	 */
	static File txt(int lineCount) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sample.txt");
		Files.write(file.toPath(), lines("Line", lineCount).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Three chapters: 30 lines, one short line, 15 lines */
	static File epub() throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "three.epub");
		String[] bodies = { lines("One", 30), "Short", lines("Three", 15) };
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/book.opf\"/></rootfiles></container>");
			// The manifest lists c3 first and puts href before id for c1, so chapter order has to
			// come from the spine and not from the manifest or attribute order.
			put(zip, "OEBPS/book.opf", "<package><manifest><item id=\"c3\" href=\"c3.html\"/><item href=\"c1.html\" id=\"c1\"/>"
					+ "<item id=\"c2\" href=\"c2.html\"/></manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/>"
					+ "<itemref idref=\"c3\"/></spine></package>");
			for (int i = 0; i < 3; i++) {
				// Line breaks become <br/> tags, which the reader turns back into newlines; the
				// title element gives each chapter its title.
				put(zip, "OEBPS/c" + (i + 1) + ".html", "<html><head><title>Chapter " + (i + 1) + "</title></head><body>"
						+ bodies[i].replace("\n", "<br/>") + "</body></html>");
			}
		}
		return file;
	}

	static void put(ZipOutputStream zip, String name, String text) throws IOException {
		// putNextEntry closes the previous entry, and closing the stream closes the last one.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	static String label(Activity a) {
		return ((TextView) a.findViewById(IdRes.page_label)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void tap(BookReader reader, float x) {
		// An ACTION_UP at y 100; the x value picks the action, as the tests expect: 300 turns
		// forward, 10 goes back and 160 toggles the controls.
		reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	static void assertToast(int text) {
		assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
	}

	/** Picks an item of the selection dialog shown last */
	static void pick(int position) {
		// Relies on SelectionDialog giving its list the android.R.id.list id.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		// Runs the dialog's onItemClick, which dismisses the dialog and notifies the reader.
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensTxtWithWaitDialogAtFirstPage() throws IOException {
		File book = txt(300);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(book));
		ActivityController<BookReader> controller = Robolectric.buildActivity(BookReader.class, intent).setup();
		// setup runs the activity through resume; the book then loads in the background behind a
		// ProgressDialog.
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(ShadowDialog.getShownDialogs().contains(wait));
		BookReader reader = ReaderLaunch.waitLoaded(controller).get();
		// After the load finishes, the wait dialog has to be closed.
		assertFalse(wait.isShowing());
		// The title is the file name without its extension.
		assertEquals("sample", reader.getTitle());
		// 300 text lines plus the empty line after the last newline make 301 layout lines, rounded
		// up to whole pages: at 20 lines per page, (301 + 19) / 20 gives 16.
		int pages = (301 + reader.linesPerPage - 1) / reader.linesPerPage;
		assertTrue(pages > 1);
		assertEquals("1/" + pages, label(reader));
		// Progress is the zero-based page index, so the maximum is pages - 1.
		assertEquals(pages - 1, reader.pageSeekBar.getMax());
		assertTrue(ReaderLaunch.pageText(reader).startsWith("Line 1\nLine 2\n"));
	}

	@Test
	public void opensEpubByChaptersAndHandsOtherFilesOn() throws IOException {
		BookReader reader = ReaderLaunch.open(epub()).get();
		// Three chapters in spine order, each with its <br/> tags turned into newlines.
		assertEquals(3, reader.chapters.size());
		assertEquals("Chapter 3", reader.chapters.get(2).title);
		assertTrue(reader.chapters.get(2).text.startsWith("Three 1\nThree 2\n"));
		assertEquals("1/" + reader.pageCount, label(reader));

		File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "paper.pdf");
		// A one-byte pdf the reader does not show: it is handed on as ACTION_VIEW with the guessed
		// type, and the reader finishes.
		Files.write(pdf.toPath(), new byte[] { 1 });
		BookReader other = Robolectric.buildActivity(BookReader.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))).setup().get();
		Intent handed = shadowOf(other).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, handed.getAction());
		assertEquals("application/pdf", handed.getType());
		assertEquals(Uri.fromFile(pdf), handed.getData());
		assertTrue(other.isFinishing());
	}

	@Test
	public void turnsPagesAcrossChaptersAndTogglesControls() throws IOException {
		ActivityController<BookReader> controller = ReaderLaunch.open(epub());
		BookReader reader = controller.get();
		int pages = reader.pageCount;
		assertTrue(pages > 1);
		// A right tap turns to page 2 and the panel is GONE afterwards; a middle tap makes it
		// visible again, and a left tap goes back.
		tap(reader, 300);
		assertEquals("2/" + pages, label(reader));
		assertEquals(View.GONE, reader.controlPanel.getVisibility());
		tap(reader, 160);
		assertEquals(View.VISIBLE, reader.controlPanel.getVisibility());
		tap(reader, 10);
		assertEquals("1/" + pages, label(reader));
		// Prev on the first page of the first chapter only shows a toast.
		click(reader, IdRes.bt_book_prev);
		assertToast(R.string.first_chapter);
		// pages - 1 clicks of next reach the last page of chapter 1, and one more moves into
		// chapter index 1.
		for (int i = 1; i < pages; i++) {
			click(reader, IdRes.bt_book_next);
		}
		assertEquals(pages + "/" + pages, label(reader));
		click(reader, IdRes.bt_book_next);
		assertEquals(1, reader.chapterIndex);
		// The one-line chapter fits on a single page.
		assertEquals("1/1", label(reader));
		assertEquals("Short", ReaderLaunch.pageText(reader).trim());
		// Going back from a chapter's first page lands on the previous chapter's last page, not
		// its first.
		click(reader, IdRes.bt_book_prev);
		assertEquals(0, reader.chapterIndex);
		assertEquals(pages + "/" + pages, label(reader));
		assertTrue(ReaderLaunch.pageText(reader).contains("One 30"));
		// Two more nexts reach the third chapter; from its last page next only shows a toast and
		// stays there.
		click(reader, IdRes.bt_book_next);
		click(reader, IdRes.bt_book_next);
		int last = reader.pageCount;
		reader.showPage(last - 1);
		click(reader, IdRes.bt_book_next);
		assertToast(R.string.last_chapter);
		assertEquals(last + "/" + last, label(reader));
		controller.pause();
	}

	@Test
	public void settingsAreSavedAndAppliedOnReturn() throws IOException {
		ActivityController<BookReader> controller = ReaderLaunch.open(txt(300));
		BookReader reader = controller.get();
		// Go to the last page and keep its first 8 characters, so the same text can be looked for
		// after the settings change.
		reader.showPage(reader.pageCount - 1);
		ShadowLooper.idleMainLooper();
		String first = ReaderLaunch.pageText(reader).substring(0, 8);
		click(reader, IdRes.bt_book_setting);
		// The settings screen is started for result with request code 1, and its Intent is reused
		// to build that screen.
		Intent intent = shadowOf(reader).peekNextStartedActivityForResult().intent;
		assertEquals(1, shadowOf(reader).peekNextStartedActivityForResult().requestCode);
		controller.pause();

		BookSettingActivity setting = Robolectric.buildActivity(BookSettingActivity.class, intent).setup().get();
		assertEquals(setting.getString(R.string.book_setting),
				((TextView) setting.findViewById(IdRes.nav_title)).getText().toString());
		View content = setting.findViewById(IdRes.content);
		View sizes = content.findViewWithTag("size");
		// Option backgrounds mark the stored choice; by default the second size option is
		// selected.
		assertEquals(DrawableRes.size_medium_selected, background(sizes.findViewById(IdRes.option_second)));
		// Each option click stores its index at once: the third size is 2, the second color 1, the
		// third background 2.
		sizes.findViewById(IdRes.option_third).performClick();
		content.findViewWithTag("color").findViewById(IdRes.option_second).performClick();
		content.findViewWithTag("bg").findViewById(IdRes.option_third).performClick();
		assertEquals(DrawableRes.size_large_selected, background(sizes.findViewById(IdRes.option_third)));
		assertEquals(DrawableRes.size_medium, background(sizes.findViewById(IdRes.option_second)));
		SharedPreferences sp = setting.getSharedPreferences("bookreader", 0);
		assertEquals(2, sp.getInt("text_size", -1));
		assertEquals(1, sp.getInt("text_color", -1));
		assertEquals(2, sp.getInt("bg", -1));
		setting.finish();

		// RESULT_OK followed by resume makes the reader apply the stored settings: gray text, size
		// 20 and the paper background.
		shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, null);
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(setting.getColor(ColorRes.text_gray), reader.textView.getCurrentTextColor());
		assertEquals(20f, reader.textView.getTextSize(), 0.01);
		assertEquals(DrawableRes.bg_paper, background(reader.textView));
		// The page is found again from the saved position, so the remembered text is still on
		// screen.
		assertTrue(ReaderLaunch.pageText(reader).contains(first));
	}

	@Test
	public void smallerTextFindsTheExcerptOnTheFirstPage() throws IOException {
		ActivityController<BookReader> controller = ReaderLaunch.open(txt(300));
		BookReader reader = controller.get();
		// Page index 1, the second page.
		reader.showPage(1);
		click(reader, IdRes.bt_book_setting);
		Intent intent = shadowOf(reader).peekNextStartedActivityForResult().intent;
		controller.pause();
		// On a device the smallest size holds more lines a page: here twice as many, so the
		// excerpt saved on page 2 now lies on page 1
		reader.linesPerSize[0] = 2 * reader.linesPerPage;
		// loadSettings returns the bookreader preferences; writing size 0 there acts as if it had
		// been picked on the settings screen.
		BookSettingActivity.loadSettings(reader).edit().putInt("text_size", 0).commit();
		shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, null);
		controller.resume();
		ShadowLooper.idleMainLooper();
		// With twice the lines per page the saved line moves to the first page: at 20 lines per
		// page, line index 20 was on page 2, and 20 / 40 = 0 puts it on page 1.
		assertEquals("1/" + reader.pageCount, label(reader));
	}

	/**
	 * Resource id the view's drawable was inflated from, read through the Robolectric shadow.
	 */
	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void seekBarAndChapterListShowTheirPage() throws IOException {
		BookReader reader = ReaderLaunch.open(epub()).get();
		// Calls the listener as a user drag to progress 2, the third page.
		shadowOf(reader.pageSeekBar).getOnSeekBarChangeListener().onProgressChanged(reader.pageSeekBar, 2, true);
		ShadowLooper.idleMainLooper();
		assertEquals("3/" + reader.pageCount, label(reader));
		assertTrue(ReaderLaunch.pageText(reader).startsWith("One " + (2 * reader.linesPerPage + 1) + "\n"));

		// The catalog lists the chapter titles; picking row 2 opens the third chapter at its first
		// page.
		click(reader, IdRes.bt_book_catalog);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		assertEquals("Chapter 3", list.getAdapter().getItem(2).toString());
		pick(2);
		assertEquals(2, reader.chapterIndex);
		assertEquals("1/" + reader.pageCount, label(reader));
		assertTrue(ReaderLaunch.pageText(reader).startsWith("Three 1\n"));
	}

	@Test
	public void bookmarksAreSavedListedAndKeptForALaterRun() throws IOException {
		File book = txt(300);
		ActivityController<BookReader> controller = ReaderLaunch.open(book);
		BookReader reader = controller.get();
		click(reader, IdRes.bt_book_marks);
		// With no marks, a toast is shown instead of the list.
		assertToast(R.string.no_bookmark);
		reader.showPage(3);
		click(reader, IdRes.bt_book_add_mark);
		// Marks are written to bookmark.dat under the book's path.
		assertTrue(new File(reader.book.path, "bookmark.dat").exists());
		click(reader, IdRes.bt_book_marks);
		SelectionDialog marks = (SelectionDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, ((ListView) marks.findViewById(android.R.id.list)).getCount());
		marks.dismiss();
		reader.showPage(7);
		click(reader, IdRes.bt_book_add_mark);
		click(reader, IdRes.bt_book_marks);
		// The reader shows the same dialog object again, and its onStart reloads the rows from the
		// list, so the count is now two.
		assertEquals(2, ((ListView) marks.findViewById(android.R.id.list)).getCount());
		// The reader is destroyed, so the next open has to read the marks back from the file.
		controller.pause().stop().destroy();

		reader = ReaderLaunch.open(book).get();
		click(reader, IdRes.bt_book_marks);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		pick(0);
		// The first mark was taken at page index 3, so picking it shows page 4.
		assertEquals("4/" + reader.pageCount, label(reader));
	}

	@Test
	public void resumesAtTheSavedPageEvenOnAShortChapter() throws IOException {
		File book = epub();
		ActivityController<BookReader> controller = ReaderLaunch.open(book);
		// Index 2 is saved on close, so reopening shows page 3.
		controller.get().showPage(2);
		controller.pause().stop().destroy();
		controller = ReaderLaunch.open(book);
		BookReader reader = controller.get();
		assertEquals("3/" + reader.pageCount, label(reader));
		reader.showPage(reader.pageCount - 1);
		// Next from the last page moves into the one-page chapter; reopening must return there, to
		// chapter index 1.
		click(reader, IdRes.bt_book_next);
		controller.pause().stop().destroy();
		reader = ReaderLaunch.open(book).get();
		assertEquals(1, reader.chapterIndex);
		assertEquals("Short", ReaderLaunch.pageText(reader).trim());
	}

	@Test
	public void rotationLaysPagesOutAgainAndClampsThePage() throws IOException {
		ActivityController<BookReader> controller = ReaderLaunch.open(txt(300));
		BookReader reader = controller.get();
		int portraitPages = reader.pageCount;
		reader.showPage(portraitPages - 1);
		// Landscape holds fewer lines per page, so there are more pages; the old last page
		// reappears as page portraitPages.
		rotate(controller, "+land");
		assertTrue(reader.pageCount > portraitPages);
		assertEquals(portraitPages + "/" + reader.pageCount, label(reader));
		reader.showPage(reader.pageCount - 1);
		// Back in portrait, the landscape last page lies beyond the portrait count and is clamped
		// to the last portrait page.
		rotate(controller, "+port");
		assertEquals(portraitPages + "/" + portraitPages, label(reader));
	}

	static void rotate(ActivityController<BookReader> controller, String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// Advancing 200 ms of main looper time lets tasks posted with a delay up to that run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void navBarShowsTitleAndClosesTheReader() throws IOException {
		BookReader reader = ReaderLaunch.open(txt(20)).get();
		assertEquals("sample", ((TextView) reader.findViewById(IdRes.nav_title)).getText().toString());
		// The right nav button finishes the reader.
		click(reader, IdRes.nav_right);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void cancellingTheWaitClosesTheReaderAndTheLoadStartsNothing() throws Exception {
		// A FIFO holds BookLoadTask until the test writes the book
		File fifo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.txt");
		// Needs a mkfifo command on the host; reading the FIFO blocks until something writes to
		// it.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(fifo));
		BookReader reader = Robolectric.buildActivity(BookReader.class, intent).setup().get();
		// Cancelling the wait dialog finishes the reader while the load is still blocked.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(reader.isFinishing());
		Files.write(fifo.toPath(), lines("Line", 300).getBytes(StandardCharsets.UTF_8));
		// Up to 100 rounds of idling wait for the load to fill chapters, then one more round so
		// the handler message is handled.
		for (int i = 0; i < 100 && reader.chapters == null; i++) {
			ReaderLaunch.idle(10);
		}
		ReaderLaunch.idle(10);
		assertNotNull(reader.chapters);
		// pageCount stays 0, because PageHandler skips startReading once reader.active is false.
		assertEquals(0, reader.pageCount);
	}

	@Test
	public void loadSettingsWritesDefaultsUnlessAllThreeAreStored() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("bookreader", 0);
		// Only two of the three keys are stored, so loadSettings rewrites all three to the
		// defaults 1, 0 and 0, replacing the stored size 2.
		sp.edit().putInt("text_size", 2).putInt("bg", 3).commit();
		BookSettingActivity.loadSettings(RuntimeEnvironment.getApplication());
		assertEquals(1, sp.getInt("text_size", -1));
		assertEquals(0, sp.getInt("text_color", -1));
		assertEquals(0, sp.getInt("bg", -1));
		// With all three keys present, the stored value is kept.
		sp.edit().putInt("text_size", 2).commit();
		BookSettingActivity.loadSettings(RuntimeEnvironment.getApplication());
		assertEquals(2, sp.getInt("text_size", -1));
	}
}
