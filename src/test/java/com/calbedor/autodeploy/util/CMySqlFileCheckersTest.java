package com.calbedor.autodeploy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calbedor.infra.util.CMyException;

/**
 * Each one-file tool run through its main(input, result) on a small SQL file.
 */
public class CMySqlFileCheckersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The name is 32 characters long, enough for both name-length checks to report it; "wcmconfig"
	 * is not reported.
	 */
	private static final String TRIGGER = "trg_wcmconfig_after_insert_check";

	private String m_sIn;

	@Before
	public void writeScript() throws Exception {
		File file = tmp.newFile("in.sql");
		// Each line feeds one tool: drop before create, a primary key constraint, a trigger whose
		// body has its own ';', go, print with Chinese, commit, reorg, set serverout, '/', and an
		// insert with no delete before it.
		Files.write(file.toPath(), ("drop table wcmconfig;\n"
				+ "create table wcmconfig (ckey varchar(50));\n"
				+ "alter table wcmconfig add constraint pk_wcmconfig primary key (ckey);\n"
				+ "create trigger " + TRIGGER + " after insert on wcmconfig\n"
				+ "begin\n"
				+ "  update wcmconfig set ckey='a';\n"
				+ "end\n"
				+ "go\n"
				+ "print 'DBUpdate 1: 中文'\n"
				+ "commit;\n"
				+ "reorg table wcmconfig;\n"
				+ "set serverout on\n"
				+ "/\n"
				+ "insert into wcmconfig(ckey)\n"
				+ "values('a');\n").getBytes(StandardCharsets.UTF_8));
		m_sIn = file.getPath();
	}

	private String result(String _sName) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), _sName).toPath()), StandardCharsets.UTF_8);
	}

	private String out(String _sName) {
		return new File(tmp.getRoot(), _sName).getPath();
	}

	@Test
	public void transformersRewriteTheScript() throws Exception {
		// Statement ends become '!' with CRLF, but the ';' inside the trigger body stays.
		CMyExclamProc4OracleFile.main(new String[] { m_sIn, out("exclam.sql") });
		String s = result("exclam.sql");
		assertTrue(s, s.startsWith("drop table wcmconfig!\r\ncreate table wcmconfig (ckey varchar(50))!\r\n"));
		assertTrue(s, s.contains("\n  update wcmconfig set ckey='a';\nend\n"));
		assertTrue(s, s.endsWith("\nvalues('a')!\r\n"));

		// The go line becomes an empty line.
		CMyGoSemiProc4SqlFile.main(new String[] { m_sIn, out("go.sql") });
		assertTrue(result("go.sql").contains("end\n\nprint 'DBUpdate"));

		// DB2: the commit and reorg lines become empty lines, and set serverout stays.
		CMyKeyWordsProc4DB2File.main(new String[] { m_sIn, out("db2.sql") });
		assertTrue(result("db2.sql").contains("'DBUpdate 1: 中文'\n\n\nset serverout on\n"));

		// Oracle: commit, set serverout and '/' become empty lines, and reorg stays.
		CMyKeyWordsProc4OracleFile.main(new String[] { m_sIn, out("oracle.sql") });
		assertTrue(result("oracle.sql").contains("'DBUpdate 1: 中文'\n\nreorg table wcmconfig;\n\n\ninsert"));

		// The print line becomes an empty line, and go stays.
		CMyPrintProc4SqlFile.main(new String[] { m_sIn, out("print.sql") });
		assertTrue(result("print.sql").contains("\ngo\n\ncommit;\n"));

		// The trigger's closing end gets ";!", and the go after it stays.
		CMyStoreSemi4OracleFile.main(new String[] { m_sIn, out("end.sql") });
		assertTrue(result("end.sql").contains("set ckey='a';\nend;!\ngo\n"));
	}

	@Test
	public void checkersReportWhatBreaksTheRules() throws Exception {
		CMyPriorityTableProc4SqlFile.main(new String[] { m_sIn, out("drop.log") });
		assertTrue(result("drop.log").contains("创建表wcmconfig之前有删除表wcmconfig的语句"));

		CMyInsertionSort4SqlFile.main(new String[] { m_sIn, out("insert.log") });
		assertTrue(result("insert.log").contains("insert语句不符合之前是delete语句的内容：\n\n第14行：\ninsert into wcmconfig(ckey)\nvalues('a');"));

		CMyPrimaryOn4SqlFile.main(new String[] { m_sIn, out("primary.log") });
		// Report entries are numbered from 1 within the log.
		assertTrue(result("primary.log").contains("\n1 add constraint pk_wcmconfig primary key (ckey);\n"));

		CMyNameLength4DB2File.main(new String[] { m_sIn, out("db2name.log") });
		assertTrue(result("db2name.log").contains("\n1 " + TRIGGER + "\n"));

		CMyNameLength4OracleFile.main(new String[] { m_sIn, out("oraname.log") });
		String s = result("oraname.log");
		assertTrue(s, s.contains("\n" + TRIGGER + "\n"));
		assertTrue(s, s.indexOf("wcmconfig\n") < 0);

		// A script with no problem still writes its log, overwriting the earlier one, and it comes
		// out empty.
		Files.write(new File(m_sIn).toPath(), "create table wcmconfig (ckey varchar(50));\n".getBytes(StandardCharsets.UTF_8));
		CMyPriorityTableProc4SqlFile.main(new String[] { m_sIn, out("drop.log") });
		assertEquals("", result("drop.log"));
	}

	@Test
	public void missingInputIsFileNotFoundError() throws Exception {
		try {
			CMyNameLength4OracleFile.main(new String[] { out("none.sql"), out("none.log") });
			fail();
		} catch (CMyException ex) {
			// A missing input ends in CMyException with error number 26 and is not passed over
			// silently.
			assertEquals(26, ex.getErrNo());
		}
	}
}
