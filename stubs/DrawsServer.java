// Stand-in for the draws server, which can't be had here: serves /express-entry/draws.php over
// HTTPS on 127.0.0.1:443 as {"stale": ..., "rounds": FILE}, reading FILE on every request; stale
// when FILE is older than 14 days. Run as root: java stubs/DrawsServer.java FILE
import com.sun.net.httpserver.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class DrawsServer {
    public static void main(String[] a) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(KeyStore.getInstance(new File("stubs/draws.p12"), pw), pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Path file = Path.of(a[0]);
        s.createContext("/express-entry/draws.php", x -> {
            long age = System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis();
            byte[] body = ("{\"stale\": " + (age > 14 * 86_400_000L) + ", \"rounds\": " + Files.readString(file) + "}").getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        System.out.println("listening");
    }
}
