/*
 * Holds the shared state of one document import run: the importing user, the target channel, the
 * file being imported and its displayed name, a name-to-path map for attachments, a queue of files
 * still to import, success and failure counters, and message lists. Importers check isValid before
 * a file and read getResult at the end. clearCurrInfo resets only the per-file map and queue,
 * clear also drops the messages, and neither one resets the counters.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyFile;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 导入环境
 */
public class ImportDocsContext {
	/**
	 * Changed only through the synchronized addImportCount methods; the unimport counter below
	 * works the same way.
	 */
	private int m_nImportCount = 0; // 成功导入的数

	private int m_nUnImportCount = 0; // 导入失败的数

	private User m_oCurrUser = null;

	private Channel m_oCurrChannel = null;

	/**
	 * Keys are trimmed, upper-cased bare file names, and values are absolute paths.
	 */
	private Hashtable m_hAppendix = new Hashtable();

	private String m_sCurrImportFile = null;

	/**
	 * File names are kept in the order addNewDocument callers add them, and read back by index.
	 */
	private ArrayList m_arNeedImportFile = new ArrayList();

	private String m_sCurrTrueFileName = null;

	public void clearCurrInfo() {
		m_hAppendix.clear();
		m_arNeedImportFile.clear();
	}

	public void clear() {
		m_hAppendix.clear();
		m_arNeedImportFile.clear();
		m_arSuccessInfo.clear();
		m_arErrorInfo.clear();
	}

	/**
	 * Normalises the name the same way putAbsoluteAppFileName does, so " a.jpg" and "A.JPG" both
	 * find key "A.JPG". A null or blank name returns null.
	 */
	public String getAbsoluteAppFileName(String sNoPathFileName) {
		if (sNoPathFileName != null) {
			sNoPathFileName = sNoPathFileName.trim();
			if (sNoPathFileName.length() > 0) {
				return (String) m_hAppendix.get(sNoPathFileName.toUpperCase());
			}
		}
		return null;
	}

	public void putAbsoluteAppFileName(String sNoPathFileName,
			String sAbsoluteFileName) {
		if (sNoPathFileName != null) {
			sNoPathFileName = sNoPathFileName.trim();
			if (sNoPathFileName.length() > 0) {
				// sAbsoluteFileName must be non-null, because Hashtable throws
				// NullPointerException on a null value.
				m_hAppendix.put(sNoPathFileName.toUpperCase(),
						sAbsoluteFileName);
			}
		}
	}

	public Channel getCurrChannel() {
		return m_oCurrChannel;
	}

	public void setCurrChannel(Channel oCurrChannel) {
		m_oCurrChannel = oCurrChannel;
	}

	public User getCurrUser() {
		return m_oCurrUser;
	}

	public void setCurrUser(User oCurrUser) {
		m_oCurrUser = oCurrUser;
	}

	/**
	 * Checks run in order: the import file exists, a user is set, then the channel, if one is set,
	 * is not deleted. Only the first failure is logged before returning false, and a null channel
	 * passes.
	 */
	public boolean isValid() {
		if (!CMyFile.fileExists(getCurrImportFile())) {
			m_oLogger.error(I18NMessage.get(ImportDocsContext.class,
					"ImportDocsContext.label1", "文件[")
					+ getCurrTrueFileName()
					+ I18NMessage.get(ImportDocsContext.class,
							"ImportDocsContext.label2", "]导入失败:没有找到指定的文件[")
					+ getCurrImportFile() + "]!");
			return false;
		}
		if (getCurrUser() == null) {
			m_oLogger.error(I18NMessage.get(ImportDocsContext.class,
					"ImportDocsContext.label1", "文件[")
					+ getCurrTrueFileName()
					+ I18NMessage.get(ImportDocsContext.class,
							"ImportDocsContext.label3", "]导入失败:没有找到导入用户!"));
			return false;
		}
		if (getCurrChannel() != null && getCurrChannel().isDeleted()) {
			m_oLogger.error(I18NMessage.get(ImportDocsContext.class,
					"ImportDocsContext.label4", "导入文件[")
					+ getCurrTrueFileName()
					+ I18NMessage.get(ImportDocsContext.class,
							"ImportDocsContext.label5", "]失败：指定的当前栏目无效！"));
			return false;
		}
		return true;
	}

