/*
 * Stand-in for the tracking server that W_service talks to, which no registry serves: a small
 * working server of the same TCP protocol, on 127.0.0.1.
 *   login "#L#id;password" ("NA" without a password) -> "#AL#1", or "#AL#0" for an unknown unit
 *   ping "#P#" -> "#AP#"
 *   "#SD#date;time;lat;N/S;lon;E/W;speed;course;height;sats" -> fix printed in degrees, "#ASD#1"
 *   "#M#text" -> text printed, "#AM#1"
 *   "#I#size;index;last;date;time;name" + size raw bytes -> "#AI#index;1"; after the last part the
 *       image is written under its name to the image folder and "#AI#1" follows
 *   a refused packet gets its answer with 0. A line typed on standard input goes to the unit as
 *   "#M#line" ("lat|lon|title|text" is a position message).
 * Run: java stubs/test/stubs/TrackingServer.java [port] [image folder] [unit[:password] ...]
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer implements Closeable {
    private final ServerSocket server;
    private final File imageDir;
    private final Map<String, String> units;
    private final PrintStream log;
    private final List<Unit> connected = new CopyOnWriteArrayList<>();

    /** units: id to password, "NA" for a unit without one. */
    public TrackingServer(int port, File imageDir, Map<String, String> units, PrintStream log)
            throws IOException {
        this.imageDir = imageDir;
        this.units = units;
        this.log = log;
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Bound to the loopback address only, so just a unit or emulator on this machine can
        // connect.
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(this::accept, "tracking-server");
        accept.setDaemon(true);
        accept.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Unit unit = new Unit(server.accept());
                Thread thread = new Thread(unit::serve, "tracking-unit");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Sends a text message to every logged-in unit. */
    public void message(String text) {
        boolean sent = false;
        for (Unit unit : connected) {
            if (unit.id != null) {
                log("to " + unit.id + ": " + text);
                unit.send("#M#" + text);
                sent = true;
            }
        }
        if (!sent)
            log("no unit logged in, not sent: " + text);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Unit unit : connected)
            unit.socket.close();
    }

    private synchronized void log(String line) {
        log.println("[tracking server] " + line);
        log.flush();
    }

    /** "ddMMyy;HHmmss;ddmm.mmmm;N;dddmm.mmmm;E;speed;course;height;sats" in degrees, else null. */
    static String parseFix(String body) {
        String[] f = body.split(";", -1);
        if (f.length != 10 || !f[0].matches("\\d{6}") || !f[1].matches("\\d{6}")
                || !f[3].matches("[NS]") || !f[5].matches("[EW]"))
            return null;
        try {
            double lat = degrees(f[2], 2) * (f[3].equals("S") ? -1 : 1);
            double lon = degrees(f[4], 3) * (f[5].equals("W") ? -1 : 1);
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
                return null;
            return String.format(Locale.US,
                    "%s.%s.20%s %s:%s:%s UTC lat %.6f lon %.6f speed %.1f km/h course %d height %d m sats %d",
                    f[0].substring(0, 2), f[0].substring(2, 4), f[0].substring(4), f[1].substring(0, 2),
                    f[1].substring(2, 4), f[1].substring(4), lat, lon, Double.parseDouble(f[6]),
                    Integer.parseInt(f[7]), Integer.parseInt(f[8]), Integer.parseInt(f[9]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // degrees and minutes, the degrees in the first digits: "5545.1200000" -> 55.752
    private static double degrees(String value, int digits) {
        if (!value.matches("\\d{" + digits + "}\\d{2}\\.\\d+"))
            throw new NumberFormatException(value);
        double minutes = Double.parseDouble(value.substring(digits));
        if (minutes >= 60)
            throw new NumberFormatException(value);
        return Integer.parseInt(value.substring(0, digits)) + minutes / 60;
    }

    private class Unit {
        final Socket socket;
        String id;
        final Map<String, ByteArrayOutputStream> images = new HashMap<>();

        Unit(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            connected.add(this);
            log("unit connected from " + socket.getRemoteSocketAddress());
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                String line;
                while ((line = readLine(in)) != null)
                    handle(line, in);
            } catch (IOException e) {
                // connection lost
            } finally {
                connected.remove(this);
                log("unit " + id + " disconnected");
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        synchronized void send(String answer) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // the unit's reader ends the connection
            }
        }

        void handle(String line, InputStream in) throws IOException {
            if (line.startsWith("#L#")) {
                String[] f = line.substring(3).split(";", -1);
                boolean known = f.length == 2 && f[1].equals(units.get(f[0]));
                id = known ? f[0] : null;
                log(known ? "unit " + id + " logged in" : "login refused: " + line.substring(3));
                send(known ? "#AL#1" : "#AL#0");
            } else if (line.equals("#P#")) {
                send("#AP#");
            } else if (line.startsWith("#I#")) {
                image(line.substring(3).split(";", -1), in);
            } else if (id == null) {
                log("refused before login: " + line);
                send(line.startsWith("#SD#") ? "#ASD#0" : line.startsWith("#M#") ? "#AM#0" : "#AL#0");
            } else if (line.startsWith("#SD#")) {
                // A valid fix is only logged, not kept, so nothing here can be asked for later.
                String fix = parseFix(line.substring(4));
                log(fix == null ? "malformed position refused: " + line : id + " position " + fix);
                send(fix == null ? "#ASD#0" : "#ASD#1");
            } else if (line.startsWith("#M#")) {
                log(id + " message: " + line.substring(3));
                send("#AM#1");
            } else {
                // An unknown packet from a logged-in unit gets no answer at all.
                log("unknown packet: " + line);
            }
        }

        // size;index;last;date;time;name, then size bytes
        void image(String[] f, InputStream in) throws IOException {
            int size = Integer.parseInt(f[0]);
            int index = Integer.parseInt(f[1]);
            int last = Integer.parseInt(f[2]);
            // Only the last path element of the sent name is kept, so a name with folders in it is
            // written straight into the image folder.
            String name = new File(f[5]).getName();
            // The part is read before any check, so a refused part's bytes are not taken as the
            // next line.
            byte[] part = in.readNBytes(size);
            if (part.length < size)
                throw new IOException("image part cut short");
            ByteArrayOutputStream image = images.get(name);
            // A part is refused before login, and a later part is refused unless part 0 of the
            // same name started an image and its index is not past last.
            if (id == null || (index > 0 && (image == null || index > last))) {
                log("image part refused: " + name + " " + index);
                send("#AI#" + index + ";0");
                return;
            }
            if (index == 0)
                images.put(name, image = new ByteArrayOutputStream());
            image.write(part);
            send("#AI#" + index + ";1");
            if (index == last) {
                imageDir.mkdirs();
                File file = new File(imageDir, name);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    image.writeTo(out);
                }
                images.remove(name);
                log(id + " image " + name + " (" + image.size() + " bytes) written to " + file.getPath());
                send("#AI#1");
            }
        }
    }

    // a line up to "\n", without the "\r" before it; null at the end of the stream
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            line.write(b);
        if (b == -1 && line.size() == 0)
            return null;
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20460;
        File dir = new File(args.length > 1 ? args[1] : "received");
        Map<String, String> units = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] unit = args[i].split(":", 2);
            units.put(unit[0], unit.length > 1 ? unit[1] : "NA");
        }
        TrackingServer server = new TrackingServer(port, dir, units, System.out);
        server.log("listening on 127.0.0.1:" + port + " for " + units.keySet()
                + "; a line typed here goes to the unit");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null)
            server.message(line);
        // Once standard input ends, the main thread waits forever so that the daemon threads keep
        // serving units.
        Thread.currentThread().join();
    }
}
