// Stands in for the project's servers (guncelleme/yedek/radar/destek .example) in tests and the start command.
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SahteSunucu {
    public static File kok = new File("stubs/sunucu");
    private static final File ANAHTAR = new File("stubs/sunucu.p12");
    private static final char[] PAROLA = "sahte-sunucu".toCharArray();
    private static final List<String> yardimlar = new ArrayList<>();
    private static HttpsServer sunucu;
    private static ExecutorService havuz;

    public static synchronized void baslat() {
        if (sunucu != null) return;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream g = new FileInputStream(ANAHTAR)) { ks.load(g, PAROLA); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PAROLA);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Binds where the hosts file (jdk.net.hosts.file, stubs/hosts) sends the four names: 127.0.0.1.
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("radar.example"), 443), 16);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            havuz = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "sahte-sunucu"); t.setDaemon(true); return t; });
            s.setExecutor(havuz);
            s.createContext("/", SahteSunucu::karsila);
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            sunucu = s;
        } catch (Exception e) {
            throw new IllegalStateException("sahte sunucu açılamadı", e);
        }
    }

    public static synchronized void durdur() {
        if (sunucu == null) return;
        sunucu.stop(0);
        havuz.shutdownNow();
        sunucu = null;
    }

    public static void main(String[] a) throws Exception {
        baslat();
        System.out.println("sahte sunucu: https://" + InetAddress.getByName("radar.example").getHostAddress() + ":443, kök " + kok.getAbsolutePath());
        Thread.currentThread().join();
    }

    private static void karsila(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String yol = ex.getRequestURI().getPath();
            String yontem = ex.getRequestMethod();
            if (host.equals("destek.example") && yol.equals("/yardim")) yardim(ex, yontem);
            else if (host.equals("radar.example") && yol.equals("/denetim") && yontem.equals("GET")) denetim(ex);
            else if (yontem.equals("GET")) dosya(ex, host, yol);
            else yanit(ex, 404, null, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void dosya(HttpExchange ex, String host, String yol) throws IOException {
        File klasor = new File(kok, host);
        File f = new File(klasor, yol);
        boolean icinde = !host.isEmpty() && klasor.getCanonicalFile().getParentFile().equals(kok.getCanonicalFile())
                && f.getCanonicalPath().startsWith(klasor.getCanonicalPath() + File.separator);
        if (!icinde || !f.isFile()) { yanit(ex, 404, null, new byte[0]); return; }
        String ad = f.getName();
        String tur = ad.endsWith(".json") ? "application/json; charset=utf-8"
                : ad.endsWith(".csv") ? "text/csv; charset=utf-8"
                : ad.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        yanit(ex, 200, tur, Files.readAllBytes(f.toPath()));
    }

    private static void yardim(HttpExchange ex, String yontem) throws IOException {
        if (yontem.equals("POST")) {
            String govde = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).strip();
            if (!govde.startsWith("{")) { yanit(ex, 400, null, new byte[0]); return; }
            int no;
            synchronized (yardimlar) {
                no = yardimlar.size() + 1;
                String kalan = govde.substring(1);
                yardimlar.add("{\"no\":" + no + (kalan.strip().startsWith("}") ? "" : ",") + kalan);
            }
            json(ex, "{\"no\": " + no + "}");
        } else if (yontem.equals("GET")) {
            String s = sorgu(ex).get("sonra");
            int sonra;
            try { sonra = s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { yanit(ex, 400, null, new byte[0]); return; }
            StringBuilder b = new StringBuilder("[");
            synchronized (yardimlar) {
                for (int i = Math.max(sonra, 0); i < yardimlar.size(); i++) b.append(b.length() > 1 ? "," : "").append(yardimlar.get(i));
            }
            json(ex, b.append("]").toString());
        } else {
            yanit(ex, 404, null, new byte[0]);
        }
    }

    private static void denetim(HttpExchange ex) throws IOException {
        Map<String, String> q = sorgu(ex);
        double enlem, boylam;
        try {
            enlem = Double.parseDouble(q.get("enlem").trim());
            boylam = Double.parseDouble(q.get("boylam").trim());
        } catch (RuntimeException e) {
            yanit(ex, 400, null, new byte[0]);
            return;
        }
        StringBuilder b = new StringBuilder("{\"denetimler\":[");
        File f = new File(kok, "denetimler.csv");
        List<String> satirlar = f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : List.of();
        boolean ilk = true;
        for (String satir : satirlar) {
            String s = satir.strip();
            if (s.isEmpty() || s.startsWith("#")) continue;
            String[] p = s.split(",", 3);
            if (p.length < 3) continue;
            double e, bo;
            try { e = Double.parseDouble(p[0].trim()); bo = Double.parseDouble(p[1].trim()); } catch (NumberFormatException x) { continue; }
            if (mesafe(enlem, boylam, e, bo) > 25_000) continue;
            String yer = p[2].trim().replace("\\", "\\\\").replace("\"", "\\\"");
            b.append(ilk ? "" : ",").append("{\"enlem\":").append(e).append(",\"boylam\":").append(bo)
                    .append(",\"yer\":\"").append(yer).append("\"}");
            ilk = false;
        }
        json(ex, b.append("]}").toString());
    }

    private static double mesafe(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    private static Map<String, String> sorgu(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String parca : q.split("&")) {
            int i = parca.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(parca.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(parca.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, String metin) throws IOException {
        yanit(ex, 200, "application/json; charset=utf-8", metin.getBytes(StandardCharsets.UTF_8));
    }

    private static void yanit(HttpExchange ex, int kod, String tur, byte[] govde) throws IOException {
        if (tur != null) ex.getResponseHeaders().set("Content-Type", tur);
        ex.sendResponseHeaders(kod, govde.length == 0 ? -1 : govde.length);
        if (govde.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(govde); }
    }
}
