// Stand-in for a shrunk name of Kotlin's kotlin.text.StringsKt: m is isBlank.
package vh;

import kotlin.text.StringsKt;

public final class n_2 {
    private n_2() {
    }

    public static boolean m(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
