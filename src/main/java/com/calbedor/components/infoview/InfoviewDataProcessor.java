/*
 * Parses a document's XML content, copies each attached file it references from a fixed appendix
 * directory into new file storage, and saves one appendix record per copy. processInfoViewAppendix
 * builds the DOM and selects every FileName attribute. processAppendix then rewrites the owning
 * elements' text in that shared DOM, and only after that is the DOM serialized back into the
 * document. The appendix directory and the acting user are fixed at construction and used for
 * every call.
 */
package com.calbedor.components.infoview;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 处理infoview数据
 */
public class InfoviewDataProcessor {
	/**
	 * 附件所在目录
	 */
	private String m_sAppendixFilePath = null;
	/**
	 * 执行动作的用户
	 */
	private User m_oCurrUser = null;
	
	/**
	 * 构造方法
	 */
	public InfoviewDataProcessor(User _currUser, String _sAppendixFilePath) {
		m_oCurrUser = _currUser;
		// The trailing separator lets relative names be appended directly, e.g. "/data/app" plus
		// "a.doc" gives "/data/app/a.doc".
		m_sAppendixFilePath = CMyString.setStrEndWith(_sAppendixFilePath, File.separatorChar);
	}
	
	/**
	 * 处理文档和其附件之间的关系，主要是处理DOM树。
	 * @param _document  待处理的文档
	 * @return           处理后的文档
	 */
	public Document processInfoViewAppendix(Document _document) throws Exception {
		org.dom4j.Document dom4jDocument = null;
		try {
			StringReader reader = new StringReader(_document.getContent()); 
			SAXReader xmlReader = new SAXReader();
			// 不解析外部实体
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// No external DTD is fetched either, so parsing reads only the content string.
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dom4jDocument = xmlReader.read(reader);
		}
		catch (Exception e) {
			// Any parse failure, including malformed content, surfaces as a WCMException with the
			// cause attached.
			throw new WCMException("构造DOM4J对象失败", e);
		}
		
		// 拿到附件节点
		List fileNodes = dom4jDocument.selectNodes("//@FileName");

		// 处理附件
		processAppendix(_document, fileNodes);

		// 更新文档内容
		_document.setContent(dom4jDocument.asXML());

		// The same instance is returned, with its content replaced by the rewritten XML.
		return _document;
	}
	
	/**
	 * Each node is a FileName attribute: its parent element's trimmed text names a file relative
	 * to the appendix directory, and the attribute value becomes the description.
	 */
	private void processAppendix(Document _document, List _nodes) throws Exception {
		FilesMan filesMan = FilesMan.getFilesMan();
		Node tempNode;
		for (int i = 0; i < _nodes.size(); i++) {
			tempNode = (Node)_nodes.get(i);
			Element parent = tempNode.getParent();
			String sAppSrcFile = parent.getTextTrim();
			String sAbsoluteFile = m_sAppendixFilePath + sAppSrcFile;

			// Files that resolve outside the appendix directory or do not exist are skipped
			// without error, and their element text stays unchanged.
			if (isInAppendixPath(sAbsoluteFile) && CMyFile.fileExists(sAbsoluteFile)) {
				int nFlag = 10;
				String pathFlag = "P0";

				if (sAppSrcFile != null && !sAppSrcFile.equals("")) {
					// 分析附件类型
					if (sAppSrcFile.charAt(0) == 'W') {
						nFlag = 20;
						pathFlag = "W0";
					}

					String sFileDesc = parent.attributeValue("FileName");
					String sFileExt = CMyFile.extractFileExt(sAppSrcFile);
					String sNewAppFileName = filesMan.getNextFilePathName(pathFlag, sFileExt);

					// 拷贝文件
					CMyFile.copyFile(sAbsoluteFile, sNewAppFileName);

					// 更改保存节点中指定的文件
					sNewAppFileName = CMyFile.extractFileName(sNewAppFileName);				
					// Only the bare new file name is stored in the element, not the full path
					// FilesMan returned.
					parent.setText(sNewAppFileName);
					
					// 保存附件记录
					Appendix appendix = new Appendix();
					appendix.setFlag(nFlag);
					appendix.setSrcFile(sAppSrcFile);
					appendix.setFile(sNewAppFileName);
					appendix.setFileExt(sFileExt);
					// The source file name is passed to showNull as the fallback for a missing
					// FileName attribute.
					appendix.setDesc(CMyString.showNull(sFileDesc, sAppSrcFile));
					appendix.setRelatedColumn(parent.getName());
					appendix.setDocId(_document.getId());
					appendix.setUsedByVersion(_document.getVersion(),true);
					// i counts every FileName node, including skipped ones, so serial numbers can
					// have gaps.
					appendix.setSerialNo(i);

					appendix.save(m_oCurrUser);
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and similar segments before comparing, and the added separator
	 * stops a sibling such as "/data/app2" from matching base "/data/app". For
	 * "/data/app/../etc/x" the file resolves to "/data/etc/x", which does not start with
	 * "/data/app/", so the result is false.
	 */
	private boolean isInAppendixPath(String _sFile) throws IOException {
		String sBase = new File(m_sAppendixFilePath).getCanonicalPath();
		if (!sBase.endsWith(File.separator)) {
			sBase = sBase + File.separator;
		}
		String sFile = new File(_sFile).getCanonicalPath();
		return sFile.startsWith(sBase);
	}
}
