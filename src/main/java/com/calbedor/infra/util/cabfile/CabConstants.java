/*
 * Shared constants for the cabinet classes: header flags, file attribute bits that CabEntry tests,
 * and compression codes. CFFolder masks to four bits, and CFData switches on the result.
 */
package com.calbedor.infra.util.cabfile;

public interface CabConstants
{
  public static final int cfhdrPREV_CABINET = 1;
  public static final int cfhdrNEXT_CABINET = 2;
  public static final int cfhdrRESERVE_PRESENT = 4;
  public static final int _A_RDONLY = 1;
  public static final int _A_HIDDEN = 2;
  public static final int _A_SYSTEM = 4;
  public static final int _A_ARCH = 32;
  public static final int _A_EXEC = 64;
  public static final int _A_NAME_IS_UTF = 128;
  public static final int tcompMASK_TYPE = 15;
  public static final int tcompTYPE_NONE = 0;
  public static final int tcompTYPE_MSZIP = 1;
  public static final int tcompTYPE_QUANTUM = 2;
  public static final int tcompTYPE_LZX = 3;
  /**
   * Codes 2, 3 and 15, and any unlisted value, make CFData throw UnsupportedOperationException.
   */
  public static final int tcompBAD = 15;
}
