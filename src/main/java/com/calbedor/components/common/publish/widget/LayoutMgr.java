/*
 * Manages layouts above the persistence layer. save checks the ratio, generates the HTML and
 * stylesheet block, then stores the object; delete checks the edit lock, deletes the record and
 * then its CSS block. validateRatio holds the ratio rules, and validate wraps any of its failures
 * in one generic error carrying the cause. Queries go through Layouts.openWCMObjs with a filter.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 
 * 
 * <p>
 * 	Title: LayoutMgr.java
 * </p> 
 * 
 * <p>
 * 	Description: 布局管理器实现
 * </p> 
 * 
 */
public class LayoutMgr implements ILayoutMgr {
	
	
	/**
	 * One generator, looked up by id "ILayoutGenerator", is shared by every LayoutMgr, and each
	 * generateHtml call overwrites its per-call fields.
	 */
	private static ILayoutGenerator m_oLayoutGenerator = (ILayoutGenerator) DreamFactory.createObjectById("ILayoutGenerator");
	
	public Layout save(User loginUser, Layout oLayout) throws WCMException {
		// Validation comes first because the generator parses the ratio and relies on its value
		// count equalling the column count.
		validate(oLayout);
		m_oLayoutGenerator.generateHtml(oLayout,false);
		// generateHtml has already given a new layout its id and set HTMLCONTENT, so this one save
		// stores both.
		oLayout.save(loginUser);
		return oLayout;
	}
	
	public boolean delete(User loginUser, Layout oLayout) throws WCMException {
		if (oLayout == null) {
			throw new WCMException(
					I18NMessage.get(LayoutMgr.class, "LayoutMgr.label1", "欲删除的布局对象不存在！"));
		}
		if (!oLayout.canEdit(loginUser)) {
			throw new WCMException(
					CMyString
							.format(
									I18NMessage
											.get(
													LayoutMgr.class,
													"LayoutMgr.label2",
													"ID为[{0}]的布局已经被其它用户锁定，无法删除！"),
									new String[] { String.valueOf(oLayout.getId()) }));
		}
		// The record goes first and the CSS second, so if deleting the record throws, the
		// stylesheet block is left as it was.
		oLayout.delete(loginUser);
	    m_oLayoutGenerator.deleteCss(oLayout);
	    
		return true;
	}
	
	public boolean delete(User loginUser, Layouts oLayouts) throws WCMException {
		if (oLayouts == null) {
			throw new WCMException(
					I18NMessage.get(LayoutMgr.class, "LayoutMgr.label1", "欲删除的布局对象不存在！"));
		}
		// Stops at the first layout that fails; layouts handled before it stay deleted.
		for(int i=0; i<oLayouts.size(); i++){
			Layout oLayout = (Layout) oLayouts.getAt(i);
			this.delete(loginUser, oLayout);
		}
		return true;
	}

	public boolean validateRatio(Layout oLayout) throws WCMException {
		//1. 布局类型校验
		int ratioType = oLayout.getRatioType();
		if(ratioType<Layout.RATIO_TYPE_FIXED || ratioType>Layout.RATIO_TYPE_PERCENTAGE){
			throw new WCMException(
					I18NMessage.get(LayoutMgr.class, "LayoutMgr.label3", "布局比例类型不符合规范！"));
		}
		//2. 布局最多列数校验
		int nCols = oLayout.getColumns();
		if(nCols>Layout.MAX_COLUMNS){
			throw new WCMException(
					CMyString
					.format(
							I18NMessage
									.get(
											LayoutMgr.class,
											"LayoutMgr.label4",
											"布局的列数超过了系统允许的最大列数[{0}]！"),
							new String[] {String.valueOf(Layout.MAX_COLUMNS)}));
		}
		//3. 布局比例符号校验, 至多只能有一个 *
		String sLayout= oLayout.getRatio(); // 1:2:3...
		// An empty ratio makes charAt throw, which validate reports as its generic error.
		if(String.valueOf(sLayout.charAt(0)).equals(Layout.RATIO_SEPERATE) || sLayout.endsWith(Layout.RATIO_SEPERATE)){
			throw new WCMException(
					CMyString
							.format(
									I18NMessage
											.get(
													LayoutMgr.class,
													"LayoutMgr.label10",
													"布局比例值不能以数值分隔符 {0} 开头或者结尾！"),
									new String[] {Layout.RATIO_SEPERATE}));
		}
		String columns[] = sLayout.split(Layout.RATIO_SEPERATE);
		// E.g. "20:*:30" passes only when COLUMNS is 3.
		if(columns.length!=nCols){
			throw new WCMException(
					I18NMessage
							.get(
									LayoutMgr.class,
									"LayoutMgr.label5",
									"布局比例不符合规范[与布局的列数不相等]！"));
		}
		int numOfAdaptive = 0;
		try{
			for(int i=0; i<columns.length; i++){
				// "*" is compared after trimming, but numbers are parsed untrimmed, so " 20" fails
				// as non-numeric.
				if(!columns[i].trim().equals(Layout.ADAPTIVE_CHAR)){
					if(Integer.parseInt(columns[i])<=0){// 布局比例值不能为负数或零
						throw new WCMException(
								I18NMessage
										.get(
												LayoutMgr.class,
												"LayoutMgr.label6",
												"布局比例值不能为负数和零！"));
					}
				}else{
					numOfAdaptive++;
				}
			}
		}catch(Exception e){
			// Also catches the non-positive-value exception thrown inside the loop, so both
			// malformed and non-positive values surface as the label7 message.
			throw new WCMException(
					I18NMessage
							.get(
									LayoutMgr.class,
									"LayoutMgr.label7",
									"布局比例值不符合规范[比例值只能为正整数或者字符*]！"));
		}
		// "20:*:*" fails here, while a ratio with no "*" at all is allowed.
		if(numOfAdaptive>1){
			throw new WCMException(
					I18NMessage
							.get(
									LayoutMgr.class,
									"LayoutMgr.label8",
									"布局比例值不正确[至多只能有一个为*的值]！"));
		}
		
		return true;
	}
	
	
	
	public boolean validate(Layout oLayout) throws WCMException {
		boolean flag = true;
		
		//只做比例的验证
		try{
			flag = flag && this.validateRatio(oLayout);
		}catch (Exception ex) {
			// Any failure, including validateRatio's own WCMException, is rethrown as label11 with
			// the original as its cause.
			throw new WCMException(
					I18NMessage
							.get(
									LayoutMgr.class,
									"LayoutMgr.label11",
									"校验布局信息时出现错误！"), ex);
		}
		
		return flag;
	}

	public Layouts query(User loginUser, WCMFilter oWCMFilter) throws WCMException {
		return Layouts.openWCMObjs(loginUser, oWCMFilter);
	}
	
	public Layout findLayoutByName(User loginUser, String layoutName) throws WCMException {
		// Orders by newest id first, so with duplicate names the layout with the highest LAYOUTID
		// is returned; returns null when none matches.
		WCMFilter oFilter = new WCMFilter(null, "LAYOUTNAME=?", "LAYOUTID desc");
		oFilter.addSearchValues(layoutName);		
		Layouts layouts = Layouts.openWCMObjs(loginUser, oFilter);
		if(layouts.size()>0)
			return (Layout) layouts.getAt(0);
		else
			return null;
	}
}
