/*
 * Collects digests of selected parts of a file, together with the digest of the whole file.
 * setPartDigest stores index and digest pairs side by side in call order until the partCount slots
 * given to the constructor are full, then ignores further calls. The getters return the internal
 * arrays, so slots not yet filled read as 0 and null.
 */
package com.calbedor.bigfile;

/**
 * 随机片段摘要
 */
class RandPartDigest {
	
	static final int MAX_PART_COUNT = 10;
	
	
	/**
	 * 实际部分数
	 */
	private int cursor = 0;
	private int partCount;
	
	/**
	 * 片段索引
	 */
	private int[] partIndexes;	
	
	/**
	 * 片段摘要
	 */
	private String[] partDigests;
	
	/**
	 * 完整文件摘要
	 */
	private String fileDigest;
	
	RandPartDigest(int partCount) {
		this.partCount = partCount;
		partIndexes = new int[partCount];
		partDigests = new String[partCount];		
	}

	/**
	 * @return the partCount
	 */
	public final int getPartCount() {
		return partCount;
	}
	
	/**
	 * @return the partIndexes
	 */
	public final int[] getPartIndexes() {
		return partIndexes;
	}

	/**
	 * @return the partDigests
	 */
	public final String[] getPartDigests() {
		return partDigests;
	}
	
	/**
	 * @return the fileDigest
	 */
	public final String getFileDigest() {
		return fileDigest;
	}
	
	public void setFileDigest(String fileDigest) {
		this.fileDigest = fileDigest;
	}
	
	public void setPartDigest(int partIndex, String digiest) {
		if (cursor >= partCount) {
			return;
		}
		partIndexes[cursor] = partIndex;
		partDigests[cursor ++] = digiest;
	}
}
