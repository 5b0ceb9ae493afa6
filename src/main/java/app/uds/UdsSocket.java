/*
 * Wraps an Android LocalSocket bound to a filesystem-namespace path and moves length-prefixed
 * packets over it. connectAndHandshake opens a fresh socket, connects and sends a registration
 * packet. When the send id is 5100 it also requests device information, and the reply fills the
 * name, model and version fields. writePacket puts a 4-byte little-endian length in front of a
 * text header and data, and reconnects once on failure. readPacket polls until bytes arrive, then
 * reads one packet into udsReadData, the buffer that callers read and wipe. The idle and aborted
 * flags let a sender stop a read that is still polling.
 */
package app.uds;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.Pair;
import util.Crypto;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;

public final class UdsSocket {
   /**
    * Checked on each poll in readPacket. Every return path of readPacket calls markIdle, which
    * clears it.
    */
   public boolean aborted;
   /**
    * Set false when readPacket starts and back to true by markIdle. UdsSession checks it to decide
    * whether to abort before sending.
    */
   public boolean idle;
   public String socketPath;
   public String deviceName;
   public String deviceModel;
   public String deviceVersion;
   /**
    * Ids from the last connectAndHandshake, reused whenever writePacket has to reconnect.
    */
   public int sendId;
   public int recvId;
   public String lastError;
   public LocalSocket localSocket;
   public LocalSocketAddress socketAddress;
   /**
    * Holds the last packet body read. The device-information read in connectAndHandshake also
    * replaces it.
    */
   public byte[] udsReadData;
   public final String logTag;

   public UdsSocket() {
      this.logTag = "LocalSocketNice";
      this.socketPath = "/data/nicedata/uds_buffer";
      this.idle = true;
      this.deviceName = "";
      this.deviceModel = "";
      this.deviceVersion = "";
   }

   /**
    * Returns (length, buffer) for a packet. It returns (0, empty) on an abort or a zero length
    * prefix, and (-1, empty) when the probe write fails or the length is negative. Waiting uses
    * 100 ms sleeps with no overall time limit.
    */
   public final Pair<Integer, byte[]> readPacket() throws IOException, InterruptedException {
      this.idle = false;
      int available = 0;

      while(true) {
         if(available != 0) {
            break;
         }

         if(this.aborted) {
            Log.e(this.logTag, "UDS READ 강제 RETURN ");
            this.markIdle();
            return new Pair<>(Integer.valueOf(0), "".getBytes(Charsets.UTF_8));
         }

         // Only a zero-byte write is made from this array, so its contents are never sent.
         byte[] probe = new byte[4];
         probe[0] = (byte)1;

         try {
            // zero-length write fails once the peer has closed the socket
            this.getLocalSocket().getOutputStream().write(probe, 0, 0);
         } catch (Exception e) {
            this.lastError = e.getMessage();
            StringBuilder message = new StringBuilder("UDS SOCKET CLOSE=");
            message.append(this.lastError);
            Log.e(this.logTag, message.toString());
            this.markIdle();
            return new Pair<>(-1, "".getBytes(Charsets.UTF_8));
         }

         // available counts only bytes readable without blocking; zero means sleep and probe
         // again.
         available = this.getLocalSocket().getInputStream().available();
         if(available <= 0) {
            Thread.sleep(100L);
         } else {
            break;
         }
      }

      byte[] lengthBytes = new byte[4];
      // a packet may arrive in several pieces: read until the count is in or the stream ends
      for(int read = 0, n = 0; read < 4 && n >= 0; read += n) {
         n = this.getLocalSocket().getInputStream().read(lengthBytes, read, 4 - read);
      }
      // length prefix arrives little-endian
      ArraysKt.reverse(lengthBytes);
      // For example, received bytes 24 00 00 00 reverse to 00 00 00 24, which ByteBuffer reads
      // big-endian as 36. A top bit set after reversal makes the value negative, which is rejected
      // below.
      int length = ByteBuffer.wrap(lengthBytes).getInt();
      if(length < 0) {
         StringBuilder lengthError = new StringBuilder("UDS READ DATALEN ERROR=");
         lengthError.append(length);
         Log.e(this.logTag, lengthError.toString());
         this.markIdle();
         return new Pair<>(-1, "".getBytes(Charsets.UTF_8));
      }
      Crypto.Companion codec = Crypto.Companion;
      StringBuilder message = new StringBuilder("UDS READ DATALEN HEX=");
      message.append(codec.toHex(lengthBytes));
      Log.e(this.logTag, message.toString());
      message = new StringBuilder("UDS RECV DATALEN  =>");
      message.append(length);
      Log.e(this.logTag, message.toString());
      // The buffer is sized from the prefix, so each packet replaces the previous buffer.
      this.setUdsReadData(new byte[length]);
      for(int read = 0, n = 0; read < length && n >= 0; read += n) {
         n = this.getLocalSocket().getInputStream().read(this.getUdsReadData(), read, length - read);
      }
      // Idle is restored only after the whole body is read, so a send that arrives mid-body still
      // sees a busy socket.
      this.markIdle();
      return new Pair<>(Integer.valueOf(length), this.getUdsReadData());
   }

