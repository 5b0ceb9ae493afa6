/*
 * Drives a USB serial device through the usb-serial-for-android drivers and the native
 * USBSerial_jni library. The constructor requests USB permission and sets up the native side.
 * open() authenticates in four request/reply exchanges, makeAndSend writes a caller's command, and
 * readResponse collects and converts its reply. Every exchange goes through serialRead, which
 * reads on a worker thread while the calling thread checks every 100 ms for a complete,
 * checksummed frame, a timeout, a failure or stopRequested. The port, the command saved in
 * sendDataSave and sendLength, and the busy, stopRequested and authenticated flags are shared by
 * these methods, so readResponse must follow makeAndSend.
 */
package kr.co.quaronia.android_pos.transaction.device

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import java.util.Arrays
import java.util.Calendar
import java.util.HashMap

import kotlin.concurrent.thread

import util.Logging
import util.ProtocolUtil

class UsbCommMain(context: Context) {
    /**
     * Reassigned on each connection, by open, makeAndSend and reconnectPort, and always to the
     * first port of the first driver found.
     */
    lateinit var port: UsbSerialPort
    /**
     * The last command passed to makeAndSend. readResponse picks its timeout from the first byte,
     * and serialRead reads it on its stop path and rebuilds it for resends.
     */
    private lateinit var sendDataSave: ByteArray
    private var sendLength: Int = 0
    var busy: Boolean = false
    /**
     * serialRead checks this every 100 ms and, when it is set, closes the port and returns an
     * empty failure, so setting it from another thread aborts a read in progress.
     */
    var stopRequested: Boolean = false
    var authenticated: Boolean = false
        private set
    var permissionRequested: Boolean = false
        private set
    private var cContext: Context = context
    /**
     * Action of the broadcast that carries the result of each permission request made in
     * getUsbDevices.
     */
    private val permissionAction = "com.android.example.USB_PERMISSION"
    private var usbManager: UsbManager =  context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Filled from bytes 14 to 29 of the system information reply and passed to the native key step
     * in createMsk, so readSystemInfo must succeed first.
     */
    private var deviceInfo: ByteArray = ByteArray(16)
    /**
     * Replaced with an 8-byte value in sendAuthReset, while authKey2 gets its first 8 bytes from
     * the reset reply; sendAuthComplete reads both, so it has to run after sendAuthReset.
     */
    private var authKey1: ByteArray = ByteArray(9)
    private var authKey2: ByteArray = ByteArray(9)
    /**
     * Stays empty until a system information read succeeds; makeAndSend retries that read on every
     * call while it is empty.
     */
    var systemInfo: String = ""
        private set
    private val logTag = "UsbCommMain"

    init {
        // The library is loaded before initUsb because initUsb calls the external
        // USbSrialConstruct, which cannot link without it.
        System.loadLibrary("USBSerial_jni")
        initUsb()
    }

    /**
     * Implemented in USBSerial_jni. As used here, AuthComplete turns 16 key bytes into the 32-byte
     * payload of the completion frame, MakeComData builds the frame written for IPC commands and
     * for resends, and MakeIpcCommonData converts a received frame into response data.
     */
    external fun USbSrialAuthComplete(receivedData: ByteArray, packetLen: Int) : ByteArray
    external fun USbSrialAuthReset(receivedData: ByteArray, packetLen: Int) : Int
    external fun USbSrialMakeMSK(MSR: ByteArray, msrLen: Int, sendData: ByteArray, sendDataLen: Int) : Int
    external fun USbSrialMakeComData(receivedData: ByteArray, packetLen: Int): ByteArray
    external fun USbSrialMakeIpcCommonData(receivedData: ByteArray, packetLen: Int): ByteArray
    external fun USbSrialConstruct()


    /**
     * The steps run in the order they depend on each other: readSystemInfo fills deviceInfo for
     * createMsk, and sendAuthReset fills the keys that sendAuthComplete combines. The first step
     * that fails returns false, and the later steps are not sent.
     */
    private fun authenticate(): Boolean {
        Logging.d("$logTag[DeviceAuth__Auth() START\n")
        if (!readSystemInfo()) {
            Logging.d("$logTag[DeviceAuth__Auth()=> GetSystemInfo() ERROR \n")
            return false
        }
        if (!createMsk()) {
            Logging.d("$logTag[DeviceAuth__Auth()=> CreateMSK() ERROR \n")
            return false
        }
        if (!sendAuthReset()) {
            Logging.d("$logTag[DeviceAuth__Auth()=> AuthReset() ERROR \n")
            return false
        }
        if (!sendAuthComplete()) {
            Logging.d("$logTag[DeviceAuth__Auth()=> AuthComplete() ERROR \n")
            return false
        }
        Logging.d("$logTag[DeviceAuth__Auth() END\n")
        return true
    }

