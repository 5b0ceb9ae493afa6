// Stand-in for a shrunk name of Kotlin's kotlin.jvm.internal.Ref.ObjectRef: one mutable slot, b.
package nh;

public final class z_2<T> {
    public T b;
}
