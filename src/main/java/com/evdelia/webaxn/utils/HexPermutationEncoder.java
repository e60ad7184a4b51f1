/*
 * Turns each long into a 16-character string that uses every hex digit once, by reading the long
 * as a rank in the factorial number system. encode concatenates these strings, 16 characters per
 * element.
 */
package com.evdelia.webaxn.utils;

import java.util.ArrayList;
import java.util.List;

public class HexPermutationEncoder {

    private static final long SIXTEEN_FACTORIAL = factorial(16);

    private static long factorial(int n) {
        long value = 1;
        if (n > 1) {
            for (int i = 2; i <= n; i++) {
                value *= i;
            }
        }

        return value;
    }

    /**
     * v must lie in [0, 16!). Each step divides by the remaining factorial to pick an unused
     * digit, so 0 gives 0123456789abcdef and 1 gives 0123456789abcdfe.
     */
    private static String encodeHex(long v) {
        long f = SIXTEEN_FACTORIAL;
        String s = "";
        List<String> symbols = hexDigits();
        int index;
        for (int i = 0; i < 16; i++) {
            f /= (16 - i);
            index = (int) (v / f);
            s += symbols.get(index);
            symbols.remove(index);
            v %= f;
        }

        return s;
    }

    public static String encode(long[] vector) {
        String permutation = "";
        for (int d = 0; d < vector.length; d++) {
            permutation += encodeHex(vector[d]);
        }

        return permutation;
    }

    private static List<String> hexDigits() {
        List<String> digits = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            digits.add(Character.toString((char) ('0' + i)));
        }

        for (int i = 10; i < 16; i++) {
            digits.add(Character.toString((char) ('a' + i - 10)));
        }

        return digits;
    }
}
