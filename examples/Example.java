/*
 * Builds a throwaway PKCS12 key store with the running JDK's keytool, then drives the provider
 * through a chain of steps: installing it, making key and trust managers, a loopback TLS round
 * trip, an https URL fetch and a PKCS#11 slot listing. The steps share their results through
 * static fields, so each one depends on what the earlier ones stored. A step that throws leaves
 * its fields unset and prints the failure, and the later steps still run. The serve thread answers
 * on the server socket until main closes it at the end.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse.IBMJSSEProvider;
import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.SoftTokenPKCS11;

/**
 * Uses the library as a caller would: provider, managers, TLS sockets, an
 * https: URL and the PKCS#11 slots. Each step prints its result or the
 * exception it ended with.
 */
public class Example {

    /**
     * Set by the install step. It stays null if that step fails, and then the later factory
     * lookups fail in turn.
     */
    static Provider provider;
    static KeyManager[] keyManagers;
    static TrustManager[] trustManagers;
    /**
     * Built in the socket step from both manager arrays. Nothing else uses it.
     */
    static SSLContext context;
    /**
     * Shared with the serve thread. It is also read by the URL step to find the port and by main
     * to close it.
     */
    static SSLServerSocket server;

    interface Step {
        Object run() throws Exception;
    }

    /**
     * Catches Throwable, not just Exception, so that an error in one step still lets the next step
     * run.
     */
    static void step(String name, Step step) {
        try {
            // The result is printed through its toString, so a step can return either a message or
            // an object.
            System.out.println(name + ": " + step.run());
        } catch (Throwable t) {
            System.out.println(name + ": failed with " + t);
        }
    }

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        // A fresh temporary directory keeps the generated key store apart from earlier runs.
        File dir = Files.createTempDirectory("example").toFile();
        File keyStoreFile = new File(dir, "localhost.p12");
        // Uses the keytool of the JDK running this program, found under java.home/bin.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        int status = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=IP:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "changeit")
                .inheritIO().start().waitFor();
        System.out.println("key store for 127.0.0.1 made by keytool: exit " + status);
        // The same key store serves as both key source and trust source, so client and server
        // accept each other's self-signed certificate.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }

        step("install the provider", () -> {
            // Registers the services globally before the instance below is handed to the
            // getInstance calls.
            IBMJSSEProvider.install();
            provider = new IBMJSSEProvider();
            return provider;
        });

        step("key managers", () -> {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), provider);
            kmf.init(keyStore, password);
            keyManagers = kmf.getKeyManagers();
            return keyManagers.length + " key manager(s)";
        });

        step("trust managers", () -> {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), provider);
            tmf.init(keyStore);
            trustManagers = tmf.getTrustManagers();
            return trustManagers.length + " trust manager(s)";
        });

        step("TLS server and client sockets", () -> {
            context = SSLContext.getInstance("TLS", provider);
            // Passing null for the SecureRandom leaves the choice of random source to the context.
            context.init(keyManagers, trustManagers, null);
            server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5,
                    java.net.InetAddress.getByName("127.0.0.1"));
            // The accept loop has to be running before the client connects, otherwise the client's
            // read below has no answer.
            new Thread(Example::serve).start();
            // Connects to the port the system picked, which is read back from the bound server
            // socket.
            try (Socket client = context.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                out.println("hello over TLS");
                // The server echoes the line, so a working round trip prints the same text that
                // was sent.
                return "server answered '" + new BufferedReader(
                        new InputStreamReader(client.getInputStream())).readLine() + "'";
            }
        });

        step("https: URL through the https handler", () -> {
            // If the socket step never created the server, the URL falls back to port 443.
            URL url = new URL("https://127.0.0.1:" + (server == null ? 443 : server.getLocalPort()) + "/");
            // The handshake here goes through the https handler's own socket factory, not the
            // context built above.
            try (InputStream in = url.openConnection().getInputStream()) {
                // The serve thread answers a GET with a five-byte body, which this decodes as
                // UTF-8.
                return new String(in.readAllBytes(), "UTF-8");
            }
        });

        step("PKCS#11 token slots", () -> {
            PKCS11 pkcs11 = new SoftTokenPKCS11(true);
            // The library must be initialized before slots are listed and finalized afterwards, in
            // that order.
            pkcs11.libInitialize();
            StringBuffer slots = new StringBuffer();
            for (PKCS11Slot slot : pkcs11.getSlotList(false)) {
                // Each slot is appended through its toString, followed by a space.
                slots.append(slot).append(' ');
            }
            pkcs11.libFinalize();
            return slots;
        });

        if (server != null) {
            // Closing the socket makes the blocked accept in serve throw, which ends its loop.
            server.close();
        }
    }

    /** Answers each line with an echo, or an HTTP request with a short reply */
    static void serve() {
        try {
            while (true) {
                // Handles one request per connection and closes the socket when the block exits.
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    String line = in.readLine();
                    if (line != null && line.startsWith("GET ")) {
                        // Skips the request headers up to the blank line that ends them.
                        while (!in.readLine().isEmpty()) {
                        }
                        // Content-Length 5 matches the five bytes of the body. Connection: close
                        // tells the client that the body ends with the connection.
                        out.print("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello");
                        out.flush();
                    } else {
                        out.println(line);
                    }
                }
            }
        } catch (Exception e) {
            // the server socket was closed
        }
    }
}
