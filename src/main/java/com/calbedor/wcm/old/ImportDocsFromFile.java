/*
 * Abstract base for importers: a subclass implements importDocs, creates documents with
 * addNewDocument, cuts page bodies with getBodyHTML, turns file references in tags into document
 * attachments with dowithHTMLContent, and strips the marker attributes with
 * filterHTMLConToPubHTML. The static arrays s_arTagName and s_arTagSrcName are parallel, so index
 * i pairs a tag with the attribute holding its file reference. Results and errors go into the
 * ImportDocsContext returned by getCurrContext.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import java.sql.Connection;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 从文件中导入文档:不同的文件有不同的处理方法
 */
@SuppressWarnings("unchecked")
public abstract class ImportDocsFromFile {

	/**
	 * Each importer starts with its own context; setCurrContext lets several importers report into
	 * one.
	 */
	private ImportDocsContext m_oCurrContext = new ImportDocsContext();

	protected static Logger m_oLogger = Logger
			.getLogger(ImportDocsFromFile.class);

    public abstract void importDocs() throws Exception;

	protected Document addNewDocument(Documents documents) {
		return addNewDocument(documents, null);
	}

	/**
	 * Adds a document to the collection, gives it the next id, sets the channel when one is given,
	 * and stamps the release time with now. On any exception it logs, records an error message in
	 * the context and returns null.
	 */
	protected Document addNewDocument(Documents documents, Channel oCurrChannel) {
        Connection conn = null;
        DBManager manager = null;
        try {
            manager = DBManager.getDBManager();
            Document document = (Document) documents.addNew();
            conn = manager.getConnection();
            document.setNextId();
            if (oCurrChannel != null) {
                document.setChannel(oCurrChannel);
            }
            document.setType(20);
            document.setReleaseTime(CMyDateTime.now());
            return document;
        } catch (Exception ex) {
            m_oLogger
                    .error(
                            I18NMessage.get(ImportDocsFromFile.class,
                                    "ImportDocsFromFile.label1", "系统新建文档发生异常！"),
                            ex);
            getCurrContext()
            .addErrorInfo(
                    I18NMessage.get(ImportDocsFromFile.class,
                            "ImportDocsFromFile.label2", "系统新建文档发生异常"));
            return null;
        }finally{
            // The connection taken above is returned here on both the success and the failure
            // path.
            manager.freeConnection(conn);
        }
	}

