/*
 * Keeps attachment records in step with their host objects when the persistence layer reports a
 * delete or a modification. On delete, a DocBak has each of its attachments detached through
 * AppendixMgr.deleteAppendixFromDocument, which clears that version's use and deletes an
 * attachment no version still uses; any other object has every attachment found for it removed. On
 * modify, the object is treated as a Document. A changed DOCFROMVERSION first swaps the current
 * attachments for those of the restored backup. A changed DOCVERSION then re-saves the current
 * attachments, and both steps run in that order when one save changes both properties.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.DocBak;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

/**
 * <B>概述:</B>
 * 监听文档(及文档备份)的删除与修改操作，从而自动维护与文档相关的附件数据：
 * <p>1) 彻底删除文档备份时，解除该备份与其使用的附件之间的关系；删除其它对象时，删除与之关联的全部附件；<br />
 * <p>2) 恢复文档版本时，解除文档当前使用的附件关系，并把所恢复备份版本使用的附件重新保存到文档；<br />
 * <p>3) 文档版本号变化时，重新保存该文档使用的附件，使其被新版本使用；<br />
 * 
 * @see IObjectLCListenerOnDel
 * @see IObjectLCListenerOnModify
 * @see Appendixes
 * @see Appendixes#removeAll()
 * @see AppendixMgr#getAppendixes(Document, int)
 * @see AppendixMgr#deleteAppendixFromDocument(Document, Appendix)
 */
public class ApdHostLCListener implements IObjectLCListenerOnDel, IObjectLCListenerOnModify {
	private static Logger s_logger = Logger.getLogger(ApdHostLCListener.class);
	
	/**
	 * 对象删除时维护附件关联关系。
	 * <p>
	 * 对象为DocBak类型时，解除与该备份文档相关的附件关系；
	 * <p>
	 * 其它情况下删除与该对象关联的全部附件。
	 */
	public void notifyOnDelObj(BaseObj oBaseObj, int nEventType) throws WCMException {
		// 删除文档备份对象时，需要同时解除与其相关的附件关系
		if(oBaseObj.getWCMType() == DocBak.OBJ_TYPE){
			s_logger.debug(I18NMessage.get(ApdHostLCListener.class,
					"ApdHostLCListener.label1","\u9644\u4ef6\u76d1\u63a7\u5230\u6240\u9700\u7684\u6587\u6863\u5907\u4efd\u540c\u6b65\uff1a\u5f7b\u5e95\u5220\u9664\u6587\u6863\u5907\u4efd\u65f6\uff0c\u9700\u8981\u5904\u7406\u9644\u4ef6\u4e2d\u7684\u76f8\u5173\u5173\u7cfb\u3002"));
			DocBak oDocumentBak = (DocBak) oBaseObj;
			// 获取该备份文档使用的全部附件
			Appendixes apds = getAppMgr().getAppendixes(oDocumentBak, -1);
			// Each call clears the backup's version from the attachment's used versions, so an
			// attachment shared with other versions is only updated, and one left unused is
			// deleted.
			for (int i = 0; i < apds.size(); i++) {
				Appendix apd = (Appendix)apds.getAt(i);
				// 解除附件与该备份文档的关联
				getAppMgr().deleteAppendixFromDocument(oDocumentBak, apd);
			}
			apds.clear();
		}else{
			// 删除与该对象相关联的全部附件
			Appendixes.findAppendixesByObj(oBaseObj).removeAll();
		}
	}

	/**
	 * 文档修改时，同步处理与其关联的附件。
	 * @param oBaseObj 被修改的文档对象
	 * @param nEventType
	 */
	public void notifyOnModifyObj(BaseObj oBaseObj, int nEventType) throws WCMException {
		s_logger.debug(I18NMessage.get(ApdHostLCListener.class,"ApdHostLCListener.label2","\u6587\u6863\u7684\u4fee\u6539\u89e6\u53d1\u4e86\u9644\u4ef6\u7684\u76f8\u5173\u64cd\u4f5c\u3002"));
		// The cast assumes only Document modifications reach this listener; any other BaseObj
		// fails here with a ClassCastException.
		Document oDocument = (Document)oBaseObj;
		// 若被修改属性为 恢复来源版本，则从相应的备份中把所备份的已使用过的附件重新保存一次；
		if(oDocument.isChangeProperty("DOCFROMVERSION")){
			// 解除文档当前使用的全部附件关系
			Appendixes oAppendixes = getAppMgr().getAppendixes(oDocument, -1);
			// Detaching first ensures the document's current version keeps no attachment from
			// before the restore, except those the backup also uses, which the next loop saves
			// again.
			for (int i = 0; i < oAppendixes.size(); i++) {
				Appendix oAppendix = (Appendix)oAppendixes.getAt(i);
				getAppMgr().deleteAppendixFromDocument(oDocument, oAppendix);
			}
			// 取出所恢复版本的备份，并把其使用的附件重新保存到文档中
			DocBakMgr docBakMgr = (DocBakMgr)DreamFactory.createObjectById("DocBakMgr");
			// Uses the new value of DOCFROMVERSION as the backup version to open, falling back to
			// 0 when the property has no value.
			DocBak docBak = docBakMgr.getDocBak(oDocument, oDocument.getNewPropertyAsInt("DOCFROMVERSION", 0));
			Appendixes apds = getAppMgr().getAppendixes(docBak, -1);
			for (int i = 0; i < apds.size(); i++) {
				Appendix apd = (Appendix)apds.getAt(i);
				// Attachments in add mode are inserted for the document, while the others go
				// through editAppendix and are marked as used by the target version.
				getAppMgr().saveAppendix(oDocument, apd);
			}
		}
		// Because the flag is checked separately, a save that restores a version and bumps
		// DOCVERSION at once also carries the just-restored attachments forward.
		if(oDocument.isChangeProperty("DOCVERSION")){
			Appendixes delAppendixes = getAppMgr().getAppendixes(oDocument, -1);
			for (int i = 0; i < delAppendixes.size(); i++) {
				Appendix oAppendix = (Appendix)delAppendixes.getAt(i);
				// While DOCVERSION is marked changed, editAppendix reads its new value, so each
				// attachment the current version uses is also marked as used by the coming
				// version.
				getAppMgr().saveAppendix(oDocument, oAppendix);
			}
		}
	}
	
	/**
	 * 获取附件管理器实例
	 * @return
	 */
	private AppendixMgr getAppMgr() {
        // The manager is looked up through the factory by id on each call rather than being held
        // in a field.
        return (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
    }
}
