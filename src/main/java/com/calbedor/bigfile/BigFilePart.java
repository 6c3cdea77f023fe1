/*
 * Persistent CMS record for one part of a big file, mapped to table XWCMBIGFILEPART with key
 * BIGFILEPARTID through the CMSObj overrides. Its properties use the same key names that
 * BFPartDataHelper keeps in its properties files (PartDigest, TryUploadCount, Uploaded,
 * PartCount), plus PartIndex, Filename and FileDigest. Each accessor reads or writes one named
 * property; the getters supply defaults when a value is missing.
 */
package com.calbedor.bigfile;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

public class BigFilePart extends CMSObj {
	public static final int OBJ_TYPE = -1164944137;
	public static final String DB_TABLE_NAME = "XWCMBIGFILEPART";
	public static final String DB_ID_NAME = "BIGFILEPARTID";

	public BigFilePart() {
		super();
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public boolean isValid() throws WCMException {
		// Returns true unconditionally and adds no field checks of its own.
		return true;
	}

	/**
	 * 返回当前分片在文件中的索引.
	 * 
	 * @return
	 */
	public final int getPartIndex() {
		// A missing PartIndex reads as 0, the same as the first part, so a result of 0 does not
		// prove the index was ever set.
		return getPropertyAsInt("PartIndex", 0);
	}

	/**
	 * 设置当前分片的索引。
	 * 
	 * @param partIndex
	 * @throws WCMException
	 */
	public final boolean setPartIndex(int partIndex) throws WCMException {
		// The int overload of setProperty stores the index under the same PartIndex key that the
		// getter reads.
		return setProperty("PartIndex", partIndex);
	}

	/**
	 * 文件片段摘要。
	 * 
	 * @return
	 */
	public final String getPartDigest() {
		return getPropertyAsString("PartDigest");
	}

	/**
	 * 设置文件片段摘要。
	 * 
	 * @param partDigest
	 * @throws WCMException
	 */
	public boolean setPartDigest(String partDigest) throws WCMException {
		return setProperty("PartDigest", partDigest);
	}

	/**
	 * 返回整个文件的摘要。
	 * 
	 * @return
	 */
	public final String getFileDigest() {
		return getPropertyAsString("FileDigest");
	}

	/**
	 * 设置整个文件的摘要。
	 * 
	 * @param fieldDigest
	 * @throws WCMException
	 */
	public boolean setFileDigest(String fieldDigest) throws WCMException {
		return setProperty("FileDigest", fieldDigest);

	}

	/**
	 * 返回当前文件名.
	 * 
	 * @return
	 */
	public final String getFilename() {
		return getPropertyAsString("Filename");
	}

	/**
	 * 设置当前文件名。
	 * 
	 * @param filename
	 * @throws WCMException
	 */
	public boolean setFilename(String filename) throws WCMException {
		return setProperty("Filename", filename);
	}

	
	/**
	 * 得到当前分片的上传状态。
	 * 
	 * @return
	 */
	public final boolean isUploaded() {
		// Reads false when no Uploaded value is stored.
		return getPropertyAsBoolean("Uploaded", false);
	}

	/**
	 * 设置当前分片上传状态。
	 * 
	 * @param uploaded
	 * @throws WCMException
	 */
	public boolean setUploaded(boolean uploaded) throws WCMException {
		// Uses the boolean overload of setProperty under the key that isUploaded reads.
		return setProperty("Uploaded", uploaded);
	}

	/**
	 * 返回当前分片得尝试上传次数.
	 * 
	 * @return 上传次数.
	 */
	public final int getTryUploadCount() {
		// A missing count reads as 0, the same as a part that was never tried.
		return getPropertyAsInt("TryUploadCount", 0);
	}

	/**
	 * 记录当前分片得尝试上传次数.
	 * 
	 * @return true为设置成功。
	 * @throws WCMException .
	 */
	public boolean setTryUploadCount(int tryUploadCount) throws WCMException {
		return setProperty("TryUploadCount", tryUploadCount);
	}

	/**
	 * 返回当前文件的文件片段个数.
	 * 
	 * @return 文件片段总个数.
	 */
	public final int getPartCount() {
		// A missing PartCount reads as 0, so callers cannot tell it apart from a count stored as
		// zero.
		return getPropertyAsInt("PartCount", 0);
	}

	/**
	 * 设置当前文件的文件片段个数.
	 * 
	 * @return true为设置成功.
	 * @throws WCMException
	 */
	public boolean setPartCount(int partCount) throws WCMException {
		return setProperty("PartCount", partCount);
	}

}
