/*
 * Builds a JFreeChart pie dataset from statistic rows and field mappings supplied through the
 * setters before produceDataset is called. Without grouping fields, each mapped field of the first
 * row becomes a slice named by its description. With grouping fields, the compared field of every
 * row is summed into a slice named by the row's joined grouping values. hasExpired always returns
 * false.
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

import org.jfree.data.general.DefaultPieDataset;

/**
 * 饼图的数据集生成器.
 */
public final class PieChartProducer implements DatasetProducer {
	private static final String PRODUCER_ID = "PicChartProducer";
	/**用于拼接项目名称的字段, 以逗号分隔*/
	public static final String PARAM_UNIQUENAME     = "UniqueName";
	/**需要累计数值的字段*/
	public static final String PARAM_COMPAREDFIELD  = "ComparedField";
	public static final String PARAM_VIEWID         = "ViewId";
	
	//stat data
	private transient CMyResultSets statResults = null;
	
	//field maps
	private transient StatFieldMaps statFieldMaps = null;

	public Object produceDataset(Map params) {
		return getDataSet((String)params.get(PARAM_UNIQUENAME)
				,(String)params.get(PARAM_COMPAREDFIELD));
	}

	private DefaultPieDataset getDataSet(String uniqueFields, String comparedField) {
		DefaultPieDataset dataset = new DefaultPieDataset();

		CMyResultSets results = getStatResults();
		if (results == null || results.size() == 0)
			return dataset;
		
		CMyResultSet rsMain = null;
		String uniqueName;
		Object o = null;
		int num=-1;
		if (uniqueFields == null) {		//没有分组
			StatFieldMaps fms = getStatFieldMaps();
			String[] fNames = new String[fms.size()];
			String[] fDescs = new String[fNames.length];
			String[] fTypes = new String[fDescs.length];
			for(int i=0;i<fms.size();i++) {
				StatFieldMap fm = (StatFieldMap)fms.getAt(i);
				fNames[i] = fm.getFieldName();
				fDescs[i] = fm.getFieldDesc();
				fTypes[i] = fm.getFieldType();
			}
			rsMain = (CMyResultSet) results.getAt(0);
			for (int i = 0; i < fNames.length; i++) {
				o = rsMain.getProperty(fNames[i]);
				if ( o instanceof Number) {
					// Unlike the bar producer, zero values are kept as slices. Only Number values
					// are added, truncated to int.
					dataset.setValue(fDescs[i], ((Number)o).intValue());
				}
			}
		} else {
			for (int n = 0; n < results.size(); n++) {
				rsMain = (CMyResultSet) results.getAt(n);
				// The compared value is read as an int, with 0 passed as the default.
				num = rsMain.getPropertyAsInt(comparedField, 0);
				uniqueName = makeUniqueName(rsMain, uniqueFields);
				// Rows sharing a joined name accumulate into one slice: rows giving A with 5 and A
				// with 3 produce slice A worth 8.
				Number nValue = dataset.getValue(uniqueName);
				if (nValue == null) {
					dataset.setValue(uniqueName, num);
				} else {
					dataset.setValue(uniqueName, num + nValue.intValue());
				}
			}
		}
		return dataset;
	}

	/**
	 * Joins the grouping field values with ":" in the listed order. An empty field list gives the
	 * constant "UniqueName", which puts every row into one slice.
	 */
	private String makeUniqueName(CMyResultSet rs, String uniqueFields) {
		if (CMyString.isEmpty(uniqueFields))
			return "UniqueName";
		String[] names = CMyString.split(uniqueFields, ",");
		String uniqueName = rs.getPropertyAsString(names[0]);
		for (int i = 1; i < names.length; i++) {
			uniqueName += ":" + rs.getPropertyAsString(names[i]);
		}
		return uniqueName;
	}

	/**
	 * 判断数据是否过期的方法，返回false表示永不过期.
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