	/**
	 * 将HTML内容中引用的文件保存为文档附件，并把引用改为附件文件名
	 */
	protected String dowithHTMLContent(Document document, String sHTMLContent)
			throws Exception {
		// 已处理过的文件，同一文件只生成一个附件
		class ImgRec {
			/**
			 * src is the reference as written in the HTML, oldSrc the stored attachment file name,
			 * and oldId the attachment id.
			 */
			public String src;
			public String oldSrc;
			public int oldId = 0;
		}

		String sResult = sHTMLContent;
		// Caches the files already turned into attachments for this call only, so repeated
		// references share one attachment.
		Vector vProcessed = new Vector();
		FilesMan filesMan = null;
		Appendix oAppendix = null;
		try {
			// One full parse per tag name. sResult is replaced after each pass, so later passes
			// see the attributes rewritten by earlier ones.
			for (int j = 0; j < s_arTagName.length; j++) {
				String sCurrTagName = s_arTagName[j];
				String sCurrTagFileName = s_arTagSrcName[j];

				HtmlElementFinder hef = new HtmlElementFinder(sResult);
				HtmlElement he;
				// Every branch hands the element back with putElement before moving on, including
				// elements it leaves as they are.
				while ((he = hef.findNextElement(sCurrTagName, true)) != null) {
					String sOldFileName = he.getAttributeValue(sCurrTagFileName);
					if (sOldFileName == null) {
						hef.putElement(he);
						continue;
					}
					sOldFileName = sOldFileName.trim();
					if (sOldFileName.length() == 0) {
						hef.putElement(he);
						continue;
					}

					// Old markers are removed before any new ones are set, so an element skipped
					// later (failed download or missing file) ends up with none.
					he.removeAttribute("OLDSRC");
					he.removeAttribute("OLDID");
					he.removeAttribute("UploadPic");

					// 同一文件已处理过则直接引用
					boolean bFound = false;
					for (int i = 0; i < vProcessed.size(); i++) {
						ImgRec rec = (ImgRec) vProcessed.get(i);
						// The match ignores case. A repeat of "a.gif" as "A.GIF" reuses the first
						// attachment's stored name and id.
						if (sOldFileName.compareToIgnoreCase(rec.src) == 0) {
							he.setAttribute("OLDSRC", rec.oldSrc);
							he.setAttribute("OLDID", String.valueOf(rec.oldId));
							he.setAttribute(sCurrTagFileName, rec.oldSrc);
							bFound = true;
							break;
						}
					}
					if (bFound) {
						hef.putElement(he);
						continue;
					}

					if (filesMan == null) {
						filesMan = FilesMan.getFilesMan();
					}
					String sFilePath = filesMan.getNextFilePathName("W0",
							extractFileExt(sOldFileName));

					// Any reference containing "http" in any case, anywhere in the string, is
					// downloaded. A failed download leaves the element unchanged.
					if (sOldFileName.toUpperCase().indexOf("HTTP") >= 0) {
						// 下载远程文件
						try {
							CMy3WLib.getFile(sOldFileName, sFilePath);
						} catch (Exception ex) {
							hef.putElement(he);
							continue;
						}
					} else {
						// A local reference is resolved by its bare file name through the context
						// map. A missing mapping or missing file leaves the element unchanged.
						String sSrcFilePath = getCurrContext().getAbsoluteAppFileName(
								extractFileName(sOldFileName));
						if (sSrcFilePath == null || sSrcFilePath.length() <= 0
								|| !CMyFile.fileExists(sSrcFilePath)) {
							hef.putElement(he);
							continue;
						}
						CMyFile.copyFile(sSrcFilePath, sFilePath);
					}
					String sFileName = CMyFile.extractFileName(sFilePath);

					// If building or inserting the attachment fails, the error is only logged and
					// the element is still rewritten below using oAppendix's id.
					try {
						oAppendix = new Appendix();
						oAppendix.setDocId(document.getId());
						oAppendix.setFile(sFileName);
						oAppendix.setCrUser(User.getSystem());
						oAppendix.setFlag(30);
						oAppendix.setUsedByVersion(document.getVersion(), true);
						oAppendix.setSrcFile(sOldFileName);
						oAppendix.setFileExt(CMyFile.extractFileExt(sFileName));
						oAppendix.insert();
					} catch (Exception subEx) {
						m_oLogger
								.error(
										I18NMessage
												.get(
														ImportDocsFromFile.class,
														"ImportDocsFromFile.label3",
														"添加文档附件失败（")
												+ getClass().getName()
												+ "dowithHTMLContent）", subEx);
					}

					// OLDSRC and OLDID record the stored file name and attachment id, and the
					// reference attribute itself is switched to the stored name.
					he.setAttribute("OLDSRC", sFileName);
					he.setAttribute("OLDID", String.valueOf(oAppendix.getId()));
					ImgRec rec = new ImgRec();
					rec.src = sOldFileName;
					rec.oldSrc = sFileName;
					rec.oldId = oAppendix.getId();
					vProcessed.add(rec);

					he.setAttribute(sCurrTagFileName, sFileName);
					hef.putElement(he);
				}
				sResult = hef.getContent();
			}
		} catch (Exception ex) {
			m_oLogger.error(I18NMessage.get(ImportDocsFromFile.class,
					"ImportDocsFromFile.label4", "处理HTML内容失败(")
					+ getClass().getName() + "dowithHTMLContent)", ex);
		}
		return sResult;
	}

	/****
	 * 从完整的HTML页面中获取Body内部的HTML代码
	 * 
	 * @param sHTMLPageContent：
	 *            文件中的HTML文档；
	 * @return sHTMLBodyContent：HTML文档中<BODY></BODY>之间的HTML代码；
	 */
	protected static String getBodyHTML(String sHTMLPageContent)
			throws WCMException {
		try {
			// Searches an upper-cased copy so that tag case does not matter, then cuts from the
			// original text. For example, "<html><body>Hi</body></html>" gives a start of 12 and
			// an end of 14, returning "Hi".
			String sHTMLContent = sHTMLPageContent.toUpperCase();
			int nStart = sHTMLContent.indexOf("<BODY>");
			if (nStart >= 0) {
				nStart += "<BODY>".length();
			}
			if (nStart < 0) {
				// Falls back to a body tag with attributes. If no body tag is found at all, the
				// whole page is returned.
				int nBodyStart = sHTMLContent.indexOf("<BODY ");
				if (nBodyStart < 0) {
					return sHTMLPageContent;
				}
				HtmlElement hel = new HtmlElement();
				hel.ONLY_SEARCH_SELF = true;
				// The start becomes the tag offset plus the value HtmlElement.fromString returns
				// when parsing from that tag onward, with ONLY_SEARCH_SELF set first.
				nStart = nBodyStart + hel.fromString(sHTMLPageContent.substring(nBodyStart));
			}
			if (nStart < 0) {
				return sHTMLPageContent;
			}
			// The last closing tag is used, so anything between an inner and the final "</BODY>"
			// stays in the result.
			int nEnd = sHTMLContent.lastIndexOf("</BODY>");

			// 有些HTML中只有<BODY>标记而没有</BODY>
			if (nEnd < 0) {
				return sHTMLPageContent.substring(nStart);
			}
			return sHTMLPageContent.substring(nStart, nEnd);
		} catch (Exception ex) {
			m_oLogger.error(I18NMessage.get(ImportDocsFromFile.class,
					"ImportDocsFromFile.label5", "获取文档Body的HTML内容发生异常!"), ex);
			// Errors are logged and rethrown as WCMException 1100, wrapping the cause.
			throw new WCMException(
					1100,
					I18NMessage.get(ImportDocsFromFile.class,
							"ImportDocsFromFile.label5", "获取文档Body的HTML内容发生异常!"), ex);
		}
	}

