/*
 * Holds the distribution settings: a per-folder target limit and a raw list of target types. A
 * stored 0 is read back as 3.
 */
package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

public class PublishDistributionConfig implements IConfigElement {

	/**
	 * A stored 0, which is the field's initial value, is treated as unset and read as 3. Any other
	 * value, negative ones included, is returned as it is.
	 */
	public int getMaxTargetsEachFolder() {
		if(maxTargetsEachFolder==0){
			return 3;
		}else{
			return maxTargetsEachFolder;
		}
		
	}
	public void setMaxTargetsEachFolder(int maxTargetsExcheFolder) {
		this.maxTargetsEachFolder = maxTargetsExcheFolder;
	}
	public ArrayList getTargetTypes() {
		return targetTypes;
	}
	public void setTargetTypes(ArrayList targetTypes) {
		this.targetTypes = targetTypes;
	}
	private int maxTargetsEachFolder;
	
	/**
	 * Starts as an empty raw list. setTargetTypes replaces the reference, so null can be stored.
	 */
	private ArrayList targetTypes=new ArrayList();
	@Override
	public void setName(String _sName) {
		
	}
	@Override
	public String getName() {
		return null;
	}

}
