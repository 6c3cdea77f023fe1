/*
 * Holds a list of TemplateArgument rows loaded through the inherited open and addElement methods,
 * and looks arguments up by name and prefix. Two lazily built maps index the list by the key from
 * TemplateArgument.makeCacheKey: one maps keys to value strings, the other to the argument
 * objects. Each map is built on its first request and then reused by later calls on the same
 * collection.
 */
package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.HashMap;

public class TemplateArguments extends CMSBaseObjs
{
	/**
	 * Creates a collection for the user and loads it with the filter; TemplateArgument.findOf
	 * calls this with a null user.
	 */
	public static final TemplateArguments openWCMObjs(User user, WCMFilter wcmFilter) throws WCMException
    {
        TemplateArguments templateArguments = TemplateArguments.createNewInstance(user);
        templateArguments.open(wcmFilter);
        return templateArguments;
    }
    
	public static TemplateArguments createNewInstance(User CurrentUser)
	{
		return new TemplateArguments(CurrentUser);
	}

	/**
	 * A null or empty id string returns an empty collection without calling addElement.
	 */
	public static final TemplateArguments findByIds(User CurrentUser, String sIds)
	{
		TemplateArguments TPLTemplateArguments = TemplateArguments.createNewInstance(CurrentUser);
	
		if (sIds == null || sIds.length() <= 0)
			return TPLTemplateArguments;
	
		TPLTemplateArguments.addElement(sIds);
		
		return TPLTemplateArguments;
	}

	public static final TemplateArguments findOf(IPublishElement PublishElement)
	{
		// A null element yields null rather than an empty collection.
		if (PublishElement == null)
			return null;
			
		return findOf(PublishElement.getType(), PublishElement.getId());
	}

	public static final TemplateArguments findOf(int iEmployerType, int iEmployerId)
	{
		return null;
	}
    
	public TemplateArguments(User CurrentUser)
	{
		super(CurrentUser);
	}
	
	public TemplateArguments(User CurrentUser, int iNumPageSize, int iPageNo)
	{
		super(CurrentUser, iNumPageSize, iPageNo);
	}
	
	protected String getDbTableName()
	{
		return TemplateArgument.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{		
		return TemplateArgument.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return TemplateArgument.class;
	}

	/**
	 * Creates a fresh empty collection bound to the same currUser.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new TemplateArguments(currUser);
	}
	
	HashMap hmValue = null;
	/**
	 * 得到存放缓冲的key对value的HashMap。
	 */
	public HashMap toHashMapForCache()
	{
		// The map reflects the list as it stood on the first call; afterwards it is returned
		// unchanged.
		if ( hmValue != null )
			return hmValue;
		
		hmValue = new HashMap(this.size());
		// Walking from the last index down means that for duplicate keys the lowest index is put
		// last and wins: with "a:x" at indexes 0 and 2, the value from index 0 remains. Null
		// entries are skipped.
		for (int i=this.size()-1; i>=0; i--)
		{
			TemplateArgument objArg = (TemplateArgument) this.getAt(i);
			if ( objArg == null )
				continue;
			hmValue.put(objArg.getCacheKey(), objArg.getArgumentValue());
		}
		return hmValue;
	}
	
	HashMap hmHashCheck = null;
	/**
	 * 得到存放要做check操作(存此对象)的key对value的HashMap。
	 */
	public HashMap toHashMapForCheck()
	{
		if ( hmHashCheck != null )
			return hmHashCheck;
		
		// Same reverse walk as toHashMapForCache, so duplicate keys again resolve to the earliest
		// entry, but here the map holds the object itself.
		hmHashCheck = new HashMap(this.size());
		for (int i=this.size()-1; i>=0; i--)
		{
			TemplateArgument objArg = (TemplateArgument) this.getAt(i);
			if ( objArg == null )
				continue;
			hmHashCheck.put(objArg.getCacheKey(), objArg);
		}
		return hmHashCheck;
	}
	
	/**
	 * 根据模板参数名称和参数前缀到列表中找到对应的模板参数对象。
	 */
	public TemplateArgument getArgument(String sArgName, String sPrefix)
	{
		HashMap hmCheck = toHashMapForCheck();
		// Argument order differs: the name comes first here, but the prefix comes first in
		// makeCacheKey. A key with no match returns null.
		return (TemplateArgument) hmCheck.get(TemplateArgument.makeCacheKey(sPrefix, sArgName));
	}
	
	public String getArgumentValue(String sArgName, String sPrefix)
	{
		HashMap hm = toHashMapForCache();
		// Null comes back both when no argument matches and when the matched argument's stored
		// value is null.
		return (String) hm.get(TemplateArgument.makeCacheKey(sPrefix, sArgName));
	}

}
