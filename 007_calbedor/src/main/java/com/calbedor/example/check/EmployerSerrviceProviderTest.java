/*
 * Test case that runs the employer save through the request processor by service and method name,
 * as a page request would. It passes parameters in a map and checks that the returned value is a
 * positive new ID.
 */
package com.calbedor.example.check;

import com.calbedor.TRSWCMBaseTest;
import com.calbedor.infra.util.CMyException;
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class EmployerSerrviceProviderTest extends TRSWCMBaseTest
{
	private static Logger logger = Logger.getLogger(EmployerSerrviceProviderTest.class);

	public EmployerSerrviceProviderTest(String name)
	{
		super(name);
	}

	public void testDelete()
	{
		fail("Not yet implemented");
	}

	public void testQuery()
	{
		fail("Not yet implemented");
	}

	public void testSave()
	{
		try
		{
			// All values are strings, including the date, as a request would carry them.
			HashMap hParameters = new HashMap();
			hParameters.put("EName", "张三");
			hParameters.put("Email", "employee@company.example");
			hParameters.put("Department", "产品二部");
			hParameters.put("JoinDate", "2011-01-01");

			JSPRequestProcessor oProcessor = new JSPRequestProcessor();
			Object result = oProcessor.excute("wcm6_employer", "save", hParameters);
			// The result is cast to Integer, so any other return type throws into the catch block
			// and fails the test.
			int nNewId = ((Integer) result).intValue();
			assertTrue("没有保存成功？", nNewId > 0);
		}
		catch (Exception ex)
		{
			// Any exception is logged and turned into a test failure that carries the full stack
			// trace text.
			logger.error("测试[testSave]出现异常！", ex);
			fail("测试[testSave]出现异常！\n" + CMyException.getStackTraceText(ex));
		}
	}

	public void testFindById()
	{
		fail("Not yet implemented");
	}

	public void testFindByIds()
	{
		fail("Not yet implemented");
	}

}
