/*
 * Supplies the database table and id column for a generic object-list tag straight from the tag's
 * TABLENAME and IDFIELDNAME attributes. It returns a null extra filter for every context, so this
 * class adds no condition of its own to the query.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class TagParserDefaultObjects extends BaseTagParserDefaultObjects {

	@Override
	protected String getDBTableName(PublishTagContext context) {
		return context.getAttribute("TABLENAME");
	}

	@Override
	protected String getIdFieldName(PublishTagContext context) {
		return context.getAttribute("IDFIELDNAME");
	}

	@Override
	protected WCMFilter makeExtraFilter(PublishTagContext context)
			throws WCMException {
		return null;
	}
}
