/*
 * Keeps a static map from database type name to TypeInfo, filled from a text resource per database
 * kind. Column.toString reads it to decide how many size parameters a type prints. Each load adds
 * to the same map, so earlier entries stay unless a later file names the same type.
 */
package com.calbedor.infra.util.upgrade.dbcompare;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库字段数据类型定义
 * 
 *
 */
public class TypeInfoMap {

	private final static Map TYPEINFOS = new HashMap(40);

	private final static String TYPE_CONF = "/typeinfo";

	/**
	 * 依据数据库类型装载字段数据类型定义文件
	 */
	public static void load(String dbtype){
		InputStream ins = null;
		InputStreamReader insr = null;
		BufferedReader reader = null;
		Class clazz = TypeInfoMap.class;
		try {
			String fn = TYPE_CONF + "." + dbtype;
			// Tries the absolute name first, then the name without the slash, which Class resolves
			// against this class's package.
			ins = clazz.getResourceAsStream(fn);
			if (ins == null) {
				ins = clazz.getResourceAsStream(fn.substring(1));
			}
            // If neither resource exists, ins is null and this constructor throws. The catch
            // prints the failure, and nothing is loaded.
            insr = new InputStreamReader(ins);
			reader = new BufferedReader(insr);
			String line = reader.readLine();
			String[] parts;
			TypeInfo typeInfo;
			while (line != null) {
	            // Skips blank lines and lines whose first character is '#'; a '#' after leading
	            // spaces is not skipped.
	            if(line.trim().length() == 0 || line.charAt(0) == '#'){
	            	line = reader.readLine();
	            	continue;
	            }
				// Each line is "name,count", e.g. "numeric,2" maps numeric to two create
				// parameters. A malformed line ends loading, and the entries read before it are
				// kept.
				parts = line.trim().split(",");
				typeInfo = new TypeInfo();
				typeInfo.setTypeName(parts[0]);
				typeInfo.setCrtParamsCount(Integer.parseInt(parts[1]));
				TYPEINFOS.put(parts[0], typeInfo);
				line = reader.readLine();
			}
		} catch (Exception ex) {
			System.out.println("load type info failed.");
			ex.printStackTrace(System.out);
		} finally{
			if(reader != null){
				try {
					reader.close();
				} catch (Exception e) {
					//ignore
				}
			}
			if(insr != null){
				try {
					insr.close();
				} catch (Exception e) {
					//ignore
				}
			}
			if(ins != null){
				try {
					ins.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	public static void put(String typeName, TypeInfo typeInfo) {
		TYPEINFOS.put(typeName, typeInfo);
	}

	public static TypeInfo get(String typeName) {
		return (TypeInfo) TYPEINFOS.get(typeName);
	}

	public static String display(){
		return TYPEINFOS.toString();
	}
}
