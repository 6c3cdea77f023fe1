/*
 * Maps an enabled or disabled tag state to its stored integer.
 */
package com.calbedor.gov.sysmgmt.systemmgmt.enums;

public enum TagBeanStatus {
	ENABLED(1),DISABLED(0);
	
	public int value;
	TagBeanStatus(int value){
		this.value = value;
	}
	
}
