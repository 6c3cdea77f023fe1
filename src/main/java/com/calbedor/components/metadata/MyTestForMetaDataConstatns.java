/*
 * Prints the id of each DATA_TYPES entry by index, each followed by a comma.
 */
package com.calbedor.components.metadata;

public class MyTestForMetaDataConstatns {

	public static void main(String[] args) {
		int nCount = MetaDataConstants.DATA_TYPES.getDataTypesCount();
		for(int i=0;i<nCount;i++) {
			System.out.print(MetaDataConstants.DATA_TYPES.getDataTypeAt(i).getDataType());
			System.out.print(",");
		}
	}
}
