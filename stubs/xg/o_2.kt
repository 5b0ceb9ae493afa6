// Stand-in for a shrunk name of Kotlin's kotlin.UByte: h gives the unsigned value of a byte.
package xg

object o_2 {
    @JvmStatic
    fun h(value: Byte): Int = value.toUByte().toInt()
}
