package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.exception.IdMException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Parses packets of the agent/IDS protocol (see {@link ProtocolConst}).
 */
public class PacketUtil {

	/** the body length written in a packet head (bytes 6-7) */
	public static short parseBodyLength(byte[] head) throws IOException {
		checkHead(head);
		// Big-endian signed short. Bytes 0x01 0x2C give 300, and 0x80 0x00 gives -32768.
		return (short) (((head[6] & 0xff) << 8) | (head[7] & 0xff));
	}

	/**
	 * @return a {@link RequestPacket} or a {@link ResponsePacket}
	 * @throws IOException when the bytes are not a whole packet
	 */
	public static ProtocolPacket parseFromBytes(byte[] bytes) throws IOException {
		int bodyLength = parseBodyLength(bytes);
		// A negative length, or fewer bytes than head plus body, is rejected before any item is
		// read.
		if (bodyLength < 0 || bytes.length < ProtocolConst.HEAD_LENGTH + bodyLength) {
			throw new IOException("incomplete packet: bodyLength=" + bodyLength + ", length=" + bytes.length);
		}
		int end = 8;
		// The charset name runs from byte 8 to the first zero byte or the end of the head, so it
		// is at most 8 characters.
		while (end < ProtocolConst.HEAD_LENGTH && bytes[end] != 0) {
			end++;
		}
		String charset = new String(bytes, 8, end - 8, StandardCharsets.US_ASCII);
		if (charset.length() == 0) {
			charset = ProtocolConst.DEFAULT_CHARSET;
		}
		String[] data = new String[0];
		int pos = ProtocolConst.HEAD_LENGTH;
		int bodyEnd = ProtocolConst.HEAD_LENGTH + bodyLength;
		try {
			// A body shorter than 2 bytes has no item count and yields no data.
			if (bodyLength >= 2) {
				data = new String[readShort(bytes, pos)];
				pos += 2;
				for (int i = 0; i < data.length; i++) {
					if (pos + 2 > bodyEnd) {
						throw new IOException("body ends before data item " + i);
					}
					int len = readShort(bytes, pos);
					pos += 2;
					// A negative length (the writer uses -1) marks a null item, and its slot stays
					// null.
					if (len < 0) {
						continue;
					}
					if (pos + len > bodyEnd) {
						throw new IOException("body ends inside data item " + i);
					}
					data[i] = new String(bytes, pos, len, charset);
					pos += len;
				}
			}
			// Byte 3 is the command and byte 4 the response code. A request does not use byte 4.
			if (bytes[2] == ProtocolConst.TYPE_REQUEST) {
				return new RequestPacket(bytes[3], data, charset);
			}
			if (bytes[2] == ProtocolConst.TYPE_RESPONSE) {
				return new ResponsePacket(bytes[3], bytes[4], data, charset);
			}
		} catch (UnsupportedEncodingException e) {
			throw new IOException("unsupported charset in packet: " + charset, e);
		} catch (IdMException e) {
			// The packet constructors re-encode the data, and their failures are reported as
			// IOException like any other parse error.
			throw new IOException(e.getMessage(), e);
		}
		throw new IOException("unknown packet type: " + bytes[2]);
	}

	private static short readShort(byte[] bytes, int pos) {
		return (short) (((bytes[pos] & 0xff) << 8) | (bytes[pos + 1] & 0xff));
	}

	private static void checkHead(byte[] head) throws IOException {
		if (head == null || head.length < ProtocolConst.HEAD_LENGTH || head[0] != ProtocolConst.MAGIC_0 || head[1] != ProtocolConst.MAGIC_1) {
			throw new IOException("not a packet head");
		}
	}
}
