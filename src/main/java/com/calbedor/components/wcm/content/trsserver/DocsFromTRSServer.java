/*
 * Runs WCM document queries against a TRS full-text server and returns one page of results.
 * openDocs(User, WCMFilter, ...) checks through KMTRSServer that the server is started or
 * starting, and toTRSFilter rewrites the WCM select, where and order strings into TRS syntax. The
 * query then goes to openDocsByLocal (a JDBC broker driver) when the server has an open program,
 * or otherwise to openDocs(User, TRSToWCMFilter, ...), which reads one page of ids from TRS and
 * loads those documents with Documents.findByIds. openViewDocs runs the same TRS query but builds
 * view rows directly from the result set. The TRS table and id-field names are static and are read
 * lazily from ConfigServer, so all instances share them.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.eprobiti.trs.ClassInfo;
import com.eprobiti.trs.TRSConnection;
import com.eprobiti.trs.TRSException;
import com.eprobiti.trs.TRSResultSet;
import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.DebugTimer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Each instance keeps per-query state: the time of its most recent TRS search, a list of class
 * infos and a class field name. The table and id-field names are static and are not tied to any
 * instance.
 */
public class DocsFromTRSServer
{
	private static Logger logger = Logger.getLogger(DocsFromTRSServer.class);
	/**
	 * Holds ClassInfo entries; getClassInfoAsString joins them as value,count pairs.
	 */
	private List m_ClassInfos = new ArrayList(); // 分类信息
	private String m_sClassField = "DocChannel";	// 统计分类字段(目前仅支持一个)
	private long m_SearchTime; // 记录搜索时间(毫秒)
	
	/**
	 * Shared by every instance; null means it is not resolved yet, so the getter reads the
	 * configuration on its first call.
	 */
	private static String m_sTRSDocDBName = null;///trs服务器表名称
	private static String m_sTRSDocIdDBName = null;///trs服务器主键字段名称
	/**
	 * Overrides the configured table name for every instance; passing null makes the next getter
	 * call read the configuration again.
	 */
	public static void setTRSDocDBName(String sTRSDocDBName){
		m_sTRSDocDBName = sTRSDocDBName;	
	}
	public static String getTRSDocDBName(){		
		if(m_sTRSDocDBName == null) { ///如果还没初始化
			//从ConfigServer中获取，若没有则使用默认值WCMDocument
			m_sTRSDocDBName = CMyString.showNull(ConfigServer.getServer().getInitProperty("TRS_DOC_DB"),"WCMDocument");
		}
		return m_sTRSDocDBName;
	}

	/**
	 * Overrides the configured id field name for every instance; passing null makes the next
	 * getter call read the configuration again.
	 */
	public static void setTRSDocIdDBName(String sTRSDocIdDBName){
		m_sTRSDocIdDBName = sTRSDocIdDBName;	
	}
	public static String getTRSDocIdDBName(){
		if(m_sTRSDocIdDBName == null) { ///如果还没初始化
			//从ConfigServer中获取，若没有则使用默认值DOCID2
			m_sTRSDocIdDBName = CMyString.showNull(ConfigServer.getServer().getInitProperty("TRS_DOC_ID_DB"), "DOCID2");
		}
		return m_sTRSDocIdDBName;
	}
	/**
	 *过滤字符串中的多余空格
	 */
	private static String filterBlank(String source) {
		// Collapses each run of plain spaces into one space; tabs and other whitespace are kept as
		// they are, and null or empty input is returned unchanged. Example: "a   b  c" becomes "a
		// b c", and leading spaces shrink to a single space.
		boolean hasBlank = false;
		if (source == null || source.length() == 0)
			return source;
		else {
			int nlen = source.length();
			StringBuffer sBuffer = new StringBuffer(nlen);
			for(int i = 0; i < nlen; i ++) {
				char ch = source.charAt(i);
				// hasBlank is true when the last character appended was a space, so further spaces
				// are dropped until a non-space character arrives.
				if(hasBlank) {
					if(ch != ' ') {
						sBuffer.append(ch);
						hasBlank = false;
					}
				}else {
					sBuffer.append(ch);
					if(ch == ' ') {
						hasBlank = true;
					}
				}
			}
			return sBuffer.toString();
		}
	}	
	/**
     * 过滤HTML中的特殊符号.
     * 过滤规则: <br/>
	 * &lt; ----> &amp;lt; <br/>
	 * &gt; ----> &amp;gt; <br/>
	 * &quot;----> &amp;quot;; <br/>
	 * &  ----> &amp;amp;; <br/>
	 * @param s 原字符串.<br/>
	 * @return java.lang.String 过滤后的字符串.<br/>
     */
	public static String filterForHTMLValue(String s) {
		// Returns "" rather than null, so callers can concatenate the result directly.
		if(s == null) 
			return "";
		char chars[] = s.toCharArray();
		int nlen = chars.length;
		if(nlen == 0)
			return "";
		// The 1.8 factor only sizes the buffer up front, because escapes make the output longer;
		// the buffer still grows if needed.
		StringBuffer sBuffer = new StringBuffer((int)(nlen*1.8));
		char c;
		for(int i = 0; i < nlen; i ++) {
			switch(c = chars[i]) {
				case '<': // 0x3c
					sBuffer.append("&lt;");
					break;
				case '>': // 0x3e
					sBuffer.append("&gt;");
					break;
				case '"': // 0x22
					sBuffer.append("&quot;");
					break;
				case '&': // 0x26
					// An '&' directly followed by '#' is copied as is, so numeric references such
					// as "&#39;" are kept; every other '&' becomes "&amp;", a trailing '&'
					// included, so "&lt;" turns into "&amp;lt;". Single quotes go through
					// unchanged.
					if(i+1<nlen) {
						if(chars[i+1] == '#') {
							sBuffer.append("&");
							break;
						}
					}
					sBuffer.append("&amp;");
					break;
				default:
					sBuffer.append(c);
			} // switch
		} // for
		return sBuffer.toString();
	}
	/**
	 * 将WCMFilter转成TRS查询条件后，从TRS服务器中获取文档集合。
	 * @param user 当前用户.
	 * @param wcmFilter Filter对象.
	 * @return 查询得到的文档集合.
	 * @throws WCMException 可能的异常.
	 */
	public Documents openDocs(User user, WCMFilter wcmFilter, int iCurrPage, int iPageSize)
		throws WCMException
	{
		//若TRS服务未启动，则直接返回。
		KMTRSServer coreServer = KMTRSServer.getKMTRSServer();
		// When the TRS server is neither started nor starting, an empty Documents bound to the
		// user is returned and no query is run.
		if(!coreServer.isStarted() && !coreServer.isStarting()) {
			return new Documents(user);
		}
		TRSToWCMFilter trsToWCMFilter = toTRSFilter(wcmFilter);
		// A null filter gives an empty Documents with no user, unlike the server-down case above.
		if(trsToWCMFilter == null){ ///若不合法
			return new Documents(null);
		}
		//判断设置了启动TRSServer Client端程序
		if(coreServer.getOpenProgram() != null) {
			// When an open program is configured, the query goes through the local JDBC broker
			// path instead of a direct TRS connection.
			return openDocsByLocal(user,trsToWCMFilter, iCurrPage, iPageSize);
		}
		return openDocs(user,trsToWCMFilter, iCurrPage, iPageSize);
	}
	
