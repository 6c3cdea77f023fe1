package com.calbedor.idm.interact.agent;

/**
 * the raw response of one transfer and the key of the IDS node that answered it
 */
public class TransferResult {

	private byte[] bytes;

	/**
	 * Null until set; the key of the node that answered these bytes.
	 */
	private String nodeKey;

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}
}
