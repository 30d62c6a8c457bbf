// Stand-in for the mobile ads SDK's request settings holder (see c2/Ads.kt): plain fields.
package w1

class j_2(val a: Int, val b: Byte)
