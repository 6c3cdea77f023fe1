package com.calbedor.idm.interact.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The agent/IDS packet format: what goes in comes out, broken packets are refused.
 */
public class PacketUtilTest {

	@Test
	public void roundTripKeepsNullItemsAndCharset() throws Exception {
		// -116 fits a signed byte; GBK travels as the charset of the packet.
		byte[] bytes = new ResponsePacket((byte) 4, (byte) -116, new String[] { "用户", null, "" }, "GBK").toBytes();
		// The 16-byte header is not counted in the body length.
		assertEquals(bytes.length - 16, PacketUtil.parseBodyLength(bytes));
		ProtocolPacket p = PacketUtil.parseFromBytes(bytes);
		assertTrue(p instanceof ResponsePacket);
		assertEquals(-116, ((ResponsePacket) p).getErrCode());
		assertEquals(4, p.getProcessCommand());
		assertEquals("GBK", p.getCharset());
		assertEquals(3, p.getDataCountAsInt());
		assertEquals("用户", p.getData(0));
		// A null item comes back as null, kept apart from the empty string.
		assertNull(p.getData(1));
		assertEquals("", p.getData(2));
		// Null data and a null charset still parse back as a request.
		assertTrue(PacketUtil.parseFromBytes(new RequestPacket((byte) 81, null, null).toBytes()) instanceof RequestPacket);
	}

	@Test
	public void refusesBrokenPackets() throws Exception {
		byte[] good = new RequestPacket((byte) 1, new String[] { "wcm", "session" }, null).toBytes();
		assertRefused(Arrays.copyOf(good, good.length - 3));
		byte[] badMagic = good.clone();
		badMagic[0] = 'X';
		assertRefused(badMagic);
		byte[] itemTooLong = good.clone();
		// Byte 19 is set so that an item claims more bytes than the packet has.
		itemTooLong[19] = 100;
		assertRefused(itemTooLong);
		try {
			// 40000 characters encode to at least 40000 bytes, over the 32767 limit, so the
			// constructor throws.
			new RequestPacket((byte) 1, new String[] { new String(new char[40000]) }, null);
			fail("a body over 32767 bytes must be refused");
		} catch (com.calbedor.idm.exception.IdMException e) {
			// expected
		}
	}

	private static void assertRefused(byte[] bytes) {
		try {
			PacketUtil.parseFromBytes(bytes);
			fail("accepted a broken packet");
		} catch (IOException e) {
			// expected
		}
	}
}
