/*
 * Renders one view of an info-view form for the page child tag and then publishes the files that
 * the render reported. It reads the form and the current view from the context's extra attributes
 * under the keys that TagParserInfoViews defines. InfoViewMgr.forMultiView renders the view, and
 * its output becomes the single result. Each existing file path it collected is then copied into
 * the page's local output directory, and it is also distributed when the run is not a preview.
 * TagParserInfoViews sets KEY_INFOVIEW_VIEW before each parse of this tag, so every call sees the
 * view chosen for it.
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

public class TagParserInfoViewPage implements ITagParser
{
    private static Logger s_logger = Logger.getLogger(TagParserInfoViewPage.class);
    /**
     * Built on the first getBeanInfo call and then shared by every instance of this parser.
     */
    private static TagBeanInfo s_TagBeanInfo = null;

    @Override
    public TagBeanInfo getBeanInfo()
    {
        if (s_TagBeanInfo == null)
        {
            TagBeanInfo tBeanInfo = new TagBeanInfo(); 
            tBeanInfo.setName("TRS_INFOVIEWPAGE");
            tBeanInfo.setDesc("TRS_INFOVIEWPAGE"); 
            tBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);	
            
            s_TagBeanInfo = tBeanInfo;
        }
        return s_TagBeanInfo;
    }
    @Override
    public void setTagItem(TagItem item)
    {
        // Do nothing
    }

    @Override
    public TemplateQuote[] analyzeQuotes(IPublishFolder folder)
            throws WCMException
    {
        // This tag adds no template quotes.
        return null;
    }

    @Override
    public String[] parse(PublishTagContext context) throws WCMException
    {
        Map extraAttrs = context.getExtraAttributes();
        InfoView infoview = null;
        InfoViewView publishedView = null;
        // With no extra attributes, both the form and the view stay null and are passed to
        // forMultiView as null.
        if (extraAttrs != null)
        {
            infoview = (InfoView) extraAttrs.get(TagParserInfoViews.KEY_INFOVIEW);
            publishedView = (InfoViewView)extraAttrs.get(TagParserInfoViews.KEY_INFOVIEW_VIEW);
        }
        InfoViewMgr infoviewMgr = (InfoViewMgr) DreamFactory.createObjectById("InfoViewMgr");
        // forMultiView is handed this list to add to, and distributeInfoViewFiles reads each entry
        // as a file path.
        List errorInfo = new ArrayList();
        String[] splitPageUrl = { infoviewMgr.forMultiView(infoview, publishedView,errorInfo) };
        distributeInfoViewFiles(errorInfo, context);
        return splitPageUrl;
    }
    /**
     * 将发布视图时收集到的文件复制到页面的本地路径，非预览时再进行分发
     * 
     * @param errorInfo
     *            文件路径列表
     * @param context
     *            发布上下文
     */
    private void distributeInfoViewFiles(List errorInfo, PublishTagContext context)
    {       
        // A null or empty list means there is nothing to copy or distribute.
        if(errorInfo == null || errorInfo.size() <= 0) return;    
            
        try 
        {   
            boolean isPreview = context.isPreview();
            
            PublishPathCompass pathCompass = context.getPathCompass();
            IPublishElement pageElement = context.getPageElement();          
            
            for (int i = errorInfo.size() - 1; i >= 0; i--)
            {       
                String strPath = (String)errorInfo.get(i);                            
                // Null entries and paths whose file no longer exists are skipped without any
                // message.
                if(strPath == null || !CMyFile.fileExists(strPath)) continue;
                
                String fileName = CMyFile.extractFileName(strPath);
                
                // The file name is appended directly to this path, so the path must already end
                // with a separator for the copy to land inside the directory.
                String localFilePath = pathCompass.getLocalPath(pageElement,isPreview); 
                PublishSyncGlobalTuner.insureLocalPathExists(localFilePath);
                            
                CMyFile.copyFile(strPath,localFilePath + fileName);   
                
                // Preview runs only copy locally, while real publishes also hand the original
                // source path to the distributor.
                if(!isPreview)
                {                                 
                	context.getFileDistributeShip().distributeFile(strPath, pageElement, null, true);
                }
            }
        }
        catch (Exception e) 
        {
            // Any failure stops the remaining files and is logged rather than thrown, so parse
            // still returns the rendered result.
            s_logger.error(I18NMessage.get(TagParserInfoViewPage.class, "TagParserInfoViewPage.label1","发布自定义表单中的图片失败！"), e);
        }
        return;
    }
    @Override
    public void clear()
    {
        // Do nothing
        
    }
}
