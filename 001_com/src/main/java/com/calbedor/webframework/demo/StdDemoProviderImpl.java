/*
 * Demo provider that implements the save, query, find-by-id, find-by-ids and delete interfaces on
 * one class, reading the MethodContext and logging what it gets without touching any storage. save
 * logs the MyTest value and then every request parameter, then returns 0. query, findById and
 * findByIds log the filter or ids and return fixed XML strings.
 */
package com.calbedor.webframework.demo;

import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IDeleteServiceProvider;
import com.calbedor.webframework.provider.IFindByIdServiceProvider;
import com.calbedor.webframework.provider.IFindByIdsServiceProvider;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISaveServiceProvider;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class StdDemoProviderImpl implements ISaveServiceProvider,
		IQueryServiceProvider, IFindByIdServiceProvider,
		IFindByIdsServiceProvider, IDeleteServiceProvider {
	private static Logger logger = Logger
			.getLogger(StdDemoProviderImpl.class);

	public int save(MethodContext _context) throws Throwable {
		logger.info("Param[MyTest]=[" + _context.getValue("MyTest") + "]");
		Map mParamValues = _context.getParams();
		// Keys are cast to String, so a non-String key in the params map throws
		// ClassCastException.
		Iterator itKeys = mParamValues.keySet().iterator();
		while (itKeys.hasNext()) {
			String sParamName = (String) itKeys.next();
			logger.info("Param[" + sParamName + "]=["
					+ mParamValues.get(sParamName) + "]");
		}
		return 0;
	}

	public Object query(MethodContext _context) throws Throwable {
		logger.info("Where:" + _context.getQueryFilter().getWhere());
		logger.info("SQL:" + _context.getQueryFilter());
		return "<mydata><objects><object><t>1</t></object></objects></mydata>";
	}

	public Object findById(MethodContext _context) throws Throwable {
		int nObjectId = _context.getObjectId();
		logger.info("ObjectId:" + nObjectId);
		return "<mydata><object><t>1</t></object></mydata>";
	}

	public Object findByIds(MethodContext _context) throws Throwable {
		String sObjectIds = _context.getObjectIds();
		logger.info("ObjectIds:" + sObjectIds);
		return "<mydata><objects><object><t>1</t></object></objects></mydata>";
	}

	/**
	 * Empty body: a delete request is accepted and nothing happens.
	 */
	public void delete(MethodContext _context) throws Throwable {

	}
}
