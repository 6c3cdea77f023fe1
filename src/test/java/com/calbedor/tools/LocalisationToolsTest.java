package com.calbedor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The localisation build tools run as their users run them (their main in a JVM of its own)
 * over a small web application tree the test makes: pages (GBK), scripts and bundles; the pages and
 * bundles they write are read back.
 */
public class LocalisationToolsTest {
	/**
	 * Pages and server bundles are written and read as GBK; scripts use UTF-8 and script bundles
	 * GB2312.
	 */
	private static final Charset GBK = Charset.forName("GBK");

	/**
	 * The test's folder: LocaleAnalyzer skips every folder whose path holds "39", "lang", "locale"
	 * and the like, so its name is letters only (a TemporaryFolder's digits could hold "39").
	 */
	private Base tmp;

	/**
	 * The ten random letters after "clitools" keep parallel runs apart without adding digits to
	 * the path.
	 */
	static class Base {
		private final File m_fRoot;

		Base() throws Exception {
			StringBuilder sb = new StringBuilder("clitools");
			Random rnd = new Random();
			for (int i = 0; i < 10; i++)
				sb.append((char) ('a' + rnd.nextInt(26)));
			m_fRoot = new File(System.getProperty("java.io.tmpdir"), sb.toString());
			m_fRoot.mkdirs();
		}

		File getRoot() {
			return m_fRoot;
		}

		File newFolder(String _sName) {
			File f = new File(m_fRoot, _sName);
			f.mkdirs();
			return f;
		}

		void delete() throws Exception {
			try (Stream<Path> paths = Files.walk(m_fRoot.toPath())) {
				// Files.walk lists a folder before its contents; the reverse order deletes
				// children first, because File.delete does not remove a non-empty folder.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@After
	public void deleteTree() throws Exception {
		tmp.delete();
	}

	private File root, app;

	private String r;

	@Before
	public void makeTree() throws Exception {
		// A new tree per test, deleted after it, so no test reads another test's output.
		tmp = new Base();
		root = tmp.newFolder("wcm");
		app = new File(root, "app");
		r = root.getPath();
		// Each construct is one that a tool is checked on: WCMAnt:param, a WCMAnt:locale script,
		// WCMAnt:paramattr, an inline script string, LocaleServer.getString, an uncovered text and
		// a link.
		write("app/a.jsp", GBK, "<%@ page contentType=\"text/html;charset=GBK\" %>\n"
				+ "<html><head><title WCMAnt:param=\"page.title\">文档列表</title>\n"
				+ "<script src=\"/wcm/app/js/lang/zh.js\" WCMAnt:locale=\"/wcm/app/js/lang/$locale$.js\"></script>\n"
				+ "<script>\nvar sTip = \"请选择文档\";\n</script></head>\n"
				+ "<body><span WCMAnt:param=\"btn.save\">保存</span>\n"
				+ "<input type=\"button\" WCMAnt:paramattr=\"value:btn.close\" value=\"关闭\">\n"
				+ "<%=LocaleServer.getString(\"doc.list\", \"文档列表\")%>\n"
				+ "<div>未翻译的文字</div>\n<a href=\"/wcm/app/b.jsp\">b</a>\n</body></html>\n");
		// b.js holds Chinese and a wcm61_ name; plain.js holds no Chinese, so ChineseFinder must
		// skip it.
		write("app/js/b.js", StandardCharsets.UTF_8, "var sMsg = \"你好\";\nvar sName = wcm61_x;\n");
		write("app/js/plain.js", StandardCharsets.UTF_8, "var n = 1;\n");
		// The lang files give the label HELLO in both languages; JSLocaleLoader and
		// JSLocaleCollectorBridge rely on them.
		write("app/js/lang/cn.js", StandardCharsets.UTF_8, "HELLO : '你好',\n");
		write("app/js/lang/en.js", StandardCharsets.UTF_8, "HELLO : 'Hello',\n");
		// These two parts are expected combined into js/runtime/lightlib.js by the resource
		// analysers.
		write("app/js/easyversion/lightbase.js", StandardCharsets.UTF_8, "var lightbase = 1;\n");
		write("app/js/easyversion/extrender.js", StandardCharsets.UTF_8, "var extrender = 2;\n");
		new File(root, "console").mkdirs();
	}

	private File write(String _sPath, Charset _cs, String _sText) throws Exception {
		// A path starting with "/" is taken as absolute; any other is relative to the "wcm" root.
		File f = new File(_sPath.startsWith("/") ? _sPath : root.getPath() + "/" + _sPath);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), _sText.getBytes(_cs));
		return f;
	}

