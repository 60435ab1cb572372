// Stand-in for the game's time server, which can't be had here. It answers GET /eldata.php with the
// JSON array held in the file named on its command line, read anew at each request, so the file can
// be changed while it runs. The app reaches it through the JDK's proxy settings:
//   java stubs/timeserver/TimeServer.java PORT FILE
package timeserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class TimeServer {

   public static void main(String[] args) throws IOException {
      serve(Integer.parseInt(args[0]), Path.of(args[1]));
      System.out.println("Serving " + args[1] + " on 127.0.0.1:" + args[0]);
   }

   public static HttpServer serve(int port, Path file) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/eldata.php", exchange -> {
         byte[] body = Files.readAllBytes(file);
         exchange.getResponseHeaders().set("Content-Type", "application/json");
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      return server;
   }
}
