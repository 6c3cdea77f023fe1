// Stand-in for com.calbedor.gyl.imagesmetadatas.ImagesMetaDatas (image metadata library of another product): reads the EXIF and IPTC text of a JPEG file.
package com.calbedor.gyl.imagesmetadatas;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the descriptive text of a JPEG file: EXIF (APP1) text tags of IFD0 and IPTC (APP13) datasets of record 2.
 * Each method returns "name:value" lines, or "" when the file has no such data or cannot be read.
 */
public class ImagesMetaDatas {

	private static final int[] EXIF_TAGS = { 0x010E, 0x010F, 0x0110, 0x0132, 0x013B, 0x8298 };

	private static final String[] EXIF_NAMES = { "ImageDescription", "Make", "Model", "DateTime", "Artist", "Copyright" };

	private static final int[] IPTC_DATASETS = { 5, 25, 80, 90, 101, 105, 110, 116, 120 };

	private static final String[] IPTC_NAMES = { "ObjectName", "Keywords", "By-line", "City", "Country", "Headline",
			"Credit", "CopyrightNotice", "Caption" };

	public static String getWCMExif(String _sFile) {
		byte[] app1 = findSegment(_sFile, 0xE1, "Exif\0\0");
		if (app1 == null) {
			return "";
		}
		try {
			int base = 6;
			boolean bLittle = app1[base] == 'I';
			int nIfd = base + readInt(app1, base + 4, 4, bLittle);
			int nCount = readInt(app1, nIfd, 2, bLittle);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < nCount; i++) {
				int nEntry = nIfd + 2 + i * 12;
				int nTag = readInt(app1, nEntry, 2, bLittle);
				int nType = readInt(app1, nEntry + 2, 2, bLittle);
				int nLen = readInt(app1, nEntry + 4, 4, bLittle);
				int nIndex = indexOf(EXIF_TAGS, nTag);
				if (nIndex < 0 || nType != 2 || nLen <= 0) {
					continue;
				}
				int nValue = (nLen <= 4) ? nEntry + 8 : base + readInt(app1, nEntry + 8, 4, bLittle);
				if (nValue + nLen > app1.length) {
					continue;
				}
				String sValue = new String(app1, nValue, nLen, StandardCharsets.UTF_8).replace("\0", "").trim();
				if (sValue.length() > 0) {
					sb.append(EXIF_NAMES[nIndex]).append(':').append(sValue).append('\n');
				}
			}
			return sb.toString();
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static String getWCMIptc(String _sFile) {
		byte[] app13 = findSegment(_sFile, 0xED, "Photoshop 3.0\0");
		if (app13 == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 14; i + 5 <= app13.length; i++) {
			if ((app13[i] & 0xFF) != 0x1C || (app13[i + 1] & 0xFF) != 2) {
				continue;
			}
			int nDataset = app13[i + 2] & 0xFF;
			int nLen = readInt(app13, i + 3, 2, false);
			if (nLen < 0 || i + 5 + nLen > app13.length) {
				break;
			}
			int nIndex = indexOf(IPTC_DATASETS, nDataset);
			if (nIndex >= 0 && nLen > 0) {
				sb.append(IPTC_NAMES[nIndex]).append(':')
						.append(new String(app13, i + 5, nLen, StandardCharsets.UTF_8).trim()).append('\n');
			}
			i += 4 + nLen;
		}
		return sb.toString();
	}

	/** the content of the first JPEG segment with the given marker whose data starts with the given header */
	private static byte[] findSegment(String _sFile, int _nMarker, String _sHeader) {
		byte[] data;
		try {
			data = Files.readAllBytes(new File(_sFile).toPath());
		} catch (Exception e) {
			return null;
		}
		if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
			return null;
		}
		byte[] header = _sHeader.getBytes(StandardCharsets.ISO_8859_1);
		int nPos = 2;
		while (nPos + 4 <= data.length && (data[nPos] & 0xFF) == 0xFF) {
			int nMarker = data[nPos + 1] & 0xFF;
			if (nMarker == 0xDA || nMarker == 0xD9) {
				break;
			}
			int nLen = readInt(data, nPos + 2, 2, false);
			if (nLen < 2 || nPos + 2 + nLen > data.length) {
				break;
			}
			if (nMarker == _nMarker && nLen - 2 >= header.length && startsWith(data, nPos + 4, header)) {
				byte[] segment = new byte[nLen - 2];
				System.arraycopy(data, nPos + 4, segment, 0, segment.length);
				return segment;
			}
			nPos += 2 + nLen;
		}
		return null;
	}

	private static boolean startsWith(byte[] _data, int _nOffset, byte[] _prefix) {
		for (int i = 0; i < _prefix.length; i++) {
			if (_data[_nOffset + i] != _prefix[i]) {
				return false;
			}
		}
		return true;
	}

	private static int readInt(byte[] _data, int _nOffset, int _nBytes, boolean _bLittle) {
		int nValue = 0;
		for (int i = 0; i < _nBytes; i++) {
			int b = _data[_nOffset + (_bLittle ? _nBytes - 1 - i : i)] & 0xFF;
			nValue = (nValue << 8) | b;
		}
		return nValue;
	}

	private static int indexOf(int[] _values, int _nValue) {
		for (int i = 0; i < _values.length; i++) {
			if (_values[i] == _nValue) {
				return i;
			}
		}
		return -1;
	}
}
