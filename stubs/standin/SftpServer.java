/*
 * Stand-in for the app update SFTP server: Apache MINA SSHD serving SFTP on 127.0.0.1.
 * It accepts the user and password the TMS hands out (Settings "tms.uc.user", "tms.uc.password")
 * and serves the folder in Settings "sftp.root" (default target/sftp) as "/".
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public final class SftpServer {

    private final SshServer server;

    private SftpServer(SshServer server) {
        this.server = server;
    }

    public static SftpServer start(int port) throws IOException {
        Path root = Paths.get(Settings.get("sftp.root", "target/sftp")).toAbsolutePath();
        String user = Settings.get("tms.uc.user", "pos");
        String password = Settings.get("tms.uc.password", "pos");
        Files.createDirectories(root);
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        // With no file given, SimpleGeneratorHostKeyProvider makes a new host key in memory at
        // each start, so the host key a client sees changes from one run to the next.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((name, pass, session) -> {
            boolean ok = user.equals(name) && password.equals(pass);
            System.out.println("[SFTP] login " + name + (ok ? " ok" : " refused"));
            return ok;
        });
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void open(ServerSession session, String remoteHandle, Handle localHandle) {
                if (localHandle instanceof FileHandle) {
                    System.out.println("[SFTP] open " + localHandle.getFile());
                }
            }
        });
        server.setSubsystemFactories(Collections.singletonList(sftp));
        server.start();
        System.out.println("[SFTP] serving " + root + " on 127.0.0.1:" + server.getPort());
        return new SftpServer(server);
    }

    public int port() {
        return server.getPort();
    }

    public void close() throws IOException {
        server.stop(true);
    }
}
