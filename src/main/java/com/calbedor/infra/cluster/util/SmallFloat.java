package com.calbedor.infra.cluster.util;

/**
 * Class to produce a (de)Normalized float smaller than a <code>byte</code>.
 * In general byteToFloat( floatToByte(value) ) will give value of similar
 * maginitude and direction.
 *
 * @see Float
 * @see Byte
 */
public final class SmallFloat {

  public static void main(String[] args) {
  }
  /**
   * Converts a 32 bit float to an 8 bit float.
   * <br>Values less than zero are all mapped to zero.
   * <br>Values are truncated (rounded down) to the nearest 8 bit value.
   * <br>Values between zero and the smallest representable value
   * are rounded up.
   *
   * @param f the 32 bit float to be converted to an 8 bit float (byte)
   * @param numMantissaBits the number of mantissa bits to use in the byte,
   * with the remainder to be used in the exponent
   * @param zeroExp the zero-point in the range of exponent values
   * @return the 8 bit float representation
   */
  public static byte floatToByte(float f, int numMantissaBits, int zeroExp) {
    // Adjustment from a float zero exponent to our zero exponent,
    // shifted over to our exponent position.
    int fzero = zeroExp<<numMantissaBits;
    // The shift keeps the sign, the 8 exponent bits and the top numMantissaBits mantissa bits; for
    // example 3 mantissa bits and zeroExp 15 give fzero 120.
    int bits = Float.floatToRawIntBits(f);
    int smallfloat = bits >> (23-numMantissaBits);

    // Negative input has its sign bit set, so it is below fzero and maps to 0.
    if (smallfloat < fzero) {
      return (bits<=0) ?
        (byte)0   // negative numbers and zero both map to 0 byte
        :
        (byte)1;  // underflow is mapped to smallest non-zero number.
      
    } else if (smallfloat >= fzero + 0x100) {
      return -1;  // overflow maps to largest number
    } else {
      return (byte)(smallfloat - fzero);
    }
  }

  /**
   * Converts an 8 bit float to a 32 bit float.
 * @param b the 8 bit float
 * @param numMantissaBits the number of mantissa bits to use in the byte,
 * with the remainder to be used in the exponent
 * @param zeroExp the zero-point in the range of exponent values
   */
  public static float byteToFloat(byte b, int numMantissaBits, int zeroExp) {
    if (b == 0) return 0.0f;
    // Masking with 0xff keeps a byte such as -1 from sign-extending before the shift.
    int bits = (b&0xff) << (23-numMantissaBits);
    bits += zeroExp << 23;
    return Float.intBitsToFloat(bits);
  }

}
