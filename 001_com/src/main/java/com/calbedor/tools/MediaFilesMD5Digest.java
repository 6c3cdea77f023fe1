/*
 * Records an MD5 hash for each file under an application directory, then later compares the
 * directory with that record to find added and changed files. digest walks the tree, skipping .svn
 * folders and the store file itself, and saves relative-path-to-hex-hash pairs as a properties
 * file. getDifference repeats the same walk and reports files that are missing from the store or
 * whose hash differs. Both walks share BUFFER and m_oDigest through the private digest(FileStore),
 * which needs m_oDigest set first; each public entry point sets it. generaterDelListFile compares
 * two such stores.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileStoreFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * 生成媒体文件摘要信息，用于找出增量修改的文件
 *
 */
public class MediaFilesMD5Digest {

    private static final int BUFFER_LENGTH=4096;
    
    /**
     * One read buffer per instance, reused for every file hash, so an instance hashes one file at
     * a time.
     */
    private final byte[] BUFFER=new byte[BUFFER_LENGTH];
    
    private String m_sAppDir;
    private String m_sDigestStoreFile;
    
    /**
     * Each public method creates this before hashing; the private digest(FileStore) resets and
     * reuses it.
     */
    private MessageDigest m_oDigest;
    
    public MediaFilesMD5Digest(String _sAppDir,String _sWigestStoreFile){
        m_sAppDir=_sAppDir;
        m_sDigestStoreFile=_sWigestStoreFile;
    }
    
    public void digest() throws Exception{
        final Properties props=new Properties();
        FileStore fAppDir=new FileService(m_sAppDir);
        if(!fAppDir.exists()||!fAppDir.isDirectory()){
            throw new Exception("Invlaid application dir: "+m_sAppDir);
        }else{
            // Adds one for the separator after the app path. With app dir /srv/app (8 chars),
            // /srv/app/js/a.js becomes js/a.js after substring(9).
            final int APP_DIR_LEN=fAppDir.getAbsolutePath().length()+1;
            // The store file may sit inside the app directory, as main's default does. It is
            // excluded by absolute path to keep it out of its own digest.
            final String STORE_PATH=new FileService(m_sDigestStoreFile).getAbsolutePath();
            m_oDigest = MessageDigest.getInstance("MD5");
            fAppDir.listFiles(new FileStoreFilter(){
                public boolean accept(FileStore pathname) {
                    if(pathname.isDirectory()){
                        if(!".svn".equals(pathname.getName())){
                            pathname.listFiles(this);
                        }
                    }else if(!pathname.getAbsolutePath().equals(STORE_PATH)){
                        String sFileName=pathname.getAbsolutePath();
                        sFileName=sFileName.substring(APP_DIR_LEN);
                        // Keys use '/' whatever the platform separator is, so stored keys and
                        // walked paths share one form.
                        sFileName=sFileName.replace(File.separatorChar,'/');
                        props.put(sFileName,digest(pathname));
                    }
                    // Returning false keeps the listing empty; the results go only into props.
                    return false;
                }                
            });
            storeResult(props);
        }
    }
    
    public Set getDifference() throws Exception{
        // Orders records by absolute path. equals and this comparator both look only at the name,
        // so one file yields one record.
        final Set result=new TreeSet(new Comparator(){
            public int compare(Object first, Object second) {
                DifferenceRecord r1=(DifferenceRecord)first;
                DifferenceRecord r2=(DifferenceRecord)second;
                return r1.getName().compareTo(r2.getName()); 
            }
        });
        FileStore fAppDir=new FileService(m_sAppDir);
        if(!fAppDir.exists()||!fAppDir.isDirectory()){
            throw new Exception("Invlaid application dir: "+m_sAppDir);
        }else{
            // The store is loaded before the walk. Files listed in the store but gone from disk
            // are never visited, so they are not reported.
            final Properties props=loadStandardDigest();
            final int APP_DIR_LEN=fAppDir.getAbsolutePath().length()+1;
            final String STORE_PATH=new FileService(m_sDigestStoreFile).getAbsolutePath();
            m_oDigest = MessageDigest.getInstance("MD5");
            fAppDir.listFiles(new FileStoreFilter(){
                public boolean accept(FileStore pathname) {
                    if(pathname.isDirectory()){
                        if(!".svn".equals(pathname.getName())){
                            pathname.listFiles(this);
                        }
                    }else if(!pathname.getAbsolutePath().equals(STORE_PATH)){
                        String sFileName=pathname.getAbsolutePath();
                        sFileName=sFileName.substring(APP_DIR_LEN);
                        sFileName=sFileName.replace(File.separatorChar,'/');
                        // nonexistent on standard digest
                        String standard=props.getProperty(sFileName);
                        // A path absent from the store is recorded as added (modified=false), and
                        // no hash is computed for it.
                        if(standard==null){
                            result.add(new DifferenceRecord(pathname.getAbsolutePath(),false));
                        }else{
                            String digest=digest(pathname);
                            // Hashes are compared as strings. This works because both sides come
                            // from the same hex conversion.
                            if(!standard.equals(digest))
                                result.add(new DifferenceRecord(pathname.getAbsolutePath()));
                        }
                    }
                    return false;
                }                
            });
            return result;
        }       
    }
    
