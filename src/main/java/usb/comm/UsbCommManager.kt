/*
 * Drives USB serial devices through the usb-serial-for-android library: it finds and opens every
 * port, runs a three-step F1/F2/F3 exchange on each port, forwards commands and stores one reply
 * for the caller to collect. A caller sets the JSON config, then calls requestVanCommand.
 * dispatchCommand picks a path by the command's first byte, converts the bytes with the native
 * DCCmdJniClass helper and sends them to the ports, for some codes on background threads. Replies
 * pass through buildResponse into pendingData, where takePendingData copies and wipes them. A loop
 * started at construction rechecks the connection and reopens and reauthenticates the ports when
 * it was lost.
 */
package usb.comm

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.widget.Toast

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicInteger

import app.cardreader.CardReaderCodes
import app.storage.DeviceFrameBuilder
import app.storage.HostMessage
import base.BaseComm
import kr.co.quaronia.android_pos.transaction.hostTran.TcpSocket
import kr.co.quaronia.android_pos.util.DCCmdJniClass
import util.AppLogger
import util.BackgroundTask
import util.Crypto

import org.json.JSONObject

class UsbCommManager(private val context: Context) : BaseComm() {
    /**
     * Holds the single reply waiting for takePendingData; each buildResponse call replaces it, so
     * when several ports answer, only the last one is kept.
     */
    private var pendingData = byteArrayOf()
    /**
     * One slot per port index, so these two lists cover port indices 0 to 4 only.
     */
    private val readerAuthComplete = arrayListOf(false, false, false, false, false)
    private val cAuthIdentifyNo = arrayListOf("", "", "", "", "")
    /**
     * Set true by requestUsbPermissions and openUsbDevices; set false by failed opens, failed auth
     * steps and an empty driver scan. requestVanCommand refuses commands while it is false.
     */
    private var connected = false
    private lateinit var cJsonData: String
    private var ready = false
    private var paused = false
    lateinit var cAvailableDrivers: MutableList<UsbSerialDriver>
    lateinit var cUsbdriver: UsbSerialDriver
    lateinit var portList: MutableList<UsbSerialPort>
    lateinit var usbSerialDriver: MutableList<UsbSerialDriver>
    lateinit var niceUsbDevice: MutableList<NiceUsbDevice>
    private var logTag = "UsbNewCommNewMain"
    val permissionAction = "com.android.example.USB_PERMISSION"
    /**
     * While true, checkUsbConnection returns at once, so the poll loop does not close ports that
     * readCardResponse is reopening.
     */
    private var reopening = false
    private var hasPendingData = false
    /**
     * Filled from bytes 14 to 29 of a getSystemInfo reply; each port's call overwrites the
     * previous port's value.
     */
    private var authKey = ByteArray(16)
    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Set by setCmdHeader at the start of dispatchCommand; buildResponse reads it, so it must not
     * run before a command has been dispatched.
     */
    private lateinit var cCmdHeader: DevCmdHeaderData
    private val nativeCommand = DCCmdJniClass()

    /**
     * Kotlin runs initializers in declaration order, so initUsb runs before activePortIndex below
     * is set to -1; anything initUsb needs must be declared above this block.
     */
    init {
        initUsb()
    }

    // Port that answered the last card read; -1 means all ports are used
    private var activePortIndex = -1

