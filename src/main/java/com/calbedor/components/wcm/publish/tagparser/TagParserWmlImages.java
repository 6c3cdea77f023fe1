/*
 * Prepares a document's image attachments for the page and then renders the tag's body. parse
 * reads the host document's attachment rows, copies each file that is missing from the document's
 * local publish directory, and distributes files outside preview. It stores the joined list and
 * the count as page extra attributes before parsing the child tags, so those tags can read them.
 * The connection taken from DBManager is returned in the finally block whenever one was obtained.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 文档相关图片
 *  
 */
public class TagParserWmlImages implements ITagParser
{

	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo()
	{
		if (s_TagBeanInfo == null)
		{
			TagBeanInfo tagInfo = new TagBeanInfo();

			tagInfo.setName("TRS_WMLIMAGES");
			tagInfo.setDesc("TRS_WMLIMAGES");

			s_TagBeanInfo = tagInfo;
		}
		return s_TagBeanInfo;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder folder)	throws WCMException
	{
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException
	{
		Document pubDoc = WCMTagParserHelper.findDocumentHost(context);
		if (pubDoc == null)
		{
			return null;
		}
		// Only rows with APPFLAG equal to 20 are selected; the document id is bound as the single
		// parameter.
		String sqlStr = "select APPFILE,APPDESC from WCMAPPENDIX where APPDOCID=? and APPFLAG=20";
		 
		DBManager dbmgr = DBManager.getDBManager();
		Connection conn = null;
		ResultSet resSet = null;
		PreparedStatement stmt = null;
		try
		{
			conn = dbmgr.getConnection();
			stmt = conn.prepareStatement(sqlStr);
			stmt.setInt(1, pubDoc.getId());
			resSet = stmt.executeQuery();
			StringBuffer sbWMLIMG = new StringBuffer(64);
			List list = new ArrayList(4);
			while (resSet.next())
			{
				// Each row adds '|file,desc', with showNull given the file name as the fallback
				// for the description column. For example, rows (a.jpg, Cat) and (b.jpg, Dog)
				// build '|a.jpg,Cat|b.jpg,Dog'.
				sbWMLIMG.append("|").append(resSet.getString(1)).append(",");
				sbWMLIMG.append(CMyString.showNull(resSet.getString(2), resSet.getString(1)));
				list.add(resSet.getString(1));
			}
			// No matching rows means no output, no copying and no page attributes.
			if (sbWMLIMG.length() <= 0)
			{
				return null;
			} 
			boolean isPreview = context.isPreview();
			// Treats the upper host as content; if the cast fails, the generic catch below wraps
			// the ClassCastException in a WCMException.
			IPublishContent content = (IPublishContent)context.getUpperHost();
			// 根据所属文档 获取 全部路径
			String destRoot = context
					.getPathCompass().getLocalPath(content,
							isPreview);
			// 检查 路径是否存在
			PublishSyncGlobalTuner.insureLocalPathExists(destRoot);
			// 复制文件 
			String srcRoot = "";
			File   file    = null;
			String wml = null;
			boolean hasCopy = false;
			FilesMan filesMan = FilesMan.getFilesMan();

			for (int i = 0, nSize = list.size(); i < nSize; i++)
			{
				wml = (String) list.get(i);
				// The source is the storage path that FilesMan maps for the name, followed by the
				// name; the destination is the same name under the document's local directory.
				srcRoot = (filesMan.mapFilePath(wml, 0) + wml);
				file = new File(destRoot + wml);
				// Files already present are not copied again; a failed copy becomes a WCMException
				// with the same error number and message.
				if (!file.exists())
				{
					try
					{
						CMyFile.copyFile(srcRoot, file.getAbsolutePath());
						hasCopy = true;
					} catch (CMyException e)
					{
						throw new WCMException(e.getErrNo(), e.getErrNoMsg(), e);
					} 
				} 
				// 复制到远程
				if(!isPreview && hasCopy)
				{
					// Distribution works on the content's folder, so content without one first
					// gets its original home.
					if(content.getFolder() == null)
					{
						content.setFolder(content.getOriginalHome());
					} 
					context.getFileDistributeShip().distributeFile(srcRoot,
							content, null, true); 
				} 
			} 
			PublishPageContext pageCtx = context.getPageContext();
			// substring(1) drops the leading '|', giving 'a.jpg,Cat|b.jpg,Dog' for the example
			// above; the count is the number of rows, 2 in that case.
			pageCtx.setExtraAttribute("PGVAR_WCMIMG", sbWMLIMG.substring(1));
			pageCtx.setExtraAttribute("PAGVAR_WMLIMGCOUNT", String.valueOf(list.size()));
			// The body is parsed only after both attributes are set, so the child tags see them.
			return TagParseHelper.parse4Children(context.getTagItem(), context);
		} catch (WCMException e)
		{
			// WCMExceptions, including converted copy failures, pass through unchanged; any other
			// exception is wrapped with its message.
			throw e;
		} catch (Exception e)
		{
			throw new WCMException(e.getMessage(), e);
		} finally
		{
			// Close errors are swallowed so that the connection is still freed afterwards.
			try
			{
				if (resSet != null)
					resSet.close();
			} catch (Exception e)
			{ 
			} 

			try
			{
				if (stmt != null)
					stmt.close();
			} catch (Exception e)
			{
			} 

			if (conn != null)
				dbmgr.freeConnection(conn); 
		} 
	} 

	public void setTagItem(TagItem tagItem)
	{ 
	}

  public void clear(){}
}
