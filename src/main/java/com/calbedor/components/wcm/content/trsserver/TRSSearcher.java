/*
 * Turns search request parameters into a full-text where condition, plus paging and display
 * settings. Where a parameter is missing it falls back to the user's stored search preferences.
 * Callers get an instance from getTRSSearcher and must call buildSearcher before the getters
 * return parsed values. buildSearcher starts from the search words, then wraps the growing
 * condition in parentheses as it appends channel, site, date and parent-document clauses. Channel
 * ids are widened to the channels the login user may search, and getDefaultCols maps the chosen
 * search type to the columns searched.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.RequestHelper;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TRSSearcher {
	public static final int SEARCHSCOPE_SINGLE = 0; // 单一栏目
	public static final int SEARCHSCOPE_CONTAINSCHILDREN = 1; // 栏目及其子孙栏目

	private TRSSearcher() {
	}

	/**
	 * The constructor is private, so this is the only way to get an instance; it just stores the
	 * request and user, and nothing is parsed until buildSearcher runs.
	 */
	public static TRSSearcher getTRSSearcher(RequestHelper request, User auser) {
		TRSSearcher trssearcher = new TRSSearcher();
		trssearcher.m_RequestHelper = request;
		trssearcher.m_LoginUser = auser;
		return trssearcher;
	}

	private String m_SearchWord = null;
	private RequestHelper m_RequestHelper = null;
	private String m_Option = null;
	private String m_Extension = null;
	private String m_SearchType = null;
	private String m_LastSearch = null;
	private String m_CurrSearch = null;
	private String m_StartTime = null;
	private String m_EndTime = null;
	/**
	 * The page size and index defaults hold only until buildSearcher runs, which always overwrites
	 * them.
	 */
	private int m_PageSize = 10;
	private int m_PageIndex = 1;
	private int m_DetailOpenType = -1;
	private String m_OrderBy = null;
	private String m_Where = null;
	private String m_DateType = null;
	private String m_ChannelIds = null;
	private String m_SiteIds = null;
	private int m_SearchScope = SEARCHSCOPE_CONTAINSCHILDREN;
	private User m_LoginUser = null;

	public String getSearchWord(){
		return m_SearchWord;
	}
	
	public String getOption() {
		return m_Option;
	}

	public String getExtension() {
		return m_Extension;
	}

	public String getSearchType() {
		return m_SearchType;
	}

	public String getLastSearch() {
		return m_LastSearch;
	}
	
	public String getStartTime() {
		return m_StartTime;
	}
	
	public String getEndTime() {
		return m_EndTime;
	}

	public int getPageSize() {
		return m_PageSize;
	}

	public int getPageIndex() {
		return m_PageIndex;
	}

	public int getDetailOpenType() {
		return m_DetailOpenType;
	}

	public String getOrderBy() {
		return m_OrderBy;
	}

	public String getWhere() {
		return m_Where;
	}

	public String getDateType() {
		return m_DateType;
	}

	public String getChannelIds() {
		return m_ChannelIds;
	}

	public String getCurrSearch() {
		return m_CurrSearch;
	}

	/**
	 * Reads every search parameter into the fields and builds m_Where. It throws WCMException when
	 * the search-word condition is empty, an id list holds characters other than digits, commas
	 * and whitespace, the user lacks search rights or date formatting fails.
	 */
	public void buildSearcher() throws WCMException {
		HashMap favMap;
		try {
			// The preference map supplies fallbacks for SearchType, PageSize, DetailOpenType and
			// ChannelId; any failure reading it is wrapped in a WCMException.
			favMap = TRSSearchUtil.getFavorite(m_RequestHelper.getRequest());
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(this.getClass(),
					"TRSSearcher.label1", "获取用户的存储偏好时发生错误。"),
					e);
		}
		if (m_RequestHelper == null){
			throw new WCMException(I18NMessage.get(this.getClass(),
					"TRSSearcher.label2", "传入的requestHelper无效"));
		}
			
		this.m_Option = m_RequestHelper.getString("Option");
		this.m_Extension = m_RequestHelper.getString("Extension");
		this.m_DateType = CMyString.showNull(m_RequestHelper
				.getString("DateType"), "");
		this.m_StartTime = CMyString.showNull(m_RequestHelper
				.getString("StartTime"), "");
		this.m_EndTime = CMyString.showNull(m_RequestHelper
				.getString("EndTime"), "");

		// Precedence is the request parameter, then the stored preference, then an empty string,
		// so m_SearchType is never null after this method.
		String strSearchType = m_RequestHelper.getString("SearchType");
		if (strSearchType == null){
			strSearchType = (String) favMap.get("SearchType");
		}
		if (strSearchType == null){
			strSearchType = "";
		}
		
		m_SearchType = strSearchType;

		String strSearchScope = m_RequestHelper.getString("SearchScope");
		int nSearchScope = SEARCHSCOPE_CONTAINSCHILDREN;
		// A missing or non-numeric SearchScope keeps SEARCHSCOPE_CONTAINSCHILDREN; any integer
		// that parses is accepted as is.
		try {
			nSearchScope = Integer.parseInt(strSearchScope);
		} catch (Exception ex) {

		}
		this.m_SearchScope = nSearchScope;

		// A negative or absent PageSize falls back to the preference; if that is missing or not
		// numeric the size becomes 20, while 0 is kept.
		int pageSize = m_RequestHelper.getInt("PageSize", -1);
		if (pageSize < 0) {
			try {
				pageSize = Integer.parseInt((String) favMap.get("PageSize"));
			} catch (Exception ex) {
				pageSize = 20;
			}
		}
		this.m_PageSize = pageSize;

		this.m_PageIndex = m_RequestHelper.getInt("PageIndex", 1);

		// Follows the same fallback pattern as PageSize, ending at 1 when neither source gives a
		// usable value.
		int detailOpenType = m_RequestHelper.getInt("DetailOpenType", -1);
		if (detailOpenType < 0) {
			try {
				detailOpenType = Integer.parseInt((String) favMap
						.get("DetailOpenType"));
			} catch (Exception ex) {
				detailOpenType = 1;
			}
		}
		this.m_DetailOpenType = detailOpenType;
		String strOrderBy = m_RequestHelper.getString("OrderBy");
		if (strOrderBy == null)
			strOrderBy = "RELEVANCE";
		m_OrderBy = strOrderBy;

		String searchWordsCondition = "";
		this.m_SearchWord = CMyString.showNull(
				m_RequestHelper.getString("SearchWord"), "").trim();
		this.m_LastSearch = CMyString.showNull(m_RequestHelper
				.getString("LastSearch"), "").trim();
		
		// The previous search and the new words are joined with "and": LastSearch "a" with
		// SearchWord "b c" gives "(a) and (b*c)".
		if (m_LastSearch != null && m_LastSearch.length() > 0) {
			searchWordsCondition = m_LastSearch;
		}
		if (m_SearchWord != null && m_SearchWord.trim().length() > 0) {
			if (searchWordsCondition.length() > 0) {
				searchWordsCondition = ("(") + searchWordsCondition +  (") and (")
						+ dowithBlank(m_SearchWord) + (")");
			} else {
				searchWordsCondition = dowithBlank(m_SearchWord);
			}
		}
		m_CurrSearch = searchWordsCondition;

		// Without words or a previous search there is no condition to filter, so the whole build
		// is refused.
		if (this.m_CurrSearch.trim().length() <= 0) {
			throw new WCMException(I18NMessage.get(this.getClass(),
					"TRSSearcher.label3", "没有传入有效的检索条件"));
		}

		// Only a blank request value falls back to the preference; a value of "0" from either
		// source means no channel filter and becomes empty.
		String tmpChanelIds = m_RequestHelper.getString("ChannelId");
		if (tmpChanelIds == null || tmpChanelIds.trim().equals("")) {
			tmpChanelIds = (String) favMap.get("ChannelId");
		}

		if (tmpChanelIds == null || tmpChanelIds.trim().equals("0")) {
			tmpChanelIds = "";
		}
		this.m_ChannelIds = tmpChanelIds;

		String siteIdsTemp = m_RequestHelper.getString("SiteId");
		if (siteIdsTemp == null || siteIdsTemp.trim().equals("0")) {
			siteIdsTemp = "";
		}
		this.m_SiteIds = siteIdsTemp;

		// Because only digits, commas and whitespace pass, the id strings can be concatenated
		// straight into the condition below.
		if (!isIdList(tmpChanelIds) || !isIdList(siteIdsTemp)) {
			throw new WCMException(I18NMessage.get(this.getClass(),
					"TRSSearcher.label6", "传入的栏目ID或站点ID无效"));
		}

		ChannelsWithRightMaker channelsWithRightMaker = new ChannelsWithRightMaker(
				m_LoginUser, 30);
		// With no channel and no site, the user's searchable channels across all sites are used. A
		// site alone leaves the channel list empty. With channels and scope SEARCHSCOPE_SINGLE,
		// the given ids are used unchanged.
		if (tmpChanelIds == null || tmpChanelIds.trim().equals("")) {
			// 如果用户没有指定栏目ID
			if (siteIdsTemp == null || siteIdsTemp.trim().equals("")) {
				// 用户没有指定栏目ID和站点ID，查询该用户对所有站点的检索权限
				tmpChanelIds = channelsWithRightMaker
						.getChannelIdsWithRight();
			}
		} else {
			//如果检索范围是包含子目录的，需要找出所有拥有权限的栏目
			if(nSearchScope == SEARCHSCOPE_CONTAINSCHILDREN){
				tmpChanelIds = channelsWithRightMaker
					.getChannelIdsWithRight(tmpChanelIds);
			}
		}

		// A null from ChannelsWithRightMaker is read as the user having no search right.
		if (tmpChanelIds == null) {
			throw new WCMException(I18NMessage.get(this.getClass(),
					"TRSSearcher.label4", "您没有权限进行检索！"));
		}

		if (tmpChanelIds != null && !tmpChanelIds.trim().equals("")) {
			// For example, "(a) and docchannel=1,2" after a channel list of "1,2".
			searchWordsCondition = ("(") + searchWordsCondition + (") and docchannel=")
					+ tmpChanelIds;
		}

		if (siteIdsTemp != null && !siteIdsTemp.trim().equals("")) {
			searchWordsCondition = ("(") + searchWordsCondition + (") and siteid=")
					+ siteIdsTemp;
		}

		if (!m_DateType.equals("")) {
			String strDateCondition = "";

			try {
				String strDate = "";

				// Each preset sets crtime>= to the current time moved back by one unit of the
				// field passed to dateAdd, formatted as yyyy-MM-dd HH:mm. An unrecognised DateType
				// adds an empty date clause.
				if (m_DateType.equals("lastweek")) {
					strDate = CMyDateTime.now().dateAdd(
							12, -1).toString(
							"yyyy-MM-dd HH:mm");
					strDateCondition = strDateCondition + "crtime>='"
							+ strDate + "'";
				}
				if (m_DateType.equals("lastmonth")) {
					strDate = CMyDateTime.now().dateAdd(
							2, -1).toString(
							"yyyy-MM-dd HH:mm");
					strDateCondition = strDateCondition + "crtime>='"
							+ strDate + "'";
				}
				if (m_DateType.equals("lastyear")) {
					strDate = CMyDateTime.now().dateAdd(
							1, -1).toString(
							"yyyy-MM-dd HH:mm");
					strDateCondition = strDateCondition + "crtime>='"
							+ strDate + "'";
				}
			} catch (CMyException e) {
				throw new WCMException(I18NMessage.get(this.getClass(),
						"TRSSearcher.label5", "构造日期检索条件时发生错误"), e);
			}

			// Single quotes are stripped from the user-supplied times before they are placed
			// inside quotes. A start time alone gives only the >= bound, and an end time alone
			// starts the clause with crtime<=.
			if (m_DateType.equals("special")) {
				if (m_StartTime != null && !m_StartTime.trim().equals("")) {
					strDateCondition = strDateCondition + "crtime>='"
							+ CMyString.replaceStr(m_StartTime, "'", "") + "'";
				}
				if (m_EndTime != null && !m_EndTime.trim().equals("")) {
					if (strDateCondition.trim().equals("")) {
						strDateCondition = strDateCondition + "crtime<='"
								+ CMyString.replaceStr(m_EndTime, "'", "") + "'";
					} else {
						strDateCondition = strDateCondition + "and crtime<='"
								+ CMyString.replaceStr(m_EndTime, "'", "") + "'";
					}
				}
			}

			if (searchWordsCondition.equals("")) {
				searchWordsCondition = strDateCondition;
			} else {
				searchWordsCondition = ("(") + searchWordsCondition + (") and (")
						+ strDateCondition + (")");
			}
		}

		// 根据选择的检索范围过滤非主文档
		if (m_SearchType.equalsIgnoreCase("docparent")) {
			// The parent-document filter is applied last, so it wraps every earlier clause.
			if (searchWordsCondition.trim().equals(""))
				searchWordsCondition = "(docparentid=0 or docparentid =DATA())";
			else
				searchWordsCondition = ("(") + searchWordsCondition + (") and (docparentid=0 or docparentid =DATA())");

		}
		this.m_Where = searchWordsCondition;
	}

	/**
	 * Null counts as a valid list, and so does an empty string, since the pattern allows zero
	 * characters.
	 */
	private static boolean isIdList(String ids) {
		return ids == null || ids.matches("[\\d,\\s]*");
	}

	/**
	 * A query holding any of the listed operator characters is returned untouched. Otherwise each
	 * run of whitespace becomes one "*", so "foo  bar" becomes "foo*bar".
	 */
	private String dowithBlank(String queryStr) {
		if (queryStr == null || queryStr.length() == 0)
			return queryStr;
		String patternStr = "([()\\[\\],/@=><!&\\*\\^\\-\\+]+)";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(queryStr);
		if (matcher.find())
			return queryStr;
		return queryStr.replaceAll("(\\s+)", "\\*");
	}

	/**
	 * Needs buildSearcher to have run first, since it trims m_SearchType, which is null until
	 * then. Matching ignores case; any other type searches title, content, creator and tags.
	 */
	public String getDefaultCols(){
		String colsChoosen = "doctitle;doccontent;cruser;doctags";
		String m_SearchType = this.m_SearchType;
		if (m_SearchType.trim().equalsIgnoreCase("TITLE"))
			colsChoosen = "doctitle";
		else if (m_SearchType.trim().equalsIgnoreCase("content"))
			colsChoosen = "doccontent";
		else if (m_SearchType.trim().equalsIgnoreCase("author"))
			colsChoosen = "cruser";
		return colsChoosen;
	}
	
	public int getSearchScope() {
		return this.m_SearchScope;
	}
	
	public String getSiteIds(){
		return this.m_SiteIds;
	}
}
