/*
 * Handles AJAX requests on layouts. Each method takes the login user from ContextHelper, checks
 * rights per layout through SpecialAuthServer with a numeric right code, and delegates to the
 * ILayoutMgr and ILayoutGenerator implementations DreamFactory supplies by id. save copies request
 * parameters onto a loaded or new layout. getLayoutHtml builds an unsaved layout from the request
 * and returns preview markup.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

/**
 * 
 * 
 * <p>
 * Title: LayoutServiceProvider.java
 * </p>
 * 
 * <p>
 * Description: 布局AJAX请求处理对象
 * </p>
 * 
 */
public class LayoutServiceProvider implements ILayoutServiceProvider {

	private ILayoutMgr m_oLayoutMgr = (ILayoutMgr) DreamFactory
			.createObjectById("ILayoutMgr");

	private ILayoutGenerator m_oLayoutGenerator = (ILayoutGenerator) DreamFactory
			.createObjectById("ILayoutGenerator");

	public void delete(MethodContext oMethodContext) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		Layouts oLayouts = Layouts.findByIds(loginUser, oMethodContext
				.getObjectIds());
		Layouts oNotLayouts = Layouts.createNewInstance(loginUser);
		Layout oLayout;
		// Walks backwards because entries are removed from the same list inside the loop.
		for (int nIndex = oLayouts.size() - 1; nIndex >= 0; nIndex--) {
			oLayout = (Layout) oLayouts.getAt(nIndex);
			if (oLayout != null) {
				// 校验删除权限
				boolean bRight = SpecialAuthServer.hasRight(loginUser, oLayout,
						23);
				if (!bRight) {
					oNotLayouts.addElement(oLayout);
					// Removed from the batch so that only permitted layouts reach the manager.
					oLayouts.remove(oLayout, false);
				}
			}
		}
		// Permitted layouts are deleted before the error for denied ones is raised, so a partly
		// denied request still deletes the rest.
		m_oLayoutMgr.delete(loginUser, oLayouts);
		if (oNotLayouts.size() > 0) {
			throw new WCMException("你没有权限删除ID为["
					+ oNotLayouts.getIdListAsString() + "]的 布局！");
		}
	}

	public Object query(MethodContext oMethodContext) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		WCMFilter oFilter = oMethodContext.getExtraWCMFilter();
		Layouts oLayouts = m_oLayoutMgr.query(loginUser, oFilter);
		Layout oLayout;
		// Same backward walk; layouts without the right are dropped silently rather than reported.
		for (int nIndex = oLayouts.size() - 1; nIndex >= 0; nIndex--) {
			oLayout = (Layout) oLayouts.getAt(nIndex);
			if (oLayout != null) {
				boolean bRight = SpecialAuthServer.hasRight(loginUser, oLayout,
						24);
				if (!bRight) {
					oLayouts.remove(oLayout, false);
				}
			}
		}
		return oLayouts;
	}

	public Object findById(MethodContext oMethodContext) throws WCMException {
		// Returns null.
		return null;
	}

	public Object findByIds(MethodContext oMethodContext) throws WCMException {
		return null;
	}
	
	public int save(MethodContext oMethodContext) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		Layout oLayout = null;
		// A positive ObjectId edits an existing layout; zero or less creates a new one.
		int nObjId = oMethodContext.getObjectId();
		if (nObjId > 0) {
			oLayout = Layout.findById(nObjId);
			if (oLayout == null) {
				throw new WCMException(
						CMyString
								.format(
										I18NMessage
												.get(
														MasterMgr.class,
														"LayoutMgr.label9",
														"没有找到ID为[{0}]的布局！"),
										new String[] { String
												.valueOf(nObjId) }));
			}
		} else {
			oLayout = Layout.createNewInstance();
		}
		// 校验修改和保存权限
		boolean bFlag = SpecialAuthServer.hasRight(loginUser, oLayout,
				21);
		if (!bFlag) {
			throw new WCMException("对不起，您没有修改和保存布局的权限！");
		}
		// Copies the request's parameters onto the object, skipping ObjectId so the request cannot
		// change the id.
		oLayout = (Layout) WCMAJAXServiceHelper.setWCMObjectProperties(
				loginUser, oMethodContext, oLayout, new String[] { "ObjectId" });
		m_oLayoutMgr.save(loginUser, oLayout);
		// For a new layout, the id was assigned during HTML generation inside save.
		return oLayout.getId();
	}
	/*
	 * 根据请求中的比例生成布局的预览HTML
	 */
	public String getLayoutHtml(MethodContext oMethodContext)
			throws WCMException {
		int ratioType = oMethodContext.getValue("RatioType",
				Layout.RATIO_TYPE_FIXED);
		String sLayout = oMethodContext.getValue("Ratio");
		String sLayoutArray[] = sLayout.split(Layout.RATIO_SEPERATE);
		// The column count comes from the ratio itself, so validateRatio's count check always
		// agrees; e.g. "20:*:30" gives 3.
		int columns = sLayoutArray.length;
		
		// 构造布局对象
		Layout oLayout = Layout.createNewInstance();
		// The object is never saved, and generateHtml runs in preview mode: styles are inlined, no
		// CSS is written, and a non-positive id is left unassigned.
		oLayout.setColumns(columns);	
		oLayout.setRatio(sLayout);
		oLayout.setRatioType(ratioType);
		
		// 校验
		m_oLayoutMgr.validate(oLayout);
		// 生成
		return m_oLayoutGenerator.generateHtml(oLayout, true);
	}

}
