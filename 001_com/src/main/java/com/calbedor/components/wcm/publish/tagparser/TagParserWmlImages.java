/*
 * Renders a document's image attachments into page variables for the TRS_WMLIMAGES tag. parse
 * resolves the host document and reads its WCMAPPENDIX rows with flag 20. It copies each attached
 * file from the file store into the local publish directory of the enclosing content when the file
 * is not already there, and outside preview it distributes the files. It then stores a
 * pipe-separated "file,description" list and the file count as extra page attributes and lets the
 * tag's children render against them. The result set and statement are closed, and the connection
 * is released, in a finally block on every exit.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class TagParserWmlImages implements ITagParser
{

	/**
	 * Tag metadata shared by all instances, built lazily by getBeanInfo.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	
	public TagParserWmlImages()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#getBeanInfo()
	 */
	public TagBeanInfo getBeanInfo()
	{
		// Builds the descriptor on the first call only; this tag declares no attributes, just a
		// name and a description.
		if(s_TagBeanInfo == null)
		{
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_WMLIMAGES");
			tbi.setDesc("TRS_WMLIMAGES");
			
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#analyzeQuotes(com.calbedor.components.common.publish.persistent.element.IPublishFolder)
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
			throws WCMException
	{
		// Reports no template quotes for this tag.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#parse(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	public String[] parse(PublishTagContext _context) throws WCMException
	{
		Document document = WCMTagParserHelper.findDocumentHost(_context);
		
		// Without a host document there is nothing to query, so the tag yields no output.
		if(document == null)
			return null;
		
		String sql = "select APPFILE,APPDESC from WCMAPPENDIX where APPDOCID=? and APPFLAG=20";
		DBManager dbmanager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try
		{
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(sql);
			// Binds the host document id, so only that document's rows with APPFLAG 20 are
			// returned.
			pstmt.setInt(1,document.getId());
			rs = pstmt.executeQuery();

			StringBuffer buff = new StringBuffer(64);
			List list = new ArrayList(4);
			while(rs.next())
			{
				// Each row adds "|file,description", passing the file name as the fallback
				// argument to showNull for the description; e.g. rows (a.jpg, Logo) and (b.gif,
				// Pic) give "|a.jpg,Logo|b.gif,Pic".
				buff.append("|");
				buff.append(rs.getString(1));
				buff.append(",");
				buff.append(CMyString.showNull(rs.getString(2),rs.getString(1)));
				list.add(rs.getString(1));
			}
			
			// No matching rows leave the buffer empty, and the tag then yields null before any
			// file is copied.
			if(buff.length() <= 0)
				return null;
			
            /*
             * 投放附件图片至站点 
             */
            boolean bPreview = _context.isPreview();
            IPublishContent apdOwner = (IPublishContent)_context.getUpperHost();
            // Target directory for the copies depends on the preview flag and the enclosing
            // content, and is created below if absent.
            String sLocalPath = _context.getPathCompass().getLocalPath(apdOwner,bPreview);
            //Validate the attachments store path.
            PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
            
            boolean bNeedDistribute = false;
            FileStore oTargetFile = null;
            String fn = null;
            String fullpath = null;
            FilesMan fileman = FilesMan.getFilesMan();
            int size = list.size();
            for(int i=0; i<size; i++)
            {
            	fn = (String)list.get(i);
            	// Source path in the file store: the directory that mapFilePath returns for the
            	// name, followed by the name itself.
            	fullpath = fileman.mapFilePath(fn,0) + fn;
            	oTargetFile = new FileService(sLocalPath + fn);
                // Files already present in the local directory are not copied again.
                if (!oTargetFile.exists())
                {
                	try
					{
						CMyFile.copyFile(fullpath,oTargetFile.getAbsolutePath());
						bNeedDistribute = true;
					}
					catch (CMyException myEx)
					{
						// Copy failures are rethrown as WCMException with the same error number
						// and message.
						throw new WCMException(myEx.getErrNo(),myEx.getErrNoMsg(),myEx);
					}
                }

                // Distribution happens only when not previewing and once any file in this loop has
                // been copied; the flag stays set for the remaining iterations.
                if (!bPreview && bNeedDistribute)
                {
                    IPublishFolder folder = apdOwner.getFolder();
                    // The content needs a folder before distribution, so its original home is
                    // assigned when no folder is set.
                    if (folder == null)
                    {
                        folder = apdOwner.getOriginalHome();
                        apdOwner.setFolder(folder);
                    }
                    _context.getFileDistributeShip().distributeFile(fullpath,apdOwner,null,true);
                }
            }
			
            PublishPageContext page = _context.getPageContext();
            
			// substring(1) drops the leading pipe, giving e.g. "a.jpg,Logo|b.gif,Pic", and the
			// count attribute for that example is "2".
			page.setExtraAttribute("PGVAR_WCMIMG",buff.substring(1));
			page.setExtraAttribute("PAGVAR_WMLIMGCOUNT",String.valueOf(list.size()));
			
			// This is the only path that yields output; exceptions are passed on to the caller.
			return TagParseHelper.parse4Children(_context.getTagItem(), _context);
			
		}
		catch(WCMException e)
		{
			// WCMException and RuntimeException propagate unchanged; other checked exceptions,
			// such as SQLException, are wrapped in a RuntimeException.
			throw e;
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
		finally
		{
			// Close errors are ignored so that the connection is still handed back through
			// freeConnection.
			if(rs != null)
				try
				{
					rs.close();
				}
				catch(Exception e)
				{}
			
			if(pstmt != null)
				try
				{
					pstmt.close();
				}
				catch(Exception e)
				{}
			
			if(conn!= null)
				dbmanager.freeConnection(conn);
		}
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#setTagItem(com.calbedor.components.common.publish.domain.tagparser.TagItem)
	 */
	public void setTagItem(TagItem _item)
	{

	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#clear()
	 */
	public void clear()
	{
	}
}
