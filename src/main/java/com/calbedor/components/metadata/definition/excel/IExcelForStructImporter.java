/*
 * Declares turning an Excel file into metadata views, with an overload that also takes an import
 * type code.
 */
package com.calbedor.components.metadata.definition.excel;

import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.infra.common.WCMException;

public interface IExcelForStructImporter {
	
	public MetaViews createViewsFromExcel(String sExcelFile) throws WCMException;

	public MetaViews createViewsFromExcel(String sExcelFile, int nImportType) throws WCMException; 
}