   /**
    * Called by every return of readPacket, and by UdsSession after it consumes an abort.
    */
   public final void markIdle() {
      this.idle = true;
      this.aborted = false;
   }

   /**
    * An IOException from close is rethrown unchecked.
    */
   public final void closeSocket() {
      try {
         this.getLocalSocket().close();
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Returns true at once if already connected. Otherwise a failed connect records lastError, logs
    * it and returns false instead of throwing.
    */
   public final boolean connect(LocalSocketAddress endpoint) {
      if(!this.getLocalSocket().isConnected()) {
         try {
            this.getLocalSocket().connect(endpoint);
            return true;
         } catch (Exception e) {
            this.lastError = e.getMessage();
            StringBuilder message = new StringBuilder("UDS CONNECT ERROR=");
            message.append(this.lastError);
            Log.e(this.logTag, message.toString());
         }

         return false;
      } else {
         return true;
      }
   }

   public final String getDeviceVersion() {
      return this.deviceVersion;
   }

   public final String getDeviceModel() {
      return this.deviceModel;
   }

   public final LocalSocket getLocalSocket() {
      return this.localSocket;
   }

   public final LocalSocketAddress getSocketAddress() {
      return this.socketAddress;
   }

   public final String getDeviceName() {
      return this.deviceName;
   }

   public final boolean isIdle() {
      return this.idle;
   }

   public final byte[] getUdsReadData() {
      return this.udsReadData;
   }

   public final boolean isAborted() {
      return this.aborted;
   }

   /**
    * Always returns true. The new socket stays unconnected until connect is called with the
    * address built here.
    */
   public final boolean openLocalSocket() {
      Log.e(this.logTag, "openLocalSocket()");
      // the socket replaced (closed or never connected) gives back its descriptor
      if(this.getLocalSocket() != null) {
         this.closeSocket();
      }
      this.setLocalSocket(new LocalSocket());
      this.setSocketAddress(new LocalSocketAddress(this.socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
      return true;
   }

   /**
    * Sends the header text and the first dataLength bytes of data as one packet. An unconnected
    * socket is first reconnected and registered again with the stored ids. A failed write closes
    * the socket, reconnects and retries once. Returns false if either reconnect or the retry
    * fails. The caller's data array is zeroed once it has been copied.
    */
   public final boolean writePacket(String header, byte[] data, int dataLength) throws IOException {
      if(!this.getLocalSocket().isConnected()) {
         Log.e(this.logTag, "UDS NOT CONNECTED!!!");
         if(!this.connectAndHandshake(this.sendId, this.recvId)) {
            return false;
         }
      }

      // For example, the registration header 0001 5100 0001 0000RG is 18 characters with no data,
      // so the prefix is 12 00 00 00 and 22 bytes are written.
      int bodyLength = header.length() + dataLength;
      byte[] packet = new byte[bodyLength + 4];

      // little-endian length prefix
      for(int index = 0; index < 4; ++index) {
         packet[index + 0] = (byte)(bodyLength >> index * 8);
      }

      Charset charset = Charsets.UTF_8;
      byte[] headerBytes = header.getBytes(charset);
      System.arraycopy(headerBytes, 0, packet, 4, header.length());
      System.arraycopy(data, 0, packet, header.length() + 4, dataLength);
      StringBuilder message = new StringBuilder("UDS SEND DATA LEN =");
      message.append(header.length() + 4 + dataLength);
      Log.e(this.logTag, message.toString());
      Arrays.fill(data, (byte)0);
      Arrays.fill(data, (byte)-1);
      Arrays.fill(data, (byte)0);

      try {
         this.getLocalSocket().getOutputStream().write(packet, 0, header.length() + 4 + dataLength);
         // The packet is wiped only after the first write succeeds, so the retry below still has
         // its bytes.
         Arrays.fill(packet, (byte)0);
         Arrays.fill(packet, (byte)-1);
         Arrays.fill(packet, (byte)0);
         return true;
      } catch (Exception e) {
         this.lastError = e.getMessage();
         message = new StringBuilder("UDS WRITE ERROR=");
         message.append(this.lastError);
         Log.e(this.logTag, message.toString());
         this.getLocalSocket().close();
         // connectAndHandshake replaces the socket, so the retry reaches the new one through
         // getLocalSocket.
         if(!this.connectAndHandshake(this.sendId, this.recvId)) {
            Log.e(this.logTag, "RECONNECT ERROR");
            return false;
         }

         try {
            this.getLocalSocket().getOutputStream().write(packet, 0, header.length() + 4 + dataLength);
            return true;
         } catch (Exception retryError) {
            this.lastError = retryError.getMessage();
            message = new StringBuilder("UDS RE WRITE ERROR=");
            message.append(this.lastError);
            Log.e(this.logTag, message.toString());
            return false;
         }
      }
   }

   public final void setLocalSocket(LocalSocket localSocket) {
      this.localSocket = localSocket;
   }

   public final void setSocketAddress(LocalSocketAddress socketAddress) {
      this.socketAddress = socketAddress;
   }

   public final void setUdsReadData(byte[] udsReadData) {
      this.udsReadData = udsReadData;
   }

   public final void setAborted(boolean aborted) {
      this.aborted = aborted;
   }

   /**
    * Stores the ids, then returns false only when connect fails, and true otherwise, whether or
    * not a device reply arrives. Any exception is rethrown unchecked.
    */
   public final boolean connectAndHandshake(int sendId, int recvId) {
      try {
         this.sendId = sendId;
         this.recvId = recvId;
         if(this.openLocalSocket() && this.connect(this.getSocketAddress())) {
            String seqText = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(1)}, 1));
            String sendText = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(this.sendId)}, 1));
            String recvText = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(this.recvId)}, 1));
            // The registration uses sequence 1, the two ids and the fixed suffix 0000RG with no
            // data. The socket is already connected here, so writePacket sends it without
            // reconnecting.
            String header = seqText + sendText + recvText + "0000RG";
            Charset charset = Charsets.UTF_8;
            byte[] empty = "".getBytes(charset);
            this.writePacket(header, empty, 0);
            // endpoint 5100 also reports device information
            if(this.sendId == 5100) {
               seqText = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(2)}, 1));
               sendText = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(this.sendId)}, 1));
               recvText = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(this.recvId)}, 1));
               header = seqText + sendText + recvText + "0000DI";
               empty = "".getBytes(charset);
               this.writePacket(header, empty, 0);

               // Checks for the reply up to 11 times, 100 ms apart, with attempt running from 0
               // through 10. If nothing arrives, the device fields keep their previous values.
               int attempt = 0;
               do {
                  if(this.getLocalSocket().getInputStream().available() > 0) {
                     Pair<Integer, byte[]> packet = this.readPacket();
                     int length = packet.getFirst().intValue();
                     byte[] data = packet.getSecond();
                     // The three 20-byte fields sit at offsets 23, 43 and 63, so 83 bytes are
                     // needed. A shorter reply leaves the fields unchanged.
                     if(length >= 83 && data.length >= 83) {
                        // keep only characters above the space character
                        CharSequence text = StringsKt.decodeToString(ArraysKt.copyOfRange(data, 23, 43));
                        StringBuilder builder = new StringBuilder();
                        int textLength = text.length();
                        for(int index = 0; index < textLength; index++) {
                           char ch = text.charAt(index);
                           if(ch > 32) {
                              builder.append(ch);
                           }
                        }
                        this.deviceName = builder.toString();

                        CharSequence text1 = StringsKt.decodeToString(ArraysKt.copyOfRange(data, 43, 63));
                        StringBuilder builder1 = new StringBuilder();
                        int textLength1 = text1.length();
                        for(int index = 0; index < textLength1; index++) {
                           char ch = text1.charAt(index);
                           if(ch > 32) {
                              builder1.append(ch);
                           }
                        }
                        this.deviceModel = builder1.toString();

                        CharSequence text2 = StringsKt.decodeToString(ArraysKt.copyOfRange(data, 63, 83));
                        StringBuilder builder2 = new StringBuilder();
                        int textLength2 = text2.length();
                        for(int index = 0; index < textLength2; index++) {
                           char ch = text2.charAt(index);
                           if(ch > 32) {
                              builder2.append(ch);
                           }
                        }
                        this.deviceVersion = builder2.toString();
                     }

                     // The first packet that arrives ends the wait, whether or not it carried the
                     // device fields.
                     return true;
                  }

                  Thread.sleep(100L);
               } while(++attempt <= 10);
            }

            return true;
         } else {
            return false;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
