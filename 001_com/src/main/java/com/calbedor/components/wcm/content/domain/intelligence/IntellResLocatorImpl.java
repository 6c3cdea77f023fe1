/*
 * Maps site kinds and styles to folders under a template root, using an optional config.txt there
 * whose "trueName=displayName" lines give display names. loadConfig parses that file into two
 * maps, true-to-display and display-to-true. Lookups use the second map to turn a display name
 * back into a folder name and fall back to the given name when no mapping exists. Folder listings
 * come from getFilePathNames, and each path built from caller input passes checkInsideSrcPath
 * before it is used.
 */
package com.calbedor.components.wcm.content.domain.intelligence;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class IntellResLocatorImpl implements IIntellResLocator
{
	public String[] findSiteKinds(String _sSrcPath) throws WCMException
	{
		// loadConfig returns empty maps when config.txt is absent.
		HashMap[] configs = loadConfig(_sSrcPath);
		String[] fileNames = getFilePathNames(_sSrcPath);
		String[] retVal = new String[fileNames.length];
		String sKey;
		String sValue;
		for (int i = 0; i < retVal.length; i++)
		{
			sKey = fileNames[i];
			// A folder without a config entry is shown under its own name: folder "gov" with line
			// "gov=Government" shows "Government", and without that line shows "gov".
			sValue = (String) configs[0].get(sKey);
			retVal[i] = (sValue == null) ? fileNames[i] : sValue;
		}
		return retVal;
	}

	private String[] getFilePathNames(String _sSrcPath) throws WCMException
	{
		FileStore srcPath = new FileService(_sSrcPath);
		if (!srcPath.exists())
		{
			throw new WCMException(I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label1", "指定的目录[")
					+ _sSrcPath + I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label2", "]不存在！"));
		}

		FileStore[] pFilePaths = srcPath.listFiles(new FilePathFilter());
		String[] pSiteKinds = new String[pFilePaths.length];
		int targetIndex = 0;
		for (int i = 0; i < pSiteKinds.length; i++)
		{
			// The filter keeps directories only, and these names are skipped case-insensitively,
			// so a WEB-INF folder is never offered as a kind.
			if ("web-inf".equalsIgnoreCase(pFilePaths[i].getName())
					|| "config.txt".equalsIgnoreCase(pFilePaths[i].getName())
					|| "echo.jsp".equalsIgnoreCase(pFilePaths[i].getName()))
			{
				continue;
			}
			
			pSiteKinds[targetIndex] = pFilePaths[i].getName();
			targetIndex++;
		}

		// drop the unused slots left by skipped entries
		return Arrays.copyOf(pSiteKinds, targetIndex);
	}

	private HashMap[] loadConfig(String _sSrcPath) throws WCMException
	{
		// A separator is added when _sSrcPath does not already end with one.
		String sContentFile = _sSrcPath.endsWith(File.separator) ? _sSrcPath
				+ "config.txt" : _sSrcPath + File.separatorChar + "config.txt";
		if (!CMyFile.fileExists(sContentFile))
			return new HashMap[] { new HashMap(), new HashMap() };

		try
		{
			String sContent = CMyFile.readFile(sContentFile);
			HashMap[] retVal = new HashMap[2];
			retVal[0] = new HashMap();
			retVal[1] = new HashMap();
			String[] lines = sContent.split("\n");

			String sTemp;
			int nIndex;
			String sTrueName;
			String sDisplayName;
			for (int i = 0; i < lines.length; i++)
			{
				sTemp = lines[i].trim();
				// Blank lines and lines starting with # are skipped, and trim also strips a
				// trailing carriage return left by Windows line ends.
				if (sTemp.equals("") || sTemp.startsWith("#"))
					continue;

				nIndex = sTemp.indexOf("=");
				if (nIndex == -1)
					continue;

				// Splits at the first '=', so "a=b=c" maps "a" to "b=c", and a repeated name keeps
				// its last value.
				sTrueName = sTemp.substring(0, nIndex).trim();
				sDisplayName = sTemp.substring(nIndex + 1).trim();
				retVal[0].put(sTrueName, sDisplayName);
				retVal[1].put(sDisplayName, sTrueName);
			}
			return retVal;
		}
		catch (Exception e)
		{
			throw new WCMException(I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label3", "读取文件[") + sContentFile+ I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label4", "]失败！"), e);
		}
	}

	public String[] findSiteStylesOfKind(String _sSrcPath, String _sKindName)
			throws WCMException
	{
		HashMap[] configs = loadConfig(_sSrcPath);
		// A display name is turned back into its folder name, and an unknown name is used as the
		// folder name itself.
		String sKindPath = (String) (configs[1].get(_sKindName));
		if (sKindPath == null)
		{
			sKindPath = _sKindName;
		}
		String[] fileNames = null;
		if (_sSrcPath.endsWith(File.separator))
			fileNames = getFilePathNames(checkInsideSrcPath(_sSrcPath,
					_sSrcPath + sKindPath));
		else
			fileNames = getFilePathNames(checkInsideSrcPath(_sSrcPath,
					_sSrcPath + File.separatorChar + sKindPath));
		String[] retVal = new String[fileNames.length];
		String sKey;
		String sValue;
		for (int i = 0; i < retVal.length; i++)
		{
			sKey = sKindPath + '.' + fileNames[i];
			sValue = (String) configs[0].get(sKey);
			// Keys are the kind folder, a dot and the style folder, and a mapped value is split on
			// dots with its second part shown, e.g. value "Gov.Blue" shows "Blue".
			retVal[i] = (sValue == null) ? fileNames[i] : sValue.split("\\.")[1];
		}

		return retVal;
	}

	public String getSiteKindPath(String _sSrcPath, String _sKindName)
			throws WCMException
	{
		HashMap[] configs = loadConfig(_sSrcPath);
		String sKindPath = (String) (configs[1].get(_sKindName));
		if (sKindPath == null)
		{
			sKindPath = _sKindName;
		}

		return checkInsideSrcPath(_sSrcPath, _sSrcPath + File.separatorChar
				+ sKindPath);
	}

	private String checkInsideSrcPath(String _sSrcPath, String _sPath)
			throws WCMException
	{
		try
		{
			String sBase = new File(_sSrcPath).getCanonicalPath();
			String sTarget = new File(_sPath).getCanonicalPath();
			// Appending the separator stops a sibling such as /root2 from passing as inside /root.
			String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase
					+ File.separator;
			// Returns the caller's path unchanged, not the canonical one, while a path outside the
			// root, or one that cannot be resolved, ends in the exception below.
			if (sTarget.equals(sBase) || sTarget.startsWith(sPrefix))
				return _sPath;
		}
		catch (IOException e)
		{
			// handled below
		}
		throw new WCMException(I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label1", "指定的目录[")
				+ _sPath + I18NMessage.get(IntellResLocatorImpl.class, "IntellResLocatorImpl.label2", "]不存在！"));
	}

	public String getSiteKindStylePath(String _sSrcPath, String _sKindName,
			String _sStyle) throws WCMException
	{
		HashMap[] configs = loadConfig(_sSrcPath);
		String sKindPath = (String) (configs[1].get(_sKindName));
		if (sKindPath == null)
		{
			sKindPath = _sKindName;
		}

		// The key is the resolved kind folder, a dot and the given style, and when it is found
		// only the second dot-separated part of the mapped value is used, e.g. "gov.blue" gives
		// "blue".
		String sStylePath = (String) (configs[1].get(sKindPath + '.' + _sStyle));
		if (sStylePath == null)
		{
			sStylePath = _sStyle;
		}
		else
		{
			sStylePath = sStylePath.split("\\.")[1];
		}

		String stylePath = "";
		if (_sSrcPath.endsWith(File.separator))
			stylePath = _sSrcPath + sKindPath + File.separatorChar + sStylePath;
		else
			stylePath = _sSrcPath + File.separatorChar + sKindPath
					+ File.separatorChar + sStylePath;
		return checkInsideSrcPath(_sSrcPath, stylePath);
	}
}
