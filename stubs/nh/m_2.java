// Stand-in for a shrunk name of Kotlin's kotlin.jvm.internal.Intrinsics checks: hands each call on to it.
package nh;

import kotlin.jvm.internal.Intrinsics;

public final class m_2 {
    private m_2() {
    }

    public static void f(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static void e(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void q(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    public static void c(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static boolean b(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
