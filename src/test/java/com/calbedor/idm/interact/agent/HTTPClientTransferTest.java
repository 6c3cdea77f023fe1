package com.calbedor.idm.interact.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calbedor.idm.standin.IdsStandInServer;

import java.io.IOException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent's HTTP transfer (protocol.http=true) against the IDS stand-in: start of a known
 * application, refusal of an unknown one.
 */
public class HTTPClientTransferTest {

	private static IdsStandInServer ids;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server take a free port; getPort gives the one bound.
		ids = new IdsStandInServer("127.0.0.1", 0);
		ids.start();
		ids.addCoApp("wcm");
	}

	@AfterClass
	public static void stop() {
		ids.stop();
	}

	@Test
	public void startsKnownApplicationAndRefusesUnknown() throws Exception {
		Properties props = new Properties();
		props.setProperty("protocol.http.url", ids.getAgentUrl());
		HTTPClientTransfer transfer = new HTTPClientTransfer("127.0.0.1", ids.getPort(), "wcm", "test", props);
		transfer.init();
		transfer.initCoAppConfig();
		// The node key is the IDS host with a leading dot.
		assertEquals(".127.0.0.1", transfer.getNodeKeyOfIDSServer());
		assertEquals("wcm", ids.getStartParameters("wcm")[0]);

		try {
			// "other" is not a co-application of ids, so initCoAppConfig throws IOException.
			new HTTPClientTransfer("127.0.0.1", ids.getPort(), "other", "test", props).initCoAppConfig();
			fail("an application unknown to the IDS must not start");
		} catch (IOException e) {
			// expected
		}
	}
}
