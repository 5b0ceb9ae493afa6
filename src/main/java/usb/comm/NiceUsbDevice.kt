package usb.comm

import android.util.Log

import com.hoho.android.usbserial.driver.UsbSerialPort

import java.io.IOException

/**
 * Frames on one reader port: 0x02, device byte, two-byte BCD length of data, data, then the XOR of every
 * byte before it. The reader answers ACK (0x06) and its frame; NAK (0x15) from either side asks for the
 * last frame again. A failed receive gives a six-byte status array whose byte 4 is 'A' on timeout and
 * '@' on an I/O failure.
 */
class NiceUsbDevice {
    private var lastSent = byteArrayOf()
    private var connected = true
    private var usable = true
    private val logTag = "NiceUsbDevice"

    fun send(port: UsbSerialPort, data: ByteArray): Boolean {
        lastSent = data.copyOf()
        try {
            port.write(data, 100)
        } catch (e: IOException) {
            Log.e(logTag, "SEND ERROR=${e.message}")
            fail(e)
            return false
        }
        return true
    }

    /**
     * timeout in ms; zero or less waits in 30 s reads with no deadline. Silence or a frame cut short
     * resends the last frame once; after that it is a timeout. A lone ACK keeps waiting.
     */
    fun receive(port: UsbSerialPort, timeout: Int): Pair<ByteArray, Boolean> {
        val status = ByteArray(6)
        val chunk = ByteArray(2048)
        var buf = byteArrayOf()
        var resent = false
        val deadline = System.currentTimeMillis() + timeout
        while (true) {
            val wait = if (timeout > 0) (deadline - System.currentTimeMillis()).toInt() else 30000
            if (wait <= 0) break
            val n = try {
                port.read(chunk, wait)
            } catch (e: IOException) {
                Log.e(logTag, "RECEIVE ERROR=${e.message}")
                fail(e)
                status[4] = '@'.code.toByte()
                return Pair(status, false)
            }
            if (n > 0) {
                buf += chunk.copyOf(n)
            } else if (buf.size != 1) {
                if (resent) break
                resent = true
                buf = byteArrayOf()
                send(port, lastSent)
                continue
            }
            if (buf[0] == NAK) {
                buf = byteArrayOf()
                send(port, lastSent)
                continue
            }
            val stx = buf.indexOf(STX)
            if (stx < 0 || buf.size < stx + 4) continue
            val frameLen = bcd(buf[stx + 2]) * 100 + bcd(buf[stx + 3]) + 5
            if (buf.size < stx + frameLen) continue
            val frame = buf.copyOfRange(stx, stx + frameLen)
            if (checksum(frame) == frame[frameLen - 1]) {
                usable = true
                return Pair(frame, true)
            }
            Log.e(logTag, "CHECKSUM ERROR, NAK")
            buf = byteArrayOf()
            try {
                port.write(byteArrayOf(NAK), 100)
            } catch (e: IOException) {
                fail(e)
                status[4] = '@'.code.toByte()
                return Pair(status, false)
            }
        }
        // As on a timeout of the serial read, the port is closed and byte 4 says 'A'.
        usable = false
        try {
            if (port.isOpen) port.close()
        } catch (e: IOException) {
            Log.e(logTag, "CLOSE ERROR=${e.message}")
        }
        status[4] = 'A'.code.toByte()
        return Pair(status, false)
    }

    fun transceive(port: UsbSerialPort, cmd: ByteArray, timeout: Int): Pair<ByteArray, Boolean> {
        if (!send(port, cmd)) {
            val status = ByteArray(6)
            status[4] = '@'.code.toByte()
            return Pair(status, false)
        }
        return receive(port, timeout)
    }

    /** false after an I/O failure of the device; a port the app closed itself does not count. */
    fun isConnected(): Boolean {
        return connected
    }

    /** false after any failed exchange until the next good frame or reconnect. */
    fun isUsable(): Boolean {
        return connected && usable
    }

    fun reconnect() {
        connected = true
        usable = true
    }

    private fun fail(e: IOException) {
        usable = false
        if (e.message?.contains("Connection closed") != true) {
            connected = false
        }
    }

    private fun bcd(b: Byte): Int = (b.toInt() shr 4 and 0xF) * 10 + (b.toInt() and 0xF)

    private fun checksum(frame: ByteArray): Byte =
        frame.take(frame.size - 1).fold(0) { acc, value -> acc xor value.toInt() }.toByte()

    companion object {
        private const val STX: Byte = 0x02
        private const val NAK: Byte = 0x15
    }
}
