/*
 * Removes published static output from local disk and asks the distribution layer to withdraw it
 * too. For a folder, its directory is renamed to a deleted-state name rather than removed. For a
 * document, it deletes the detail page and its numbered follow-on pages, its related resources,
 * and the pages named by page-generation tags in its detail template. A PublishTaskContext, when
 * given, supplies the shared path compass and distribution object; when null, fresh ones are built
 * and cleared afterwards. A static flag records once whether this node is a cluster slave, and
 * reinit forces that to be read again.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.ClusterConfigHelper;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParserFactory;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.components.wcm.publish.tagparser.XWCMTagParserPageGeneration;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.List;

public class PageDestroyer
{
	private static boolean m_bInited = false;
	private static boolean m_bSlaveNode ;
	
	/**
	 * 撤销栏目的静态内容：将栏目目录改名为删除状态，并通知分发撤销该栏目<br/>
	 * 注意此时只是将目录改名为删除状态<br/>
	 * 
	 * @param folder 栏目对象
	 * @param context 发布任务上下文，可为null
	 * @throws Exception 改名失败
	 * @see #withdraw(IPublishContent, PublishTaskContext)
	 */
	public static void withdraw(IPublishFolder folder,PublishTaskContext context) throws Exception
	{
		if( folder == null ) return;
		
		FileDistributeShip fileDistributeShip=null;
		// If the local path cannot be computed, the method returns quietly, so nothing is renamed
		// and distribution is not told.
		String sFolderStaticPath=null;
		try
		{
			PublishPathCompass compass = new PublishPathCompass();
			sFolderStaticPath = compass.getLocalPath(folder,false);
		}
		catch( Exception e )
		{
			//有些时候，获取不到文件存放路径。
			return;		
		}
		
		initIfNeed();
		
		File oOld = new File(sFolderStaticPath);
		// A missing directory is not an error: nothing is renamed and distribution is not
		// notified.
		if(oOld.exists() && oOld.isDirectory())
		{
			// The new name stays in the same parent directory, so the rename only changes the last
			// path element.
			File oTo = new File(oOld.getParentFile(),PublishConstants.makeDeletedPathName(oOld.getName()));
			boolean result=oOld.renameTo(oTo);
			if( !result)
				throw new Exception("Failed to withdraw folder.");
			{
				// Only a distribution object created here is cleared afterwards; one taken from
				// the context belongs to that context.
				if(context==null)
					fileDistributeShip=new FileDistributeShip();
				else
					fileDistributeShip=context.getFileDistributeShip();
				try
				{				
					fileDistributeShip.withdrawFolder(folder);
				}
				finally
				{
					if(context==null)
					{
						fileDistributeShip.clear();
					}
				}
			}
		}
	}
	
	/**
	 * 首次调用时根据集群配置判断当前是否为从节点
	 */
	private static void initIfNeed()
	{
		// The cluster config is read only on the first call; the node counts as a slave when
		// clustering is enabled and it is not the master.
		if(!m_bInited)
		{
			ClusterConfig cc = ClusterConfigHelper.getConfig();
			m_bSlaveNode = cc.isEnabled() &&
				                      !cc.isMaster();
			m_bInited = true;
		}
	}
	
	/**
	 * 从文件系统中删除某文档相关的静态内容<br/>
	 * 
	 * @param content 文档
	 * @param context 发布任务上下文，可为null
	 * @throws Exception 删除失败
	 */
	public static void withdraw(IPublishContent content,PublishTaskContext context) throws Exception
	{
		if( content == null ) return;
		
		PublishPathCompass compass=null;
		FileDistributeShip fileDistributeShip=null;
		// Without a context, both helpers are private to this call and are cleared in the finally
		// block even when withdrawal throws.
		if(context==null)
		{
			compass = new PublishPathCompass();
			fileDistributeShip=new FileDistributeShip(compass);
		}
		else
		{
			compass=context.getPathCompass();
			fileDistributeShip=context.getFileDistributeShip();
		}
			
		try
		{
			Template template = content.getDetailTemplate();
			// A document without a detail template cannot have its page names worked out, so this
			// fails with error 225.
			if( template == null )
				throw new WCMException(225,
					CMyString.format(I18NMessage.get(PageDestroyer.class, "PageDestroyer.label1", "[{0}]没有设置细览模板,撤销发布失败."),new Object[]{content}), null);
	
			String outputExt = template.getOutputFileExt();
			String sStaticPath = compass.getLocalPath(content,false);
			int pageNum = 0;
			// Page 0 has no number suffix: with no naming style, content id 42 and extension "htm"
			// give "t42.htm", then page 1 is "t42_1.htm".
			String pageName = PublishPathCompass.makeDetailPageFileName(content,outputExt, pageNum);
			// File-type documents use their stored real file name for the first page instead of
			// the built name.
			if (content.isFile()) {
				pageName = ((PublishContentDocumentImpl) content).getRealFileName();
			}
			
			initIfNeed();
			
			// The first page is always deleted and withdrawn; later pages are handled while the
			// next numbered file still exists locally, so the loop stops at the first missing
			// number.
			do
			{
				CMyFile.deleteFile(sStaticPath + pageName );
	
			fileDistributeShip.withdrawFile(pageName,content);
				pageNum++;
				pageName = PublishPathCompass.makeDetailPageFileName(content,outputExt, pageNum);
			}while( CMyFile.fileExists(sStaticPath + pageName) );
			Iterator rRelatedSourcePath = content.getRelatedResources();
			if (rRelatedSourcePath != null) {
				sStaticPath = compass.getLocalPath(content,false);
				while (rRelatedSourcePath.hasNext()) {
					String div = (String) rRelatedSourcePath.next();//有可能多个文档引用同一资源；故判断是否撤销成功
					if (CMyFile.deleteFile(sStaticPath + div))
						fileDistributeShip.withdrawFile(div,content);
						
				}
			}
	
			TemplateParseMgr parseMgr = (TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
			TagDocument document = parseMgr.parse(template);
			PublishPageContext pageContext = new PublishPageContext(content,context,null);
			PublishTagContext tagContext = new PublishTagContext(pageContext);
			List items = document.getItems();
			// Parsed items are either literal text or tags; only TRS_PAGEGENERATE tags, matched
			// ignoring case, name extra files, and the tag parser builds each name from the page
			// context.
			for (int i = 0; i < items.size(); i++) {
				Object item = items.get(i);
				if (item instanceof String)
					continue;
				TagItem tagItem = (TagItem) item;
				if (!"TRS_PAGEGENERATE".equalsIgnoreCase(tagItem.getName()))
					continue;
				XWCMTagParserPageGeneration parser = (XWCMTagParserPageGeneration) TagParserFactory.createParserByName(tagItem.getName());
				tagContext.setTagItem(tagItem);
				pageName = parser.getFileName(tagContext);
				CMyFile.deleteFile(sStaticPath + pageName);
	
				fileDistributeShip.withdrawFile(pageName,content);
				
			}
		}
		finally
		{
			if(context==null)
			{
				compass.clear();
				fileDistributeShip.clear();
			}
		}
	}
	
	
	/**
	 * Clears the init flag so the next withdrawal reads the cluster config again.
	 */
	public synchronized static void reinit() 
	{
		m_bInited = false;
	}
	
	/**
	 * Accepts only directories whose names parse as dates in the date-divided directory format and
	 * fall within the inclusive range from start to end.
	 */
	public static class FileFilterForContentPath implements FileFilter
	{
		private CMyDateTime m_dtStart = null;
		private CMyDateTime m_dtEnd = null;
			
		public FileFilterForContentPath(CMyDateTime dtStart,CMyDateTime dtEnd)
		{
			m_dtStart = dtStart;
			m_dtEnd = dtEnd;
		}

		/* (non-Javadoc)
		 * @see java.io.FileFilter#accept(java.io.File)
		 */
		public boolean accept(File pathname)
		{
			if(!pathname.isDirectory()) return false;
			String sName = pathname.getName();
			CMyDateTime dt = new CMyDateTime();
			try
			{
				// The local form of the date format is used, matching the directory names made for
				// local paths; a name that does not parse is rejected.
				dt.setDateTimeWithString(sName, PublishServerConfigMapper.getDirDividedByDateFormat(true));
			}
			catch(CMyException e)
			{
				return false;
			}
			return (dt.compareTo(m_dtStart) >= 0 && dt.compareTo(m_dtEnd) <= 0);
		}
	}
}
