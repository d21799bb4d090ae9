/*
 * Runs on its own to round-trip random 1349-byte buffers through Base64 encode and decode until
 * one comes back different. It prints a running count every 100000 tries, then prints each byte of
 * the failing input.
 */
package com.braveno.airships;

import java.util.Objects;
import java.util.Random;

import org.newdawn.slick.tiled.Base64;

public class CardassianFuzzyLop {
    public static void main(String[] args) {
        // The fixed seed produces the same sequence of buffers every run, so any failing input is
        // repeatable.
        Random r = new Random(12345);
        int arraySize = 1349;
        byte[] data = new byte[arraySize];
        byte[] d2;
        
        int n = 0;
        // Repeat random round trips until encoding then decoding no longer reproduces the input
        do {
            // The count is printed after the increment, so the printed values are 1, 100001,
            // 200001 and so on.
            if (n++ % 100000 == 0) { System.out.println(n); }
            r.nextBytes(data);
            d2 = Base64.decode(Base64.encodeBytes(data));
        } while (Objects.deepEquals(data, d2));
        for (byte x : data) {
            System.out.println(x);
        }
    }
}
