/*
 * Copies the files of an application directory that differ from a stored MD5 record into a new
 * folder, keeping their relative layout. collect asks MediaFilesMD5Digest.getDifference for added
 * and modified files and creates a timestamped folder under the collect directory. It then copies
 * each modified file, plus the added files when that flag is set. Call the setters before collect.
 * Unset values fall back to media_digest.txt in the app directory and to the system temporary
 * directory.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

/**
 * collect files of a wcm application that differ from a stored digest.
 * 
 *
 */
public class ModifiedFilesCollector {
    
    private static final int BUFFER_LENGTH=4096;
    
    private final byte[] BUFFER=new byte[BUFFER_LENGTH];
    
    private String m_sAppDir;
    /**
     * Length of the absolute app path, without a trailing separator. collect sets it before any
     * copyFile call.
     */
    private int m_nAppDirLength;
    private String m_sDigestStoreFile;
    private String m_sCollectDir;
    private FileService m_fCollectDir;
    /**
     * False by default, so only modified files are copied unless this is enabled.
     */
    private boolean m_bCollectAddedFiles;
    
    public ModifiedFilesCollector(String _sAppDir,String _sDigestStoreFile){
        m_sAppDir=_sAppDir;
        m_sDigestStoreFile=_sDigestStoreFile;
    }
    
    public void setCollectDir(String _sCollectDir){
        m_sCollectDir=_sCollectDir;
    }
    
    public void setCollectAddedFiles(boolean _bCollectAddedFiles){
        m_bCollectAddedFiles=_bCollectAddedFiles;
    }
    
    public void collect() throws Exception{
        if(isEmpty(m_sDigestStoreFile)){
            // Same default store location as MediaFilesMD5Digest.main uses.
            m_sDigestStoreFile=new FileService(m_sAppDir,"media_digest.txt").getAbsolutePath();
        }
        MediaFilesMD5Digest digest=new MediaFilesMD5Digest(m_sAppDir,m_sDigestStoreFile);
        System.out.println("collecting changed files.");
        Set fileSet=digest.getDifference();
        if(fileSet.isEmpty())System.out.println("No files changed.");
        else{
            if(isEmpty(m_sCollectDir)){
                m_sCollectDir=System.getProperty("java.io.tmpdir");
            }
            // The millisecond suffix gives each run its own folder under the collect directory.
            m_fCollectDir=new FileService(m_sCollectDir,"wcmmodifies_"+System.currentTimeMillis());
            if(!m_fCollectDir.exists()){
                m_fCollectDir.mkdirs();
            }
            // There is no +1 here, so the relative part keeps its leading separator:
            // /srv/app/js/a.js minus 8 chars is /js/a.js.
            m_nAppDirLength=new FileService(m_sAppDir).getAbsolutePath().length();
            MediaFilesMD5Digest.DifferenceRecord r=null;
            Iterator itr=fileSet.iterator();
            int nCount=0;
            while(itr.hasNext()){
                r=(MediaFilesMD5Digest.DifferenceRecord)itr.next();
                // Added records are skipped unless m_bCollectAddedFiles is true.
                if(r.isModified()||m_bCollectAddedFiles){
                    copyFile(r.getName());
                    nCount++;
                }
            }
            
            // The set is not empty here. A count of zero therefore means every record was an added
            // file and added files were not collected; the folder created above stays empty.
            if(nCount==0){
                System.out.println("Total ["+fileSet.size()+"] files are added.");
            }else{
                System.out.println("Total ["+nCount+"] files.");
                System.out.println("Done. Files collect in :"+m_fCollectDir.getAbsolutePath());
            }
        }
    }
    
    /**
     * Treats null and whitespace-only strings alike as unset.
     */
    protected boolean isEmpty(String string){
        return string == null||string.trim().length()==0;
    }
    
    /**
     * A failure propagates and stops the loop in collect. Output is closed before input, and each
     * close error is ignored.
     */
    private void copyFile(String _sFileName) throws Exception{
        InputStream fins=null;
        OutputStream fos=null;
        try{
            fins=new FileService(_sFileName).getInputStream();
            FileStore file=new FileService(m_fCollectDir,_sFileName.substring(m_nAppDirLength));
            if(!file.getParentFileStore().exists())file.getParentFileStore().mkdirs();
            fos=file.getOutputStream();
            int len=-1;
            while((len=fins.read(BUFFER,0,BUFFER_LENGTH))!=-1){
                fos.write(BUFFER,0,len);
            }
            fos.flush();
        }finally{
            if(fos!=null){
                try{fos.close();}catch(Exception ignore){}
            }
            if(fins!=null){
                try{fins.close();}catch(Exception ignore){}
            }
        }
    }
    
    public static void main(String[] args){
        if(args.length==0){
            System.out.println("Usage: ");
            System.out.println("\t1.App files dir");
            System.out.println("\t2.Digest file(optional, default: media_digest.txt)");
            System.out.println("\t3.Collect dir(optional, default: system tempdir)");
            System.out.println("\t4.Wether collect addedfiles or not(optional, defualt: no)");
        }else{
            try{
                String sAppDir=args[0];
                String sDigestFile=null;
                if(args.length>1){
                    sDigestFile=args[1];
                }
                ModifiedFilesCollector collector=new ModifiedFilesCollector(sAppDir,sDigestFile);
                if(args.length>2){
                    collector.setCollectDir(args[2]);
                }
                if(args.length>3){
                    // Only the exact string true turns on collecting added files.
                    collector.setCollectAddedFiles("true".equals(args[3]));
                }
                collector.collect();
            }catch(Exception e){
                System.out.println("collect modified files failed.");
                e.printStackTrace(System.out);
            }
        }
    }
}
