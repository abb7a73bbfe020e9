/*
 * Hands a book file the reader cannot show to another app. prepare replaces the VM StrictMode
 * policy so a file Uri can be passed on, and openFile fires ACTION_VIEW with a MIME type guessed
 * from the file name. prepare must run before openFile for the file Uri to be accepted.
 */
package com.lorrazo.xps.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.net.URLConnection;

/**
 * 用其他应用打开阅读器不支持的图书
 */
public final class BookLauncher {

	/** 允许把 file:// Uri 交给其他应用 */
	public static void prepare() {
		// An empty builder replaces the whole VM policy, so every VM check is dropped, not only
		// the file Uri one.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}

	/** 以文件的 MIME 类型发出 ACTION_VIEW */
	public static void openFile(File file, Context context) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
		// NEW_TASK lets a Context that is not an activity start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			XLog.getLog().error("BookLauncher " + file, e);
		}
	}
}
