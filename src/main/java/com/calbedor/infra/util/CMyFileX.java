/*
 * Helpers for file output and file-name resolution. writeFile writes bytes through the output
 * stream of a FileService for the given name. autoToAbsoluteFilePath returns the name unchanged if
 * the file exists. Otherwise it tries the path ids "ST", "U0", "W0" and "P0" in that order with
 * FilesMan.isValidFile and prefixes the name with filesMan.mapFilePath for the first id that
 * accepts it. The method throws WCMException when the resolved path does not exist.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.store.FileService;

import java.io.OutputStream;

public class CMyFileX {
	    /**
	     * 写一个文件
	     */
	    public static void writeFile(String _sFileName, byte[] _btContent) throws Exception {	
	        OutputStream fos = null;
	        try {
	            fos = new FileService(_sFileName).getOutputStream();
	            fos.write(_btContent);	     
	        } finally {
	            if (fos != null) {
	                try {
	                    fos.flush();
	                } catch (Exception e) {
	                }
	                try {
	                    fos.close();
	                } catch (Exception e) {
	                }
	            }
	        }
	    }
	    
	    /**
	     * 自动处理文件的路径名(绝对路径，相对路径)。如果路径名是相对路径，会自动加上部分搜索路径。
	     */
	    public static String autoToAbsoluteFilePath(String _sSrcFileName)
	            throws WCMException {
	        // An existing path, whether absolute or relative to the working directory, is returned
	        // without consulting FilesMan.
	        if (CMyFile.fileExists(_sSrcFileName))
	            return _sSrcFileName;

	        String sSrcFileName = null;
	        
	        FilesMan filesMan=FilesMan.getFilesMan();
	        
	        // The order of these checks decides which id wins when a name is valid under several
	        // of them.
	        String sPathID = "ST";	        
	        if (FilesMan.isValidFile(_sSrcFileName, sPathID))
	            sSrcFileName = filesMan.mapFilePath(_sSrcFileName,0) + _sSrcFileName;
	        else {
	            sPathID = "U0";	            
	            if (FilesMan.isValidFile(_sSrcFileName, sPathID))
	                sSrcFileName = filesMan.mapFilePath(_sSrcFileName,0) + _sSrcFileName;
	            else {
	                sPathID = "W0";	               
	                if (FilesMan.isValidFile(_sSrcFileName, sPathID))
	                    sSrcFileName = filesMan.mapFilePath(_sSrcFileName,0) + _sSrcFileName;
	                else { 		               
		                sPathID = "P0";		                
	                    if (FilesMan.isValidFile(_sSrcFileName, sPathID))
	                        sSrcFileName = filesMan.mapFilePath(_sSrcFileName,0) + _sSrcFileName;
	                    else {
	                    	// The original name already failed the first existence check, so this
	                    	// branch ends in the exception below unless the file appeared in the
	                    	// meantime.
	                    	sSrcFileName=_sSrcFileName;
	                    }
	                }
	            }
	        }	               
	        if (!CMyFile.fileExists(sSrcFileName))
	            throw new WCMException(I18NMessage.get(CMyFileX.class,"CMyFileX.label1","指定的文件")+ _sSrcFileName + I18NMessage.get(CMyFileX.class,"CMyFileX.label2","不存在！"));

	        return sSrcFileName;
	    }
	    
}
