package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.exception.IdMException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A packet of the agent/IDS protocol (see {@link ProtocolConst}): a command and a list of
 * strings; responses carry a code as well.
 */
public abstract class ProtocolPacket {

	protected byte command;

	protected byte errCode;

	protected String[] data;

	protected String charset;

	/**
	 * Encoded once in the constructor from the fields as they were then. toBytes returns this same
	 * array.
	 */
	private byte[] bytes;

	protected ProtocolPacket(byte type, byte command, byte errCode, String[] data, String charset) throws IdMException {
		this.command = command;
		this.errCode = errCode;
		// Null data means no items. A null item inside the array is kept and written as length -1.
		this.data = (data == null) ? new String[0] : data;
		// A blank charset means UTF-8. The name is trimmed so no spaces reach the 8-byte head
		// field.
		this.charset = (charset == null || charset.trim().length() == 0) ? ProtocolConst.DEFAULT_CHARSET : charset.trim();
		this.bytes = build(type);
	}

	private byte[] build(byte type) throws IdMException {
		byte[] charsetBytes = charset.getBytes(StandardCharsets.US_ASCII);
		// The head holds 8 bytes for the name: "UTF-8" takes 5, and bytes 13-15 stay zero.
		if (charsetBytes.length > 8) {
			throw new IdMException("charset name too long: " + charset);
		}
		try {
			ByteArrayOutputStream bodyBuf = new ByteArrayOutputStream(256);
			DataOutputStream body = new DataOutputStream(bodyBuf);
			body.writeShort(data.length);
			for (int i = 0; i < data.length; i++) {
				if (data[i] == null) {
					body.writeShort(-1);
					continue;
				}
				// Each item costs 2 bytes of length plus its encoded bytes. One 10-byte item gives
				// a body of 2 + 2 + 10 = 14.
				byte[] item = data[i].getBytes(charset);
				body.writeShort(item.length);
				body.write(item);
			}
			body.flush();
			// The length goes into two head bytes that the parser reads as a signed short, so
			// 32767 is the largest body it accepts.
			if (bodyBuf.size() > Short.MAX_VALUE) {
				throw new IdMException("packet body too long: " + bodyBuf.size());
			}
			byte[] result = new byte[ProtocolConst.HEAD_LENGTH + bodyBuf.size()];
			result[0] = ProtocolConst.MAGIC_0;
			result[1] = ProtocolConst.MAGIC_1;
			result[2] = type;
			result[3] = command;
			result[4] = errCode;
			// Big-endian: a 300-byte body becomes 0x01, 0x2C. Byte 5 stays zero.
			result[6] = (byte) (bodyBuf.size() >> 8);
			result[7] = (byte) bodyBuf.size();
			// Bytes after the name stay zero, which the parser takes as the end of the name.
			System.arraycopy(charsetBytes, 0, result, 8, charsetBytes.length);
			System.arraycopy(bodyBuf.toByteArray(), 0, result, ProtocolConst.HEAD_LENGTH, bodyBuf.size());
			return result;
		} catch (UnsupportedEncodingException e) {
			throw new IdMException("unsupported charset: " + charset, e);
		} catch (IOException e) {
			throw new IdMException("fail to build packet", e);
		}
	}

	public byte[] toBytes() {
		return bytes;
	}

	public byte getProcessCommand() {
		return command;
	}

	/**
	 * An index out of range gives null, the same as a null item.
	 */
	public String getData(int index) {
		if (index < 0 || index >= data.length) {
			return null;
		}
		return data[index];
	}

	public int getDataCountAsInt() {
		return data.length;
	}

	/**
	 * The array holds the head and body only, with no EOF byte, so this equals the length in bytes
	 * 6-7.
	 */
	public int getBodyLength() {
		return bytes.length - ProtocolConst.HEAD_LENGTH;
	}

	/** every data item, separated by ";" */
	public String getAllData() {
		StringBuffer sb = new StringBuffer(128);
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(';');
			}
			// A null item shows as "null". An item that contains ";" cannot be told apart from two
			// items.
			sb.append(data[i]);
		}
		return sb.toString();
	}

	public String getCharset() {
		return charset;
	}

	public String toString() {
		return new StringBuffer(64).append(getClass().getName()).append("[cmd=").append(command).append(", code=").append(errCode)
				.append(", dataCount=").append(data.length).append(", charset=").append(charset).append(']').toString();
	}
}
