// A stand-in for a SHOUTcast-style stream server, for trying the app's live stream on this machine.
// Run: java stubs/streamserver/StreamServer.java [port] [audiofile]   (port 8000 by default; the
// file defaults to the first .wav of the app's playlist assets). Listens on 127.0.0.1 only.
//   /listen.pls  a PLS playlist naming http://127.0.0.1:PORT/stream
//   /stream      the audio file in a loop, at its own byte rate
//   /7.html      <html><body>current,status,peak,max,unique,bitrate,title</body></html>
//                computed from the open /stream connections

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StreamServer {

    static final String ASSETS = "src/main/assets/Audio535506/playlist_976362_781143_535506";
    static final int MAX_LISTENERS = 32;

    final byte[] header;
    final byte[] data;
    final int byteRate;
    final String title;
    /** Open /stream connections per client address. */
    final Map<String, Integer> listeners = new HashMap<>();
    int current;
    int peak;

    StreamServer(File file) throws IOException {
        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0;
        int pos = 12;
        // Walk the RIFF chunks: "fmt " gives the byte rate, "data" the samples.
        while (true) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            int size = b.getInt(pos + 4);
            if (id.equals("fmt ")) {
                rate = b.getInt(pos + 16);
            } else if (id.equals("data")) {
                // Both sizes say "unknown" (all ones), as a live WAV stream has no end.
                header = Arrays.copyOf(wav, pos + 8);
                ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(pos + 4, -1);
                data = Arrays.copyOfRange(wav, pos + 8, Math.min(wav.length, pos + 8 + size));
                break;
            }
            pos += 8 + size + (size & 1);
        }
        byteRate = rate;
        title = file.getName().replaceFirst("\\.[^.]*$", "");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File file;
        if (args.length > 1) {
            file = new File(args[1]);
        } else {
            File[] wavs = new File(ASSETS).listFiles((d, n) -> n.endsWith(".wav"));
            if (wavs == null || wavs.length == 0) {
                throw new IOException("No .wav in " + ASSETS + "; run from the project folder or name a file");
            }
            Arrays.sort(wavs);
            file = wavs[0];
        }
        StreamServer s = new StreamServer(file);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/listen.pls", ex -> s.send(ex, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:"
                + port + "/stream\nTitle1=" + s.title + "\nLength1=-1\nVersion=2\n"));
        server.createContext("/7.html", ex -> s.send(ex, "text/html", s.statusLine()));
        server.createContext("/stream", s::stream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Streaming " + file + " on http://127.0.0.1:" + port + "/listen.pls");
    }

    void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    synchronized String statusLine() {
        // The status field is always 1 here, whereas a SHOUTcast server reports whether a source
        // is connected; the bitrate comes from the WAV byte rate, for example 176400 bytes per
        // second gives 1411.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
                + (byteRate * 8 / 1000) + "," + title + "</body></html>";
    }

    synchronized void count(String address, int delta) {
        current += delta;
        peak = Math.max(peak, current);
        int n = listeners.getOrDefault(address, 0) + delta;
        if (n > 0) {
            listeners.put(address, n);
        } else {
            listeners.remove(address);
        }
    }

    /** Sends the header once, then the samples over and over, a tenth of a second at a time. */
    void stream(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", title);
        ex.sendResponseHeaders(200, 0);
        // Listeners past MAX_LISTENERS are still served, while a SHOUTcast server turns them away
        // once full.
        count(address, 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(header);
            int chunk = Math.max(1, byteRate / 10);
            int pos = 0;
            while (true) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                Thread.sleep(100L * n / chunk);
                pos = (pos + n) % data.length;
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            count(address, -1);
            ex.close();
        }
    }
}
