/*
 * Turns the attachment list stored in one field of a view-data record into list objects for a
 * publishing tag. findObjects resolves the view data from the tag's upper host, reads the property
 * named by the FIELD attribute, and picks one of two parsers by the shape of its first
 * comma-separated token. Both parsers cap the count at NUM and emit DefaultObjs carrying fileName,
 * originalFileName and viewData properties. The resolved view data sits in a field that both
 * builders read, so they only work after findObjects has set it.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用于发布页面的标签解析的类，获取视图数据中的附件列表<br/>
 * <br/>
 */
public class WCMTagParserViewDataAppendixs extends BaseTagParser4List {
	/**
	 * 视图数据对象
	 */
	private MetaViewData m_oMetaViewData;

	/**
	 * 得到当前视图数据的扩展字段中的附件信息解析成对象列表返回<br/>
	 * <br/>
	 * 
	 * @param _context
	 *            com.calbedor.components.common.publish.domain.publisher.PublishTagContext
	 * @return com.calbedor.cms.content.CMSBaseObjs
	 * @throws WCMException
	 */
	@Override
	protected CMSBaseObjs findObjects(PublishTagContext _context) throws WCMException {
		IPublishElement upperHost = _context.getUpperHost();
		CMSObj substanceObj = upperHost.getSubstance();
		// A Document host is mapped to the view data with the same id. Any other host type throws
		// instead of yielding an empty list.
		if (substanceObj instanceof MetaViewData) {
			m_oMetaViewData = (MetaViewData) substanceObj;
		} else if (substanceObj instanceof Document) {
			// 如果是文档， 则找到当前文档的视图数据
			m_oMetaViewData = MetaViewData.findById(substanceObj.getId());
		} else {
			throw new WCMException("置标不能应用到当前场景下！[UpperHost=" + substanceObj.getClassName(true) + "]");
		}
		// 取附件个数，0表示全部
		int nNum = _context.getAttribute("NUM", 0);
		// A missing or blank FIELD, or an empty field value below, returns an empty list rather
		// than an error.
		String sField = _context.getAttributeTrim("FIELD");
		if (CMyString.isEmpty(sField)) {// 没有FIELD属性，则返回空的对象
			return new DefaultObjs(null);
		}
		String sInitNames = m_oMetaViewData.getPropertyAsString(sField);
		if (CMyString.isEmpty(sInitNames)) {// 字段值为空，则返回空的对象
			return new DefaultObjs(null);
		}
		// Splits on commas with optional spaces around them, e.g. "12 , 15,20" gives "12", "15"
		// and "20". Only the first token decides the mode.
		String[] pAppendixIds = sInitNames.trim().split("[ ]*,[ ]*");
		// Accepts an optional sign followed by digits only. "12" matches and selects the id-based
		// mode, while a token such as "x.jpg" does not and falls back to the old format.
		Pattern p = Pattern.compile("^[+-]?[0-9]+$");
		Matcher matcher = p.matcher(pAppendixIds[0]);
		if (matcher.find())
			// 新方式
			return makeAppendixsByNewMode(nNum, sInitNames);
		// 旧方式
		return makeAppendixsByOldMode(nNum, sInitNames);
	}

	/**
	 * 新方式<br/>
	 * <br/>
	 * 
	 * @param nNum
	 * @param _sAppendixIds
	 * @return
	 * @throws WCMException
	 */
	private CMSBaseObjs makeAppendixsByNewMode(int nNum, String _sAppendixIds) throws WCMException {
		// 从这里不需要任何的附件内容
		Appendixes appendixes = Appendixes.findByIds(null, _sAppendixIds);
		// Restricts the loaded columns to the ones read below plus the id.
		appendixes.setSelect("APPFILE,APPDESC,APPDOCID,APPENDIXID");
		DefaultObjs objs = new DefaultObjs(null);
		// NUM of 0, or one above the found count, means all; e.g. NUM=5 with 3 attachments gives
		// 3.
		if (nNum == 0 || nNum > appendixes.size())
			nNum = appendixes.size();
		objs.setPageSize(nNum);
		for (int i = 0; i < nNum; i++) {
			Appendix appendix = (Appendix) appendixes.getAt(i);
			// Null entries are skipped, so the result can hold fewer objects than the page size.
			if (appendix != null) {
				DefaultObj obj = new DefaultObj();
				obj.setProperty("fileName", appendix.getFile(), false);
				obj.setProperty("originalFileName", appendix.getDesc(), false);
				obj.setProperty("viewData", m_oMetaViewData, false);

				// 使用ID，是因为这里只实例化，不实际保存到数据库中，需要用唯一值区分
				obj.setId(appendix.getId());
				obj.setAddMode(false);
				objs.addElement(obj);
			}
		}
		return objs;
	}

	/**
	 * 旧方式：附件信息形如：Files/9del88/;aa.jpg,a1.jpg;bb.jpg,b1.jpg<br/>
	 * <br/>
	 * 
	 * @param nNum
	 * @param _sAppendixValues
	 * @return
	 * @throws WCMException
	 */
	private CMSBaseObjs makeAppendixsByOldMode(int nNum, String _sAppendixValues) throws WCMException {
		// Each ';' segment should be "storedName,originalName".
		String[] arrInitNames = _sAppendixValues.split(";");
		DefaultObjs objs = new DefaultObjs(null);
		if (nNum == 0 || nNum > arrInitNames.length)
			nNum = arrInitNames.length;
		objs.setPageSize(nNum);
		for (int i = 0; i < nNum; i++) {
			String sInitName = arrInitNames[i];
			String[] arrInitName = sInitName.split(",");
			String sFileName = "", sOriginalName = "";
			// Segments with fewer than two comma parts are dropped but still count toward NUM.
			if (arrInitName.length > 1) {
				sFileName = arrInitName[0];
				sOriginalName = arrInitName[1];
				DefaultObj obj = new DefaultObj();
				obj.setProperty("fileName", sFileName, false);
				obj.setProperty("originalFileName", sOriginalName, false);
				obj.setProperty("viewData", m_oMetaViewData, false);
				// The id is the segment's 1-based position, e.g. "a;b.jpg,c.jpg" yields a single
				// object with id 2, so dropped segments leave gaps.
				obj.setId(i + 1);
				obj.setAddMode(false);
				objs.addElement(obj);
			}
		}
		return objs;
	}

	@Override
	protected boolean isValidate(PublishTagContext _o_context) throws WCMException {
		return true;
	}
}
