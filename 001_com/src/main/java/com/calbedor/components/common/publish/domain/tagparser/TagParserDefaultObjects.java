/*
 * Points the shared default-objects parser at the table and id column named by the TABLENAME and
 * IDFIELDNAME tag attributes, and adds no extra filter of its own.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 按置标属性TABLENAME和IDFIELDNAME指定的表和ID字段取对象
 */
public class TagParserDefaultObjects extends BaseTagParserDefaultObjects {
	
	@Override
	protected String getDBTableName(PublishTagContext _context)
	{
		return _context.getAttribute("TABLENAME");
	}

	@Override
	protected String getIdFieldName(PublishTagContext _context)
	{
		return _context.getAttribute("IDFIELDNAME");
	}

	@Override
	protected WCMFilter makeExtraFilter(PublishTagContext _context) throws WCMException {
		return null;
	}

}
