/*
 * Loads and queries ResourceStyle records stored in the XWCMRESOURCESTYLE table, keyed by
 * RESOURCESTYLEID. Every static finder starts from a fresh collection made by createNewInstance.
 * The filter-based finders then open it through openWCMObjs with a WCMFilter whose values bind to
 * the placeholders in the order they are added. Those filtered queries sort by RESOURCESTYLEID
 * descending, so the first element is the newest id. Empty input is handled differently: findByIds
 * returns an empty collection, while the name and flag finders return null.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

public class ResourceStyles extends CMSBaseObjs {

	public ResourceStyles(User currUser) {
		super(currUser);
	}

	public ResourceStyles(User currUser, int nStart, int nPageSize) {
		super(currUser, nStart, nPageSize);
	}

	protected String getDbTableName() {
		return "XWCMRESOURCESTYLE";
	}

	public String getIdFieldName() {
		return "RESOURCESTYLEID";
	}

	/**
	 * Tells the base collection which object type to build for each row, so getAt results can be
	 * cast to ResourceStyle.
	 */
	public Class getElementClass() {
		return ResourceStyle.class;
	}

	/**
	 * 取得一组资源样式。
	 * 
	 * @param user {@link User}
	 * @param strStyleIds 样式id，以逗号隔开
	 * @return 返回资源样式，根据[strStyleIds]
	 */
	public static final ResourceStyles findByIds(User user, String strStyleIds) {
		// The collection is created before the input check, so a null or empty id string still
		// yields an empty, non-null collection.
		ResourceStyles resourceStyles = ResourceStyles.createNewInstance(user);

		if (strStyleIds == null || strStyleIds.length() <= 0) {
			return resourceStyles;
		}

		// The whole comma-separated string is passed in one call; no splitting or number parsing
		// happens here.
		resourceStyles.addElement(strStyleIds);

		return resourceStyles;
	}

	/**
	 * 根据条件样式标识/CSS标签查找资源样式。
	 * 
	 * @param cssFlag {@link String} CSS标签
	 * @param pageStyleId 页面样式id
	 * @return 标识为cssFlag，页面样式为pageStyleId的样式中ID最大的一个，没找到返回null
	 */
	public static final ResourceStyle findByCssFlagAndPageStyle(User user, String cssFlag, int pageStyleId)
			throws WCMException {
		// Descending id order makes getAt(0) below the match with the largest id; for example, if
		// ids 5 and 9 both match, 9 is returned.
		WCMFilter filter = new WCMFilter("", "CssFlag=? and PageStyleId=?", "RESOURCESTYLEID desc"); //$NON-NLS-1$ //$NON-NLS-2$
		// Values bind in the order added: cssFlag fills the first placeholder and pageStyleId the
		// second.
		filter.addSearchValues(cssFlag);
		filter.addSearchValues(pageStyleId);

		ResourceStyles arr = openWCMObjs(null, filter);
		if (arr.size() < 1) { // 没找到，返回空
			return null;
		}
		ResourceStyle pageStyle = (ResourceStyle) arr.getAt(0);
		return pageStyle;
	}

	/**
	 *  根据control对象与标识寻找与该样式标识相同的标识集合。
	 *  
	 *  @param cssFlag 样式标识与CSS标签
	 *  @param pageStyleId 页面样式id
	 */
	public static ResourceStyles findSameCssFlagStyles(String cssFlag, int pageStyleId) throws WCMException {
		// Unlike findByIds, an empty flag returns null rather than an empty collection, so callers
		// must check for null.
		if (CMyString.isEmpty(cssFlag)) {
			return null;
		}

		WCMFilter filter = new WCMFilter("", "CssFlag=? and PageStyleId=?", "RESOURCESTYLEID desc"); //$NON-NLS-1$ //$NON-NLS-2$
		filter.addSearchValues(cssFlag);
		filter.addSearchValues(pageStyleId);

		return openWCMObjs(null, filter);
	}

	/**
	 * 在同一页面样式中查找同名样式。
	 * 
	 * @param styleName 样式名
	 * @param pageStyleId 页面样式id
	 */
	public static ResourceStyles findSameNameStyles(String styleName, int pageStyleId) throws WCMException {
		if (CMyString.isEmpty(styleName)) {
			return null;
		}

		WCMFilter filter = new WCMFilter("", "StyleName=? and PageStyleId=?", "RESOURCESTYLEID desc"); //$NON-NLS-1$ //$NON-NLS-2$
		filter.addSearchValues(styleName);
		filter.addSearchValues(pageStyleId);

		return openWCMObjs(null, filter);
	}

	/**
	 * 查找所有同名样式。
	 * 
	 * @param styleName 样式名
	 */
	public static ResourceStyles findSameNameStyles(String styleName) throws WCMException {
		if (CMyString.isEmpty(styleName)) {
			return null;
		}

		// Matches the name across every page style; results are not narrowed by PageStyleId.
		WCMFilter filter = new WCMFilter("", "StyleName=?", "RESOURCESTYLEID desc"); //$NON-NLS-1$ //$NON-NLS-2$
		filter.addSearchValues(styleName);

		return openWCMObjs(null, filter);
	}

	/**
	 * 根据filter取得{@link ResourceStyle}对象集合。
	 * 
	 * @param user {@link User}
	 * @param filter {@link WCMFilter}
	 * @return {@link ResourceStyles}对象集合
	 */
	public static final ResourceStyles openWCMObjs(User user, WCMFilter filter) throws WCMException {
		ResourceStyles resourceStyles = createNewInstance(user);
		resourceStyles.open(filter);

		return resourceStyles;
	}

	/**
	 * 根据{@link User}新建一个{@link ResourceStyles}实例。
	 * 
	 * @param user {@link User}
	 */
	public static ResourceStyles createNewInstance(User user) {
		return new ResourceStyles(user);
	}

	/**
	 * Makes a sibling collection for the base class, reusing this instance's currUser.
	 */
	public BaseObjs newInstance() throws Exception {
		return new ResourceStyles(currUser);
	}
	
}