    private fun sendAuthComplete(): Boolean{
        // Only the first 16 bytes of param are filled, from four 4-byte pieces in this order:
        // authKey1 low, authKey2 high, authKey1 high, authKey2 low. The native call is given a
        // length of 16.
        val param: ByteArray = ByteArray(32)
        var sendData: ByteArray = ByteArray( 5 + 32 + 2 )
        System.arraycopy(authKey1, 0, param, 0, 4)
        System.arraycopy(authKey2, 4, param, 4, 4)
        System.arraycopy(authKey1, 4, param, 8, 4)
        System.arraycopy(authKey2, 0, param, 12, 4)

        val output: ByteArray = USbSrialAuthComplete(param, 16);
        // Builds a 39-byte frame: six header bytes, the 32 native bytes at offset 6, and in the
        // last position a checksum of the first 38 bytes.
        sendData[0]  = 0x02
        sendData[1]  = 0xA0.toByte()
        sendData[2]  = 0x00.toByte()
        sendData[3]  = 0x34.toByte()
        sendData[4]  = 0x46.toByte()
        sendData[5]  = 0x33.toByte()
        System.arraycopy(output, 0, sendData, 6, 32)
        sendData[38] = ProtocolUtil.checksum(sendData, 38);

        if (port.isOpen) {
            port.write(sendData, 100)
            Logging.d("$logTag[DeviceAuth__AuthComplete()=SEND]=>" + ProtocolUtil.bytesToString(sendData) + "\n")
            // The written frame is passed as the resend request, so a missing reply sends this
            // same frame again instead of the saved command.
            val result = serialRead(1500, sendData)
            if (result.second) {
                //success
                return true
            }
            return result.second
        }
        return false
    }

