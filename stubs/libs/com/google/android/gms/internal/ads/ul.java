// Stand-in for an internal class of Google Mobile Ads (com.google.android.gms.internal.ads), not the real library.
// Here it is the rectangle that fm compares: a() bottom, b() left, c() right, d() top.
// Abstract so that a test can implement it.
package com.google.android.gms.internal.ads;

public abstract class ul {
    /** Bottom edge. */
    public abstract float a();

    /** Left edge. */
    public abstract float b();

    /** Right edge. */
    public abstract float c();

    /** Top edge. */
    public abstract float d();
}
