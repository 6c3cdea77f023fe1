/*
 * Tests that an employer saved through the factory-built service can be found again by its name,
 * email and department. The lookup is a separate database query, so the check covers what was
 * stored rather than the object passed in.
 */
package com.calbedor.example.check;

import com.calbedor.DreamFactory;
import com.calbedor.TRSWCMBaseTest;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyException;

import org.apache.log4j.Logger;

public class IEmployerMgrTest extends TRSWCMBaseTest
{
	private static Logger logger = Logger.getLogger(IEmployerMgrTest.class);

	public IEmployerMgrTest(String name)
	{
		super(name);
	}

	public void testSave()
	{
		try
		{
			Employer employer = Employer.createNewInstance();
			employer.setEName("张三");
			employer.setEmail("employee@company.example");
			employer.setDepartment("产品二部");
			// The manager comes from the factory by id, so the implementation under test depends
			// on the factory's mapping.
			IEmployerMgr oEmployerMgr = (IEmployerMgr) DreamFactory.createObjectById("IEmployerMgr");
			oEmployerMgr.save(employer);
			Employer oNewEmployer = queryBy(employer);
			assertNotNull("没有保存上！", oNewEmployer);
		}
		catch (Exception ex)
		{
			logger.error("测试[testSave]出现异常！", ex);
			fail("测试[testSave]出现异常！\n" + CMyException.getStackTraceText(ex));
		}
	}

	public void testDelete()
	{
		fail("Not yet implemented");
	}

	public void testQuery()
	{
		fail("Not yet implemented");
	}

	private Employer queryBy(Employer _employer) throws Exception
	{
		// Three placeholders, filled in order by the addSearchValues calls below.
		WCMFilter filter = new WCMFilter("", "EName=? and Email=? and Department=?", "");
		filter.addSearchValues(_employer.getEName());
		filter.addSearchValues(_employer.getEmail());
		filter.addSearchValues(_employer.getDepartment());
		Employers employers = Employers.openWCMObjs(null, filter);
		// With no match this returns null, which testSave reports as not saved. With several
		// matches only the first one is used.
		if (employers.isEmpty())
		{
			return null;
		}
		return (Employer) employers.getAt(0);
	}
}
