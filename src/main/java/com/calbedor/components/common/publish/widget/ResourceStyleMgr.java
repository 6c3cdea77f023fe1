/*
 * Manages resource styles, which belong to a page style by PageStyleId; a null page style maps to
 * id 0. It renders a resource's CSS either from its custom style or from a template plus its style
 * items, and copies a resource style with its items, optionally resolving CssFlag clashes in the
 * target and recording outcomes in a Reports object. It also lists resource styles and checks
 * whether a CssFlag or StyleName is free within a page style. A single style item manager, created
 * in the constructor, is shared by all methods.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;

/**
 * @Description 资源页面样式管理类
 *
 */
public class ResourceStyleMgr implements IResourceStyleMgr {

	/**
	 * 分类样式管理对象
	 */
	private IStyleItemMgr m_oStyleItemMgr = null;

	/**
	 * 创建资源样式管理对象
	 */
	public ResourceStyleMgr() {
		m_oStyleItemMgr = (IStyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * The style items are deleted before the resource style record, and a null argument is a
	 * no-op.
	 */
	public void delete(User _currUser, ResourceStyle _resourceStyle) throws WCMException {
		if(_resourceStyle == null)
			return;
		// 删除资源样式关联的分类信息
		m_oStyleItemMgr.delete(_currUser, _resourceStyle);
		// 删除资源样式信息
		_resourceStyle.delete(_currUser);
	}

	/**
	 * 根据资源样式的CSSCode生成相应的css内容，若资源样式中存在CustomStyle(自定义样式),
	 * 则将CustomStyle中的样式内容作为此资源的css内容，否则根据风格模板和资源属性信息生成css内容
	 * 
	 * @param _resourceStyle
	 *				页面风格资源
	 * @return
	 * @throws WCMException
	 */
	public String makeCssContent(ResourceStyle _resourceStyle) throws WCMException {

		// Null input yields an empty string rather than an exception.
		if(_resourceStyle == null)
			return "";

		String sCustomStyle = _resourceStyle.getCustomStyle();
		// A non-blank custom style takes precedence, and the template and items are then ignored.
		if(sCustomStyle != null && !sCustomStyle.trim().equals("")) {
			return StyleHelper.makeCustomCssContent(_resourceStyle.getCssFlag(), sCustomStyle);
		}

		// Unlike page styles, there is no default template here: a missing name throws.
		String sTemplateName = _resourceStyle.getTemplate();
		if(sTemplateName == null || sTemplateName.equals("")) {
			throw new WCMException("获取资源可用风格模板名称失败！sTemplateName=[" + sTemplateName + "]");
		}
		String sCSSTemplateFile = StyleHelper.getCssTemplateFilePath() + sTemplateName;// 模板文件路径
		String sCSSTemplateContent = "";// css模板内容

		try {
			// 读取模板内容
			sCSSTemplateContent = CMyFile.readFile(sCSSTemplateFile, "UTF-8");
		} catch(CMyException e) {
			e.printStackTrace();
		}
		if(sCSSTemplateContent == null) {
			throw new WCMException("获取模板失败！" + sTemplateName);
		} else if(sCSSTemplateContent.trim().equals("")) {
			throw new WCMException("获取模板内容为空！" + sTemplateName);
		}
		StyleItems styleItems = m_oStyleItemMgr.queryStyleItems(_resourceStyle, null);
		// The resource's CssFlag is passed as the prefix when the template and items are rendered.
		return StyleHelper.makeCSSContent(_resourceStyle.getCssFlag(), sCSSTemplateContent, styleItems);
	}

	public ResourceStyles query(PageStyle _pageStyle, WCMFilter _filter) throws WCMException {
		// Rows are selected by the page style id, with a null page style matching id 0, and the
		// caller's filter is merged in.
		int nPageStyleId = (_pageStyle == null ? 0 : _pageStyle.getId());
		WCMFilter filter = new WCMFilter("", "PageStyleId=?", "");
		filter.addSearchValues(nPageStyleId);
		if(_filter != null)
			filter.mergeWith(_filter);
		return ResourceStyles.openWCMObjs(getLoginUser(), filter);		
	}

	public ResourceStyle save(User _currUser, ResourceStyle _resourceStyle) throws WCMException {
		if(_resourceStyle == null)
			throw new WCMException("要保存的对象为空!ResourceStyle=[" + _resourceStyle + "]");
		if(_resourceStyle.isAddMode())
			_resourceStyle.insert(_currUser);
		else
			_resourceStyle.update(_currUser);
		return _resourceStyle;
	}

	public ResourceStyle copy(User _currUser, PageStyle _oTargetPageStyle, ResourceStyle _oResourceStyle) throws WCMException {
		if(_oResourceStyle == null)
			return null;
		// 拷贝资源样式
		int nTargetPageStyleId = 0;
		if(_oTargetPageStyle != null) {
			nTargetPageStyleId = _oTargetPageStyle.getId();
		}
		// The clone is reassigned to the target page style and keeps the source id in
		// SrcResourceStyleId.
		ResourceStyle newResourceStyle = (ResourceStyle) _oResourceStyle.cloneToNewObj();
		newResourceStyle.setPageStyleId(nTargetPageStyleId);
		// 若源资源样式所属页面风格Id与目标页面风格Id均不为0，则isPrivate为1
		newResourceStyle.setSrcResourceStyleId(_oResourceStyle.getId());
		// isPrivate is 1 only when both ids are non-zero. For example, source 3 to target 5 gives
		// 1, while source 0 or target 0 gives 0.
		if(_oResourceStyle.getPageStyleId() != 0 && nTargetPageStyleId != 0)
			newResourceStyle.setIsPrivate(1);
		else
			newResourceStyle.setIsPrivate(0);
		// 若源资源样式所属页面风格Id等于目标页面风格Id，则重新生成Css编号
		if(nTargetPageStyleId == _oResourceStyle.getPageStyleId())
			newResourceStyle.setCssFlag(makeCssFlag(_oTargetPageStyle));
		// The copy is saved after any CssFlag regeneration, so makeCssFlag counts only the styles
		// that already exist. It is saved before its items, which are saved under the new object.
		save(_currUser, newResourceStyle);

		// 拷贝风格分类
		// 获取源样式分类集合分类
		StyleItems oStyleItems = m_oStyleItemMgr.queryStyleItems(_oResourceStyle, null);
		// Each non-null source item is cloned and saved under the new resource style.
		for(int nIndex = 0; nIndex < oStyleItems.size(); nIndex++) {
			StyleItem oStyleItem = (StyleItem) oStyleItems.getAt(nIndex);
			if(oStyleItem != null) {
				// 拷贝风格分类对象
				StyleItem oCopyStyleItem = (StyleItem) oStyleItem.cloneToNewObj();
				m_oStyleItemMgr.save(_currUser, newResourceStyle, oCopyStyleItem);
			}
		}
		return newResourceStyle;
	}

	/**
	 * 把源资源样式拷贝到PageStyle下
	 * @param _currUser 当前用户
	 * @param _oTargetPageStyle 目标PageStyle
	 * @param _oResourceStyle 源资源
	 * @param _nCopyMode 复制模式
	 * @param _oCopyReports 复制结果报告
	 * @return 返回复制后的资源对象
	 * @throws WCMException
	 */
	public ResourceStyle copy(User _currUser, PageStyle _oTargetPageStyle, ResourceStyle _oResourceStyle, int _nCopyMode, Reports _oCopyReports) throws WCMException {
		if(_oResourceStyle == null)
			return null;
		// 拷贝资源样式
		int nTargetPageStyleId = 0;
		if(_oTargetPageStyle != null) {
			nTargetPageStyleId = _oTargetPageStyle.getId();
		}
		ResourceStyle currResourceStyle = (ResourceStyle) _oResourceStyle.cloneToNewObj();
		// This label is used only in report messages: system resource style when there is no
		// target, otherwise the target page style's description.
		String sPageStyleName = _oTargetPageStyle == null ? "系统资源风格" : "页面风格【" + _oTargetPageStyle.getStyleDesc() + "】";
		// 检查拷贝目标目录下是否已经存在同名css编号
		ResourceStyle existResourceStyle = ResourceStyles.findByCssFlagAndPageStyle(_currUser, currResourceStyle.getCssFlag(), nTargetPageStyleId);
		// 拷贝目标目录下存在同名css编号
		if(existResourceStyle != null) {
			// 获取原资源css编号和资源名称
			String sCssFlag = existResourceStyle.getCssFlag();
			// A clash means the target page style already holds a style with the clone's CssFlag.
			// StyleRepeatNameHelper turns the copy mode into one of three outcomes: null means
			// ignore, the same flag means overwrite, and a different flag means rename.
			String sStyleName = existResourceStyle.getStyleName();
			String sNewCssFlag = StyleRepeatNameHelper.processCssFlag(sCssFlag, _nCopyMode, 2, nTargetPageStyleId);
			String sNewStyleName = StyleRepeatNameHelper.processStyleName(sStyleName, _nCopyMode, 2, nTargetPageStyleId);
			// 忽略
			if(sNewCssFlag == null) {
				// In the ignore case a success report is added and null is returned, so nothing is
				// saved.
				_oCopyReports.addSucessedReport(CMyString.format("忽略将资源风格{0}复制到{1}!", new String[] { sCssFlag, sPageStyleName }));
				return null;
			}
			// 覆盖
			if(sNewCssFlag.equals(sCssFlag)) {
				// In the overwrite case the existing style is deleted unless it is the source
				// itself, and the clone keeps its flag. The deletion runs as the context login
				// user.
				if(existResourceStyle.getId() != _oResourceStyle.getId())
					delete(getLoginUser(), existResourceStyle);
				_oCopyReports.addSucessedReport(CMyString.format("覆盖了{0}下同名的资源风格!", new String[] { sPageStyleName }));
			}
			// 重命名
			else {
				// In the rename case the clone takes the new flag, and the new name serves as both
				// StyleName and StyleDesc.
				currResourceStyle.setCssFlag(sNewCssFlag);
				currResourceStyle.setStyleName(sNewStyleName);
				currResourceStyle.setStyleDesc(sNewStyleName);
				_oCopyReports.addSucessedReport(CMyString.format("复制资源风格到{0}成功!", new String[] { sPageStyleName }));
			}
		}
		// The rest matches the four-argument copy. When the target equals the source's page style,
		// the flag is regenerated and replaces any renamed flag.
		currResourceStyle.setPageStyleId(nTargetPageStyleId);
		// 若源资源样式所属页面风格Id与目标页面风格Id均不为0,则isPrivate为1
		currResourceStyle.setSrcResourceStyleId(_oResourceStyle.getId());
		if(_oResourceStyle.getPageStyleId() != 0 && nTargetPageStyleId != 0)
			currResourceStyle.setIsPrivate(1);
		else
			currResourceStyle.setIsPrivate(0);
		// 若源资源样式所属页面风格Id等于目标页面风格Id，则重新生成Css编号
		if(nTargetPageStyleId == _oResourceStyle.getPageStyleId())
			currResourceStyle.setCssFlag(makeCssFlag(_oTargetPageStyle));
		save(_currUser, currResourceStyle);

		// 拷贝风格分类
		// 获取源样式分类集合分类
		StyleItems oStyleItems = m_oStyleItemMgr.queryStyleItems(_oResourceStyle, null);
		for(int nIndex = 0; nIndex < oStyleItems.size(); nIndex++) {
			StyleItem oStyleItem = (StyleItem) oStyleItems.getAt(nIndex);
			if(oStyleItem != null) {
				// 拷贝风格分类对象
				StyleItem oCopyStyleItem = (StyleItem) oStyleItem.cloneToNewObj();
				m_oStyleItemMgr.save(_currUser, currResourceStyle, oCopyStyleItem);
			}
		}
		// 说明不存在同名资源,必定拷贝成功
		if(existResourceStyle == null)
			_oCopyReports.addSucessedReport(CMyString.format("复制资源风格到{0}成功!", new String[] { sPageStyleName }));
		// A success report for the no-clash path is added just above, because each clash branch
		// has already reported.
		return currResourceStyle;
	}

	/**
	 * 自动创建cssFlag
	 * 
	 * @throws WCMException
	 */
	private String makeCssFlag(PageStyle _oPageStyle) throws WCMException {
		// The flag comes from the current number of resource styles in the page style. Three
		// styles give "f03" and twelve give "f12", so the number is zero-padded to two digits only
		// below ten.
		ResourceStyles resourceStyles = getResourceStyles(_oPageStyle);
		if(resourceStyles.size() < 10)
			return "f0" + resourceStyles.size();
		else
			return "f" + resourceStyles.size();
	}

	/**
	 * 获取页面风格下的所有资源样式
	 * 
	 * @param _oPageStyle
	 * @return
	 * @throws WCMException
	 */
	public ResourceStyles getResourceStyles(PageStyle _oPageStyle) throws WCMException {
		// A null page style selects PageStyleId 0, and no extra filter is applied.
		int nPageStyleId = (_oPageStyle == null ? 0 : _oPageStyle.getId());
		WCMFilter filter = new WCMFilter("", "PageStyleId=?", "");
		filter.addSearchValues(nPageStyleId);
		return ResourceStyles.openWCMObjs(getLoginUser(), filter);		
	}

	/**
	 * 根据页面风格和css编号检查css编号是否可用，不存在其他同编号的资源风格时返回true，否则返回false
	 * 
	 * @param _oPageStyle
	 *				页面风格对象
	 * @param _oCurrResourceStyle
	 *				资源风格对象
	 * @param _sCssFlag
	 *				要验证的css编号
	 * 
	 * @throws WCMException
	 */
	public boolean checkCssFlag(PageStyle _oPageStyle, ResourceStyle _oCurrResourceStyle, String _sCssFlag) throws WCMException {
		int nPageStyleId = 0;
		if(_oPageStyle != null) {
			nPageStyleId = _oPageStyle.getId();
		}
		WCMFilter filter = new WCMFilter("", "PageStyleId=? and CssFlag=?", "");
		filter.addSearchValues(nPageStyleId);
		filter.addSearchValues(_sCssFlag);
		ResourceStyles oResourceStyles = ResourceStyles.openWCMObjs(getLoginUser(), filter);
		// The style being edited is removed from the matches, so keeping its own flag counts as
		// free. The method returns true when no other style remains.
		if(_oCurrResourceStyle != null)
			oResourceStyles.remove(_oCurrResourceStyle, false);
		if((oResourceStyles == null) || (oResourceStyles.isEmpty()))
			return true;
		return false;
	}

	/**
	 * 根据页面风格和样式名称检查样式名称是否可用，不存在其他同名的资源风格时返回true，否则返回false
	 * 
	 * @param _oPageStyle
	 *				页面风格对象
	 * @param _oCurrResourceStyle
	 *				资源风格对象
	 * @param _sStyleName
	 *				要验证的样式名称
	 * 
	 * @throws WCMException
	 */
	public boolean checkStyleName(PageStyle _oPageStyle, ResourceStyle _oCurrResourceStyle, String _sStyleName) throws WCMException {
		int nPageStyleId = 0;
		if(_oPageStyle != null) {
			nPageStyleId = _oPageStyle.getId();
		}
		WCMFilter filter = new WCMFilter("", "PageStyleId=? and StyleName=?", "");
		filter.addSearchValues(nPageStyleId);
		filter.addSearchValues(_sStyleName);
		ResourceStyles oResourceStyles = ResourceStyles.openWCMObjs(getLoginUser(), filter);
		// The style being edited is excluded in the same way, so only other styles with the name
		// make it unavailable.
		if(_oCurrResourceStyle != null)
			oResourceStyles.remove(_oCurrResourceStyle, false);
		if((oResourceStyles == null) || (oResourceStyles.isEmpty()))
			return true;
		return false;
	}

	/**
	 * 根据样式编号和页面风格对象查找资源风格
	 * 
	 * @param _cssFlag
	 *				css编号
	 * @param _pageStyle
	 *				页面风格对象
	 * @return
	 * @throws WCMException
	 */
	public ResourceStyles findByCssFlagAndPageStyle(String _cssFlag, PageStyle _pageStyle) throws WCMException {
		int nPageStyleId = 0;
		if(_pageStyle != null)
			nPageStyleId = _pageStyle.getId();
		String sCondition = "CssFlag=?";
		// A null page style or id 0 drops the PageStyleId condition, so the search covers every
		// page style. getResourceStyles differs here: there, id 0 matches only rows with
		// PageStyleId 0.
		if(nPageStyleId > 0)
			sCondition += " and PageStyleId=?";
		WCMFilter filter = new WCMFilter("", sCondition, "");
		filter.addSearchValues(_cssFlag);
		if(nPageStyleId > 0)
			filter.addSearchValues(nPageStyleId);
		return ResourceStyles.openWCMObjs(getLoginUser(), filter);
	}

	/**
	 * 根据样式名称和页面风格对象查找资源风格
	 * @param _sStyleName
	 *				样式名称
	 * @param _pageStyle
	 *				页面风格对象
	 * @return
	 * @throws WCMException
	 */
	public ResourceStyles findByStyleNameAndPageStyle(String _sStyleName, PageStyle _pageStyle) throws WCMException {
		int nPageStyleId = 0;
		if(_pageStyle != null)
			nPageStyleId = _pageStyle.getId();
		String sCondition = "StyleName=?";
		// Same rule as findByCssFlagAndPageStyle: without a positive page style id, matching names
		// are searched across all page styles.
		if(nPageStyleId > 0)
			sCondition += " and PageStyleId=?";
		WCMFilter filter = new WCMFilter("", sCondition, "");
		filter.addSearchValues(_sStyleName);
		if(nPageStyleId > 0)
			filter.addSearchValues(nPageStyleId);
		return ResourceStyles.openWCMObjs(getLoginUser(), filter);
	}
}
