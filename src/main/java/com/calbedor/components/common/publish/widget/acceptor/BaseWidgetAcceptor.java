package com.calbedor.components.common.publish.widget.acceptor;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.widget.IWidgetMgr;
import com.calbedor.components.common.publish.widget.IWidgetParameterMgr;
import com.calbedor.components.common.publish.widget.Widget;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 资源块智能选择器的基类：保存资源块名称、选择器参数与全局参数，
 * 提供宿主栏目、栏目图片文档的统计和参数表达式的计算
 */
public abstract class BaseWidgetAcceptor implements IWidgetAcceptor
{
	private static Logger logger = Logger.getLogger(BaseWidgetAcceptor.class);

	/**
	 * 带图片文档所占百分比超过此值的栏目为图片栏目
	 */
	private static final float IMAGE_CHANNEL_RATE = 80.0f;

	protected IWidgetParameterMgr widgetParameterMgr = (IWidgetParameterMgr) DreamFactory
			.createObjectById("IWidgetParameterMgr");

	protected IWidgetMgr widgetMgr = (IWidgetMgr) DreamFactory.createObjectById("IWidgetMgr");

	private String m_sWidgetName = null;

	private Widget m_oWidget = null;

	private Map m_hExtraParams = new HashMap();

	private Map m_hGlobalParams = new HashMap();

	public void setWidgetName(String _sWidgetName)
	{
		m_sWidgetName = _sWidgetName;
		// Changing the name drops the cached widget, so the next getWidget looks it up again.
		m_oWidget = null;
	}

	public String getWidgetName()
	{
		return m_sWidgetName;
	}

	public void setExtraParam(String _sName, String _sValue)
	{
		m_hExtraParams.put(_sName, _sValue);
	}

	public String getExtraParam(String _sName)
	{
		return (String) m_hExtraParams.get(_sName);
	}

	public void setGlobalParam(String _sName, String _sValue)
	{
		m_hGlobalParams.put(_sName, _sValue);
	}

	public String getGlobalParam(String _sName)
	{
		return (String) m_hGlobalParams.get(_sName);
	}

	/**
	 * 按名称查找选择器对应的资源块（找到后缓存）
	 */
	public Widget getWidget() throws WCMException
	{
		// A lookup runs only when nothing is cached and a name is set. If it finds nothing, null
		// stays cached and the lookup is retried on the next call.
		if (m_oWidget == null && !CMyString.isEmpty(m_sWidgetName))
		{
			m_oWidget = widgetMgr.findWidgetByName(null, m_sWidgetName);
		}
		return m_oWidget;
	}

	/**
	 * 上下文的宿主栏目
	 */
	protected Channel findChannel(IWidgetAcceptorContext _context) throws WCMException
	{
		Object oHost = _context.getHost();
		// A null host also fails the instanceof test and is reported as having no channel.
		if (!(oHost instanceof Channel))
		{
			throw new WCMException("资源块选择器[" + m_sWidgetName + "]的上下文中没有栏目！");
		}
		return (Channel) oHost;
	}

	/**
	 * 栏目下已发布、带图片的文档数
	 */
	protected int getImageDocsCount(IWidgetAcceptorContext _context) throws WCMException
	{
		String sSQL = "select count(*) from WCMCHNLDOC where CHNLID=? and ATTACHPIC>0 and DocStatus>0 and DocChannel>0 ";
		return DBManager.getDBManager().sqlExecuteIntQuery(sSQL, new int[] { findChannel(_context).getId() });
	}

	/**
	 * 栏目下已发布的文档数
	 */
	protected int getDocsCount(IWidgetAcceptorContext _context) throws WCMException
	{
		String sSQL = "select count(*) from WCMCHNLDOC where CHNLID=? and DocStatus>0 and DocChannel>0 ";
		return DBManager.getDBManager().sqlExecuteIntQuery(sSQL, new int[] { findChannel(_context).getId() });
	}

