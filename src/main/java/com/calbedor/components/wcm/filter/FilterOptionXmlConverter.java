/*
 * Converts a FilterOption to XML and, as a side effect, appends the full disk path of each
 * non-empty picture to the export list shared with the parent group converter. The paths are
 * mapped through FilesMan the same way FilterOption builds them when deleting its pictures.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.util.List;

import org.dom4j.Element;

/**
 * 
 * @see FilterOption To XML
 * 
 * @see FilterOptionGroupXmlConverter
 * 
 */
public class FilterOptionXmlConverter extends ObjToXmlConverter {
    /**
     * 记录与导出对象关联的需要导出的文件
     */
    private List m_listExportFiles;

    /**
     * 
     * 构造函数
     * 
     * @param oOptionGroupXmlConveter FilterOptionGroup To XML
     * @param listExportFiles 需要导出的文件路径列表
     */
    public FilterOptionXmlConverter(
            FilterOptionGroupXmlConverter oOptionGroupXmlConveter,
            List listExportFiles) {
        m_oOptionGroupXmlConveter = oOptionGroupXmlConveter;
        m_listExportFiles = listExportFiles;
    }

    public FilterOptionGroupXmlConverter getOptionGroupXmlConverter() {
        return m_oOptionGroupXmlConveter;
    }

    public List getExportFiles() {
        return m_listExportFiles;
    }

    protected Element toXmlElement(BaseObj slot, String sTagName)
            throws WCMException {
        FilterOption option = (FilterOption) slot;
        // The three picture properties are checked in order, so each option adds up to three
        // paths, one for each property that holds a name.
        String[] PROPS = { "FIRSTPIC", "SECONDPIC", "THIRDPIC" };
        for (int nIndex = 0; nIndex < PROPS.length; nIndex++) {
            String sPicture = option.getPropertyAsString(PROPS[nIndex]);
            if (!CMyString.isEmpty(sPicture)) {
                FilesMan filesman = FilesMan.getFilesMan();
                String basePath = filesman.mapFilePath(sPicture, 0);
                // The full path is the mapped directory followed by the stored name.
                String sFilePath = basePath + sPicture;
                getExportFiles().add(sFilePath);
            }
        }
        // The base conversion runs only after the paths are recorded, and its element is returned
        // unchanged.
        return super.toXmlElement(slot, sTagName);
    }

    // //////// Attributes ///////////
    private FilterOptionGroupXmlConverter m_oOptionGroupXmlConveter = null;
}
