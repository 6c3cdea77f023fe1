/*
 * Decides which editor stylesheet, called a default format, applies to a channel or site, and
 * copies it to publish locations. A channel or site can have a DefaultFormat row, found by its
 * type and id. The row's status flag means "use my own css", and its inherit flag means "defer
 * upward". Deferring goes from channel to parent channel, then to the site, and finally to a
 * system-level stylesheet. getCssFileUrl builds a path under app/editor, which getCssFileFullPath
 * and getCssFileRelativePath prefix. copyCssFilesToDir combines the full path with the folder from
 * getIPublishFolder to distribute and copy the file. getDefaultFormat climbs parents through
 * getParentCMSObj to find the effective row.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.DefaultFormat;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;

import java.io.File;

import org.apache.log4j.Logger;

public class DefaultFormatMgr implements IDefaultFormatMgr
{
    /**
     * Obtained with ChannelMgr's class, so messages appear under that logger's name.
     */
    private static Logger logger = Logger.getLogger(ChannelMgr.class);

    /**
     * 通过传过来的栏目找到应用的排版
     * 
     * @param _currChannel
     * @return
     * @throws WCMException
     */
    public int[] getObjectType(Channel _currChannel) throws WCMException {

        // Index 0 holds the object type and index 1 the channel or site id. The untouched pair
        // {0,0} means system level.
        int[] intArray = new int[2];// 返回前台界面，由objId，objType组合成一个标示

        // Root is WCM_PATH with backslashes turned into slashes. Example: channel 7 of site 2
        // checks <root>/app/editor/css/site_2/channel_7.css.
        String sDomain = ConfigServer.getServer().getInitProperty("WCM_PATH");
        int nChannelId = _currChannel.getId();
        int nSiteId = _currChannel.getSite().getId();

        int nObjectId = 0;// 关系表类型

        int nObjType = 0;// 类型(默认，不应用)

        // 1, 判断当前栏目下有无css文件
        if (CMyFile.fileExists(new StringBuilder(String.valueOf(sDomain.replace("\\", "/"))).append("/app/editor/css/site_").append(nSiteId).append("/channel_").append(nChannelId).append(".css").toString()))
        {
            nObjType = Channel.OBJ_TYPE;//当前栏目（不管是自身，还是继承）
            nObjectId = DefaultFormat.getObjectId(nObjType, nChannelId);
            // A channel css file without a format row returns null. A site with no row returns
            // {0,0} instead.
            if (nObjectId == 0)//这里标示东西丢失，是合法的
            {
                return null;
            }
            else
            {
                DefaultFormat obj = DefaultFormat.findById(nObjectId);
                // Status set: the channel uses its own css and the result is {Channel type,
                // channel id}.
                boolean isChannelStatus = obj.isStatus();
                boolean isChannelInherit = obj.isInherit();
                // 直接应用自身的
                if (isChannelStatus)
                {
                    intArray[0] = nObjType;
                    intArray[1] = nChannelId;
                    return intArray;
                }
                // 继承获取父栏目的
                else if (isChannelInherit)
                {// 循环找父栏目
                    // Walks parents with the type kept as Channel. A parent with status returns
                    // {Channel type, parent id}. A parent that inherits moves the walk up one
                    // level. A parent with neither flag ends the walk. Only the starting channel's
                    // css file is checked, never the parents' files.
                    while (_currChannel.getParentId() > 0)
                    {
                        nChannelId = _currChannel.getParentId();
                        nObjectId = DefaultFormat.getObjectId(nObjType, nChannelId);

                        // A parent without a format row ends the walk with the system-level result.
                        if (nObjectId == 0)
                        {
                            break;
                        }
                        obj = DefaultFormat.findById(nObjectId);
                        isChannelStatus = obj.isStatus();
                        isChannelInherit = obj.isInherit();
                        // 直接应用自身的
                        if (isChannelStatus)
                        {
                            intArray[0] = nObjType;
                            intArray[1] = nChannelId;
                            return intArray;
                        }
                        else if (isChannelInherit)
                        {
                            // The walk advances only here, so the next pass reads this parent's
                            // own parentId. A top-level parent ends the loop.
                            _currChannel = _currChannel.getParent();// 继续
                        }
                        // 不继承也不自身应用，退出循环
                        else
                        {
                            break;
                        }
                    }
                }
            }

        }// 2, 判断当前栏目下有无css文件--结束
        else
        {// 3,判断站点下有无css文件

            // Reached only when the channel has no css file. The channel's own row is not
            // consulted.
            if (CMyFile.fileExists(new StringBuilder(String.valueOf(sDomain.replace("\\", "/"))).append("/app/editor/css/site_").append(nSiteId).append(".css").toString()))
            {
                nObjType = WebSite.OBJ_TYPE;
                nObjectId = DefaultFormat.getObjectId(nObjType, nSiteId);
                // Every outcome in this branch except a site row with status returns {0,0}. That
                // covers no row, a row without status, and no site css file.
                if (nObjectId == 0)
                {
                    return intArray;
                }
                DefaultFormat obj = DefaultFormat.findById(nObjectId);
                boolean isWebSiteStatus = obj.isStatus();
                // 直接应用站点的
                if (isWebSiteStatus)
                {
                    intArray[0] = nObjType;
                    intArray[1] = nSiteId;
                    return intArray;
                }

                // 走到这里时，
                // 1,说明，栏目当前和父节点都没有指定css系统。
                // 2,站点没有指定css系统
                // 3,系统设置：不继承自己（false）
                // ==使用系统级的
                else
                {
                    return intArray;

                }
            }
            // 没找到css文件，那么就返回一个系统级
            else
            {
                return intArray;
            }
        }
        // Reached when the parent walk ends, or when the channel row has neither flag. The result
        // is {0,0}.
        return intArray;
    }

    /**
     * 通过默认排版获取应用的css文件地址，站点不应用且继承时返回系统级路径
     * 
     * @param defaultFormat
     * @return
     * @throws WCMException
     */
    public String getCssFileUrl(DefaultFormat defaultFormat) throws WCMException {
        // Stays null when nothing applies. Otherwise it holds a path relative to app/editor, or
        // the system-level path below.
        String sUrl = null;
        String sDomain = ConfigServer.getServer().getInitProperty("WCM_PATH");

        // 系统级路径
        String sPath = "/defaultformat/systemConfig.css";

        // Id of the channel or site the format row belongs to.
        int nObjId = defaultFormat.getObjId();
        int nSiteId;
        int nChannelId;
        int nObjectId = 0;// 关系表Id
        int nObjType = 0;// 栏目101，站点（103）

        // Follows the same rules as getObjectType but returns paths. A missing row or an ended
        // walk gives null rather than the system path.
        if (defaultFormat.getObjType() == Channel.OBJ_TYPE)
        {
            logger.debug("^^^^^^^^^^^^^^^CHANNEL^^^^^^^^^^^^^^^^^^^^^^^^");

            Channel _currChannel = Channel.findById(nObjId);
            nChannelId = _currChannel.getId();
            nSiteId = _currChannel.getSiteId();

            // 1, 判断当前栏目下有无css文件
            if (CMyFile.fileExists(new StringBuilder(String.valueOf(sDomain.replace("\\", "/"))).append("/app/editor/css/site_").append(nSiteId).append("/channel_").append(nChannelId).append(".css").toString()))
            {
                nObjType = Channel.OBJ_TYPE;

                nObjectId = DefaultFormat.getObjectId(nObjType, nChannelId);
                if (nObjectId == 0)
                {
                    // A channel css file without a format row gives null.
                    return sUrl;
                }

                DefaultFormat obj = DefaultFormat.findById(nObjectId);
                boolean isChannelStatus = obj.isStatus();
                boolean isChannelInherit = obj.isInherit();
                // 直接应用自身的
                if (isChannelStatus)
                {
                    sUrl = new StringBuilder("css/site_").append(nSiteId).append("/channel_").append(nChannelId).append(".css").toString();
                    logger.debug("=================================sUrl：" + sUrl);
                    return sUrl;
                }
                // 继承获取父栏目的
                else if (isChannelInherit)
                {// 循环找父栏目
                    // nSiteId stays the starting channel's site. Example: parent channel 3 with
                    // status in site 2 gives css/site_2/channel_3.css.
                    while (_currChannel.getParentId() > 0)
                    {
                        nChannelId = _currChannel.getParentId();
                        nObjectId = DefaultFormat.getObjectId(nObjType, nChannelId);
                        if (nObjectId == 0)
                        {
                            break;
                        }

                        obj = DefaultFormat.findById(nObjectId);
                        isChannelStatus = obj.isStatus();
                        isChannelInherit = obj.isInherit();
                        // 直接应用自身的
                        if (isChannelStatus)
                        {
                            sUrl = new StringBuilder("css/site_").append(nSiteId).append("/channel_").append(nChannelId).append(".css").toString();
                            return sUrl;
                        }
                        else if (isChannelInherit)
                        {
                            _currChannel = _currChannel.getParent();// 继续
                        }
                        // 不继承也不自身应用，退出循环
                        else
                        {
                            break;
                        }
                    }
                }
            }// 2, 判断当前栏目下有无css文件--结束
            else
            {// 3,判断站点下有无css文件
                // Checked only when the channel has no css file. With a site row: status gives the
                // site css, inherit gives the system path, and neither gives null.
                if (CMyFile.fileExists(new StringBuilder(String.valueOf(sDomain.replace("\\", "/"))).append("/app/editor/css/site_").append(nSiteId).append(".css").toString()))
                {
                    nObjType = WebSite.OBJ_TYPE;
                    nObjectId = DefaultFormat.getObjectId(nObjType, nSiteId);
                    if (nObjectId == 0)
                    {
                        return sUrl;
                    }

                    DefaultFormat obj = DefaultFormat.findById(nObjectId);
                    boolean isWebSiteStatus = obj.isStatus();
                    // 直接应用站点的
                    if (isWebSiteStatus)
                    {
                        sUrl = new StringBuilder("css/site_").append(nSiteId).append(".css").toString();
                        return sUrl;
                    }
                    else if (obj.isInherit())
                    {
                        sUrl = sPath;// 系统级路径
                    }
                }
            }
        }
        else if (defaultFormat.getObjType() == WebSite.OBJ_TYPE)
        {
            logger.debug("^^^^^^^^^^^^^^^WebSite^^^^^^^^^^^^^^^^^^^^^^^^");
            boolean isWebSiteStatus = defaultFormat.isStatus();
            // 站点一定要存在。
            if (isWebSiteStatus)
            {
                sUrl = new StringBuilder("css/site_").append(defaultFormat.getObjId()).append(".css").toString();
                return sUrl;
            }
            else if (defaultFormat.isInherit())
            {
                sUrl = sPath;// 系统级路径
            }
        }

        // Null when no branch assigned a path. This includes a site row that neither applies nor
        // inherits.
        return sUrl;
    }

    /**
     * 应用的css文件的完整路径
     * 
     * @param defaultFormat
     * @return
     */
    public String getCssFileFullPath(DefaultFormat defaultFormat)
    {
        String sUrl = null;
        String sTempUrl = null;

        try
        {
            // On a WCMException, sTempUrl stays null and is appended as the text "null". The path
            // then ends in app/editor/null, which copyCssFilesToDir treats as no stylesheet.
            sTempUrl = this.getCssFileUrl(defaultFormat);

        }
        catch (WCMException e)
        {
            e.printStackTrace();

        }
        String sDomain = ConfigServer.getServer().getInitProperty("WCM_PATH");
        logger.debug("~~~~~~~~sdomain~~~~~~~~~~" + sDomain);

        // Example: WCM_PATH D:\wcm and url css/site_2.css give D:/wcm/app/editor/css/site_2.css.
        sUrl = new StringBuilder(String.valueOf(sDomain.replace("\\", "/"))).append("/app/editor/").append(sTempUrl).toString();
        return sUrl;
    }

    /**
     * 应用的css文件的相对地址
     * 
     * @param defaultFormat
     * @return
     */
    public String getCssFileRelativePath(DefaultFormat defaultFormat)
    {
        String sUrl = null;
        String sTempUrl = null;

        try
        {
            sTempUrl = this.getCssFileUrl(defaultFormat);

        }
        catch (WCMException e)
        {
            e.printStackTrace();

        }
        // 固定使用/wcm上下文路径
        sUrl = new StringBuilder("/wcm/app/editor/").append(sTempUrl).toString();
        return sUrl;
    }

    public IPublishFolder getIPublishFolder(DefaultFormat defaultFormat)
    {
        // Only channel and site rows load an object. Any other type, a failed lookup, or any
        // exception is printed and swallowed, so the folder comes back null.
        int nObjId = defaultFormat.getObjId();
        CMSObj oCMobj = null;
        IPublishFolder folder = null;
        
        try
        {
            if (defaultFormat.getObjType() == Channel.OBJ_TYPE)
            {                
                oCMobj = Channel.findById(nObjId);
                logger.debug("~~~~~~~oCMobj栏目找父栏目了~~~~~~~" + oCMobj.getId());
            }
            else if (defaultFormat.getObjType() == WebSite.OBJ_TYPE)
            {
                oCMobj = WebSite.findById(nObjId);
                logger.debug("~~~~~~~oCMobj是站点了~~~~~~" + oCMobj.getId());
            }
            if (oCMobj == null){
                throw new WCMException("可能是系统级的.....");
            }

            // The loaded channel or site is turned into a publish element and cast to a folder.
            folder = (IPublishFolder)PublishElementFactory.makeElementFrom(oCMobj);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        
        return folder;

    }

    /**
     * 切换css后，重新发布css
     * 
     * @param defaultFormat
     * @throws WCMException
     */

    public void copyCssFilesToDir(DefaultFormat defaultFormat) throws WCMException {

        // Only a null format is rejected by exception. Later failures are printed and do not reach
        // the caller.
        if (defaultFormat == null)
            throw new WCMException("你所选择的默认排版无效");

        IPublishFolder folder = getIPublishFolder(defaultFormat);

        String srcFilePath = getCssFileFullPath(defaultFormat);
        // Separators are converted to the platform form before the file name is extracted.
        srcFilePath = srcFilePath.replace('/', File.separatorChar);
        String srcFileName = CMyFile.extractFileName(srcFilePath);
        if ("null".equals(srcFileName))
            logger.debug("关闭当前默认排版");
        // A name of "null" means getCssFileUrl found no stylesheet. It returns here, as does an
        // empty or null name, without copying anything.
        if (srcFileName == null || "".equals(srcFileName) || "null".equals(srcFileName))//名称为空，或者根本就不存在
            return;
 

        PublishPathCompass compass = new PublishPathCompass();            

        String sLocalPath = null;
         try{
             //循环拷贝到预览和发布目录 isPreview ===true， false
             for(int i=0; i<2; i++){
                 // Runs two passes. Pass 0 is the publish target, where the file is distributed
                 // and then copied. Pass 1 is the preview target, where it is only copied.
                 boolean isPreview = false; 
                 if(i==1){
                     isPreview = true;
                 }
                 // The folder's local path for the mode has its backslashes normalized. The file
                 // name is then appended with no separator added.
                 String sLocalConstruct = compass.getLocalPath(folder, isPreview).replace('\\', File.separatorChar);
                 logger.debug("====================sLocalConstruct:" + sLocalConstruct);
                 
                 sLocalPath = sLocalConstruct + srcFileName;
                 
                 logger.debug("====================sLocalPath:" + sLocalPath);
                 //分发
                 if(!isPreview ){
                     logger.debug("分发！！");
                     FileDistributeShip fileDistributeShip = new FileDistributeShip();
                     // Distribution happens only in the publish pass, before the local copy.
                     fileDistributeShip.distributeFile(srcFilePath, folder, null, true);
                 }
                CMyFile.copyFile(srcFilePath, sLocalPath, true);
             }
         } catch(Exception e){
             e.printStackTrace();
         }

    }

    /**
     * 获取栏目实际的默认排版
     * 
     * @param channel
     * @return
     * 
     */
    public DefaultFormat getDefaultFormat(Channel channel)
    {
        // Starts at the channel and climbs upward. A row with status is returned. A row that does
        // not inherit is also returned, with status false. A row that inherits, or no row at all,
        // moves to the parent. Example: channel 7 inherits, its parent channel 3 has no row, and
        // site 2 has status, so site 2's row is returned.
        CMSObj cBaseObj = channel;// 默认是栏目
        int nobjId = 0;
        int nObjectId = 0;
        try
        {
            while (true)
            {
                nobjId = cBaseObj.getId();//栏目或者站点Id
                logger.debug("~~~~~栏目nobjId~~~~~~~~~~~~" + nobjId);
                // The lookup uses the current object's own type, so channels and sites are matched
                // against their own rows.
                nObjectId = DefaultFormat.getObjectId(cBaseObj.getWCMType(), nobjId);
                logger.debug("~~~~~栏目nObjectId~~~~~~~~~~~~" + nObjectId);

                // 存在默认排版
                if (nObjectId > 0)
                {
                    DefaultFormat defaultFormat = DefaultFormat.findById(nObjectId);
                    // 用自身排版
                    if (defaultFormat.isStatus())
                    {
                        logger.debug("当前的就可以使用cBaseObjid" + cBaseObj.getId());
                        return defaultFormat;
                    }
                    // 不继承的排版
                    if (defaultFormat.isInherit() == false)
                    {
                        logger.debug("~~~~排版关闭，且使用自身~~");
                        return defaultFormat;
                    }
                    else
                    {// 继承的，中继

                        logger.debug("~~~~是继承~~" + defaultFormat.isInherit());
                        logger.debug("~~~~是继承~~" + (defaultFormat.isInherit() == false));
                    
                        cBaseObj = getParentCMSObj(cBaseObj);
                        if (cBaseObj == null)
                        {
                            // Climbing past the site gives null, which callers read as system
                            // level.
                            return null;
                        }
                    }
                }
                else
                {
                    cBaseObj = getParentCMSObj(cBaseObj);
                    if (cBaseObj == null)
                    {
                        return null;
                    }
                }
            }            
        }
        catch (WCMException e)
        {
            // Failures are printed and null is returned, the same result as finding no format.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取父节点
     * 
     * @param cBaseObj
     * @return
     */
    public CMSObj getParentCMSObj(CMSObj cBaseObj)
    {
        try
        {
            // 栏目
            if (cBaseObj.getWCMType() == Channel.OBJ_TYPE)
            {
                Channel tempchannel = (Channel) cBaseObj;
                // 存在父栏目，则在父栏目中找
                if (tempchannel.getParentId() > 0)
                {
                    cBaseObj = tempchannel.getParent();
                    logger.debug("~~~~~~循环了，向上找父栏目Id~~~~~~~~" + cBaseObj.getId());
                    return cBaseObj;
                }
                // 没找到父栏目，去找站点，那么站点就不能为空了
                else
                {
                    cBaseObj = tempchannel.getSite();
                    logger.debug("~~~~~~循环了，直接找站点Id~~~~~~~~" + cBaseObj.getId());
                    return cBaseObj;
                }
            }
            // 站点，就不再向上查找了，默认用系统级
            else if (cBaseObj.getWCMType() == WebSite.OBJ_TYPE)
            {
                logger.debug("~~~~没有找到，如果系统级可用就用系统，暂时返回空~~");
                return null;
            }
            // 默认也不用再向上查找了，用系统级，返回
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a failed parent or site lookup, is printed and treated as
            // having no parent.
            e.printStackTrace();
            return null;
        }
    }
}
