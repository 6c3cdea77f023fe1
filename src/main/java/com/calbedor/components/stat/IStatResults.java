package com.calbedor.components.stat;

import java.util.List;

import com.calbedor.infra.common.WCMException;

/**
 * 多组统计结果（如图表中每个横轴标题一组）的访问接口
 */
public interface IStatResults {

	/**
	 * Each added result is one group, e.g. one per x-axis label.
	 */
	public void addResult(IStatResult result);

	public List getResult(String major);

	public List getResult(int index, String major);

	public List getResult(int index, String[] major);

	public List getResult(String[] major);

	public IStatResults filter(IStatResultsFilter filter) throws WCMException;

	public List list();

	public void addXlabels(String title);

	public List getXlabels();
}