    /**
     * Runs on its own thread per port for a card read: sends once, then keeps receiving until a
     * reply decides the outcome. Byte 4 of the reply selects the branch. For example, 0xE8 stores
     * the reply and makes this port the only one later reads use, and 0xFB reauthenticates the
     * port and waits again without resending. reOpenCnt is shared by all port threads, so the
     * reopen limit of three counts across ports.
     */
    private fun readCardResponse(i: Int, sendDevCmd: ByteArray, reOpenCnt: AtomicInteger) {
        niceUsbDevice[i].send(portList[i], sendDevCmd)
        while (true) {
            val recvData = niceUsbDevice[i].receive(portList[i], -1)
            if (recvData.second) {
                val statCode = recvData.first[4].toUByte()
                if (statCode == 0xE8.toUByte() || statCode == 0xCF.toUByte()) {
                    buildResponse(recvData.first, true, i)
                    // The other ports are reset on a separate thread so that this one returns its
                    // reply without waiting.
                    BackgroundTask { resetPortsAfterRead(i) }.start()
                    activePortIndex = i
                    break
                } else if (statCode == 0xCD.toUByte()) {
                    Log.e(
                        logTag,
                        "UsbCommMain__CardReadCommand 0xCD ERROR: ${
                            recvData.first.toUByteArray().contentToString()
                        }"
                    )
                    break
                } else if (statCode == 0xFB.toUByte()) {
                    Log.e(
                        logTag,
                        "UsbCommMain__CardReadCommand 0xFB ERROR: ${
                            recvData.first.toUByteArray().contentToString()
                        }"
                    )
                    authenticatePort(i)
                } else {
                    // Any other successful status stores the reply and sets activePortIndex back
                    // to -1, so the next read goes to all ports again.
                    BackgroundTask { resetPortsOnError(i) }.start()
                    buildResponse(recvData.first, true, i)
                    activePortIndex = -1
                    break
                }
            } else {
                Log.e(
                    logTag,
                    "UsbCommMain__CardReadCommand recvData.first=${
                        recvData.first.toUByteArray().contentToString()
                    }"
                )
                // A failed receive shorter than five bytes ends the loop with no response.
                if (recvData.first.size >= 5) {
                    Log.e(
                        logTag,
                        "UsbCommMain__CardReadCommand recvData.first.size=${recvData.first.size}"
                    )
                    if (recvData.first[4].toUByte() == 0x40.toUByte()) {
                        Log.e(
                            logTag,
                            "UsbCommMain__CardReadCommand recvData.first[4].toUByte()=${
                                recvData.first[4].toUByte()
                            }"
                        )
                        // If the device still reports connected, the thread ends quietly; only a
                        // disconnected device leads to a reopen.
                        if (niceUsbDevice[i].isConnected()) {
                            break
                        }
                        if (reOpenCnt.get() < 3) {
                            Log.e(
                                logTag,
                                "UsbCommMain__CardReadCommand reOpenCnt=${reOpenCnt.get()}"
                            )
                            // reopen the ports and send the command again
                            reopening = true
                            // openUsbDevices is tried up to ten times, 100 ms apart; it replaces
                            // portList and niceUsbDevice, so index i then refers to the new
                            // objects.
                            Thread.sleep(500)
                            for (j in 0..9) {
                                if (openUsbDevices() == true) break
                                Thread.sleep(100)
                            }
                            reopening = false
                            // The resend happens only from the second reopen on; after the first
                            // reopen, the loop goes back to receiving without sending again.
                            if (reOpenCnt.get() > 0) {
                                niceUsbDevice[i].send(portList[i], sendDevCmd)
                            }
                            reOpenCnt.incrementAndGet()
                            continue
                        }
                    }
                    // A failure that led to no reopen, or to a fourth one, stores whatever bytes
                    // arrived and ends the loop.
                    if (recvData.first.isNotEmpty()) {
                        Log.e(
                            logTag,
                            "UsbCommMain__CardReadCommand RECV DATA ERROR=${recvData.first.size}"
                        )
                        buildResponse(recvData.first, true, i)
                    }
                }
                break
            }
        }
    }


    private fun resetPortsAfterRead(i: Int) {
        reopenOtherPorts(i)
    }

    private fun resetPortsOnError(i: Int) {
        reopenOtherPorts(i)
    }

    /**
     * Started once per port by sendToPortsAsync; each thread repeats the same command until the
     * device gives a reply other than the 0x49 one.
     */
    private fun sendCommandLoop(i: Int, sendDevCmd: ByteArray) {
        // The port this command opened: the next command reopens the ports, which closes it.
        val port = portList[i]
        val device = niceUsbDevice[i]
        while (true) {
            device.send(port, sendDevCmd)
            val recvData = device.receive(port, -1)
            // A 0x49 in byte 5 makes the thread wait a second and resend. Any other reply is
            // passed on and ends the thread; a port the app closed ends it with no response.
            if (recvData.second && recvData.first.size > 5 && recvData.first[5] == 0x49.toByte()){
                Thread.sleep(1000)
                continue
            }
            // A failed receive is read at byte 4, so it must carry at least five bytes.
            if (!recvData.second && recvData.first[4] == 0x40.toByte() && device.isConnected()) break
            buildResponse(recvData.first, true, i)
            break
        }
    }

    /**
     * Started by initUsb and never stopped: after one second it checks the connection every 1.5
     * seconds.
     */
    private fun pollDeviceLoop() {
        Thread.sleep(1000)
        while (true) {
            checkUsbConnection()
            Thread.sleep(1500)
        }
    }

    /**
     * VanCode supplies the first four bytes and CMDCODE the next two of the header that
     * buildResponse writes; each needs at least that many UTF-8 bytes.
     */
    data class DevCmdHeaderData(val VanCode: String, val CMDCODE: String)

    /**
     * Sends a frame with device byte 0x31 and no data, then waits up to 1500 ms. The reply must
     * have at least 46 bytes: bytes 14 to 29 go to authKey and bytes 30 to 45, read as UTF-8,
     * become this port's identify number.
     */
    fun getSystemInfo(portIdx: Int): Boolean {
        val cmd = buildFrame(
            0x31, byteArrayOf()
        )
        val recvData = niceUsbDevice[portIdx].transceive(portList[portIdx], cmd, 1500)
        if (recvData.second == false) {
            Log.e(logTag, "DeviceAuth__GetSystemInfo recvData.second is false")
            connected = false
            return false
        }
        System.arraycopy(recvData.first, 14, authKey, 0, 16)
        cAuthIdentifyNo[portIdx] =
            String(
                recvData.first.copyOfRange(30, 46), Charsets.UTF_8
            )
        return true
    }

    /**
     * Runs getSystemInfo and then authenticatePort on each port from startPort on, in order. It
     * stops at the first failure, and ports before that one stay marked as done.
     */
    fun authenticateAllPorts(startPort: Int = 0): Boolean {
        for (i in startPort..portList.size - 1) {
            if (!getSystemInfo(i)) {
                readerAuthComplete[i] = false
                return false
            } else if (!authenticatePort(i)) {
                readerAuthComplete[i] = false
                return false
            } else {
                readerAuthComplete[i] = true
            }
        }
        return true
    }

    /**
     * These getters report port 0 only.
     */
    fun getAuthIdentifyNo(): String {
        return cAuthIdentifyNo[0]
    }

    fun isAuthComplete(): Boolean {
        return readerAuthComplete[0]
    }

    fun isReady(): Boolean {
        return ready
    }

    fun isPaused(): Boolean {
        return paused
    }

    @SuppressLint("SuspiciousIndentation")
    fun requestUsbPermissions() {
        val deviceMap = usbManager.deviceList
        val deviceIterator = deviceMap?.values?.iterator()

        // Every device gets the same broadcast PendingIntent with permissionAction; the answer
        // arrives later by broadcast, not here.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(permissionAction),
            PendingIntent.FLAG_IMMUTABLE)


        while (deviceIterator != null && deviceIterator.hasNext()) {
            val device = deviceIterator.next()
            AppLogger.log("$logTag=>DEVICE NAME= ${device.deviceName}\n")
            AppLogger.log("$logTag=>VENDOR VENDORID= ${device.vendorId}\n")
            AppLogger.log("$logTag=>PRODUCT PRODUCTID= ${device.productId}\n")
            try {
                usbManager.requestPermission(device, pendingIntent)
            } catch (e: Exception) {
                Log.e(logTag, "USB PERMISSION ERROR=${e.message}")
                return
            }
            // The flag only means a device was found and the request did not throw, not that
            // permission was granted; it is never cleared here, so an earlier true stays.
            connected = true
        }
        if (connected == false) {
            Log.e(logTag, "NotFound USB DEVICE")
            AppLogger.log("$logTag=>NOT FOUND USB DEVICE\n")
        }
    }

    /**
     * Reads HOST_IP, HOST_PORT and POS_UNIQ_NUM from cJsonData, so setJsonData must have been
     * called first, or the lateinit access throws. The result is true with 'X' plus the host data
     * once the reply passes HostMessage checking. Otherwise it is false with errCode, 0x7F and
     * 0x57 followed by the socket or validator bytes.
     */
    private fun sendToHost(data: ByteArray, modelNo: String): Pair<Boolean, ByteArray> {
        val json = JSONObject(cJsonData)
        val hostIp = json.getString("HOST_IP")
        val hostPort = json.getString("HOST_PORT").toInt()
        val socket = TcpSocket()
        DeviceFrameBuilder()
        val posUniqNum = json.getString("POS_UNIQ_NUM")
        val recvData = socket.sendRequest(
            hostIp, hostPort, DeviceFrameBuilder.Companion().buildResponse(
                data, posUniqNum
            )
        )
        if (!recvData.first) {
            val errCode = "".toByteArray(Charsets.UTF_8)
            val responseData = errCode + 0x7F.toByte()
            val responseData2 = responseData + 0x57.toByte()
            return Pair(
                false, responseData2 + recvData.second
            )
        }
        // The reply is read under the "TRANDATA" key and the socket is closed before the data is
        // checked.
        val recvHostData = socket.receiveData("TRANDATA")
        socket.closeSocket()
        val validator = HostMessage()
        val ack = false
        // 0x31 is passed to processHostData, and its outBuffer is returned on success and on
        // failure alike.
        if (validator.processHostData(recvHostData.second, 0x31)) {
            return Pair(
                true, byteArrayOf('X'.code.toByte()) + validator.outBuffer
            )
        } else {
            val errCode = "".toByteArray(Charsets.UTF_8)
            val responseData = errCode + 0x7F.toByte()
            val responseData2 = responseData + 0x57.toByte()
            return Pair(
                ack, responseData2 + validator.outBuffer
            )
        }
    }

    /**
     * Synchronized, because card read threads, the poll loop and command paths all rebuild the
     * shared port lists through it.
     */
    @Synchronized
    fun openUsbDevices(): Boolean {
        Log.d(logTag, "OpenUsbDevice 시작")
        cAvailableDrivers =
            UsbSerialProber.getDefaultProber().findAllDrivers(
                usbManager
            )
        // Close errors are logged and skipped, so one bad port does not stop the rest from
        // closing.
        for (i in portList.indices) {
            try {
                if (portList[i].isOpen)
                    portList[i].close()
            } catch (e: Exception) {
                Log.e(logTag, "REOPEN CLOSE ERROR=${e.message}")
                AppLogger.log("${logTag}REOPEN CLOSE ERROR=${e.message}\n")
            }
        }
        // Clearing the lists also drops the NiceUsbDevice objects, so every reopen starts with new
        // device state.
        portList.clear()
        niceUsbDevice.clear()
        usbSerialDriver.clear()

        // With no drivers found, the lists stay empty and connected keeps its old value.
        if (cAvailableDrivers.isEmpty()) {
            return false
        }

        usbSerialDriver = mutableListOf()
        // Entries are inserted at index j + k; with one port per driver, port j ends up at index
        // j.
        for (j in cAvailableDrivers.indices) {
            cUsbdriver = cAvailableDrivers[j]
            for (k in cUsbdriver.ports.indices) {
                usbSerialDriver.add(j + k, cUsbdriver)
                portList.add(j + k, cUsbdriver.ports[k])
                niceUsbDevice.add(j + k, NiceUsbDevice())
                try {
                    Log.d(logTag, "OpenUsbDevice device=${usbSerialDriver.get(j + k).device}")
                    portList[j + k].open(usbManager.openDevice(usbSerialDriver.get(j + k).device))
                } catch (e: Exception) {
                    Log.e(logTag, "OpenUsbDevice OPEN ERROR=${e.message}")
                    AppLogger.log("${logTag}OPEN ERROR=${e.message}\n")
                    connected = false
                    return false
                }
                try {
                    Log.d(logTag, "OpenUsbDevice setParameters start")
                    // Sets 115200 baud, 8 data bits and 1 stop bit; parity 0 is the library's
                    // no-parity value.
                    portList[j + k].setParameters(115200, 8, 1, 0)
                    Log.d(logTag, "OpenUsbDevice setParameters success")
                } catch (e: Exception) {
                    Log.e(logTag, "OpenUsbDevice setParameters exception=${e.message}")
                    connected = false
                    return false
                }
            }
        }
        connected = true
        return true
    }

    fun setJsonData(JsonData: String) {
        cJsonData = JsonData
    }

    fun setReady(isReady: Boolean) {
        ready = isReady
    }

    /**
     * Every device is reconnected whether pausing or resuming.
     */
    fun setPaused(pauseState: Boolean) {
        paused = pauseState
        for (i in portList.indices) {
            niceUsbDevice[i].reconnect()
        }
    }

    /**
     * Synchronized with takePendingData, so a reader never sees a half-written reply. If converted
     * is true, the bytes first pass through the native IPC conversion. A nonzero first byte is
     * framed by buildPacket; a zero first byte gets the six-byte header. For example,
     * dispatchCommand's bytes 00 31 00 give a nine-byte reply: four VanCode bytes, two CMDCODE
     * bytes, then 00 31 00.
     */
    @Synchronized
    private fun buildResponse(response: ByteArray, converted: Boolean, portIdx: Int) {
        val data = if (converted) {
            nativeCommand.USbSrialMakeIpcCommonData(
                response, response.size
            )
        } else {
            response
        }
        if (data[0].toUByte() != 0x00.toUByte()) {
            val packet = buildPacket(
                cCmdHeader.VanCode, data, portIdx
            )
            pendingData = ByteArray(packet.size)
            System.arraycopy(
                packet, 0, pendingData, 0, packet.size
            )
            hasPendingData = true
            return
        }
        // If VanCode or CMDCODE is shorter in UTF-8 than four or two bytes, arraycopy throws; the
        // error is only logged, and the partly filled buffer is still flagged as pending.
        try {
            pendingData = ByteArray(data.size + 6)
            System.arraycopy(
                cCmdHeader.VanCode.toByteArray(Charsets.UTF_8), 0, pendingData, 0, 4
            )
            System.arraycopy(
                cCmdHeader.CMDCODE.toByteArray(Charsets.UTF_8), 0, pendingData, 4, 2
            )
            System.arraycopy(
                data, 0, pendingData, 6, data.size
            )
        } catch (e: Exception) {
            Log.e(logTag, "USB IPC MAKE ERROR= ${e.message}")
        }
        hasPendingData = true
        // Both input arrays are overwritten with 0, 0xFF and 0 again, so callers must not read
        // response after this call; the buildPacket branch above returns before this wipe.
        response.fill(0)
        response.fill(0xFF.toByte())
        response.fill(0)
        data.fill(0)
        data.fill(0xFF.toByte())
        data.fill(0)
    }

    /**
     * Reopens all ports, converts the command once, then starts one readCardResponse thread per
     * port. For example, if activePortIndex is 1 and there are three ports, only port 1 gets a
     * thread.
     */
    private fun sendToPorts(data: ByteArray) {
        // retry counter shared by all port threads
        val reOpenCnt = AtomicInteger(0)
        openUsbDevices()
        val converted = nativeCommand.USbSrialMakeComData(data, data.size)
        val sendDevCmd = converted.copyOfRange(0, converted.size)
        for (i in 0..portList.size - 1) {
            if (activePortIndex >= 0 && i != activePortIndex) continue
            BackgroundTask { -> readCardResponse(i, sendDevCmd, reOpenCnt) }.start()
        }
    }

    /**
     * Like sendToPorts but without the active-port filter or shared retry counter: every port gets
     * a sendCommandLoop thread.
     */
    private fun sendToPortsAsync(data: ByteArray) {
        openUsbDevices()
        val converted = nativeCommand.USbSrialMakeComData(data, data.size)
        val sendDevCmd = converted.copyOfRange(0, converted.size)
        for (i in 0..portList.size - 1) {
            BackgroundTask { -> sendCommandLoop(i, sendDevCmd) }.start()
        }
    }

    /**
     * Returns false only when no driver is found; then every open port is closed and portList is
     * cleared, while niceUsbDevice and usbSerialDriver keep their entries until the next
     * openUsbDevices.
     */
    @SuppressLint("SuspiciousIndentation")
    fun checkUsbConnection(): Boolean {
        if (reopening) return true
        if (UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).isEmpty()) {
            for (i in portList.indices) {
                try {
                    if (portList[i].isOpen)
                        portList[i].close()
                } catch (e: Exception) {
                    Log.e(logTag, "REOPEN CLOSE ERROR=${e.message}")
                }
            }
            connected = false
            if (portList.size > 0) {
                portList.clear()
            }
            return false
        } else if (!connected) {
            AppLogger.log("$logTag" + "USB EXIT!! REOPEN USB\n")
            requestUsbPermissions()
            if (connected && openUsbDevices()) authenticateAllPorts()
        }
        return true
    }

    fun isConnected(): Boolean {
        return connected
    }

    /**
     * Returns a copy and wipes the stored bytes. hasPendingData stays set, but the emptied buffer
     * makes the next call return false until a new reply is stored.
     */
    @Synchronized
    fun takePendingData(): Pair<Boolean, ByteArray> {
        if (hasPendingData && pendingData.isNotEmpty()) {
            val pendingResponse = ByteArray(pendingData.size)
            System.arraycopy(
                pendingData, 0, pendingResponse, 0, pendingData.size
            )
            pendingData.fill(0)
            pendingData.fill(0xFF.toByte())
            pendingData.fill(0)
            pendingData = byteArrayOf()
            return Pair(true, pendingResponse)
        }
        return Pair(false, "".toByteArray(Charsets.UTF_8))
    }

    /**
     * For each port other than exceptPortIdx (-1 means none is skipped) that is open but whose
     * device is not connected, it tries reconnect up to ten times, 100 ms apart. Once connected,
     * it closes the port, reopens it through the driver at the same index and writes the byte 0x04
     * with a 100 ms timeout. Closed ports and connected devices are left alone.
     */
    private fun reopenOtherPorts(exceptPortIdx: Int) {

        var cmd = byteArrayOf(0x04)
        for (i in portList.indices) {
            if (i == exceptPortIdx) continue
            if (!portList[i].isOpen) continue
            if (!niceUsbDevice[i].isConnected()) {
                for (j in 0..9) {
                    niceUsbDevice[i].reconnect()
                    Thread.sleep(100)
                    if (niceUsbDevice[i].isConnected()) {
                        portList[i].close()
                        Thread.sleep(100)
                        portList[i].open(usbManager.openDevice(usbSerialDriver.get(i).device))
                        portList[i].write(cmd, 100)
                        break
                    }
                }
            }
        }
    }

    /**
     * Used for command 0x56: each port in turn gets the command with a 1500 ms wait, and each
     * reply goes to buildResponse, so the stored reply is the last port's.
     */
    private fun sendAndReceive(cmdPart: ByteArray) {
        val devCmd = nativeCommand.USbSrialMakeComData(
            cmdPart, cmdPart.size
        )
        openUsbDevices()
        for (i in 0..portList.size - 1) {
            val recvData = niceUsbDevice[i].transceive(portList[i], devCmd, 1500)
            buildResponse(recvData.first, true, i)
        }
        reopenOtherPorts(-1)
    }

    /**
     * Changes byte 1 of cmdPart in place. It sends the converted command to one port, wraps the
     * reply for the host and, if the host accepts it, sends the host reply to the device and
     * returns the device's answer. If the host refuses, it returns the first device reply with
     * false.
     */
    private fun sendSafeKeyDownLoad(
        cmdPart: ByteArray, portIdx: Int
    ): Pair<Boolean, ByteArray> {
        cmdPart[1] = 0x31.toByte()
        val devCmd =
            nativeCommand.USbSrialMakeComData(
                cmdPart, cmdPart.size
            )
        Log.d(logTag, "SafeKeyDownLoad DevComData 6A size=${devCmd.size}")
        val recvData = niceUsbDevice[portIdx].transceive(
            portList[portIdx], devCmd, -1
        )
        Log.d(logTag, "SafeKeyDownLoad recvData 6A size=${recvData.first.size}")
        val recvDataWithIpc =
            nativeCommand.USbSrialMakeIpcCommonData(
                recvData.first, recvData.first.size
            )
        // The host message is VanCode (4 bytes), "DR" (2 bytes), then the converted device reply.
        var fullData = ByteArray(recvDataWithIpc.size + 6)
        System.arraycopy(
            cCmdHeader.VanCode.toByteArray(Charsets.UTF_8), 0, fullData, 0, 4
        )
        System.arraycopy(
            "DR".toByteArray(Charsets.UTF_8), 0, fullData, 4, 2
        )
        System.arraycopy(
            recvDataWithIpc, 0, fullData, 6, recvDataWithIpc.size
        )
        // Bytes 2 to 11 of the command overwrite bytes 8 to 17, so the converted reply must be at
        // least 12 bytes and cmdPart at least 12 bytes long.
        System.arraycopy(
            cmdPart, 2, fullData, 8, 10
        )
        val hostResp = sendToHost(
            fullData, Build.MODEL
        )
        if (hostResp.first) {
            val devCmdToDevice =
                nativeCommand.USbSrialMakeComData(
                    hostResp.second, hostResp.second.size
                )
            Log.d(logTag, "SafeKeyDownLoad devCmd 6B size=${devCmdToDevice.size}")
            val devResp = niceUsbDevice[portIdx].transceive(
                portList[portIdx], devCmdToDevice, -1
            )
            Log.d(logTag, "SafeKeyDownLoad recvData 6B size=${devResp.first.size}")
            return Pair(hostResp.first, devResp.first)
        }
        // After a host failure, byte 1 is set to 0x6B in the caller's array.
        cmdPart[1] = 0x6B.toByte()
        return Pair(hostResp.first, recvData.first)
    }

    /**
     * Runs the exchange port by port on one shared command array; each port is closed right after
     * its reply is stored.
     */
    private fun processSafeKeyDownLoad(cmdData: ByteArray) {
        openUsbDevices()
        val cmd = cmdData
        cmd[1] = 0x31.toByte()
        for (i in 0..portList.size - 1) {
            val keyData = sendSafeKeyDownLoad(
                cmd, i
            )
            if (!keyData.first) {
                // sendSafeKeyDownLoad sets byte 1 back to 0x31 on entry, so this value only
                // remains in cmd after the last port.
                cmd[1] = 0x6B.toByte()
            }
            buildResponse(keyData.second, true, i)
            portList.get(i).close()
        }
        reopenOtherPorts(-1)
    }

    private fun setCmdHeader(vanCode: String, cmdCode: String) {
        cCmdHeader = DevCmdHeaderData(vanCode, cmdCode)
    }

    /**
     * Reconnects every device that is not usable, with a 110 ms pause after each, before the
     * command runs. Each branch gets its own copy of cmdPart, because the key download path writes
     * into its command array. A first byte not listed here does nothing, and no reply is stored.
     */
    private fun dispatchCommand(vanCode: String, cmdCode: String, cmdPart: ByteArray, portIdx: Int) {
        setCmdHeader(vanCode, cmdCode)
        for (i in 0..<portList.size) {
            if (!niceUsbDevice[i].isUsable()) {
                niceUsbDevice[i].reconnect()
                Thread.sleep(110)
            }
        }
        when (cmdPart[0]) {
            0x31.toByte(),
            0x04.toByte() -> {
                // 0x31 and 0x04 clear the active port, reset and reopen all ports, write 0x04 to
                // each, and store a fixed reply 00 31 00 for port 0 without native conversion.
                activePortIndex = -1
                reopenOtherPorts(-1)
                openUsbDevices()
                val cancelCmd = byteArrayOf(0x04)
                for (i in 0..<portList.size) {
                    portList[i].write(cancelCmd, 100)
                }
                buildResponse(
                    byteArrayOf(0, 0x31.toByte(), 0), false, 0
                )
                return
            }
            0x63.toByte() -> {
                sendToPortsAsync(cmdPart.copyOfRange(0, cmdPart.size))
            }
            0x59.toByte(), 0x5D.toByte() -> {    // card read
                sendToPorts(cmdPart.copyOfRange(0, cmdPart.size))
            }
            0x56.toByte() -> {
                sendAndReceive(cmdPart.copyOfRange(0, cmdPart.size))
            }
            0x57.toByte() -> {    // SAFEKEY DOWNLOAD
                processSafeKeyDownLoad(cmdPart.copyOfRange(0, cmdPart.size))
            }
        }
    }

    /**
     * Clears any old reply first. When not connected, the result is false with a buildPacket frame
     * of 0x45 and the command's first byte, so Data must not be empty. Otherwise it returns true
     * at once: the card read and 0x63 paths store their reply later from threads, so callers poll
     * takePendingData.
     */
    fun requestVanCommand(
        VanCode: String, CmdType: String, Data: ByteArray, portNum: Int
    ): Pair<Boolean, ByteArray> {
        pendingData = byteArrayOf()
        hasPendingData = false
        if (!connected) {
            val errorData = byteArrayOf(0x45.toByte(), Data[0])
            val packet = buildPacket(
                VanCode, errorData, 0
            )
            return Pair(false, packet)
        }
        dispatchCommand(VanCode, CmdType, Data, portNum)
        return Pair(true, "".toByteArray(Charsets.UTF_8))
    }

    /**
     * Runs during construction and blocks with sleeps. With a device found, it tries to open up to
     * three times, one second apart. It then tries authentication up to three times, and after
     * each failure shows a toast, plays the notification sound, waits a second and reopens. With
     * no device it waits three seconds. Both ways end by starting the poll loop.
     */
    private fun initUsb() {
        portList = ArrayList()
        niceUsbDevice = ArrayList()
        usbSerialDriver = ArrayList()
        requestUsbPermissions()
        nativeCommand.USbSrialConstruct()
        if (connected) {
            var opened = false
            for (i in 0..2) {
                opened = openUsbDevices()
                if (opened) break
                Thread.sleep(1000)
            }
            if (opened) {
                for (i in 0..2) {
                    if (authenticateAllPorts()) break
                    AppLogger.log("${logTag}DeviceAuth__UsbGetSYSInfo_AUth FAIL RETRY\n")
                    Toast.makeText(context, "상호 인증 오류", Toast.LENGTH_SHORT).show()
                    val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    RingtoneManager.getRingtone(context, defaultUri).play()
                    Thread.sleep(1000)
                    openUsbDevices()
                }
            }
        } else {
            Thread.sleep(3000)
        }
        BackgroundTask { pollDeviceLoop() }.start()
    }

    /**
     * XOR of every byte except the last, which buildFrame still holds as zero when this runs.
     */
    private fun computeChecksum(data: ByteArray) = data.take(data.size - 1)
        .fold(0) { acc, value -> acc xor value.toInt() }.toByte()

    /**
     * Keeps only the last four decimal digits. For example, 123 gives 0x0123, sent as bytes 0x01
     * and 0x23, and 12345 is sent as 2345.
     */
    private fun encodeLength(length: Int): ByteArray {
        // four decimal digits packed as BCD
        val lengthField = ((length % 10000 / 1000) shl 12) or ((length % 1000 / 100) shl 8) or ((length % 100 / 10) shl 4) or
                (length % 10 and 0xF)
        return byteArrayOf(((lengthField shr 8) and 0xFF).toByte(), (lengthField and 0xFF).toByte())
    }

    /**
     * The frame is 0x02, the device byte, the two-byte BCD length of data, the data, then the
     * checksum. For example, device 0x31 with no data gives 02 31 00 00 33, since 0x02 xor 0x31 is
     * 0x33.
     */
    fun buildFrame(device: Int, data: ByteArray): ByteArray {
        val packetLength = data.size + 5
        val packet = ByteArray(packetLength)
        packet[0] = 0x02
        packet[1] = device.toByte()
        System.arraycopy(
            encodeLength(data.size), 0, packet, 2, 2
        )
        System.arraycopy(
            data, 0, packet, 4, data.size
        )
        packet[packetLength - 1] = computeChecksum(packet)
        return packet
    }

    /**
     * A reply starting with 0xFB also marks that port as not authenticated.
     */
    private fun buildPacket(vanCode: String, data: ByteArray, portIdx: Int): ByteArray {
        val frame = CardReaderCodes.instance.buildMessage(vanCode, data)
        if (data[0].toUByte() == 0xFB.toUByte()) {
            readerAuthComplete[portIdx] = false
        }
        return frame
    }

    /**
     * Three framed steps with device byte 0xA0 and a 1500 ms wait each. After F1 and F2 succeed,
     * the single byte 6 is sent, followed by a 400 ms pause. F3 carries bytes 15 to 46 of the F2
     * reply. A failed F1 or F2, or an F2 reply under 47 bytes, sets connected false; the result is
     * whether F3 got a reply.
     */
    private fun authenticatePort(portIdx: Int): Boolean {
        Log.d(logTag, "UsbComm__DeviceAuth 시작 PortIdx=${portIdx}")
        Log.d(logTag, "F1 PortIdx=${portIdx}")
        val f1 = "F100000000".toByteArray(Charset.forName("euc-kr"))
        val cmd1 =  buildFrame(0xA0, f1)
        val recvData1 = niceUsbDevice[portIdx].transceive(portList[portIdx], cmd1, 1500)
        Log.d(logTag, "F1 Receive first=${Crypto.toHex(recvData1.first)}")
        Log.d(logTag, "F1 Receive second=${recvData1.second}")
        if (!recvData1.second) {
            Log.e(logTag, "AUTH F1 FAIL")
            connected = false
            return recvData1.second
        }
        val cmd2 = byteArrayOf(6)
        niceUsbDevice[portIdx].send(portList[portIdx], cmd2)
        Thread.sleep(400)

        Log.d(logTag, "F2 PortIdx=${portIdx}")
        val f2 = "F200000000".toByteArray(Charset.forName("euc-kr"))
        val cmd3 =  buildFrame(0xA0, f2)
        val recvData2 = niceUsbDevice[portIdx].transceive(portList[portIdx], cmd3, 1500)
        Log.d(logTag, "F2 Receive first=${Crypto.toHex(recvData2.first)}")
        Log.d(logTag, "F2 Receive second=${recvData2.second}")
        if (!recvData2.second) {
            Log.e(logTag, "AUTH F2 FAIL")
            connected = false
            return recvData2.second
        }
        niceUsbDevice[portIdx].send(portList[portIdx], cmd2)
        Thread.sleep(400)
        Log.d(logTag, "F3 PortIdx=${portIdx}")
        Log.d(logTag, "F3 Receive first=${Crypto.toHex(recvData2.first)}")
        Log.d(logTag, "F3 Receive second=${recvData2.second}")
        // The F3 log lines above still show the F2 reply, which is the data F3 is built from.
        if (recvData2.first.size < 47) {
            Log.e(logTag, "AUTH F3 FAIL")
            connected = false
            return false
        }
        // The 32 bytes are decoded as EUC-KR and encoded back after the "F3" prefix.
        val rndBuf = recvData2.first.copyOfRange(15, 47)
        val f3 = "F3" + String(rndBuf, Charset.forName("euc-kr"))
        val cmdData3 = f3.toByteArray(Charset.forName("euc-kr"))
        val cmd4 =  buildFrame(0xA0, cmdData3)
        val recvData3 = niceUsbDevice[portIdx].transceive(portList[portIdx], cmd4, 1500)
        Log.d(logTag, "F3 cmdData first=${Crypto.toHex(recvData3.first)}")
        Log.d(logTag, "F3 cmdData second=${recvData3.second}")
        Thread.sleep(300)
        return recvData3.second
    }
}
