/*
 * Package-private helpers: a null test, the larger of two ints, and a builder for a run of spaces.
 */
package com.calbedor.database.util;

final class Utils{

  static boolean notNull(String str){ return str != null;}

  static int max(int l,int r){ if(l < r) return r;else return l;}

  /**
   * Returns len spaces; zero or negative gives "".
   */
  static String rpad(int len){
    // Clamping with max avoids the exception StringBuffer throws for a negative capacity.
    StringBuffer sb = new StringBuffer(max(len, 0));
    while(len-- > 0) sb.append(' ');

    return sb.toString();
  }
}
