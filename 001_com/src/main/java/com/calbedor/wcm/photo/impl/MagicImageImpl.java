/*
 * Loads one source image through JMagick, applies one transform at a time, and writes or returns
 * the result. initMagicImage reads the file and fills the shared source fields that the other
 * methods read: the path, the ImageInfo, the MagickImage and the dimensions. It must therefore be
 * called first, and it also clears any pending output. Each transform that returns bytes starts
 * from the source image rather than from the previous result, and stores its encoded bytes as the
 * pending output, so only the latest transform is written. The write methods emit that pending
 * output if present, otherwise the source image, and name generated files by the chosen output
 * extension.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyFileX;
import com.calbedor.wcm.photo.IMagicImage;

import java.awt.Dimension;
import java.awt.Rectangle;

import magick.ImageInfo;
import magick.MagickImage;
import magick.MontageInfo;
import magick.PixelPacket;

public class MagicImageImpl implements IMagicImage{
    
    /**
     * Encoded bytes of the most recent transform. It is null after initMagicImage, and when it is
     * non-null it takes precedence over the source image in writeImage(String).
     */
    private byte[]  m_btTempImageContent = null;

	private String m_sSrcFileName = null;
	private MagickImage m_oSrcMagickImage = null;
	private ImageInfo m_oSrcImageInfo = null;
	private Dimension m_oSrcImageDimension = null;
	/**
	 * Output extension override, set by convertImageFormat or setOutputImageFileExt, cleared by
	 * initMagicImage, and read by getOutputImageFileExt.
	 */
	private String m_sImageFileExt = null;
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#addWaterMark(java.lang.String, int[])
	 */
	public byte[] addWaterMark(String _sWaterImageFile, int[] _pWarterMarkPos) throws Exception {
	    String sWaterImageFile = CMyFileX.autoToAbsoluteFilePath(_sWaterImageFile);
	    // The mark utility is given the source file path rather than the loaded image object.
	    m_btTempImageContent = JImageMarkUtil.addImageMark(m_sSrcFileName, sWaterImageFile, _pWarterMarkPos);
	    return m_btTempImageContent;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#borderImage(java.lang.String, int, int)
	 */
	public byte[] borderImage(String _sBoderColor, int _nWidth, int _nHeight) throws Exception {
        // The border colour is set on the shared source image, so it stays in effect for later
        // operations until initMagicImage reloads the file.
        m_oSrcMagickImage.setBorderColor(PixelPacket.queryColorDatabase(_sBoderColor));
        MagickImage oTempMagickImage = m_oSrcMagickImage.borderImage(new Rectangle(0, 0, _nWidth, _nHeight));
        // Encoded with the source ImageInfo, so the output keeps the source settings, including
        // any quality set earlier by scaleImage.
        m_btTempImageContent = oTempMagickImage.imageToBlob(m_oSrcImageInfo);
        return m_btTempImageContent;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#getHeight()
	 */
	public double getHeight() throws Exception {
		// The dimensions are captured once in initMagicImage, so these getters report the original
		// size even after a scale or rotate.
		return m_oSrcImageDimension.getHeight();
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#getWidth()
	 */
	public double getWidth() throws Exception {
		return m_oSrcImageDimension.getWidth();
	}
	
    // ImageMagick组合图片实现

	public void montageImages(String[] _pImageFileName, String _sImageTitle, String _sDstImageFile
                , String _sBgColor, String _sBorderColor, int _nBorderWidth) throws Exception {
		// With null or empty input the method returns without creating the destination file.
		if (_pImageFileName == null || _pImageFileName.length == 0) return;
		MagickImage[] images = new MagickImage[_pImageFileName.length];
		for(int i=0;i<images.length;i++) {
			// Each input is read from its own file; these images neither use nor change the loaded
			// source image.
			images[i] = createMagickImage(_pImageFileName[i]);
		}
		// Make the images into a sequence.
		MagickImage seqImage = new MagickImage(images);
		MontageInfo montageInfo = new MontageInfo(new ImageInfo());
	
		//图片标题
		if(_sImageTitle != null) 
			montageInfo.setTitle(_sImageTitle);
		
		//设置背景颜色
		montageInfo.setBackgroundColor(PixelPacket.queryColorDatabase(_sBgColor));
		
		//设置边框颜色
		montageInfo.setBorderColor(PixelPacket.queryColorDatabase(_sBorderColor));
		
		//设置边框宽度
		montageInfo.setBorderWidth(_nBorderWidth);
		MagickImage montage = seqImage.montageImages(montageInfo); 
		montage.setFileName(_sDstImageFile);
		// Written with a fresh ImageInfo, so the format is left to the destination file name set
		// just above.
		montage.writeImage(new ImageInfo());
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#raiseImage(int, int, boolean)
	 */
	public byte[] raiseImage(int _nWidth, int _nHeight, boolean _bRaised) throws Exception {
		// A new image is read from the source file info instead of reusing the loaded one, so the
		// raise modifies only this copy in place.
		MagickImage raisedImage = new MagickImage(m_oSrcImageInfo);
		raisedImage.raiseImage(new Rectangle(0,0,_nWidth,_nHeight),_bRaised);
		m_btTempImageContent = raisedImage.imageToBlob(m_oSrcImageInfo);
		return m_btTempImageContent;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#rotateImage(double)
	 */
	public byte[] rotateImage(double _dDegrees) throws Exception {
	    // Rotation returns a new image, so the loaded source stays unrotated for later transforms.
	    MagickImage rotated = m_oSrcMagickImage.rotateImage(_dDegrees);
	    m_btTempImageContent = rotated.imageToBlob(m_oSrcImageInfo);
	    return m_btTempImageContent;
	}
	
    /* (non-Javadoc)
     * @see com.calbedor.wcm.photo.IMagicImage#scaleImage(int, int)
     */
    public byte[] scaleImage(int _nWidth, int _nHeight) throws Exception {
        // At least one dimension must be positive. A zero or negative dimension is then derived
        // from the other so the source aspect ratio is kept.
        if((_nHeight <= 0) && (_nWidth <= 0)) {
            throw new WCMException(I18NMessage.get(MagicImageImpl.class, "MagicImageImpl.label1", "参数传入有误！"));
        }

        int nWidth = _nWidth;
        if(nWidth <= 0) {
            // Integer arithmetic truncates the result. For example, an 800x600 source asked for
            // height 150 gives 800*150/600 = 200.
            nWidth = (int)(m_oSrcImageDimension.width * _nHeight / m_oSrcImageDimension.height);
        }

        // Very thin ratios can truncate to 0. For example, a 1000x2 source scaled to width 100
        // gives 2*100/1000 = 0, and the floor of 1 keeps the size valid.
        if(nWidth == 0) nWidth =1;
        int nHeight = _nHeight;
        if(nHeight <= 0) {
            // For example, an 800x600 source asked for width 200 gives 600*200/800 = 150.
            nHeight = (int)(m_oSrcImageDimension.height * _nWidth / m_oSrcImageDimension.width);
        }

        if(nHeight== 0) nHeight = 1;
        MagickImage smallImage = m_oSrcMagickImage.scaleImage(nWidth,nHeight);
        // Quality 70 is set on the shared source ImageInfo. It therefore also applies to every
        // later encode or write that uses that info, until initMagicImage replaces it.
        m_oSrcImageInfo.setQuality(70);
        m_btTempImageContent = smallImage.imageToBlob(m_oSrcImageInfo);
        return m_btTempImageContent;
    }
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#setBackgroundColor(java.lang.String)
	 */
	public void setBackgroundColor(String _sBgColor) throws Exception {
		// Changes only the loaded source image and encodes nothing. writeImage picks the change up
		// only when no transform result is pending.
		m_oSrcMagickImage.setBackgroundColor(PixelPacket.queryColorDatabase(_sBgColor));
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#convertImageFormat(java.lang.String)
	 */
	public byte[] convertImageFormat(String _sNewImageFormat) throws Exception {
		// This changes the loaded source image's own format. Recording the same string as the
		// output extension makes files generated afterwards end with it.
		m_oSrcMagickImage.setMagick(_sNewImageFormat);
		m_sImageFileExt = _sNewImageFormat;
		// A fresh ImageInfo is used so that the format set above decides the encoding, rather than
		// the source info.
		m_btTempImageContent = m_oSrcMagickImage.imageToBlob(new ImageInfo());
		return m_btTempImageContent;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#initMagicImage(java.lang.String)
	 */
	public void initMagicImage(String _sSrcFileName) throws Exception {
	    // Reset first so that output pending from a previous image or format cannot be written for
	    // the new one.
	    m_btTempImageContent = null;
	    m_sImageFileExt = null;
		// Relative paths are made absolute before loading. The stored path is also the target that
		// writeImage() overwrites.
		m_sSrcFileName = CMyFileX.autoToAbsoluteFilePath(_sSrcFileName);
		m_oSrcImageInfo = new ImageInfo(m_sSrcFileName);
		m_oSrcMagickImage = new MagickImage(m_oSrcImageInfo);
		m_oSrcImageDimension = m_oSrcMagickImage.getDimension();
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#setImageAttribute(java.lang.String, java.lang.String)
	 */
	public void setImageAttribute(String _sAttrName, String _sValue) throws Exception {
		m_oSrcMagickImage.setImageAttribute(_sAttrName, _sValue);
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#sharpenImage(double, double)
	 */
	public byte[] sharpenImage(double raduis, double sigma) throws Exception {
        MagickImage sharpened = m_oSrcMagickImage.sharpenImage(raduis, sigma);
        m_btTempImageContent = sharpened.imageToBlob(m_oSrcImageInfo);
        return m_btTempImageContent;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#writeImage()
	 */
	public void writeImage() throws Exception {
		writeImage(m_sSrcFileName);
	}
	
    public void scaleImage(int width, int height, String dstFile)
            throws Exception {
    }
    
    public void cropImage(int x, int y, int width, int height, String _sDstFile)
                                                throws Exception {
        
        // Declared outside the try so the finally block can free the cropped image's native memory
        // even if the write fails.
        MagickImage cropped = null;
        try {
            // Re-read from the source file info, so the crop ignores changes made to the loaded
            // image.
            MagickImage imageMagick = new MagickImage(m_oSrcImageInfo);            
            cropped = imageMagick.cropImage(new Rectangle(x, y, width, height));
            cropped.setFileName(_sDstFile);
            cropped.writeImage(m_oSrcImageInfo);
        }
        finally {
            if(cropped != null) cropped.destroyImages();
        }        
    }

    /* (non-Javadoc)
     * @see com.calbedor.wcm.photo.IMagicImage#writeImage(java.lang.String)
     */
    public void writeImage(String _sNewDstFileName) throws Exception {
        // Pending transform bytes are written unchanged and the loaded image is ignored.
        if(m_btTempImageContent != null) {
            CMyFileX.writeFile(_sNewDstFileName, m_btTempImageContent);
            return;
        }

        // Falls back to encoding the loaded source image. If nothing has been initialised, nothing
        // is written.
        if (m_oSrcMagickImage != null) {            
            m_oSrcMagickImage.setFileName(_sNewDstFileName);
            m_oSrcMagickImage.writeImage(m_oSrcImageInfo);
        }
    }

    /* (non-Javadoc)
     * @see com.calbedor.wcm.photo.IMagicImage#writeImageToSystemTemp()
     */
    public String writeImageToSystemTemp() throws Exception {
        FilesMan filesMan = FilesMan.getFilesMan();
        // Uses the "ST" prefix with the output extension. Unlike writeImageToWCMData, this returns
        // the full absolute path.
        String sFileName = filesMan.getNextFileName("ST",getOutputImageFileExt());
        String sFilePath = filesMan.mapFilePath(sFileName, 0)+sFileName;
        writeImage(sFilePath);
        return sFilePath;
     }

    private String getOutputImageFileExt() {
        // Priority order: the explicit extension, then "jpg" when no source is loaded, then the
        // source file's extension. For example, after convertImageFormat("gif") this returns
        // "gif".
        if(m_sImageFileExt != null) return m_sImageFileExt;
        if(m_sSrcFileName == null) return "jpg";
        return CMyFile.extractFileExt(m_sSrcFileName);
    }
	/* (non-Javadoc)
	 * @see com.calbedor.wcm.photo.IMagicImage#getSize()
	 */
	public int getSize() throws Exception {
		// Reports the blob size of the loaded source image, not the size of the pending transform
		// bytes.
		return m_oSrcMagickImage.sizeBlob();
	}
		
	private MagickImage createMagickImage(String _sImageFile) throws Exception
	{
		ImageInfo oSrcImageInfo = new ImageInfo(_sImageFile);
		return new MagickImage(oSrcImageInfo);
	}

    public void setOutputImageFileExt(String _sImageFileExt) {
        m_sImageFileExt = _sImageFileExt;
    }

    /* (non-Javadoc)
     * @see com.calbedor.wcm.photo.IMagicImage#writeImageToWCMData(java.lang.String)
     */
    public String writeImageToWCMData(String _sPathFlag) throws Exception {
        FilesMan filesMan = FilesMan.getFilesMan();
        // The path flag chooses the name prefix. The file is written to the mapped directory, but
        // only the generated file name is returned.
        String sFileName = filesMan.getNextFileName(_sPathFlag, getOutputImageFileExt());
        String sAbsolutFile = filesMan.mapFilePath(sFileName, 0) + sFileName;
        writeImage(sAbsolutFile);
        return sFileName;
    }

    /* (non-Javadoc)
     * @see com.calbedor.wcm.photo.IMagicImage#getSrcImageFileName()
     */
    public String getSrcImageFileName() {        
        return m_sSrcFileName;
    }


}
