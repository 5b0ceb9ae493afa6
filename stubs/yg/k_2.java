// Stand-in for a shrunk name of Kotlin's kotlin.collections.ArraysKt: l is plus of two byte arrays.
package yg;

import kotlin.collections.ArraysKt;

public final class k_2 {
    private k_2() {
    }

    public static byte[] l(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }
}