	/**
	 * 将WCMFilter转成TRSToWCMFilter。
	 * @param wcmFilter Filter对象.
	 * @return 转换后的TRSToWCMFilter对象.
	 * @throws WCMException 可能的异常.
	 */
	public TRSToWCMFilter toTRSFilter(WCMFilter wcmFilter)
		throws WCMException
	{
		// Builds the filter in three steps (select fields, where clause, order clause), each
		// converted from WCM SQL-style text to TRS syntax.
		TRSToWCMFilter trsToWCMFilter = new TRSToWCMFilter();
		//设置数据库中的主键字段名称
		trsToWCMFilter.setIDFieldName(getTRSDocIdDBName());
		trsToWCMFilter.setTRSFrom (getTRSDocDBName());		
		//从WCMFilter中获取字段名称并转成字段值
		if(DEFAULT_FIELDS_SET.isEmpty()) {
			String [] defaultsFields = {"DOCTITLE","DOCCHANNEL","DOCCONTENT","DOCAUTHOR","CRTIME", "CRUSER","DOCSTATUS","DOCTYPE"};
			DEFAULT_FIELDS_SET.addAll(Arrays.asList(defaultsFields));
		} 
		// Works on a copy so that columns added for this call never leak into the shared default
		// set.
		HashSet hsFields = new HashSet(DEFAULT_FIELDS_SET);
		String sSelect = wcmFilter.getSelect();	
		if(!CMyString.isEmpty(sSelect)) {
			//按逗号分隔各列
			sSelect = sSelect.toUpperCase();
			// The select text is upper-cased, split on commas, and stripped of the "WCMDocument."
			// prefix, so "WCMDocument.DocTitle" becomes "DOCTITLE" and merges with the default
			// entry. Entries are not trimmed before this comparison.
			String [] sColumns = CMyString.split(sSelect,",");
			for(String sColumn : sColumns) {
				String sTrsColumn = truncateTablePrefixIfExist(sColumn, "WCMDocument.");
				if(!hsFields.contains(sTrsColumn)) {
					hsFields.add(sTrsColumn);
				}
			}
		}
		// DOCID is taken out of the set so that it is registered once, through its own pairing
		// with DOCID2; every other field maps to the same name on both sides.
		hsFields.remove("DOCID");
		trsToWCMFilter.setSelect("DOCID","DOCID2");
		for(Iterator iterator = hsFields.iterator();iterator.hasNext();) {
			String sSelectColumn = (String)iterator.next();
			trsToWCMFilter.setSelect(sSelectColumn,sSelectColumn);
		}
		hsFields.clear();
		String sWcmWhere = wcmFilter.getWhere();
		String sTrsWhere = null;
		if(sWcmWhere != null){
			sWcmWhere = sWcmWhere.trim();
			if(sWcmWhere.length() > 0){
				// Strips the table prefixes, removes every '%', renames DOCID to DOCID2, and turns
				// " like " and " in " into "=". Example: "WCMDocument.DocTitle like '%abc%'"
				// becomes "DocTitle='abc'".
				sTrsWhere = truncateTablePrefixIfExist(sWcmWhere,"WCMChnlDoc.");///去掉关联表名称
				sTrsWhere = truncateTablePrefixIfExist(sTrsWhere, "WCMDocument.");
				sTrsWhere = CMyString.replaceStr(sTrsWhere, "%", "");
				sTrsWhere = CMyString.replaceStr(sTrsWhere, "DOCID", "DOCID2");
				sTrsWhere = CMyString.replaceStr(sTrsWhere, " like ", "=");
				sTrsWhere =  CMyString.replaceStr(sTrsWhere,  " in ", "=");
				//如果查询CLOB字段
				sTrsWhere = convertClobSearch(sTrsWhere);
				// Each '?' in turn takes the next search value, wrapped in single quotes with any
				// single quotes inside it removed. Example: "DocTitle=? and CrUser=?" with ["a'b",
				// "admin"] becomes "DocTitle='ab' and CrUser='admin'". More '?' than values makes
				// get throw.
				List searchValues = wcmFilter.getSearchValues();
				if(searchValues != null && !searchValues.isEmpty()){
					StringBuffer buffer = new StringBuffer(sTrsWhere.length() + 256);
					char[] chars = sTrsWhere.toCharArray();
					int idx = 0;
					for (char c : chars)
					{
						if (c == '?'){
							buffer.append('\'').append(CMyString.replaceStr(String.valueOf(searchValues.get(idx++)), "'", "")).append('\'');
						}else{
							buffer.append(c);
						}
					}
					sTrsWhere = buffer.toString();
					buffer.setLength(0);
				}
			}
		}
		// A null where clause is passed through when the WCM where is null or blank.
		trsToWCMFilter.setTRSWhere(sTrsWhere);
		String sTrsOrder = null;
		String sWcmOrder = wcmFilter.getOrder();
		if(sWcmOrder != null){
			sWcmOrder = sWcmOrder.trim();
			if(sWcmOrder.length() > 0){
				// Example: "WCMDocument.CrTime desc, DocTitle asc" becomes "-CRTIME,+DOCTITLE".
				// Only an exact "ASC" suffix gives '+'; "DESC", any other word, or no suffix at
				// all gives '-'.
				sWcmOrder = CMyString.replaceStr(sWcmOrder, "DOCID", "DOCID2");
				sWcmOrder = truncateTablePrefixIfExist(sWcmOrder,"WCMChnlDoc.");///去掉关联表名称
				sWcmOrder = truncateTablePrefixIfExist(sWcmOrder,"WCMDocument.");
				///去掉字段后面的ASC或者DESC，转成trs字段前面的+或者-号
				StringBuffer trsOrder = new StringBuffer(64);
				String [] sOrderBy = CMyString.split(sWcmOrder,",");
				int nLen = sOrderBy.length;
				for(int i = 0 ; i < nLen ; i ++){
					sWcmOrder = sOrderBy[i].toUpperCase();
					sWcmOrder = sWcmOrder.trim();
					//获取列名称和排序符号
					int idx = sWcmOrder.indexOf(' ');
					String sSgin = null;
					String sColumn = null;
					if(idx != -1){
						sColumn = sWcmOrder.substring(0, idx);///去掉现有的ASC或desc
						sSgin = sWcmOrder.substring(idx).trim();
						if("ASC".equals(sSgin)){
							sSgin = "+";
						}else{
							sSgin = "-";
						}						
					}else{
						sColumn = sWcmOrder;
						sSgin = "-";
					}
					// m_sTRSDocIdDBName is already set here, because
					// setIDFieldName(getTRSDocIdDBName()) at the start of this method resolved it.
					if("DOCID".equals(sColumn)){
						sColumn = m_sTRSDocIdDBName;
					}
					if(i>0){
						trsOrder.append(',');
					}
					trsOrder.append(sSgin).append(sColumn);					
				}
				sTrsOrder = trsOrder.toString();
				trsOrder.setLength(0);
			}		
		}
		// With no usable order, results are sorted by CRTIME descending.
		if(sTrsOrder == null){ ///设置默认排序
			sTrsOrder = "-CRTIME";
		}
		trsToWCMFilter.setTRSOrder(sTrsOrder);
		if(logger.isDebugEnabled()){
			logger.debug(trsToWCMFilter);
		}
		return trsToWCMFilter;
	}
	
