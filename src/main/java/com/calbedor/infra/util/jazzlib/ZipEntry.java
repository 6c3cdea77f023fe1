package com.calbedor.infra.util.jazzlib;

/**
 * 压缩包中的一项（java.util.zip.ZipEntry，名称按压缩包所用的编码解出）
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(String _sName) {
		super(_sName);
	}

	/**
	 * 以另一项的内容与属性、新的名称构造
	 */
	ZipEntry(String _sName, java.util.zip.ZipEntry _entry) {
		super(_sName);
		setTime(_entry.getTime());
		// -1 means unknown and is not copied. setSize, setCrc and setMethod reject negative
		// values.
		if (_entry.getSize() >= 0) {
			setSize(_entry.getSize());
		}
		if (_entry.getCompressedSize() >= 0) {
			setCompressedSize(_entry.getCompressedSize());
		}
		if (_entry.getCrc() >= 0) {
			setCrc(_entry.getCrc());
		}
		if (_entry.getMethod() >= 0) {
			setMethod(_entry.getMethod());
		}
		setExtra(_entry.getExtra());
		setComment(_entry.getComment());
	}
}
