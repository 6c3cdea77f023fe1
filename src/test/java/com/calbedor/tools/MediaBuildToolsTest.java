package com.calbedor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.ConfigFileTool4Refactor;
import com.calbedor.infra.util.file.JavaScriptEscape;
import com.calbedor.util.MD5Digest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The media build and deploy tools run as their users run them (their main in a JVM of its
 * own) over an application tree the test makes; what they write is read back.
 */
public class MediaBuildToolsTest {
	private static final Charset GBK = Charset.forName("GBK");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;

	private String r;

	@Before
	public void makeTree() throws Exception {
		root = tmp.newFolder("wcm");
		r = root.getPath();
		write("app/a.jsp", GBK, "<%@ include file=\"../include/header.jsp\"%>\n"
				+ "<%=LocaleServer.getString(\"doc.list\", \"文档列表\")%>\n<span WCMAnt:param=\"btn.save\">保存</span>\n");
		write("app/b.jsp", GBK, "<p>b</p>\n");
		write("include/header.jsp", GBK, "<p>header</p>\n");
		write("app/js/b.js", StandardCharsets.UTF_8, "var s = \"你好\";\n");
	}

	private File write(String _sPath, Charset _cs, String _sText) throws Exception {
		File f = new File(_sPath.startsWith("/") ? _sPath : r + "/" + _sPath);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), _sText.getBytes(_cs));
		return f;
	}

	private String read(String _sPath, Charset _cs) throws Exception {
		return new String(Files.readAllBytes(new File(_sPath.startsWith("/") ? _sPath : r + "/" + _sPath).toPath()), _cs);
	}

	@Test
	public void mediaAndResourcesBuilt() throws Exception {
		// MediaBuilder: pages into the runtime folder, the presentation bundles rebuilt, missing
		// bundles of the English locale copied beside and into the release folder
		write("WEB-INF/classes/i18nmessage/i18nmessage.properties", GBK, "Hello.label1=你好\n");
		new File(r, "WEB-INF/classes/wcm6-locale").mkdirs();
		write("wcm_locales/en/WEB-INF/classes/locale/presentation_en.properties", GBK, "doc.list=Document list\n");
		String rel = tmp.getRoot() + "/rel/wcm";
		String out = ToolRun.run(root, MediaBuilder.class, r, rel);
		assertTrue(out, new File(tmp.getRoot(), "rel/app/a.jsp").isFile());
		assertTrue(read("WEB-INF/classes/locale/presentation_zh_CN.properties", GBK).contains("doc.list=文档列表"));
		assertTrue(read("WEB-INF/classes/locale/presentation_en.properties", GBK).contains("doc.list=文档列表"));
		assertFalse(new File(r, "WEB-INF/classes/locale/zh_CN.properties").exists());
		assertTrue(read("wcm_locales/en/WEB-INF/classes/i18nmessage/i18nmessage.properties", GBK).contains("Hello.label1=你好"));
		assertTrue(new File(rel, "WEB-INF/classes/i18nmessage/i18nmessage.properties").isFile());
		// a wrong call: one argument only
		out = ToolRun.run(root, MediaBuilder.class, r);
		assertTrue(out, out.contains("需要两个参数"));

		// CommonResourceBuilder: the combined scripts of the folder given
		write("app/js/easyversion/lightbase.js", StandardCharsets.UTF_8, "var lightbase = 1;\n");
		write("app/js/easyversion/elementmore.js", StandardCharsets.UTF_8, "var elementmore = 3;\n");
		ToolRun.run(root, CommonResourceBuilder.class, r + "/app");
		String s = read("app/js/runtime/lightlib.js", StandardCharsets.UTF_8);
		assertTrue(s, s.indexOf("var lightbase = 1;") >= 0 && s.indexOf("var lightbase = 1;") < s.indexOf("var elementmore = 3;"));

		// WCM61AutoList: the template tree of context/ into build/, names and placeholders from
		// config.txt, the operations script fetched from the address configured
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/opers.js", ex -> {
			byte[] b = "var opers = ['add'];".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			File gen = tmp.newFolder("gen");
			write(gen + "/config.txt", GBK, "ObjectClassName=Book\nLongObjectClassName=com.x.Book\nObjectDesc=图书\n"
					+ "ServiceProvider=BookProvider\nopersUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/opers.js\n");
			write(gen + "/context/xxx/xxx_list.jsp", GBK, "<title>$xxxName$</title> $Xxx$ $XXX$ $xxxObjClass$\n");
			write(gen + "/context/xxx/xxx_opers.js", StandardCharsets.UTF_8, "/*$opersdata$*/\nvar p = '$XxxProvider$';\n");
			ToolRun.run(gen, WCM61AutoList.class, gen.getPath(), "-doqueryjsp=false");
			assertEquals("<title>图书</title> Book BOOK com.x.Book", read(gen + "/build/book/book_list.jsp", GBK));
			assertEquals("var opers = ['add'];\nvar p = 'BookProvider';", read(gen + "/build/book/book_opers.js", StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void generatedModuleKeepsItsPictures() throws Exception {
		// WCM61AutoList: a picture of the template tree copied into build/ byte for byte, beside a page filled in
		File gen = tmp.newFolder("gen");
		write(gen + "/config.txt", GBK, "ObjectClassName=Book\nLongObjectClassName=com.x.Book\nObjectDesc=图书\nServiceProvider=BookProvider\n");
		write(gen + "/context/xxx/xxx_list.jsp", GBK, "<title>$xxxName$</title>\n");
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0,
				0x1f, 0x15, (byte) 0xc4, (byte) 0x89 };
		new File(gen, "context/xxx/images").mkdirs();
		Files.write(new File(gen, "context/xxx/images/icon.png").toPath(), png);
		ToolRun.run(gen, WCM61AutoList.class, gen.getPath(), "-doqueryjsp=false");
		assertEquals("<title>图书</title>", read(gen + "/build/book/book_list.jsp", GBK));
		assertArrayEquals(png, Files.readAllBytes(new File(gen, "build/book/images/icon.png").toPath()));
	}

	@Test
	public void digestsAndChangedFiles() throws Exception {
		// MediaFilesMD5Digest, then ModifiedFilesCollector: the files changed or added since
		File digest = new File(tmp.getRoot(), "digest.txt");
		ToolRun.run(root, MediaFilesMD5Digest.class, r + "/app", digest.getPath());
		Properties p = new Properties();
		p.load(Files.newInputStream(digest.toPath()));
		assertEquals(3, p.size());
		assertEquals(32, p.getProperty("js/b.js").length());
		write("app/js/b.js", StandardCharsets.UTF_8, "var s = \"changed\";\n");
		write("app/new.txt", StandardCharsets.UTF_8, "new\n");
		File collect = tmp.newFolder("collect");
		String out = ToolRun.run(root, ModifiedFilesCollector.class, r + "/app", digest.getPath(), collect.getPath(), "true");
		assertTrue(out, out.contains("Total [2] files."));
		File[] runs = collect.listFiles();
		assertEquals(1, runs.length);
		assertEquals("var s = \"changed\";\n", read(runs[0] + "/js/b.js", StandardCharsets.UTF_8));
		assertTrue(new File(runs[0], "new.txt").isFile());
		assertFalse(new File(runs[0], "a.jsp").exists());
		// without arguments: its usage
		assertTrue(ToolRun.run(root, ModifiedFilesCollector.class).contains("Usage:"));

		// MD5Digest: each application named under the folder given, into <name>.properties
		out = ToolRun.run(root, MD5Digest.class, tmp.getRoot() + "/", "wcm");
		p = new Properties();
		p.load(Files.newInputStream(new File(tmp.getRoot(), "wcm.properties").toPath()));
		assertTrue(out + p, p.containsKey("app/a.jsp") && p.containsKey("include/header.jsp"));
	}

	@Test
	public void pageAndScriptTools() throws Exception {
		// JSPIncludeFileFinder: the pages that other pages include
		File list = new File(tmp.getRoot(), "included.txt");
		ToolRun.run(root, JSPIncludeFileFinder.class, r, list.getPath());
		assertEquals("header.jsp\n", read(list.getPath(), StandardCharsets.UTF_8));

		// JavaScriptEscape: non-ASCII of the scripts as \\u escapes into the folder given
		File esc = new File(tmp.getRoot(), "esc");
		ToolRun.run(root, JavaScriptEscape.class, "-encoding", "UTF-8", "-d", esc.getPath(), r + "/app/js");
		assertEquals("var s = \"\\u4F60\\u597D\";\n", read(esc + "/b.js", StandardCharsets.UTF_8));
		// a wrong target: a file, not a folder
		String out = ToolRun.run(root, JavaScriptEscape.class, "-d", r + "/app/a.jsp", r + "/app/js");
		assertTrue(out, out.contains("not directory."));

		// ConfigFileTool4Refactor: the XML files of a source tree into folders named by their package
		write("src/com/calbedor/x/config.xml", StandardCharsets.UTF_8, "<config/>\n");
		write("src/com/calbedor/y/beans.xml", StandardCharsets.UTF_8, "<beans/>\n");
		write("src/com/calbedor/y/other.txt", StandardCharsets.UTF_8, "no\n");
		File domain = new File(tmp.getRoot(), "domain");
		ToolRun.run(root, ConfigFileTool4Refactor.class, r + "/src", domain.getPath());
		assertEquals("<config/>\n", read(domain + "/com.calbedor.x/config.xml", StandardCharsets.UTF_8));
		assertTrue(new File(domain, "com.calbedor.y/beans.xml").isFile());
		assertFalse(new File(domain, "com.calbedor.y/other.txt").exists());
	}
}
