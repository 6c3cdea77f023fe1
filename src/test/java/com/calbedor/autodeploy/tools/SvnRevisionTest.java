package com.calbedor.autodeploy.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The revision of a local working copy (of a repository made in the test folder, at revision 2),
 * read by the Ant task SvnRevisionTask from a build file and by SVNUtil's main.
 */
public class SvnRevisionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File m_fWorkCopy;

	@Before
	public void checkOutRevisionTwo() throws Exception {
		FSRepositoryFactory.setup();
		SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repos"), true, false);
		File fSource = tmp.newFolder("src");
		Files.write(new File(fSource, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
		SVNClientManager manager = SVNClientManager.newInstance();
		try {
			// The mkdir makes revision 1 and the import revision 2. The HEAD checkout of trunk
			// therefore leaves the working copy at revision 2.
			manager.getCommitClient().doMkDir(new SVNURL[] { url.appendPath("trunk", false) }, "r1");
			manager.getCommitClient().doImport(fSource, url.appendPath("trunk/src", false), "r2", null, true, true,
					SVNDepth.INFINITY);
			m_fWorkCopy = new File(tmp.getRoot(), "wc");
			manager.getUpdateClient().doCheckout(url.appendPath("trunk", false), m_fWorkCopy, SVNRevision.HEAD,
					SVNRevision.HEAD, SVNDepth.INFINITY, false);
		} finally {
			// Disposing in finally releases the client's resources even when a commit or the
			// checkout fails.
			manager.dispose();
		}
	}

	private Project antProject() throws Exception {
		Project project = new Project();
		project.init();
		// The build file is read from the test classpath. Its target "rev" reads the folder given
		// in the property wc.
		ProjectHelper.configureProject(project, new File(getClass().getResource("/tools/svnrevision.xml").toURI()));
		return project;
	}

	@Test
	public void antTaskSetsWorkingCopyRevisionPlusOffset() throws Exception {
		Project project = antProject();
		// It is set as a user property, which in Ant a property task in the build file cannot
		// override.
		project.setUserProperty("wc", m_fWorkCopy.getPath());
		project.executeTarget("rev");
		// The task adds the build file's offset, 11474, to the working copy's revision 2.
		assertEquals(String.valueOf(2 + 11474), project.getProperty("svn.revision"));
	}

	@Test
	public void antTaskFailsBuildOutsideAWorkingCopy() throws Exception {
		Project project = antProject();
		project.setUserProperty("wc", tmp.newFolder("plain").getPath());
		try {
			project.executeTarget("rev");
			throw new AssertionError("no BuildException");
		} catch (BuildException ex) {
			// The failure message must name the folder that is not a working copy.
			assertTrue(ex.getMessage(), ex.getMessage().contains("plain"));
		}
	}

	@Test
	public void svnUtilMainPrintsWorkingCopyRevision() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// SVNUtil takes its path from this system property. Both it and System.out are restored in
		// finally so later tests run unchanged.
		System.setProperty("SVNUtil.path", m_fWorkCopy.getPath());
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SVNUtil.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.clearProperty("SVNUtil.path");
		}
		String sOut = out.toString("UTF-8");
		assertTrue(sOut, sOut.contains("the revision from local is : 2"));
	}
}
