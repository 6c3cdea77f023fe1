/*
 * Imports documents from a zip archive. It unpacks the archive into a temporary directory beside
 * it and parses the xml files found there. Every WCMDOCUMENT element becomes a Document whose
 * properties are its child element names and texts. A _PICFILE_ child is resolved inside the
 * unpacked directory, moved into file storage and resized through MagicImageImpl, and the
 * comma-separated list of generated file names is stored under DOCRELWORDS. Each document is saved
 * through the shared DocumentMgr, and the temporary directory is removed at the end whether or not
 * the import succeeds.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.XmlDocWithDom4j;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IMagicImage;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class PhotoImporter {
	private static final Logger logger = Logger.getLogger(PhotoImporter.class);
	
	/**
	 * Shared by all instances and created once when the class loads, as is the image configuration
	 * below.
	 */
	private static DocumentMgr m_oDocumentMgr = (DocumentMgr) 
												DreamFactory.createObjectById("DocumentMgr");
	private static IImageLibConfig m_oImageLibConfig =
			(IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig");
	/**
	 * Set at the start of importViaZipFile and used by processPic, which therefore depends on an
	 * import being in progress.
	 */
	private FilesMan m_oFileMan = null;

	public void importViaZipFile(String fn, Channel channel) throws WCMException {
		FileStore f = new FileService(fn);
		if (!f.exists()) {
			throw new WCMException(55,
								I18NMessage.get(PhotoImporter.class, "PhotoImporter.label1", 
										"文件[") +fn+I18NMessage.get(PhotoImporter.class, "PhotoImporter.label2", 
										"]不存在！"));
		}
		
		StringBuffer buff = new StringBuffer(64);
		buff.append(f.getParent());
		buff.append(File.separator);
		// The timestamped name gives each import its own directory. The trailing separator lets
		// relative picture names be appended directly by resolveInDir.
		buff.append("temp").append(System.currentTimeMillis());
		buff.append(File.separator);
		String sUnZipFile = buff.toString();
		
		CMyUnZipFile uzf = new CMyUnZipFile(fn, sUnZipFile);
		try {
			// The filter decides which unpacked files getFilteredFiles later reports as documents
			// to parse.
			uzf.addFileExtFilters("xml");
			
			uzf.doUnZipAnd();
			// The archive is kept when debug logging is enabled; otherwise it is deleted after a
			// successful unpack.
			if(!logger.isDebugEnabled()) {
				f.delete();
			}
		} catch (CMyException e) {
			throw new WCMException(200,
								I18NMessage.get(PhotoImporter.class, "PhotoImporter.label3", 
										"Zip文件解压失败!"), e);
		}

		List allXmlFiles = uzf.getFilteredFiles();
		String sXmlFile = null;
		Document xmlDoc = null;
		List docs = null;
		Iterator itrDoc = null, itrProps = null;
		Element doc = null;
		com.calbedor.components.wcm.content.persistent.Document document = null;
		String propKey = null, propValue = null;
		Element prop = null;
		try {
			m_oFileMan = FilesMan.getFilesMan();
			if (allXmlFiles != null && allXmlFiles.size() > 0) {
				// The xml files are processed from the end of the list back to the start.
				for (int i = allXmlFiles.size() - 1; i >= 0; i--) {
					sXmlFile = (String) allXmlFiles.get(i);
					
					try {
						xmlDoc = XmlDocWithDom4j.parse(sXmlFile);
					} catch (DocumentException ex) {
						if(logger.isDebugEnabled()) {
							logger.debug("parse fail!",ex);
						}
						// An unparsable xml file is skipped and logged only at debug level, so the
						// remaining files are still imported.
						continue;
					}

					docs = xmlDoc.selectNodes("//WCMDOCUMENTS/WCMDOCUMENT");
					if (docs == null || docs.isEmpty()) {
						continue;
					}
					
					itrDoc = docs.iterator();
					while (itrDoc.hasNext()) {
						doc = (Element) itrDoc.next();
						document = new com.calbedor.components.wcm.content.persistent.Document();
						itrProps = doc.elementIterator();
						
						while (itrProps.hasNext()) {
							prop = (Element) itrProps.next();
							
							propKey = prop.getName();
							propValue = prop.getText();
							// For example, <_PICFILE_>a.jpg</_PICFILE_> is stored as DOCRELWORDS
							// holding the generated file names instead of the picture name.
							if(PROP_PICFILE.equals(propKey)) {
								propKey="DOCRELWORDS";
								//对图片的处理
								propValue = processPic(resolveInDir(sUnZipFile, propValue));
							}
							
							document.setPropertyWithString(propKey, propValue);
						}
						
						if(channel != null) 
							document.setChannel(channel);
						
						// Documents are saved one by one, so an exception on a later element or
						// file leaves the earlier documents saved.
						m_oDocumentMgr.save(document);
					}
				}
			}
		} finally {
			// Runs even when parsing, picture processing or saving throws.
			CMyFile.deleteDir(sUnZipFile);
		}
	}
	
    private static String resolveInDir(String sDir, String sRelative) throws WCMException {
    	String sPath = sDir + sRelative;
    	boolean bInside;
    	try {
    		String sBase = new File(sDir).getCanonicalPath();
    		String sTarget = new File(sPath).getCanonicalPath();
    		// Canonical paths are compared against the base plus a trailing separator, so a
    		// sibling such as temp1x is not taken as inside temp1. For example, "../x.jpg" under
    		// /d/temp1/ canonicalises to /d/x.jpg and is rejected.
    		bInside = sTarget.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator);
    	} catch (IOException e) {
    		// A path that cannot be canonicalised is treated as outside the directory and
    		// rejected.
    		bInside = false;
    	}
    	if (!bInside) {
    		throw new WCMException(55,
    				I18NMessage.get(PhotoImporter.class, "PhotoImporter.label4", 
    				"图片[") +sRelative+I18NMessage.get(PhotoImporter.class, "PhotoImporter.label2", 
    				"]不存在！"));
    	}
    	return sPath;
    }

    private String processPic(String pic) throws WCMException {
    	FileStore picFile = new FileService(pic);
    	if(!picFile.exists()) {
    		throw new WCMException(55,
    				I18NMessage.get(PhotoImporter.class, "PhotoImporter.label4", 
    				"图片[") +pic+I18NMessage.get(PhotoImporter.class, "PhotoImporter.label2", 
    				"]不存在！"));
    	}
    	
    	// The extension is the text after the last dot. A name without a dot yields the whole
    	// path.
    	String sExt = pic.substring(pic.lastIndexOf('.')+1);
    	String sSrcImage = m_oFileMan.getNextFilePathName("P0", sExt);
    	// The picture is moved into storage under a "P0" name, so it no longer sits in the
    	// unpacked directory.
    	picFile.renameTo(new FileService(sSrcImage));
    	
    	// Index 0 of the configured sizes is never used below; the loop starts at index 1.
    	int[] pScaleSizes =  m_oImageLibConfig.getScaleSizes();
    	
	    IMagicImage magicImage = new MagicImageImpl();
	    try {
	        magicImage.initMagicImage(sSrcImage);
	    }
	    catch(Exception e) {
	        throw new WCMException(I18NMessage.get(PhotoImporter.class, "PhotoImporter.label5", 
	        		"初始化原始图片失败！[File=")+sSrcImage+"]", e);
	    }
	    
	    //对于某些格式（例如BMP）进行预处理
	    //先转换为GIF格式
	    if("bmp".equalsIgnoreCase(sExt)) {
	    	// BMP sources are re-read and converted to GIF, and the result is written under "W0".
	    	// The output extension stays "gif", so files generated afterwards are named with it as
	    	// well.
	    	String bmp2type = "gif";
        	try {
        		magicImage.initMagicImage(sSrcImage);
				magicImage.convertImageFormat(bmp2type);
				sSrcImage = magicImage.writeImageToWCMData("W0");
        	}catch(Exception e) {
        		throw new WCMException(I18NMessage.get(PhotoImporter.class, "PhotoImporter.label6", 
        				"转换图片[")+sSrcImage+I18NMessage.get(PhotoImporter.class, "PhotoImporter.label7", 
        				"]为[")+bmp2type+I18NMessage.get(PhotoImporter.class, "PhotoImporter.label8", 
        						"]失败"),e);
        	}
	    }
	    
    	// Only an initial capacity estimate of about 24 characters per generated name.
    	StringBuffer result = new StringBuffer(24*(pScaleSizes.length+1));
	    try {
	        //缩略图
	    	magicImage.scaleImage(75, 75);
        	// The first entry is a 75x75 thumbnail. Both dimensions are given, so the aspect ratio
        	// is not kept.
        	String fn = magicImage.writeImageToWCMData("W0");
            result.append(fn);
	        
            // 对原始图片进行缩放
            int nWidth = (int)magicImage.getWidth();
            // These are the original dimensions, because scaling never changes the source image.
            int nHeight = (int)magicImage.getHeight();
            // 判断图片是否需要缩小
            // 决定以什么为依据进行缩放
            boolean bScaleWidth = (nWidth > nHeight);            
            int nCurrScale = bScaleWidth?nWidth:nHeight;
            int nScaleSize = 0;
        	int len = pScaleSizes.length;
            // The loop stops at the first size larger than the longer side, and later sizes are
            // not tried. For example, a 1024x768 image with sizes {s0,240,600,1280} yields 240x180
            // and 600x450, then stops at 1280.
            for(int i=1;i<len;i++) {
            	nScaleSize = pScaleSizes[i];
				//缩放尺寸大于图片尺寸时停止
				if (nScaleSize > nCurrScale) break;
					
				if(bScaleWidth)
					magicImage.scaleImage(nScaleSize, 0);
				else
					magicImage.scaleImage(0, nScaleSize);
				
            	fn = magicImage.writeImageToWCMData("W0");
            	// The result reads "thumbnail,first size,second size", in the order written.
            	result.append(",").append(fn);
            }
	    } catch(Exception e) {
	        // Any failure in thumbnail or scaling aborts the picture and is rethrown as a
	        // WCMException.
	        throw new WCMException(I18NMessage.get(PhotoImporter.class, "PhotoImporter.label9", 
	        				"缩放图片失败！"),e);
	    }
	    
	    return result.toString();
    }
    
    /**
     * The child element name that marks a picture to process instead of storing its text directly.
     */
    private static final String PROP_PICFILE = "_PICFILE_";
}
