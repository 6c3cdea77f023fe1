package com.calbedor.components.infoview;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base for extractors that unpack a CAB file into an output directory and return the results as a
 * HashMap; init stores the InfoViewConfig for subclasses to read.
 */
public abstract class CABFileExtractor
{
	protected InfoViewConfig m_oConfig = null;
	
	public void init(InfoViewConfig oConfig){
		m_oConfig = oConfig;
	}

	public abstract HashMap extract(String sCABFileFullPath, String sOutputPath) throws IOException ;
}
