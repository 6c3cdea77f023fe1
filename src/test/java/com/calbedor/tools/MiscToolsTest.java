package com.calbedor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.components.common.trsvote.VoteSoapClient;
import com.calbedor.components.metadata.definition.excel.PinyinHelperForDBFieldName;
import com.calbedor.components.stat.tool.StatPageGener;
import com.calbedor.components.wcm.wcmx.help.WcmHelpUpdate;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.key.MachineCodeDetector;
import com.calbedor.scene.tools.SceneNodeParser;
import com.calbedor.scene.tools.SceneNodeToXML;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.ServiceManagerClient;
import org.apache.soap.server.http.RPCRouterServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The miscellaneous tools run as their users run them (their main in a JVM of its own), on
 * input the test makes.
 */
public class MiscToolsTest {
	private static final Charset GBK = Charset.forName("GBK");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String _sPath, Charset _cs, String _sText) throws Exception {
		File f = new File(tmp.getRoot(), _sPath);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), _sText.getBytes(_cs));
		return f;
	}

	@Test
	public void printingTools() throws Exception {
		File dir = tmp.getRoot();
		// MachineCodeDetector: the key library's stand-in has no key, so it says why there is no code
		String out = ToolRun.run(dir, MachineCodeDetector.class);
		assertTrue(out, out.startsWith("can't get machinecode, cause by:") && out.contains("No key installed"));
		// CharsetDetector: the charset of each file named
		File gbk = write("gbk.htm", GBK, "<html><body>这是一个用国标码写成的中文网页，内容较长一些以便识别。</body></html>");
		File utf8 = write("utf8.htm", StandardCharsets.UTF_8, "<html><body>这是一个用统一码写成的中文网页，内容较长一些以便识别。</body></html>");
		out = ToolRun.run(dir, CharsetDetector.class, gbk.getPath(), utf8.getPath());
		// One charset is printed per file, in argument order. Any of the GB family is accepted for
		// the GBK file.
		assertTrue(out, out.matches("(?s).*(GBK|GB2312|GB18030)\\s+UTF-8\\s*"));
		// PinyinHelperForDBFieldName: a field name from a Chinese label (digits, spaces and what
		// stands in brackets left out); with no label it prints nothing
		assertEquals("wendangbiaoti\n", ToolRun.run(dir, PinyinHelperForDBFieldName.class, "文档 标题2(中文)"));
		assertEquals("", ToolRun.run(dir, PinyinHelperForDBFieldName.class));
		// VoteSoapClient: a wrong call (no vote id) is refused
		out = ToolRun.run(dir, VoteSoapClient.class, "http://127.0.0.1:1/soap/servlet/rpcrouter");
		assertTrue(out, out.contains("sUrl,sVoteId"));
	}

	@Test
	public void generatedPagesAndFlows() throws Exception {
		// StatPageGener: the templates with the prefix, its description and the SQL put in
		write("stat/template/barchart.jsp", StandardCharsets.UTF_8, "<title>#PREFIX_DESC#</title>\n<%String sql=\"#STAT_SQL#\";%> #PREFIX#\n");
		write("stat/template/style.css", StandardCharsets.UTF_8, "a{}\n");
		ToolRun.run(tmp.getRoot(), StatPageGener.class, tmp.getRoot() + "/stat");
		// The prefix "sitesource", its description and the SQL come from the tool, not from this
		// input. Output files are named <prefix>_<template name>.
		assertEquals("<title>文档来源</title>\n<%String sql=\"/*test sql*/\";%> sitesource\n",
				new String(Files.readAllBytes(new File(tmp.getRoot(), "stat/sitesource/sitesource_barchart.jsp").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(tmp.getRoot(), "stat/sitesource/sitesource_style.css").isFile());

		// SceneNodeParser and SceneNodeToXML: the flow description files of the folder given
		write("scene/passport.txt", GBK, "办理护照\n\t提交申请\n\t\t符合条件\t受理\n\t\t不符合\t退回\n");
		String out = ToolRun.run(tmp.getRoot(), SceneNodeParser.class, tmp.getRoot() + "/scene/");
		assertTrue(out, out.contains("第一个节点！[办理护照]"));
		out = ToolRun.run(tmp.getRoot(), SceneNodeToXML.class, tmp.getRoot() + "/scene/");
		assertTrue(out, out.contains("<Rect label=\"办理护照\"") && out.contains("<Connector label=\"退回\"")
				&& out.contains("<Shape label=\"受理\""));
		// a description with two branches under the start: refused
		write("scene2/bad.txt", GBK, "办理护照\n\t提交申请\n\t补充材料\n");
		out = ToolRun.run(tmp.getRoot(), SceneNodeToXML.class, tmp.getRoot() + "/scene2/");
		// A refused description must produce no partial graph XML.
		assertTrue(out, out.contains("只能有一个分支") && !out.contains("<FDGraphModel"));
		// a description whose last step has no further branch: drawn, not refused
		write("scene3/short.txt", GBK, "办理护照\n\t提交申请\n");
		out = ToolRun.run(tmp.getRoot(), SceneNodeToXML.class, tmp.getRoot() + "/scene3/");
		assertTrue(out, out.contains("<Shape label=\"提交申请\"") && !out.contains("NullPointerException"));
	}

	@Test
	public void helpPagesWrittenOut() throws Exception {
		File data = new File(tmp.getRoot(), "wcmhelp.data");
		// The rows go into the application database shared with UpgradeToolsTest. They are deleted
		// in finally, so a failing tool leaves nothing behind. The data file is already written by
		// then.
		try (Connection c = UpgradeToolsTest.appDb(); Statement st = c.createStatement()) {
			st.execute("INSERT INTO WCMHELP (WCMHELPID, TITLE, JSPURL, KEYWORDS, HTML, CRUSER, CRTIME) VALUES "
					+ "(990001, '文档帮助', 'document/document_list.jsp', '文档', '<p>文档列表</p>', 'admin', NOW()), "
					+ "(990002, 'Site help', 'site/site_list.jsp', 'site', '<p>sites</p>', 'admin', NOW())");
			try {
				// The tool's class name is the first argument to BehindLicence, which runs it. No
				// system properties are passed.
				ToolRun.run(tmp.getRoot(), null, BehindLicence.class, WcmHelpUpdate.class.getName(), data.getPath());
			} finally {
				st.execute("DELETE FROM WCMHELP WHERE WCMHELPID IN (990001, 990002)");
			}
		}
		String s = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		assertTrue(s, s.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WCMHELPS>"));
		// The markup in HTML is escaped. The assertions fix the element order: HTML before JSPURL,
		// and TITLE before WCMHELPID.
		assertTrue(s, s.contains("<HTML>&lt;p&gt;文档列表&lt;/p&gt;</HTML><JSPURL>document/document_list.jsp</JSPURL>"));
		assertTrue(s, s.contains("<TITLE>Site help</TITLE><WCMHELPID>990002</WCMHELPID>"));
	}

	@Test
	public void voteServerAnswersTheClient() throws Exception {
		// the vote server of the code (VoteSoapServer) behind the SOAP library's router, in Jetty on loopback
		File ds = new File(tmp.getRoot(), "DeployedServices.ds");
		// DefaultConfigManager keeps deployed services in the file ds, which is checked after the
		// deploy.
		File conf = write("soap.xml", StandardCharsets.UTF_8, "<soapServer><configManager value=\"org.apache.soap.server.DefaultConfigManager\">"
				+ "<option name=\"filename\" value=\"" + ds + "\"/></configManager></soapServer>");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, read after start through getLocalPort.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/soap");
		ServletHolder router = new ServletHolder(new RPCRouterServlet());
		router.setInitParameter("ConfigFile", conf.getPath());
		context.addServlet(router, "/servlet/rpcrouter");
		server.setHandler(context);
		server.start();
		try {
			String sUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/soap/servlet/rpcrouter";
			DeploymentDescriptor dd = new DeploymentDescriptor();
			dd.setID("urn:VoteSoapServer");
			dd.setProviderType(DeploymentDescriptor.PROVIDER_JAVA);
			dd.setProviderClass("com.calbedor.components.common.trsvote.VoteSoapServer");
			dd.setScope(DeploymentDescriptor.SCOPE_APPLICATION);
			dd.setMethods(new String[] { "testVoteSoapServer" });
			// The service must be deployed before the client calls it, or the router does not know
			// the urn.
			new ServiceManagerClient(new URL(sUrl)).deploy(dd);
			String out = ToolRun.run(tmp.getRoot(), VoteSoapClient.class, sUrl, "vote42");
			// The server's answer ends with the vote id that was sent, "vote42".
			assertTrue(out, out.contains("\n1\n[name=return] [type=class java.lang.String] [value=VoteSoapServer is running.vote42]"));
			assertTrue(ds.isFile());
		} finally {
			// The server is stopped in finally, so a failed assertion does not leave Jetty holding
			// the port.
			server.stop();
		}
	}
}