	private static String read(File _f, Charset _cs) throws Exception {
		return new String(Files.readAllBytes(_f.toPath()), _cs);
	}

	private String read(String _sPath, Charset _cs) throws Exception {
		return read(new File(_sPath.startsWith("/") ? _sPath : root.getPath() + "/" + _sPath), _cs);
	}

	@Test
	public void pagesLocalized() throws Exception {
		// Localizer: the record pass writes the page texts as the bundle, the next pass translates
		ToolRun.run(root, Localizer.class, r, "en", "true");
		String sProps = read("WEB-INF/classes/wcm6-locale/en.properties", GBK);
		assertTrue(sProps, sProps.contains("page.title=文档列表\n") && sProps.contains("btn.close=关闭\n"));
		// The keys are written in upper case; the translated page below shows they still match the
		// page's lower-case keys.
		write("WEB-INF/classes/wcm6-locale/en.properties", GBK, "PAGE.TITLE=Document list\nBTN.SAVE=Save\nBTN.CLOSE=Close\n");
		ToolRun.run(root, Localizer.class, r, "en");
		String sPage = read("app_en/a.jsp", GBK);
		assertTrue(sPage, sPage.contains("<title WCMAnt:param=\"page.title\">Document list</title>"));
		assertTrue(sPage, sPage.contains("<span WCMAnt:param=\"btn.save\">Save</span>"));
		assertTrue(sPage, sPage.contains("value=\"Close\">"));
		// Links and the locale script move to app_en, with $locale$ filled in as en.
		assertTrue(sPage, sPage.contains("src=\"/wcm/app_en/js/lang/en.js\"") && sPage.contains("href=\"/wcm/app_en/b.jsp\""));
		// The wcm61_ prefix of script names gets the locale as well, for example wcm61_x becomes
		// wcm61_en_x.
		assertTrue(read("app_en/js/b.js", StandardCharsets.UTF_8).contains("wcm61_en_x"));

		// Localizer2: into another folder, bundle from the folder given, recorded into .tmp
		File loc = tmp.newFolder("loc");
		// The bundle holds only PAGE.TITLE, so the record pass must list the other two keys in the
		// .tmp file.
		Files.write(new File(loc, "en.properties").toPath(), "PAGE.TITLE=Document list\n".getBytes(GBK));
		String out = ToolRun.run(root, Localizer2.class, r, tmp.getRoot() + "/out2", loc.getPath(), "en", "true", "app");
		assertTrue(out, read(tmp.getRoot() + "/out2/app/a.jsp", GBK).contains(">Document list</title>"));
		String sTmp = read(new File(loc, "en.properties.tmp"), GBK);
		assertTrue(sTmp, sTmp.contains("btn.save=保存") && sTmp.contains("btn.close=关闭"));
		// a wrong call: too few arguments, nothing written
		out = ToolRun.run(root, Localizer2.class, r, tmp.getRoot() + "/out3");
		assertTrue(out, out.contains("至少需要传入四个参数"));
		assertFalse(new File(tmp.getRoot(), "out3").exists());

		// Localizer2Builder: the same, then the missing keys merged into the bundle (backup kept)
		ToolRun.run(root, Localizer2Builder.class, r, tmp.getRoot() + "/out4", loc.getPath(), "en", "true", "app");
		assertTrue(read(tmp.getRoot() + "/out4/app/a.jsp", GBK).contains(">Document list</title>"));
		assertTrue(new File(loc, "en.properties.bak").isFile());
		sProps = read(new File(loc, "en.properties"), GBK);
		// The existing line stays first and the missing keys are added after it.
		assertTrue(sProps, sProps.startsWith("PAGE.TITLE=Document list\n") && sProps.contains("btn.save=") && sProps.contains("btn.close="));

		// OldLocalizer2: the bundle of the source tree, pages into the target tree
		ToolRun.run(root, OldLocalizer2.class, r + "/", tmp.getRoot() + "/old2/", "en");
		sPage = read(tmp.getRoot() + "/old2/app/a.jsp", GBK);
		assertTrue(sPage, sPage.contains(">Document list</title>") && sPage.contains("src=\"/wcm/app/js/lang/en.js\""));
	}

