// Stand-in for a shrunk name of Kotlin's kotlin.jvm.functions.Function0.
package mh;

import kotlin.jvm.functions.Function0;

public interface a_2 extends Function0<Object> {
}
