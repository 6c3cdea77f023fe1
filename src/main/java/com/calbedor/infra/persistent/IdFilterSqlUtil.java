package com.calbedor.infra.persistent;

import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions selecting rows by a list of ids ("1,2,3"): the ids are read as numbers (anything else
 * is dropped), written in IN lists of at most 1000 ids joined by OR, and an empty list selects no
 * row.
 */
public class IdFilterSqlUtil {
	private static final int MAX_IN_SIZE = 1000;

	/** A condition with ? for each id, and the ids to bind in order. */
	public static class RangeSQL {
		private String m_sSql;

		private int[] m_arValues;

		RangeSQL(String _sSql, int[] _arValues) {
			m_sSql = _sSql;
			m_arValues = _arValues;
		}

		public String getSql() {
			return m_sSql;
		}

		public int[] getValues() {
			return m_arValues;
		}
	}

	public static RangeSQL make(String _sIdField, String _sIds) {
		int[] ids = parseIds(_sIds);
		// getValues returns the ids in the same order as the ? marks.
		return new RangeSQL(build(_sIdField, ids, true), ids);
	}

	public static String makeAsString(String _sIdField, String _sIds) {
		return build(_sIdField, parseIds(_sIds), false);
	}

	private static String build(String _sIdField, int[] _arIds, boolean _bPlaceholders) {
		// "in ()" is not valid SQL, so an empty list becomes a condition that matches no row.
		if (_arIds.length == 0)
			return "1=0";
		StringBuffer sb = new StringBuffer("(");
		for (int i = 0; i < _arIds.length; i++) {
			// A new IN list starts every 1000 ids, e.g. 2500 ids give "(ID in (...1000) or ID in
			// (...1000) or ID in (...500))". Oracle accepts at most 1000 items per list.
			if (i % MAX_IN_SIZE == 0)
				sb.append(i == 0 ? "" : ") or ").append(_sIdField).append(" in (");
			else
				sb.append(',');
			// Ids are ints, so the text form writes digits only.
			sb.append(_bPlaceholders ? "?" : String.valueOf(_arIds[i]));
		}
		return sb.append("))").toString();
	}

	private static int[] parseIds(String _sIds) {
		List ids = new ArrayList();
		String[] parts = CMyString.split(_sIds == null ? "" : _sIds, ",");
		for (int i = 0; i < parts.length; i++) {
			try {
				// Empty, non-numeric and out-of-int-range entries are dropped. Duplicates are
				// kept.
				ids.add(Integer.valueOf(parts[i].trim()));
			} catch (NumberFormatException e) {
				// not an id
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) ids.get(i)).intValue();
		return result;
	}
}
