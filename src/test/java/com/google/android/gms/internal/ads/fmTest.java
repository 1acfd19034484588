/*
 * Checks that sorting with fm(null) as the comparator puts four rectangles into one expected
 * order.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class fmTest {

    /**
     * Builds a stub from edges: a gives bottom, b left, c right, d top; toString prints
     * top,left,bottom,right for readable failures.
     */
    static ul rect(final float top, final float left, final float bottom, final float right) {
        return new ul() {
            public float a() { return bottom; }
            public float b() { return left; }
            public float c() { return right; }
            public float d() { return top; }
            public String toString() { return top + "," + left + "," + bottom + "," + right; }
        };
    }

    @Test
    public void ordersByTopThenLeftThenLargerAreaFirst() {
        ul lowerLeft = rect(20, 0, 30, 10);
        ul upperRight = rect(10, 50, 20, 60);
        ul upperLeftSmall = rect(10, 5, 12, 7);
        ul upperLeftLarge = rect(10, 5, 40, 45);
        List<ul> rects = new ArrayList<>(Arrays.asList(lowerLeft, upperRight, upperLeftSmall, upperLeftLarge));

        rects.sort(new fm(null));

        // Both top-10, left-5 rectangles come first, the 30 by 40 one before the 2 by 2 one; then
        // top 10 left 50, then top 20.
        assertEquals(Arrays.asList(upperLeftLarge, upperLeftSmall, upperRight, lowerLeft), rects);
    }
}
