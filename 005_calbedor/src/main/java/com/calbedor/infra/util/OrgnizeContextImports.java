/*
 * Calls TRSImportsOrgnize.main with two fixed directory arguments: a classes folder and the
 * context root that contains it.
 */
package com.calbedor.infra.util;

public class OrgnizeContextImports
{
	public static void main(String[] args)
	{
		TRSImportsOrgnize.main(new String[]{"D:/MyWorkspace/TRSWCM52SRC/context/WEB-INF/classes/",
											"D:/MyWorkspace/TRSWCM52SRC/context/"});
	}
}
