/*
 * Integer fixed-point math with 12 fraction bits (4096 = 1.0): conversion, parsing, multiply and
 * divide through long, a Newton square root, and polynomial sine and arcsine from which cos, acos
 * and atan are built.
 */
package unnamed;

public final class FixedMath {
  // e^0 .. e^4 in 20.12 fixed point
  private static int[] SCALE_TABLE = new int[]{
    4096,
    11134,
    30266,
    82270,
    223636
  };

  public static final int toInt(int x) {
    return x >> 12;
  }

  public static final int fromInt(int x) {
    return x << 12;
  }

  public static final int parseFixed(String text) {
    int start = 0;
    if(text.charAt(0) == '-') {
      start = 1;
    }
    String fraction = "-1";
    int dot;
    if ((dot = text.indexOf('.')) >= 0) {
      for (fraction = text.substring(dot + 1, text.length());
           fraction.length() < 4;
           fraction = new StringBuffer().append(fraction)
             .append("0").toString())
        ;
      if(fraction.length() > 4) {
        fraction = fraction.substring(0, 4);
      }
    } else {
      dot = text.length();
    }
    int whole = 0;
    if (start != dot) {
      whole = Integer.parseInt(text.substring(start, dot));
    }
    // The fraction is padded or cut to four digits, then one is added and it is scaled by
    // 4096/10000: "0.09" gives 901 * 4096 / 10000 = 369. Without a dot the fraction stays "-1", so
    // this term is 0.
    int result = (whole << 12) + (Integer.parseInt(fraction) + 1 << 12) / 10000;
    if (start == 1) {
      result = -result;
    }
    return result;
  }

  public static final int mul(int x, int y) {
    return (int)((long)x * y >> 12);
  }

  public static final int div(int x, int y) {
    if(y == 0) {
      return 0;
    }
    // Shifting left by 24 and then right by 12 yields x * 4096 / y computed in long; y = 0 returns
    // 0.
    return (int)(((long)x << 24) / y >> 12);
  }

  public static final int add(int x, int y) {
    return x + y;
  }

  public static final int sub(int x, int y) {
    return x - y;
  }

  public static final int abs(int x) {
    if(x < 0) {
      return -x;
    }
    return x;
  }

  public static final int sqrtIter(int x, int iterations) {
    if(x < 0) {
      return 0;
    }
    if(x == 0) {
      return 0;
    }
    // Newton's method starting from (x + 1.0) / 2; sqrt runs 16 rounds.
    int guess = x + 0x00001000 >> 1;
    for(int k = 0; k < iterations; ++k) {
      guess = guess + div(x, guess) >> 1;
    }
    if(guess < 0) {
      return 0;
    }
    return guess;
  }

  public static final int sqrt(int x) {
    return sqrtIter(x, 16);
  }

  public static final int sin(int x) {
    int pos;
    if((pos = mul(x, div(737280, 12868)) % 1474560) < 0) {
      pos = 1474560 + pos;
    }
    int folded = pos;
    if(pos >= 368640 && pos < 1105920) {
      folded = 737280 - pos;
    } else if(pos >= 1105920 && pos < 1474560) {
      folded = -(1474560 - pos);
    }
    int step;
    // folded now lies within ±368640, and dividing by 90 maps that to ±4096; at step 4096 the
    // polynomial evaluates to exactly 4096, i.e. 1.0.
    int sq = mul(step = folded / 90, step);
    return mul(mul(mul(mul(-18, sq) + 326, sq) - 2646, sq) + 6434, step);
  }

  public static final int asin(int x) {
    if(abs(x) > 0x00001000) {
      return 0;
    }
    int neg = x < 0 ? 1 : 0;
    if(x < 0) {
      x = -x;
    }
    int poly  = mul(mul(mul(mul(35, x) - 146, x) + 347, x) - 877, x) + 6434;
    // For x = 0, sqrt(4096) is 4096 and poly is 6434, so the result is 0; |x| over 1.0 already
    // returned 0.
    int result = 6434 - mul(sqrt(0x00001000 - x), poly);
    if(neg != 0) {
      return -result;
    }
    return result;
  }

  public static final int cos(int x) {
    return sin(6434 - x);
  }

  public static final int acos(int x) {
    return 6434 - asin(x);
  }

  public static final int atan(int x) {
    return asin(div(x, sqrt(0x00001000 + mul(x, x))));
  }
}
