package com.calbedor.infra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodecsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signsAndVerifiesTheLoginTokenLayout() throws Exception {
		String sPrivate = tmp.getRoot() + "/private.key";
		String sPublic = tmp.getRoot() + "/public.key";
		assertTrue(CMyKeyGenerator.generatorKey(sPrivate, sPublic));
		CMySign signer = CMySign.getSign(sPrivate);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(7);
		dos.writeUTF("admin");
		byte[] sign = signer.sign(bos.toByteArray());
		dos.writeInt(sign.length);
		dos.write(sign);
		String sToken = signer.encodeRadix64(bos.toByteArray());

		CMySign verifier = CMySign.getVerify(sPublic);
		byte[] data = verifier.decodeRadix64(sToken.getBytes());
		assertTrue(verifier.verify(data, sign.length));
		// Changing one byte of the signed part must make verification fail.
		data[5] ^= 1;
		assertFalse(verifier.verify(data, sign.length));
	}

	@Test
	public void base64StreamsWrapLinesAndFlushThePadding() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Lines break after 76 characters with CRLF; 100 bytes leave one over 33 full groups,
		// which flush pads with "==".
		BASE64EncoderStream encoder = new BASE64EncoderStream(out, 76);
		encoder.write(data);
		encoder.flush();
		String sEncoded = out.toString("ISO-8859-1");
		assertEquals(76, sEncoded.indexOf("\r\n"));
		assertTrue(sEncoded.endsWith("=="));
		assertArrayEquals(data, BASE64DecoderStream.decode(sEncoded));
		BASE64DecoderStream decoder = new BASE64DecoderStream(new ByteArrayInputStream(out.toByteArray()));
		byte[] buffer = new byte[200];
		// The decoding stream skips the line breaks and returns all 100 bytes.
		assertEquals(100, decoder.read(buffer));
		decoder.close();
	}

	@Test
	public void convertsTextForNamesAndStorage() {
		assertEquals("zhongwena.html", PinyinHelper.convert("中文a.html"));
		assertEquals("ZWX", PinyinHelper.getFirstLetter("中文x", true));
		assertEquals("Z", PinyinHelper.getFirstLetter("中文", false));
		String sSecret = "pass:Word 1!";
		// Applying setAnotherChar twice restores the input, so one call both encodes and decodes.
		String sStored = CMyEncrypt.setAnotherChar(sSecret);
		assertFalse(sSecret.equals(sStored));
		assertEquals(sSecret, CMyEncrypt.setAnotherChar(sStored));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new CMyEncrypt().getMD5OfStr("abc"));
		// Columns may be bare or qualified by the given table; a semicolon or another table is
		// refused.
		assertTrue(SQLUtil.isValidOrder("WCMMetaTable", "DocOrder desc, WCMMetaTable.MetaDataId"));
		assertFalse(SQLUtil.isValidOrder("WCMMetaTable", "1;drop table x"));
		assertFalse(SQLUtil.isValidOrder("WCMMetaTable", "other.Id"));
	}
}
