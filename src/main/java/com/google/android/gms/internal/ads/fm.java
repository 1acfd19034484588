/*
 * Sorts ul rectangles with a raw Comparator, comparing two edge coordinates and then the enclosed
 * area.
 */
package com.google.android.gms.internal.ads;

import java.util.Comparator;

/* Orders by d() ascending, then b() ascending, then by larger (a() - d()) * (c() - b()) first. */
public final class fm implements Comparator {
    public fm(gm sortOptions) {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Both arguments are cast to ul, so a list holding any other type throws
        // ClassCastException.
        ul b1 = (ul) obj;
        ul b2 = (ul) obj2;
        int ret = 0;
        if (b1.d() < b2.d()) {
            return -1;
        }
        if (b1.d() > b2.d()) {
            return 1;
        }
        if (b1.b() < b2.b()) {
            return -1;
        }
        if (b1.b() > b2.b()) {
            return 1;
        }
        float h1 = b1.a() - b1.d();
        float w1 = b1.c() - b1.b();
        float h2 = b2.a() - b2.d();
        float w2 = b2.c() - b2.b();
        // For example, d=1, a=4, b=2, c=5 gives 3*3=9, which sorts before an area of 6.
        float area1 = h1 * w1;
        float area2 = h2 * w2;
        if (area1 > area2) {
            return -1;
        }
        if (area1 < area2) {
            return 1;
        }
        // Reached when both areas are equal or either is NaN.
        return ret;
    }
}
