/*
 * Holds a set of JobFailedResult rows from the same table and id column. Instances come from
 * createNewInstance and are filled by findByIds or by openWCMObjs with a filter.
 */
package com.calbedor.infra.util.job;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class JobFailedResults extends BaseObjs{
	
	protected String getDbTableName() {
		return JobFailedResult.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return JobFailedResult.DB_ID_NAME;
	}

	public Class getElementClass() {
		return JobFailedResult.class;
	}

	public BaseObjs newInstance() throws Exception {
		return JobFailedResults.createNewInstance();
	}
	
	/** 静态方法：通过ID获取多个JobFailedResult对象
	 * 
	 * @param _sIds
	 * JobFailedResult对象的ID号，多个之间用“,”号隔开。
	 * @return JobFailedResults
	 */
	public static final JobFailedResults findByIds(String _sIds){
		JobFailedResults objs = JobFailedResults.createNewInstance();
		// A null or empty id string gives an empty collection; otherwise the whole comma-separated
		// string goes to addElement in one call.
		if(_sIds ==null || _sIds.length() <=0) return objs;
		objs.addElement(_sIds);
		return objs;
	}
	
	public static final JobFailedResults openWCMObjs(WCMFilter _oFilter) throws WCMException{
		JobFailedResults objs = JobFailedResults.createNewInstance();
		// Loads the rows that match the filter into the new collection; a load failure is thrown
		// as WCMException.
		objs.open(_oFilter);
		return objs;
	}
	
	public static JobFailedResults createNewInstance(){
		JobFailedResults objs = new JobFailedResults();
		return objs;
	}

}
