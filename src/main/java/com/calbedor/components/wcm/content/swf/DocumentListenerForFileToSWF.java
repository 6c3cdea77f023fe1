/*
 * Converts a document's attached file to SWF when a document of type 40 is added, when a document
 * is modified so that it becomes type 40, or when a type 40 document gets a new file name. Both
 * callbacks ignore objects that are not Document. They also stop when the CONVERT_TO_SWF system
 * setting is "false", and the default "true" leaves conversion on. Otherwise they pass the file
 * name to convertToSWF, which builds the full path, configures an SWFCreator from system settings
 * and starts it.
 */
package com.calbedor.components.wcm.content.swf;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.util.swf.SWFCreator;

import org.apache.log4j.Logger;

public class DocumentListenerForFileToSWF implements
        IObjectLCListenerOnAdd, IObjectLCListenerOnModify {
    private static Logger logger = Logger
            .getLogger(DocumentListenerForFileToSWF.class);

    @SuppressWarnings("unchecked")
    @Override
    public void notifyOnModifyObj(BaseObj objDoc, int nEventType)
            throws WCMException {
        if (!(objDoc instanceof Document)){
            logger.error("Listener[" + this.getClass()
                    + "]\u4e0d\u80fd\u76d1\u542c\u5bf9\u8c61["
                    + objDoc.getClass() + "]\u7684\u4fee\u6539\uff01");
            return;
        }

     // \u7CFB\u7EDF\u914D\u7F6E\uFF0C\u5982\u679C\u662Ffalse\uFF0C\u522B\u8F6C\u6362\u683C\u5F0F
        String sValue = ConfigServer.getServer().getSysConfigValue("CONVERT_TO_SWF", "true");
        // Only the word false, in any case, turns conversion off; any other value, including an
        // empty one, keeps it on.
        if(sValue.equalsIgnoreCase("false"))
            return;
        
        Document objNewDoc = (Document) objDoc;
        // A type change takes precedence: when DOCTYPE changed, the file-name branch below is
        // never reached, and a change away from type 40 triggers nothing.
        if (objNewDoc.isChangeProperty("DOCTYPE"))
        {// 修改过
            // This tests the new type value, so a change from 12 to 40 converts the new
            // DocFileName, while a change from 40 to 12 returns without converting.
            if (objNewDoc.getNewPropertyAsInt("DocType", 0) == 40)// 改成swf类型
            {
                String sNewFileName = objNewDoc.getNewPropertyAsString("DocFileName");
                // 生成swf
                convertToSWF(objNewDoc,sNewFileName);
            }
            return;
        }
        else
        {
            // The type did not change in this update, so the stored type is the current one.
            int nOldType = objNewDoc.getType();
            if (nOldType != 40)
                return;
            if (objNewDoc.isChangeProperty("DocFileName"))
            {// 修改过原文件
                String sNewFileName = objNewDoc
                        .getNewPropertyAsString("DocFileName");
                // 生成swf
                convertToSWF(objNewDoc,sNewFileName);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void notifyOnAddObj(BaseObj objDoc) throws WCMException {
        if (!(objDoc instanceof Document)){
            logger.error("Listener[" + this.getClass()
                    + "]\u4e0d\u80fd\u76d1\u542c\u5bf9\u8c61["
                    + objDoc.getClass() + "]\u7684\u65B0\u589E\uFF01");
            return;
        }

     // \u7CFB\u7EDF\u914D\u7F6E\uFF0C\u5982\u679C\u662Ffalse\uFF0C\u522B\u8F6C\u6362\u683C\u5F0F
        String sValue = ConfigServer.getServer().getSysConfigValue("CONVERT_TO_SWF", "true");
        if(sValue.equalsIgnoreCase("false"))
            return;
        
        Document document = (Document) objDoc;
        // Added documents of any type other than 40 are ignored.
        if (document.getType() != 40) return;
        
        String docfilename = document.getPropertyAsString("DOCFILENAME");
        // \u751F\u6210swf
        convertToSWF(document,docfilename);
    }
    
    private void convertToSWF(Document document,String docfilename)
            throws WCMException {
        // The directory returned by mapFilePath for the name is joined with the name itself to
        // form the full file path.
        String sFilePath = FilesMan.getFilesMan().mapFilePath(docfilename,
                0)
                 + docfilename;
        try {
            SWFCreator sc = new SWFCreator(sFilePath);
            // The port defaults to 8100 and must parse as an int; otherwise the
            // NumberFormatException is caught below. The tool path keeps the creator's own default
            // when the setting is absent.
            sc.m_nServicePort = Integer.parseInt(ConfigServer.getServer()
                    .getSysConfigValue("OPEN_OFFCIE_PORT", "8100"));
            sc.m_sSWFToollsPath = ConfigServer.getServer().getSysConfigValue(
                    "SWF_TOOLS_PATH", sc.m_sSWFToollsPath);
            sc.start();
        } catch (Throwable e) {
            // Because Throwable is caught, every conversion failure, including errors, is only
            // logged and never propagates out of either listener callback.
            logger.error("Fail to convert the document "+document+" file!",e);
        }
    }
}
