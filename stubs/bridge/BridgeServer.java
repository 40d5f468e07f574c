/*
 * Stand-in for the bridge server that relays the app's SQL to the shop's ERP database (MySQL), which
 * can't be had here; written from the app's client side, etc/MyBridge.java. It listens on this
 * machine only, on the port of its settings (bridge.properties), and opens each connection's
 * database through MariaDB's JDBC driver.
 *
 * Each connection: on accept one plain line, a random string; the connection's key is the key base
 * of the settings followed by it. Every later line, both ways, is encrypted as etc/Crypto does it
 * (AES keyed by the MD5 of the key, Base64). The client's lines:
 *   C host,port,db,user,password   opens the database; answers OK or the error's text
 *   Etoken                         answers the token (no space after E)
 *   Q sql                          one line a row, a JSON object of column label to the Base64 of
 *                                  the value's text in ISO-8859-1 (NULLs left out), then EOQ; ERROR
 *                                  where the query fails
 *   U sql                          runs it; answers OK or the error's text
 *   D                              closes the connection
 *
 * Run: java -cp mariadb-java-client.jar stubs/bridge/BridgeServer.java stubs/bridge/bridge.properties
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BridgeServer {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        String keyBase = settings.getProperty("keyBase");
        try (ServerSocket server = new ServerSocket(Integer.parseInt(settings.getProperty("port")), 50,
                InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, keyBase)).start();
            }
        }
    }

    private static void serve(Socket socket, String keyBase) {
        Connection db = null;
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            String random = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
            out.println(random);
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("MD5")
                    .digest((keyBase + random).getBytes(StandardCharsets.UTF_8)), "AES");
            String line;
            while ((line = in.readLine()) != null) {
                String command = crypt(key, Cipher.DECRYPT_MODE, line);
                String argument = command.length() > 2 ? command.substring(2) : "";
                switch (command.isEmpty() ? ' ' : command.charAt(0)) {
                    case 'C':
                        if (db != null)
                            db.close();
                        try {
                            String[] c = argument.split(",", 5);
                            db = DriverManager.getConnection("jdbc:mariadb://" + c[0] + ":" + c[1] + "/" + c[2], c[3], c[4]);
                            send(out, key, "OK");
                        } catch (Exception e) {
                            db = null;
                            send(out, key, String.valueOf(e.getMessage()));
                        }
                        break;
                    case 'E':
                        send(out, key, command.substring(1));
                        break;
                    case 'Q':
                        query(db, argument, out, key);
                        break;
                    case 'U':
                        try (Statement statement = db.createStatement()) {
                            statement.executeUpdate(argument);
                            send(out, key, "OK");
                        } catch (Exception e) {
                            send(out, key, String.valueOf(e.getMessage()));
                        }
                        break;
                    case 'D':
                        return;
                }
            }
        } catch (Exception e) {
            System.err.println("bridge: " + e);
        } finally {
            try {
                if (db != null)
                    db.close();
            } catch (Exception e) {
                System.err.println("bridge: " + e);
            }
        }
    }

    private static void query(Connection db, String sql, PrintWriter out, SecretKeySpec key) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Statement statement = db.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                StringBuilder row = new StringBuilder("{");
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String value = rs.getString(i);
                    if (value == null)
                        continue;
                    if (row.length() > 1)
                        row.append(',');
                    row.append('"').append(meta.getColumnLabel(i).replace("\\", "\\\\").replace("\"", "\\\""))
                            .append("\":\"")
                            .append(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.ISO_8859_1)))
                            .append('"');
                }
                rows.append(crypt(key, Cipher.ENCRYPT_MODE, row.append('}').toString())).append('\n');
            }
        } catch (Exception e) {
            send(out, key, "ERROR");
            return;
        }
        out.print(rows);
        send(out, key, "EOQ");
    }

    private static void send(PrintWriter out, SecretKeySpec key, String text) throws Exception {
        out.println(crypt(key, Cipher.ENCRYPT_MODE, text));
    }

    private static String crypt(SecretKeySpec key, int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, key);
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
