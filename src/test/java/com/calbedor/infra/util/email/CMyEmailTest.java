package com.calbedor.infra.util.email;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The mail headers composed for sending.
 */
public class CMyEmailTest {
	@Test
	public void mailWithoutSubjectKeepsItsDateHeader() {
		CMyEmail mail = new CMyEmail();
		mail.setFrom("a@localhost");
		mail.setTo("b@localhost");
		// An empty subject still writes the Subject header, followed directly by Date.
		mail.setSubject("");
		String data = mail.composeMail();
		assertTrue(data, data.contains("Subject: \r\nDate: "));
	}
}
