/*
 * Translates WCM document queries (SQL-style select, where and order strings plus search values)
 * into TRS full-text search filters, runs them on a pooled connection from KMTRSServer, and
 * returns one page of documents. openDocs(User, WCMFilter, ...) converts the filter through
 * toTRSFilter and then chooses a path. When the server has an open program it uses
 * openDocsByLocal, which reads through a JDBC broker driver. Otherwise it uses openDocs(User,
 * TRSToWCMFilter, ...), which reads only IDs from TRS and loads the documents by ID. openViewDocs
 * reads list fields straight into ViewDocuments, and static helpers escape HTML, colour hit words
 * in summaries and build TRS where clauses from request parameters. The TRS database and ID field
 * names are static, loaded lazily from ConfigServer and shared by all instances, while
 * m_SearchTime holds the time of this instance's last TRS select.
 */
package com.calbedor.components.wcm.content.trsserver;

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

public class DocsFromTRSServer {
  private static Logger logger = Logger.getLogger(DocsFromTRSServer.class);

  /**
   * Holds ClassInfo entries; getClassInfoAsString casts each element to ClassInfo and skips null
   * elements.
   */
  private List m_ClassInfos = new ArrayList();
  /**
   * Milliseconds spent in the last executeSelect of openDocs or openViewDocs; each such call
   * overwrites it, and openDocsByLocal does not touch it.
   */
  private long m_SearchTime;
  /**
   * Defaults to DocChannel and is only read or replaced through getClassField and setClassField.
   */
  private String m_sClassField = "DocChannel";

  /**
   * Shared by every instance; null means the next getTRSDocDBName call reloads it from
   * configuration.
   */
  private static String m_sTRSDocDBName = null;

  /**
   * Shared by every instance; toTRSFilter reads it directly when rewriting DOCID in the order
   * clause, so it must have been loaded by getTRSDocIdDBName first.
   */
  private static String m_sTRSDocIdDBName = null;

  /**
   * Overrides the configured name for all instances; passing null makes the next getter call read
   * the configuration again.
   */
  public static void setTRSDocDBName(String _sTRSDBName) {
    m_sTRSDocDBName = _sTRSDBName;
  }

  public static String getTRSDocDBName() {
    // On first use reads TRS_DOC_DB from the config server, falls back to WCMDocument when the
    // property is absent, and caches the result in the static field.
    if (m_sTRSDocDBName == null) {
      ConfigServer configServer = ConfigServer.getServer();
      m_sTRSDocDBName = CMyString.showNull(configServer
          .getInitProperty("TRS_DOC_DB"), "WCMDocument");
    }
    return m_sTRSDocDBName;
  }

  // TRS库中DOCID字段的名称，未设置时取配置项TRS_DOC_ID_DB
  public static void setTRSDocIdDBName(String _sTRSIDDBName) {
  	m_sTRSDocIdDBName = _sTRSIDDBName;
  }

  public static String getTRSDocIdDBName() {
		// Same lazy pattern as getTRSDocDBName, reading TRS_DOC_ID_DB and falling back to DOCID2.
		if (m_sTRSDocIdDBName == null) {
			ConfigServer configServer = ConfigServer.getServer();
			m_sTRSDocIdDBName = CMyString
					.showNull(
							configServer.getInitProperty("TRS_DOC_ID_DB"),
							"DOCID2");
		}
		return m_sTRSDocIdDBName;
	}


