/*
 * Request handlers for image editing: watermarking, scaling, cropping and listing watermarks. Each
 * handler reads its arguments from the MethodContext. Scale and crop pick either the ImageMagick
 * command path or the MagicImage library, depending on the isCmdUsed setting. Both paths end in a
 * newImage overload that switches the response to JSON and returns the bare file name, with width
 * and height as strings.
 */
package com.calbedor.gov.editorcenter.image;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IMagicImage;
import com.calbedor.wcm.photo.Watermarks;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;
import com.calbedor.wcm.photo.impl.MagicImageImpl;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import net.sf.json.JSONObject;

public class ImageServiceProvider implements ISelfDefinedServiceProvider
{
	/**
	 * Both collaborators are resolved by id through DreamFactory when the provider is constructed.
	 */
	private IImageLibConfig m_libConf = (IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig");
	private IGovImageMgr govImageMgr = (IGovImageMgr)DreamFactory.createObjectById("IGovImageMgr");
	/**
	 * Request parameter names read by addWatermark.
	 */
	public class Paramters
	{
		public static final String FILENAME = "FILENAME";
		public static final String WATERMARKFILENAME = "WATERMARKFILENAME";
		public static final String POSITION = "POSITION";
		public static final String ALPHA = "ALPHA";
	}

	public ApiResult addWatermark(MethodContext methodContext) throws Exception
	{
		String fileName = methodContext.getValue(Paramters.FILENAME);
		String waterMarkFileName = methodContext.getValue(Paramters.WATERMARKFILENAME);
		String position = methodContext.getValue(Paramters.POSITION);
		int alphaNum = methodContext.getValue(Paramters.ALPHA, 0);
		// POSITION is a comma-separated integer list passed unchanged as the watermark position;
		// ALPHA defaults to 0 when absent.
		int[] pos = CMyString.splitToInt(position, ",");
		String picName = govImageMgr.addWatermark(fileName, waterMarkFileName, pos, alphaNum);
		// Converts the produced file name into a readable image URL, which is the entire response
		// payload.
		String imgPath = WCMServiceHelper.getReadImgURL(picName, 0);
		return new ApiResult().data(imgPath);
	}

	public Watermarks makeWaterMarks(MethodContext _methodContext) throws Exception
	{
		// Uses an empty table and condition with newest-first ordering by crtime, and the
		// collection is opened with a null user.
		WCMFilter filter = new WCMFilter("", "", "crtime desc", "");
		return Watermarks.openWCMObjs(null, filter);
	}

	public ApiResult scaleImage(MethodContext _methodContext) throws Throwable
	{
		String fn = extractBareFileName(_methodContext.getValue("FILENAME"));
		String folderext = _methodContext.getValue("FOLDEREXT");
		int width = _methodContext.getValue("SCALEWIDTH", 0);
		int height = _methodContext.getValue("SCALEHEIGHT", 0);
		// The output folder prefix defaults to ST, and width and height default to 0 when missing.
		if(folderext == null)
			folderext = "ST";
		// 使用CMD
		if (m_libConf.isCmdUsed())
		{

			ImageMagickCmd.ImageObj srcimg = new ImageMagickCmd.ImageObj();
			srcimg.setFilename(fn);

			FilesMan fileman = FilesMan.getFilesMan();
			// The scaled copy gets a fresh file name with the source's extension under the folder
			// prefix.
			String filename = fileman.getNextFileName(
				folderext,
				CMyFile.extractFileExt(srcimg.filename), CMyDateTime.now(),true);
			ImageMagickCmd.ImageObj dstimg = new ImageMagickCmd.ImageObj(filename, width, height);

			ImageMagickCmd.scale(srcimg, dstimg);

			// Size is reported from dstimg's fields rather than by reopening the file.
			return newImage(_methodContext, dstimg);
		}
		// 使用MagicImage
		else
		{
			IMagicImage oMagicImage = new MagicImageImpl();
			oMagicImage.initMagicImage(fn);
			oMagicImage.scaleImage(width, height);
			// The library writes the result to the system temp area, and newImage then reopens it
			// by bare name to read its size.
			String result = oMagicImage.writeImageToSystemTemp();
			return newImage(_methodContext, result);
		}
	}

	public ApiResult cropImage(MethodContext _context) throws Throwable
	{
		String fn = extractBareFileName(_context.getValue("FILENAME"));
		int height = _context.getValue("HEIGHT",0);
		int width = _context.getValue("WIDTH",0);
		int x = _context.getValue("X",0);
		int y = _context.getValue("Y",0);
		if (m_libConf.isCmdUsed())
		{

			ImageMagickCmd.ImageObj srcimg = new ImageMagickCmd.ImageObj();
			srcimg.setFilename(fn);

			// The crop acts on srcimg, and the response describes that same object, so it carries
			// the source file name.
			ImageMagickCmd.crop(srcimg, x, y, width, height);

			return newImage(_context, srcimg);
		}
		// 使用MagicImage
		else
		{
			FilesMan fileman = FilesMan.getFilesMan();
			// The library path writes the crop to a new ST file instead.
			String sNewAbsoluteFileName = fileman.getNextFileName("ST",
					CMyFile.extractFileExt(fn), CMyDateTime.now(),true);
			IMagicImage oMagicImage = new MagicImageImpl();
			oMagicImage.initMagicImage(fn);
			oMagicImage.cropImage(x, y, width, height, sNewAbsoluteFileName);
			return newImage(_context, sNewAbsoluteFileName);
		}
	}

	private ApiResult newImage(MethodContext _context, String _fn) throws Throwable
	{
		_context.setReturnJSON(true);
		String fn = CMyFile.extractFileName(_fn);
		IMagicImage oMagicImage = new MagicImageImpl();
		// Only the bare name is passed to the library here, and the dimensions read from it are
		// cast to int.
		oMagicImage.initMagicImage(fn);
		int nHeight = (int)oMagicImage.getHeight();
		int nWidth = (int)oMagicImage.getWidth();
		JSONObject object = new JSONObject();
		object.put("fn",fn);
		object.put("width",String.valueOf(nWidth));
		object.put("height",String.valueOf(nHeight));
		return new ApiResult().data(object);
	}
	private static String extractBareFileName(String _sFileName)
	{
		if (_sFileName == null)
			return null;
		int nPos = Math.max(_sFileName.lastIndexOf('/'), _sFileName.lastIndexOf('\\'));
		return nPos >= 0 ? _sFileName.substring(nPos + 1) : _sFileName;
	}
	private ApiResult newImage(MethodContext _context, ImageMagickCmd.ImageObj img) throws Throwable
	{
		_context.setReturnJSON(true);
		JSONObject object = new JSONObject();
		object.put("fn",CMyFile.extractFileName(img.filename));
		object.put("width",String.valueOf(img.width));
		object.put("height",String.valueOf(img.height));
		return new ApiResult().data(object);
	}
}
