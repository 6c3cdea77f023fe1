package com.calbedor.presentation.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 参数项的列表，从XML文件读入：根元素下的每个子元素是一个参数项，由子类的createParameterInstance创建。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class Parameters {

	/** 写出XML文件时根元素的名字 */
	public static final String ROOT_TAG = "parameters";

	private List m_lstParameters;

	public Parameters() {
		m_lstParameters = new ArrayList();
	}

	/**
	 * @param _nSize 预计的参数项个数
	 */
	public Parameters(int _nSize) {
		// A size of zero or less falls back to an initial capacity of 10.
		m_lstParameters = new ArrayList(_nSize > 0 ? _nSize : 10);
	}

	/**
	 * 创建一个参数项实例
	 */
	public abstract Parameter createParameterInstance();

	public boolean add(Parameter _oParameter) {
		if (_oParameter == null) {
			return false;
		}
		return m_lstParameters.add(_oParameter);
	}

	public int size() {
		return m_lstParameters.size();
	}

	public Parameter get(int _nIndex) {
		// An out-of-range index yields null rather than an exception.
		if (_nIndex < 0 || _nIndex >= m_lstParameters.size()) {
			return null;
		}
		return (Parameter) m_lstParameters.get(_nIndex);
	}

	/**
	 * 从XML文件读入参数项，加在列表后面
	 */
	public void loadParametersFromXML(String _sFileName) throws WCMException {
		// Items are appended without clearing, so loading the same file twice doubles the list.
		// Every child of the root becomes an item whatever its tag name, and if fromXML throws,
		// the items already read stay in the list.
		if (_sFileName == null || !CMyFile.fileExists(_sFileName)) {
			throw new WCMException(10, I18NMessage.get(Parameters.class, "Parameters.label1", "参数文件不存在：") + _sFileName);
		}
		Document document = null;
		try {
			document = new SAXReader().read(new File(_sFileName));
		} catch (Exception e) {
			throw new WCMException(10, I18NMessage.get(Parameters.class, "Parameters.label2", "解析参数文件失败：") + _sFileName, e);
		}
		Element root = document.getRootElement();
		for (Iterator it = root.elementIterator(); it.hasNext();) {
			Element element = (Element) it.next();
			Parameter oParameter = createParameterInstance();
			oParameter.fromXML(element);
			add(oParameter);
		}
	}

	/**
	 * 写出到XML文件
	 * @param _sDestFile 目标文件
	 * @param _sTagName 参数项元素的名字
	 * @param _sEncoding 文件编码，为空时使用UTF-8
	 */
	public void toXMLFile(String _sDestFile, String _sTagName, String _sEncoding) throws WCMException {
		// A null or blank encoding means UTF-8; the name is used for both the XML declaration and
		// the bytes XMLWriter writes.
		String sEncoding = (_sEncoding == null || _sEncoding.trim().length() == 0) ? "UTF-8" : _sEncoding;
		Document document = DocumentHelper.createDocument();
		// The root is always "parameters" and every item is written under the same _sTagName,
		// whatever tags the file was loaded from.
		Element root = document.addElement(ROOT_TAG);
		for (int i = 0; i < size(); i++) {
			root.add(get(i).toXML(_sTagName));
		}
		OutputStream out = null;
		XMLWriter writer = null;
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding(sEncoding);
			out = new FileOutputStream(_sDestFile);
			writer = new XMLWriter(out, format);
			writer.write(document);
			writer.flush();
		} catch (Exception e) {
			throw new WCMException(10, I18NMessage.get(Parameters.class, "Parameters.label3", "写出参数文件失败：") + _sDestFile, e);
		} finally {
			try {
				// Closing the writer also closes the stream under it, so the stream is closed
				// directly only when the writer was never built.
				if (writer != null) {
					writer.close();
				} else if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// 关闭失败不影响已写出的内容
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + m_lstParameters;
	}
}