    /**
     * One differing file: its absolute path, and whether it was modified (true) or added (false).
     * Identity depends only on the path.
     */
    static public class DifferenceRecord{
        private String m_sFileName;
        private boolean m_bModified;
        public DifferenceRecord(String _sFileName){
            this(_sFileName,true);
        }
        public DifferenceRecord(String _sFileName,boolean _bModified){
            m_sFileName=_sFileName;
            m_bModified=_bModified;
        }
        public String getName(){return m_sFileName;}
        public boolean isModified(){return m_bModified;}
        public boolean equals(Object another){
            if(this==another)return true;
            if(another==null||!(another instanceof DifferenceRecord))return false;
            return m_sFileName.equals(((DifferenceRecord)another).m_sFileName);
        }
        public int hashCode(){return m_sFileName.hashCode();}
        public String toString(){return m_sFileName+":"+(m_bModified?"modified":"added");}
    }
    
    /**
     * Reads the store written by digest. The stream is closed in finally, and close errors are
     * dropped.
     */
    private Properties loadStandardDigest() throws Exception{
        Properties props=new Properties();
        InputStream fins=null;
        try{
            fins = new FileService(m_sDigestStoreFile).getInputStream();
            props.load(fins);
        }finally{
            if(fins!=null){
                try{fins.close();}catch(Exception ignore){}
            }
        }
        return props;
    }
    
    private String digest(FileStore file){
        InputStream fins=null;
        // The output buffer is presized from the file length, so the whole file is held in memory
        // before hashing.
        ByteArrayOutputStream baos=new ByteArrayOutputStream((int)file.length());
        // Read errors are caught here, so the hash then covers only the bytes read before the
        // failure.
        try{
            fins=file.getInputStream();
            int len=-1;
            while((len=fins.read(BUFFER,0,BUFFER_LENGTH))!=-1){
                baos.write(BUFFER,0,len);
            }
            baos.flush();
        }catch(Exception ignore){
            // ignore
        }finally{
            if(fins!=null){
                try{fins.close();}catch(Exception ignore){}
            }
        }
        // calculate digest.
        m_oDigest.reset();
        m_oDigest.update(baos.toByteArray());
        
        // Signum 1 keeps the value positive. toString(16) drops leading zeros, so a hash starting
        // with byte 0x0a gives 31 hex digits instead of 32.
        BigInteger bigInteger = new BigInteger(1, m_oDigest.digest());
        
        return bigInteger.toString(16);       
    }
    
    /**
     * Hashes one file by path. A missing path or a directory yields an empty string. Creating a
     * fresh MessageDigest lets this run without digest or getDifference being called first.
     */
    public String digest(String _sFile) throws Exception{
        FileStore file=new FileService(_sFile);
        if(!file.exists()||!file.isFile()){
            return "";
        }else{
            m_oDigest = MessageDigest.getInstance("MD5");
            return digest(file);
        }
    }
    
    /**
     * Writes to _sDelListFile each key of the app store that the standard store lacks, keeping the
     * app store's hash as the value. Keys found only in the standard store are ignored.
     */
    public void generaterDelListFile(String _sAppMD5File,String _sStandardMD5File,String _sDelListFile) throws Exception{
        Properties propsApp=new Properties();
        propsApp.load(new FileService(_sAppMD5File).getInputStream());
        Properties propsStandard=new Properties();
        propsStandard.load(new FileService(_sStandardMD5File).getInputStream());
        Enumeration enumeration=propsApp.propertyNames();
        Properties propsDel=new Properties();
        while(enumeration.hasMoreElements()){
            String sKey=(String)enumeration.nextElement();
            if(propsStandard.containsKey(sKey))continue;
            propsDel.put(sKey,propsApp.get(sKey));
        }
        storeResult(propsDel,_sDelListFile);
    }

    private void storeResult(Properties props) throws FileNotFoundException,IOException{
        storeResult(props,m_sDigestStoreFile);
    }
    
    private void storeResult(Properties props,String _sDigestStoreFile) throws FileNotFoundException,IOException{
        OutputStream fos=null;
        try{
            FileStore file=new FileService(_sDigestStoreFile);
            // Missing parent folders are created, so a store path in a new folder can be written.
            if(!file.getParentFileStore().exists())file.getParentFileStore().mkdirs();
            fos=file.getOutputStream();
            // Properties.store writes the comment line and a timestamp line before the entries.
            props.store(fos,"wcmapp file md5 digest.");
        }finally{
            if(fos!=null){
                try{fos.close();}catch(Exception ignore){}
            }
        }
    }
        
    /**
     * args[1] is optional. Without it, the store goes to media_digest.txt inside the app
     * directory, which the walk then skips.
     */
    public static void main(String[] args){
        String appdir=args[0];
        String storeFile=null;
        if(args.length>1){
            storeFile=args[1];
        }else{
            storeFile=appdir+File.separator+"media_digest.txt";
        }
        MediaFilesMD5Digest digest=new MediaFilesMD5Digest(appdir,storeFile);
        try{
            digest.digest();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
}
