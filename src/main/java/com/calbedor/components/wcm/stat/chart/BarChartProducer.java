/*
 * Builds a JFreeChart category dataset for a bar chart from statistic rows and field mappings that
 * a caller stores through the setters before produceDataset is called. produceDataset reads the
 * grouping and compared-field parameters and passes them to getDataSet. Without grouping fields,
 * each mapped field of the first row becomes its own bar. With grouping fields, each row becomes
 * one bar for the compared field, labelled by its joined grouping values. hasExpired always
 * returns false.
 */
package com.calbedor.components.wcm.stat.chart;

import com.calbedor.components.wcm.stat.StatFieldMap;
import com.calbedor.components.wcm.stat.StatFieldMaps;
import com.calbedor.infra.persistent.CMyResultSet;
import com.calbedor.infra.persistent.CMyResultSets;
import com.calbedor.infra.util.CMyString;

import de.laures.cewolf.DatasetProducer;

import java.util.Date;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * 柱状分布图的数据集生成器.
 */
public final class BarChartProducer implements DatasetProducer {
	private static final String PRODUCER_ID = "BarChartProducer";
	
	/**用于拼接项目名称的字段, 以逗号分隔*/
	public static final String PARAM_UNIQUENAME = "UniquerName";
	/**用来比较的目标字段*/
	public static final String PARAM_COMPAREDFIELD = "CompareField";
	public static final String PARAM_VIEWID = "ViewId";
	
	/**
	 * Both fields are read only by getDataSet; the field maps must be set whenever results are
	 * non-empty, or getDataSet fails on the null.
	 */
	private transient CMyResultSets statResults = null;
	private transient StatFieldMaps statFieldMaps = null;

	public Object produceDataset(Map params) {
		return getDataSet((String)params.get(PARAM_UNIQUENAME)
				,(String)params.get(PARAM_COMPAREDFIELD));
	}

	private CategoryDataset getDataSet(String uniqueFields, String comparedField) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		CMyResultSets results = getStatResults();
		if (results == null || results.size() == 0) {
			return dataset;
		}
		
		// Names and descriptions go into parallel arrays, so fDescs[i] is the label for the field
		// fNames[i].
		StatFieldMaps fms = getStatFieldMaps();
		String[] fNames = null;
		String[] fDescs = null;
		fNames = new String[fms.size()];
		fDescs = new String[fNames.length];
		for (int i = 0; i < fms.size(); i++) {
			StatFieldMap fm = (StatFieldMap) fms.getAt(i);
			fNames[i] = fm.getFieldName();
			fDescs[i] = fm.getFieldDesc();
		}

		CMyResultSet rsMain = null;
		String uniqueName;
		Object obj = null;
		if (uniqueFields == null) { // 没有分组
			rsMain = (CMyResultSet) results.getAt(0);
			for (int i = 0; i < fNames.length; i++) {
				obj = rsMain.getProperty(fNames[i]);
				if (obj instanceof Number) {
					// Zero counts are skipped so they get no bar, and values are truncated to int,
					// so 2.9 plots as 2.
					if (((Number) obj).intValue() == 0) {
						continue;
					}
					String key = fDescs[i];

					// The description is both the row and the column key, giving one series per
					// field.
					dataset.setValue(((Number) obj).intValue(), key, key);
				}
			}
		} else {
			for (int i = 0; i < results.size(); i++) {
				rsMain = (CMyResultSet) results.getAt(i);

				uniqueName = makeUniqueName(rsMain, uniqueFields);
				Object oTmp = rsMain.getProperty(comparedField);
				if (oTmp instanceof Number) {
					// The row key is the joined name and the column key is the compared field's
					// description. Two rows with the same joined name write the same cell, and the
					// later row's value replaces the earlier one.
					dataset.setValue(((Number) oTmp).intValue(), uniqueName
							, fDescs[getIndex(fNames, comparedField)]);
				}
			}
		}
		return dataset;
	}

	/**
	 * Joins the values of the comma-separated fields with ":". For fields "A,B" with values 10 and
	 * x, the name is "10:x". An empty field list gives the fixed name "UniqueName".
	 */
	private String makeUniqueName(CMyResultSet rs, String uniqueFields) {
		if (CMyString.isEmpty(uniqueFields)) {
			return "UniqueName";
		}
		String[] names = CMyString.split(uniqueFields, ",");
		String uniqueName = rs.getPropertyAsString(names[0]);
		for (int i = 1; i < names.length; i++) {
			uniqueName += ":" + rs.getPropertyAsString(names[i]);
		}
		return uniqueName;
	}

	/**
	 * Case-insensitive linear search that throws a RuntimeException with no message when the field
	 * is not among the mapped names.
	 */
	private int getIndex(String[] allFields, String field) {
		for (int i = 0; i < allFields.length; i++) {
			if (field.equalsIgnoreCase(allFields[i])) {
				return i;
			}
		}
		throw new RuntimeException();
	}

	/**
	 * 这个成员函数返回false,使得数据集永不过期.
	 */
	public boolean hasExpired(Map params, Date since) {
		return false;
	}

	public String getProducerId() {
		return PRODUCER_ID;
	}

	public final CMyResultSets getStatResults() {
		return statResults;
	}

	public final void setStatResults(CMyResultSets statResults) {
		this.statResults = statResults;
	}

	public final StatFieldMaps getStatFieldMaps() {
		return statFieldMaps;
	}

	public final void setStatFieldMaps(StatFieldMaps statFieldMaps) {
		this.statFieldMaps = statFieldMaps;
	}
}
