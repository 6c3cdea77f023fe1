/*
 * Holds shared constants for search tasks. These cover status codes, step numbers, and default
 * table, key-column and view names for each of the three view types. They also include view-name
 * prefixes and two parallel arrays that map a field name to the select expression used for it when
 * a view is built.
 */
package com.calbedor.wcm.trsserver.task;

public class SearchTaskConstants {
	public static final int STATUS_CREATING = 0;	//创建中
	public static final int STATUS_SYN = 1;		//同步中
	public static final int STATUS_LISTENING = 2;	//监听中
	public static final int STATUS_FAIL = 3;		//失败

	public static final int STEP_CREATE_VIEW_ON_DB = 1;
	public static final int STEP_CREATE_TABLE_ON_SERVER = 2;
	public static final int STEP_CREATE_TASK_ON_GATEWAY = 3;

	public static final String PRODUCT_NAME = "wcm";

	public static final String DBNAME_DEFAULT_WCMDOC = "WCMDocument";
	public static final String DBNAME_DEFAULT_WCMCHNL = "WCMChannel";
	public static final String DBNAME_DEFAULT_WCMCHNLDOC = "wcmchnldoc";

	public static final String DB_MAINID_NAME_DEFAULT_WCMDOC = "DOCID";
	public static final String DB_MAINID_NAME_DEFAULT_WCMCHNL = "CHANNELID";
	public static final String DB_MAINID_NAME_DEFAULT_WCMCHNLDOC = "RECID";

	public static final int VIEWTYPE_WCMDOC = 1;
	public static final int VIEWTYPE_WCMCHNL = 2;
	public static final int VIEWTYPE_WCMCHNLDOC = 3;

	public static final String VIEWNAME_DEFAULT_WCMDOC = "WCMDocForWEBSearch";
	public static final String VIEWNAME_DEFAULT_WCMCHNL = "WCMChnlForWEBSearch";
	public static final String VIEWNAME_DEFAULT_WCMCHNLDOC = "WCMChnlDOCForWEBSearch";
	public static final String VIEWNAME_WCMDOC_PRE = "WCMDoc_";
	public static final String VIEWNAME_WCMCHNL_PRE = "WCMChnl_";
	public static final String VIEWNAME_WCMCHNLDOC_PRE = "WCMChnlDoc_";

	/**
	 * For documents, the view key DOCID2 is the alias given to DOCID by the first entry of
	 * LOGIC_FIELD_SELECT_EXPRESS, so it differs from the table key DOCID.
	 */
	public static final String VIEW_MAINID_NAME_DEFAULT_WCMDOC = "DOCID2";
	public static final String VIEW_MAINID_NAME_DEFAULT_WCMCHNL = "CHANNELID";
	public static final String VIEW_MAINID_NAME_DEFAULT_WCMCHNLDOC = "RECID2";
	
	/**
	 * createSelectExpress matches these names ignoring case and replaces LOGIC_FIELDS[i] with
	 * LOGIC_FIELD_SELECT_EXPRESS[i]. The last two entries have no expression at their index, so
	 * they pass through unchanged.
	 */
	public static final String[] LOGIC_FIELDS = {
		"DOCID",
		"DOCCHANNEL",
		"SITEID",
		"WCMChannel.SITEID",
		"WCMDOCUMENT.DOCTITLE",
		"WCMCHNLDOC.SITEID"
		
	};
	/**
	 * Parallel to LOGIC_FIELDS by index. An entry can turn one field into several columns:
	 * "DOCCHANNEL" becomes DOCCHANNEL plus a ChannelName subquery, so the view gains a column that
	 * the task's field list never named.
	 */
	public static final String[] LOGIC_FIELD_SELECT_EXPRESS = {
		"DOCID DOCID2",
		"DOCCHANNEL, (select ChnlDesc from WCMChannel where ChannelId=DocChannel) ChannelName",
		"SITEID,(select SiteName from WCMWebSite where WCMWebSite.SiteId=WCMDocument.SiteId) SiteName",
		"SITEID,(select SiteName from WCMWebSite where WCMWebSite.SiteId=WCMChannel.SiteId) SiteName"
	};

}
