package com.calbedor.components.common.job;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 定时任务（WCMOPER）的集合
 */
public class JobWorkerTypes extends com.calbedor.cms.content.CMSBaseObjs
{
	public JobWorkerTypes(User loginUser)
    {
        super(loginUser);

    }

	@Override
    protected String getDbTableName()
    {
        return JobWorkerType.DB_TABLE_NAME ;
    }

	@Override
    public String getIdFieldName()
    {
        return JobWorkerType.DB_ID_NAME ;
    }

	@Override
    public Class getElementClass()
    {
        return JobWorkerType.class ;
    }

	@Override
    public BaseObjs newInstance()
        throws Exception
    {
        // A new, empty collection bound to the same user as this one.
        JobWorkerTypes rts = new JobWorkerTypes( currUser );
        return (BaseObjs)rts;
    }

	public static final JobWorkerTypes openWCMObjs(User user,WCMFilter Filter)
        throws WCMException
    {
    	// Opens immediately with the given filter; a WCMException from the query propagates to the
    	// caller.
    	JobWorkerTypes r = createNewInstance(user);
    	r.open(Filter);
        return r;
    }

	public static JobWorkerTypes createNewInstance(User user)
    {
        return new JobWorkerTypes(user);
    }
}
