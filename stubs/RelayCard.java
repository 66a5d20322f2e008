// A plain stand-in for the network relay card (a device), so that the app's relay buttons, Connect
// and Refresh can be tried on this machine. It is not the card: it keeps the states of relays
// 1-128 and answers in the form that MainActivity reads, by connecting back to the address that a
// command came from, on REPLY_PORT (the app's Local Port).
//
// Run: java stubs/RelayCard.java LISTEN_PORT REPLY_PORT
// LISTEN_PORT is the app's Remote Port; point the app's Remote IP at this machine (127.0.0.1).

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RelayCard {
    static final boolean[] energized = new boolean[129];
    static int replyPort;

    public static void main(String[] args) throws IOException {
        replyPort = Integer.parseInt(args[1]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("relay card stand-in: listening on " + args[0] + ", answering on " + args[1]);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    /** Acts on each line that one connection sends, until the app closes it. */
    static void serve(Socket socket) {
        try (Socket connection = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("read: " + line);
                String command = line.trim();
                String answer = "";
                if (command.equals("AR16Request")) {
                    answer = "AR16 Connect\n";
                } else if (command.equals("Refresh")) {
                    answer = states();
                } else if (command.matches("[0-9]{1,3}[ED]")) {
                    int relay = Integer.parseInt(command.substring(0, command.length() - 1));
                    if (relay >= 1 && relay <= 128) {
                        answer = set(relay, command.endsWith("E"));
                    }
                }
                if (!answer.isEmpty()) {
                    answer(connection.getInetAddress(), answer);
                }
            }
        } catch (IOException e) {
            System.out.println("connection: " + e.getMessage());
        }
    }

    static synchronized String set(int relay, boolean on) {
        energized[relay] = on;
        return state(relay);
    }

    static synchronized String states() {
        StringBuilder lines = new StringBuilder();
        for (int relay = 1; relay <= 128; relay++) {
            lines.append(state(relay));
        }
        return lines.toString();
    }

    /** One reply line: the relay's number, then EOK (energized) or DOK (de-energized). */
    static String state(int relay) {
        return relay + (energized[relay] ? "EOK" : "DOK") + "\n";
    }

    static void answer(InetAddress address, String lines) {
        try (Socket socket = new Socket(address, replyPort);
             Writer out = new OutputStreamWriter(socket.getOutputStream())) {
            out.write(lines);
            System.out.print("answered:\n" + lines);
        } catch (IOException e) {
            System.out.println("could not answer on " + address.getHostAddress() + ":" + replyPort + ": " + e.getMessage());
        }
    }
}
