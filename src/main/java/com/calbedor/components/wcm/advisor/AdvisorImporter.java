/*
 * Imports advisors from a zip archive. The archive is unpacked into a directory beside it, each
 * listed XML file is converted to advisor objects, and each advisor is saved with its steps, then
 * their option groups, then their options. Each child gets its parent's id only after that parent
 * is saved. Pictures named in advisors and options are copied from the unpack directory to new
 * FilesMan file names. Old option ids from the XML are mapped to the new keys as options are
 * saved, and afterAdvisorSave then rewrites the comma-separated option references through that
 * map, which lasts for the importer's lifetime.
 */
package com.calbedor.components.wcm.advisor;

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

/**
 * 顾问的导入工具类 
 * <p> 输入ZIP文件完全路径，读出的Advisor对象保存到数据库
 */
public class AdvisorImporter {
	private static Logger logger = Logger.getLogger(AdvisorImporter.class);
	/**
	 * Unpack directory, ending in a separator; picture names from the XML are appended to it, and
	 * it is removed at the end of importFromZip.
	 */
	private String m_sImportFile;

	private Channel m_oCurrChannel;
	private boolean m_bToCurrChnl = false; // 是否是导入到当前栏目
	private AdvisorXmlToObjConverter m_converter = null;
	/**
	 * Maps an option id read from the XML (Integer) to the key the option got on save;
	 * importOption fills it and getNewOptionIds reads it.
	 */
	private Map m_mOptionIdMapping = new HashMap();
	private AdvisorMgr m_oAdvisorMgr = null;

	/**
	 * The given channel becomes the target whenever setImportToCurrChnl(true) has been called.
	 */
	public AdvisorImporter(int channelId, Channel imported) throws WCMException {
		m_oCurrChannel = imported;
		m_converter = new AdvisorXmlToObjConverter(channelId, imported);
		m_oAdvisorMgr = (AdvisorMgr) DreamFactory
				.createObjectById("AdvisorMgr");
	}

	/**
	 * 设置是否是导入到当前栏目
	 * 
	 * @param bToCurrChnl
	 */
	public void setImportToCurrChnl(boolean bToCurrChnl) {
		m_bToCurrChnl = bToCurrChnl;
	}

	public void importFromZip(String sZipFile) throws WCMException {
		// A path that is not an existing file is treated as a managed name: its directory comes
		// from FilesMan.mapFilePath and its file name is kept.
		if (!CMyFile.fileExists(sZipFile)) {
			FilesMan filesMan = FilesMan.getFilesMan();
			String sFilePath = filesMan.mapFilePath(sZipFile, 0);
			sZipFile = sFilePath + CMyFile.extractFileName(sZipFile);
		}

		String sFilePath = CMyFile.extractFilePath(sZipFile);
		// The unpack directory sits beside the zip and is named after it by
		// CMyFile.extractMainFileName.
		String unZipName = sFilePath + CMyFile.extractMainFileName(sZipFile)
				+ File.separator;
		m_sImportFile = unZipName;

		CMyUnZipFile unZipFile = new CMyUnZipFile(sZipFile, unZipName);
		try {
			unZipFile.addFileExtFilters("xml");
			unZipFile.doUnZipAnd();
			// The zip is deleted only after a successful unpack; on failure it stays and the error
			// is wrapped with code 200.
			CMyFile.deleteFile(sZipFile);
		} catch (CMyException e) {
			throw new WCMException(200,
					"Zip文件解压失败!", e);
		}
		List fileLst = unZipFile.getFilteredFiles();
		int s = fileLst.size();
		for (int i = 0; i < s; i++) {
			String sXmlFile = (String) fileLst.get(i);
			XmlObject[] arrAdvisors = m_converter.convertXml(sXmlFile, null,
					null);
			importAdvisors(arrAdvisors, m_oCurrChannel);
		}
		// Reached only if every XML file imports; an exception earlier leaves the unpack directory
		// in place.
		CMyFile.deleteDir(m_sImportFile);
	}

	private void importAdvisors(XmlObject[] objects, Channel currChnl)
			throws WCMException {
		for (int i = 0; i < objects.length; i++) {
			importAdvisor(objects[i], currChnl);
		}
	}

