/*
 * Opens BookReader for a book file the way a VIEW intent from Android does, under Robolectric, and
 * reads back the title, the page label and the visible page text. open builds and sets up the
 * activity. waitLoaded polls the main looper until the page label shows text. pageText cuts the
 * shown lines out of the text view's layout.
 */
package com.lorrazo.xps.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.widget.TextView;

import com.lorrazo.xps.IdRes;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launch example: Android starts BookReader with a VIEW intent for the book file given as
 * -Dbook=FILE; this prints the title, the page label and the text of the page shown.
 * Run: mvn -q test -Dtest=ReaderLaunch -Dbook=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderLaunch {

	@Test
	public void launch() {
		// The book property must be set, because new File(null) throws.
		BookReader reader = open(new File(System.getProperty("book"))).get();
		System.out.println("title: " + reader.getTitle());
		System.out.println("page:  " + ((TextView) reader.findViewById(IdRes.page_label)).getText());
		System.out.println(pageText(reader));
	}

	/** Starts BookReader for the file as Android does and waits until its book is loaded */
	public static ActivityController<BookReader> open(File book) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(book.getAbsoluteFile()));
		// setup takes the activity through create, start and resume before the wait begins.
		return waitLoaded(Robolectric.buildActivity(BookReader.class, intent).setup());
	}

	/** Waits until BookLoadTask has loaded the book and the first page shows */
	public static ActivityController<BookReader> waitLoaded(ActivityController<BookReader> controller) {
		TextView label = (TextView) controller.get().findViewById(IdRes.page_label);
		// At most 500 rounds of about 10 ms, so roughly five seconds. With no label view it
		// returns at once, and the controller is returned whether the book has loaded or not.
		for (int i = 0; i < 500 && label != null && label.length() == 0; i++) {
			idle(10);
		}
		return controller;
	}

	/** Runs the main looper's due tasks after a pause for background threads */
	public static void idle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The lines of the text view that the page shows: from its scroll position, as many as it has */
	public static String pageText(BookReader reader) {
		TextView text = (TextView) reader.findViewById(IdRes.text_body);
		Layout layout = text.getLayout();
		int first = layout.getLineForVertical(text.getScrollY());
		int last = Math.min(first + text.getMaxLines(), layout.getLineCount()) - 1;
		return text.getText().subSequence(layout.getLineStart(first), layout.getLineEnd(last)).toString();
	}
}
