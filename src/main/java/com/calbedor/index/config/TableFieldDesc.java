package com.calbedor.index.config;

/**
 * One field of an indexed table, as a "field" element of the index settings file describes it:
 * the column name, the index key (field name in the index), whether it is indexed, stored,
 * analyzed and offered in the quick search, its type (int, long, date, string...), the occur
 * rule of its query clause and, for time ranges, the names of the start, end and interval
 * parameters.
 */
public class TableFieldDesc {
	/**
	 * fieldName is the table column and key the field name in the index; the two may differ.
	 */
	private String fieldName;

	private String key;

	private String type;

	/**
	 * All flags default to false, so unless set a field is neither indexed, stored, analyzed nor
	 * offered in the quick search.
	 */
	private boolean index = false;

	private boolean store = false;

	private boolean analyzed = false;

	private boolean quickQuery = false;

	private String occur;

	private String start;

	private String end;

	private String interval;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isIndex() {
		return index;
	}

	public void setIndex(boolean index) {
		this.index = index;
	}

	public boolean isStore() {
		return store;
	}

	public void setStore(boolean store) {
		this.store = store;
	}

	public boolean isAnalyzed() {
		return analyzed;
	}

	public void setAnalyzed(boolean analyzed) {
		this.analyzed = analyzed;
	}

	public boolean isQuickQuery() {
		return quickQuery;
	}

	public void setQuickQuery(boolean quickQuery) {
		this.quickQuery = quickQuery;
	}

	public String getOccur() {
		return occur;
	}

	public void setOccur(String occur) {
		this.occur = occur;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	/**
	 * Only column, key and type are printed; the flags and range parameters are left out.
	 */
	public String toString() {
		return "TableFieldDesc[" + fieldName + "->" + key + "," + type + "]";
	}
}
