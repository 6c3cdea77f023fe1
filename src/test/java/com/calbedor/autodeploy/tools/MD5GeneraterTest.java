package com.calbedor.autodeploy.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MD5Generater run through its main over an application folder.
 */
public class MD5GeneraterTest {
	/**
	 * Each test gets a fresh root folder, so wcm.properties from one run never carries over to the
	 * next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String _sPath, String _sContent) throws Exception {
		File file = new File(tmp.getRoot(), _sPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), _sContent.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void mainListsMd5OfEveryMediaFileButSvnFolders() throws Exception {
		write("wcm/js/a.js", "var a = 1;");
		write("wcm/images/logo.gif", "GIF89a");
		// This file lies under .svn and must not show up among the keys below.
		write("wcm/.svn/entries", "10");
		String sApp = new File(tmp.getRoot(), "wcm").getPath();

		MD5Generater.main(new String[] { sApp });

		Properties props = new Properties();
		// The list is written into the application folder itself and named after that folder.
		try (FileInputStream in = new FileInputStream(new File(sApp, "wcm.properties"))) {
			props.load(in);
		}
		// Keys are paths relative to the application folder, with forward slashes. The TreeSet
		// sorts them, so the order of the folder walk does not matter.
		assertEquals("[images/logo.gif, js/a.js]", new TreeSet(props.keySet()).toString());
		byte[] digest = MessageDigest.getInstance("MD5").digest("var a = 1;".getBytes(StandardCharsets.UTF_8));
		// BigInteger(1, digest).toString(16) drops leading zeros, so a digest that starts with a
		// zero byte gives fewer than 32 hex digits.
		assertEquals(new BigInteger(1, digest).toString(16), props.getProperty("js/a.js"));
	}
}
