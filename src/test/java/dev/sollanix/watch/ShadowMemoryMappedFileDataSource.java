package dev.sollanix.watch;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in, not app code: Robolectric has no mmap, so the APK signature verifier's data
 * source reads the APK through a FileChannel instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    FileDescriptor fd; long position, size;

    @Implementation protected void __constructor__(FileDescriptor fd, long position, long size) { this.fd = fd; this.position = position; this.size = size; }
    @Implementation protected long size() { return size; }
    @Implementation protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int length) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining() && channel.read(buffer, position + offset + buffer.position()) >= 0) {}
        buffer.flip();
        Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }
}
