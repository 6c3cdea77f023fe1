/*
 * Turns integer arrays of type and id pairs into publish folders and contents, then runs template
 * tag descriptions against them and prints each result. makeContent and makeFolder look elements
 * up through PublishElementFactory and stop the test with fail when the input is malformed, when a
 * lookup returns null or when it throws. The parse overloads feed those elements into a fresh
 * task, page and tag context per call. The array-driven overloads loop over rows and delegate to
 * the element-level parse, so the server started by the superclass setUp must already be running.
 */
package com.calbedor;

import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;

import org.apache.log4j.Logger;

/**
 * <p>Title: 模版解析测试基类</p> 
 * <p>Description: 执行解析模版测试的测试类的基类</p> 
 */
public abstract class TRSParserBaseTest  extends TRSWCMBaseTest {
    
    /** 日志记录器 */
    private static Logger logger = Logger.getLogger(TRSParserBaseTest.class);

	/**
	 * <p>Description:根据所需的测试数据构造一个Content对象</p> 
	 * @param _contentContext 构造Content所需的测试数据
	 * <li>长度为2时，_contentContext[0] = ContentTypeId，_contentContext[1] = ContentId</li> 
	 * <li>长度不小于4时，_contentContext[0] = FolderTypeId，_contentContext[1] = FolderId，_contentContext[2] = ContentTypeId，_contentContext[3] = ContentId</li> 
	 * @return 根据测试数据生成的Content对象
	 */
	protected IPublishContent makeContent(int[] _contentContext) {
		// All four default to zero, so a two-element array leaves the folder id at 0 and takes the
		// original home branch below.
		int nFolderType = 0;
		int nFolderId = 0;
		int nContentType = 0;
		int nContentId = 0;
		// fail throws an AssertionFailedError, which is an Error rather than an Exception, so it
		// ends the method here and is not caught by the catch blocks below.
		if(null == _contentContext) {
			logger.error("[makeContent]所需的测试数据不正确！需要传入长度为2或4的整型数组");
			fail("[makeContent]所需的测试数据不正确！需要传入长度为2或4的整型数组");
		}
		// Example: {ctype, cid} gives content only, while {ftype, fid, ctype, cid, 1} fills all
		// four and leaves index 4 for parse(String[], int[][], int[][]); a length of 1 or 3 fails.
		if( _contentContext.length == 2)
		{
			nContentType = _contentContext[0];
			nContentId = _contentContext[1];
		}
		else if( _contentContext.length >=4)
		{
			nFolderType = _contentContext[0];
			nFolderId = _contentContext[1];
			nContentType = _contentContext[2];
			nContentId = _contentContext[3];
		}
		else
		{
			logger.error("[makeContent]所需的测试数据不正确！需要传入长度为2或4的整型数组");
			fail("[makeContent]所需的测试数据不正确！需要传入长度为2或4的整型数组");
		}
		IPublishContent content = null;
		try {
			// The cast assumes the type id names a content type; any other element type raises
			// ClassCastException, which the outer catch reports as a failure.
			content = (IPublishContent) PublishElementFactory.lookupElement(nContentType, nContentId);
			if(null == content)
			{
				logger.error("[makeContent]所需的Content数据不正确！ContentTypeConfig="+nContentType+" ContentId="+nContentId);
				fail("[makeContent]所需的Content数据不正确！ContentTypeConfig="+nContentType+" ContentId="+nContentId);
			}
			// 获取Content所在的Folder
			IPublishFolder folder = null;
			// A folder id of 0, whether from a two-element array or given explicitly, uses the
			// content's original home instead of a lookup.
			if(0 != nFolderId)
			{
				try{
					folder = (IPublishFolder)PublishElementFactory.lookupElement(nFolderType, nFolderId);
					if(null == folder)
					{
						logger.error("[makeContent]所需的Folder数据不正确！FolderTypeConfig="+nFolderType+" FolderId="+nFolderId);
						fail("[makeContent]所需的Folder数据不正确！FolderTypeConfig="+nFolderType+" FolderId="+nFolderId);
					}
				}catch(Exception e)
				{
					logger.error("测试[makeContent]-获取Folder出现异常！",e);
					fail("测试[makeContent]-获取Folder出现异常！\n" + CMyException.getStackTraceText(e));
				}
			}
			else{
				// 未指定Folder时使用Content原始所在的Folder
				folder = content.getOriginalHome();
			}
			// The content is bound to the chosen folder before returning, so parse later builds
			// its task context from this folder via getFolder.
			content.setFolder(folder);
			return content;
		} catch (Exception e) {
			logger.error("测试[makeContent]-makeContent出现异常！",e);
			fail("测试[makeContent]-makeContent出现异常！\n" + CMyException.getStackTraceText(e));
			// This return is never reached because fail throws, but the compiler needs a value on
			// this path.
			return null;
		}
	}

	
	/**
	 * <p>Description:根据所需的测试数据构造folder对象</p> 
	 * @param _folderContext 构造Folder所需的测试数据
	 * <li>长度至少为2，_folderContext[0] = FolderTypeId，_folderContext[1] = FolderId</li>
	 * @return 根据测试数据生成的Folder对象
	 */
	protected IPublishFolder makeFolder(int[] _folderContext)
	{
		// Only the first two entries are read, so a four- or five-element content row can also be
		// passed in.
		if(null == _folderContext || _folderContext.length < 2) {
			logger.error("[makeContent]所需的测试数据不正确！需要传入长度为4的整型数组");
			fail("[makeContent]所需的测试数据不正确！需要传入长度为4的整型数组");
		}
		int nFolderType = _folderContext[0];
		int nFolderId = _folderContext[1];
		IPublishFolder folder = null;
		try {
			folder = (IPublishFolder)PublishElementFactory.lookupElement(nFolderType, nFolderId);
			if(null == folder)
			{
				logger.error("[makeFolder]所需的Folder数据不正确！FolderTypeConfig="+nFolderType+" FolderId="+nFolderId);
				fail("[makeFolder]所需的Folder数据不正确！FolderTypeConfig="+nFolderType+" FolderId="+nFolderId);
			}
		} catch (Exception e) {
			logger.error("测试[makeFolder]-获取Folder出现异常！",e);
			fail("测试[makeFolder]-获取Folder出现异常！\n" + CMyException.getStackTraceText(e));		}		
		return folder;
	}
	
	
	/**
	 * <p>Description:解析一个页面，执行该模版测试</p> 
	 * @param _sTagDescs 解析的标签描述信息数组
	 * @param _pageElement 待解析的IPublishElement对象，实际可能是IPublishContent或IPublishFolder对象
	 * @param _upperHost 指定的父级Host
	 * @throws Exception 异常信息
	 */
	protected void parse(String[] _sTagDescs, IPublishElement _pageElement, IPublishElement _upperHost) throws WCMException, Exception {
		// Each call builds a new task, page and tag context, so no state carries between calls;
		// the task context takes the page element's folder.
		PublishTaskContext taskContent = new PublishTaskContext(null, _pageElement.getFolder()); 
		PublishPageContext pageContext = new PublishPageContext(_pageElement,taskContent);
		PublishTagContext ptc = new PublishTagContext(pageContext);
		String[] sResult = null;		
		// Each tag description is parsed on its own against the same tag context; an empty array
		// prints nothing.
		for (int i = 0; i < _sTagDescs.length; ++i) 
		{
			TagItem tagItem = TagParseHelper.strToTagItem(_sTagDescs[i]);
			System.out.println(_sTagDescs[i]);
			System.out.println("["+i+"]"+tagItem.toString());
			long lStart = System.currentTimeMillis();
			try {
				// Warnings collected on the page context are printed only if present, and the
				// finally block clears them so they do not carry into the next item.
				sResult = TagParseHelper.parseItem(tagItem, ptc);
				if(null != pageContext.getWarnings())
				{
					// 打印解析警告
					System.out.println("Warning:"+pageContext.getWarnings());
				}
			}catch(Exception ex)
			{
				// Any parse exception prints its stack trace and fails the test, so the remaining
				// tag descriptions are not run.
				ex.printStackTrace(System.out);
				fail();
			}finally
			{
				// 清空上一次解析残留的解析警告
				pageContext.clear();
			}
			long lEnd = System.currentTimeMillis();
			System.out.println("time used: " + (lEnd - lStart) + "ms");			
			// sResult is null only when parseItem returned null; otherwise each element is printed
			// with its index.
			if (sResult != null) 
			{
				for (int j = 0; j < sResult.length; ++j) {
					System.out.println("result["+j+"]: "+sResult[j]);
				}
			}
		}
	}
	
	
	/**
	 * <p>Description:解析对应的Folder和Content</p> 
	 * aFolder的值作为参数获取组织Folder对象，aContent的值作为参数获取组织Content对象
	 * @param _sTagDescs 描述标签的String数组
	 * @param _aFolder 描述Folder的int型二维数组
	 * @param _aContent 描述Content的int型二维数组
	 * @throws Exception 异常信息
	 */
	protected void parse(String[] _sTagDescs, int[][] _aFolder, int[][] _aContent ) throws WCMException,Exception{
		// Rows are paired by index, so _aFolder needs at least as many rows as _aContent or the
		// indexing fails.
		for (int i = 0; i < _aContent.length; ++i) 
		{
			// The folder is built even when the row selects the content as the page, so an invalid
			// folder row still fails the test.
			IPublishFolder folder = makeFolder(_aFolder[i]);				
			IPublishContent content = makeContent(_aContent[i]);
			// Example: {ftype, fid, ctype, cid, 1} parses the content as both page and upper host;
			// with any other fifth value or only four entries, the folder is the page and the
			// content is the upper host.
			if (_aContent[i].length > 4 && _aContent[i][4] == 1) {
				// 第5位为1时以Content自身作为解析页面
				parse(_sTagDescs, content, content);
			} else {
				parse(_sTagDescs, folder, content);
			}
		}		
	}
	
	
	/**
	 * <p>Description:解析指定的Folder对象</p> 
	 * @param _sTagDescs 描述标签的String数组
	 * @param _aFolderWO 传入的描述Folder对象的int型二维数组
	 * @throws Exception 异常信息
	 */
	protected void parseFolders(String[] _sTagDescs, int[][] _aFolderWO ) throws WCMException, Exception {
		// Each folder is parsed as its own page with no upper host.
		for (int i = 0; i < _aFolderWO.length; ++i) 
		{
			IPublishFolder folder = makeFolder(_aFolderWO[i]);
			parse(_sTagDescs, folder,null);
		}
	}

	/**
	 * <p>Description:解析指定的Content对象</p> 
	 * @param _sTagDescs 描述标签的String数组
	 * @param _aContentWO 传入的描述Content对象的int型二维数组
	 * @throws Exception 异常信息
	 */
	protected void parseContents(String[] _sTagDescs,int[][] _aContentWO)throws WCMException, Exception
	{
		// Each content row follows makeContent's two- or four-element layout and is parsed as a
		// page with no upper host.
		for (int i = 0; i < _aContentWO.length; ++i) 
		{
			IPublishContent content = makeContent(_aContentWO[i]);
			parse(_sTagDescs, content,null);
		}		
	}
}
