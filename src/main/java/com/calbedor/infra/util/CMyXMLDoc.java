/*
 * Declares an empty public class with no fields or methods.
 */
package com.calbedor.infra.util;

public class CMyXMLDoc
{
}