	/**
	 * 带图片文档所占百分比超过80的栏目是图片栏目
	 */
	protected boolean isImageChannel(IWidgetAcceptorContext _context) throws WCMException
	{
		int nDocsCount = getDocsCount(_context);
		int nImageDocsCount = getImageDocsCount(_context);
		// A zero count for either total returns false. This also keeps the division below from
		// dividing by zero.
		if (nDocsCount <= 0 || nImageDocsCount <= 0)
		{
			return false;
		}
		// 100.0 forces floating-point division. For example, 9 image documents out of 10 give
		// 90.0, which counts as an image channel. Exactly 8 out of 10 gives 80.0, which does not,
		// because the comparison is strict.
		double dRate = 100.0 * nImageDocsCount / nDocsCount;
		return dRate > IMAGE_CHANNEL_RATE;
	}

	/**
	 * 栏目中第一篇带图片文档的图片在本地的全路径
	 * 
	 * @param _sImageColName 存放图片的文档字段：字段值是图片文件名，或是含有&lt;img&gt;的HTML
	 * @return 没找到返回null
	 */
	protected String findFirstImage(IWidgetAcceptorContext _context, String _sImageColName) throws WCMException
	{
		// Documents are ordered by DOCORDER descending. A result of 0 or less means the channel
		// has no matching document.
		String sSQL = "select DOCID from WCMCHNLDOC where CHNLID=? and ATTACHPIC>0 and DocStatus>0 and DocChannel>0 order by DOCORDER desc";
		int nDocId = DBManager.getDBManager().sqlExecuteIntQuery(sSQL, new int[] { findChannel(_context).getId() });
		if (nDocId <= 0)
		{
			return null;
		}
		Document oDocument = Document.findById(nDocId);
		if (oDocument == null)
		{
			return null;
		}
		String sValue = oDocument.getPropertyAsString(_sImageColName);
		if (CMyString.isEmpty(sValue))
		{
			return null;
		}
		String sFileName = sValue.trim();
		// Takes the src of the first img tag, quoted or unquoted, case-insensitive. For example,
		// <img alt="x" src='a/b/pic.jpg'> gives "a/b/pic.jpg". Without a tag, the trimmed field
		// value is used as is.
		Matcher matcher = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE)
				.matcher(sValue);
		if (matcher.find())
		{
			sFileName = matcher.group(1);
		}
		// 只取文件名部分，由文件管理映射为本地路径
		int nPos = Math.max(sFileName.lastIndexOf('/'), sFileName.lastIndexOf('\\'));
		// Both '/' and '\' separators are cut off, so "a/b/pic.jpg" becomes "pic.jpg".
		if (nPos >= 0)
		{
			sFileName = sFileName.substring(nPos + 1);
		}
		try
		{
			String sPath = FilesMan.getFilesMan().mapFilePath(sFileName, FilesMan.PATH_LOCAL);
			// The mapped local directory is joined directly to the file name. A null directory
			// means not found.
			return sPath == null ? null : sPath + sFileName;
		}
		catch (WCMException e)
		{
			// A mapping failure is logged and treated as no image rather than passed to the
			// caller.
			logger.warn("映射图片[" + sFileName + "]的路径失败", e);
			return null;
		}
	}

	/**
	 * 计算参数表达式：表达式中可以引用全局参数的名称，支持+ - * /和括号，例如"页面宽度/2"
	 */
	protected float getExpressionEval(String _sExpression) throws Exception
	{
		String sExpr = _sExpression;
		for (Iterator it = m_hGlobalParams.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			String sName = (String) entry.getKey();
			if (!CMyString.isEmpty(sName) && sExpr.indexOf(sName) >= 0)
			{
				// Each global parameter name is replaced by its value in parentheses, which keeps
				// precedence. For example, with 页面宽度 = "960-20", "页面宽度/2" becomes "(960-20)/2",
				// which is 470.
				sExpr = CMyString.replaceStr(sExpr, sName, "(" + entry.getValue() + ")");
			}
		}
		ExpressionParser parser = new ExpressionParser(sExpr);
		double dValue = parser.parseExpression();
		// The whole string must be consumed. "2 3" stops at the '3' and is rejected. Trailing
		// blanks are accepted, because each level skips blanks before returning.
		if (parser.m_nPos < sExpr.length())
		{
			throw new WCMException("表达式[" + _sExpression + "]不合法！");
		}
		// The double result is narrowed to float.
		return (float) dValue;
	}

	/**
	 * 四则运算表达式的递归下降计算
	 */
	private static class ExpressionParser
	{
		private String m_sExpr;

		/**
		 * Next unread index. getExpressionEval reads it after parsing to detect leftover text.
		 */
		private int m_nPos = 0;

		ExpressionParser(String _sExpr)
		{
			m_sExpr = _sExpr;
		}

		private void skipBlank()
		{
			while (m_nPos < m_sExpr.length() && Character.isWhitespace(m_sExpr.charAt(m_nPos)))
			{
				m_nPos++;
			}
		}

		/**
		 * + and - have the lowest precedence and associate to the left, so "8-3-2" is 3.
		 */
		double parseExpression() throws WCMException
		{
			double dValue = parseTerm();
			skipBlank();
			while (m_nPos < m_sExpr.length() && (m_sExpr.charAt(m_nPos) == '+' || m_sExpr.charAt(m_nPos) == '-'))
			{
				char cOp = m_sExpr.charAt(m_nPos++);
				double dRight = parseTerm();
				dValue = (cOp == '+') ? dValue + dRight : dValue - dRight;
				skipBlank();
			}
			return dValue;
		}

		/**
		 * * and / bind tighter than + and -, so "2+3*4" is 14. Division by zero is plain double
		 * division and gives Infinity or NaN instead of an exception.
		 */
		private double parseTerm() throws WCMException
		{
			double dValue = parseFactor();
			skipBlank();
			while (m_nPos < m_sExpr.length() && (m_sExpr.charAt(m_nPos) == '*' || m_sExpr.charAt(m_nPos) == '/'))
			{
				char cOp = m_sExpr.charAt(m_nPos++);
				double dRight = parseFactor();
				dValue = (cOp == '*') ? dValue * dRight : dValue / dRight;
				skipBlank();
			}
			return dValue;
		}

		private double parseFactor() throws WCMException
		{
			skipBlank();
			if (m_nPos >= m_sExpr.length())
			{
				throw new WCMException("表达式[" + m_sExpr + "]不完整！");
			}
			char c = m_sExpr.charAt(m_nPos);
			// Unary minus recurses, so "--2" is 2 and "-(1+2)" is -3.
			if (c == '-')
			{
				m_nPos++;
				return -parseFactor();
			}
			if (c == '(')
			{
				m_nPos++;
				double dValue = parseExpression();
				skipBlank();
				if (m_nPos >= m_sExpr.length() || m_sExpr.charAt(m_nPos) != ')')
				{
					throw new WCMException("表达式[" + m_sExpr + "]的括号不匹配！");
				}
				m_nPos++;
				return dValue;
			}
			int nStart = m_nPos;
			// A number is any run of digits and dots. A run such as "1.2.3" gets through this
			// scan, and Double.parseDouble then throws NumberFormatException.
			while (m_nPos < m_sExpr.length()
					&& (Character.isDigit(m_sExpr.charAt(m_nPos)) || m_sExpr.charAt(m_nPos) == '.'))
			{
				m_nPos++;
			}
			if (nStart == m_nPos)
			{
				throw new WCMException("表达式[" + m_sExpr + "]在位置" + nStart + "处不合法！");
			}
			return Double.parseDouble(m_sExpr.substring(nStart, m_nPos));
		}
	}
}