	@Test
	public void serverBundles() throws Exception {
		// LocalServerAuto: LocaleServer.getString calls of the pages into WEB-INF/classes/locale
		ToolRun.run(root, LocalServerAuto.class, r, "zh_CN");
		assertTrue(read("WEB-INF/classes/locale/zh_CN.properties", GBK).contains("doc.list=文档列表"));
		// LocaleServerCollector: the same into the file named
		ToolRun.run(root, LocaleServerCollector.class, app.getPath(), r + "/collected.properties");
		assertTrue(read("collected.properties", GBK).contains("doc.list=文档列表"));
		// LocaleServerBuilder: collected keys missing from the translated bundle are added
		File pres = write("presentation_en.properties", GBK, "doc.other=Other\n");
		ToolRun.run(root, LocaleServerBuilder.class, app.getPath(), pres.getPath());
		String s = read(pres, GBK);
		assertTrue(s, s.startsWith("doc.other=Other\n") && s.contains("doc.list="));
		assertTrue(new File(r, "presentation_en.properties.bak").isFile());

		// PropertiesMerger: the second file's values win
		write("m/a.properties", GBK, "k1=one\nk2=two\n");
		write("m/b.properties", GBK, "k2=TWO\nk3=three\n");
		ToolRun.run(root, PropertiesMerger.class, r + "/m/a.properties", r + "/m/b.properties", r + "/merged.properties");
		s = read("merged.properties", GBK);
		assertTrue(s, s.contains("k1=one\n") && s.contains("k2=TWO\n") && s.contains("k3=three\n"));
		// SymbolC2E: Chinese punctuation of a bundle folder into ASCII
		write("sym/s.properties", GBK, "k1=你好，世界！\nk2=（括号）\n");
		ToolRun.run(root, SymbolC2E.class, r + "/sym", r + "/symout");
		s = read("symout/s.properties", GBK);
		assertTrue(s, s.contains("k1=你好,世界!") && s.contains("k2=(括号)"));
	}

	@Test
	public void scriptBundles() throws Exception {
		// JSLocaleCollector: the Chinese strings of the scripts (key, separator, empty value)
		ToolRun.run(root, JSLocaleCollector.class, app.getPath(), r + "/js_tmp.properties");
		// Script bundle entries are: the string, a line of "=", the value, then a line of "#".
		String s = read("js_tmp.properties", Charset.forName("GB2312"));
		assertTrue(s, s.contains("你好\n=============\n") && s.contains("请选择文档\n=============\n"));
		// JSLocaleProperties: merge with a translated file; the keys it lacks
		File en = write("js_en.properties", Charset.forName("GB2312"),
				"你好\n=============\nHello\n#####################################\n"
						+ "请选择文档\n=============\nPlease choose a document\n#####################################\n");
		ToolRun.run(root, JSLocaleProperties.class, "merge", r + "/js_tmp.properties", en.getPath(), r + "/js_merged.properties");
		s = read("js_merged.properties", Charset.forName("GB2312"));
		assertTrue(s, s.contains("请选择文档\n=============\nPlease choose a document\n"));
		// 新词 is missing from the translated file and 你好 is not, so only 新词 is written out.
		write("js_new.properties", Charset.forName("GB2312"), "新词\n=============\n\n#####################################\n");
		ToolRun.run(root, JSLocaleProperties.class, "findNotExistsKeyToFile", r + "/js_new.properties", en.getPath(), r + "/js_missing.properties");
		s = read("js_missing.properties", Charset.forName("GB2312"));
		assertTrue(s, s.startsWith("新词\n") && !s.contains("你好"));

		// JSLocaleLoader: reads the lang files of the folders its setting names
		String[] paths = { "JSLocaleLoader.paths=" + app.getPath() };
		String out = ToolRun.run(root, paths, JSLocaleLoader.class);
		assertTrue(out, out.contains("loader加载文件:" + app.getPath() + "/js/lang/cn.js"));
		// JSLocaleCollectorBridge: strings with a known label get their English, the others are listed
		ToolRun.run(root, paths, JSLocaleCollectorBridge.class, app.getPath(), r + "/js_translated.properties", r + "/js_todo.properties");
		s = read("js_translated.properties", Charset.forName("GB2312"));
		assertTrue(s, s.contains("你好\n=============\nHello\n"));
		s = read("js_todo.properties", Charset.forName("GB2312"));
		// 请选择文档 has no label in the lang files, so it is listed for translation.
		assertTrue(s, s.contains("请选择文档") && !s.contains("你好"));

		// JSLocaleTranslator: the script strings replaced from the translated file
		ToolRun.run(root, JSLocaleTranslator.class, app.getPath() + "/", r + "/", en.getPath(), tmp.getRoot() + "/jsen/");
		s = read(tmp.getRoot() + "/jsen/app/js/b.js", StandardCharsets.UTF_8);
		assertTrue(s, s.contains("var sMsg = \"Hello\";"));
		assertTrue(read(tmp.getRoot() + "/jsen/app/a.jsp", GBK).contains("var sTip = \"Please choose a document\";"));
	}

