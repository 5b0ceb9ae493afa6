// Stand-in for the host part of android.net.LocalSocket that Robolectric lacks: a shadow over a JDK 17
// Unix-domain SocketChannel. The address name N maps to the file System.getProperty("pos.uds.root", "") + N.
// A reader thread fills a buffer so that available() tells what has arrived; once the peer has closed,
// writes (also zero-length ones) fail, as on the device.
package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Writes longer than this fail, as a send the device refuses would (tests set it, then set it back). */
    public static volatile int failWritesLongerThan = Integer.MAX_VALUE;
    private SocketChannel channel;
    private boolean closed;
    private boolean peerClosed;
    private byte[] buffer = new byte[4096];
    private int count;
    private final InputStream in = new In();
    private final OutputStream out = new Out();

    /**
     * The sockType argument is ignored, so every socket here is a stream over a Unix-domain
     * channel, whereas LocalSocket also offers datagram and sequenced-packet types.
     */
    @Implementation
    protected void __constructor__(int sockType) {
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        synchronized (this) {
            if (channel != null) {
                throw new IOException("already connected");
            }
        }
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            // Only the address name is used, appended to the pos.uds.root prefix as a file path;
            // the address namespace (abstract, reserved or filesystem), which LocalSocket honours,
            // is ignored.
            opened.connect(UnixDomainSocketAddress.of(System.getProperty("pos.uds.root", "") + endpoint.getName()));
        } catch (IOException e) {
            opened.close();
            throw e;
        }
        synchronized (this) {
            channel = opened;
        }
        Thread reader = new Thread(this::readLoop, "LocalSocket-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The timeout is ignored and this connects as the one-argument form does, whereas
     * LocalSocket's timed connect throws UnsupportedOperationException.
     */
    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        connect(endpoint);
    }

    @Implementation
    protected synchronized boolean isConnected() {
        return channel != null;
    }

    @Implementation
    protected synchronized boolean isClosed() {
        return closed;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        checkOpen();
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        checkOpen();
        return out;
    }

    @Implementation
    protected void close() throws IOException {
        SocketChannel toClose;
        synchronized (this) {
            closed = true;
            toClose = channel;
            notifyAll();
        }
        if (toClose != null) {
            toClose.close();
        }
    }

    private synchronized void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("socket closed");
        }
        if (channel == null) {
            throw new IOException("socket not created");
        }
    }

    private void readLoop() {
        ByteBuffer chunk = ByteBuffer.allocate(65536);
        try {
            while (true) {
                chunk.clear();
                if (channel.read(chunk) < 0) {
                    break;
                }
                synchronized (this) {
                    if (count + chunk.position() > buffer.length) {
                        byte[] bigger = new byte[Math.max(buffer.length * 2, count + chunk.position())];
                        System.arraycopy(buffer, 0, bigger, 0, count);
                        buffer = bigger;
                    }
                    System.arraycopy(chunk.array(), 0, buffer, count, chunk.position());
                    count += chunk.position();
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // closed here or reset by the peer: both end the stream
        }
        synchronized (this) {
            peerClosed = true;
            notifyAll();
        }
    }

    private final class In extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (ShadowLocalSocket.this) {
                while (count == 0 && !peerClosed && !closed) {
                    try {
                        ShadowLocalSocket.this.wait();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                if (closed) {
                    throw new IOException("socket closed");
                }
                if (count == 0) {
                    return len == 0 ? 0 : -1;
                }
                int n = Math.min(len, count);
                System.arraycopy(buffer, 0, b, off, n);
                System.arraycopy(buffer, n, buffer, 0, count - n);
                count -= n;
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (ShadowLocalSocket.this) {
                return count;
            }
        }
    }

    private final class Out extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            SocketChannel target;
            synchronized (ShadowLocalSocket.this) {
                if (closed) {
                    throw new IOException("socket closed");
                }
                if (peerClosed || len > failWritesLongerThan) {
                    throw new IOException("Broken pipe");
                }
                target = channel;
            }
            ByteBuffer data = ByteBuffer.wrap(b, off, len);
            while (data.hasRemaining()) {
                target.write(data);
            }
        }
    }
}
