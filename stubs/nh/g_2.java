// Stand-in for a shrunk name of Kotlin's DefaultConstructorMarker: a marker type that is only ever passed as null.
package nh;

public final class g_2 {
    private g_2() {
    }
}
