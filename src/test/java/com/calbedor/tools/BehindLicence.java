package com.calbedor.tools;

import com.calbedor.infra.persistent.db.DBManagerStarter;

import java.util.Arrays;

/**
 * Test support: runs a tool's main behind DBManager's licence check (DBManagerStarter; the check
 * itself is not passed), in the JVM that ToolRun starts. Arguments: the tool's class, then its own
 * arguments. Ends the JVM when the tool returns (the pool's threads would keep it running).
 */
public class BehindLicence {
	public static void main(String[] args) throws Exception {
		// The starter runs before the tool, so the tool's main finds DBManager ready.
		DBManagerStarter.start();
		try {
			// The cast to Object passes the copied array as the single argument, not as the
			// varargs list of invoke.
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null,
					(Object) Arrays.copyOfRange(args, 1, args.length));
		} catch (Throwable t) {
			// Errors go to standard output, where the caller reads the tool's output.
			t.printStackTrace(System.out);
		}
		System.out.flush();
		// Without exit the pool's threads would keep the JVM alive after the tool returns.
		System.exit(0);
	}
}
