package com.calbedor.web;

/**
 * Test support, to try the application from the command line behind the licence checks: starts the
 * web application in Jetty on a free loopback port (behind DBManager's key check), logs the user
 * given as first argument (default admin) in behind LoginHelper's licence check, prints the address
 * and the session cookie, and runs until stopped (Ctrl-C).
 * <p>
 * mvn -q test-compile exec:java -Dexec.mainClass=com.calbedor.web.TryWebApp -Dexec.classpathScope=test
 */
public class TryWebApp {
	public static void main(String[] args) throws Exception {
		String sUserName = args.length > 0 ? args[0] : "admin";
		final WebAppRunner runner = WebAppRunner.start(true);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					runner.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		String sCookie = runner.login(sUserName);
		System.out.println("url:    " + runner.getBaseUrl());
		System.out.println("cookie: " + sCookie);
		System.out.println("try:    curl -s -b '" + sCookie + "' '" + runner.getBaseUrl()
				+ "/center.do?ServiceId=wcm6_doclevel&MethodName=query'");
		Thread.currentThread().join();
	}
}
