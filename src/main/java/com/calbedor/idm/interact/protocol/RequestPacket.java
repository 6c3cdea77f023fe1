package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.exception.IdMException;

/**
 * A request of the agent to the IDS: a command and its parameters.
 */
public class RequestPacket extends ProtocolPacket {

	/**
	 * @param charset charset of the strings, null for UTF-8
	 * @throws IdMException when the charset is unknown or the body exceeds 32767 bytes
	 */
	public RequestPacket(byte command, String[] data, String charset) throws IdMException {
		// Requests carry no response code, so head byte 4 is always 0.
		super(ProtocolConst.TYPE_REQUEST, command, (byte) 0, data, charset);
	}
}
