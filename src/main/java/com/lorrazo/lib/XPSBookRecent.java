/*
 * Singleton list of book ids, most recently added first, with no duplicates.
 */
package com.lorrazo.lib;

import java.util.LinkedList;

/**
 * 最近打开的图书标识，最新的在前
 */
public final class XPSBookRecent {

	private static final XPSBookRecent recent = new XPSBookRecent();

	private final LinkedList<String> bookIds = new LinkedList<String>();

	public static XPSBookRecent getInstance() {
		return recent;
	}

	public synchronized void addBookId(String id) {
		// Removing the id first keeps one copy: [b, a] plus a becomes [a, b].
		bookIds.remove(id);
		bookIds.addFirst(id);
	}
}