    private fun sendAuthReset(): Boolean {
        val auth_var1: ByteArray = ByteArray(32)
        val auth_var2: ByteArray = ByteArray(32)
        authKey1 = byteArrayOf(0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30)
        // The 8 key bytes overwrite offsets 6 to 13 of this 15-byte frame, and the checksum of the
        // first 14 bytes goes into the last byte.
        var sendData: ByteArray = byteArrayOf(0x02, 0xA0.toByte(), 0x00, 0x10, 0x46,  0x32, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        System.arraycopy(authKey1, 0, sendData, 6, 8)
        sendData[14] = ProtocolUtil.checksum(sendData, 14)
        if (port.isOpen) {
            port.write(sendData, 100)
            Logging.d("$logTag[DeviceAuth__AuthReset()=SEND]=>" + ProtocolUtil.bytesToString(sendData) + "\n")
            val result = serialRead(1500, sendData)
            val rData: ByteArray = result.first

            if (result.second) { //success
                // The reply carries 8 bytes at offset 7. They are mixed with authKey1 in the order
                // authKey2 low, authKey1 high, authKey2 high, authKey1 low, and the result is
                // handed to the native reset.
                System.arraycopy(rData, 7, authKey2, 0, 8)
                System.arraycopy(rData, 15, auth_var2, 0, 32)
                System.arraycopy(authKey2, 0, auth_var1, 0, 4)
                System.arraycopy(authKey1, 4, auth_var1, 4, 4)
                System.arraycopy(authKey2, 4, auth_var1, 8, 4)
                System.arraycopy(authKey1, 0, auth_var1, 12, 4)
                USbSrialAuthReset(auth_var1, 16)
                return true
            }
            return false
        }
        return false
    }


    private fun createMsk(): Boolean {
        val auth_var1: ByteArray = ByteArray( 32 )
        val auth_var2: ByteArray = ByteArray( 8 )

        val keyData: ByteArray = byteArrayOf(0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30)
        // Same layout as the reset request, with a different command byte. On a valid reply, the 8
        // bytes at offset 7 are interleaved with keyData into 16 bytes and passed, together with
        // deviceInfo, to the native key step.
        val sendData: ByteArray = byteArrayOf(0x02, 0xA0.toByte(), 0x00, 0x10, 0x46, 0x31, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 )
        System.arraycopy(keyData, 0, sendData, 6, 8)
        sendData[14] = ProtocolUtil.checksum(sendData, 14)

        Logging.d("$logTag[DeviceAuth__CreateMSK()=SEND]=>" + ProtocolUtil.bytesToString(sendData) + "\n")

        if (port.isOpen) {
            port.write(sendData, 100)
            val result = serialRead(1500, sendData)
            val rData: ByteArray = result.first
            if (result.second) {
                //success
                System.arraycopy(rData, 7, auth_var2, 0, 8)
                System.arraycopy(auth_var2, 0, auth_var1, 0, 4)
                System.arraycopy(keyData, 4, auth_var1, 4, 4)
                System.arraycopy(keyData, 0, auth_var1, 8, 4)
                System.arraycopy(auth_var2, 4, auth_var1, 12, 4)
                USbSrialMakeMSK(deviceInfo, 16, auth_var1, 16)
                return true
            }
            return false
        }
        return false
    }

    private fun readSystemInfo(): Boolean {
        // Five-byte request whose last byte is the checksum of the four bytes before it.
        val sendData: ByteArray = byteArrayOf(0x02, 0x31, 0x00, 0x00, 0x00 )
        sendData[4]  = ProtocolUtil.checksum(sendData, 4)
        if (port.isOpen) {
            port.write(sendData, 500)
            val result = serialRead(1500, sendData)
            val rData = result.first
            if (result.second) {
                //success
                System.arraycopy(rData, 14, deviceInfo, 0, 16)
                // This local shadows the field. Only systemInfo comes from bytes 30 to 45, decoded
                // as UTF-8.
                val deviceInfo = rData.copyOfRange(30, 46)
                systemInfo = String(deviceInfo, Charsets.UTF_8)
                return true
            }
            return false
        }
        return false
    }

    /**
     * Asks for permission on every attached device except those whose product name is
     * "TouchScreen". The answers arrive later as broadcasts with permissionAction, and this method
     * does not wait for them.
     */
    private fun getUsbDevices() {
        var deviceUsbMap: HashMap<String, UsbDevice>? = usbManager?.deviceList
        var iterator: MutableIterator<UsbDevice>? = deviceUsbMap?.values?.iterator()
        Logging.d("$logTag[GetUsbDevices()] SEARCH\n")
        val permissionIntent = PendingIntent.getBroadcast(cContext, 0, Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE )
        if (usbManager != null) {
            while (iterator?.hasNext() == true) {
                val device: UsbDevice = iterator.next()
                Log.e(logTag, "DEVICE NAME = ${device.deviceName}")
                Logging.d("$logTag[GetUsbDevices()][NAME=${device.deviceName}]\n")
                Log.e(logTag, "DEVICE PRODUCT NAME = ${device.productName}")
                if ( device.productName == "TouchScreen" ) {
                    continue
                }
                usbManager!!.requestPermission(device, permissionIntent)
                permissionRequested = true
            }
            Logging.d("$logTag[GetUsbDevices()] SEARCH END\n")
        } else {
            Logging.d("$logTag[GetUsbDevices()] USB DEVCIE NULL\n")
        }
    }

    /**
     * Opens the first port of the first driver at 115200 baud, 8 data bits, one stop bit and no
     * parity, then authenticates. It returns false only when no driver is found or the device
     * cannot be opened; a failed authentication still returns true and just leaves authenticated
     * unchanged.
     */
    private fun open(): Boolean {
        Logging.d("$logTag[OpenUsbDevice()]  START\n")
        val prober = UsbSerialProber.getDefaultProber()
        val availableDrivers = prober.findAllDrivers(usbManager)
        if (availableDrivers.isEmpty()) {
            Logging.d("$logTag[OpenUsbDevice()]availableDrivers.isEmpty()\n")
            return false
        }
        val driver: UsbSerialDriver = availableDrivers[0]
        val connection = usbManager.openDevice(driver.device)
        if (connection == null) {
            Logging.d("$logTag[OpenUsbDevice()]connection == null\n")
            return false
        }
        port = driver.ports[0]
        port.open(connection)
        port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        busy = true
        // Cleared before authenticating because serialRead aborts at once while stopRequested is
        // set.
        stopRequested = false

        if (authenticate()) {
            authenticated = true
        }

        busy = false
        // Leaves stopRequested set and the port closed, so a caller that wants to keep talking
        // must clear the flag and reopen the port, as makeAndSend does.
        stopRequested = true
        if (port.isOpen) port.close()
        Logging.d("$logTag[OpenUsbDevice() END\n")
        return true
    }

    /**
     * Opens the port, then handles the command by its first byte. '1' writes a single byte and
     * answers at once, the IPC types are framed by native code and written with the reply left for
     * readResponse, and any other type closes the port. Errors come back from finishResponse with
     * a letter (E no driver, D no connection, C unsupported type, B reopen failed) followed by the
     * command byte. data must hold at least one byte.
     */
    fun makeAndSend(vanCode: String, cmdType: String, data: ByteArray, len: Int): Pair<Boolean, ByteArray> {

        var responseData: ByteArray
        // Saved before any read, because serialRead reads sendDataSave on its stop path and when
        // rebuilding a resend.
        sendDataSave = data
        sendLength = len
        busy = true
        Logging.d("$logTag[UsbCommDataMakeAndSend]SEND [${ProtocolUtil.bytesToString(data)}]\n")

        //open_usb_device
        val prober = UsbSerialProber.getDefaultProber()
        val availDrivers = prober.findAllDrivers(usbManager)
        if ( availDrivers.isEmpty() ) {
            responseData = finishResponse(vanCode, byteArrayOf('E'.code.toByte(), data[0]))
            Logging.d("$logTag[UsbCommDataMakeAndSend]SEND ERROR[${ProtocolUtil.bytesToString(responseData)}]\n")
            return Pair(false, responseData)
        }
        val driver = availDrivers[0]
        val connection = usbManager.openDevice(driver.device) ?: run {
            responseData = finishResponse(vanCode, byteArrayOf('D'.code.toByte(), data[0]))
            Logging.d("$logTag[UsbCommDataMakeAndSend]SEND ERROR[${ProtocolUtil.bytesToString(responseData)}]\n")
            return Pair(false, responseData)
        }
        port = driver.ports[0]
        port.open(connection)
        port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)

        // A failure here does not stop the command.
        if (systemInfo == "") {
            readSystemInfo()
            // A read that timed out closed the port; the command below needs it open.
            if (!port.isOpen) reconnectPort()
        }
        when (data[0]) {
            '1'.code.toByte() -> { //TYPE 1
                val param = byteArrayOf(0x04)
                port.write(param, 100)
                // vanCode and cmdType together need at least 6 bytes, or index 8 is out of range.
                // With exactly 6 bytes, for example a 4-byte vanCode and a 2-byte cmdType, indices
                // 6 to 8 fall on the appended "000", giving a 9-byte reply ending 0x00, 0x31,
                // 0x00.
                var r = vanCode.toByteArray() + cmdType.toByteArray()

                responseData = r + "000".toByteArray()
                responseData[6] = 0x00
                responseData[7] = 0x31
                responseData[8] = 0x00
                return Pair(true, responseData)
            }
            'V'.code.toByte(), 'W'.code.toByte(),
            'X'.code.toByte(), 'Y'.code.toByte(), ']'.code.toByte() -> {
                //TYPE IPC
                responseData = USbSrialMakeComData(data, len)
                Logging.d("$logTag[UsbCommDataMakeAndSend]SEND IPC DATA[${ProtocolUtil.bytesToString(responseData)}]\n")
                try {
                    port.write(responseData, 100)
                } catch (e: Exception) {
                    Log.e(logTag, "ExcepErr=${e.message}")
                    Logging.d("$logTag[UsbCommDataMakeAndSend]WRITE EXCEP ERR[${e.message}]\n")
                    port.close()
                    // open() also re-runs authentication and then leaves the port closed. The
                    // write is retried once on the reconnected port with a 1000 ms timeout.
                    if (!open()) {
                        responseData = finishResponse(vanCode, byteArrayOf('B'.code.toByte(), data[0]))
                        return Pair(false, responseData)
                    } else {
                        // open() closed the port and its connection and left stopRequested set.
                        stopRequested = false
                        reconnectPort()
                        port.write(responseData, 1000)
                    }
                }
                // Overwrites the framed command with zeros, then 0xff, then zeros. The caller gets
                // an empty payload, and the reply comes through readResponse.
                Arrays.fill(responseData, 0x00)
                Arrays.fill(responseData, 0xff.toByte())
                Arrays.fill(responseData, 0x00)
                return Pair(true, "".toByteArray())
            }
            else -> {
                //unsupported type
                port.close()
                responseData = finishResponse(vanCode, byteArrayOf('C'.code.toByte(), data[0]))
                Logging.d("$logTag[UsbCommDataMakeAndSend]SEND ERROR[${ProtocolUtil.bytesToString(responseData)}]\n")
                return Pair(false, responseData)
            }
        }
    }

