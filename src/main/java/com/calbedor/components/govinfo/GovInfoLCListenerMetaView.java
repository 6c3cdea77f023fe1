/*
 * Lifecycle listener for metadata views that seeds a new view's template directory with resource
 * files. On add, it builds <view root>/<view id>/template/ and creates it if absent. Views named
 * GovInfo get the shared govinfo template folder copied in, and special views get the metaresource
 * folder. A view matching both gets both copies, govinfo first. Copy failures surface as
 * WCMException, while delete and modify events are accepted and ignored.
 */
package com.calbedor.components.govinfo;

import com.calbedor.components.metadata.definition.MetaDataDefHelper;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;

import java.io.File;

public class GovInfoLCListenerMetaView implements IObjectLCListenerOnAdd,
		IObjectLCListenerOnDel, IObjectLCListenerOnModify {

	public GovInfoLCListenerMetaView() {

	}

	public void notifyOnAddObj(BaseObj oModified) throws WCMException {
		// Any BaseObj that is not a MetaView raises ClassCastException at this cast.
		MetaView oView = (MetaView) oModified;
		boolean isGovInfoView = GovInfoViewFinder.isGovInfoView(oView);

		String sRootPath = MetaDataDefHelper.getViewApplicationRootPath();
		int iViewId = oView.getId();
		// E.g. root "/app/views" and id 12 give "/app/views/12/template/" where the separator is
		// '/'.
		String sTemplatePath = sRootPath + File.separatorChar + iViewId
				+ File.separatorChar + "template" + File.separatorChar;
		// 对于政府信息公开视图，取其政府信息公开模板文件
		if (isGovInfoView) {
			if (!CMyFile.pathExists(sTemplatePath)) {
				CMyFile.makeDir(sTemplatePath, true);
			}
			String sGIMetaResourcePath = sRootPath + File.separatorChar
					+ "govinfo" + File.separatorChar + "template"
					+ File.separatorChar;
			try {
				CMyFile.copyFileDir(sGIMetaResourcePath, sTemplatePath, false);
			} catch (CMyException ex) {
				throw new WCMException("拷贝政府信息公开的模板文件失败。", ex);
			}
		}
		// 对于专门结构视图，默认拷贝通用的模板文件
		if (oView.isSpecialView()) {
			if (!CMyFile.pathExists(sTemplatePath)) {
				CMyFile.makeDir(sTemplatePath, true);
			}
			String sGIMetaResourcePath = sRootPath + File.separatorChar
					+ "metaresource" + File.separatorChar;
			try {
				CMyFile.copyFileDir(sGIMetaResourcePath, sTemplatePath, false);
			} catch (CMyException ex) {
				throw new WCMException("拷贝资源结构的模板文件失败。", ex);
			}
		}

	}

	/**
	 * Deletion leaves the view's template directory in place.
	 */
	public void notifyOnDelObj(BaseObj oModified, int nEventType) throws WCMException {

	}

	public void notifyOnModifyObj(BaseObj oModified, int nEventType) throws WCMException {
	}
}
