// Stand-in for the device's android.net.LocalSocket under Robolectric, which cannot connect.
// Connects with Java 17's UNIX-domain SocketChannel (a long path through a short symlink);
// descriptors are recorded, not passed.
package host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** The descriptors last given to setFileDescriptorsForSend by any socket. */
    public static volatile FileDescriptor[] lastFdsForSend;

    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (channel != null) throw new IOException("already connected");
        // Only FILESYSTEM addresses connect in this stub, whereas Android's LocalSocket also
        // connects to ABSTRACT and RESERVED names.
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("host serves only FILESYSTEM sockets: " + endpoint.getName());
        }
        Path target = Path.of(endpoint.getName()).toAbsolutePath();
        Path link = null;
        if (target.toString().getBytes().length > 100) { // AF_UNIX paths are limited to 108 bytes
            Path dir = Files.createTempDirectory(Path.of(System.getProperty("java.io.tmpdir")), "ls");
            link = Files.createSymbolicLink(dir.resolve("s"), target);
        }
        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.connect(UnixDomainSocketAddress.of(link != null ? link : target));
        } catch (IOException | RuntimeException e) {
            ch.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (link != null) {
                Files.deleteIfExists(link);
                Files.deleteIfExists(link.getParent());
            }
        }
        channel = ch;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        lastFdsForSend = fds;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("not connected");
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