	public String getCurrImportFile() {
		return m_sCurrImportFile;
	}

	public void setCurrImportFile(String sCurrImportFile) {
		m_sCurrImportFile = sCurrImportFile;
	}

	private static Logger m_oLogger = Logger
			.getLogger(ImportDocsContext.class);

	public String getNeedImportFileAt(int nAt) {
		// An index outside 0..getNeedImportSize()-1 throws IndexOutOfBoundsException.
		return (String) m_arNeedImportFile.get(nAt);
	}

	public int getNeedImportSize() {
		return this.m_arNeedImportFile.size();
	}

	public void addNeedImportFile(String sFileName) {
		m_arNeedImportFile.add(sFileName);
	}

	public static void main(String[] args) {
	}

	public int getImportCount() {
		return m_nImportCount;
	}

	public synchronized void addImportCount(int nIncrement) {
		m_nImportCount += nIncrement;
	}

	public synchronized void addImportCount() {
		addImportCount(1);
	}

	public int getUnImportCount() {
		return m_nUnImportCount;
	}

	public synchronized void addUnImportCount(int nIncrement) {
		m_nUnImportCount += nIncrement;
	}

	public synchronized void addUnImportCount() {
		addUnImportCount(1);
	}

	private ArrayList m_arSuccessInfo = new ArrayList();

	private ArrayList m_arErrorInfo = new ArrayList();

	/**
	 * Returns the live list, so callers see later additions and can change it.
	 */
	public ArrayList getSuccessInfo() {
		return m_arSuccessInfo;
	}

	protected void addSuccessInfo(String sMsg) {
		m_arSuccessInfo.add(sMsg);
	}

	public ArrayList getErrorInfo() {
		return m_arErrorInfo;
	}

	protected void addErrorInfo(String sMsg) {
		addErrorInfo(sMsg, null);
	}

	/**
	 * Only the message is kept. A given exception is printed to standard error and then dropped.
	 */
	protected void addErrorInfo(String sMsg, Exception ex) {
		m_arErrorInfo.add(sMsg);
		if (ex != null) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a header with both counters, then a success section and an error section, each only
	 * if non-empty, with one message per line. For example, 2 imported and 1 failed with one error
	 * message gives the header, the error heading and that message.
	 */
	public String getResult() {
		String sResult = "";
		sResult = I18NMessage.get(ImportDocsContext.class,
				"ImportDocsContext.label6", "本次导入信息:成功导入[")
				+ getImportCount()
				+ I18NMessage.get(ImportDocsContext.class,
						"ImportDocsContext.label7", "]篇文档![")
				+ getUnImportCount()
				+ I18NMessage.get(ImportDocsContext.class,
						"ImportDocsContext.label8",
						"]篇文档没有被导入!详细信息如下:\n");
		if (getSuccessInfo().size() > 0) {
			sResult += I18NMessage.get(ImportDocsContext.class,
					"ImportDocsContext.label9", "成功信息:\n");
			for (int i = 0; i < getSuccessInfo().size(); i++) {
				sResult += getSuccessInfo().get(i) + "\n";
			}
		}
		if (getErrorInfo().size() > 0) {
			sResult += I18NMessage.get(ImportDocsContext.class,
					"ImportDocsContext.label10", "错误信息:\n");
			for (int i = 0; i < getErrorInfo().size(); i++) {
				sResult += getErrorInfo().get(i) + "\n";
			}
		}
		return sResult;
	}

	public String getCurrTrueFileName() {
		return m_sCurrTrueFileName;
	}

	public void setCurrTrueFileName(String sCurrTrueFileName) {
		m_sCurrTrueFileName = sCurrTrueFileName;
	}
}
