/*
 * Demonstrates a provider for save, query, find-by-id, find-by-ids and delete that touches no
 * store. Each method only logs what it reads from the MethodContext and returns a fixed value:
 * save returns 0, query and findByIds return the same fixed XML object list, findById returns a
 * one-object XML string, and delete does nothing.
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

	public int save(MethodContext context) throws Throwable {
		logger.info("Param[MyTest]=[" + context.getValue("MyTest") + "]");
		Map params = context.getParams();
		// Logs each entry of the context's parameter map as Param[name]=[value]; the cast means
		// every key must be a String.
		for (Iterator iter = params.keySet().iterator(); iter.hasNext();) {
			String param = (String) iter.next();
			logger.info("Param[" + param + "]=[" + params.get(param) + "]");
		}
		// 0 is the value ISaveServiceProvider documents as meaning the data was created.
		return 0;
	}

	public Object query(MethodContext context) throws Throwable {
		logger.info("Where:" + context.getQueryFilter().getWhere());
		logger.info("SQL:" + context.getQueryFilter());
		return "<mydata><objects><object><t>1</t></object></objects></mydata>";
	}

	public Object findById(MethodContext context) throws Throwable {
		int nId = context.getObjectId();
		logger.info("ObjectId:" + nId);
		return "<mydata><object><t>1</t></object></mydata>";
	}

	public void delete(MethodContext context) throws Throwable {
	}

	public Object findByIds(MethodContext context) throws Throwable {
		String sIds = context.getObjectIds();
		logger.info("ObjectIds:" + sIds);
		return "<mydata><objects><object><t>1</t></object></objects></mydata>";
	}
}