    /**
     * The flag in the result is true whenever a response is built, including error responses after
     * a failed read. It is false only when nothing usable came back.
     */
    fun readResponse(vanCode: String, cmdType: String): Pair<Boolean, ByteArray> {
        // 'Y' and ']' get -1, which makes serialRead wait with no deadline, so only a stop request
        // or an error ends it. '1' gets 2000 ms and every other command 5000 ms.
        var timeOut = when (sendDataSave[0]) {
            '1'.code.toByte() -> {
                2000
            }
            'Y'.code.toByte(), ']'.code.toByte() -> {
                -1
            }
            else -> {
                5000
            }
        }
        val recvData = serialRead(timeOut) //command response 5, data response 6
        if (!recvData.second) {
            if ( port.isOpen ) port.close()
            // After a failure, the first value is serialRead's 6-byte status array, whose byte 4
            // holds 'A' for a timeout, '@' for a USB error, or zero. That byte and the command
            // byte become the error code. After a stop request the array is empty and no response
            // is built.
            return if (recvData.first.isNotEmpty()) {
                var sendcd = byteArrayOf(recvData.first[4], sendDataSave[0])
                var responseData = finishResponse(vanCode, sendcd)
                Pair(true, responseData)
            } else {
                Pair(false, "".toByteArray())
            }
        }
        if ( recvData.first.isEmpty() ) {
            if ( port.isOpen ) port.close()
            return Pair(false, "".toByteArray())
        }
        val responseData = USbSrialMakeIpcCommonData(recvData.first, recvData.first.size)
        // A zero at byte 4 of the received frame means success, and the converted data is then
        // prefixed with vanCode and cmdType.
        if (recvData.first[4] == 0x00.toByte()) {
            var r = vanCode.toByteArray() + cmdType.toByteArray()
            // The + operator makes a new array, so wiping responseData and the received frame
            // below does not clear r.
            r = r + responseData
            Arrays.fill(responseData, 0x00)
            Arrays.fill(responseData, 0xff.toByte())
            Arrays.fill(responseData, 0x00)
            Arrays.fill(recvData.first, 0x00)
            Arrays.fill(recvData.first, 0xff.toByte())
            Arrays.fill(recvData.first, 0x00)

            return Pair(true, r)
        } else {
            var cdArray: ByteArray = responseData
            // For command '1', the first two bytes become the frame's byte 4 and '1'; a 2-byte
            // array is allocated when the conversion gave nothing.
            if (sendDataSave[0] == '1'.code.toByte()) {
                if (cdArray.isEmpty()) {
                    cdArray = ByteArray(2)
                }
                cdArray[0] = recvData.first[4]
                cdArray[1] = '1'.code.toByte()
            }

            if (cdArray.isEmpty()) {
                Logging.d("$logTag[UsbCommDataRead]MAKE IPC DATA [SIZE 0]\n")
                return Pair(false, "".toByteArray())
            }
            var responseData = finishResponse(vanCode, cdArray)
            return Pair(true, responseData)
        }

    }

