package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.exception.IdMException;

/**
 * The IDS's answer to a request: the request's command, a code (1 for success) and data.
 */
public class ResponsePacket extends ProtocolPacket {

	public ResponsePacket(byte command, byte errCode, String[] data, String charset) throws IdMException {
		super(ProtocolConst.TYPE_RESPONSE, command, errCode, data, charset);
	}

	/**
	 * Head byte 4. 1 means success, and other values mean failure.
	 */
	public byte getErrCode() {
		return errCode;
	}
}
