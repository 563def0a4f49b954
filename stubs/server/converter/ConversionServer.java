// Stand-in for the app's conversion server (REMOTE_SERVER in ResourceManagerImpl), which can't be
// had here. It speaks the protocol of HttpResource and ResourceManagerImpl and does the real work
// with Debian's LibreOffice (document -> PDF) and poppler (PDF -> the first pages as PNG, zipped).
//   POST /ControllerServlet?action=PdfConversion&fileName=..  body: the document
//     -> Response-Code: 0, Conversion-Id: <n>, body: the PDF
//   POST /ControllerServlet?action=PngConversion&fileId=<n>&toPage=<k>
//     -> Response-Code: 0, body: a zip of page001.png .. (at most k pages)
// Any failure (unknown id, a document LibreOffice can't convert) answers Response-Code: 10.
// Run alone: java converter.ConversionServer [port]  (default 8080, on 127.0.0.1)
package converter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConversionServer {
    static final int OK = 0;
    static final int SYSTEM_ERROR = 10;

    private final ServerSocket serverSocket;
    private final File work;
    private final AtomicLong lastId = new AtomicLong();

    public ConversionServer(int port) throws IOException {
        work = Files.createTempDirectory("conversions").toFile();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Answers one request a connection, one connection at a time, on a thread of its own. */
    public void start() {
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    handle(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // the connection or the server was closed
                }
            }
        }, "conversion-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops listening and forgets every conversion. */
    public void stop() throws IOException {
        serverSocket.close();
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(work.toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    public static void main(String[] args) throws IOException {
        new ConversionServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("conversion server on 127.0.0.1:" + (args.length > 0 ? args[0] : "8080"));
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void handle(InputStream socketIn, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(socketIn);
        String target = line(in).split(" ")[1];
        long length = 0;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Long.parseLong(header.substring(15).trim());
            }
        }
        byte[] body = new byte[(int) length];
        in.readFully(body);
        try {
            Map<String, String> query = query(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null);
            if ("PdfConversion".equals(query.get("action")) && query.containsKey("fileName")) {
                File dir = new File(work, Long.toString(lastId.incrementAndGet()));
                File source = new File(dir, "document-" + new File(query.get("fileName")).getName());
                dir.mkdirs();
                Files.write(source.toPath(), body);
                run(dir, "soffice", "-env:UserInstallation=file://" + new File(work, "profile").getAbsolutePath(),
                        "--headless", "--convert-to", "pdf", "--outdir", dir.getPath(), source.getPath());
                File pdf = pdfOf(dir);
                answer(out, pdf == null ? SYSTEM_ERROR : OK, pdf == null ? null : dir.getName(),
                        pdf == null ? null : Files.readAllBytes(pdf.toPath()));
            } else if ("PngConversion".equals(query.get("action"))) {
                File dir = new File(work, Long.toString(Long.parseLong(query.get("fileId"))));
                File pdf = pdfOf(dir);
                int toPage = Integer.parseInt(query.get("toPage"));
                if (pdf == null || toPage < 1) {
                    answer(out, SYSTEM_ERROR, null, null);
                } else {
                    answer(out, OK, null, pages(dir, pdf, toPage));
                }
            } else {
                answer(out, SYSTEM_ERROR, null, null);
            }
        } catch (RuntimeException | InterruptedException e) {
            answer(out, SYSTEM_ERROR, null, null);
        }
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** The first pages as PNG, zipped under names that sort in page order. */
    private byte[] pages(File dir, File pdf, int toPage) throws IOException, InterruptedException {
        File pageDir = Files.createTempDirectory(dir.toPath(), "pages").toFile();
        run(dir, "pdftoppm", "-png", "-r", "60", "-f", "1", "-l", Integer.toString(toPage), pdf.getPath(), new File(pageDir, "p").getPath());
        List<File> images = new ArrayList<>(Arrays.asList(pageDir.listFiles()));
        images.sort((a, b) -> Integer.compare(pageNumber(a), pageNumber(b)));
        File zip = new File(pageDir, "pages.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (File image : images) {
                out.putNextEntry(new ZipEntry(String.format("page%03d.png", pageNumber(image))));
                Files.copy(image.toPath(), out);
                out.closeEntry();
            }
        }
        return Files.readAllBytes(zip.toPath());
    }

    /** pdftoppm names a page p-N.png, N zero-padded. */
    private static int pageNumber(File image) {
        String name = image.getName();
        return Integer.parseInt(name.substring(name.lastIndexOf('-') + 1, name.lastIndexOf('.')));
    }

    private static File pdfOf(File dir) {
        File[] pdfs = dir.listFiles((d, name) -> name.endsWith(".pdf"));
        return pdfs != null && pdfs.length == 1 ? pdfs[0] : null;
    }

    private static void run(File dir, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log.txt")).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void answer(OutputStream out, int responseCode, String conversionId, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nConnection: close\r\nResponse-Code: ").append(responseCode)
                .append("\r\nContent-Length: ").append(body == null ? 0 : body.length).append("\r\n");
        if (conversionId != null) {
            head.append("Conversion-Id: ").append(conversionId).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }
}