	// 过滤掉内部连续的空格
	private static String filterBlank(String sInput) {
		// blankFlag is true right after a space has been copied, and further spaces are dropped
		// until a non-space arrives, so "a   b" becomes "a b". Leading and trailing runs keep one
		// space, only the ASCII space counts as blank, and null or empty input is returned
		// unchanged.
		boolean blankFlag = false;
		if (sInput == null || sInput.length() == 0) {
			return sInput;
		}
		int len = sInput.length();
		StringBuffer buf = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char c = sInput.charAt(i);
			if (blankFlag) {
				if (c != ' ') {
					buf.append(c);
					blankFlag = false;
				}
			} else {
				buf.append(c);
				if (c == ' ') {
					blankFlag = true;
				}
			}
		}
		return buf.toString();
	}

  /**
   * Escapes text for an HTML attribute value: less-than, greater-than and double quote become
   * entities, and a single quote passes through. Null or empty input gives "".
   */
  public static String filterForHTMLValue(String _sContent) {
    if (_sContent == null) {
      return "";
    }

    char[] srcBuff = _sContent.toCharArray();
    int nLen = srcBuff.length;
    if (nLen == 0)
      return "";

    StringBuffer retBuff = new StringBuffer((int) (nLen * 1.8));
    char cTemp = ' ';

    for (int i = 0; i < nLen; i++) {
      cTemp = srcBuff[i];
      switch (cTemp) {
      // An ampersand directly followed by # is kept as is, so numeric character references such as
      // &#65; survive. Any other ampersand, including one at the very end, becomes &amp;.
      case '&':
        if (i + 1 < nLen) {
          cTemp = srcBuff[i + 1];
          if (cTemp == '#') {
            retBuff.append("&");
          } else {
            retBuff.append("&amp;");
          }
        } else {
          retBuff.append("&amp;");
        }
        break;

      case '<':
        retBuff.append("&lt;");
        break;

      case '>':
        retBuff.append("&gt;");
        break;

      case '"':
        retBuff.append("&quot;");
        break;

      default:
        retBuff.append(cTemp);
      }
    }
    return retBuff.toString();
  }

	/**
	 * 获取正文摘要，命中词用指定颜色标出<br>
	 */
	public static String getBodyCablet(String strColName, TRSResultSet _trsRs,
			String _sColorValue) {
		// The summary is requested with sHitFlag as the hit marker, and the loop below looks for
		// the resulting "<font color=__TRSHIT__>" opening tag and its "</font>" closer to recolour
		// each hit.
		String sHitFlag = "__TRSHIT__";
		String sHitHTMLFlag = "<font color=" + sHitFlag + ">";
		int nHitHTMLFlagLen = sHitHTMLFlag.length();
		String sHitHTMLEndFlag = "</font>";
		int nHitHTMLEndFlagLen = sHitHTMLEndFlag.length();

		// 改变颜色
		String sHitStartHTML = "<font color='" + _sColorValue + "'>";
		// Cut size in characters passed to the TRS summary call; the result buffer is sized at 1.5
		// times this.
		int nSize = 200;
		String sTemp =  "";
		try {
			int nResult = (int) (nSize * 1.5);
			StringBuffer sbResult = new StringBuffer(nResult);
			String sContent = filterBlank(_trsRs.getSummaryStringWithCutsize(strColName, nSize, sHitFlag));
			int nContentLen = sContent.length();
			// Content no longer than the marker tag cannot hold a hit, so it is returned without
			// HTML escaping.
			if (nContentLen <= nHitHTMLFlagLen) {
				return sContent;
			}

			int nStartPose = 0, nEndPose = 0;
			// Text between hits is escaped with filterForHTMLValue, the marker tag is swapped for
			// sHitStartHTML, and the hit text with its closing tag is copied raw. For example,
			// with colour red, "ab<font color=__TRSHIT__>X</font>c" yields "ab", then "<font
			// color='red'>X</font>", then "c".
			while (nEndPose < nContentLen - 1 && nStartPose < nContentLen - 1) {
				nEndPose = sContent.indexOf(sHitHTMLFlag, nStartPose);
				if (nEndPose < 0) {
					nEndPose = nContentLen;
				}
				sTemp = sContent.substring(nStartPose, nEndPose);
				sTemp = filterForHTMLValue(sTemp);
				sbResult.append(sTemp);

				if (nEndPose >= nContentLen) {
					break;
				}
				nStartPose = nEndPose + nHitHTMLFlagLen;

				// If a hit has no closing tag, everything from the hit to the end is copied raw
				// and the next indexOf ends the loop.
				nEndPose = sContent.indexOf(sHitHTMLEndFlag, nStartPose);
				if (nEndPose < 0) {
					nEndPose = nContentLen;
				} else {
					nEndPose += nHitHTMLEndFlagLen;
				}

				sbResult.append(sHitStartHTML);
				sTemp = sContent.substring(nStartPose, nEndPose);
				sbResult.append(sTemp);
			}

			return sbResult.toString();
		} catch (Exception ex) {
			logger.warn("Excpetion info: ", ex);
		}
		return "";
	}

	/**
	 * <b>从KMTRSServer中根据参数查询过滤的文档</b> <br>
	 */
	public Documents openDocs(User _currUser, WCMFilter _filter,
			int _nCurrPage, int _nPageSize) throws WCMException {
		// If the TRS server is neither started nor starting, this returns an empty Documents for
		// the user before the filter is converted.
		KMTRSServer currServer = KMTRSServer.getKMTRSServer();
		if ((!currServer.isStarted()) && (!currServer.isStarting())) {
			return new Documents(_currUser);
		}
		TRSToWCMFilter trsFilter = toTRSFilter(_filter);
		if (trsFilter == null) return new Documents(null);

		// A configured open program selects the JDBC broker path; without one the TRS API path
		// reads IDs and loads documents from the database.
		if(currServer.getOpenProgram() != null){
		  return openDocsByLocal(_currUser,trsFilter,_nCurrPage,_nPageSize);
		}
    return openDocs(_currUser, trsFilter, _nCurrPage, _nPageSize);
	}

    /**
     * Default TRS select fields shared by all instances and filled on the first toTRSFilter call;
     * DOCID is left out because it is mapped separately.
     */
    private static final HashSet DEFAULT_FIELDS_SET = new HashSet();
    
  /**
   * <b>将WCM的过滤器转换成TRS的过滤器</b> <br>
   */
  public TRSToWCMFilter toTRSFilter(WCMFilter _filter) throws WCMException {
    // Builds the TRS filter in three parts: the select mapping, the where clause and the order
    // clause. The ID field and database name come from the static configured names.
    TRSToWCMFilter trsFilter = new TRSToWCMFilter();
    trsFilter.setIDFieldName(getTRSDocIdDBName());
    trsFilter.setTRSFrom(getTRSDocDBName());
  
    if(DEFAULT_FIELDS_SET.isEmpty()){
      // DOCID不在其中，下面单独设置
      String[] fields = new String[]{"DOCTITLE", "DOCCHANNEL", "DOCCONTENT", "DOCAUTHOR", "CRTIME", "CRUSER", "DOCSTATUS", "DOCTYPE"};
      DEFAULT_FIELDS_SET.addAll(Arrays.asList(fields));
    }
    
    // 用来存储选择的字段
    HashSet fields = new HashSet(DEFAULT_FIELDS_SET);
    // 获取SQL查询语句中的SELECT字段
    String sSQLSelectFields = _filter.getSelect();
    // Requested SQL fields are upper-cased, split on commas and stripped of the WCMDocument.
    // prefix before they join the defaults; the set ignores duplicates.
    if (!CMyString.isEmpty(sSQLSelectFields)) {
      sSQLSelectFields = sSQLSelectFields.toUpperCase();
      String[] pSQLSelectFields = CMyString.split(sSQLSelectFields, ",");
      int len = pSQLSelectFields.length;
      
      for (int i=0; i<len; i++) {
          String field = pSQLSelectFields[i];
         
        // 去掉select字段中的表名前缀
        field = truncateTablePrefixIfExist(field,"WCMDocument.");
        
        if(!fields.contains(field)) {
            fields.add(field);
        }
      }
    }
    
    // DOCID对应TRS中的DOCID2字段
    fields.remove("DOCID");
    // DOCID has just been removed from the set, so it is mapped to the TRS ID column only once,
    // here, rather than to itself.
    trsFilter.setSelect("DOCID", "DOCID2");
    
    // Every other field maps to the same name on both sides; HashSet iteration order is
    // unspecified, so the select order is too.
    Iterator itr = fields.iterator();
    while(itr.hasNext()) {
    	String field = (String)itr.next();
        trsFilter.setSelect(field, field);
    }
    fields.clear();
    
    String sSQLWhere = _filter.getWhere();
    String sTRSWhere = null;
    // The SQL text is rewritten into TRS syntax by plain text replacement: table prefixes are
    // stripped, % wildcards dropped, DOCID renamed, " like " and " in " turned into "=", and the
    // CLOB match unwrapped. For example, "WCMDocument.DocTitle like ?" becomes "DocTitle=?".
    if ((sSQLWhere != null) && (sSQLWhere = sSQLWhere.trim()).length() > 0) {
      // 去掉表名前缀
      sTRSWhere = truncateTablePrefixIfExist(sSQLWhere, "WCMChnlDoc.");
      sTRSWhere = truncateTablePrefixIfExist(sTRSWhere, "WCMDocument.");

      // 去掉SQL匹配查询中的通配符
      sTRSWhere = CMyString.replaceStr(sTRSWhere, "%", "");
      sTRSWhere = CMyString.replaceStr(sTRSWhere, "DOCID", "DOCID2");
      // TRS不支持like和in，使用=代替
      sTRSWhere = CMyString.replaceStr(sTRSWhere, " like ", "=");
      sTRSWhere = CMyString.replaceStr(sTRSWhere, " in ", "=");

      // 将Oracle的CLOB匹配 dbms_lob.instr(字段, ?, 1, 1)>0 转换为 字段=?
      sTRSWhere = convertClobSearch(sTRSWhere);

      // 将语句中的?替换成对应的查询参数值
      List values = _filter.getSearchValues();
      // Each ? is replaced in order by the next search value, wrapped in single quotes and
      // stripped of embedded single quotes. For example, "DOCID2=? and CRUSER=?" with values [5,
      // "O'Neil"] becomes "DOCID2='5' and CRUSER='ONeil'". A ? inside a literal is replaced too,
      // and more ? than values makes List.get throw IndexOutOfBoundsException.
      if (values != null && !values.isEmpty()) {
    	  StringBuffer buff = new StringBuffer(sTRSWhere.length() + 256);
    	  char[] chars = sTRSWhere.toCharArray();
    	  int index = 0;
    	  for (int i = 0, len = chars.length; i < len; i++) {
    		  char ch = chars[i];
    		  if (ch == '?') {
    			  buff.append('\'').append(CMyString.replaceStr(String.valueOf(values.get(index++)), "'", "")).append('\'');
    		  } else {
    			  buff.append(ch);
    		  }
    	  }
    	  sTRSWhere = buff.toString();
    	  buff.setLength(0);
      }
    }
    // Stays null when the WCM filter has no where clause.
    trsFilter.setTRSWhere(sTRSWhere);

    // 构造TRS排序部分.
    String sSQLOrder = _filter.getOrder();
    String sTRSOrder = null;
    // Each comma-separated term is upper-cased and split at its first space. The direction is +
    // only when the rest is exactly ASC and - otherwise, including when no direction is given. So
    // "CRTIME asc,DOCORDERPRI" gives "+CRTIME,-DOCORDERPRI", and an empty order gives "-CRTIME".
    if (sSQLOrder != null && (sSQLOrder = sSQLOrder.trim()).length() >0) {
    	sSQLOrder = CMyString.replaceStr(sSQLOrder, "DOCID", "DOCID2");
        sSQLOrder = truncateTablePrefixIfExist(sSQLOrder, "WCMChnlDoc.");
        sSQLOrder = truncateTablePrefixIfExist(sSQLOrder, "WCMDocument.");

        StringBuffer buff = new StringBuffer(64);
    	String[] pSQLOrder = CMyString.split(sSQLOrder, ",");
    	int len = pSQLOrder.length;
    	for (int i = 0; i<len; i++) {
    		String temp = pSQLOrder[i].toUpperCase().trim();
    		int nSpaceCharIndex = temp.indexOf(' ');
    		// 默认降序
    		char chDirection = '-';
    		String sOrderField = null;
    		if (nSpaceCharIndex != -1) {
    			sOrderField = temp.substring(0, nSpaceCharIndex);
    			if (("ASC").equals(temp.substring(nSpaceCharIndex).trim())) {
    				chDirection = '+';
    			}
    		} else {
    			sOrderField = temp;
    		}
    		
            // Uses the static field directly; it is loaded at this point because getTRSDocIdDBName
            // ran at the start of this method.
            if("DOCID".equals(sOrderField)) {
                sOrderField = m_sTRSDocIdDBName;
            }
    		
    		if(i > 0) buff.append(',');
    		buff.append(chDirection).append(sOrderField);
    	}
    	sTRSOrder = buff.toString();
    	buff.setLength(0); // 重置长度
    } else {
      sTRSOrder = "-CRTIME";
    }
    trsFilter.setTRSOrder(sTRSOrder);
    
    if(logger.isDebugEnabled()){
    	logger.debug(trsFilter);
    }
    return trsFilter;
  }
  
  /**
   * Turns "dbms_lob.instr(FIELD, ?, 1, 1)>0" into "FIELD=?". For example, "a=1 and
   * dbms_lob.instr(DOCCONTENT, ?, 1, 1)>0" becomes "a=1 and DOCCONTENT=?". Only the first
   * occurrence is rewritten, only when it does not start the string, and the end marker is
   * searched from the start of the text.
   */
  private static String convertClobSearch(String _sWhere) {
    String sClobSearchStart = "dbms_lob.instr(";
    int nClobSearchStart = sClobSearchStart.length();

    String sClobSearchEnd = ", 1, 1)>0";
    int nClobSearchEnd = sClobSearchEnd.length();

    int nPos = _sWhere.indexOf(sClobSearchStart);

    if (nPos > 0) {
      int nFieldNameEndPos = _sWhere.indexOf(',', nPos);
      int nEndPos = _sWhere.indexOf(sClobSearchEnd);
      _sWhere = _sWhere.substring(0, nPos) + _sWhere.substring(
          nPos + nClobSearchStart, nFieldNameEndPos) + "=?"
          + _sWhere.substring(nEndPos + nClobSearchEnd);
    }
    return _sWhere;
  }
  
  /**
   * Follows the same connect, select and release steps as openDocs(User, TRSToWCMFilter, ...), but
   * reads a fixed list of list fields and fills ViewDocuments through a CPager for the requested
   * page. Zero hits return ViewDocuments(null); on an exception the error is logged and the
   * possibly partly filled viewDocuments is returned.
   */
  public Object openViewDocs(User _currUser, TRSToWCMFilter _filter, int _nCurrPage, int _nPageSize) throws WCMException{
      KMTRSServer currServer = KMTRSServer.getKMTRSServer();
      if ((!currServer.isStarted()) && (!currServer.isStarting())) {
          return new ViewDocuments(_currUser);
      }
      isValidTRSFilter(_filter);

      DebugTimer aTimer = new DebugTimer();
      KMTRSServer konaServlet = currServer;

      TRSConnection trsConn = konaServlet.getConnection();
      TRSConnection.setCharset(3, false);
      // A missing or closed pooled connection is reported as WCMException 1100 before any query
      // runs.
      if ((trsConn == null) || (trsConn.isClosed())) {
        throw new WCMException(
            1100,
            I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label2","获取TRS连接对象失败失败！(DocsFromTRSServer.openDocs)"));
      }
      aTimer.stop();
      int nRecCount = 0;
      TRSResultSet trsRs = null;
      ViewDocuments viewDocuments = new ViewDocuments(_currUser);
      try {
        // 执行查询
        aTimer.start();
        // 取出Extension参数
        String sExtension = _filter.getExtension();
        // 设置自动扩展方式
        setAutoExtend(trsConn, sExtension);
        // 取出Option参数
        String sOption = _filter.getOption();
        // 设置选项
        int Option = getOption(sOption);
        // Runs the search with the filter's database, where, order and default columns, and the
        // option bitmask from getOption.
        trsRs = trsConn.executeSelect(_filter.getTRSFrom(), _filter
                .getTRSWhere(), _filter.getTRSOrder(), "", _filter
                .getDefaultCols(), Option, 115, false);
        aTimer.stop();
        m_SearchTime = aTimer.getTime();
        if (logger.isDebugEnabled()) {
          logger.debug(I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label3","查询TRS库[") + _filter.getTRSFrom() + "]["
              + _filter.getTRSWhere() + "][" + _filter.getTRSOrder()
              + I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label4","]所用时间为：") + aTimer.getTime() + I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label5","毫秒"));
        }
        // Buffers one page of records at a time.
        trsRs.setBufferSize(_nPageSize, _nPageSize);
        // 列表中需要读取的字段
        String selectFields = "docid2,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,docsourcename,recid,docorderpri,modal";
        trsRs.setReadOptions(115,
            selectFields, null);
        trsRs.setCutSize(0, true);
        // The early return below still passes through finally, so the result set is closed and the
        // connection freed.
        nRecCount = (int) trsRs.getRecordCount();
        if (nRecCount <= 0) {
          return new ViewDocuments(null);
        }

        // The pager gets the total hit count and the requested page, and
        // openTRSServerViewDocuments uses it to pick which records to read.
        CPager currPager = new CPager(_nPageSize);
        currPager.setItemCount(nRecCount);
        // 设置当前页
        currPager.setCurrentPageIndex(_nCurrPage);

        aTimer.start();
        viewDocuments.openTRSServerViewDocuments(trsRs, _filter, currPager);
        aTimer.stop();
        if (logger.isDebugEnabled()) {
          logger.debug(I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label6","获取数据所用时间为：") + aTimer.getTime()
              + I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label5","毫秒"));
        }
      } catch (Exception ex) {
        logger.error("query docs from trsserver failed.", ex);
      } finally {
        // Runs on every path, including the early return and exceptions, so the pooled connection
        // is always handed back to KMTRSServer.
        if (trsRs != null) {
          trsRs.close();
        }
        if (trsConn != null) {
          konaServlet.freeConnection(trsConn);
        }
      }
      return viewDocuments;
  }

	/**
	 * TRS supplies only the IDs of the requested page, and the full documents are then loaded from
	 * the WCM database by Documents.findByIds after the TRS connection has been released.
	 */
	public Documents openDocs(User _currUser, TRSToWCMFilter _filter,
			int _nCurrPage, int _nPageSize) throws WCMException {
		KMTRSServer currServer = KMTRSServer.getKMTRSServer();
		if (!(currServer.isStarted()) && (!currServer.isStarting())) {
			return new Documents(_currUser);
		}
		isValidTRSFilter(_filter);

		DebugTimer aTimer = new DebugTimer();
		KMTRSServer konaServlet = currServer;

		TRSConnection trsConn = konaServlet.getConnection();
		TRSConnection.setCharset(3, false);
		if ((trsConn == null) || (trsConn.isClosed())) {
			throw new WCMException(
					1100,
					I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label2", "获取TRS连接对象失败失败！(DocsFromTRSServer.openDocs)"));
		}
		aTimer.stop();
		int nRecCount = 0;
		StringBuffer sbIds = new StringBuffer();
		TRSResultSet trsRs = null;
		try {
			// 执行查询
			aTimer.start();
			// 取出Extension参数
			String sExtension = _filter.getExtension();
			// 设置自动扩展方式
			setAutoExtend(trsConn, sExtension);
			// 取出Option参数
			String sOption = _filter.getOption();
			// 设置选项
			int Option = getOption(sOption);
			trsRs = trsConn.executeSelect(_filter.getTRSFrom(), _filter
					.getTRSWhere(), _filter.getTRSOrder(), "", _filter
					.getDefaultCols(), Option, 115,
					false);
			aTimer.stop();
			m_SearchTime = aTimer.getTime();
			if (logger.isDebugEnabled()) {
				logger
						.debug(I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label3", "查询TRS库[") + _filter.getTRSFrom() + "]["
								+ _filter.getTRSWhere() + "]["
								+ _filter.getTRSOrder() + I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label4", "]所用时间为：")
								+ aTimer.getTime() + I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label5", "毫秒"));
			}
			// 只读取ID字段，文档再从数据库中获取
			trsRs.setBufferSize(_nPageSize, _nPageSize);
			// Only the ID column is read, which keeps TRS transfer small because the document
			// fields come from the database.
			trsRs.setReadOptions(115, _filter.getIDFieldName(), null);
			trsRs.setCutSize(0, true);

			nRecCount = (int) trsRs.getRecordCount();
			if (nRecCount <= 0) {
				return new Documents(null);
			}

			// Pages are 1-based; page 3 with size 15 gives start 30 and reads records 30 to 44
			// with moveTo. Reading stops early when moveTo returns false past the last hit.
			int nStartIndex = (_nCurrPage - 1) * _nPageSize;
			int nCount = 0;
			int nDocId;
			while ((nCount < _nPageSize) && trsRs.moveTo(0, nStartIndex + nCount)) {
				nDocId = trsRs.getInt(_filter.getIDFieldName());
				sbIds.append(nDocId);
				sbIds.append(",");
				nCount++;
			}
			aTimer.stop();
			if (logger.isDebugEnabled()) {
				logger
						.debug(I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label6", "获取数据所用时间为：") + aTimer.getTime()
								+ I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label5", "毫秒"));
			}
			// Drops the trailing comma, so "12,7,9," becomes "12,7,9". If no ID was read,
			// setLength(-1) throws, which the catch below swallows, leaving sbIds empty.
			sbIds.setLength(sbIds.length() - 1);
		} catch (Exception ex) {
			// Exceptions are printed and not rethrown, so the method goes on with whatever IDs
			// were collected.
			ex.printStackTrace();
		} finally {
			if (trsRs != null) {
				trsRs.close();
			}
			if (trsConn != null) {
				konaServlet.freeConnection(trsConn);
			}
		}
		// The page size, buffer size and record count are all set to the TRS total hit count, not
		// to the number of IDs loaded for this page.
		Documents documents = Documents.findByIds(null, sbIds.toString());
		documents.setPageSize(nRecCount);
		documents.setMaxBufferSize(nRecCount);
        documents.setSelect(_filter.getWCMSelect());
        documents.setRecCount(nRecCount);
		return documents;
	}

  /**
   * 将逗号分隔的选项名转换成检索选项
   * 
   * @param sOption
   * @return int
   */
  private int getOption(String sOption) {
    // Each recognised name, compared case-insensitively, ORs a bit into the mask, and unknown
    // names are ignored. For example, "MIXSORT,docor" gives 1|0x20 = 33. NOTSEGMENT and IDEOSINGLE
    // set the same bit, and DOCNOT's 0x30 covers both the DOCAND and DOCOR bits.
    int iOption = 0;
    String sOptionParts[] = CMyString.split(sOption, ",");
    // 取出Option参数
    if (sOptionParts != null) {
      for (int i = 0; i < sOptionParts.length; i++) {
        String aOptionPart = sOptionParts[i];
        if (aOptionPart.equalsIgnoreCase("MIXSORT")) {
          iOption = iOption | 1;
        }
        if (aOptionPart.equalsIgnoreCase("NOTSEGMENT")) {
          iOption = iOption | 2;
        }
        if (aOptionPart.equalsIgnoreCase("IDEOSINGLE")) {
          iOption = iOption | 2;
        }
        if (aOptionPart.equalsIgnoreCase("NOTHISTORY")) {
          iOption = iOption | 4;
        }
        if (aOptionPart.equalsIgnoreCase("NOTPOINT")){
          iOption = iOption | 8;
        }
        if (aOptionPart.equalsIgnoreCase("DOCAND")) {
          iOption = iOption | 0x10;
        }
        if (aOptionPart.equalsIgnoreCase("DOCOR")) {
          iOption = iOption | 0x20;
        }
        if (aOptionPart.equalsIgnoreCase("DOCNOT")) {
          iOption = iOption | 0x30;
        }
        if (aOptionPart.equalsIgnoreCase("DOCXOR")) {
          iOption = iOption | 0x40;
        }
        if (aOptionPart.equalsIgnoreCase("PRIORDEFCOL")) {
          iOption = iOption | 0x100;
        }
        if (aOptionPart.equalsIgnoreCase("SORTALWAYS")) {
          iOption = iOption | 0x200;
        }
        if (aOptionPart.equalsIgnoreCase("SORTWORDV1")) {
          iOption = iOption | 0x400;
        }
        if (aOptionPart.equalsIgnoreCase("SORTWORDV2")) {
          iOption = iOption | 0x800;
        }
        if (aOptionPart.equalsIgnoreCase("LIFOSPARE")) {
          iOption = iOption | 0x1000;
        }
        if (aOptionPart.equalsIgnoreCase("IGNOREHFW")) {
          iOption = iOption | 0x2000;
        }
        if (aOptionPart.equalsIgnoreCase("VIRTUALSET")) {
          iOption = iOption | 0x4000;
        }
      }
    }
    return iOption;
  }

  /**
   * 根据逗号分隔的扩展方式名设置连接的自动扩展方式
   * 
   * @param trsConn
   * @param sExtension
   */
  private void setAutoExtend(TRSConnection trsConn, String sExtension)
      throws TRSException {
    // Builds the expansion mask the same way as getOption and only calls setAutoExtend when the
    // split result is not null. For example, "KAXST,KAXCST" gives 0x4001. ALLKAX sets every bit
    // from 0x1 through 0x400, and KAXECX matching twice has no extra effect because OR repeats
    // harmlessly.
    int iExtension;
    String sExtensionParts[] = CMyString.split(sExtension, ",");
    // 取出Extension参数
    if (sExtensionParts != null) {
      iExtension = 0;
      for (int i = 0; i < sExtensionParts.length; i++) {
        String aExtensionPart = sExtensionParts[i];
        if (aExtensionPart.equalsIgnoreCase("KAXST")) {
          iExtension = iExtension | 1;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXAT")) {
          iExtension = iExtension | 2;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXPT")) {
          iExtension = iExtension | 4;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXUF")) {
          iExtension = iExtension | 8;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXAB")) {
          iExtension = iExtension | 0x10;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXABF")) {
          iExtension = iExtension | 0x20;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXRT")) {
          iExtension = iExtension | 0x40;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXBT")) {
          iExtension = iExtension | 0x80;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXALLBT")) {
          iExtension = iExtension | 0x200;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXALLNT")) {
          iExtension = iExtension | 0x400;
        }
        if (aExtensionPart.equalsIgnoreCase("KAXECX")) {
          iExtension = iExtension | 0x8000;
        }
		if (aExtensionPart.equalsIgnoreCase("ALLKAX")) {
		  iExtension = iExtension | 0x7ff;
		}
		if (aExtensionPart.equalsIgnoreCase("KAXECX")) {
		  iExtension = iExtension | 0x8000;
		}
		if (aExtensionPart.equalsIgnoreCase("KAXCST")) {
		  iExtension = iExtension | 0x4000;
		}
        
      }
      if (logger.isDebugEnabled()){
        logger.debug("iExtension:" + iExtension);
      }
      
      trsConn.setAutoExtend("", "", "",
          iExtension);
    }
  }
  
  
  /**
   * 借用客户端程序来获取数据
   * 
   * @param _currUser
   * @param _filter
   * @param _nCurrPage
   * @param _nPageSize
   * @return Documents
   * @throws WCMException
   */
  public Documents openDocsByLocal(User _currUser,TRSToWCMFilter _filter, int _nCurrPage, int _nPageSize) throws WCMException {
    KMTRSServer currServer = KMTRSServer.getKMTRSServer();
    if ((!currServer.isStarted()) && (!currServer.isStarting())) {
      return new Documents(_currUser);
    }
    if(currServer.getOpenProgram() == null){
      logger.error(I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label7","没有指定OPEN_TRS_SERVER_PROGRAM！"));
      return new Documents(_currUser);
    }
    
    isValidTRSFilter(_filter);
   
    DebugTimer aTimer = new DebugTimer();
    Documents currDocs = new Documents(_currUser);
    currDocs.setPageSize(_nPageSize);
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      aTimer.start();
      Class.forName("com.calbedor.jdbc.broker.BrokerDriver");
      conn = DriverManager.getConnection("jdbc:trs:broker:test");
      stmt = conn.prepareStatement("");
      stmt = currServer.setPrepareStatments(_filter,stmt);
      stmt.setString(7, getTRSDocDBName());
      
      // 设置定位语句
      // 从第n行开始
      int nStartRow = (_nCurrPage-1)*_nPageSize;
      // 到第m行结束
      int  nEndRow = nStartRow+_nPageSize-1;
      // The window end is widened by 3 past the page's last row; page 2 with size 10 gives rows 10
      // to 22.
      nEndRow +=3;
      stmt.setInt(12, nStartRow);
      stmt.setInt(13, nEndRow);
      
      rs = stmt.executeQuery();
      // The total hit count is read from column index -1 before the cursor is positioned, and zero
      // or less returns the empty page through finally.
      int nRecCount = rs.getInt(-1);
      currDocs.setRecCount(nRecCount);
      if(nRecCount <= 0){
        return currDocs;
      }
      
      // JDBC rows are 1-based, so start row 10 is reached with absolute(11); the current page
      // stored on Documents is 0-based.
      boolean bExists = rs.absolute(nStartRow+1);
      currDocs.setCurrPage(_nCurrPage-1);
      currDocs.setCurrentStartIndex((_nCurrPage-1)*_nPageSize);
      
      // 获取数据对象
      for(int i=0;i<_nPageSize;i++){
        if(bExists){
          int nDocId = Integer.parseInt(rs.getString(_filter.getIDFieldName()));
          Document aDoc = new Document();
          aDoc.setId(nDocId);
          Enumeration enTRSFields = _filter.getTRSFields();
          
          //设置字段值
          while(enTRSFields.hasMoreElements()){
            String sTRSFieldName = (String)enTRSFields.nextElement();
            String sWCMFiledName = _filter.getWCMField(sTRSFieldName);
            aDoc.setPropertyWithString(sWCMFiledName,rs.getString(sTRSFieldName));
          }
          currDocs.addElement(aDoc);
        }else{
          break;
        }
        bExists = rs.next();
      }
      
      // Resources are closed here and again in finally, where close errors are swallowed, so early
      // returns and exceptions also release them.
      rs.close();
      stmt.close();
      conn.close();
      aTimer.stop();
      if (logger.isDebugEnabled()) {
        logger.debug(I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label6","获取数据所用时间为：") + aTimer.getTime()
            + I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label5","毫秒"));
      }
    }catch(Exception ex){
      logger.error("Fail to Get Data From TRSServer!\n"+_filter, ex);
    }finally{
      try { if(rs != null) rs.close(); } catch(Exception e) {}
      try { if(stmt != null) stmt.close(); } catch(Exception e) {}
      try { if(conn != null) conn.close(); } catch(Exception e) {}
    }
    return currDocs;
  }
  
  private static void isValidTRSFilter(TRSToWCMFilter _filter)
      throws WCMException {
    // Both the ID column and the database name must be non-empty; otherwise WCMException code 10
    // is thrown before any connection is taken.
    if (_filter.getIDFieldName().length() <= 0) {
      throw new WCMException(10,
          I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label8", "没有指定ID字段！DocsFromTRSServer.isValidTRSFilter"));
    }
    if (_filter.getTRSFrom().length() <= 0) {
      throw new WCMException(10,
          I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label9", "没有指定查询的数据表！DocsFromTRSServer.isValidTRSFilter"));
    }
  }
  
  /**
   * 供测试用的函数
   */
  public static void main(String[] arArgs) {
    try {
      // Manual test: it builds a filter by hand, fetches page 1 of size 15 through the broker
      // path, prints each document, and in finally shuts down KMTRSServer's TRS resources.
      DocsFromTRSServer aDocsFromTRSServer = (DocsFromTRSServer) DreamFactory
          .createObjectById("DocsFromTRSServer");
      TRSToWCMFilter filter = new TRSToWCMFilter();

      filter.setIDFieldName(getTRSDocIdDBName());

      String sWCMSelectFields =
      "docid,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,dockeywords,docsource,docreltime,docpuburl ";
      String sTRSSelectFields =
      "docid2,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,dockeywords,docsource,docreltime,docpuburl ";

      filter.setTRSFrom(getTRSDocDBName());
      filter.setSelect(sWCMSelectFields, sTRSSelectFields);
      filter.setTRSWhere(I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label10", "SiteId=2 and DocContent='中国' and CRTime='2006-04-13' to '2006-04-21' and CrUser=('张三', '李四') "));      
      filter.setTRSOrder("-"+getTRSDocIdDBName());

      int nPageIndex = 1;
      int nPageSize = 15;
      Documents aDocs = aDocsFromTRSServer.openDocsByLocal(User.getSystem(), filter,
          nPageIndex, nPageSize);
      System.out.println(I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label11", "输出构造的文档结果！共找到：")
          + aDocs.getRecCount() + I18NMessage.get(DocsFromTRSServer.class, "DocsFromTRSServer.label12", "条记录！"));
      // openDocsByLocal adds only the current page's documents, so for page 1 this prints indices
      // 0 up to the smaller of the list size and 15, minus one.
      int nCurrRecCount = Math.min(aDocs.size(), nPageIndex * nPageSize);
      for (int i = (nPageIndex - 1) * nPageSize; i < nCurrRecCount; i++) {
        Document aDoc = (Document) aDocs.getAt(i);
        if(aDoc != null)
        System.out.println((i + 1) + "、" + aDoc);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      KMTRSServer.shutdownWCMForTRS();
    }
  }
  
  public static String getTRSWhere(HttpServletRequest request)throws Exception{
    // SiteId is required, and a missing or non-numeric value makes parseInt throw
    // NumberFormatException to the caller.
    int nSiteId = Integer.parseInt(request.getParameter("SiteId"));
    StringBuffer sbTRSWhere = new StringBuffer(1000);
    sbTRSWhere.append("SiteId=");
    sbTRSWhere.append(nSiteId);
    
    //处理DocContent
    String sContentValue = CMyString.showNull(request.getParameter("ContentValue")).trim();
    String sContentKey = CMyString.showNull(request.getParameter("ContentKey"),
          "DocTitle,DocKeyWords,DocContent");
    // For each key in ContentKey, which defaults to DocTitle, DocKeyWords and DocContent and is
    // cleaned by toFieldName, this appends " and Key=(...)". The parentheses hold every piece of
    // the processed value, each quoted and stripped of single quotes.
    if(sContentValue.length()> 0){
      sContentValue = CMyString.getStr(sContentValue,false);
      String pContentValue[] = CMyString.split(sContentValue,"");
      String pContentKey[] = CMyString.split(sContentKey,",");
      for(int i=0;i<pContentKey.length;i++){
        sbTRSWhere.append(" and ");
        sbTRSWhere.append(toFieldName(pContentKey[i]));
        sbTRSWhere.append("=(");
        for(int j=0;j<pContentValue.length;j++){
          if(j>0){
            sbTRSWhere.append(',');
          }
          sbTRSWhere.append('\'');
          sbTRSWhere.append(CMyString.replaceStr(pContentValue[j], "'", ""));
          sbTRSWhere.append('\'');
        }
        sbTRSWhere.append(")");
      }
    }
    
    // 处理CrUser
    String sUserValue = CMyString.showNull(request.getParameter("UserValue")).trim();
    String sUserKey = CMyString.showNull(request.getParameter("UserKey"),"CrUser");
    // CrUser, or the keys given in UserKey, gets a clause built exactly like the content clauses.
    if(sUserValue.length() > 0){
      sUserValue = CMyString.getStr(sUserValue,false);
      String pUserValue[] = CMyString.split(sUserValue,"");
      String pUserKey[] = CMyString.split(sUserKey,",");
      for(int i=0;i<pUserKey.length;i++){
        sbTRSWhere.append(" and ");
        sbTRSWhere.append(toFieldName(pUserKey[i]));
        sbTRSWhere.append("=(");
        for(int j=0;j<pUserValue.length;j++){
          if(j>0){
            sbTRSWhere.append(',');
          }
          sbTRSWhere.append('\'');
          sbTRSWhere.append(CMyString.replaceStr(pUserValue[j], "'", ""));
          sbTRSWhere.append('\'');
        }        
        sbTRSWhere.append(")");
      }
    }
    
    // 处理DocSource
    int nDocSource = Integer.parseInt(CMyString.showNull
        (request.getParameter("DocSource"), "0"));
    // DocSource is only added when positive; a non-numeric parameter throws NumberFormatException.
    if(nDocSource > 0){
      sbTRSWhere.append(" and DocSource=");
      sbTRSWhere.append(nDocSource);
    }
    
    // 处理发布时间：最近7天
    String sStartCrTime = CMyDateTime.now().dateAdd(3, -7).
      toString("yyyy-MM-dd");
    String sEndCrTime = CMyDateTime.now().
      toString("yyyy-MM-dd");

    int nSearchTime = Integer.parseInt(CMyString.showNull
        (request.getParameter("SearchTime"), "0"));
    if (nSearchTime > 0){
      sbTRSWhere.append(" and DocRelTime=");
      sbTRSWhere.append("'");
      sbTRSWhere.append(sStartCrTime);
      sbTRSWhere.append("' to '");
      sbTRSWhere.append(sEndCrTime);
      sbTRSWhere.append('\'');
    }
    return sbTRSWhere.toString();
  }

  private static String toFieldName(String _sKey) {
    // Removes every character other than ASCII letters, digits and underscore, so "Doc-Title;"
    // becomes "DocTitle" and a key of only other characters becomes empty.
    return _sKey.replaceAll("[^A-Za-z0-9_]", "");
  }

  public List getClassInfos() {
    return m_ClassInfos;
  }
  
  /**
   * 将ClassInfo列表转换成逗号分隔的字符串，格式为：
   * 值1,记录数1,值2,记录数2,...
   * @return String
   */
  public String getClassInfoAsString(){
    // Joins value and count pairs with commas and then drops the final comma; entries (A, 3) and
    // (B, 5) give "A,3,B,5", and an empty list gives "".
    String sResultStr = "";
    for(int i=0;i<m_ClassInfos.size();i++){
      ClassInfo currInfo = (ClassInfo)m_ClassInfos.get(i);
      if(currInfo != null){
        sResultStr += currInfo.getValue()+","+currInfo.getRecordNum()+",";
      }
    }
    if(sResultStr.length() > 0){
      sResultStr = sResultStr.substring(0,sResultStr.length()-1);
    }
    return sResultStr;
  }
  
  /**
   * Stays 0 until openDocs or openViewDocs runs a select on this instance.
   */
  public long getSearchTime() {
    return m_SearchTime;
  } 
  
  /**
   * TRS中,DocChannel对应的字段名
   * @return String
   */
  public String getClassField(){
    return m_sClassField;
  }
  
  /**
   * <b>设置分类字段的名称</b> <br>
   * 
   * @param classField, TRS中,DocChannel对应的字段名
   */
  public void setClassField(String classField){
    m_sClassField = classField;
  }
  
  /**
   * 去掉字符串中所有出现的表名前缀（不区分大小写）
   * 
   * @param string
   * @param tablePrefix
   * @return String
   */
  private static String truncateTablePrefixIfExist(String string,
              String tablePrefix) {
      // Removes every occurrence of the prefix, ignoring case but keeping the original case of the
      // copied characters. For example, "wcmdocument.DocTitle=1 and WCMDocument.CrUser" with
      // prefix "WCMDocument." gives "DocTitle=1 and CrUser"; empty input or an empty prefix
      // returns the input unchanged.
      if(CMyString.isEmpty(string) || CMyString.isEmpty(tablePrefix))
          return string;
          
      String sUpperString = string.toUpperCase();
      String sUpperPrefix = tablePrefix.toUpperCase();
      char[] upperSrc = sUpperString.toCharArray();
      // 源字符串的长度
      int nSrcLen = upperSrc.length;
      char[] prefix = sUpperPrefix.toCharArray();
      // 前缀的长度
      int nPrefixLen = prefix.length;
      char[] src = string.toCharArray();
      // 替换后的字符串
      StringBuffer retBuff = new StringBuffer(nSrcLen);

      boolean bIsFound = false;
      int j;
      for (int i = 0; i < nSrcLen;) {
          bIsFound = false;
          if (upperSrc[i] == prefix[0]) {// 判断是否找到相同的字符串
              // Compares on upper-cased copies, and the i + j < nSrcLen guard stops the match at
              // the string's end, so a truncated prefix in the tail counts as not found.
              for (j = 1; j < nPrefixLen && (i + j < nSrcLen)
                          && (upperSrc[i + j] == prefix[j]); j++)
                  ;// 判断是否是一串相同的字符串
              bIsFound = (j == nPrefixLen);
          }
          if (bIsFound) {// 找到前缀，跳过
              i += nPrefixLen;
              continue;
          }

          int nSkipTo;

          // 剩余部分已容不下前缀时，全部复制
          if (i + nPrefixLen >= nSrcLen) {
              nSkipTo = (nSrcLen - 1);
          } else {
              nSkipTo = i;
          }

          while (i <= nSkipTo) {
              retBuff.append(src[i]);
              i++;
          }
      }
      return retBuff.toString();
  }
}
