/*
 * Renders one page of a custom form for the TRS_INFOVIEWPAGE tag and publishes the files that page
 * depends on. parse reads the current form and view from the context's extra attributes, which
 * TagParserInfoViews stores under its shared keys before parsing its children. It then asks
 * InfoViewMgr.forMultiView for the page markup and collects the file paths the manager puts into a
 * list. distributeInfoViewFiles copies those files into the page's local publish folder and,
 * outside preview, passes them to the context's file distributor.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 发布自定义表单
 */
public class TagParserInfoViewPage implements ITagParser {

	private static Logger s_logger = Logger.getLogger(TagParserInfoViewPage.class);
	/**
	 * Shared by all instances and filled on the first getBeanInfo call; later calls return the
	 * same object.
	 */
	private static TagBeanInfo s_TagBeanInfo=null;
	
	public TagParserInfoViewPage() {
		super();
	}

	/**
	 * 标签分析
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
			throws com.calbedor.infra.common.WCMException {
		return null;
	}
	
	/**
	 * 清理资源
	 */
	public void clear() {		
	}

	/**
	 * 该标签支持的属性列表
	 */
	public TagBeanInfo getBeanInfo()
    {
        // The tag declares no attributes and has an IGNORE body type, so it only works through
        // what the enclosing parser puts in the context.
        if(s_TagBeanInfo == null) {
            TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName("TRS_INFOVIEWPAGE");
            tbi.setDesc("TRS_INFOVIEWPAGE");
            tbi.setType(TagBeanInfo.BodyType.IGNORE);
			s_TagBeanInfo = tbi;
        }		
		return s_TagBeanInfo;
    }

	/**
	 * 输入TagItem对象
	 */
	public void setTagItem(TagItem _item) {
	}
	
	/**
	 * 执行发布
	 *
	 * @param _context PublishTagContext
	 * @return String[]
	 * @throws WCMException
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		Map upperHostExtra = _context.getExtraAttributes();
		InfoView oCurrInfoView = null;
		InfoViewView oCurrInfoViewView = null;
		// When the map is missing, both the form and the view stay null and are passed to
		// forMultiView as null.
		if(upperHostExtra != null)//有些情况下此值不存在
		{
			oCurrInfoView = (InfoView)upperHostExtra.get(TagParserInfoViews.KEY_INFOVIEW);//从TagParserInfoViews中得到当前表单和视图
			oCurrInfoViewView = (InfoViewView)upperHostExtra.get(TagParserInfoViews.KEY_INFOVIEW_VIEW);
		}
		InfoViewMgr ivManager = (InfoViewMgr)DreamFactory.createObjectById("InfoViewMgr");
		// This list starts empty; distributeInfoViewFiles later publishes whatever paths
		// forMultiView adds to it.
		List fileList = new ArrayList();
		String[] saResult  = new String[1];
		
		// The result is always a one-element array holding the page markup, even when no files
		// were collected.
		saResult[0] = ivManager.forMultiView(oCurrInfoView, oCurrInfoViewView, fileList);//得到对应的表单页面结果
        
		//文件分发
        distributeInfoViewFiles(fileList, _context);
		return saResult;
	}

	/**
	 * 执行自定义表单中引入图片复制到发布位置功能
	 */
    private void distributeInfoViewFiles(List _fileList, PublishTagContext _context){
        // Returns early when no files were reported, so nothing is copied or distributed.
        if(_fileList == null || _fileList.size() <= 0){
            return;
        }
        // Any exception stops the remaining copies and is only logged, so parse still returns the
        // page markup.
        try{
            //preview标志
            boolean bPreview = _context.isPreview();
            //获得发布文件夹
            PublishPathCompass compass = _context.getPathCompass();
            //当前发布的页面对象
            IPublishElement publishElement = _context.getPageElement();
            
            // Walks the list from last to first and skips null entries and paths whose file does
            // not exist.
            for(int i = _fileList.size() - 1; i >= 0; i--){
                String sFullName = (String)_fileList.get(i);
                if (sFullName != null && CMyFile.fileExists(sFullName)){
                    //获得文件名
                    String sFileName = CMyFile.extractFileName(sFullName);
                    //获得发布路径
                    String sLocalPath = compass.getLocalPath(publishElement, bPreview);
                    PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);//确保路径存在
                    //拷贝文件至发布目录
                    CMyFile.copyFile(sFullName, sLocalPath + sFileName);
                    
                    //不是预览状态，进行文件分发
                    if(!bPreview){
                        // Distribution uses the original source path, not the copy just written,
                        // and only happens outside preview.
                        _context.getFileDistributeShip().distributeFile(sFullName, publishElement, null, true);
                    }
                }
            }
        }catch(Exception ex){
            //发布图片失败，抛出错误日志
            s_logger.error(I18NMessage.get(TagParserInfoViewPage.class, "TagParserInfoViewPage.label1", "发布自定义表单中的图片失败！"), ex);
        }
    }
}
