/*
 * Shows a raw SQL read through CMyResultSets, with no object mapping. The query is opened together
 * with the name of its id column. Each row is then fetched by zero-based index and its columns are
 * read by name as strings and logged.
 */
package com.calbedor.example;

import com.calbedor.TRSWCMBaseTest;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.CMyResultSet;
import com.calbedor.infra.persistent.CMyResultSets;

import org.apache.log4j.Logger;

public class CMyResultSetsExample extends TRSWCMBaseTest {
	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(CMyResultSetsExample.class);
	
	/**
	 * 通过CMyResultSets对象实现直接SQL查询
	 * (此操作无对象映射)
	 * @throws WCMException
	 */
	public void queryDocuments() throws WCMException {
		String sSQL = "select DocTitle,DocId from wcmdocument where docid<10010 and docid>10000";
		String sIdFieldName = "docid";

		CMyResultSets aMyResulteSets = new CMyResultSets();
		// The second argument names the column that serves as the row id. Here it is docid, which
		// also appears in the select list.
		aMyResulteSets.open(sSQL, sIdFieldName);

		CMyResultSet aObj=null;

		// Start to find the record
		logger.info("find [" + aMyResulteSets.size() + "] record!");
		for (int i = 0; i < aMyResulteSets.size(); i++) {
			aObj = (CMyResultSet) aMyResulteSets.getAt(i);
			// A null entry is skipped, so one missing row does not stop the loop.
			if (aObj != null) {		
				logger.info("aObj.doctitle:" +aObj.getPropertyAsString("DocTitle"));
				logger.info("aObj.docid:" + aObj.getPropertyAsString("DocId"));
			}
		}
	}
}
