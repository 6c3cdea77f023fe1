package com.calbedor.process;

import static org.junit.Assert.assertEquals;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Test support of the workflow ITs: the application in Jetty behind the licence check, users, a site, a channel and
 * documents made with the program's persistent classes (all named with a prefix the test removes again), flows
 * written in the XML that ProcessService.fromXML reads, and calls of a ServiceId through /center.do.
 */
public class FlowTestSupport {
	/**
	 * The object type of documents in flow steps; the SQL below writes it out as 605.
	 */
	public static final int DOCUMENT_TYPE = 605;

	/**
	 * Every user, channel, site, document and flow made here is named with this prefix, so clean()
	 * can find them by LIKE. The two flow ITs use prefixes that do not overlap, so neither removes
	 * the other's rows.
	 */
	private final String m_sPrefix;

	private WebAppRunner m_oRunner;

	private WebSite m_oSite;

	public FlowTestSupport(String _sPrefix) {
		m_sPrefix = _sPrefix;
	}

	public WebAppRunner start() throws Exception {
		m_oRunner = WebAppRunner.start(true);
		// Sets admin as the context's user for the saves that follow.
		ContextHelper.initContext(User.findByName("admin"));
		// Removes what a run that stopped before stop() left behind.
		clean();
		// a new site is counted against the registration code, which the key stand-in refuses: the site is test data
		DBManager db = DBManager.getDBManager();
		// One past the highest SITEID, e.g. 7 when the highest is 6.
		int nSiteId = db.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
		db.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME) values (?, ?)" },
				new Object[] { nSiteId, m_sPrefix + "site" });
		// Read back as the site object, which channel() gives to each channel.
		m_oSite = WebSite.findById(nSiteId);
		return m_oRunner;
	}

	public void stop() throws Exception {
		// Nothing to clean or stop when start() failed before the runner existed.
		if (m_oRunner == null)
			return;
		// The finally stops Jetty even when the cleanup throws.
		try {
			clean();
			ContextHelper.clear();
		} finally {
			m_oRunner.stop();
		}
	}

	private void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sLike = m_sPrefix + "%";
		// Children go before their parents: queue and receiver rows before messages, steps and
		// channel links before documents, and branches, operators and rules before nodes before
		// flows. Each subquery finds its rows through a parent that must still be there. Messages
		// are matched by '%prefix%' because their titles hold the document's title inside other
		// text, e.g. "[flowrule_doc] is waiting for you". Each statement has exactly one
		// placeholder, which takes the single value.
		db.sqlExecuteUpdate(new String[] {
				"delete from WCMMSGQUEUE where MSGID in (select MSGID from WCMMESSAGE where MTITLE like concat('%', ?))",
				"delete from WCMMSGRECEIVER where MSGID in (select MSGID from WCMMESSAGE where MTITLE like concat('%', ?))",
				"delete from WCMMESSAGE where MTITLE like concat('%', ?)",
				"delete from WCMFLOWDOC where OBJTYPE=605 and OBJID in (select DOCID from WCMDOCUMENT where DOCTITLE like ?)",
				"delete from WCMFLOWDOCBAK where OBJTYPE=605 and OBJID in (select DOCID from WCMDOCUMENT where DOCTITLE like ?)",
				"delete from WCMCHNLDOC where DOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like ?)",
				"delete from WCMDOCUMENT where DOCTITLE like ?",
				"delete from WCMFLOWEMPLOY where FLOWID in (select FLOWID from WCMFLOW where FLOWNAME like ?)",
				"delete from WCMFLOWBRANCH where NODEID in (select NODEID from WCMFLOWNODE where FLOWID in (select FLOWID from WCMFLOW where FLOWNAME like ?))",
				"delete from WCMFLOWNODEOPER where NODEID in (select NODEID from WCMFLOWNODE where FLOWID in (select FLOWID from WCMFLOW where FLOWNAME like ?))",
				"delete from XWCMFLOWCONDITION where RULEID in (select FLOWRULEID from XWCMFLOWRULE where HOSTTYPE=403 and HOSTID in (select NODEID from WCMFLOWNODE where FLOWID in (select FLOWID from WCMFLOW where FLOWNAME like ?)))",
				"delete from XWCMFLOWACTION where RULEID in (select FLOWRULEID from XWCMFLOWRULE where HOSTTYPE=403 and HOSTID in (select NODEID from WCMFLOWNODE where FLOWID in (select FLOWID from WCMFLOW where FLOWNAME like ?)))",
				"delete from XWCMFLOWRULE where HOSTTYPE=403 and HOSTID in (select NODEID from WCMFLOWNODE where FLOWID in (select FLOWID from WCMFLOW where FLOWNAME like ?))",
				"delete from WCMFLOWNODE where FLOWID in (select FLOWID from WCMFLOW where FLOWNAME like ?)",
				"delete from WCMFLOW where FLOWNAME like ?",
				"delete from XWCMWORKFLOWDELEGATE where CURRUSERID in (select USERID from WCMUSER where USERNAME like ?)",
				"delete from WCMCHANNEL where CHNLNAME like ?",
				"delete from WCMWEBSITE where SITENAME like ?",
				"delete from WCMUSER where USERNAME like ?" },
				new Object[] { sLike });
	}

	public User user(String _sName) throws Exception {
		User user = User.createNewInstance();
		user.setName(m_sPrefix + _sName);
		user.setPassword("pw");
		user.setStatus(User.STATUS_REG);
		user.save();
		return user;
	}

	public Channel channel(String _sName) throws Exception {
		Channel channel = new Channel();
		channel.setName(m_sPrefix + _sName);
		channel.setSite(m_oSite);
		channel.setParent(0);
		channel.save(User.findByName("admin"));
		return channel;
	}

	public Document document(Channel _oChannel, String _sTitle) throws Exception {
		Document document = Document.createNewInstance();
		document.setChannel(_oChannel);
		document.setTitle(m_sPrefix + _sTitle);
		document.setContent("body of " + _sTitle);
		// DocumentMgr.save also places it in its channel (ChnlDoc), where a flow branch sets its status
		return ((DocumentMgr) DreamFactory.createObjectById("DocumentMgr")).save(document);
	}

	/**
	 * A flow as ProcessService.fromXML reads it: a start node, the nodes named with their users, and an end node, each
	 * node with one branch to the next, which sends the receivers a message and marks the document with the next
	 * node's name; the branches keep the document new (status 1), the one into the end node sets the status given.
	 */
	public String flowXml(String _sName, String[] _arNodes, User[] _arUsers, int _nEndStatus) {
		// An array of nulls gives every node an empty XWCMFLOWRULES element.
		return flowXml(_sName, _arNodes, _arUsers, new String[_arNodes.length], _nEndStatus);
	}

	/** The same with the rules of each user node (the content of its XWCMFLOWRULES element, or null). */
	public String flowXml(String _sName, String[] _arNodes, User[] _arUsers, String[] _arRules, int _nEndStatus) {
		StringBuffer sb = new StringBuffer("<WCMFLOW><PROPERTIES><FLOWNAME>" + m_sPrefix + _sName
				+ "</FLOWNAME><SNAME>start</SNAME><ENAME>end</ENAME></PROPERTIES><WCMFLOWNODES>");
		String sPrev = "start";
		sb.append(node("start", null, null));
		// _arUsers and _arRules must be at least as long as _arNodes. Each node is left open, so
		// the next pass can add its branch before closing it. For example, {edit, approve} gives
		// start→edit and edit→approve here, then approve→end after the loop.
		for (int i = 0; i < _arNodes.length; i++) {
			sb.append(branchTo(_arNodes[i], 1));
			sb.append("</WCMFLOWNODE>");
			sb.append(node(_arNodes[i], _arUsers[i], _arRules[i]));
			sPrev = _arNodes[i];
		}
		sb.append(branchTo("end", _nEndStatus)).append("</WCMFLOWNODE>");
		// The end node has no branches and is the only node closed right after it is opened.
		sb.append(node("end", null, null)).append("<WCMFLOWBRANCHS/></WCMFLOWNODE>");
		sb.append("</WCMFLOWNODES><XWCMFLOWRULES/></WCMFLOW>");
		return sb.toString();
	}

	/**
	 * Names and rule text go in unescaped, so a name holding '<' or '&' would break the XML.
	 */
	private static String node(String _sName, User _oUser, String _sRules) {
		return "<WCMFLOWNODE><PROPERTIES><NODENAME>" + _sName + "</NODENAME></PROPERTIES><WCMUSERS>"
				+ (_oUser == null ? "" : "<WCMUSER><PROPERTIES><USERNAME>" + _oUser.getName() + "</USERNAME></PROPERTIES></WCMUSER>")
				+ "</WCMUSERS><WCMGROUPS/><XWCMFLOWRULES>" + (_sRules == null ? "" : _sRules) + "</XWCMFLOWRULES>";
	}

	private static String branchTo(String _sNext, int _nStatus) {
		return "<WCMFLOWBRANCHS><WCMFLOWBRANCH><PROPERTIES><BNAME>to " + _sNext + "</BNAME><NEXTNAME>" + _sNext
				+ "</NEXTNAME><STATUS>" + _nStatus + "</STATUS><NOTIFY>1</NOTIFY><OPERATIONMARK>" + _sNext
				+ "</OPERATIONMARK><OPERATIONMARKENABLE>1</OPERATIONMARKENABLE></PROPERTIES></WCMFLOWBRANCH></WCMFLOWBRANCHS>";
	}

	/**
	 * A flow start, edit (first user), approve (second user), end made through wcm6_process.fromXML in the channel and
	 * used by it (enableFlowToChannel); the branch into the end node sets status 16. Returns the flow's id.
	 */
	public int flowOfChannel(String _sAdminCookie, String _sName, Channel _oChannel, User _oFirst, User _oSecond)
			throws Exception {
		return flowOfChannel(_sAdminCookie, _sName, _oChannel, _oFirst, _oSecond, null);
	}

	/** The same with the rules of the edit node (the content of its XWCMFLOWRULES element). */
	public int flowOfChannel(String _sAdminCookie, String _sName, Channel _oChannel, User _oFirst, User _oSecond,
			String _sEditRules) throws Exception {
		// Only the edit node gets rules; the branch into the end node sets status 16.
		String sXml = flowXml(_sName, new String[] { "edit", "approve" }, new User[] { _oFirst, _oSecond },
				new String[] { _sEditRules, null }, 16);
		// OwnerType 101 makes the channel's id the owner, the same type the publish tests give
		// channels.
		String sBody = call(_sAdminCookie, "wcm6_process", "fromXML", "OwnerType", "101", "OwnerId",
				String.valueOf(_oChannel.getId()), "FlowXML", sXml, "UpdateOptMarkEnum", "true");
		// Any answer without ISSUCCESS true fails with the whole body as its message.
		if (sBody.indexOf("<ISSUCCESS>true</ISSUCCESS>") < 0)
			throw new IllegalStateException(sBody);
		// The id is looked up by the prefixed name, so each test gives its flow a name of its own.
		int nFlowId = intOf("select FLOWID from WCMFLOW where FLOWNAME=?", m_sPrefix + _sName);
		sBody = call(_sAdminCookie, "wcm6_process", "enableFlowToChannel", "FlowId", String.valueOf(nFlowId),
				"ObjectId", String.valueOf(_oChannel.getId()));
		// enableFlowToChannel answers "<null></null>" when it returns nothing.
		assertEquals("<null></null>", sBody);
		return nFlowId;
	}

	public static int nodeId(int _nFlowId, String _sName) throws Exception {
		return intOf("select NODEID from WCMFLOWNODE where FLOWID=? and NODENAME=?", _nFlowId, _sName);
	}

	/** The open step of a document given to a user (0 if there is none). */
	public static int openStep(Document _oDocument, User _oUser) throws Exception {
		// WORKED=0 marks an open step. max picks the newest step, and COALESCE turns "no step"
		// into 0.
		return intOf("select COALESCE(max(FLOWDOCID), 0) from WCMFLOWDOC where OBJTYPE=605 and OBJID=? and WORKED=0 and TOUSERID=?",
				_oDocument.getId(), _oUser.getId());
	}

	public String call(String _sCookie, String _sServiceId, String _sMethod, String... _arParams) throws Exception {
		StringBuffer sb = new StringBuffer("ServiceId=" + _sServiceId + "&MethodName=" + _sMethod);
		// Parameters come as name, value pairs; an odd last name is dropped. Only values are
		// URL-encoded, so names must be plain.
		for (int i = 0; i + 1 < _arParams.length; i += 2)
			sb.append('&').append(_arParams[i]).append('=').append(URLEncoder.encode(_arParams[i + 1], "UTF-8"));
		// The cookie of a login decides which user the call runs as.
		HttpURLConnection conn = m_oRunner.open("/center.do", _sCookie);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.getOutputStream().write(sb.toString().getBytes("UTF-8"));
		// Service faults also come back with 200, as a "<fault>" body.
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	public static int intOf(String _sSql, Object... _arValues) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSql, toList(_arValues));
	}

	private static java.util.List toList(Object[] _arValues) {
		return java.util.Arrays.asList(_arValues);
	}
}
