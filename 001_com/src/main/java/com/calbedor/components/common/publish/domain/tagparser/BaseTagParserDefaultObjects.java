/*
 * Supplies list parsers whose records are plain rows of one table. The subclass names the table,
 * the id field and an extra filter. findObjects builds a filtered, size-limited query and opens a
 * DefaultObjs over it. isValidate rejects the tag before any query when either name is blank.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 抽象的列表类型的标签解析器,如果其RECORD的子结果仅仅是缺省的DefaultObjects
 * 则直接继承它方便一些
 * 
 */

public abstract class BaseTagParserDefaultObjects extends	BaseTagParser4List {

	@SuppressWarnings("unused")
	private static Logger logger = Logger
			.getLogger(BaseTagParserDefaultObjects.class);

	protected abstract String getDBTableName(PublishTagContext _context);
	protected abstract String getIdFieldName(PublishTagContext _context);
	
	protected abstract WCMFilter makeExtraFilter(PublishTagContext _context)
			throws WCMException;

	/**
	 * 查询待解析的结果
	 */
	@Override
	protected CMSBaseObjs findObjects(PublishTagContext _context)
			throws WCMException {
		String sTableName = getDBTableName(_context);
		String sIdFieldName = getIdFieldName(_context);
		return queryDefaultObjects(_context, sTableName, sIdFieldName);
	}

	/**
	 * 判断是否符合条件
	 */
	@Override
	protected boolean isValidate(PublishTagContext _context) {
		String sTableName = getDBTableName(_context);
		// Names are trimmed only for this check; findObjects passes the untrimmed values on.
		if (sTableName == null || (sTableName = sTableName.trim()).length() <= 0)
			return false;

		String sIdFieldName = getIdFieldName(_context);
		if (sIdFieldName == null || (sIdFieldName = sIdFieldName.trim()).length() <= 0)
			return false;

		return true;
	}

	/**
	 * 根据标签实体形成sql语句查询所需的所有下级对象
	 * 
	 * @param _context
	 * @return 查询得到的DefaultObjs
	 * @throws WCMException
	 */
	private DefaultObjs queryDefaultObjects(final PublishTagContext _context,
			final String _sTableName, final String _sIdFieldName)
			throws WCMException {
		boolean bLoadObjectsByPageMode = _context.getAttribute(
				"LoadObjectdByPageMode", true);

		int nMaxSize = _context.getAttribute("NUM", 20);
		int nStartPos = _context.getAttribute("STARTPOS", 0);

		// 组合所有需要的WHERE
		String sWhere = _context.getAttribute("WHERE");
		String sOrder = _context.getAttribute("ORDER");
		String sSelect = _context.getAttribute("SELECT");
		WCMFilter filter = new WCMFilter(_sTableName, sWhere, sOrder, sSelect);
		// 添加一些子类的条件
		WCMFilter extraFilter = makeExtraFilter(_context);
		// Subclass conditions are merged into the filter built from the tag's WHERE, ORDER and
		// SELECT.
		filter.mergeWith(extraFilter);

		// The row limit covers STARTPOS plus NUM rows; for example, STARTPOS 10 with the default
		// NUM of 20 gives 30.
		filter.setMaxRowNumber(nStartPos + nMaxSize); // 缺省的设置

		DefaultObjs currDefaultObjs = new DefaultObjs(null, _sTableName,
				_sIdFieldName);

		// Page mode, on by default, buffers 40 objects; otherwise the buffer holds the whole row
		// limit, 30 in the example above.
		if (bLoadObjectsByPageMode) {
			currDefaultObjs.setMaxBufferSize(40);
		} else {
			currDefaultObjs.setMaxBufferSize(filter.getMaxRowNumber());
		}

		currDefaultObjs.open(filter);
		return currDefaultObjs;
	}

}