	/**
	 * Rewrites the first "dbms_lob.instr(FIELD, value, 1, 1)>0" into "FIELD=?" and drops the
	 * middle argument. Example: "A=1 and dbms_lob.instr(DOCCONTENT, ?, 1, 1)>0" becomes "A=1 and
	 * DOCCONTENT=?". Matching is case-sensitive, and a call that begins the string at index 0 is
	 * left as is.
	 */
	private static String convertClobSearch(String sTrsWhere) {
		String dbmsLob = "dbms_lob.instr(";
		String tail = ", 1, 1)>0";
		int dbmsLobSize = dbmsLob.length();
		int tailSize = tail.length();
		int startIndex = sTrsWhere.indexOf(dbmsLob);
		if(startIndex > 0) {
			int endIndex = sTrsWhere.indexOf(',', startIndex);
			int tailIndex = sTrsWhere.indexOf(tail);
			sTrsWhere = sTrsWhere.substring(0, startIndex) +
				sTrsWhere.substring(startIndex + dbmsLobSize, endIndex) +
		        "=?" +
		        sTrsWhere.substring(tailIndex + tailSize);
		}
		return sTrsWhere;
	}
	
	/**
	 * Runs the same TRS query as openDocs but fills a ViewDocuments directly from a fixed list of
	 * TRS fields, with no database lookup.
	 */
	public Object openViewDocs(User user, TRSToWCMFilter trsToWCMFilter, int iCurrPage, int iPageSize) throws WCMException {
		//若TRS服务未启动，则直接返回。
		KMTRSServer coreServer = KMTRSServer.getKMTRSServer();
		if(!coreServer.isStarted() && !coreServer.isStarting()) {
			return new ViewDocuments(user);
		}
		// Throws WCMException when the id field name or the table name is empty.
		isValidTRSFilter(trsToWCMFilter);
		DebugTimer timer = new DebugTimer();
		
		TRSConnection trsConn = coreServer.getConnection();
		// setCharset is called on the TRSConnection class, not on trsConn, before the query is
		// run.
		TRSConnection.setCharset(3, false);
		
		if((trsConn != null) && (!trsConn.isClosed())) {
			timer.stop();
			//定义变量读取TRS返回结果
			int totalRecCount = 0;
			TRSResultSet trsResultSet = null;
			ViewDocuments docs = new ViewDocuments(user); ///要返回的文档对象集合
			try {
				timer.start();
				// The comma-separated extension and option names are turned into bit masks before
				// executeSelect.
				setAutoExtend(trsConn,trsToWCMFilter.getExtension());
				int options = getOption(trsToWCMFilter.getOption());
				trsResultSet = trsConn.executeSelect(trsToWCMFilter.getTRSFrom(),
					trsToWCMFilter.getTRSWhere(), 
					trsToWCMFilter.getTRSOrder(),
					"",
					trsToWCMFilter.getDefaultCols(),
					options, 115, false);
				timer.stop();
				// Records only the executeSelect time and overwrites the value from any earlier
				// query on this instance.
				m_SearchTime = timer.getTime();
				if(logger.isDebugEnabled()){
					logger.debug(
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label3","查询TRS库[")
					+ trsToWCMFilter.getTRSFrom() + "]["
					+ trsToWCMFilter.getTRSWhere() + "]["
					+ trsToWCMFilter.getTRSOrder() + 
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label4","]所用时间为：") 
					+ timer.getTime() + 
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label5","毫秒")
					);
				}

				//确定返回的指定范围的记录集合
				trsResultSet.setBufferSize(iPageSize,iPageSize);
				//设置返回字段
				trsResultSet.setReadOptions(115, 
					"docid2,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,docsourcename,recid,docorderpri,modal", 
					null);
				trsResultSet.setCutSize(0,true);
				totalRecCount = (int)trsResultSet.getRecordCount(); ///总记录数
				// No hits gives a ViewDocuments with no user, unlike the server-down case, which
				// binds the user.
				if(totalRecCount <= 0) { ///若总记录数为零，则直接返回
					return new ViewDocuments(null);
				}
				
				//设置分页器
				CPager pager = new CPager(iPageSize);
				pager.setItemCount(totalRecCount);
				pager.setCurrentPageIndex(iCurrPage);				
				timer.start();				
				docs.openTRSServerViewDocuments(trsResultSet, trsToWCMFilter, pager);
				timer.stop();
				if(logger.isDebugEnabled()){
					logger.debug(I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label6","获取数据所用时间为：")+timer.getTime() + I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label5","毫秒"));
				}
			} catch(Exception e) {
				// Any failure is logged, and docs is returned as filled so far instead of an
				// exception being thrown.
				logger.error("query docs from trsserver failed.",e);
				return docs;
			} finally {
				// Runs on every path, the early return included, so the result set is closed and
				// the connection goes back to coreServer.
				if(trsResultSet != null) {
					trsResultSet.close();
				}
				if(trsConn != null) {
					coreServer.freeConnection(trsConn);
				}
			} // try ... catch ... finally ...
			return docs;
		} else {
			// A null or closed connection raises WCMException 1100 instead of returning an empty
			// set.
			throw new WCMException(1100,
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label2","获取TRS连接对象失败失败！(DocsFromTRSServer.openDocs)"));
		}
		
		
	}

	
	/**
	 * Runs in two phases: TRS supplies the matching ids for the requested page, then
	 * Documents.findByIds loads those documents from the WCM store.
	 */
	public Documents openDocs(User user, TRSToWCMFilter trsToWCMFilter, int iCurrPage, int iPageSize)
		throws WCMException
	{
		//若TRS服务未启动，则直接返回。
		KMTRSServer coreServer = KMTRSServer.getKMTRSServer();
		if(!coreServer.isStarted() && !coreServer.isStarting()) {
			return new Documents(user);
		}
		isValidTRSFilter(trsToWCMFilter);
		DebugTimer timer = new DebugTimer();
		
		//获取TRS连接对象
		TRSConnection trsConn = coreServer.getConnection();
		TRSConnection.setCharset(3, false);
		
		if((trsConn != null) && (!trsConn.isClosed())) {
			timer.stop();
			//定义变量读取TRS返回结果
			int totalRecCount = 0;
			StringBuffer docIds = new StringBuffer();
			TRSResultSet trsResultSet = null;
			try {
				timer.start();
				String sExtension = trsToWCMFilter.getExtension();
				setAutoExtend(trsConn,sExtension);
				
				int options = getOption(trsToWCMFilter.getOption());
				trsResultSet = trsConn.executeSelect(trsToWCMFilter.getTRSFrom(),
					trsToWCMFilter.getTRSWhere(), 
					trsToWCMFilter.getTRSOrder(),
					"",
					trsToWCMFilter.getDefaultCols(),
					options, 115, false);
				timer.stop();
				m_SearchTime = timer.getTime();
				if(logger.isDebugEnabled()){
					logger.debug(
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label3","查询TRS库[")
					+ trsToWCMFilter.getTRSFrom() + "]["
					+ trsToWCMFilter.getTRSWhere() + "]["
					+ trsToWCMFilter.getTRSOrder() + 
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label4","]所用时间为：") 
					+ timer.getTime() + 
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label5","毫秒")
					);
				}

				//确定返回的指定范围的记录集合
				trsResultSet.setBufferSize(iPageSize,iPageSize);
				// Only the id field is read from TRS; the other columns come from the database
				// load afterwards.
				trsResultSet.setReadOptions(115, trsToWCMFilter.getIDFieldName(), null);
				trsResultSet.setCutSize(0,true);
				totalRecCount = (int)trsResultSet.getRecordCount();								

				if(totalRecCount <= 0) {
					return new Documents(null);
				}
				
				int curPageDocsRecCount = 0;
				//当前页第一条记录的下标值。
				int index = (iCurrPage - 1) * iPageSize;		
				//获取当前页的docIds
				while((curPageDocsRecCount < iPageSize) && 
					(trsResultSet.moveTo(0, index))) {
					// Ids build up as "12,15,"; the trailing comma is removed once the loop ends.
					docIds.append(trsResultSet.getInt(trsToWCMFilter.getIDFieldName()));
					docIds.append(",");
					
					curPageDocsRecCount ++;
					index++;
				}
				timer.stop();
				if(logger.isDebugEnabled()){
					logger.debug(I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label6","获取数据所用时间为：")+timer.getTime() + I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label5","毫秒"));
				}
				docIds.setLength(docIds.length() - 1); //去掉最后的逗号
			} catch(Exception e) {
				// The exception is only printed, and the method still goes on to load whatever ids
				// were collected.
				e.printStackTrace();
			} finally {
				if(trsResultSet != null) {
					trsResultSet.close();
				}
				//释放Trs连接对象
				if(trsConn != null) {
					coreServer.freeConnection(trsConn);
				}
			} // try ... catch ... finally ...
			// Loads without a user; the id list is comma-separated, in the order the ids came from
			// TRS.
			Documents docs = Documents.findByIds(null, docIds.toString());
			// The collection holds only the current page's documents, but page size, buffer size
			// and record count are all set to the total TRS hit count.
			docs.setPageSize(totalRecCount);
			docs.setMaxBufferSize(totalRecCount);
			docs.setSelect(trsToWCMFilter.getWCMSelect());
			docs.setRecCount(totalRecCount);
			return docs;
		} else {
			throw new WCMException(1100,
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label2","获取TRS连接对象失败失败！(DocsFromTRSServer.openDocs)"));	
		}
	}
	/**
	 * Static and shared by all instances; toTRSFilter fills it once and afterwards only reads
	 * copies of it.
	 */
	private static final HashSet DEFAULT_FIELDS_SET = new HashSet();
	/**
	 * Case-insensitive option names are ORed into one mask, and unknown names are ignored.
	 * Example: "MIXSORT,NOTHISTORY" gives 1|4 = 5. NOTSEGMENT and IDEOSINGLE set the same bit.
	 */
	private int getOption(String options) {
		int option = 0;
		String [] sOptions = CMyString.split(options,",");
		if(sOptions != null){
			int nLen = sOptions.length;
			for(int i = 0 ; i < nLen ; i++){
				String en = sOptions[i];
				if (en.equalsIgnoreCase("MIXSORT")) {
					option |= 1;
				}
				if (en.equalsIgnoreCase("NOTSEGMENT")) {
					option |= 2;
				}
				if (en.equalsIgnoreCase("IDEOSINGLE")) {
					option |= 2;
				}
				if (en.equalsIgnoreCase("NOTHISTORY")) {
					option |= 4;
				}
				if (en.equalsIgnoreCase("NOTPOINT")) {
					option |= 8;
				}
				if (en.equalsIgnoreCase("DOCAND")) {
					option |= 0x10;
				}
				if (en.equalsIgnoreCase("DOCOR")) {
					option |= 0x20;
				}
				if (en.equalsIgnoreCase("DOCNOT")) {
					option |= 0x30;
				}
				if (en.equalsIgnoreCase("DOCXOR")) {
					option |= 0x40;
				}
				if (en.equalsIgnoreCase("PRIORDEFCOL")) {
					option |= 0x100;
				}
				if (en.equalsIgnoreCase("SORTALWAYS")) {
					option |= 0x200;
				}
				if (en.equalsIgnoreCase("SORTWORDV1")) {
					option |= 0x400;
				}
				if (en.equalsIgnoreCase("SORTWORDV2")) {
					option |= 0x800;
				}
				if (en.equalsIgnoreCase("LIFOSPARE")) {
					option |= 0x1000;
				}
				if (en.equalsIgnoreCase("IGNOREHFW")) {
					option |= 0x2000;
				}
				if (en.equalsIgnoreCase("VIRTUALSET")) {
					option |= 0x4000;
				}		
			}
		}
		return option;
	}
	/**
	 * Builds the auto-extend mask in the same way as getOption. Example: "KAXST,KAXPT" gives 1|4 =
	 * 5, and ALLKAX alone sets the low eleven bits (0x7ff). When the split yields no array, the
	 * connection is not touched.
	 */
	private void setAutoExtend(TRSConnection trsConn, String trsExtension) throws TRSException{
		String [] sExtensions = CMyString.split(trsExtension,",");
		if(sExtensions != null){
			int iExtension = 0;
			int nLen = sExtensions.length;
			for(int i = 0 ; i < nLen ; i++) {
				String en = sExtensions[i];
				if (en.equalsIgnoreCase("KAXST")) {
					iExtension |= 1;
				}
				if (en.equalsIgnoreCase("KAXAT")) {
					iExtension |= 2;
				}
				if (en.equalsIgnoreCase("KAXPT")) {
					iExtension |= 4;
				}
				if (en.equalsIgnoreCase("KAXUF")) {
					iExtension |= 8;
				}
				if (en.equalsIgnoreCase("KAXAB")) {
					iExtension |= 0x10;
				}
				if (en.equalsIgnoreCase("KAXABF")) {
					iExtension |= 0x20;
				}
				if (en.equalsIgnoreCase("KAXRT")) {
					iExtension |= 0x40;
				}
				if (en.equalsIgnoreCase("KAXBT")) {
					iExtension |= 0x80;
				}
				if (en.equalsIgnoreCase("KAXALLBT")) {
					iExtension |= 0x200;
				}
				if (en.equalsIgnoreCase("KAXALLNT")) {
					iExtension |= 0x400;
				}
				if (en.equalsIgnoreCase("KAXECX")) {
					iExtension |= 0x8000;
				}
				if (en.equalsIgnoreCase("ALLKAX")) {
					iExtension |= 0x7ff;
				}
				if (en.equalsIgnoreCase("KAXECX")) {
					iExtension |= 0x8000;
				}
				if (en.equalsIgnoreCase("KAXCST")) {
					iExtension |= 0x4000;
				}				
			}	
			if(logger.isDebugEnabled()){
				logger.debug("iExtension:"+iExtension);
			}
			// The three empty strings leave the auto-extend settings other than the mask empty.
			trsConn.setAutoExtend("", "", "", iExtension);
		}
	}
	/**
	 * Queries through the JDBC broker driver instead of a TRS connection and builds Document
	 * objects straight from the row columns.
	 */
	public Documents openDocsByLocal(User user, TRSToWCMFilter trsToWCMFilter,int currPage, int pageSize) 
		throws WCMException
	{
		//若TRS服务未启动，则直接返回。
		KMTRSServer coreServer = KMTRSServer.getKMTRSServer();
		if(!coreServer.isStarted() && !coreServer.isStarting()) {
			return new Documents(user);
		}
		// Repeats the dispatcher's check so that direct callers without an open program get an
		// empty result and a logged error.
		if(coreServer.getOpenProgram() == null) {
			logger.error(
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label7","没有指定OPEN_TRS_SERVER_PROGRAM！")
			);
			return new Documents(user);
		}
		isValidTRSFilter(trsToWCMFilter);
		DebugTimer timer = new DebugTimer();
		Documents docs = new Documents(user);
		docs.setPageSize(pageSize);
		Connection conn = null;
		PreparedStatement preparedStatement = null;
		ResultSet rset = null;
		try {
			//打开连接
			timer.start();
			// Loading the class by name registers the broker driver with DriverManager before
			// getConnection is called.
			Class.forName("com.calbedor.jdbc.broker.BrokerDriver");
			String url = "jdbc:trs:broker:test";
			conn = DriverManager.getConnection(url);
	
			//创建TRSStatement
			preparedStatement = conn.prepareStatement("");
			// coreServer fills the statement from the filter and may return a different statement;
			// parameters 7, 12 and 13 are then set here. Example: page 2 with size 15 gives iFrom
			// 15 and iTo 29, so parameter 13 is 32.
			preparedStatement = coreServer.setPrepareStatments(trsToWCMFilter,preparedStatement);
			preparedStatement.setString(7,getTRSDocDBName());
			int curCount = (currPage - 1) * pageSize;
			int iFrom = curCount;
			int iTo = curCount + pageSize - 1;
			preparedStatement.setInt(12,iFrom);
			preparedStatement.setInt(13,iTo + 3);
			//执行查询
		    rset = preparedStatement.executeQuery();
		    // The total is read before the cursor is positioned; on zero hits docs is returned
		    // with a record count of 0 and no elements.
		    int totalRecCount = rset.getInt(-1);					    
			docs.setRecCount(totalRecCount);
		    if(totalRecCount <= 0){
		    	rset.close();
		    	preparedStatement.close();
		    	conn.close();
		    	return docs;
		    }    

		    // JDBC rows are numbered from 1, so page 2 with size 15 starts at row 16.
		    boolean pos = rset.absolute(curCount + 1);
		    // The current page is stored zero-based, while currPage arrives one-based.
		    docs.setCurrPage(currPage - 1);
		    docs.setCurrentStartIndex((currPage - 1) * pageSize);
		    int i = 0; ///记录索引
		    while( (i < pageSize) && pos){
		    	// A non-numeric id throws NumberFormatException; the catch below keeps the
		    	// documents already added.
		    	int id = Integer.parseInt(rset.getString(trsToWCMFilter.getIDFieldName()));
		    	Document doc = new Document();
		    	doc.setId(id);
		    	//获取设置的字段
		    	for(Enumeration enVal = trsToWCMFilter.getTRSFields();enVal.hasMoreElements();){
		    		String sTrsField = (String)enVal.nextElement();
		    		String sWcmField = trsToWCMFilter.getWCMField(sTrsField);
		    		doc.setPropertyWithString(sWcmField, rset.getString(sTrsField));		    		
		    	}
		    	docs.addElement(doc);
		    	pos = rset.next();
		    	i++;
		    }

			// The finally block closes these again; exceptions from those second closes are
			// swallowed.
			rset.close();			
			preparedStatement.close();			
			conn.close();
			timer.stop();
			if(logger.isDebugEnabled()){
				logger.debug(
				I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label6","获取数据所用时间为：") 
				+ timer.getTime() +
				I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label5","毫秒")
				);
			}
		}catch(Exception ex){
			// Failures are logged together with the filter, and docs is still returned with
			// whatever rows were read.
			logger.error("Fail to Get Data From TRSServer!\n" + trsToWCMFilter,ex);
		}finally{
			try { if(rset != null) rset.close(); } catch(Exception e) {}
			try { if(preparedStatement != null) preparedStatement.close(); } catch(Exception e) {}
			try { if(conn != null) conn.close(); } catch(Exception e) {}
		}
		return docs;		
	}
	/**
	 * 判断所设置的查询条件是否合法。
	 * @param trsToWCMFilter 过滤条件
	 * @throws WCMException 可能的异常信息。
	 */
	private static void isValidTRSFilter(TRSToWCMFilter trsToWCMFilter) throws WCMException {
		//判断默认编号字段是否存在		
		if(trsToWCMFilter.getIDFieldName().length() <= 0) {
			// Only an empty name is rejected here; a null name would fail earlier with a
			// NullPointerException from length().
			throw new WCMException(10,
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label8","没有指定ID字段！DocsFromTRSServer.isValidTRSFilter"));
		}	
		if(trsToWCMFilter.getTRSFrom().length() <= 0) {
			throw new WCMException(10,
					I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label9","没有指定查询的数据表！DocsFromTRSServer.isValidTRSFilter"));
		}
		
	}
	/**
	 * Manual run: builds a filter by hand, queries page 1 of 15 through the broker path, and
	 * prints the result.
	 */
	public static void main(String[] args) {
		try{
			//测试。 
			DocsFromTRSServer docsFromTRSServer = (DocsFromTRSServer)DreamFactory.createObjectById("DocsFromTRSServer");
			//设置Filter。
			TRSToWCMFilter docFilter = new TRSToWCMFilter();
			//主键字段名称
			docFilter.setIDFieldName(getTRSDocIdDBName());
			String trsSelect = "docid,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,dockeywords,docsource,docreltime,docpuburl ";
			String wcmSelect = "docid2,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,dockeywords,docsource,docreltime,docpuburl ";
			docFilter.setTRSFrom(getTRSDocDBName());
			docFilter.setSelect(trsSelect,wcmSelect);
			docFilter.setTRSWhere(
				I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label10","SiteId=2 and DocContent='中国' and CRTime='2006-04-13' to '2006-04-21' and CrUser=('张三', '李四') ")
			);
			docFilter.setTRSOrder("-"+getTRSDocIdDBName());
	
			//当前页。
			int curPage = 1;
			//每页的记录数。
			int pageSize = 15;
			Documents docs = docsFromTRSServer.openDocsByLocal(
				User.getSystem(), docFilter, curPage, pageSize
			);
			System.out.println(I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label11","输出构造的文档结果！共找到：")+docs.getRecCount()+I18NMessage.get(DocsFromTRSServer.class,"DocsFromTRSServer.label12","条记录！"));
			int docSize = docs.size();
			int docSizeTmp = Math.min(docSize,curPage*pageSize);
			// Prints from index (curPage-1)*pageSize up to the smaller of size and
			// curPage*pageSize; with page 1 and 10 documents it prints indexes 0..9, numbered
			// 1..10.
			for(int i = (curPage-1)*pageSize ; i < docSizeTmp ; i ++){
				Document doc = (Document)docs.getAt(i);
				if(doc != null) {
					System.out.println((i+1)+"、"+doc);
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Shuts the TRS integration down even when the query fails.
			KMTRSServer.shutdownWCMForTRS();
		}				
	}
	//根据前台的查询参数获取TRSWhere子句。
	public static String getTRSWhere(HttpServletRequest request)
		throws Exception
	{
		// SiteId is required; a missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		int siteId = Integer.parseInt(request.getParameter("SiteId"));
		StringBuffer trsWhere = new StringBuffer(1000);
		trsWhere.append("SiteId=");
		trsWhere.append(siteId);
		///按正文查询参数
		String sContentValue = CMyString.showNull(request.getParameter("ContentValue")).trim();
		String sContentKey = CMyString.showNull(request.getParameter("ContentKey"), "DocTitle,DocKeyWords,DocContent");
		if(sContentValue.length() > 0){
			//将sContentValue里面的内容拆分成数组，获取要查询的数组
			String [] sCnts = CMyString.split(CMyString.getStr(sContentValue,false),"");
			//将sContentKey里面的内容用逗号(,)拆分成数组
			String [] sCntKeys = CMyString.split(sContentKey,",");
			int nLen = sCntKeys.length;
			// Each key adds " and KEY=('v1','v2')". Keys are reduced to letters, digits and
			// underscores, and quotes are removed from the values. Example: ContentKey "DocTitle"
			// with values a and b gives " and DocTitle=('a','b')".
			for(int i = 0 ; i < nLen ; i ++){
				trsWhere.append(" and ");
				trsWhere.append(toFieldName(sCntKeys[i]));
				trsWhere.append("=(");
				int nCntLen = sCnts.length;
				for(int j = 0 ; j < nCntLen ; j ++){
					if(j>0){
						trsWhere.append(',');
					}
					trsWhere.append('\'');
					trsWhere.append(CMyString.replaceStr(sCnts[j], "'", ""));
					trsWhere.append('\'');
				}
				trsWhere.append(")");
			}
			
		}
		String sUserValue = CMyString.showNull(request.getParameter("UserValue")).trim();
		// CrUser is the default user field when UserKey is absent.
		String sUserKey = CMyString.showNull(request.getParameter("UserKey"), "CrUser");
		if(sUserValue.length() > 0){
			String [] sUsers = CMyString.split(CMyString.getStr(sUserValue,false),"");
			String [] sUserKeys = CMyString.split(sUserKey,",");
			int nLen = sUserKeys.length;
			for(int i = 0 ; i < nLen ; i ++){
				trsWhere.append(" and ");
				trsWhere.append(toFieldName(sUserKeys[i]));
				trsWhere.append("=(");
				int nCntLen = sUsers.length;
				for(int j = 0 ; j < nCntLen ; j ++){
					if(j>0){
						trsWhere.append(',');
					}
					trsWhere.append('\'');
					trsWhere.append(CMyString.replaceStr(sUsers[j], "'", ""));
					trsWhere.append('\'');
				}
				trsWhere.append(")");
			}
		}
		
		///增加来源作为查询条件
		int iDocSource = Integer.parseInt(CMyString.showNull(request.getParameter("DocSource"), "0"));
		if(iDocSource > 0){
			trsWhere.append(" and DocSource=");
			trsWhere.append(iDocSource);
		}
		// The start date comes from dateAdd(3, -7) on the current time, the end date is today, and
		// both are formatted as yyyy-MM-dd.
		String sStartTime = CMyDateTime.now().dateAdd(3, -7).toString("yyyy-MM-dd");
		String sEndTime = CMyDateTime.now().toString("yyyy-MM-dd");
		///增加查询时间:条件
		int iSearchTime = Integer.parseInt(CMyString.showNull(request.getParameter("SearchTime"), "0"));
		// Any positive SearchTime adds the same fixed range; the value itself only switches the
		// condition on.
		if(iSearchTime > 0){
			//相对时间
			trsWhere.append(" and DocRelTime='");
			trsWhere.append(sStartTime);
			trsWhere.append("' to '");
			trsWhere.append(sEndTime);
			trsWhere.append('\'');
		}			
		return trsWhere.toString();
	}
	/**
	 * get the m_ClassInfos
	 *
	 * @return the m_ClassInfos
	 */
	public List getClassInfos()
	{
		// Returns the list itself, not a copy, so changes made by the caller affect this instance.
		return m_ClassInfos;
	}
	
	/**
	 * Joins each non-null entry as value and count into one flat list. Example: ("News", 12) and
	 * ("Sports", 3) give "News,12,Sports,3"; an empty list gives "".
	 */
	public String getClassInfoAsString(){
		String sClassInfo = "";
		for(int i = 0; i < m_ClassInfos.size() ; i ++){
			ClassInfo cInfo = (ClassInfo)m_ClassInfos.get(i);
			if(cInfo != null){
				sClassInfo += (cInfo.getValue()+","+cInfo.getRecordNum()+",");
			}
		}
		if(sClassInfo.length() > 0){
			// Drops the trailing comma left by the last pair.
			sClassInfo = sClassInfo.substring(0,sClassInfo.length() - 1);
		}
		return sClassInfo;
	}
	/**
	 * Milliseconds spent in the most recent executeSelect of openDocs or openViewDocs on this
	 * instance; it stays 0 until one runs, and openDocsByLocal never sets it.
	 */
	public long getSearchTime()
	{
		return m_SearchTime;
	}
	
	public String getClassField() {
		return m_sClassField;
	}
	public void setClassField(String field){
		m_sClassField = field;
	}
	
	private static String toFieldName(String _sKey) {
		// Removes every character that is not an ASCII letter, digit or underscore, so "Doc
		// Title;" becomes "DocTitle". A null key throws.
		return _sKey.replaceAll("[^A-Za-z0-9_]", "");
	}

	/**
	 * 去掉表名称
	 * @param limitCln 原字符串
	 * @param prefix 要去掉的表名称前缀
	 * @return 去掉前缀后的字符串
	 */
	private static String truncateTablePrefixIfExist(String limitCln,String prefix){
		// Removes every occurrence of the prefix, ignoring case, and keeps the original case of
		// everything else. Example: "WCMDocument.A=1 and wcmdocument.B=2" with "WCMDocument."
		// gives "A=1 and B=2".
		if(CMyString.isEmpty(limitCln) || CMyString.isEmpty(prefix)) {
			return limitCln;
		}
		//不区分大小写
		prefix = prefix.toUpperCase();
		// Matching uses the upper-cased copies, while output is copied from origChars, so the text
		// keeps its original case.
		char [] cls = limitCln.toUpperCase().toCharArray();
		int nlen = cls.length;
		char [] chars = prefix.toCharArray();
		int nCorrLength = chars.length;
		char [] origChars = limitCln.toCharArray();
		StringBuffer sb = new StringBuffer(nlen);
		boolean bPre = false;
		int i = 0;
		while(i < nlen) {
			bPre = false;
			if(cls[i] == chars[0]) {
				int j = 1;
				for(; j < nCorrLength ; j ++) {
					if(i+j < nlen) {
						if(cls[i+j] == chars[j]) {
							continue;
						}
					}
					// Setting j to -1 marks a mismatch, or a prefix that would run past the end of
					// the text.
					j = -1;
					break;
				}
				if(j == nCorrLength) { //完全匹配，判断为前缀
					bPre = true;
				}
			}
			if(bPre){ ///如果去掉前缀
				i += nCorrLength;
				continue;
			}
			int nLast = 0;
			// When fewer than prefix-length characters follow i, no later position can hold a full
			// prefix, so the whole rest is copied at once; otherwise one character is copied and
			// scanning goes on.
			if(i + nCorrLength >= nlen){ //剩余内容不足以包含前缀，全部加入返回串
				nLast = nlen - 1;
			}else{
				nLast = i;
			}
			while(i <= nLast){
				sb.append(origChars[i]);
				i++;
			}
		}
		return sb.toString();
	}
	
}
