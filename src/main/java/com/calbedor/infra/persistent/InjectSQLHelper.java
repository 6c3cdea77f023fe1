package com.calbedor.infra.persistent;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Finds SQL injection in the parts of a query (WCMFilter) and in whole statements: a second
 * statement, comments, UNION, time delays, stored-procedure and file calls, or data-changing
 * statements inside a select.
 */
public class InjectSQLHelper {
	private static Logger s_logger = Logger.getLogger(InjectSQLHelper.class);

	/**
	 * Matched anywhere with find, ignoring case, and inside quoted text too, so a where of
	 * name='a;b' is refused.
	 */
	private static final String COMMON = ";|--|/\\*|\\*/|\\bunion\\b|\\bsleep\\s*\\(|\\bbenchmark\\s*\\(|\\bwaitfor\\s+delay\\b"
			+ "|\\bxp_\\w+|\\bsp_\\w+|\\bexec(ute)?\\s|\\binto\\s+(out|dump)file\\b|\\bload_file\\s*\\(";

	private static final String CHANGE = "|\\b(insert\\s+into|delete\\s+from|drop\\s+(table|database)|truncate\\s+table|alter\\s+table|create\\s+table)\\b|\\bupdate\\s+\\w+\\s+set\\b";

	private static final Pattern PART = Pattern.compile(COMMON + CHANGE, Pattern.CASE_INSENSITIVE);

	/** select/from/where parts may hold sub-queries, but no second statement or UNION. */
	private static final Pattern INFO = Pattern.compile(
			"\\b(select|insert|update|delete)\\b.*\\b(from|into|set|where)\\b|SQLException|ORA-\\d+|SQLSTATE",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static boolean contains(String _sPart) {
		// Null or empty passes.
		return _sPart != null && _sPart.length() > 0 && PART.matcher(_sPart).find();
	}

	public static boolean containsInjectSelectSQL(String _sSelect) {
		return contains(_sSelect);
	}

	/**
	 * The select list of a query on the given table: the same check as a select list alone.
	 */
	public static boolean containsInjectSelectSQL(String _sSelect, String _sTableName) {
		// The table name does not change the check.
		return containsInjectSelectSQL(_sSelect);
	}

	public static boolean containsInjectFromSQL(String _sFrom) {
		return contains(_sFrom);
	}

	public static boolean containsInjectWhereSQL(String _sWhere) {
		return contains(_sWhere);
	}

	public static boolean containsInjectGroupBySQL(String _sGroup) {
		// Group by also refuses select, so it holds no sub-query.
		return contains(_sGroup) || (_sGroup != null && Pattern.compile("\\bselect\\b", Pattern.CASE_INSENSITIVE).matcher(_sGroup).find());
	}

	public static boolean containsInjectOrderSQL(String _sOrder) {
		// Order by also refuses select and any "(", so function calls such as nvl(x,0) are
		// refused.
		return contains(_sOrder) || (_sOrder != null && Pattern.compile("\\bselect\\b|\\(", Pattern.CASE_INSENSITIVE).matcher(_sOrder).find());
	}

	/** Whether a message shows SQL or database error details. */
	public static boolean containsInjectInfoSQL(String _sMessage) {
		return _sMessage != null && INFO.matcher(_sMessage).find();
	}

	/** Refuses a whole statement built from a filter that holds an injection. */
	public static void validSQL(String _sSQL, Object _oFilter) {
		if (contains(_sSQL)) {
			// The new Exception only carries the caller's stack into the log.
			s_logger.error("Inject SQL[" + _sSQL + "]\nFilterInfo:" + _oFilter, new Exception("who call me?"));
			throw new RuntimeException("Invalid SQL! Inject?!");
		}
	}
}
