/*
 * Prints String.hashCode() of several lowercase method names, the same kind of int key that
 * ServiceConfig derives from a method name.
 */
package com.calbedor.webframework.config;

public class HashCodeUtil {

	public static void main(String[] args) {
		System.out.println("query".hashCode());
		System.out.println("delete".hashCode());
		System.out.println("save".hashCode());
		System.out.println("findbyds".hashCode());
		System.out.println("findbyid".hashCode());
		System.out.println("all".hashCode());
	}

}
