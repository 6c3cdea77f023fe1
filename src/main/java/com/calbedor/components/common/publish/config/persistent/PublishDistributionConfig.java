package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

/**
 * Holds how published targets are spread over folders.
 */
public class PublishDistributionConfig implements IConfigElement
{
	//每个文件夹下的目录数目
	private int maxTargetsEachFolder;
	
	//目录类型
	private ArrayList targetTypes = new ArrayList();
	
	public PublishDistributionConfig()
	{
		
	}

	/**
	 * @return the maxTargetsEachFolder
	 */
	public int getMaxTargetsEachFolder()
	{
		// 0 is taken as unset, so a configured or default 0 reads back as 3; a limit of 0 can
		// never be expressed, while negatives pass through unchanged.
		if(maxTargetsEachFolder == 0)
		{
			return 3;
		}
		
		return maxTargetsEachFolder;
	}

	/**
	 * @param maxTargetsEachFolder the maxTargetsEachFolder to set
	 */
	public void setMaxTargetsEachFolder(int maxTargetsEachFolder)
	{
		this.maxTargetsEachFolder = maxTargetsEachFolder;
	}

	/**
	 * @return the targetTypes
	 */
	public ArrayList getTargetTypes()
	{
		return targetTypes;
	}

	/**
	 * @param targetTypes the targetTypes to set
	 */
	public void setTargetTypes(ArrayList targetTypes)
	{
		// Stores the given list itself, so later changes by the caller show through, and null is
		// kept as null.
		this.targetTypes = targetTypes;
	}

	/**
	 * Ignored, and getName always returns null.
	 */
	public void setName(String p_name)
	{
	}

	public String getName()
	{
		return null;
	}

}
