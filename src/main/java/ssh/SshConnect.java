/*
 * Wraps one JSch SFTP session: connect opens the session and an sftp channel, download fetches one
 * file on ConnectionManager's thread, and another thread polls getState and getProgress. state
 * stays null until connect fails or a download ends, then holds TRUE for success and FALSE for
 * failure or cancellation. Cancellation goes through the shared ConnectionManager, so stop() there
 * ends a download started here.
 */
package ssh;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.nio.charset.StandardCharsets;

/* SFTP 접속 및 파일 다운로드 (JSch) */
public final class SshConnect {

    public final String tag = "SshConnect";
    public Context context;
    public Session session;
    public ChannelSftp channel;
    public volatile boolean finished;
    public volatile Boolean state;
    public volatile long doneBytes;
    public volatile long totalBytes;

    public SshConnect(Context context) {
        this.context = context;
    }

    /**
     * Nothing is thrown: any failure is logged and shows only as state FALSE, and session or
     * channel may stay set but unconnected. Each connect waits up to 10 s.
     */
    public final void connect(String user, String host, String password, int port) {
        try {
            this.session = new JSch().getSession(user, host, port);
            this.session.setPassword(password.getBytes(StandardCharsets.UTF_8));
            this.session.setConfig("StrictHostKeyChecking", "no");
            this.session.connect(10000);
            this.channel = (ChannelSftp) this.session.openChannel("sftp");
            this.channel.connect(10000);
        } catch (Exception e) {
            Log.e(this.tag, "connect error " + host + ":" + port + " " + e.getMessage());
            this.state = Boolean.FALSE;
        }
    }

    public final boolean isConnected() {
        // Both the session and the sftp channel must exist and be connected for this to be true.
        return this.session != null && this.session.isConnected() && this.channel != null && this.channel.isConnected();
    }

    public final void disconnect() {
        // Each is null-checked because connect may have failed before creating it; the channel
        // closes before the session it runs on.
        if (this.channel != null) {
            this.channel.disconnect();
        }
        if (this.session != null) {
            this.session.disconnect();
        }
    }

    public final Boolean getState() {
        return this.state;
    }

    /**
     * Returns {done, total, percent}; percent stays 0 until the total is known, e.g. 512 of 2048
     * bytes gives {512, 2048, 25}.
     */
    public final int[] getProgress() {
        long done = this.doneBytes;
        long total = this.totalBytes;
        return new int[]{(int) done, (int) total, total > 0 ? (int) (done * 100 / total) : 0};
    }

    /* 백그라운드 다운로드: remoteDir/file -> localDir + file */
    public final void download(String file, String remoteDir, String localDir) {
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.start(() -> {
            try {
                // mkdirs creates missing parent folders and only returns false when the folder
                // already exists.
                new File(localDir).mkdirs();
                this.channel.cd(remoteDir);
                // The local path is localDir + file with no separator added, so localDir must end
                // with '/' for the file to land inside it.
                this.channel.get(file, localDir + file, new SftpProgressMonitor() {
                    @Override
                    public void init(int op, String src, String dest, long max) {
                        totalBytes = max;
                    }

                    @Override
                    public boolean count(long count) {
                        doneBytes += count;
                        // Returning false makes JSch stop the transfer, which is how
                        // ConnectionManager.stop cancels a download.
                        return !manager.cancelled;
                    }

                    @Override
                    public void end() {
                    }
                });
                // Success needs both a completed get and no cancellation; finished is set only on
                // that path.
                if (manager.cancelled) {
                    this.state = Boolean.FALSE;
                } else {
                    this.state = Boolean.TRUE;
                    this.finished = true;
                }
            } catch (Exception e) {
                Log.e(this.tag, "download error " + remoteDir + "/" + file + " " + e.getMessage());
                this.state = Boolean.FALSE;
            }
        });
    }
}
