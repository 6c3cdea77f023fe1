/*
 * Builds the attachment list for a view-data tag. The host must be a MetaViewData, or a Document
 * whose id loads one. The FIELD attribute names a property holding fileName,originalFileName
 * entries separated by semicolons. Each well-formed entry becomes a DefaultObj carrying both names
 * and the view data, under the property names the single-attachment parser reads.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 对列表中的单个元素的场景类.
 */
public class WCMTagParserViewDataAppendixs extends BaseTagParser4List
{
	/**
	 * Set from the current host on each findObjects call and attached to every item built.
	 */
	private MetaViewData m_oMetaViewData;

	public WCMTagParserViewDataAppendixs()
	{
		
	}
	
	/**
	 * 
	 * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List#isValidate(PublishTagContext)
	 */
	protected boolean isValidate(PublishTagContext context) throws WCMException
	{
		// Every context is accepted here; the host check happens in findObjects.
		return true;
	}
	/**
	 * 
	 * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List#findObjects(PublishTagContext)
	 */
	protected CMSBaseObjs findObjects(PublishTagContext context)throws WCMException
	{		
		CMSObj host = context.getUpperHost().getSubstance();
		if(host instanceof MetaViewData){
			m_oMetaViewData = (MetaViewData)host;
		}
		else if(host instanceof Document){
			// A Document is mapped to the view data that has the same id.
			m_oMetaViewData = MetaViewData.findById(host.getId());
		}
		else{
			throw new WCMException("置标不能应用到当前场景下！[UpperHost="+host.getClassName(true)+"]");
		}
		int nNum = context.getAttribute("NUM", 0);
		String sField = context.getAttributeTrim("FIELD");
		// Without FIELD an empty list is returned.
		if(CMyString.isEmpty(sField)){
			return new DefaultObjs(null);
		}
		String sFileNames = m_oMetaViewData.getPropertyAsString(sField);
		String[] splitFileName = sFileNames.split(";");
		DefaultObjs result = new DefaultObjs(null);
		// NUM 0, or NUM above the entry count, means all entries. For example, 5 with 3 entries
		// becomes 3, and the page size follows.
		if(nNum == 0 || nNum > splitFileName.length){
			nNum = splitFileName.length;
		}
		result.setPageSize(nNum); // 0为默认值，设置为count的值
		for(int i=0;i<nNum;i++){
			String[] splitItem = splitFileName[i].split(",");
			String sFileName ="";
			String	sOriginalFileName = "";
			// Entries with fewer than two comma parts are skipped but still count toward NUM, and
			// ids stay position-based. Example: a.jpg,photo.jpg;bad;b.doc,report.doc gives ids 1
			// and 3.
			if(splitItem.length>1){
				sFileName = splitItem[0];
				sOriginalFileName = splitItem[1];
				DefaultObj oObj = new DefaultObj();
				oObj.setProperty("fileName", sFileName, false);
				oObj.setProperty("originalFileName", sOriginalFileName, false);
				oObj.setProperty("viewData", m_oMetaViewData, false);
				oObj.setId(i+1);
				oObj.setAddMode(false);
				result.addElement(oObj);
			}	
		}
		return result;
	}

}
