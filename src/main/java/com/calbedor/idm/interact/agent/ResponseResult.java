package com.calbedor.idm.interact.agent;

import com.calbedor.idm.interact.protocol.ResponsePacket;

/**
 * a parsed response and the key of the IDS node that answered it
 */
public class ResponseResult {

	private ResponsePacket responsePacket;

	/**
	 * Names the IDS node that answered, so a follow-up request can go to the same node.
	 */
	private String nodeKey;

	public ResponseResult(ResponsePacket responsePacket, String nodeKey) {
		this.responsePacket = responsePacket;
		this.nodeKey = nodeKey;
	}

	public ResponsePacket getResponsePacket() {
		return responsePacket;
	}

	public String getNodeKey() {
		return nodeKey;
	}
}