	@Test
	public void findersAndAnalyzers() throws Exception {
		// LocaleAnalyzer: lines with Chinese that are not localized
		ToolRun.run(root, LocaleAnalyzer.class, app.getPath(), r + "/analyzed.txt");
		String s = read("analyzed.txt", StandardCharsets.UTF_8);
		assertTrue(s, s.contains("<div>未翻译的文字</div>"));
		// Text covered by WCMAnt is not reported.
		assertFalse(s, s.contains(">保存</span>"));
		// LocaleChecker: Chinese in scripts that no LANG/WCMAnt lookup covers
		ToolRun.run(root, LocaleChecker.class, app.getPath(), r + "/checked.txt");
		s = read("checked.txt", StandardCharsets.UTF_8);
		assertTrue(s, s.contains("var sTip = \"请选择文档\";"));
		// ChineseFinder: only the files holding Chinese are copied
		ToolRun.run(root, ChineseFinder.class, app.getPath(), r + "/found");
		assertTrue(new File(r, "found/js/b.js").isFile() && new File(r, "found/a.jsp").isFile());
		assertFalse(new File(r, "found/js/plain.js").exists());
		// LocaleTools (find only): the strings of the Java sources into i18nmessage.properties
		File java = write("java/com/x/Hello.java", StandardCharsets.UTF_8,
				"package com.x;\n\npublic class Hello {\n\tpublic String hi() {\n\t\treturn \"你好世界\";\n\t}\n}\n");
		// "true" asks for finding only, so the source below stays unchanged.
		ToolRun.run(root, LocaleTools.class, r + "/java", "true");
		s = read("java/com/x/i18nmessage.properties", StandardCharsets.UTF_8);
		assertTrue(s, s.contains("Hello.label1=你好世界"));
		assertTrue(read(java, StandardCharsets.UTF_8).contains("return \"你好世界\";"));

		// ResourceAnalyzer and OldResourceAnalyzer: the combined scripts built in the source, the pages into the runtime
		String[] tools = { ResourceAnalyzer.class.getName(), OldResourceAnalyzer.class.getName() };
		for (int i = 0; i < tools.length; i++) {
			// The combined script is deleted before each tool, so reading it proves that this tool
			// built it and not the previous one.
			new File(app, "js/runtime/lightlib.js").delete();
			ToolRun.run(root, Class.forName(tools[i]), app.getPath(), tmp.getRoot() + "/rt" + i + "/app");
			s = read("app/js/runtime/lightlib.js", StandardCharsets.UTF_8);
			assertTrue(tools[i] + s, s.contains("var lightbase = 1;") && s.contains("var extrender = 2;"));
			// The page is copied unchanged into rt0/app or rt1/app.
			assertEquals(read("app/a.jsp", GBK), read(tmp.getRoot() + "/rt" + i + "/app/a.jsp", GBK));
		}
	}
}
