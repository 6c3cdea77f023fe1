/*
 * Builds the list of attachment objects for a list tag from one view-data field. That field holds
 * "file name,original name" pairs separated by semicolons. The view data comes from the upper
 * host, either directly or looked up by a document's id. Each object carries fileName,
 * originalFileName and viewData, the properties the single-attachment parser reads.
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
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * t:wcmviewdata.appendixs标签适用于内容详细页，解析置标附件字段中的附件列表；
 *
 *
 */
public class WCMTagParserViewDataAppendixs extends BaseTagParser4List{

	/**
	 * Set on each findObjects call and shared into every object built in it.
	 */
	private MetaViewData m_oMetaViewData;

	/*
	 * 置标附件列表的解析：
	 * 传入当前内容的上下文，根据置标附件的字段值匹配置标附件集合；
	 */
	@Override
	protected CMSBaseObjs findObjects(PublishTagContext _context)
			throws WCMException {
		IPublishElement upperHost = _context.getUpperHost();
		CMSObj substanceObj=upperHost.getSubstance();
		if(substanceObj instanceof MetaViewData){
			m_oMetaViewData = (MetaViewData)substanceObj;
		}else if(substanceObj instanceof Document){
			m_oMetaViewData = MetaViewData.findById(substanceObj.getId());
		}else{
			// Any host other than view data or a document stops parsing with an exception.
			throw new WCMException("置标不能应用到当前场景下！[UpperHost="+substanceObj.getClassName(true)+"]");
		}
		int nNum = _context.getAttribute("NUM",0);
		String sField = _context.getAttributeTrim("FIELD");
		// An empty FIELD attribute gives an empty list rather than an error.
		if(CMyString.isEmpty(sField))
			return new DefaultObjs(null);
		String sInitNames = m_oMetaViewData.getPropertyAsString(sField);
		String[] arrInitNames = sInitNames.split(";");
		DefaultObjs objs = new DefaultObjs(null);
		// NUM of 0, or above the entry count, means all entries. For example, NUM=5 on
		// "a.jpg,A;b.pdf,B" gives 2.
		if(nNum == 0 || nNum>arrInitNames.length)
			nNum = arrInitNames.length;
		objs.setPageSize(nNum);
		// Entries without a comma are skipped but still count toward NUM, so the list can hold
		// fewer objects than the page size. Ids keep the entry position, so "x;b.pdf,B" yields one
		// object with id 2.
		for(int i=0;i<nNum;i++){
			String sInitName = arrInitNames[i];
			String[] arrInitName = sInitName.split(",");
			String sFileName = "";
			String sOriginalName = "";
			//每一项的格式为“文件名,原始文件名”，不完整的项直接跳过
			if(arrInitName.length>1){
					sFileName = arrInitName[0];
					sOriginalName = arrInitName[1];
					DefaultObj obj = new DefaultObj();
					obj.setProperty("fileName", sFileName,false);
					obj.setProperty("originalFileName",sOriginalName,false);
					obj.setProperty("viewData", m_oMetaViewData,false);
					obj.setId(i+1);
					obj.setAddMode(false);
					objs.addElement(obj);
			}
		}
		return objs;
	}

	@Override
	protected boolean isValidate(PublishTagContext _context) throws WCMException {
		return true;
	}


}
