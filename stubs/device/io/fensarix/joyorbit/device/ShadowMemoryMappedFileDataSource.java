/*
 * Host patch for Robolectric, the device stand-in: the platform reads an APK's signing block
 * through a memory map that the host can't make, so this reads the same bytes through the file
 * channel instead. Named in robolectric.properties.
 */
package io.fensarix.joyorbit.device;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
  private FileDescriptor fd;
  private long start;
  private long size;

  @Implementation
  protected void __constructor__(FileDescriptor fd, long start, long size) {
    this.fd = fd;
    this.start = start;
    this.size = size;
  }

  @Implementation
  protected long size() { return size; }

  /** The stream is left open: closing it would close the caller's descriptor. */
  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int count)
      throws Exception {
    ByteBuffer buffer = ByteBuffer.allocate(count);
    FileChannel channel = new FileInputStream(fd).getChannel();
    while (buffer.hasRemaining()) {
      if (channel.read(buffer, start + offset + buffer.position()) < 0) throw new EOFException();
    }
    buffer.flip();
    var consume = digester.getClass().getClassLoader().loadClass("android.util.apk.DataDigester")
        .getDeclaredMethod("consume", ByteBuffer.class);
    consume.setAccessible(true);
    consume.invoke(digester, buffer);
  }
}
