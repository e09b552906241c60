/*
 * Stand-in for the Studio server, which can't be had here: a small working replacement of the calls
 * that the plugin makes, answered from DATA_DIR with the git command line (see the README).
 * Run with the JDK alone: java stubs/StudioServer.java PORT DATA_DIR
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StudioServer {

    private static final String SESSION_COOKIE = "STUDIO_SESSION";
    private static final Pattern PROJECT_CALL = Pattern.compile("/studio/services/projects/([\\w-]+)/vcs/(gitBare|pull|status|push)");
    private static final Pattern FILE_CALL = Pattern.compile("/file-service/([\\w-]+)");
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static Path dataDir;
    private static Path filesDir;

    public static void main(String[] args) throws IOException {
        dataDir = Path.of(args[1]).toAbsolutePath();
        filesDir = Files.createTempDirectory("studio-files");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", StudioServer::handle);
        server.start();
        System.out.println("Studio stand-in listening on http://localhost:" + args[0] + " with data in " + dataDir);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher projectCall = PROJECT_CALL.matcher(path);
            if (path.equals("/studio/services/studio/about")) {
                send(exchange, 200, json("name", "Studio stand-in"));
            } else if (path.equals("/auth/login")) {
                login(exchange);
            } else if (session(exchange) == null) {
                send(exchange, 401, json("message", "Not logged in"));
            } else if (path.equals("/auth/logout")) {
                sessions.remove(session(exchange));
                send(exchange, 200, json("message", "Logged out"));
            } else if (path.equals("/edn-services/rest/users/projects/list")) {
                send(exchange, 200, Files.readString(dataDir.resolve("projects.json")));
            } else if (FILE_CALL.matcher(path).matches()) {
                serveFile(exchange, filesDir.resolve(path.substring("/file-service/".length())));
            } else if (projectCall.matches()) {
                projectCall(exchange, dataDir.resolve(projectCall.group(1) + ".git"), projectCall.group(2));
            } else {
                send(exchange, 404, json("message", "No such call: " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, json("message", String.valueOf(e.getMessage())));
        }
    }

    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        Properties users = new Properties();
        try (InputStream inputStream = Files.newInputStream(dataDir.resolve("users.properties"))) {
            users.load(inputStream);
        }
        String password = users.getProperty(form.getOrDefault("username", ""));
        if (password == null || !password.equals(form.get("password"))) {
            send(exchange, 401, json("message", "Invalid username or password"));
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
        send(exchange, 200, json("message", "Logged in"));
    }

    private static String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static void projectCall(HttpExchange exchange, Path repository, String call) throws IOException, InterruptedException {
        if (!Files.isDirectory(repository)) {
            send(exchange, 404, json("message", "No such project"));
            return;
        }
        String remoteBase = git(repository, "rev-parse", "remote-base^{commit}").trim();
        String branch = git(repository, "symbolic-ref", "HEAD").trim();
        if (call.equals("status")) {
            send(exchange, 200, json("lastPulledCommitId", remoteBase));
        } else if (call.equals("gitBare")) {
            String fileId = UUID.randomUUID().toString();
            zip(repository, filesDir.resolve(fileId));
            send(exchange, 200, json("fileId", fileId, "remoteBaseCommitId", remoteBase));
        } else if (call.equals("pull")) {
            String fileId = UUID.randomUUID().toString();
            git(repository, "bundle", "create", "-q", filesDir.resolve(fileId).toString(), branch);
            send(exchange, 200, json("fileId", fileId, "remoteBaseCommitId", remoteBase));
        } else {
            send(exchange, 200, String.valueOf(push(exchange, repository, branch)));
        }
    }

    /**
     * Takes the pushed bundle into the workspace branch: a fast-forward, or else a merge that is
     * recorded even when it conflicts. True when it went in cleanly.
     */
    private static boolean push(HttpExchange exchange, Path repository, String branch) throws IOException, InterruptedException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) {
            throw new IOException("The push is not multipart");
        }
        Path bundle = Files.createTempFile(filesDir, "push", ".bundle");
        Files.write(bundle, part(exchange.getRequestBody().readAllBytes(), boundary.group(1), "bundleFile"));
        String[] head = git(repository, "bundle", "list-heads", bundle.toString()).trim().split("\\s+");
        git(repository, "fetch", "-q", bundle.toString(), head[1]);
        String current = git(repository, "rev-parse", branch).trim();
        boolean clean = true;
        String result = head[0];
        if (!run(repository, "merge-base", "--is-ancestor", current, head[0])[0].equals("0")) {
            String[] merge = run(repository, "merge-tree", "--write-tree", current, head[0]);
            clean = merge[0].equals("0");
            String tree = merge[1].split("\n")[0];
            result = git(repository, "commit-tree", tree, "-p", current, "-p", head[0], "-m", "Merge pushed changes").trim();
        }
        git(repository, "update-ref", branch, result);
        return clean;
    }

    private static byte[] part(byte[] body, String boundary, String name) throws IOException {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) {
                break;
            }
            if (new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1).contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, end);
            }
            start = end + 2;
        }
        throw new IOException("No part " + name + " in the request");
    }

    private static int indexOf(byte[] bytes, byte[] sought, int from) {
        for (int i = from; i <= bytes.length - sought.length; i++) {
            if (Arrays.equals(bytes, i, i + sought.length, sought, 0, sought.length)) {
                return i;
            }
        }
        return -1;
    }

    private static void zip(Path repository, Path zipFile) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile)); Stream<Path> paths = Files.walk(repository)) {
            for (Path path : (Iterable<Path>) paths.filter(p -> !p.equals(repository))::iterator) {
                String name = repository.relativize(path).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(Files.isDirectory(path) ? name + "/" : name));
                if (!Files.isDirectory(path)) {
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
    }

    private static void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, json("message", "No such file"));
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream outputStream = exchange.getResponseBody()) {
            Files.copy(file, outputStream);
        }
    }

    /**
     * Runs git in the repository and gives its exit code and output.
     */
    private static String[] run(Path repository, String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 3];
        command[0] = "git";
        command[1] = "-C";
        command[2] = repository.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
        processBuilder.environment().putAll(Map.of("GIT_AUTHOR_NAME", "Studio", "GIT_AUTHOR_EMAIL", "studio@localhost",
                "GIT_COMMITTER_NAME", "Studio", "GIT_COMMITTER_EMAIL", "studio@localhost"));
        Process process = processBuilder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{String.valueOf(process.waitFor()), output};
    }

    private static String git(Path repository, String... args) throws IOException, InterruptedException {
        String[] result = run(repository, args);
        if (!result[0].equals("0")) {
            throw new IOException("git " + String.join(" ", args) + " failed: " + result[1].trim());
        }
        return result[1];
    }

    private static String json(String... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append('"').append(keysAndValues[i]).append("\":\"")
                    .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
        }
        return json.append('}').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }
}
