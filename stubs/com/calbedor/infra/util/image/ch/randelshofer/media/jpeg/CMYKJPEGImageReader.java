// Stand-in for the CMYK JPEG image reader (ch.randelshofer.media.jpeg.CMYKJPEGImageReader, kept in the image package); own code on javax.imageio.
package com.calbedor.infra.util.image.ch.randelshofer.media.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads JPEG files that the plain ImageIO.read refuses (CMYK and YCCK, 4 channels): the raw
 * raster is read with the JDK's JPEG reader and turned into an RGB image.
 */
public class CMYKJPEGImageReader
{
	private CMYKJPEGImageReader()
	{
	}

	/**
	 * Reads the first image of a JPEG stream as an RGB image.
	 * @param _in the JPEG stream
	 * @param _bInverseYCCKColors true when the 4 channels are stored inverted (as Adobe
	 *        applications write CMYK/YCCK JPEGs): 255 then means no ink
	 * @return the image, TYPE_INT_RGB
	 * @throws IOException when the stream is no readable JPEG
	 */
	public static BufferedImage read(ImageInputStream _in, boolean _bInverseYCCKColors) throws IOException
	{
		Iterator<ImageReader> itReaders = ImageIO.getImageReadersByFormatName("jpeg");
		if (!itReaders.hasNext())
			throw new IOException("no JPEG reader available");
		ImageReader oReader = itReaders.next();
		Raster oRaster;
		int nAdobeTransform = -1;
		try
		{
			oReader.setInput(_in, true, false);
			nAdobeTransform = getAdobeTransform(oReader);
			oRaster = oReader.readRaster(0, null);
		}
		finally
		{
			oReader.dispose();
		}
		int nWidth = oRaster.getWidth();
		int nHeight = oRaster.getHeight();
		int nBands = oRaster.getNumBands();
		BufferedImage oImage = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_RGB);
		WritableRaster oTarget = oImage.getRaster();
		int[] pPixel = new int[nBands];
		int[] pRGB = new int[3];
		int nMinX = oRaster.getMinX(), nMinY = oRaster.getMinY();
		for (int y = 0; y < nHeight; y++)
		{
			for (int x = 0; x < nWidth; x++)
			{
				oRaster.getPixel(nMinX + x, nMinY + y, pPixel);
				if (nBands >= 4)
				{
					int c = pPixel[0], m = pPixel[1], yy = pPixel[2], k = pPixel[3];
					if (nAdobeTransform == 2)
					{
						// YCCK: the first three channels are YCbCr of the (stored) C, M and Y
						int nY = c, nCb = m, nCr = yy;
						c = 255 - clamp(nY + 1.402 * (nCr - 128));
						m = 255 - clamp(nY - 0.34414 * (nCb - 128) - 0.71414 * (nCr - 128));
						yy = 255 - clamp(nY + 1.772 * (nCb - 128));
					}
					if (!_bInverseYCCKColors)
					{
						c = 255 - c;
						m = 255 - m;
						yy = 255 - yy;
						k = 255 - k;
					}
					// values are now "255 - ink": R = (255 - C)(255 - K) / 255 ...
					pRGB[0] = c * k / 255;
					pRGB[1] = m * k / 255;
					pRGB[2] = yy * k / 255;
				}
				else if (nBands == 3 && nAdobeTransform != 0)
				{
					// the raw raster of a 3-channel JPEG is YCbCr unless an Adobe marker says RGB
					int nY = pPixel[0], nCb = pPixel[1], nCr = pPixel[2];
					pRGB[0] = clamp(nY + 1.402 * (nCr - 128));
					pRGB[1] = clamp(nY - 0.34414 * (nCb - 128) - 0.71414 * (nCr - 128));
					pRGB[2] = clamp(nY + 1.772 * (nCb - 128));
				}
				else if (nBands == 3)
				{
					pRGB[0] = pPixel[0];
					pRGB[1] = pPixel[1];
					pRGB[2] = pPixel[2];
				}
				else
				{
					pRGB[0] = pRGB[1] = pRGB[2] = pPixel[0];
				}
				oTarget.setPixel(x, y, pRGB);
			}
		}
		return oImage;
	}

	private static int clamp(double _dValue)
	{
		int nValue = (int) Math.round(_dValue);
		return nValue < 0 ? 0 : (nValue > 255 ? 255 : nValue);
	}

	/**
	 * @return the transform of the Adobe APP14 marker (0 CMYK, 1 YCbCr, 2 YCCK), -1 without one
	 */
	private static int getAdobeTransform(ImageReader _oReader)
	{
		try
		{
			IIOMetadata oMetadata = _oReader.getImageMetadata(0);
			if (oMetadata == null)
				return -1;
			Node oRoot = oMetadata.getAsTree("javax_imageio_jpeg_image_1.0");
			NodeList oAdobes = ((Element) oRoot).getElementsByTagName("app14Adobe");
			if (oAdobes.getLength() == 0)
				return -1;
			String sTransform = ((Element) oAdobes.item(0)).getAttribute("transform");
			return sTransform == null || sTransform.length() == 0 ? -1 : Integer.parseInt(sTransform);
		}
		catch (Exception ex)
		{
			return -1;
		}
	}
}