	private Advisor importAdvisor(XmlObject advisorObject, Channel currChnl)
			throws WCMException {
		Advisor advisor = (Advisor) advisorObject.getCurrentObj();
		if (m_bToCurrChnl) {
			advisor.setChannelId(currChnl.getId());
		}

		// 获取顾问形象图片
		String originalAppendixName = advisor.getAppendixFileName();
		// Only the new file name, without its directory, is stored on the advisor.
		if (!CMyString.isEmpty(originalAppendixName)) {
			FilesMan filesMan = FilesMan.getFilesMan();
			String newAppendixPathName = filesMan
					.getNextFilePathName(
							"P0",
							CMyFile.extractFileExt(originalAppendixName));
			copyPic(originalAppendixName, newAppendixPathName);
			advisor.setAppendixFileName(CMyFile
					.extractFileName(newAppendixPathName));
		}

		// Saving first gives the advisor the id that importStep writes into each step.
		advisor.save(ContextHelper.getLoginUser());
		// 导入步骤
		XmlObject[] stepObjects = advisorObject.getChild("XWCMSTEPS");
		importSteps(stepObjects, advisor);
		// 导入Step,OptionGroup,Option之后，重置选项ID
		afterAdvisorSave(advisor);
		return advisor;
	}

	/**
	 * 在顾问及其子元素全部保存之后，调用此方法统一替换Option关联的选项Id
	 * 
	 * @param advisor
	 * @throws WCMException
	 */
	private void afterAdvisorSave(Advisor advisor) throws WCMException {
		// Steps and groups are read back from the database, not from the XML, and null entries are
		// skipped.
		Steps steps = m_oAdvisorMgr.queryStepsByAdvisor(advisor, null);
		for (int i = 0, size = steps.size(); i < size; i++) {
			Step step = (Step) steps.getAt(i);
			if (step != null) {
				OptionGroups groups = m_oAdvisorMgr.queryOptionGroupsByStep(
						step, null);
				for (int j = 0, t = groups.size(); j < t; j++) {
					OptionGroup optionGroup = (OptionGroup) groups.getAt(j);
					if (optionGroup != null) {
						String originalLastOptions = optionGroup
								.getLastOptions();
						// Only groups with a non-empty last-options list are rewritten and saved
						// again.
						if (!CMyString.isEmpty(originalLastOptions)) {
							optionGroup
									.setLastOptions(getNewOptionIds(originalLastOptions));
							optionGroup.save(ContextHelper.getLoginUser());
						}
					}
				}
			}
		}
		Options options = m_oAdvisorMgr.queryOptionsByAdvisor(advisor, null);
		for (int i = 0, size = options.size(); i < size; i++) {
			Option option = (Option) options.getAt(i);
			if (option == null) {
				continue;
			}
			// The option is saved at most once, even when both lists change.
			boolean changed = false; // 标志位

			String originalLastOptions = option.getLastOptions();
			if (!CMyString.isEmpty(originalLastOptions)) {
				option.setLastOptions(getNewOptionIds(originalLastOptions));
				changed = true;
			}
			String originalNotAllowedSeleOptions = option
					.getNotAllowedSelectOptions();
			if (!CMyString.isEmpty(originalNotAllowedSeleOptions)) {
				option.setNotAllowedSelectOptions(getNewOptionIds(originalNotAllowedSeleOptions));
				changed = true;
			}
			if (changed) {
				option.save(ContextHelper.getLoginUser());
			}
		}

	}

	/**
	 * Example: "3,7,9" with the map {3→41, 9→45} becomes "41,45", because unmapped 7 is dropped.
	 * If no id maps, the result is "", and the trailing comma is cut off.
	 */
	private String getNewOptionIds(String originalOptionIds) {
		if (CMyString.isEmpty(originalOptionIds)) {
			return "";
		}
		int[] optionIds = CMyString.splitToInt(originalOptionIds, ",");
		StringBuffer newOptionIds = new StringBuffer();
		for (int j = 0; j < optionIds.length; j++) {
			Integer newOptionId = (Integer) m_mOptionIdMapping
					.get(new Integer(optionIds[j]));
			if (newOptionId != null) {
				newOptionIds.append(newOptionId.intValue()).append(",");
			}
		}
		if (newOptionIds.length() > 0) {
			newOptionIds.setLength(newOptionIds.length() - 1);
		}
		return newOptionIds.toString();
	}

