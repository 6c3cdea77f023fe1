/*
 * Declares an empty public class with no fields or methods.
 */
package com.calbedor.tools;

public class WCMAntBuilder {
}
