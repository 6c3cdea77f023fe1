/*
 * Keeps appendix records in step with documents and their backups when those objects are deleted
 * or modified. Each handler gets an AppendixMgr through DreamFactory and relies on its per-version
 * bits. Detaching an appendix clears the bit for one version and deletes the record once no bit
 * remains. Saving an appendix marks a version as using it.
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
 * 文档监听器(DEL,MODIFY)
 * 用于处理文档/文件的删除,版本切换时操作相应的附件
 */
public class ApdHostLCListener implements IObjectLCListenerOnDel, IObjectLCListenerOnModify {
	private static Logger s_logger = Logger.getLogger(ApdHostLCListener.class);

	public ApdHostLCListener() {
	}

	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
			throws WCMException {
		int nObjType = _oObjDeleted.getWCMType();

		// 当被删除的是所需文档备份时
		if (nObjType == 611) {
			s_logger.debug(I18NMessage.get(ApdHostLCListener.class,"ApdHostLCListener.label1","附件监控到所需的文档备份同步：彻底删除文档备份时，需要处理附件中的相关关系。"));
			// Objects of WCM type 611 are handled as DocBak backups. Only appendixes used by the
			// backup's version are returned, so each is detached from that version alone and
			// survives while other versions still use it.
			DocBak currDocBak = (DocBak) _oObjDeleted;
			Appendixes delApds = getAppMgr().getAppendixes(currDocBak,-1);
			for (int i = 0; i < delApds.size(); i++) {
				getAppMgr().deleteAppendixFromDocument(currDocBak,
						(Appendix) delApds.getAt(i));
			}
			delApds.clear();
		}
		// 文档及相应的文档附件类目附件
		else {
			// Any other deleted object loses every appendix attached to it, whatever versions use
			// it.
			Appendixes delAppendixes = Appendixes.findAppendixesByObj(_oObjDeleted);
			// 彻底删除相应的appendix(数据,文件)
			delAppendixes.removeAll();
		}
	}

	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
			throws WCMException {
		s_logger.debug(I18NMessage.get(ApdHostLCListener.class,"ApdHostLCListener.label2","文档的修改触发了附件的相关操作。"));
		Document currDocument = (Document) _oObjModified;
		// 当检测到文档的版本回退时，判断回退之前的版本所需使用的附件，并且将不需要版本位置0,需要的版本位置１
		if (currDocument.isChangeProperty("DOCFROMVERSION")) {
			// Detaches the appendixes used by the document's version, then saves those of the
			// backup named by the new DOCFROMVERSION value against the document, so existing
			// records get that version marked and new ones are inserted.
			Appendixes oldAppendixes = getAppMgr().getAppendixes(currDocument,-1);
			int i = 0;
			for (i = 0; i < oldAppendixes.size(); i++) {
				getAppMgr().deleteAppendixFromDocument(currDocument,
						(Appendix) oldAppendixes.getAt(i));
			}
			// 相应的处理需要版本拥有的信息
			DocBakMgr currDocBakMgr = (DocBakMgr) DreamFactory
					.createObjectById("DocBakMgr");
			DocBak currDocBak = currDocBakMgr.getDocBak(currDocument,
					currDocument.getNewPropertyAsInt("DOCFROMVERSION", 0));
			Appendixes newAppendixes = getAppMgr().getAppendixes(currDocBak,-1);
			for (i = 0; i < newAppendixes.size(); i++) {
				getAppMgr().saveAppendix(currDocument,
						(Appendix) newAppendixes.getAt(i));
			}
		}

		// 当检测到文档的版本发生变化时，需要正确的版本位置
		if (currDocument.isChangeProperty("DOCVERSION")) {
			// Saving each appendix again lets editAppendix mark the changing DOCVERSION value on
			// records that are not in add mode.
			Appendixes newAppendixes = getAppMgr().getAppendixes(currDocument,-1);
			for (int i = 0; i < newAppendixes.size(); i++) {
				getAppMgr().saveAppendix(currDocument,(Appendix) newAppendixes.getAt(i));
			}
		}
	}

	private AppendixMgr getAppMgr() {
		return (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
	}
}