	/**
	 * Removes OLDSRC, OLDID, RELATED and UPLOADPIC from every tag named in s_arTagName, one parse
	 * per tag, and leaves the reference attributes alone. Errors become WCMException 1100.
	 */
	protected static String filterHTMLConToPubHTML(String sPubHTML)
			throws WCMException {
		try {
			String sFilteredHTML = sPubHTML;
			for (int i = 0; i < s_arTagName.length; i++) {
				String sCurrTagName = s_arTagName[i];

				HtmlElementFinder hef = new HtmlElementFinder(sFilteredHTML);
				HtmlElement he;
				while ((he = hef.findNextElement(sCurrTagName, true)) != null) {
					he.removeAttribute("OLDSRC");
					he.removeAttribute("OLDID");
					he.removeAttribute("RELATED");
					he.removeAttribute("UPLOADPIC");
					hef.putElement(he);
				}
				sFilteredHTML = hef.getContent();
			}
			return sFilteredHTML;
		} catch (Exception ex) {
			m_oLogger.error(I18NMessage.get(ImportDocsFromFile.class,
					"ImportDocsFromFile.label6", "过滤HTMLContent中的特殊标记发生异常!"),
					ex);
			throw new WCMException(
					1100,
					I18NMessage.get(ImportDocsFromFile.class,
							"ImportDocsFromFile.label7", "过滤HTMLContent中的特殊标记!"), ex);
		}
	}

	// 需要处理的标记数
	protected static int s_nTagSize = 7;

	/**
	 * While this is false, the two static blocks keep SCRIPT/SRC at index 6. When it is true,
	 * "A"/"HREF" replaces that slot instead of being added.
	 */
	protected static boolean s_bDownloadA = false;// 是否处理超连接

	// 需要处理的标记名
	protected static String[] s_arTagName = new String[s_nTagSize];
	/**
	 * Static initialisers run in text order, so s_nTagSize and s_bDownloadA are already set when
	 * this block runs.
	 */
	static
	{
		s_arTagName[0] = "BODY";
		s_arTagName[1] = "TABLE";
		s_arTagName[2] = "TD";
		s_arTagName[3] = "IMG";
		s_arTagName[4] = "INPUT";
		s_arTagName[5] = "LINK";
		s_arTagName[6] = "SCRIPT";
		if (s_bDownloadA)
		{
			s_arTagName[s_nTagSize - 1] = "A";
		}
	}

	// 各标记中引用文件的属性名
	protected static String[] s_arTagSrcName = new String[s_nTagSize];
	/**
	 * Entry i is the attribute read for tag s_arTagName[i]; for example, IMG at index 3 pairs with
	 * SRC.
	 */
	static
	{
		s_arTagSrcName[0] = "BACKGROUND";
		s_arTagSrcName[1] = "BACKGROUND";
		s_arTagSrcName[2] = "BACKGROUND";
		s_arTagSrcName[3] = "SRC";
		s_arTagSrcName[4] = "SRC";
		s_arTagSrcName[5] = "HREF";
		s_arTagSrcName[6] = "SRC";
		if (s_bDownloadA)
		{
			s_arTagSrcName[s_nTagSize - 1] = "HREF";
		}
	}

	public ImportDocsContext getCurrContext() {
		return m_oCurrContext;
	}

	public void setCurrContext(ImportDocsContext oCurrContext) {
		m_oCurrContext = oCurrContext;
	}

	/**
	 * "/" is checked before "\\", so "C:\\dir/a.gif" gives "a.gif" and "a\\b.gif" gives "b.gif". A
	 * name with neither separator comes back unchanged.
	 */
	private static String extractFileName(String sFileName) {
		int nU = sFileName.lastIndexOf("/");
		if (nU >= 0) {
			return sFileName.substring(nU + 1);
		}
		nU = sFileName.lastIndexOf("\\");
		if (nU >= 0) {
			return sFileName.substring(nU + 1);
		}
		return sFileName;
	}

	/**
	 * Text after the last "." of the bare name, or "" if there is no dot; for example
	 * "p/pic.tar.gz" gives "gz" and "readme" gives "".
	 */
	private static String extractFileExt(String sFileName) {
		String sExt = sFileName;
		int nU = sFileName.lastIndexOf("/");
		if (nU >= 0) {
			sExt = sFileName.substring(nU + 1);
		}
		// This cut starts again from the full name, so when a backslash is present, the part after
		// it wins over the slash cut.
		nU = sFileName.lastIndexOf("\\");
		if (nU >= 0) {
			sExt = sFileName.substring(nU + 1);
		}
		nU = sExt.lastIndexOf(".");
		if (nU >= 0) {
			sExt = sExt.substring(nU + 1);
		} else {
			sExt = "";
		}
		return sExt;
	}
}