	private void importSteps(XmlObject[] objects, Advisor advisor)
			throws WCMException {
		for (int i = 0; i < objects.length; i++) {
			importStep(objects[i], advisor);
		}
	}

	private Step importStep(XmlObject stepObj, Advisor advisor)
			throws WCMException {
		Step step = (Step) stepObj.getCurrentObj();
		step.setAdvisorId(advisor.getId());
		step.save(ContextHelper.getLoginUser());
		XmlObject[] optionGroupObjects = stepObj.getChild("XWCMOPTIONGROUPS");
		importOptionGroups(optionGroupObjects, step);
		return step;
	}

	private void importOptionGroups(XmlObject[] objects, Step step)
			throws WCMException {
		for (int i = 0; i < objects.length; i++) {
			importOptionGroup(objects[i], step);
		}
	}

	private OptionGroup importOptionGroup(XmlObject logObj, Step step)
			throws WCMException {
		OptionGroup pGroup = (OptionGroup) logObj.getCurrentObj();
		pGroup.setStepId(step.getId());
		pGroup.save(ContextHelper.getLoginUser());
		XmlObject[] optionObjects = logObj.getChild("XWCMOPTIONS");
		importOptions(optionObjects, pGroup);
		return pGroup;
	}

	private void importOptions(XmlObject[] objects, OptionGroup group)
			throws WCMException {
		for (int i = 0; i < objects.length; i++) {
			importOption(objects[i], group);
		}
	}

	private Option importOption(XmlObject pOptionObj, OptionGroup group)
			throws WCMException {
		Option option = (Option) pOptionObj.getCurrentObj();
		option.setGroupId(group.getId());

		// 获取里面的字段
		String[] picProps = new String[] { "PICTRUE" };
		for (int i = 0; i < picProps.length; i++) {
			String imgFileName = option.getPropertyAsString(picProps[i]);
			if (!CMyString.isEmpty(imgFileName)) { // 如果不为空，那么是图片
				// When the picture is missing it is logged, and the property keeps its original
				// name.
				if (!CMyFile.fileExists(m_sImportFile + imgFileName)) {
					logger.error(CMyString.format("导入顾问图片时图片不存在[{0}]",new String[]{m_sImportFile + imgFileName}));
				}
				else{
					FilesMan filesMan = FilesMan.getFilesMan();
					String newPicPathName = filesMan.getNextFilePathName("P0",
							CMyFile.extractFileExt(imgFileName));
					copyPic(imgFileName, newPicPathName);
					option.setPropertyWithString(picProps[i], CMyFile
							.extractFileName(newPicPathName));
				}
			}
		}
		// The converter's map is keyed by the option object itself and is read before the save.
		Integer oldOptionId = (Integer) m_converter.getObjIdMapping().get(
				option);
		option.save(ContextHelper.getLoginUser());
		// Records old id → new key so later references in the same import can be rewritten.
		m_mOptionIdMapping.put(oldOptionId, option.getKey());
		return option;
	}

	private void copyPic(String oldPicPathName, String newPicPathName)
			throws WCMException {
		String sSrcFile = m_sImportFile + oldPicPathName;
		// A name such as "../a.jpg" that resolves outside the unpack directory fails the whole
		// import.
		if (!isInImportDir(sSrcFile)) {
			throw new WCMException("复制文件失败[" + oldPicPathName + "]");
		}
		try {
			CMyFile.copyFile(sSrcFile, newPicPathName);
		} catch (CMyException e) {
			throw new WCMException("复制文件失败", e);
		}
	}

	private boolean isInImportDir(String sFile) {
		try {
			// The added separator keeps a sibling such as /tmp/ST10 from passing for the base
			// /tmp/ST1.
			String sBase = new File(m_sImportFile).getCanonicalPath()
					+ File.separator;
			return new File(sFile).getCanonicalPath().startsWith(sBase);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the directory.
			return false;
		}
	}

}
