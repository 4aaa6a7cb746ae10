/*
 * Stand-in for the game download server: serves one folder over HTTP on 127.0.0.1. A request
 * with "Range: bytes=N-" gets 206 with its Content-Range and the rest of the file; any other
 * request gets the whole file with 200. Run it alone with
 * java stubs/device/io/fensarix/joyorbit/device/GameServer.java FOLDER PORT
 */
package io.fensarix.joyorbit.device;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;

public final class GameServer {
  private GameServer() {}

  /** Port 0 takes a free port; the server's address tells which. */
  public static HttpServer start(File folder, int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      File file = new File(folder, exchange.getRequestURI().getPath());
      if (!file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      long length = file.length(), offset = 0;
      String range = exchange.getRequestHeaders().getFirst("Range");
      if (range != null && range.matches("bytes=\\d+-")) offset = Long.parseLong(range.substring(6, range.length() - 1));
      if (offset >= length) offset = 0;
      if (offset > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + '-' + (length - 1) + '/' + length);
      exchange.sendResponseHeaders(offset > 0 ? 206 : 200, length - offset);
      try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
        in.seek(offset);
        Channels.newInputStream(in.getChannel()).transferTo(out);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }
}
