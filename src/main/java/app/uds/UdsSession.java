/*
 * Runs one request and response exchange at a time over a UdsSocket, which the constructor
 * connects and registers with the given source and target ids. sendCommand advances the sequence
 * number, builds a text header, puts a 4-byte little-endian count in front of the command data and
 * hands both to the socket. receiveResponse then reads packets until one carries that same
 * sequence number. buildFrame reuses the van code, command type and first command byte kept by the
 * last send, so error frames need a send to have happened first.
 */
package app.uds;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import app.cardreader.CardReaderCodes;
import kotlin.collections.ArraysKt;
import kotlin.Pair;
import kotlin.text.Charsets;
import kotlin.random.Random;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class UdsSession {
   /**
    * Taken from the first 16 bytes of each received packet of 36 bytes or more whose byte 35 is
    * neither 51 nor 52; this happens before the sequence check. It is empty until then.
    */
   public String responseHeader;
   public int seqNum;
   public int sourceId;
   public int targetId;
   public String vanCode;
   public String cmdType;
   public byte cmdCode;
   public UdsSocket socket;
   public final Charset charset;
   public String logTag;

   public UdsSession(int sourceId, int targetId) {
      this.socket = new UdsSocket();
      this.charset = Charsets.UTF_8;
      // A start above 9989 wraps to 1 on the first send: for example, 9990 becomes 9991 and is
      // then reset to 1.
      this.seqNum = RangesKt.random(new IntRange(1, 9999), Random.Default);
      this.responseHeader = "";
      this.logTag = "IPCUDSmain";
      this.sourceId = sourceId;
      this.targetId = targetId;
      this.socket.connectAndHandshake(sourceId, targetId);
   }

   public final String getResponseHeader() {
      return this.responseHeader;
   }

   /**
    * Returns (true, empty bytes) once the packet is written, or (false, an error frame) if the
    * socket cannot write even after reconnecting. cmdData needs at least one byte. It and the
    * framed copy are zeroed after use, so the caller cannot reuse cmdData.
    */
   public final Pair<Boolean, byte[]> sendCommand(String vanCode, String cmdType, byte[] cmdData, byte[] portInfo) {
      boolean success = false;
      int nextSeqNum = this.seqNum + 1;

      this.seqNum = nextSeqNum;
      // Keeps the sequence number within 1 to 9990, so it fits the four-digit header field.
      if(this.seqNum > 9990) {
         nextSeqNum = 1;
      } else {
         nextSeqNum = this.seqNum;
      }

      this.seqNum = nextSeqNum;
      this.vanCode = vanCode;
      this.cmdType = cmdType;
      this.cmdCode = cmdData[0];
      if(!this.socket.isIdle()) {
         // interrupt a pending read before sending
         this.socket.setAborted(true);
         try {
            // The 200 ms wait is longer than the 100 ms poll sleep in readPacket, which gives a
            // polling read time to see the flag and return.
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            throw sneakyThrow(e);
         }
      }

      String seqText = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(this.seqNum)}, 1));
      String sourceText = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(this.sourceId)}, 1));
      String targetText = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(this.targetId)}, 1));
      // For example, sequence 12, source 5100 and target 1 give 001251000001, followed by the van
      // code and command type.
      String header = seqText + sourceText + targetText + vanCode + cmdType;
      // Three command bytes and two port bytes make a 9-byte array that starts 03 00 00 00.
      int packetLength = cmdData.length + 4 + portInfo.length;
      byte[] packet = new byte[packetLength];
      int index = 0;

      // little-endian length of the command data
      while(index < 4) {
         packet[index + 0] = (byte)(cmdData.length >> index * 8);
         ++index;
      }

      System.arraycopy(cmdData, 0, packet, 4, cmdData.length);
      System.arraycopy(portInfo, 0, packet, cmdData.length + 4, portInfo.length);
      Arrays.fill(cmdData, (byte)0);
      Arrays.fill(cmdData, (byte)-1);
      Arrays.fill(cmdData, (byte)0);
      boolean written;
      try {
         written = this.socket.writePacket(header, packet, packetLength);
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
      Arrays.fill(packet, (byte)0);
      Arrays.fill(packet, (byte)-1);
      Arrays.fill(packet, (byte)0);
      if(!written) {
         byte[] frame = this.buildFrame((byte)1, "UDS SOCKET SEND ERROR");
         return new Pair<>(Boolean.valueOf(success), frame);
      } else {
         return new Pair<>(Boolean.valueOf(true), "".getBytes(Charsets.UTF_8));
      }
   }

   /**
    * Packets with a different sequence number are logged and skipped. A zero length, which
    * readPacket also returns after an abort, gives (true, empty). Anything under 36 bytes,
    * including the -1 for a closed socket, gives (false, error frame). A sequence field that is
    * not a number throws NumberFormatException.
    */
   public final Pair<Boolean, byte[]> receiveResponse() throws IOException, InterruptedException {
      byte[] returnudsData;
      while(true) {
         if(this.socket.isAborted()) {
            // taken as readPacket takes an abort: cleared, and answered as its aborted read
            this.socket.markIdle();
            return new Pair<>(Boolean.valueOf(true), "".getBytes(Charsets.UTF_8));
         }

         Pair<Integer, byte[]> packet = this.socket.readPacket();
         int length = packet.getFirst().intValue();
         byte[] data = packet.getSecond();
         if(length == 0) {
            Log.e(this.logTag, "RECV 0000");
            return new Pair<>(Boolean.valueOf(true), data);
         }

         if(length < 36 || data == null || data.length < 36) {
            data = this.buildFrame((byte)1, "UDS SOCKET READ ERROR");
            return new Pair<>(Boolean.valueOf(false), data);
         }

         if(this.socket.getUdsReadData()[35] != (byte)51 && this.socket.getUdsReadData()[35] != (byte)52) {
            byte[] header = ArraysKt.copyOfRange(this.socket.getUdsReadData(), 0, 16);
            this.responseHeader = new String(header, Charsets.UTF_8);
         }

         int expectedSeqNum = this.seqNum;
         String seqText = new String(this.socket.getUdsReadData(), 16, 4, Charsets.UTF_8);
         if(Integer.parseInt(seqText) != expectedSeqNum) {
            Log.e(this.logTag, "SeqNum Error");
         } else {
            // The payload starts at offset 28, and the 36-byte minimum leaves at least 8 bytes, so
            // indices 6 and 7 below exist. The shared read buffer is then wiped.
            returnudsData = ArraysKt.copyOfRange(this.socket.getUdsReadData(), 28, this.socket.getUdsReadData().length);
            Arrays.fill(this.socket.getUdsReadData(), (byte)0);
            Arrays.fill(this.socket.getUdsReadData(), (byte)-1);
            Arrays.fill(this.socket.getUdsReadData(), (byte)0);
            break;
         }
      }

      // A nonzero byte 6 replaces the payload with the message CardReaderCodes builds from bytes 6
      // and 7 and the last van code.
      if(returnudsData[6] != (byte)0) {
         returnudsData = new byte[]{returnudsData[6], returnudsData[7]};
         CardReaderCodes.MessageBuilder builder = CardReaderCodes.instance;
         returnudsData = builder.buildMessage(this.vanCode, returnudsData);
         return new Pair<>(Boolean.valueOf(true), returnudsData);
      } else {
         return new Pair<>(Boolean.valueOf(true), returnudsData);
      }
   }

   /**
    * Lays out van code, command type, result byte, cmdCode and message text in that order. A
    * 2-character van code, a 2-character command type and the message ERR make 2+2+1+1+3 = 9
    * bytes.
    */
   public final byte[] buildFrame(byte resultCode, String message) {
      int vanCodeLength = this.vanCode.length();
      int cmdTypeLength = this.cmdType.length();
      byte[] frame = new byte[vanCodeLength + cmdTypeLength + 1 + 1 + message.length()];
      Charset charset = Charsets.UTF_8;
      byte[] bytes = this.vanCode.getBytes(charset);
      System.arraycopy(bytes, 0, frame, 0, this.vanCode.length());
      bytes = this.cmdType.getBytes(charset);
      System.arraycopy(bytes, 0, frame, this.vanCode.length(), this.cmdType.length());
      frame[this.vanCode.length() + this.cmdType.length()] = resultCode;
      frame[this.vanCode.length() + this.cmdType.length() + 1] = this.cmdCode;
      bytes = message.getBytes(charset);
      System.arraycopy(bytes, 0, frame, this.vanCode.length() + this.cmdType.length() + 1 + 1, message.length());
      return frame;
   }

   public final UdsSocket getSocket() {
      return this.socket;
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
