/*
 * Base activity that sets up per-screen state in onCreate: the file named by the Intent's data Uri
 * is wrapped in an XPSBook, and the nav bar view is bound on first use. showNavbar makes the bar
 * visible and then calls openData, which writes the activity title into it; dataDidFinish repeats
 * that title refresh and dataDidFail shows the exception message as a short toast. Subclasses must
 * call super.onCreate before getData, getNavBar or openData, because mImpl is null until then.
 */
package com.lorrazo.xps.base;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.IdRes;

import java.io.File;

/**
 * 各屏幕的基类：屏幕的数据(Intent 中的文件)和导航条
 */
public class BaseActivity extends Activity implements XPSDataListener {

	/** 屏幕的数据和导航条，在 onCreate 中创建 */
	protected Impl mImpl = null;

	protected static final class Impl {
		XPSData data = null;
		NavBar navBar = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImpl = new Impl();
		Uri uri = getIntent().getData();
		// A missing Uri or a Uri without a path leaves data null, so getData returns null and
		// callers have to check for it.
		if (uri != null && uri.getPath() != null) {
			mImpl.data = new XPSBook(this, new File(uri.getPath()));
		}
	}

	/**
	 * @return Intent 中文件的图书，没有时为 null
	 */
	public XPSData getData() {
		return mImpl.data;
	}

	/** 显示导航条，标题为屏幕标题 */
	public void showNavbar() {
		getNavBar().view.setVisibility(View.VISIBLE);
		openData();
	}

	public NavBar getNavBar() {
		// Built lazily because findViewById only works after the content view is set; the layout
		// must contain the nav_bar view.
		if (mImpl.navBar == null) {
			mImpl.navBar = new NavBar(findViewById(IdRes.nav_bar));
		}
		return mImpl.navBar;
	}

	/** 在显示的导航条上显示屏幕的数据(标题) */
	public void openData() {
		// Does nothing until getNavBar has built the bar, so data callbacks that arrive before
		// showNavbar do not create it.
		if (mImpl.navBar != null) {
			mImpl.navBar.setTitle(getTitle());
		}
	}

	public void dataDidFinish(int id) {
		openData();
	}

	public void dataDidFail(XException e) {
		Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
	}
}
