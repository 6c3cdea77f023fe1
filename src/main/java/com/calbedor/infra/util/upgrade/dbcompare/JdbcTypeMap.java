/*
 * Builds once, by reflection over java.sql.Types, a map from each constant's value as a string to
 * the constant's name. For example, get(Types.VARCHAR) returns "VARCHAR", and an unmapped code
 * returns null.
 */
package com.calbedor.infra.util.upgrade.dbcompare;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * JDBC 类型映射工具
 *
 */
public class JdbcTypeMap {
	private static final Map TYPES;
	
	static{
		TYPES = new HashMap(36);
		try{
			Field[] fields = Types.class.getDeclaredFields();
			int len = fields.length;
			Field field = null;
			for(int i = 0; i < len; i++){
				field = fields[i];
				TYPES.put(String.valueOf(field.get(null)), field.getName());
			}
		}catch(Exception e){
			//ignore
		}
	}

	public static String get(int jdbcType){
		return (String) TYPES.get(String.valueOf(jdbcType));
	}
}
