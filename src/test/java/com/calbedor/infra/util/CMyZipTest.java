package com.calbedor.infra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calbedor.infra.util.jazzlib.ZipEntry;
import com.calbedor.infra.util.jazzlib.ZipInputStream;
import com.calbedor.infra.util.jazzlib.ZipOutputStream;

public class CMyZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sorted so the checks do not depend on entry order in the archive.
	 */
	private static List names(Enumeration _items) {
		List names = new ArrayList();
		while (_items.hasMoreElements()) {
			names.add(((ZipEntry) _items.nextElement()).getName());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void zipsDirectoriesAndUnzipsThemBack() throws Exception {
		String sRoot = tmp.getRoot().getPath() + "/";
		CMyFile.writeFile(sRoot + "style/a.css", "a{}");
		CMyFile.writeFile(sRoot + "style/images/模板.gif", "GIF");
		CMyFile.writeFile(sRoot + "one.xml", "<x/>");

		CMyZip flat = new CMyZip();
		flat.setZipFileName(sRoot + "out/flat.zip");
		// With true only the directory's own files go in, under its name; images is left out.
		flat.addToZip(sRoot + "style", true);
		flat.addToZip(sRoot + "one.xml", "renamed.xml");
		// A missing file is skipped without failing the archive.
		flat.addToZip(sRoot + "missing.txt");
		flat.done();
		CMyUnzip unzip = new CMyUnzip();
		unzip.setZipFile(sRoot + "out/flat.zip");
		assertEquals("[renamed.xml, style/a.css]", names(unzip.getItems()).toString());

		CMyZip deep = new CMyZip();
		deep.setEncoding("GBK");
		deep.setZipFileName(sRoot + "out/deep.zip");
		// With false subdirectories are included; setting setZipWithChildDirPath after adding
		// still makes names relative to the added directory.
		deep.addToZip(sRoot + "style", false);
		deep.setZipWithChildDirPath(true);
		deep.done();
		unzip.setZipFile(sRoot + "out/deep.zip");
		// The reader uses the writer's encoding so the Chinese entry name matches.
		unzip.setEncoding("GBK");
		assertNotNull(unzip.getItem("images/模板.gif"));
		assertNull(unzip.getItem("style/a.css"));
		unzip.unzip(sRoot + "x", true);
		assertEquals("GIF", CMyFile.readFile(sRoot + "x/images/模板.gif"));
		CMyFile.writeFile(sRoot + "x/renamed.xml", "old");
		// With false existing files are kept, so renamed.xml stays "old" while the other entries
		// are written.
		CMyUnzip.unzip(sRoot + "out/flat.zip", sRoot + "x", false);
		assertEquals("old", CMyFile.readFile(sRoot + "x/renamed.xml"));
		assertEquals("a{}", CMyFile.readFile(sRoot + "x/style/a.css"));
	}

	@Test
	public void aFileIsReadWhenItIsAdded() throws Exception {
		// the template exporter deletes each temporary file right after adding it, before done()
		String sRoot = tmp.getRoot().getPath() + "/";
		CMyFile.writeFile(sRoot + "temp/page.html", "<html>页</html>");
		CMyZip zip = new CMyZip();
		zip.setZipFileName(sRoot + "out/t.zip");
		zip.addToZip(sRoot + "temp/page.html", "page");
		CMyFile.deleteFile(sRoot + "temp/page.html");
		zip.done();
		CMyUnzip.unzip(sRoot + "out/t.zip", sRoot + "y", true);
		// The entry name "page" has no extension and is written out as is.
		assertEquals("<html>页</html>", CMyFile.readFile(sRoot + "y/page"));
	}

	@Test
	public void streamsKeepTheNameEncoding() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		zos.setEncoding("GBK");
		zos.putNextEntry(new ZipEntry("目录/文件.txt"));
		zos.write("内容".getBytes("UTF-8"));
		zos.finish();
		zos.close();

		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The entry name is decoded with the encoding it was written in; null marks the end.
		ZipEntry entry = zis.getNextEntry("GBK");
		assertEquals("目录/文件.txt", entry.getName());
		byte[] buffer = new byte[64];
		int nRead = zis.read(buffer, 0, buffer.length);
		assertEquals("内容", new String(buffer, 0, nRead, "UTF-8"));
		assertNull(zis.getNextEntry("GBK"));
		zis.close();
	}
}
