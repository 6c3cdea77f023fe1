package com.calbedor.infra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calbedor.infra.util.store.FileStore;

public class CMyFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsPathsAndNames() {
		// Both '/' and '\' split a path here, and only the last '.' starts the extension.
		assertEquals("b.tar.gz", CMyFile.extractFileName("d:\\a/b.tar.gz"));
		// With an explicit separator only that one splits, so the backslash stays in the name.
		assertEquals("x\\b.txt", CMyFile.extractFileName("a/x\\b.txt", "/"));
		assertEquals("d:\\a/", CMyFile.extractFilePath("d:\\a/b.txt"));
		assertEquals("gz", CMyFile.extractFileExt("a/b.tar.gz"));
		// A dot in a directory name is not taken as an extension.
		assertEquals("", CMyFile.extractFileExt("a.d/b"));
		assertEquals("b.tar", CMyFile.extractMainFileName("a/b.tar.gz"));
		assertEquals("a.d/b", CMyFile.excludeFileExt("a.d/b"));
		assertEquals("a/b", CMyFile.excludeFileExt("a/b.txt"));
		// The query and fragment are dropped first, even when they contain '/'.
		assertEquals("p.jsp", CMyFile.extractHttpFileName("http://h/a/p.jsp?x=/y#z"));
	}

	@Test
	public void writesReadsCopiesAndMoves() throws Exception {
		String sRoot = tmp.getRoot().getPath() + File.separator;
		String sFile = sRoot + "sub/a.txt";
		// Missing parent directories are created on write.
		assertTrue(CMyFile.writeFile(sFile, "中文 text", "GBK"));
		assertEquals("中文 text", CMyFile.readFile(sFile, "GBK"));
		// A leading UTF-8 byte order mark is dropped when reading without a charset.
		Files.write(new File(sRoot + "bom.txt").toPath(), new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'o', 'k' });
		assertEquals("ok", CMyFile.readFile(sRoot + "bom.txt"));

		assertTrue(CMyFile.copyFile(sFile, sRoot + "new/dir/b.txt", false));
		// Without overwrite an existing target gives false and keeps its bytes, as the next check
		// shows.
		assertFalse(CMyFile.copyFile(sRoot + "bom.txt", sRoot + "new/dir/b.txt", false));
		assertArrayEquals(CMyFile.readBytesFromFile(sFile), CMyFile.readBytesFromFile(sRoot + "new/dir/b.txt"));
		// A directory target receives the file under its own name.
		assertTrue(CMyFile.copyFile(sRoot + "bom.txt", sRoot + "new", true));
		assertTrue(CMyFile.fileExists(sRoot + "new/bom.txt"));

		assertTrue(CMyFile.copyFileDir(sRoot + "new", sRoot + "copy", false));
		assertEquals("中文 text", CMyFile.readFile(sRoot + "copy/dir/b.txt", "GBK"));
		// The extension filter ignores case and lists only files directly in the directory, not
		// those under dir.
		FileStore[] txt = CMyFile.listFiles(sRoot + "copy", ".TXT");
		assertEquals(1, txt.length);
		assertEquals("bom.txt", txt[0].getName());
		assertEquals("dir", CMyFile.listSubDirectories(sRoot + "copy")[0].getName());

		assertTrue(CMyFile.moveFile(sRoot + "copy/bom.txt", sRoot + "moved/c.txt"));
		assertFalse(CMyFile.fileExists(sRoot + "copy/bom.txt"));
		assertEquals("ok", CMyFile.readFile(sRoot + "moved/c.txt"));
		// deleteDir removes a directory that still has content.
		assertTrue(CMyFile.deleteDir(sRoot + "copy"));
		assertFalse(CMyFile.pathExists(sRoot + "copy"));
	}

	@Test
	public void reportsMissingFilesWithErrorNumber() {
		// A missing file throws CMyException with ERR_FILE_NOTFOUND rather than returning null.
		try {
			CMyFile.readFile(tmp.getRoot().getPath() + "/none.txt");
			fail();
		} catch (CMyException ex) {
			assertEquals(CMyFile.ERR_FILE_NOTFOUND, ex.getErrNo());
		}
		try {
			CMyFile.copyFile(tmp.getRoot().getPath() + "/none.txt", tmp.getRoot().getPath() + "/x.txt");
			fail();
		} catch (CMyException ex) {
			assertEquals(CMyFile.ERR_FILE_NOTFOUND, ex.getErrNo());
		}
	}

	@Test
	public void mapsClassPathResources() {
		// A class path resource maps to a file path; an unknown one gives null.
		String sPath = CMyFile.mapResouceFullPath("/com/calbedor/infra/util/CMyFile.class");
		assertTrue(sPath, CMyFile.fileExists(sPath));
		assertNull(CMyFile.mapResouceFullPath("no/such/resource.ini"));
	}
}
