/*
 * Manages content styles that belong to a page style, or to the system set when the page style id
 * is 0. It queries them by page style, css flag or style name, saves and deletes them, builds
 * their CSS text and copies them into another page style. Style items are reached through the item
 * manager obtained once in the constructor. Delete removes the items before the style, and both
 * copy methods save the new style before cloning the source's items onto it. Queries run as the
 * current login user, while save, delete and copy take the acting user as an argument.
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

public class ContentStyleMgr implements IContentStyleMgr
{
	/**
	 * Item manager used by delete, makeCssContent and both copy methods; it is assigned only in
	 * the constructor.
	 */
	private IStyleItemMgr m_oStyleItemMgr = null;

	// 构造函数
	public ContentStyleMgr()
	{
		// The cast throws ClassCastException during construction if the object registered under
		// this id is not an IStyleItemMgr.
		m_oStyleItemMgr = ((IStyleItemMgr) DreamFactory
				.createObjectById("IStyleItemMgr"));
	}

	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSql(String s)
	{
		// Doubling each quote lets the value sit inside a quoted SQL literal, so a'b becomes a''b;
		// null passes through as null.
		return (s == null) ? null : s.replace("'", "''");
	}

	/**
	 * 删除指定风格<br>
	 * 该方法将删除与oContentStyle关联的风格项目，以及风格本身
	 * 
	 * @param oContentStyle
	 * @throws WCMException
	 */
	public void delete(User user , ContentStyle oContentStyle) throws WCMException
	{

		// 如果风格尚未创建，就直接返回
		if (oContentStyle == null)
			return;
		// 删除风格项目
		m_oStyleItemMgr.delete(user , oContentStyle);
		// 删除风格本身
		oContentStyle.delete(user);
	}

	
	/**
	 * 1、如果有自定义风格，那么以自定义为准<br>
	 * 2、如果没有自定么，以模板为准
	 * */
	public String makeCssContent(ContentStyle oContentStyle)
			throws WCMException
	{

		// A null style yields empty CSS rather than an error.
		if (oContentStyle == null){
			return "";
		}
		 String sCustomStyle = oContentStyle.getCustomStyle();
		 //自由配置
		 if(sCustomStyle != null && !sCustomStyle.trim().equals("")){
			 // Non-blank custom text takes priority and is turned into CSS with the style's css
			 // flag, so the template file and style items are never read on this path.
			 return StyleHelper.makeCustomCssContent(oContentStyle.getCssFlag() , sCustomStyle);
		 }
			//模板设置
	 	String sTemplate = oContentStyle.getTemplate();
		// Without custom text a template name is required; a null or empty name is an error.
		if (sTemplate == null || sTemplate.equals(""))
		{

			throw new WCMException("获取内容可用风格模板名称失败！sTemplateName=["
					+ sTemplate + "]");
		}

		// 获取模板文件的地址
		String sTemplatePath = StylePathHelper.getCssTemplateFilePath() + sTemplate;

		String sCssContent = "";
		try
		{
			// Reads the template from the CSS template directory as UTF-8. A read failure is only
			// printed and leaves the content empty, so it surfaces as the empty-content exception
			// below.
			sCssContent = CMyFile.readFile(sTemplatePath, "UTF-8");
		} catch (CMyException e)
		{
			
			e.printStackTrace();
		}
		if (sCssContent == null)
			throw new WCMException("获取模板失败！" + sTemplate);
		if (sCssContent.trim().equals(""))
			throw new WCMException("获取模板内容为空！" + sTemplate);

		// 获取风格项
		StyleItems oStyleItems = m_oStyleItemMgr.queryStyleItems(
				oContentStyle, null);

		// 生成CSS
		sCssContent = StyleHelper.makeCSSContent(oContentStyle.getCssFlag(), sCssContent,
				oStyleItems);
		// The returned text is the template with the style's items applied under its css flag.
		return sCssContent;
	}

	/**
	 * 查询符合条件的内容风格<br>
	 * 
	 * @param oPageStyle
	 *            该内容风格所属的页面风格
	 * @param filter
	 *            过滤条件,如果为null忽略该过滤
	 * @return 结果可能为空
	 * @throws WCMException
	 */
	public ContentStyles query(PageStyle oPageStyle, WCMFilter filter)
			throws WCMException
	{
		// A null page style maps to id 0, which selects the system content styles.
		int iPageStyleId = (oPageStyle == null) ? 0 : oPageStyle.getId();
		WCMFilter oWCMFilter = new WCMFilter("","PageStyleId=?","");
		oWCMFilter.addSearchValues(iPageStyleId);
		// The caller's filter is merged with the page-style condition; a null filter leaves only
		// that condition.
		if (filter != null)
			oWCMFilter.mergeWith(filter);
		ContentStyles oContentStyles = ContentStyles.openWCMObjs(getLoginUser(),oWCMFilter);
		return oContentStyles;
	}
		/**
	 * 保存指定内容风格
	 * 
	 * @param oContentStyle
	 *            指定的内容风格
	 * @return 更新成功则返回一个对应的ContentStyle对象
	 * @throws WCMException
	 */
	public ContentStyle save(User oUser ,ContentStyle oContentStyle)
			throws WCMException
	{
		// Unlike delete, which silently ignores null, save rejects a null style with an exception.
		if (oContentStyle == null)
		{

			throw new WCMException("要保存的对象为空!ContentStyle=[" + oContentStyle
					+ "]");
		}
		// Add mode chooses insert over update; the same object is returned after either.
		if (oContentStyle.isAddMode())
			oContentStyle.insert(oUser);
		else
			oContentStyle.update(oUser);
		return oContentStyle;
	}
		
		/**
	 * 复制动作<br>
	 * 该动作将复制指定的内容风格对象到指定的页面风格下。复制动作将根据以下规则生成新的内容风格对象：<br>
	 * 1、srcContentStyle 作为本次复制的源对象<br>
	 * 2、复制到的目的地，决定了其cssFlag，所以要求cssFlag必须符合计算规范<br>
	 * 3、其他属性值，与源对象保持一致<br>
	 * 4、对应源对象的cssFlag与styleName，不进行修改<br>
	 * 5、其私有风格项目，与源对象保持一致<br>
	 * 
	 * @param oPageStyle 目标对象
	 * @param oSrcContentStyle 源对象
	 * @return 新的内容风格对象，如果源对象为null，则返回null;
	 * @throws WCMException
	 */
	public ContentStyle copy(User oUser ,PageStyle oPageStyle,
			ContentStyle oSrcContentStyle) throws WCMException
	{
		// A null source returns null and writes nothing; a null target page style means id 0.
		if (oSrcContentStyle == null)
			return null;

		int iPageStyleId = 0;
		if (oPageStyle != null)
			iPageStyleId = oPageStyle.getId();

		// The clone starts with the source's values, including its css flag, which changes below
		// only for same-page copies.
		ContentStyle oNewContentStyle = (ContentStyle) oSrcContentStyle
				.cloneToNewObj();

		// 所属页面风格
		oNewContentStyle.setPageStyleId(iPageStyleId);

		// 标记源风格
		oNewContentStyle.setSrcContentStyleId(oSrcContentStyle.getId());

		// 如果源目录是私有目录，而且目标目录不是系统根目录，则新目录必然是私有目录。否则是非私有目录
		if (oSrcContentStyle.getPageStyleId() != 0 && iPageStyleId != 0)
		{
			// Private only when both source and target belong to a page style. For example, a copy
			// from page style 5 to 7 is private, while a copy from or to the system set (id 0) is
			// not.
			oNewContentStyle.setIsPrivate(1);
		} else
			oNewContentStyle.setIsPrivate(0);

		// 计算快捷索引标记 cssFlag
		// 只在同一目录下复制时，生成cssFlag。跨目录复制，保持不变
		if (iPageStyleId == oSrcContentStyle.getPageStyleId())
		{
			// A copy inside the same page style would share the source's flag, so a fresh unused
			// one is generated. Across page styles the source flag is kept.
			String sCssFlag = makeCssFlag(oPageStyle);
			oNewContentStyle.setCssFlag(sCssFlag);
		}
		
		//插入新建目录
		this.save(oUser , oNewContentStyle);
		
		//复制风格项目
		StyleItems oStyleItems = m_oStyleItemMgr.queryStyleItems(oSrcContentStyle, null);
		// The new style was saved just above, so each cloned item is attached to it; null entries
		// are skipped.
		int iSize = oStyleItems.size();
		StyleItem oStyleItem ;
		StyleItem oNewStyleItem;
		for(int i = 0 ; i < iSize ;i++)
		{
			oStyleItem = (StyleItem)oStyleItems.getAt(i);
			if(oStyleItem != null)
			{
				oNewStyleItem = (StyleItem)oStyleItem.cloneToNewObj();
				m_oStyleItemMgr.save(oUser , oNewContentStyle , oNewStyleItem);
			}
		}
		return oNewContentStyle;
	} 
	/**
	 * 复制动作<br>
	 * 该动作将复制指定的内容风格对象到指定的页面风格下。复制动作将根据以下规则生成新的内容风格对象：<br>
	 * 1、srcContentStyle 作为本次复制的源对象<br>
	 * 2、复制到的目的地，决定了其cssFlag，所以要求cssFlag必须符合计算规范<br> 3、其他属性值，与源对象保持一致<br> 4、对应源对象的cssFlag与styleName，不进行修改<br> 5、其私有风格项目，与源对象保持一致<br>
	 * 
	 * @param oPageStyle
	 *            目标对象
	 * @param oSrcContentStyle
	 *            源对象
	 * @param iPasteFlag
	 *            粘贴策略标记。
	 * @return 如果当前源对象应该忽略复制,则返回null;
	 *         <p>
	 *         如其他情况,则返回新复制的对象
	 * @throws WCMException
	 */
	public ContentStyle copy(User oUser , PageStyle oPageStyle,
			ContentStyle oSrcContentStyle, int iPasteFlag,
			Reports oReports) throws WCMException
	{
		if (oSrcContentStyle == null)
			return null;

		int iPageStyleId = 0;
		if (oPageStyle != null)
			iPageStyleId = oPageStyle.getId();

		ContentStyle oNewContentStyle = (ContentStyle) oSrcContentStyle
				.cloneToNewObj();
	
		
		// Label used only in the report messages.
		String sPageStyleTag =(oPageStyle == null )?"系统内容风格" : "页面风格【"+oPageStyle.getStyleDesc()+"】";

		// Looks for a style in the target page style that already uses the source's flag. The
		// helper's result then drives the branch: null skips, the same flag overwrites, and any
		// other flag renames the copy.
		ContentStyle oExistContentStyle = ContentStyles
				.findByCssFlagAndPageStyle(oUser,
						oNewContentStyle.getCssFlag(), iPageStyleId);
		if (oExistContentStyle != null)
		{
			String sExistCssFlag = oExistContentStyle.getCssFlag();

			String sExistStyleName = oExistContentStyle.getStyleName();

			String sNewCssFlag = StyleRepeatNameHelper.processCssFlag(
					sExistCssFlag, iPasteFlag, 3, iPageStyleId);

			String sNewStyleName = StyleRepeatNameHelper.processStyleName(
					sExistStyleName, iPasteFlag, 3, iPageStyleId);

			// 如果新cssFlag为null，则忽略复制内容风格
			if (sNewCssFlag == null)
			{
				// Skipping reports the existing flag as ignored and returns before anything is
				// saved.
				oReports.addSucessedReport(CMyString.format(
						"忽略将内容风格{0}复制到{1}!", new String[]
						{ sExistCssFlag ,sPageStyleTag }));
				return null;
			}
			/**
			 * 对于源内容风格和新的内容风格对应的cssFlag相同，则执行强制性更新!<br>
			 */
			if (sNewCssFlag.equals(sExistCssFlag))
			{
				
				// Overwrite deletes the existing style and its items, unless it is the source
				// itself, and the clone keeps the same flag. This delete runs as the login user,
				// not oUser.
				if (oExistContentStyle.getId() != oSrcContentStyle.getId())
					this.delete(getLoginUser() , oExistContentStyle);
				oReports.addSucessedReport(CMyString.format("覆盖了{0}下同名的内容风格!", new String[]{sPageStyleTag}));			
			}else
			// 保存复制结果到新的内容风格中
			{
				// Rename uses the derived name for both the style name and the description.
				oNewContentStyle.setCssFlag(sNewCssFlag);
				oNewContentStyle.setStyleName(sNewStyleName);
				oNewContentStyle.setStyleDesc(sNewStyleName);
				
				oReports.addSucessedReport(CMyString.format("复制内容风格到{0}成功!", new String[]{sPageStyleTag}));
			
			}
		}
		// 所属页面风格
		oNewContentStyle.setPageStyleId(iPageStyleId);

		// 标记源风格
		oNewContentStyle.setSrcContentStyleId(oSrcContentStyle.getId());

		// 如果源目录是私有目录，而且目标目录不是系统根目录，则新目录必然是私有目录。否则是非私有目录
		if (oSrcContentStyle.getPageStyleId() != 0 && iPageStyleId != 0)
		{
			// Same privacy rule as the first copy: private only if both the source and target page
			// style ids are non-zero.
			oNewContentStyle.setIsPrivate(1);
		} else
			oNewContentStyle.setIsPrivate(0);

		// 计算快捷索引标记 cssFlag
		// 只在同一目录下复制时，生成cssFlag。跨目录复制，保持不变
		if (iPageStyleId == oSrcContentStyle.getPageStyleId())
		{
			// For a same-page copy the flag is regenerated here, replacing any flag chosen by the
			// duplicate handling above.
			String sCssFlag = makeCssFlag(oPageStyle);
			oNewContentStyle.setCssFlag(sCssFlag);
		}

		// 插入新建目录
		this.save(oUser , oNewContentStyle);

		// 复制风格项目
		StyleItems oStyleItems = m_oStyleItemMgr.queryStyleItems(
				oSrcContentStyle, null);
		// Items are read from the source and cloned onto the new, already saved style; null
		// entries are skipped.
		int iSize = oStyleItems.size();
		StyleItem oStyleItem;
		StyleItem oNewStyleItem;
		for (int i = 0; i < iSize; i++)
		{
			oStyleItem = (StyleItem) oStyleItems.getAt(i);
			if (oStyleItem != null)
			{
				oNewStyleItem = (StyleItem) oStyleItem.cloneToNewObj();
				m_oStyleItemMgr.save(oUser , oNewContentStyle, oNewStyleItem);
			}
		}
		
		//如果不是同名的复制，提示用户信息，内容风格复制成功
		if(oExistContentStyle == null)
		{
			// No report was written when there was no duplicate, so success is reported here. The
			// overwrite and rename branches have already reported.
			oReports.addSucessedReport(CMyString.format("复制内容风格到{0}成功!", new String[]{sPageStyleTag}));
		}
		return oNewContentStyle;
	}

	/**
	 * 此方法在ContentStyleMgr内部被调用，给新增加的风格计算一个css名称。<br>
	 * 构成结构是f00～fn，按该页面风格下已有内容风格的数目计算
	 * 
	 * @param oPageStyle
	 *            所属页面风格
	 * @return 返回一个css名称
	 * @throws WCMException
	 */
	private String makeCssFlag(PageStyle oPageStyle) throws WCMException
	{
		// Starts from the number of styles already in the page style, so an empty page style first
		// tries f00.
		ContentStyles oContentStyles = queryContenetStyles(oPageStyle);
		int iCount = oContentStyles.size();

		// Pads to two digits below ten: 3 existing styles give "f03", 12 give "f12". The count
		// is raised until the flag is not already in use in this page style.
		String sCssFlag;
		do
		{
			if(iCount < 10)
				sCssFlag = "f0"+iCount;
			else
				sCssFlag = "f"+iCount;
			// Raised before the check, so a taken flag makes the next pass try the following
			// number.
			iCount++;
		} while (!checkCssFlag(oPageStyle, null, sCssFlag));
		return sCssFlag;
	}

	/**
	 * 给出页面风格，返回在此页面风格中的所有内容风格<br>
	 * 不传递（传递null)页面风格，则看是在系统内容风格中
	 * */
	public ContentStyles queryContenetStyles(PageStyle oPageStyle)
			throws WCMException
	{
		// Same page-style selection as query but with no extra filter; null means the system set.
		int iPageStyleId = (oPageStyle == null ) ?0:oPageStyle.getId();
		WCMFilter filter = new WCMFilter("","PageStyleId=?","");
		filter.addSearchValues(iPageStyleId);
		ContentStyles oContentStyles = ContentStyles.openWCMObjs(getLoginUser(),filter);
		return oContentStyles;
	}
	
	/***
	 * 检测cssflag是否在此页面风格中唯一
	 * 
	 * */
	public boolean checkCssFlag(PageStyle oPageStyle , ContentStyle oContentStyle , String cssflag ) throws WCMException
	{
		int iPageStyleId = (oPageStyle == null ) ?0:oPageStyle.getId();
		// The escaped flag is quoted into the where clause, while the page style id is bound as a
		// parameter.
		WCMFilter filter = new WCMFilter("","PageStyleId=? and CssFlag='"+escapeSql(cssflag)+"'","");
		filter.addSearchValues(iPageStyleId);
		ContentStyles oContentStyles = ContentStyles.openWCMObjs(getLoginUser(),filter);
		// Excluding the style being edited lets it keep its own flag, so a match on itself alone
		// still counts as unique.
		if(oContentStyle != null)
			oContentStyles.remove(oContentStyle , false);
		
		// True when no other style in this page style carries the flag.
		if(oContentStyles == null || oContentStyles.isEmpty())
			return true;
		else
			return false;
	}
	
	/**
	 * 检查指定的内容风格名称是否合法.包括是否重复!<br>
	 * @param oPageStyle 当前所属的页面风格
	 * @param oContentStyle 要保存的内容风格
	 * @param styleName 目标风格名称
	 * @return 如果可用,返回true,否则返回false
	 * @throws WCMException
	 */
	public boolean checkStyleName(PageStyle oPageStyle , ContentStyle oContentStyle , String styleName) throws WCMException
	{
		int iPageStyleId = (oPageStyle == null ) ?0:oPageStyle.getId();
		// The escaped name is quoted into the clause; the page style id is bound, as in
		// checkCssFlag.
		WCMFilter filter = new WCMFilter("","PageStyleId=? and StyleName='"+escapeSql(styleName)+"'","");
		filter.addSearchValues(iPageStyleId);
		ContentStyles oContentStyles = ContentStyles.openWCMObjs(getLoginUser() , filter);
		// Same self-exclusion as checkCssFlag, so saving a style under its current name passes.
		if(oContentStyle != null)
			oContentStyles.remove(oContentStyle , false);
		
		if(oContentStyles == null || oContentStyles.isEmpty())
			return true;
		else
			return false;
	}

	/**
	* 根据关键字关FLAG与页面风格ID查询指定的内容风格<br>
	* 
	* @param cssFlag 关键字
	* @param oPageStyle 所属页面风格，可以为null
	* @return 查找到的内容风格;否则返回空的列表对象!
	* @throws WCMException 
	*/
	public ContentStyles findByCssFlagAndPageStyle(String cssFlag , PageStyle oPageStyle) throws WCMException{
		int iPageStyleId = 0;
		if(oPageStyle != null)
			iPageStyleId = oPageStyle.getId();
		String whereClause ="CssFlag='"+escapeSql(cssFlag) +"'";
		// Only a positive id adds the page-style condition. A null page style therefore matches
		// the flag in every page style and in the system set, unlike query, where null means id 0
		// only.
		if(iPageStyleId >0)
			whereClause +=" and PageStyleId="+iPageStyleId;
		WCMFilter wcmFilter = new WCMFilter("",whereClause,"");
		ContentStyles oContentStyles = ContentStyles.openWCMObjs(getLoginUser() , wcmFilter);
		return oContentStyles;
	}
	
	/**
	* 根据风格名称与页面风格ID查询指定的内容风格
	* 
	* @param styleName  关键字
	* @param oPageStyle 所属页面风格，可以为null
	* @return 查找到的内容风格; 否则返回空的列表对象!
	* @throws WCMException 
	*/
	public ContentStyles findByStyleNameAndPageStyle(String styleName , PageStyle oPageStyle) throws WCMException{
		int iPageStyleId = 0;
		if(oPageStyle != null)
			iPageStyleId = oPageStyle.getId();
		String whereClause ="StyleName='"+escapeSql(styleName) +"'";
		// Same rule as findByCssFlagAndPageStyle: without a page style the name is matched across
		// all page styles.
		if(iPageStyleId >0)
			whereClause +=" and PageStyleId="+iPageStyleId;
		WCMFilter wcmFilter = new WCMFilter("",whereClause,"");
		ContentStyles oContentStyles = ContentStyles.openWCMObjs(getLoginUser() , wcmFilter);
		return oContentStyles;
	}

}
