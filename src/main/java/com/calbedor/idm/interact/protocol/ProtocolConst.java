package com.calbedor.idm.interact.protocol;

/**
 * Constants of the agent/IDS packet protocol.
 * <p>
 * A packet is a 16-byte head, the body, and (on a socket) one EOF byte 25. The head: bytes 0-1 the
 * magic "ID", byte 2 the packet type, byte 3 the command, byte 4 the response code, byte 5 unused,
 * bytes 6-7 the body length (big-endian short), bytes 8-15 the charset of the body's strings in
 * ASCII, zero-padded (empty means UTF-8). The body: the number of data items (short), then each
 * item as its byte length (short, -1 for null) followed by its bytes.
 */
public interface ProtocolConst {

	/** key of the code in a "code:..;message:.." fail info */
	String RESP_CODE = "code";

	/** key of the message in a "code:..;message:.." fail info */
	String RESP_MESSAGE = "message";

	/**
	 * Also the offset where the body starts.
	 */
	int HEAD_LENGTH = 16;

	byte MAGIC_0 = 'I';

	byte MAGIC_1 = 'D';

	/**
	 * Values of head byte 2.
	 */
	byte TYPE_REQUEST = 1;

	byte TYPE_RESPONSE = 2;

	/**
	 * Used when the head's charset field is empty or blank.
	 */
	String DEFAULT_CHARSET = "UTF-8";
}
