/*
 * Loads a channel-document view and attaches the XVideo records for its doc ID as the XVIDEOS
 * property. findVideoDocById checks the caller's field list, loads the channel-document row, then
 * the videos, and only then, if asked, the document fields.
 */
package com.calbedor.components.video.content;

import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 视频文档类。与视频绑定。
 * 
 */
@SuppressWarnings("unchecked")
public class VideoDoc extends ViewDocument{
	private static Logger logger = Logger.getLogger(VideoDoc.class);

	public VideoDoc(HashMap _hPublicCache) {
		super(_hPublicCache);
	}
	
	/**
     * 根据ID装载指定的视频文档对象
     * @param _host 所在栏目
     * @param _nChnlDocRecId 目标视频文档的RECID
     * @param _sSelectFieldsOfChnlDoc 调用者控制数据获取用的SQL字段，
     *        若为null,则使用默认字段。包含' FROM '则返回null
     * @param _sSelectFieldsOfDocument 调用者控制数据获取用的SQL字段，
     *        若为空,则不装载文档数据。包含' FROM '则返回null
     * @return VideoDoc 目标对象
     * @exception WCMException 错误信息
     */
    public static VideoDoc findVideoDocById(BaseChannel _host,int _nChnlDocRecId,
        String _sSelectFieldsOfChnlDoc,String _sSelectFieldsOfDocument)
        throws WCMException{
        //避免SQL注入式攻击
        String sSelectFieldsOfChnlDoc = null;
        // A null list falls back to four default columns; otherwise the list is upper-cased so the
        // check for " FROM " catches any letter case, e.g. "docid from x" becomes "DOCID FROM X"
        // and the method returns null.
        if(_sSelectFieldsOfChnlDoc == null)
           sSelectFieldsOfChnlDoc = "DOCID,RECID,CHNLID,DOCCHANNEL";
        else{//检查SQL合法性
           sSelectFieldsOfChnlDoc = _sSelectFieldsOfChnlDoc.toUpperCase();
           if(sSelectFieldsOfChnlDoc.indexOf(" FROM ")>=0)//不允许为完整SQL
              return null;
        }
        //创建目标对象并进行数据装载
 		HashMap hPublicCache = new HashMap(1);
		// The host channel is cached under KEY_CURR_HOST only when one is given, and the map
		// reaches the constructor before any loading.
		if(_host!=null)
			hPublicCache.put(KEY_CURR_HOST,_host);
        VideoDoc videoDoc = new VideoDoc(hPublicCache);
        videoDoc.setId(_nChnlDocRecId);
        //若装载链接对象失败则返回null
        if(!videoDoc.loadDatasOfChnlDoc(sSelectFieldsOfChnlDoc))
           return null;
        
        List xvideos = XVideo.findXVideosByDocId(videoDoc.getDocId());
        // Videos are stored only when the list is non-empty; otherwise the doc ID is logged and
        // loadXvideos is not called.
        if(xvideos.size() >0){
        	videoDoc.loadXvideos(xvideos);
        }else{
        	logger.info(new StringBuffer("xvideo is null, docid : ").append(String.valueOf(videoDoc.getDocId())).toString());
        }
 
        
        //若不允许从关联的Document对象获取数据则返回videoDoc
        if(_sSelectFieldsOfDocument == null ||
           _sSelectFieldsOfDocument.trim().length() == 0)
           return videoDoc;
        else{//检查SQL合法性
           // This check runs after the channel-document and video loads, so a rejected document
           // field list discards an object that is already loaded.
           String sSelectFieldsOfDocument = _sSelectFieldsOfDocument.toUpperCase();
           if(sSelectFieldsOfDocument.indexOf(" FROM ")>=0)//不允许为完整SQL
              return null;
           videoDoc.loadDatasOfDocument(sSelectFieldsOfDocument);
        }
        return videoDoc;
    }
    
    /*
     * 返回视频相关的信息
     */
    public List getXvideos(){
    	return (List)super.getProperty("XVIDEOS");
    }
    /*
     * 封装视频信息
     */
    public void loadXvideos(List xvideos) throws WCMException{
    	// Stores the list under XVIDEOS, the key that getXvideos reads and casts back to List.
    	super.setProperty("XVIDEOS", xvideos, false);
    }
}
