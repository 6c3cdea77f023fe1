package com.calbedor.gov;

import static org.junit.Assert.assertEquals;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Test support of the editor centre (part 007): calls of GovServiceControler (/gov/center.do, logged in; /gov/opendata.do,
 * by caller address) and the sites and channels the tests make in the tables (names beginning with "govit_").
 */
final class GovTestSupport {
	static final String PREFIX = "govit_";

	static final String CENTER = "/gov/center.do";

	static final String OPENDATA = "/gov/opendata.do";

	private GovTestSupport() {
	}

	/**
	 * Parameters are name/value pairs; an unpaired last name is dropped. Only the values are
	 * URL-encoded, so names, service and method go as given.
	 */
	static String query(String _sServiceId, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("?ServiceId=").append(_sServiceId).append("&MethodName=").append(_sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		return sb.toString();
	}

	/** A call of the logged-in entry; the answer's body. */
	static String call(WebAppRunner _runner, String _sCookie, String _sServiceId, String _sMethod, String... _params) throws Exception {
		HttpURLConnection conn = _runner.open(CENTER + query(_sServiceId, _sMethod, _params), _sCookie);
		// A status other than 200 fails the test before the body is read.
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	/** A document written through gov_webdocument.saveDocumentInWeb in a channel with a view; its id. */
	static int writeDocument(WebAppRunner _runner, String _sCookie, int _nChannelId, String _sTitle) throws Exception {
		String sBody = call(_runner, _sCookie, "gov_webdocument", "saveDocumentInWeb", "ObjectId", "0", "ChannelID", String.valueOf(_nChannelId), "DocTitle", _sTitle);
		// getIntValue yields 0 when METADATAID is missing, so a refused save throws with the whole
		// answer.
		int nDocId = com.alibaba.fastjson.JSON.parseObject(sBody).getJSONObject("DATA").getIntValue("METADATAID");
		if (nDocId <= 0)
			throw new IllegalStateException(sBody);
		return nDocId;
	}

	static int chnlDocStatus(int _nDocId, int _nChannelId) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery("select DOCSTATUS from WCMCHNLDOC where DOCID=" + _nDocId + " and CHNLID=" + _nChannelId);
	}

	/** A GET sent from the given local address (127.0.0.x) to the application; the answer's body. */
	static String getFrom(WebAppRunner _runner, String _sFromAddress, String _sPathAndQuery) throws Exception {
		URL url = new URL(_runner.getBaseUrl() + _sPathAndQuery);
		// Binding the local end to the given address lets the application see that caller address,
		// which HttpURLConnection cannot choose. Port 0 takes any free local port.
		try (Socket socket = new Socket(InetAddress.getByName(url.getHost()), url.getPort(), InetAddress.getByName(_sFromAddress), 0)) {
			OutputStream out = socket.getOutputStream();
			// With HTTP/1.0 the server closes the connection after answering, so the read loop
			// ends at end of stream.
			out.write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n\r\n").getBytes("UTF-8"));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			String sAnswer = buf.toString("UTF-8");
			// The first 12 characters of the answer must be exactly "HTTP/1.1 200".
			assertEquals(sAnswer, "HTTP/1.1 200", sAnswer.substring(0, 12));
			// Only the body after the first blank line is returned; headers are dropped.
			return sAnswer.substring(sAnswer.indexOf("\r\n\r\n") + 4);
		}
	}

	/**
	 * A queue of the test on the broker (RabbitMQ on 127.0.0.1:5672, mq.properties), bound to the editor centre's
	 * exchange with a routing key: counts the messages the application sends.
	 */
	static final class Broker implements AutoCloseable {
		private final com.rabbitmq.client.Connection m_oConnection;

		private final com.rabbitmq.client.Channel m_oChannel;

		private final String m_sQueue;

		Broker(String _sRoutingKey) throws Exception {
			com.rabbitmq.client.ConnectionFactory factory = new com.rabbitmq.client.ConnectionFactory();
			factory.setHost("127.0.0.1");
			factory.setPort(5672);
			factory.setUsername("guest");
			factory.setPassword("guest");
			m_oConnection = factory.newConnection();
			m_oChannel = m_oConnection.createChannel();
			// Redeclaring an existing exchange succeeds only with the same type and durability as
			// the application's, so these must match. Declaring it here lets the bind succeed even
			// before the application has declared it.
			m_oChannel.exchangeDeclare("wcm.gov", "topic", true);
			// A server-named queue, exclusive and auto-deleted, so it disappears when the
			// connection closes.
			m_sQueue = m_oChannel.queueDeclare().getQueue();
			m_oChannel.queueBind(m_sQueue, "wcm.gov", _sRoutingKey);
		}

		/** The messages that reached the queue, waiting up to 5 s for the expected count. */
		int count(int _nExpected) throws Exception {
			long lEnd = System.currentTimeMillis() + 5000;
			int nCount;
			// Nothing consumes from the queue, so the ready count only grows. The wait ends early
			// once the expected count is reached; after 5 s the actual count is returned so the
			// assertion shows the shortfall.
			while ((nCount = (int) m_oChannel.messageCount(m_sQueue)) < _nExpected && System.currentTimeMillis() < lEnd)
				Thread.sleep(100);
			return nCount;
		}

		public void close() throws Exception {
			// Closing the connection also closes the channel and removes the exclusive queue.
			m_oConnection.close();
		}
	}

	/** A new id of a table, from the program's id manager (ids are not used twice, so no cache holds an old object). */
	static int nextId(String _sTable, String _sIdField) throws Exception {
		return DBManager.getDBManager().getDBIdManager().getNextId(_sTable, _sIdField, null, true);
	}

	static int makeSite(String _sName) throws Exception {
		int nId = nextId("WCMWEBSITE", "SITEID");
		// SITEORDER is the new id; the data path and web address are built from the name.
		DBManager.getDBManager().sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME, SITEDESC, SITEORDER, DATAPATH, WEBHTTP, CRUSER, CRTIME) values (?, ?, ?, ?, ?, ?, 'admin', now())" },
				new Object[] { nId, _sName, _sName, nId, _sName, "http://127.0.0.1/" + _sName });
		return nId;
	}

	static int makeChannel(int _nSiteId, String _sName) throws Exception {
		return makeChannel(_nSiteId, _sName, 0);
	}

	/** A channel of the site with the given properties (CHNLPROP bits, such as Channel.SET_CANPUB). */
	static int makeChannel(int _nSiteId, String _sName, int _nProp) throws Exception {
		int nId = nextId("WCMCHANNEL", "CHANNELID");
		// CHNLORDER is the new id.
		DBManager.getDBManager().sqlExecuteUpdate(new String[] { "insert into WCMCHANNEL (CHANNELID, SITEID, PARENTID, CHNLNAME, CHNLDESC, CHNLORDER, CHNLPROP, CRUSER, CRTIME) values (?, ?, 0, ?, ?, ?, ?, 'admin', now())" },
				new Object[] { nId, _nSiteId, _sName, _sName, nId, _nProp });
		return nId;
	}

	/** A document of a channel, made in the tables (WCMDOCUMENT and its WCMCHNLDOC row) with the given status. */
	static int makeDocument(int _nSiteId, int _nChannelId, String _sTitle, int _nStatus) throws Exception {
		DBManager db = DBManager.getDBManager();
		int nDocId = nextId("WCMDOCUMENT", "DOCID");
		db.sqlExecuteUpdate(new String[] { "insert into WCMDOCUMENT (DOCID, DOCCHANNEL, SITEID, DOCTITLE, DOCSTATUS, DOCCONTENT, DOCRELTIME, CRUSER, CRTIME) values (?, ?, ?, ?, ?, ?, now(), 'admin', now())" },
				new Object[] { nDocId, _nChannelId, _nSiteId, _sTitle, _nStatus, _sTitle + " text" });
		int nRecId = nextId("WCMCHNLDOC", "RECID");
		// The WCMCHNLDOC row carries the same status as the document, and the queues read it.
		// DOCORDER is the document id.
		db.sqlExecuteUpdate(new String[] { "insert into WCMCHNLDOC (RECID, CHNLID, DOCID, DOCCHANNEL, SITEID, DOCSTATUS, MODAL, DOCORDER, CRUSER, CRTIME) values (?, ?, ?, ?, ?, ?, 1, ?, 'admin', now())" },
				new Object[] { nRecId, _nChannelId, nDocId, _nChannelId, _nSiteId, _nStatus, nDocId });
		return nDocId;
	}

	static int recId(int _nDocId, int _nChannelId) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery("select RECID from WCMCHNLDOC where DOCID=" + _nDocId + " and CHNLID=" + _nChannelId);
	}

	/**
	 * Deletes run children first, because every subquery finds rows through the prefixed site
	 * names. Deleting the sites first would leave their channels and documents behind.
	 * WCMWXACCOUNT rows are not covered.
	 */
	static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from WCMCHNLDOC where SITEID in (select SITEID from WCMWEBSITE where SITENAME like '" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from WCMDOCUMENT where SITEID in (select SITEID from WCMWEBSITE where SITENAME like '" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from WCMCHANNEL where SITEID in (select SITEID from WCMWEBSITE where SITENAME like '" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like '" + PREFIX + "%'");
	}
}
