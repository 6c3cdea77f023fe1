package com.calbedor.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support: runs a tool's main in a JVM of its own, in the folder given, on the test class path
 * (as `mvn exec:java` runs it from the root: its own System.out, working folder and System.exit);
 * gives back what it printed (standard output, then standard error).
 */
public class ToolRun {
	public static String run(File _dir, String[] _props, Class<?> _main, String... _args) throws Exception {
		// Under surefire, java.class.path may hold only its booter, so the test class path is
		// taken from surefire's own property when it is set.
		String sCp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Xmx256m");
		cmd.add("-Dfile.encoding=UTF-8");
		if (_props != null)
			for (int i = 0; i < _props.length; i++)
				cmd.add("-D" + _props[i]);
		cmd.add("-cp");
		cmd.add(sCp);
		cmd.add(_main.getName());
		for (int i = 0; i < _args.length; i++)
			cmd.add(_args[i]);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(_dir).redirectErrorStream(true);
		Process p = pb.start();
		// Stdin is closed, so a tool that reads it sees end of input instead of waiting.
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[8192];
		// Output is read to the end before waiting. Otherwise a full pipe would block the child,
		// and waitFor would never return.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String run(File _dir, Class<?> _main, String... _args) throws Exception {
		return run(_dir, null, _main, _args);
	}
}
