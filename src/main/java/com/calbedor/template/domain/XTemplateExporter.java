/*
 * Exports a set of templates from the database into one zip file. Each template's text, with image
 * references rewritten to a relative ./images/ folder, is written under a site/channel directory
 * tree inside the directory mapped from a new zip path, and its appendix files are copied into an
 * images folder next to it. The public export collects each distinct site directory returned by
 * the per-template export, zips what lies in those directories, deletes them and returns only the
 * zip's file name. makeHierarchicalDir4Template builds the site and channel path that
 * HierarchyEntity carries.
 */
package com.calbedor.template.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TempAppendix;
import com.calbedor.components.common.publish.persistent.template.TempAppendixes;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyZip;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.ArrayList;

public class XTemplateExporter
{
    private static final String DIRNAME_SRCFILE = "images";
    public XTemplateExporter( )
    {
    }

    /**
     * 导出模板到DB之外。
     * @param _currTemplates
     * @return 导出的zip文件名
     */
    public String export(Templates _currTemplates) throws WCMException
    {
        // A null or empty set is rejected with error code 10 before any file is created.
        if(_currTemplates==null||_currTemplates.isEmpty())
        {
            throw new WCMException(
                10, 
                I18NMessage.get(XTemplateExporter.class, "XTemplateExporter.label1",    //$NON-NLS-1$ 
                "没有指定有效的模板,无法完成导出!"));//$NON-NLS-1$ //$NON-NLS-2$
        }

        FilesMan oFilesMan = FilesMan.getFilesMan();

        //Step1: 获取目标压缩文件的全路径名名。 
        String sTargetZipFilePath = oFilesMan.getNextFilePathName( 
                        "ST","zip");   //$NON-NLS-1$ 

        //Step2: create related files( jsp )  
        String sZipFileDir = oFilesMan.mapFilePath(sTargetZipFilePath, 
                0);
        // Holds distinct site directories, not template files: the per-template export returns the
        // zip directory plus the site's base dir, so two templates of site "News" add one
        // ".../News/" entry.
        ArrayList arrTempSrcDir2Zip = new ArrayList();
        try
        {
            Template currTemplate = null;
            String sExportedTemplateFile = null;
            for(int i=0;i<_currTemplates.size();i++)
            {
                currTemplate = (Template)_currTemplates.getAt(i);
                sExportedTemplateFile = this.export(currTemplate,sZipFileDir);
                // The contains check keeps each site directory only once, so it is zipped and
                // deleted once.
                if(!arrTempSrcDir2Zip.contains(sExportedTemplateFile))
                    arrTempSrcDir2Zip.add(sExportedTemplateFile);
            }
        }catch(CMyException ex)
        {
        	throw new WCMException(
            1100, 
                I18NMessage.get(XTemplateExporter.class, "XTemplateExporter.label2",    //$NON-NLS-1$ 
                "导出模板时,生成相关文件发生异常!"), ex);//$NON-NLS-1$ //$NON-NLS-2$
        }

        //Step3:  压缩    
        try
        {
            CMyZip oMyZip = new CMyZip();
            oMyZip.setZipFileName(sTargetZipFilePath);

            // Only the top level of each site directory is walked: a subdirectory contributes its
            // direct children with the flag true, a plain file is added with false.
            for(int nDirIndex=0;nDirIndex<arrTempSrcDir2Zip.size(); nDirIndex++)
            {
                String sTempSrcDir2Zip = (String)arrTempSrcDir2Zip.get(nDirIndex);
                FileService oTempSrcDir2ZipFS = new FileService(sTempSrcDir2Zip);
                FileStore files[] = oTempSrcDir2ZipFS.listFiles();
                for(int nFIndex=0; nFIndex<files.length; nFIndex++)
                {
                    FileStore file = files[nFIndex];
                    if(file.isDirectory())
                    {
                        //添加src目录下的文件  
                        FileStore subDirFiles[] = file.listFiles();
                        for(int i=0; i<subDirFiles.length; i++)
                        {
                            oMyZip.addToZip(subDirFiles[i].getPath(), true);
                        }   
                    }
                    else
                    {
                        oMyZip.addToZip(file.getPath(),false);
                    }   
                }
            }
            // Set after all entries are added and before done() writes the archive.
            oMyZip.setZipWithChildDirPath(true);
            oMyZip.done();
            //压缩完成后删除临时目录
            for (int i=0; i<arrTempSrcDir2Zip.size(); i++)
            {
                // Temporary directories are deleted only after done() succeeds; on failure the
                // catch below leaves them in place.
                String sTempSrcDir2Zip = (String)arrTempSrcDir2Zip.get(i);
                CMyFile.deleteDir(sTempSrcDir2Zip);
            }

        }
        catch (Exception ex)
        {   
            /*Step *: 如果压缩失败，则将前面生成的压缩文件删除。没有压缩成功就没有它的
                      价值。*/
            try
            {
                // A partly written zip is removed; a failure while deleting is ignored so the
                // original exception is the one reported.
                oFilesMan.deleteFile(sTargetZipFilePath);
            }
            catch (Exception ex2)
            {
            }

            throw new WCMException(
                1100, 
                I18NMessage.get(XTemplateExporter.class, "XTemplateExporter.label3",    //$NON-NLS-1$ 
                "导出模板时,压缩文件发生异常!"), ex); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Only the file name is returned, not the full path.
        return CMyFile.extractFileName(sTargetZipFilePath);
    }

    /**
     * 导出单个模板实体对象
     * @param _oCurrTemplate
     * @param _sZipFileDir 导出的zip文件所在目录
     */
    private String export(Template _oCurrTemplate,String _sZipFileDir) throws WCMException,CMyException
    {
        /*过滤掉内部生成的绝对路径，转为相对路径 */
        String sTemplateSrc = _oCurrTemplate.getTextWithImgFilter(
                                            "./" + DIRNAME_SRCFILE + "/", true, false);

        //由于模板文件需要按照站点或者频道的路径层次进行存放，所以需要得到站点名称或者频道的名称的层次路径。
        HierarchyEntity oDirHierarchicalEntity = this.makeHierarchicalDir4Template(_oCurrTemplate);

        //相对于导出结果zip文件所在的相对路径。
        String result = _sZipFileDir +  oDirHierarchicalEntity.getBaseDir();
        // "html" becomes ".html"; an empty extension gives a file name without a dot.
        String sTemplateExt = _oCurrTemplate.getOutputFileExt();
        sTemplateExt = !CMyString.isEmpty(sTemplateExt)?("."+sTemplateExt):"";
        // For template "index" with extension "htm" in channel "sports" of site "News", this is
        // the zip directory plus News/sports/index.htm.
        String sFileName = _sZipFileDir + oDirHierarchicalEntity.getFullDir() +
                                 _oCurrTemplate.getName() + sTemplateExt;
        try
        {
        	//防止文件从中文操作系统拷贝到英文操作系统，导致中文乱码的问题出现。
        	String sEncoding = this.getTemplateFileWriteEncoding(_oCurrTemplate);
            // The encoding comes from the template's root folder and is null when that lookup
            // fails.
            CMyFile.writeFile(sFileName, sTemplateSrc, sEncoding);
        }
        catch (CMyException ex)
        {   
            throw new WCMException(
                1100, 
                I18NMessage.get(XTemplateExporter.class, "XTemplateExporter.label4",    //$NON-NLS-1$ 
                "根据模板的内容创建相对应的模板文件发生异常!"), ex); //$NON-NLS-1$ //$NON-NLS-2$
        }


        //导出模板附件文件。
        TempAppendixes aTempApds = _oCurrTemplate.getAppendixes(ContextHelper.getLoginUser());
        // Appendix sources are resolved from the template's root type and root ID.
        String sApdFilePath = FilesMan.getFilesMan().getTemplateAppendixPath(_oCurrTemplate.getRootType(),_oCurrTemplate.getRootId(),0,true);
        String sTempApdFileName = null, sSysApdSrcFileName = null;
        for (int i=0; i<aTempApds.size(); i++)
        {
            TempAppendix aTempApd = (TempAppendix)aTempApds.getAt(i);
            if (aTempApd == null) continue;
            sSysApdSrcFileName = sApdFilePath + aTempApd.getFile();
            // Appendices land in the images folder beside the template file, matching the
            // "./images/" prefix used when the text was rewritten.
            sTempApdFileName = _sZipFileDir + oDirHierarchicalEntity.getFullDir() +DIRNAME_SRCFILE 
                                        + File.separator + aTempApd.getFile();
            // Appendix records whose source file is missing are skipped without error.
            if (CMyFile.fileExists(sSysApdSrcFileName))
            {
                CMyFile.copyFile(sSysApdSrcFileName, sTempApdFileName);
            }
        }

        // Returns the site base directory, which the caller uses as the unit to zip and delete.
        return result;
    }
    
    private String getTemplateFileWriteEncoding(Template _oCurrTemplate)
    {
    	//防止文件从中文操作系统拷贝到英文操作系统，导致中文乱码的问题出现。
    	//使用模板所属根对象的encoding设置，获取失败时返回null
    	String result = null;
    	try
    	{
    		// Any exception from getRoot or getEncoding is swallowed and null is returned.
    		IPublishFolder root = _oCurrTemplate.getRoot();
    		result = root.getEncoding();
    	}
    	catch(Exception ex)
    	{
    	}
        return result;
    }
    
    /**
     * 为模板构建按照站点和频道的相对路径的层次
     * @param _oTemplate    模板实例
     * @return  包含站点目录和完整频道层次目录的HierarchyEntity
     */
    public HierarchyEntity makeHierarchicalDir4Template(Template _oTemplate) throws WCMException
    {
        ArrayList arChnlLoop = new ArrayList();
        // A site-level template uses the site name for both base and full dir, found by root ID
        // rather than folder ID.
        if (_oTemplate.getFolderType() == WebSite.OBJ_TYPE)
        {
        	String sHierachy = WebSite.findById(_oTemplate.getRootId()).getName() + File.separator;
            return new HierarchyEntity(sHierachy, sHierachy);
        }

        Channel oChnl = Channel.findById(_oTemplate.getFolderId());
        arChnlLoop.add( oChnl.getName() );
        // Collects names nearest-first: the channel, then each parent up to the top, then the site
        // name last.
        for (Channel oParent = oChnl.getParent(); oParent!=null; oParent = oParent.getParent())
        {
            arChnlLoop.add( oParent.getName() );
        }
        arChnlLoop.add( oChnl.getSite().getName() );

        String[] arReversed = new String[arChnlLoop.size()];
        // Reverses the list: for [football, sports, News], i runs from 2 down to 0 and fills
        // [News, sports, football].
        for (int i=arReversed.length; i-->0; ) arReversed[i] = (String)arChnlLoop.get(arReversed.length - 1 - i);

        // Joined as News/sports/football; a separator is appended below, so the full dir always
        // ends with one.
        String sChnlHierachy = CMyString.join(arReversed, File.separator);
        return new HierarchyEntity(
                    oChnl.getSite().getName() + File.separator,
                    sChnlHierachy + File.separator);
    }

    /**
     * A non-static inner class, so instances need an enclosing XTemplateExporter; base dir is the
     * site folder and full dir the whole site/channel path.
     */
    public class HierarchyEntity
    {
        private String m_sBaseDir;
        private String m_sFullDir;
        /**
         * Leaves both directories null until the setters are called.
         */
        public HierarchyEntity()
        {
        }
        public HierarchyEntity(String _sBaseDir, String _sFullDir)
        {
            this.m_sBaseDir = _sBaseDir;
            this.m_sFullDir = _sFullDir;
        }

        public String getBaseDir()
        {
            return m_sBaseDir;
        }
        public void setBaseDir(String baseDir)
        {
            m_sBaseDir = baseDir;
        }
        public String getFullDir()
        {
            return m_sFullDir;
        }
        public void setFullDir(String fullDir)
        {
            m_sFullDir = fullDir;
        }
    }
}
