/*
 * Each long picks one permutation of 0 to f in lexicographic order, 16 digits per value: 0 is
 * ascending, 16!-1 descending, and 1 swaps the last two.
 */
package com.evdelia.webaxn.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexPermutationEncoderTest {

    @Test
    public void eachValueIsAPermutationOfTheSixteenHexDigits() {
        long last = 20922789887999L; // 16! - 1, the last permutation
        assertEquals("0123456789abcdef" + "fedcba9876543210" + "0123456789abcdfe",
                HexPermutationEncoder.encode(new long[] { 0, last, 1 }));
    }
}
