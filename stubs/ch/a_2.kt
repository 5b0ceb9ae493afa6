// Stand-in for a shrunk name of Kotlin's kotlin.concurrent.thread: b is its default-argument form, where each set bit
// of mask (2 isDaemon, 4 contextClassLoader, 8 name, 16 priority) takes that parameter's default.
package ch

import kotlin.concurrent.thread

object a_2 {
    @JvmStatic
    fun b(start: Boolean, isDaemon: Boolean, contextClassLoader: ClassLoader?, name: String?, priority: Int,
          block: () -> Any?, mask: Int, marker: Any?): Thread = thread(
        start,
        if (mask and 2 != 0) false else isDaemon,
        if (mask and 4 != 0) null else contextClassLoader,
        if (mask and 8 != 0) null else name,
        if (mask and 16 != 0) -1 else priority
    ) { block() }
}