    /**
     * Permission requests go out before the native side is set up, and both happen once per
     * instance, from init.
     */
    private fun initUsb() {
        Logging.d("$logTag[UsbCommMain_Init() START]\n")
        getUsbDevices()
        USbSrialConstruct()
        Logging.d("$logTag[UsbCommMain_Init() END]\n")
    }

    private fun finishResponse(vanCode: String, commandCode: ByteArray): ByteArray {
        val result = CommandSender.makeResponse(vanCode, commandCode)
        // A code byte of 0xfb clears authenticated.
        if (commandCode[0] == 0xfb.toByte()) authenticated = false
        return result
    }


    /**
     * Closes the current port, waits 500 ms, and opens the first port of the first driver again
     * with the same settings. Any exception while reopening, such as one from an empty driver
     * list, yields false.
     */
    private fun reconnectPort(): Boolean {

        if (port.isOpen) port.close()

        Thread.sleep(500L)
        return try {
            val prober = UsbSerialProber.getDefaultProber()
            val availDrivers = prober.findAllDrivers(usbManager)
            val driver = availDrivers[0]
            val connection = usbManager.openDevice(driver.device)

            port = driver.ports[0]
            port.open(connection)
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** request: the frame just written, sent again on a resend; null: the caller's command (sendDataSave). */
    private fun serialRead( timeOut : Int, request: ByteArray? = null): Pair<ByteArray, Boolean> {
        // Returns the first complete frame, from STX to checksum, paired with true. On timeout or
        // a worker error it returns false with a 6-byte status array, and on a stop request false
        // with an empty array. The worker fills receivedRead and byteRead while this thread scans
        // them; remainTick and startTick set the deadline, and resendCount allows one resend for
        // silence or a stalled partial reply.
        var bytes = ByteArray(2048)
        var receivedRead = ByteArray(2048) { 0x00 }
        var numBytesRead = 0
        var byteRead = 0
        // Both start at 2048, so the worker keeps reading until a frame header sets the real
        // length.
        var receivedLen = 2048
        var expectLen = 2048
        var startTick: Long = 0
        var remainTick = timeOut
        var resendCount = 0
        var fail = false
        var getstatusRetry = 0
        // Status array returned on failure. Only byte 4 is set: 'A' on timeout, '@' on a USB
        // error.
        var responseData = ByteArray(6)


        // The reader ends once a whole frame is buffered; after a NAK it runs again for the resend.
        val readLoop = {
            val now = Calendar.getInstance() //시작 시간
            startTick = now.timeInMillis
            while (receivedLen + expectLen > byteRead) {
                try {
                    // With a positive timeout, each read waits 500 ms less than remainTick; for
                    // example, 1500 gives 1000 ms reads. A zero or negative timeout uses 30 s
                    // reads, and the polling loop never times out.
                    numBytesRead = if (timeOut > 0) {
                        port.read(bytes, remainTick - 500)
                    } else {
                        port.read(bytes, 30000)
                    }
                    if ( numBytesRead > 0 ) {
                        System.arraycopy(bytes, 0, receivedRead, byteRead, numBytesRead)
                        byteRead += numBytesRead
                    }

                    if (byteRead == 0) { // no response
                        // The first silent read resends the request, or the saved command rebuilt
                        // by native code. A second one sets remainTick to 1500 and ends the
                        // worker, so the polling loop reports a timeout 1500 ms after the resend.
                        if (++resendCount <= 1) {
                            Logging.d("$logTag[serial_Read()]= NO RESPONSE(ACK 미수신)  RESEND\n")
                            val bResendData = request ?: USbSrialMakeComData(sendDataSave, sendLength)
                            startTick = Calendar.getInstance().timeInMillis
                            port.write(bResendData, 100)
                            byteRead = 0
                            continue
                        } else {
                            remainTick = 1500 //재 전송 이후에는 1500ms로 변경함
                            break
                        }
                    } else if ((byteRead > 1) && (numBytesRead == 0)) { // comand result
                        if (++resendCount <= 1) {
                            Logging.d("$logTag[serial_Read()]= COMAND RESEND\n")
                            val bResendData = request ?: USbSrialMakeComData(sendDataSave, sendLength)
                            startTick = Calendar.getInstance().timeInMillis
                            port.write(bResendData, 100)
                            byteRead = 0
                            continue
                        } else {
                            remainTick = 1500 //재 전송 이후에는 1500ms로 변경함
                            break
                        }
                    } else if (receivedRead[0] == 0x15.toByte()) { //nak
                        val bNakData = request ?: USbSrialMakeComData(sendDataSave, sendLength)
                        port.write(bNakData, 100)
                        byteRead = 0
                        continue
                    }

                    // Extra bytes beyond the counted length: five for a bare frame, and six when a
                    // leading ACK precedes it. For example, an ACK followed by a frame with
                    // counted length 10 needs 16 bytes buffered.
                    expectLen = when (receivedRead[0]) {
                        0x06.toByte() -> 6 //data result
                        else -> 5 //comand result
                    }

                    for (u in 0 until byteRead) {
                        if (receivedRead[u] == 0x02.toByte()) {
                            // The length is the byte two after STX times 100, plus the byte after
                            // it. Once that length plus expectLen is buffered, the loop condition
                            // fails and the worker ends.
                            receivedLen = 100 * ProtocolUtil.byteToInt(receivedRead[u + 2]) + ProtocolUtil.byteToInt(receivedRead[u + 3])
                            if (receivedLen + expectLen > byteRead && !::sendDataSave.isInitialized) break
                            // For a saved command starting with '1', a frame whose byte 4 is not
                            // 0xcd is dropped: the count resets and the timer restarts, so the
                            // worker waits for another frame.
                            if (sendDataSave[0] != '1'.code.toByte() || receivedRead[u + 4].toInt() == 0xcd) break
                            USbSrialMakeComData(sendDataSave, sendLength)
                            byteRead = 0
                            startTick = Calendar.getInstance().timeInMillis
                        }
                    }
                } catch (e: Exception) {
                    Logging.d("$logTag[serial_Read() THREAD ERROR]= ${e.message}\n")
                    // A "USB get_status request failed" error triggers up to three reconnects,
                    // each continuing the loop; after that it marks '@'. Any other message, unless
                    // it contains "Connection closed", also marks '@', and every exception ends
                    // the worker with fail set.
                    if (e.message!!.contains("USB get_status request failed")) {
                        Log.e(logTag, "USB GET_STATUS ERROR=${e.message}")
                        if (getstatusRetry < 3) {
                            if (reconnectPort()) {
                                getstatusRetry++
                                continue
                            } else {
                                responseData[4] = '@'.code.toByte()
                            }
                        } else {
                            responseData[4] = '@'.code.toByte()
                        }
                    }
                    if (!e.message!!.contains("Connection closed")) {
                        responseData[4] = '@'.code.toByte()
                    }
                    fail = true
                    break
                }
            }
        }
        var reader = thread(block = readLoop)
        while (true) {
            Thread.sleep(100) // 100ms
            val now = Calendar.getInstance()
            // The deadline applies only when remainTick is positive; when it expires, the port is
            // closed and status 'A' is returned.
            if (remainTick > 0 && now.timeInMillis - startTick > remainTick) {
                port.close()
                responseData[4] = 'A'.code.toByte()
                Logging.d("$logTag[serial_Read()] [TIMEOUT RETURN]\n")
                return Pair(responseData, false)
            }
            if (fail) {
                Logging.d("$logTag[serial_Read()] [threadAbnormalStop RETURN]\n")
                return Pair(responseData, false)
            }
            if (stopRequested == true) {
                port.close()
                // For command '1' the flag is cleared again after the stop, so the next read is
                // not aborted; other commands leave it set.
                if (sendDataSave[0] == '1'.code.toByte()) {
                    stopRequested = false
                    Thread.sleep(100)
                }
                Logging.d("$logTag[serial_Read()] [USB COMM STOP COMMAND RETRUN]\n")
                return Pair("".toByteArray(), false)
            }

            val returnbyte = ByteArray(1)
            for (u in 0 until byteRead) {
                // Frames are found by STX anywhere in the buffer, so bytes before it, such as an
                // ACK, are skipped. The scan waits until expectLen plus the counted length are
                // buffered.
                if (receivedRead[u] == 0x02.toByte()) { // STX
                    var packetLen = 100 * ProtocolUtil.byteToInt(receivedRead[u + 2]) + ProtocolUtil.byteToInt(receivedRead[u + 3])
                    if (expectLen + packetLen > byteRead) break
                    // The copied frame is the counted length plus five bytes, the last being the
                    // checksum of all the bytes before it. For example, a counted length of 10
                    // gives a 15-byte frame checked over its first 14 bytes.
                    packetLen += 5
                    val responseData = ByteArray(packetLen)
                    System.arraycopy(receivedRead, u, responseData, 0, packetLen)

                    if (ProtocolUtil.checksum(responseData, packetLen - 1) == responseData[packetLen - 1]) {
                        returnbyte[0] = 0x06  //ACK
                        return Pair(responseData, true)
                    } else {
                        Logging.d("$logTag[serial_Read()] [CRC ERROR]\n")
                        returnbyte[0] = 0x15  // NAK
                        // On a checksum mismatch, the worker is joined before byteRead is reset
                        // and a NAK sent, so the two threads do not touch the buffer at once. A
                        // fresh worker then reads the resent frame.
                        reader.join()
                        byteRead = 0
                        port.write(returnbyte, 100)
                        reader = thread(block = readLoop)
                        continue
                    }
                }
            }
        }
    }

}
