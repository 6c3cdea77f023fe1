/*
 * Imports filters from an uploaded zip package. importFromZip unpacks the archive beside itself
 * and passes each extracted XML file to the FilterXmlToObjConverter built in the constructor. It
 * then walks the resulting tree top-down: a filter is saved, then its option groups, then each
 * group's options, so each child can be stamped with its parent's freshly saved id. Option
 * pictures are copied from the unpack directory into the file store. Once a filter's options are
 * saved, afterFilterSave rewrites option id lists on the options and on the filter, using the
 * old-to-new id map that importOption fills.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FilterImporter
{
	
	private static Logger logger = Logger.getLogger(FilterImporter.class);

	/**
	 * Unpack directory, always ending in a separator. importFromZip sets it, and importOption and
	 * isInsideImportDir use it as the root for picture paths.
	 */
	private String m_sImportFile;

	private Channel m_oCurrChannel;

	/**
	 * When false, each imported filter keeps the channel id read from the XML; when true, it is
	 * moved to the constructor's channel.
	 */
	private boolean m_bToCurrChnl = false;

    private FilterXmlToObjConverter m_converter = null;

	/**
	 * Maps the id the converter recorded for each option to the Integer key that option gets on
	 * save. It is never cleared, so it accumulates across every filter and file this instance
	 * imports.
	 */
	private Map m_mOptionIdMapping = new HashMap();
	private FilterMgr m_oFilterMgr =  null;

	/**
	 * 导入对象构造函数
	 * 
	 * @param nId
	 * @param oChannel
	 */
	public FilterImporter(int nId, Channel oChannel) throws WCMException
	{
		this.m_oCurrChannel = oChannel;
        // The converter gets the same id and channel, and later supplies the per-option id map
        // read in importOption.
        m_converter = new FilterXmlToObjConverter(nId, oChannel);
        m_oFilterMgr = (FilterMgr) DreamFactory.createObjectById("FilterMgr");
	}

	/**
	 * 设置是否导入至当前栏目
	 */
	public void setImportToCurrChnl(boolean b)
	{
		m_bToCurrChnl = b;
	}

	/**
	 * 导入Zip包
	 * 
	 * @param sInputFile
	 * @throws WCMException
	 */
	public void importFromZip(String sInputFile) throws WCMException
	{
		// A name that is not an existing path is rebuilt from the file manager's mapped directory
		// plus the bare file name.
		if (!CMyFile.fileExists(sInputFile))
		{
			FilesMan oFilesMan = FilesMan.getFilesMan();
			sInputFile = oFilesMan.mapFilePath(sInputFile, 0)
					+ CMyFile.extractFileName(sInputFile);
		}

		String sFilePath = CMyFile.extractFilePath(sInputFile);
		// Unpacks into a sibling directory named after the archive, e.g. /data/up/pkg.zip unpacks
		// to /data/up/pkg/.
		String unzipDir = sFilePath + CMyFile.extractMainFileName(sInputFile)
				+ File.separator;
		this.m_sImportFile = unzipDir;
		CMyUnZipFile unzipFile = new CMyUnZipFile(sInputFile,
				unzipDir);
		try
		{
			// Registers xml as the extension filter; getFilteredFiles below supplies the files fed
			// to the converter, and the source zip is deleted only after unpacking succeeds.
			unzipFile.addFileExtFilters("xml");
			unzipFile.doUnZipAnd();
			
			//解压成功，删除导入文件。
			CMyFile.deleteFile(sInputFile);
		} catch (CMyException e)
		{
			throw new WCMException(200,
					"Zip文件解压失败!", e);
		}

		List filteredFiles = unzipFile.getFilteredFiles();
		XmlObject[] xmlObject = null;
		for (int i = 0, size = filteredFiles.size(); i < size; i++)
		{
			String sFile = (String) filteredFiles.get(i);

			xmlObject = m_converter.convertXml(sFile, null, null);
			importFilters(xmlObject,m_oCurrChannel);
		}
		// The unpack directory is removed only after every file has been imported; an exception
		// part way through leaves it in place.
		CMyFile.deleteDir(m_sImportFile);
	}

	/**
	 * 导入筛选器
	 * 
	 * @param filterOarray
	 * @param channel
	 * @throws WCMException
	 */
	private void importFilters(XmlObject[] filterOarray,Channel channel)
			throws WCMException
	{
		for (int i = 0; i < filterOarray.length; i++)
		{
			importFilter(filterOarray[i],channel);
		}
	}

	/**
	 * 导入筛选器
	 * 
	 * @param o
	 * @param channel
	 * @throws WCMException
	 */
	private Filter importFilter(XmlObject o,Channel channel) throws WCMException
	{
		// The converter has already built the Filter; only its channel may be overridden before
		// the first save, which gives it the id the groups need.
		Filter filter = (Filter) o.getCurrentObj();
		
		if (m_bToCurrChnl)
			filter.setChannelId(channel.getId());
		
		filter.save(ContextHelper.getLoginUser());

		XmlObject[] oArray = o.getChild("XWCMFILTEROPTIONGROUPS");
		importOptionGroups(oArray, filter);
		// Must come after the option groups are imported, since only then does m_mOptionIdMapping
		// hold the new ids of this filter's options.
		afterFilterSave(filter);
		
		return filter;
	}
	
	private void afterFilterSave(Filter filter) throws WCMException	{
		// Reloads every option of the saved filter and remaps its not-allowed list; an option is
		// saved again only when that list was non-empty.
		FilterOptions oOptions = m_oFilterMgr.queryOptionsByFilter(filter, null);
		for(int i=0,size=oOptions.size();i<size;i++)	{
			FilterOption oOption = (FilterOption)oOptions.getAt(i);
			if(oOption == null)	{
				continue;
				}
			boolean bChanged = false;
			// processNotAllowed
			String sNotAllowed = oOption.getNotAllowedSelectOptions();
			if(!CMyString.isEmpty(sNotAllowed)){
				String string  = getNewOptionIds(sNotAllowed);
				oOption.setNotAllowedSelectOptions(string);
				bChanged = true;
			}
			if(bChanged)
				oOption.save(ContextHelper.getLoginUser());
			}
		
		// processDisalbedOptions
		String sDisalbedOptions = filter.getPropertyAsString("disabledoptions");
		if(!CMyString.isEmpty(sDisalbedOptions))	{
			String sNewDisalbed = getNewOptionIds(sDisalbedOptions);
			filter.setPropertyWithString("disabledoptions", sNewDisalbed);
			
			filter.save(ContextHelper.getLoginUser());
		}
	}
	
	/**
	 * Translates a comma list of old option ids into new ones and drops ids missing from the map:
	 * with {5→21, 7→22}, "5,7,9" becomes "21,22". Empty input yields an empty string, and the
	 * trailing comma is trimmed at the end.
	 */
	private String getNewOptionIds(String sOldOptionIds)	{
		if(CMyString.isEmpty(sOldOptionIds))	return "";
		
		int[] arrIds = CMyString.splitToInt(sOldOptionIds,",");
		StringBuffer sbNewOptionIds = new StringBuffer();
		
		for(int k=0;k<arrIds.length;k++)	{
			Integer iOptionId = (Integer)m_mOptionIdMapping.get(new Integer(arrIds[k]));
			if(iOptionId == null) 
				continue;
			sbNewOptionIds.append(iOptionId.intValue()).append(",");
			}
		if(sbNewOptionIds.length()>0)	sbNewOptionIds.setLength(sbNewOptionIds.length()-1);
			
		return sbNewOptionIds.toString();
	}

	private void importOptionGroups(XmlObject[] oArray, Filter oFilter)
			throws WCMException
	{
		for (int i = 0; i < oArray.length; i++)
		{
			importOptionGroup(oArray[i], oFilter);
		}
	}

	private FilterOptionGroup importOptionGroup(XmlObject o, Filter oFilter)
			throws WCMException
	{
		FilterOptionGroup oOptionGroup = (FilterOptionGroup) o
				.getCurrentObj();
		// The group takes the id of the just-saved filter and is saved before its options, so they
		// can reference its id.
		oOptionGroup.setFilterId(oFilter.getId());
		oOptionGroup.save(ContextHelper.getLoginUser());

		XmlObject[] oArray = o.getChild("XWCMFILTEROPTIONS");
		importOptions(oArray, oOptionGroup);
		return oOptionGroup;
	}

	private void importOptions(XmlObject[] oArray, FilterOptionGroup oOptionGroup)
			throws WCMException
	{
		for (int i = 0; i < oArray.length; i++)
		{
			importOption(oArray[i], oOptionGroup);
		}
	}

	private FilterOption importOption(XmlObject o,
			FilterOptionGroup oOptionGroup) throws WCMException
	{
		FilterOption oOption = (FilterOption) o.getCurrentObj();
		oOption.setGroupId(oOptionGroup.getId());

		// 处理pic
		String[] renameProps =new String[] { "FIRSTPIC",
						"SECONDPIC",
						"THIRDPIC" };
		for (int i = 0; i < renameProps.length; i++)
		{
			String propName = renameProps[i];
			String file = oOption.getPropertyAsString(propName);
			if (CMyString.isEmpty(file))  continue;
			
			if (!isInsideImportDir(m_sImportFile + file))
			{
				logger.error(CMyString.format("导入筛选器图片时图片路径无效[{0}]", new String[] { m_sImportFile+file }));
				continue;
			}
			
			if (!CMyFile.fileExists(m_sImportFile + file))
			{
				logger.error(CMyString.format("导入筛选器图片时图片不存在[{0}]", new String[] { m_sImportFile+file }));
				continue;
			}
			FilesMan man = FilesMan.getFilesMan();
			String newPathName = man.getNextFilePathName("P0", CMyFile
					.extractFileExt(file));
			try
			{
				CMyFile.copyFile(m_sImportFile + file, newPathName);
			} catch (CMyException e)
			{
				throw new WCMException("复制文件失败", e);
			}
			oOption.setPropertyWithString(propName,CMyFile.extractFileName(newPathName));
		}

		// The old id is read from the converter before saving, then paired with the key assigned
		// on save; getNewOptionIds later looks up exactly this pair.
		Integer iOptionId = (Integer) m_converter.getObjIdMapping().get(oOption);

		oOption.save(ContextHelper.getLoginUser());
		
		m_mOptionIdMapping.put(iOptionId,oOption.getKey());
		
		return oOption;
	}	
	
	/**
	 * Compares canonical paths so that '..' segments and links are resolved first. The base gets a
	 * trailing separator so that a sibling such as /up/pkgX does not match /up/pkg, and any
	 * IOException counts as outside.
	 */
	private boolean isInsideImportDir(String sPath)
	{
		try
		{
			String sBase = new File(m_sImportFile).getCanonicalPath();
			String sTarget = new File(sPath).getCanonicalPath();
			return sTarget.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator);
		} catch (IOException e)
		{
			return false;
		}
	}
	

}
