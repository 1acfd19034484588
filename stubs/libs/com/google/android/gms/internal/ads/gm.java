// Stand-in for an internal class of Google Mobile Ads (com.google.android.gms.internal.ads), not the real library.
// Here it is only the parameter type of fm's constructor (sort options that fm ignores).
package com.google.android.gms.internal.ads;

public class gm {
}
