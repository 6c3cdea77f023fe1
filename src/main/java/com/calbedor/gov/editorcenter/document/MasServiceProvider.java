/*
 * Hands the browser the URLs of the MAS video service for uploading, form posting, linking videos
 * to a document, downloading and deleting. Each method reads request parameters from the
 * MethodContext and builds the URL from the application properties; nothing is called remotely
 * here.
 */
package com.calbedor.gov.editorcenter.document;

import com.calbedor.support.ApplicationProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class MasServiceProvider implements ISelfDefinedServiceProvider{
    /**
     * MAS接口相关配置
     */
    private static final String MAS_UPLOADURL = ApplicationProperties.get("mas.upload.URL");   
    private static final String MAS_POSTURL = ApplicationProperties.get("mas.post.URL"); 
    private static final String DOCID = "docId";
    private static final String VIDEOIDS = "videoId";
    
    /**
     * 获取上传视频URL
     */
    public String getUploadVideoURL(MethodContext _oMethodContext) {
        return MAS_UPLOADURL;
    }
    
    /**
     * 获取表格提交URL
     */
    public String getFormURL(MethodContext _oMethodContext) {
        return MAS_POSTURL;
    }
    
    /**
     * MAS视频平台连接内容管理平台
     * 
     * @param _oMethodContext
     *            http请求上下文
     * @return String 返回调用MAS接口的url地址
     */
    public String connectVideoToWCM(MethodContext _oMethodContext) {
        // A missing docId parameter becomes 0, while videoId is passed through as the raw string
        // and may be null.
        int docId = _oMethodContext.getValue(DOCID, 0);
        String videoIds = _oMethodContext.getValue(VIDEOIDS);
        // Unlike the static URLs, this one is looked up on every call, with videoIds and docId
        // passed to the property lookup in that order.
        String MAS_CONNECTURL = ApplicationProperties.get("mas.connect.to.wcm.URL",
                videoIds, docId);
        return MAS_CONNECTURL;
    }
    
    /**
     * 下载mas视频
     * 
     * @return String 返回调用MAS接口的url地址
     */
    public String getDownLoadVideoURL(MethodContext methodContext) {
        String videoIds = methodContext.getValue(VIDEOIDS);
        String MAS_CONNECTURL = ApplicationProperties.get("mas.download.URL",
                videoIds);
        return MAS_CONNECTURL;
    }

    /**
     * 删除mas视频
     * 
     * @return String 返回调用MAS接口的url地址
     */
    public String getDeleteVideoURL(MethodContext _oMethodContext) {
        // Only the document id feeds the delete URL; no video id is read.
        int docId = _oMethodContext.getValue(DOCID, 0);
        String MAS_CONNECTURL = ApplicationProperties.get("mas.delete.URL",
                docId);
        return MAS_CONNECTURL;
    }
}
