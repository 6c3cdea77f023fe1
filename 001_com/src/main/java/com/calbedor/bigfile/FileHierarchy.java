/*
 * Holds a two-level list of named entries, read once from the classpath resource
 * bigfile_hierarchy.properties, and renders it as div/ul markup for a tree. Both items and
 * toTreeHtml go through ensureDataLoaded, which fills the one shared list under a lock on that
 * list. Each non-blank line not starting with # has the form name=desc. A line beginning with a
 * tab is a level-2 child of the level-1 entry above it.
 */
package com.calbedor.bigfile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileHierarchy {

	private static final char CHAR_TAB = '\t';
	private static final String CONF = "/bigfile_hierarchy.properties";
	private static final FileHierarchy INSTANCE = new FileHierarchy();
	private static final String ENCODING = "utf-8";

	/**
	 * Shared by all callers and filled once; if a load yields no entries, the list stays empty and
	 * the next call reads the resource again.
	 */
	private List items;

	private FileHierarchy() {
		items = new ArrayList(32);
	}

	public static FileHierarchy getInstance() {
		return INSTANCE;
	}

	public List items() throws Exception {
		ensureDataLoaded();
		return items;
	}

	/**
	 * Emptiness is checked outside and again inside the lock so that only the first caller loads.
	 * loadData gathers the entries in a local list and adds them with a single addAll.
	 */
	private void ensureDataLoaded() throws Exception {
		if (items.isEmpty()) {
			synchronized (items) {
				if (items.isEmpty()) {
					loadData();
				}
			}
		}
	}

	/**
	 * Each level-1 entry emits a treeNodeOpen div followed by an opening <ul>, and the next
	 * level-1 entry closes that list. For lines A, tab-B, C the output is A's div, <ul>, the
	 * hidden firstnode div, B's treeNodePage div, </ul>, C's div, <ul>.
	 */
	public String toTreeHtml() throws Exception {
		ensureDataLoaded();

		StringBuffer buff = new StringBuffer(512);
		boolean zFirstNode = true;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			Item item = (Item) items.get(i);
			boolean zTopLevel = item.getLevel() == 1;
			if (zTopLevel && i > 0) {
				buff.append("</ul>");
			}
			// The hidden firstnode marker is emitted only once, just before the first level-2
			// entry.
			if (zFirstNode && !zTopLevel) {
				zFirstNode = false;
				buff.append("<div id='firstnode' style='display:none'></div>");
			}
			buff.append("<div id='");
			// The id joins name and level, for example docs_2, so the same name at both levels
			// gets distinct ids.
			buff.append(item.getName()).append('_').append(item.getLevel());
			buff.append("' _value='");
			buff.append(item.getName());
			buff.append("' class='");
			if (zTopLevel) {
				buff.append("treeNodeOpen");
			} else {
				buff.append("treeNodePage");
			}
			buff.append("'>");
			buff.append(item.getDesc());
			buff.append("</div>");

			if (zTopLevel) {
				buff.append("<ul>");
			} else if (i == size - 1) {
				buff.append("</ul>");
			}
		}

		return buff.toString();
	}

	private void loadData() throws Exception {
		InputStream ins = null;
		InputStreamReader insr = null;
		BufferedReader reader = null;
		Class clazz = FileHierarchy.class;
		try {
			// Tries the absolute resource path first, then the same name relative to this class's
			// package.
			ins = clazz.getResourceAsStream(CONF);
			if (ins == null) {
				ins = clazz.getResourceAsStream(CONF.substring(1));
			}
			insr = new InputStreamReader(ins, ENCODING);
			reader = new BufferedReader(insr);
			String line = null;
			List data = new ArrayList(32);
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0 || line.trim().charAt(0) == '#') {
					continue;
				}
				int level = 1;
				// Only a tab as the very first character marks a child, and only child lines are
				// trimmed, so a level-1 name keeps any surrounding spaces.
				if (line.charAt(0) == CHAR_TAB) {
					line = line.trim();
					level = 2;
				}
				// The line is split on every '=', so desc ends at a second '='; a line without '='
				// throws ArrayIndexOutOfBoundsException.
				String[] parts = line.split("=");
				Item item = new Item(parts[0], parts[1], level);
				data.add(item);
			}
			items.addAll(data);
			data.clear();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {
				}
			}
			if (insr != null) {
				try {
					insr.close();
				} catch (Exception ignore) {
				}
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	public static class Item {
		private final String name;
		private final String desc;
		private final int level;

		/**
		 * Lazily computed hash; 0 means not yet computed.
		 */
		private int hashCode = 0;

		public Item(String name, String desc, int level) {
			this.name = name;
			this.desc = desc;
			this.level = level;
		}

		/**
		 * Hashes name and level only, matching equals; two items that differ only in desc are
		 * equal.
		 */
		public int hashCode() {
			if (hashCode == 0) {
				int result = 23;
				int prime = 37;
				result = prime * result + name.hashCode();
				result = prime * result + level;
				hashCode = result;
			}
			return hashCode;
		}

		public boolean equals(Object other) {
			if (other == null || !(other instanceof Item)) {
				return false;
			}

			Item compared = (Item) other;
			return name.equals(compared.getName()) && level == compared.getLevel();
		}

		public final String getName() {
			return name;
		}

		public final String getDesc() {
			return desc;
		}

		public final int getLevel() {
			return level;
		}

		public String toString() {
			return name + "," + level;
		}
	}

	public static void main(String[] args) {
		try {
			System.out.println(FileHierarchy.getInstance().items());
			System.out.println(FileHierarchy.getInstance().toTreeHtml());
		} catch (Exception e) {
		}
	}
}
