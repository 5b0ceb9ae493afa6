// Stand-in for a shrunk name of Kotlin's kotlin.text.Charsets: b is UTF_8.
package vh;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class c_2 {
    public static final Charset b = Charsets.UTF_8;

    private c_2() {
    }
}
