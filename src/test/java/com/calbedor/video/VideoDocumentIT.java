package com.calbedor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.CmsTestContext;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.ITemplateEmployCacheMgr;
import com.calbedor.components.video.VSConfig;
import com.calbedor.components.video.domain.VideoServer;
import com.calbedor.components.video.standin.TranscodingStandInServer;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.DreamFactory;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.publish.PublishData;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Video documents through the service gateway (wcm6_videodocument, wcm6_videorecycle), with the transcoding server's
 * stand-in at the address of the video settings: a video saved, listed, found, copied, recycled and restored; one cut into
 * segments; one deleted on the transcoding server; a pending video tracked to transcoded; the settings read and
 * written through VSConfig and the calls of the transcoding server in the call log.
 */
public class VideoDocumentIT {
	private static final String NAME = "cvit_video";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static TranscodingStandInServer s_oServer;

	private static Channel s_oChannel;

	private static Channel s_oChannel2;

	private static Config s_oFlowConfig;

	private static Config s_oReceiveConfig;

	@BeforeClass
	public static void start() throws Exception {
		// the data and the system settings first: the settings are read at the start
		DBManager db = DBManagerStarter.start();
		clean();
		CmsTestContext.login("admin");
		User admin = User.findByName("admin");
		// a new site is counted against the registration code, which the key stand-in refuses: the site is test data
		int nSiteId = db.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
		db.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME) values (?, ?)" }, new Object[] { nSiteId, NAME });
		s_oChannel = makeChannel(WebSite.findById(nSiteId), NAME, admin);
		s_oChannel2 = makeChannel(WebSite.findById(nSiteId), NAME + "2", admin);
		CmsTestContext.logout();
		// new documents stay out of the workflow (DOCADD_INTO_FLOW): the workflow is not tested here
		s_oFlowConfig = makeConfig("DOCADD_INTO_FLOW", 0, "false");
		// the channel that receives the media server's videos (a video setting, as VSConfig.setChnId writes it)
		s_oReceiveConfig = makeConfig("wcmvideo.receiveid", 20, String.valueOf(s_oChannel.getId()));

		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		ContextHelper.initContext(admin);
		s_oServer = TranscodingStandInServer.start(new URL(VSConfig.getUploadJavaAppIntranetUrl()).getPort());
	}

	private static Config makeConfig(String _sKey, int _nType, String _sValue) throws Exception {
		Config config = Config.createNewInstance();
		config.setNextId();
		config.setConfigKey(_sKey);
		config.setType(_nType);
		config.setValue(_sValue);
		config.save();
		return config;
	}

	private static Channel makeChannel(WebSite _site, String _sName, User _user) throws Exception {
		Channel channel = new Channel();
		channel.setName(_sName);
		channel.setSite(_site);
		channel.setParent(0);
		channel.save(_user);
		return channel;
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			s_oFlowConfig.delete();
			s_oReceiveConfig.delete();
			clean();
			ContextHelper.clear();
			s_oServer.stop();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from XWCMVIDEO_SP2 where SRCFILENAME like 'cvit%'");
		db.sqlExecuteUpdate("delete from WCMCHNLDOC where DOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like 'cvit%')");
		db.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCTITLE like 'cvit%'");
		db.sqlExecuteUpdate("delete from XWCMFCKVIDEO where DB_FIELD_TITLE like 'cvit%'");
		db.sqlExecuteUpdate("delete from WCMCONFIG where CKEY in ('DOCADD_INTO_FLOW', 'wcmvideo.receiveid')");
		db.sqlExecuteUpdate("delete from WCMTEMPLATEEMPLOY where TEMPLATEID in (select TEMPID from WCMTEMPLATE where TEMPNAME like '" + NAME + "%')");
		db.sqlExecuteUpdate("delete from WCMTEMPLATE where TEMPNAME like '" + NAME + "%'");
		for (String sTable : new String[] { "WCMFOLDERPUBLISHCONFIG", "WCMPUBSTATUSCONFIG" })
			db.sqlExecuteUpdate("delete from " + sTable + " where (FOLDERTYPE=103 and FOLDERID in (select SITEID from WCMWEBSITE where SITENAME='"
					+ NAME + "')) or (FOLDERTYPE=101 and FOLDERID in (select CHANNELID from WCMCHANNEL where CHNLNAME like '" + NAME + "%'))");
		CMyFile.deleteDir(PublishData.PUBLISH_ROOT + NAME);
		db.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like '" + NAME + "%'");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME='" + NAME + "'");
	}

	static String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/center.do?ServiceId=").append(_sServiceId).append("&MethodName=").append(_sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = s_oRunner.open(sb.toString(), s_sCookie);
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	private static int save(String _sTitle, String _sToken) throws Exception {
		String sBody = call("wcm6_videodocument", "save", "ObjectId", "0", "ChannelId", String.valueOf(s_oChannel.getId()),
				"DocTitle", _sTitle, "SRCFILENAME", _sToken, "FILENAME", _sToken + ".flv", "THUMB", _sToken + ".jpg",
				"DURATION", "120", "CREATETYPE", "10");
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	private static int recId(int _nDocId, Channel _channel) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(
				"select RECID from WCMCHNLDOC where DOCID=" + _nDocId + " and CHNLID=" + _channel.getId());
	}

	@Test
	public void videosAreSavedListedFoundCopiedRecycledAndRestored() throws Exception {
		int nDoc1 = save("cvit_one", "cvit_tok1");
		int nDoc2 = save("cvit_two", "cvit_tok2");
		assertTrue(s_oServer.getJobs().containsKey("cvit_tok1") && s_oServer.getJobs().containsKey("cvit_tok2"));
		DBManager db = DBManager.getDBManager();
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where SRCFILENAME in ('cvit_tok1', 'cvit_tok2') and CONVERT_STATUS=0"));

		String sBody = call("wcm6_videodocument", "query", "ChannelIds", String.valueOf(s_oChannel.getId()));
		assertTrue(sBody, sBody.contains("cvit_tok1.flv") && sBody.contains("cvit_tok2.flv"));
		sBody = call("wcm6_videodocument", "findById", "ObjectId", String.valueOf(recId(nDoc1, s_oChannel)), "ChannelId",
				String.valueOf(s_oChannel.getId()));
		assertTrue(sBody, sBody.contains("cvit_tok1.flv") && !sBody.startsWith("<fault>"));

		// a title changed: the transcoding server is told
		call("wcm6_videodocument", "save", "ObjectId", String.valueOf(nDoc2), "ChannelId", String.valueOf(s_oChannel.getId()),
				"DocTitle", "cvit_two_renamed");
		assertEquals("cvit_two_renamed", s_oServer.getJobs().get("cvit_tok2").title);

		sBody = call("wcm6_videodocument", "copy", "ObjectIds", String.valueOf(recId(nDoc1, s_oChannel)), "ToChannelIds",
				String.valueOf(s_oChannel2.getId()));
		assertEquals(sBody, 2, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where SRCFILENAME='cvit_tok1'"));
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where SRCFILENAME='cvit_tok1' and IS_COPIED=1"));

		// recycled through the document manager (the document service's delete), then restored
		DocumentMgr mgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		mgr.delete(Document.findById(nDoc2), s_oChannel, false);
		int nRec2 = recId(nDoc2, s_oChannel);
		sBody = call("wcm6_videodocument", "queryRecycle", "ChannelIds", String.valueOf(s_oChannel.getId()));
		assertTrue(sBody, sBody.contains("cvit_tok2.flv") && !sBody.contains("cvit_tok1.flv"));
		call("wcm6_videodocument", "restore", "ObjectIds", String.valueOf(nRec2));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where RECID=" + nRec2 + " and DOCSTATUS<0"));
	}

	@Test
	public void aVideoIsCutIntoSegments() throws Exception {
		int nDoc = save("cvit_cut", "cvit_tok3");
		int nParent = DBManager.getDBManager().sqlExecuteIntQuery("select XVIDEOID from XWCMVIDEO_SP2 where DOCID=" + nDoc);
		// no segments given: nothing is cut
		assertEquals("<result>-1</result>", call("wcm6_videodocument", "clipSegments", "ObjectId", String.valueOf(nDoc)));
		assertEquals("<result>0</result>", call("wcm6_videodocument", "clipSegments", "ObjectId", String.valueOf(nDoc),
				"Segments", "cvit_seg1,0,10;cvit_seg2,10,25.4"));
		assertTrue(s_oServer.getJobs().containsKey("cvit_tok3_0_10.flv") && s_oServer.getJobs().containsKey("cvit_tok3_10_25.flv"));
		DBManager db = DBManager.getDBManager();
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMDOCUMENT where DOCTITLE like 'cvit_seg%' and ATTRIBUTE='segmentvideo' and DOCCHANNEL="
				+ s_oChannel.getId()));
		int nSegDoc = db.sqlExecuteIntQuery("select DOCID from WCMDOCUMENT where DOCTITLE='cvit_seg2'");
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where DOCID=" + nSegDoc + " and PARENTID=" + nParent
				+ " and FILENAME='cvit_tok3_10_25.flv' and THUMB='cvit_tok3_10_25.jpg' and DURATION=15"));
	}

	@Test
	public void recycledVideosAreDeletedOnTheTranscodingServer() throws Exception {
		int nDoc1 = save("cvit_del1", "cvit_tok4");
		int nDoc2 = save("cvit_del2", "cvit_tok5");
		int nDoc3 = save("cvit_del3", "cvit_tok6");
		DocumentMgr mgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		for (int nDoc : new int[] { nDoc1, nDoc2, nDoc3 })
			mgr.delete(Document.findById(nDoc), s_oChannel, false);
		call("wcm6_videorecycle", "deleteVideos", "ObjectIds", String.valueOf(recId(nDoc1, s_oChannel)));
		DBManager db = DBManager.getDBManager();
		assertFalse(s_oServer.getJobs().containsKey("cvit_tok4"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where DOCID=" + nDoc1));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where DOCID=" + nDoc1));

		// the server no longer knows the third video: the bin is emptied of the second only
		s_oServer.getJobs().remove("cvit_tok6");
		String sBody = call("wcm6_videorecycle", "clearRecycleVideos", "ChannelId", String.valueOf(s_oChannel.getId()));
		assertTrue(sBody, sBody.contains("cvit_tok6"));
		assertFalse(s_oServer.getJobs().containsKey("cvit_tok5"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where DOCID=" + nDoc2));
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where DOCID=" + nDoc3));
		// a pending video the server does not know would stop every later tracking run
		db.sqlExecuteUpdate("delete from XWCMVIDEO_SP2 where DOCID=" + nDoc3);
	}

	@Test
	public void aPendingVideoBecomesTranscodedAfterTheTrackingRunAndTheCallsAreLogged() throws Exception {
		int nDoc = save("cvit_track", "cvit_tok7");
		DBManager db = DBManager.getDBManager();
		int nLogs = db.sqlExecuteIntQuery("select count(*) from XWCMHTTPLOG where DB_FIELD_REQUESTURL like '%/service/query?v=cvit_tok7%'");
		// the server's own checker (started with it) passes hourly: its sleep ended now, as an interrupt ends it
		Field fChecker = VideoServer.class.getDeclaredField("checkThread");
		fChecker.setAccessible(true);
		((Thread) fChecker.get(DreamFactory.createObjectById("VideoServer"))).interrupt();
		for (int i = 0; i < 100 && db.sqlExecuteIntQuery("select CONVERT_STATUS from XWCMVIDEO_SP2 where DOCID=" + nDoc) != 1; i++)
			Thread.sleep(200);
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where DOCID=" + nDoc
				+ " and CONVERT_STATUS=1 and FILENAME='cvit_tok7.mp4' and THUMB='cvit_tok7.jpg' and BITRATE=400"));
		assertEquals(1, s_oServer.getJobs().get("cvit_tok7").state);
		// the call log: the query went through
		assertEquals(nLogs + 1, db.sqlExecuteIntQuery("select count(*) from XWCMHTTPLOG where DB_FIELD_REQUESTURL like '%/service/query?v=cvit_tok7%'"
				+ " and DB_FIELD_HTTPRESULT=1"));
	}

	@Test
	public void settingsAreReadAndWrittenThroughTheConfigManager() throws Exception {
		String sOld = VSConfig.getBitrates();
		assertEquals("400,800", sOld);
		// the download root as the video settings hold it (ending in "/")
		assertEquals(DBManager.getDBManager().sqlExecuteStringQuery("select CVALUE from WCMCONFIG where CKEY='wcmvideo.downloadHomeUrl'",
				new int[0]), VSConfig.getDownloadHomeUrl());
		assertTrue(VSConfig.getBritrateSet().isDoubleBritrates());
		VSConfig.setBitrates("300,600");
		try {
			assertEquals("300,600", VSConfig.getBitrates());
			assertEquals("300,600", DBManager.getDBManager().sqlExecuteStringQuery(
					"select CVALUE from WCMCONFIG where CKEY='wcmvideo.bitrates'", new int[0]));
		} finally {
			VSConfig.setBitrates(sOld);
		}
	}

	/** A form POST to the media-server servlet, sent from the given loopback address. */
	private static String push(String _sFrom, String... _params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < _params.length; i += 2)
			body.append(i == 0 ? "" : "&").append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		URL url = new URL(s_oRunner.getBaseUrl() + "/video/ReceiveMASServlet");
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress(_sFrom, 0));
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), 10000);
			byte[] pBody = body.toString().getBytes("UTF-8");
			OutputStream out = socket.getOutputStream();
			out.write(("POST " + url.getPath() + " HTTP/1.0\r\nHost: 127.0.0.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
					+ "Content-Length: " + pBody.length + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(pBody);
			out.flush();
			String sAnswer = new String(socket.getInputStream().readAllBytes(), "UTF-8");
			return sAnswer.substring(sAnswer.indexOf("\r\n\r\n") + 4);
		}
	}

	private static String[] created(int _nVideoId, String _sTitle) {
		return new String[] { "event", "CREATE", "video", "{\"videoId\":" + _nVideoId + ",\"videoTitle\":\"" + _sTitle
				+ "\",\"playUrl\":\"http://127.0.0.1/" + _sTitle + ".mp4\",\"thumbUrl\":\"http://127.0.0.1/" + _sTitle + ".jpg\"}",
				"sorVideoName", _sTitle + ".avi", "thumbSubPath", _sTitle + ".jpg", "videoSubPath", _sTitle + ".mp4", "duration", "60",
				"width", "640", "height", "480", "fps", "25", "bitrate", "800" };
	}

	@Test
	public void mediaServerPushesMakeAndRemoveVideoDocuments() throws Exception {
		DBManager db = DBManager.getDBManager();
		// the media server's time check: its time given back
		assertEquals("20240101120000", push("127.0.0.1", "pushInfo", "<r><time>20240101120000</time></r>"));
		String sAnswer = push("127.0.0.1", created(9001, "cvit_mas"));
		assertTrue(sAnswer, sAnswer.contains("\"state\":\"success\""));
		int nDoc = db.sqlExecuteIntQuery("select DOCID from WCMDOCUMENT where DOCTITLE='cvit_mas' and DOCCHANNEL=" + s_oChannel.getId());
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where DOCID=" + nDoc
				+ " and VIDEOID=9001 and CREATETYPE=50 and CONVERT_STATUS=1 and FILENAME='cvit_mas.mp4' and SRCFILENAME='cvit_mas.avi'"));

		// from an address that is not the media server's: refused
		sAnswer = push("127.0.0.2", created(9002, "cvit_mas2"));
		assertTrue(sAnswer, sAnswer.contains("Illegal push IP address[127.0.0.2]"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where VIDEOID=9002"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMDOCUMENT where DOCTITLE='cvit_mas2'"));

		// a push without the video's duration: answered as failed, no document is left without its video
		List<String> params = new ArrayList<String>(Arrays.asList(created(9003, "cvit_mas3")));
		int nAt = params.indexOf("duration");
		params.subList(nAt, nAt + 2).clear();
		sAnswer = push("127.0.0.1", params.toArray(new String[0]));
		assertTrue(sAnswer, sAnswer.contains("\"state\":\"fail\""));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMDOCUMENT where DOCTITLE='cvit_mas3'"));

		sAnswer = push("127.0.0.1", "event", "DELETE", "videoId", "9001");
		assertTrue(sAnswer, sAnswer.contains("\"state\":\"success\""));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 where VIDEOID=9001"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMDOCUMENT where DOCID=" + nDoc));
	}

	@Test
	public void aDocumentWithAnEmbeddedVideoGetsItsRowAndItsPageTheVideo() throws Exception {
		int nVideoDoc = save("cvit_embedded", "cvit_tok8");
		// a channel that is published: the site's and its publish settings, an outline template and a detail template with the tag of embedded videos
		String sSiteId = String.valueOf(s_oChannel.getSiteId());
		int nChannel = PublishData.newChannel(s_oChannel.getSiteId(), NAME + "3");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", sSiteId, "DATAPATH", NAME, "STATUSESCANDOPUB", "1,2,10");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "v");
		String[] texts = { "<html><body>list</body></html>", "<html><body><TRS_VIDEO_FCK WIDTH=\"320\" HEIGHT=\"240\"/></body></html>" };
		for (int nType = 1; nType <= 2; nType++) {
			String sTemplate = call("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", sSiteId, "TempName", NAME + nType,
					"TempType", String.valueOf(nType), "OutputFileName", "index", "TempExt", "html", "TempText", texts[nType - 1]);
			call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
					sTemplate.replaceAll("\\D", ""), "TemplateType", String.valueOf(nType));
		}

		// the channels saved before the start (see start()) made the listeners of a first set of servers the ones notified:
		// the template employer cache of the started publish server is read again
		((ITemplateEmployCacheMgr) DreamFactory.createObjectById("ITemplateEmployCacheMgr")).reinit();

		String sHtml = "<p>text</p><div __fckvideo=\"true\" vid=\"" + nVideoDoc + "\">player</div><div>no video</div>";
		String sBody = call("wcm6_document", "save", "ChannelId", String.valueOf(nChannel), "ObjectId", "0",
				"DocTitle", "cvit_page", "DocHtmlCon", sHtml, "DocContent", "text");
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		int nDoc = Integer.parseInt(sBody.replaceAll("\\D", ""));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from XWCMFCKVIDEO where DB_FIELD_DOCUMENTID=" + nDoc
				+ " and DB_FIELD_DOCID=" + nVideoDoc + " and DB_FIELD_TITLE='cvit_embedded' and DB_FIELD_FILENAME='cvit_tok8.flv'"));

		// published: the page shows the embedded video (its picture from the thumbnail server at the tag's size)
		sBody = call("wcm6_publish", "publish", "ObjectType", "605", "ObjectIds", String.valueOf(nDoc), "PublishType", "3");
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		File fPage = new File(PublishData.PUBLISH_ROOT + NAME + "/v/t" + nDoc + ".html");
		for (int i = 0; i < 100 && !fPage.isFile(); i++)
			Thread.sleep(200);
		String sPage = CMyFile.readFile(fPage.getPath());
		assertTrue(sPage, sPage.contains("<img src=\"" + VSConfig.getThumbsHomeUrl() + "/cvit_tok8.jpg\" height=\"240\" width=\"320\"/>"));
	}

	@Test
	public void videosAreExportedAndImported() throws Exception {
		save("cvit_exp1", "cvit_tok9");
		save("cvit_exp2", "cvit_tok10");
		String sBody = call("wcm6_videodocument", "export", "ChannelId", String.valueOf(s_oChannel.getId()), "ExportFields",
				"DOCTITLE,DOCCONTENT");
		String sFile = sBody.replaceAll("<[^>]*>", "").trim();
		assertTrue(sBody, sFile.endsWith(".xml"));
		// the importer reads the file at the path it is given (the exporter's folder of temporary files)
		String sPath = FilesMan.getFilesMan().mapFilePath(sFile, FilesMan.PATH_LOCAL) + sFile;
		sBody = call("wcm6_videodocument", "importVideos", "ChannelId", String.valueOf(s_oChannel2.getId()), "ImportFile", sPath,
				"IgnoreTitleSim", "false");
		DBManager db = DBManager.getDBManager();
		for (String sToken : new String[] { "cvit_tok9", "cvit_tok10" }) {
			assertEquals(sBody, 1, db.sqlExecuteIntQuery("select count(*) from XWCMVIDEO_SP2 v, WCMDOCUMENT d where v.DOCID=d.DOCID and v.SRCFILENAME='"
					+ sToken + "' and d.DOCCHANNEL=" + s_oChannel2.getId()));
		}
	}

	@Test
	public void aFileOutsideTheUploadAndTemporaryFoldersIsNotImportedNorDeleted() throws Exception {
		File fOther = File.createTempFile("cvit", ".xml");
		CMyFile.writeFile(fOther.getPath(), "<WCMDOCUMENTS/>");
		String sBody = call("wcm6_videodocument", "importVideos", "ChannelId", String.valueOf(s_oChannel2.getId()), "ImportFile", fOther.getPath());
		assertTrue(sBody, sBody.startsWith("<fault>") && fOther.delete());
	}
}
