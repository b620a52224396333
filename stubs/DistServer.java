/*
 * DistServer: a stand-in for the product's distribution server, which is outside this project
 * and can't be had. It serves the sample repository to the installer. Sign-in is not rebuilt:
 * any user is served.
 *
 *   java stubs/DistServer.java [-port N] [-repository DIR] [-clientJar FILE] [-corrupt BMNODE]...
 *
 * -port 0 (the default) takes any free port; -repository defaults to stubs/repository and
 * -clientJar (the built installer jar) to target/distman.jar, both relative to the current dir.
 * -corrupt BMNODE serves the zip of build module BMNODE (of every sandbox that has it) with an
 * archive comment added: still a good zip, but its size, sha256 and md5 are not the ones in
 * the catalogue (to try the installer's checksum check). It may be given more than once.
 * For every sandbox it prints one line "DistServer listening on URL" to stdout, URL being the
 * URL base to give the installer (-serverURL); then it serves until killed. Requests are
 * logged to stderr.
 *
 * Repository: DIR/<sandbox>/ holds
 *   install.prop       the catalogue (java.util.Properties, keys <node path>/props/<key>);
 *                      a build module is a node <product>/<component>/<bmNode> (7 parts),
 *                      a jar a node <product>/<component>/jars/<jarNode> (8 parts)
 *   bms/<bmNode>/...   the files of a build module, as plain files (bms/<p2>/<bmNode>/... for
 *                      one of build <p2> whose name another build's module has too)
 *   jars/<jarNode>/... the files of a jar; its Java sources are compiled into it
 * At start the server zips every build module and jar named in the catalogue, and adds to
 * the catalogue what it computed: compressed_size, expanded_size, sha256, md5 of build
 * modules, size, sha256, md5 of jars. A build module zip holds the files with their Unix
 * mode (0755 for directories and executable files, else 0644), written into each entry's
 * extra field (ASi Unix field 0x756e: CRC, mode, sizdev, uid, gid) and, as 4 octal digits,
 * into its comment. A file "___symlinks" (lines link=target) goes into the zip as it is.
 * A jar gets a manifest with Implementation-Version = the jar's "version" prop.
 *
 * Served, with BASE = /cgi-bin/<sandbox>.cgi:
 *   GET  BASE/install.prop                   the catalogue
 *   GET  BASE/<p0>/<p1>/<p2>/<bmNode>.zip    a build module of a product of build <p0>/<p1>/<p2>
 *   GET  BASE/<p0>/<p1>/<p2>/<jarNode>.jar   a jar
 *   GET  BASE/<p0>/<p1>/<p2>/<clientJar>     the client jar (-clientJar), for each product with a clientJar prop,
 *                                            served as the uninstaller (the installer jar's Main-Class
 *                                            DistManInstallMain becomes DistManUninstallMain)
 *   POST /<sandbox>/repository/live          200: bulk jar downloads are served
 *   POST /<sandbox>/repository/jarsDownload  body name=<p0>/<p1>/<p2>/<jarNode>.jar&...: a zip of entries <name>.jar
 *   POST BASE?logSession                     the installer's session log (lines canonical,"version","name"),
 *                                            written to stderr
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DistServer {

	// one sandbox of the repository
	static class Sandbox {
		final String name;
		byte[] catalogue;
		final Map<String, byte[]> files = new TreeMap<>();   // <p0>/<p1>/<p2>/<node>.zip|.jar -> bytes
		final Map<String, String> clientJars = new TreeMap<>(); // <p0>/<p1>/<p2>/<clientJar> -> product

		Sandbox(String name) {
			this.name = name;
		}
	}

	static final Map<String, Sandbox> sandboxes = new TreeMap<>();
	static File clientJar;
	static final java.util.Set<String> corrupt = new TreeSet<>();

	public static void main(String[] args) throws Exception {
		int port = 0;
		File repository = new File("stubs/repository");
		clientJar = new File("target/distman.jar");
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (i + 1 >= args.length) {
				usage("missing value of " + arg);
			}
			switch (arg) {
			case "-port": port = Integer.parseInt(args[++i]); break;
			case "-repository": repository = new File(args[++i]); break;
			case "-clientJar": clientJar = new File(args[++i]); break;
			case "-corrupt": corrupt.add(args[++i]); break;
			default: usage("unknown argument " + arg);
			}
		}
		File[] dirs = repository.listFiles(d -> new File(d, "install.prop").isFile());
		if (dirs == null || dirs.length == 0) {
			usage("no sandbox (dir with install.prop) in " + repository.getAbsolutePath());
		}
		java.util.Set<String> corrupted = new TreeSet<>();
		for (File dir : dirs) {
			Sandbox sb = loadSandbox(dir, corrupted);
			sandboxes.put(sb.name, sb);
		}
		if (!corrupted.containsAll(corrupt)) {
			java.util.Set<String> missing = new TreeSet<>(corrupt);
			missing.removeAll(corrupted);
			usage("-corrupt: no build module " + missing);
		}
		if (!clientJar.isFile()) {
			System.err.println("DistServer: no client jar " + clientJar.getAbsolutePath() + ", serving target/classes as the client jar");
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", DistServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		int actualPort = server.getAddress().getPort();
		for (String name : sandboxes.keySet()) {
			System.out.println("DistServer listening on http://localhost:" + actualPort + "/cgi-bin/" + name + ".cgi");
		}
		System.out.flush();
	}

	static void usage(String problem) {
		System.err.println("DistServer: " + problem);
		System.err.println("usage: java stubs/DistServer.java [-port N] [-repository DIR] [-clientJar FILE] [-corrupt BMNODE]...");
		System.exit(2);
	}

	// --- building a sandbox ---

	static Sandbox loadSandbox(File dir, java.util.Set<String> corrupted) throws Exception {
		Sandbox sb = new Sandbox(dir.getName());
		Properties cat = new Properties();
		try (Reader r = Files.newBufferedReader(new File(dir, "install.prop").toPath(), StandardCharsets.ISO_8859_1)) {
			cat.load(r);
		}
		Map<String, String> nodes = new TreeMap<>(); // node path -> "bm" or "jar"
		for (String key : cat.stringPropertyNames()) {
			int props = key.indexOf("/props/");
			if (props == -1) {
				continue;
			}
			String node = key.substring(0, props);
			String[] parts = node.split("/");
			if (parts.length == 8 && parts[6].equals("jars")) {
				nodes.put(node, "jar");
			} else if (parts.length == 7 && !parts[5].equals("panels")) {
				nodes.put(node, "bm");
			} else if (parts.length == 5 && key.equals(node + "/props/clientJar")) {
				sb.clientJars.put(buildDir(parts) + "/" + cat.getProperty(key), node);
			}
		}
		for (Map.Entry<String, String> e : nodes.entrySet()) {
			String node = e.getKey();
			String[] parts = node.split("/");
			String nodeName = parts[parts.length - 1];
			boolean bm = e.getValue().equals("bm");
			// a build module named as one of another build (a service pack's and the one it
			// replaces) has its files in bms/<p2>/<bmNode>
			File src = new File(dir, (bm ? "bms/" : "jars/") + parts[2] + "/" + nodeName);
			if (!src.isDirectory()) {
				src = new File(dir, (bm ? "bms/" : "jars/") + nodeName);
			}
			if (!src.isDirectory()) {
				throw new IOException("no directory " + src + " for " + node);
			}
			byte[] data;
			if (bm) {
				long[] expanded = new long[1];
				data = buildZip(src.toPath(), expanded, null);
				cat.setProperty(node + "/props/compressed_size", Long.toString(data.length));
				cat.setProperty(node + "/props/expanded_size", Long.toString(expanded[0]));
				if (corrupt.contains(nodeName)) {
					// the catalogue keeps the sums of the good zip
					cat.setProperty(node + "/props/sha256", digest("SHA-256", data));
					cat.setProperty(node + "/props/md5", digest("MD5", data));
					data = buildZip(src.toPath(), new long[1], "corrupted by DistServer -corrupt");
					corrupted.add(nodeName);
					System.err.println("DistServer: sandbox " + sb.name + ": " + nodeName + ".zip is served corrupt");
					sb.files.put(buildDir(parts) + "/" + nodeName + ".zip", data);
					continue;
				}
			} else {
				data = buildJar(src.toPath(), cat.getProperty(node + "/props/version"));
				cat.setProperty(node + "/props/size", Long.toString(data.length));
			}
			cat.setProperty(node + "/props/sha256", digest("SHA-256", data));
			cat.setProperty(node + "/props/md5", digest("MD5", data));
			sb.files.put(buildDir(parts) + "/" + nodeName + (bm ? ".zip" : ".jar"), data);
		}
		sb.catalogue = storeSorted(cat);
		System.err.println("DistServer: sandbox " + sb.name + ": " + cat.size() + " props, "
			+ sb.files.size() + " build modules and jars, client jars " + sb.clientJars.keySet());
		return sb;
	}

	static String buildDir(String[] parts) {
		return parts[0] + "/" + parts[1] + "/" + parts[2];
	}

	// the files below dir, directories first of their contents, by name
	static List<Path> tree(Path dir) throws IOException {
		try (Stream<Path> s = Files.walk(dir)) {
			return s.filter(p -> !p.equals(dir)).sorted().collect(Collectors.toList());
		}
	}

	static String entryName(Path dir, Path p) {
		String rel = dir.relativize(p).toString().replace(File.separatorChar, '/');
		return Files.isDirectory(p) ? rel + "/" : rel;
	}

	static byte[] buildZip(Path dir, long[] expanded, String zipComment) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			if (zipComment != null) {
				zip.setComment(zipComment);
			}
			for (Path p : tree(dir)) {
				boolean isDir = Files.isDirectory(p);
				int mode = (isDir || Files.isExecutable(p)) ? 0755 : 0644;
				ZipEntry entry = new ZipEntry(entryName(dir, p));
				entry.setTime(Files.getLastModifiedTime(p).toMillis());
				entry.setExtra(unixExtra((isDir ? 040000 : 0100000) | mode));
				entry.setComment(String.format("%04o", mode));
				zip.putNextEntry(entry);
				if (!isDir) {
					byte[] data = Files.readAllBytes(p);
					zip.write(data);
					expanded[0] += data.length;
				}
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	// ASi Unix extra field: id 0x756e, size, CRC-32 of the rest, mode, sizdev, uid, gid
	static byte[] unixExtra(int mode) {
		ByteBuffer data = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
		data.putShort((short) mode).putInt(0).putShort((short) 0).putShort((short) 0);
		CRC32 crc = new CRC32();
		crc.update(data.array());
		ByteBuffer field = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		field.putShort((short) 0x756e).putShort((short) 14).putInt((int) crc.getValue()).put(data.array());
		return field.array();
	}

	/**
	 * The Java sources of a jar (product panels) compiled against the installer's classes
	 * (target/classes, or the client jar): class file entry name -> bytes.
	 */
	static Map<String, byte[]> compile(List<Path> sources) throws IOException {
		Path out = Files.createTempDirectory("distserver");
		List<String> args = new java.util.ArrayList<>(List.of("--release", "8", "-nowarn", "-d", out.toString(),
			"-cp", "target/classes" + File.pathSeparator + clientJar.getPath()));
		sources.forEach(src -> args.add(src.toString()));
		if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IOException("cannot compile " + sources);
		}
		Map<String, byte[]> classes = new TreeMap<>();
		List<Path> files = tree(out);
		for (Path p : files) {
			if (!Files.isDirectory(p)) {
				classes.put(entryName(out, p), Files.readAllBytes(p));
			}
		}
		// the classes are read: the folder goes (the files before their folders)
		for (int i = files.size() - 1; i >= 0; i--) {
			Files.delete(files.get(i));
		}
		Files.delete(out);
		return classes;
	}

	static byte[] buildJar(Path dir, String version) throws IOException {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (version != null) {
			mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, mf)) {
			for (Path p : tree(dir)) {
				ZipEntry entry = new ZipEntry(entryName(dir, p));
				entry.setTime(Files.getLastModifiedTime(p).toMillis());
				jar.putNextEntry(entry);
				if (!Files.isDirectory(p)) {
					jar.write(Files.readAllBytes(p));
				}
				jar.closeEntry();
			}
			List<Path> sources = tree(dir).stream().filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
			if (!sources.isEmpty()) {
				for (Map.Entry<String, byte[]> c : compile(sources).entrySet()) {
					jar.putNextEntry(new ZipEntry(c.getKey()));
					jar.write(c.getValue());
					jar.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	static String digest(String algorithm, byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
	}

	// the catalogue as Properties text, keys sorted
	static byte[] storeSorted(Properties cat) throws IOException {
		StringBuilder sb = new StringBuilder("# catalogue of the DistServer stand-in\n");
		for (String key : new TreeSet<>(cat.stringPropertyNames())) {
			Properties one = new Properties();
			one.setProperty(key, cat.getProperty(key));
			StringWriter w = new StringWriter();
			one.store(w, null);
			for (String line : w.toString().split("\n")) {
				if (!line.startsWith("#")) {
					sb.append(line).append('\n');
				}
			}
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// --- serving ---

	static void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		int code = 200;
		String type = "application/octet-stream";
		byte[] answer;
		try {
			String query = ex.getRequestURI().getQuery();
			if (path.startsWith("/cgi-bin/") && method.equals("POST") && "logSession".equals(query)) {
				answer = logSession(path.substring("/cgi-bin/".length()), ex.getRequestHeaders().getFirst("X-DistMan-User"),
					new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				type = "text/plain; charset=UTF-8";
			} else if (path.startsWith("/cgi-bin/") && method.equals("GET")) {
				answer = get(path.substring("/cgi-bin/".length()));
				if (path.endsWith(".prop")) {
					type = "text/plain; charset=ISO-8859-1";
				}
			} else if (method.equals("POST") && path.matches("/[^/]+/repository/(live|jarsDownload)")) {
				answer = post(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (path.endsWith("/jarsDownload")) {
					type = "application/zip";
				}
			} else {
				throw new Failure(method.equals("GET") || method.equals("POST") ? 404 : 405, "not served: " + method + " " + path);
			}
		} catch (Exception e) {
			code = (e instanceof Failure) ? ((Failure) e).code : 500;
			answer = (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=UTF-8";
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		} finally {
			ex.close();
		}
		System.err.println("DistServer: " + method + " " + path + " -> " + code + " (" + answer.length + " bytes)"
			+ (code == 200 ? "" : ": " + new String(answer, StandardCharsets.UTF_8).trim()));
	}

	/**
	 * The client jar as served: the uninstaller, which the install writes to
	 * DIR/install/jars/DistMan.jar. The built installer jar (Main-Class DistManInstallMain), or the
	 * installer's classes while the jar is not built yet, is
	 * served with Main-Class DistManUninstallMain; any other file as it is.
	 */
	static byte[] uninstallerJar(byte[] jar) throws IOException {
		try (java.util.jar.JarInputStream in = new java.util.jar.JarInputStream(new java.io.ByteArrayInputStream(jar))) {
			Manifest mf = in.getManifest();
			String main = mf == null ? "" : mf.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
			if (main != null && !main.equals("com.wm.distman.install.DistManInstallMain")) {
				return jar;
			}
			mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.wm.distman.install.DistManUninstallMain");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (JarOutputStream out = new JarOutputStream(bytes, mf)) {
				java.util.jar.JarEntry e;
				while ((e = in.getNextJarEntry()) != null) {
					out.putNextEntry(new java.util.jar.JarEntry(e.getName()));
					in.transferTo(out);
					out.closeEntry();
				}
			}
			return bytes.toByteArray();
		}
	}

	// GET <sandbox>.cgi/<rel>
	static byte[] get(String cgiPath) throws IOException, Failure {
		int slash = cgiPath.indexOf('/');
		String cgi = slash == -1 ? cgiPath : cgiPath.substring(0, slash);
		String rel = slash == -1 ? "" : cgiPath.substring(slash + 1);
		Sandbox sb = cgi.endsWith(".cgi") ? sandboxes.get(cgi.substring(0, cgi.length() - 4)) : null;
		if (sb == null) {
			throw new Failure(404, "no sandbox " + cgi);
		}
		if (rel.equals("install.prop")) {
			return sb.catalogue;
		}
		if (sb.clientJars.containsKey(rel)) {
			if (clientJar.isFile()) {
				return uninstallerJar(Files.readAllBytes(clientJar.toPath()));
			}
			if (!new File("target/classes").isDirectory()) {
				throw new Failure(404, "no client jar " + clientJar.getAbsolutePath());
			}
			// before the jar is packaged (the build's tests): the installer's classes
			return uninstallerJar(buildJar(Path.of("target/classes"), null));
		}
		byte[] data = sb.files.get(rel);
		if (data == null) {
			throw new Failure(404, "no file " + rel + " in sandbox " + sb.name);
		}
		return data;
	}

	// POST <sandbox>.cgi?logSession: the installer's session log, written to stderr
	static byte[] logSession(String cgiPath, String user, String body) throws Failure {
		String cgi = cgiPath.endsWith("/") ? cgiPath.substring(0, cgiPath.length() - 1) : cgiPath;
		Sandbox sb = cgi.endsWith(".cgi") ? sandboxes.get(cgi.substring(0, cgi.length() - 4)) : null;
		if (sb == null) {
			throw new Failure(404, "no sandbox " + cgi);
		}
		String[] lines = body.isBlank() ? new String[0] : body.trim().split("\\r?\\n");
		StringBuilder log = new StringBuilder("DistServer: session log of sandbox " + sb.name + ", user " + user
			+ ", " + lines.length + " products");
		for (String line : lines) {
			log.append("\nDistServer:   ").append(line);
		}
		System.err.println(log);
		return "logged\n".getBytes(StandardCharsets.UTF_8);
	}

	// POST /<sandbox>/repository/live|jarsDownload
	static byte[] post(String path, String body) throws IOException, Failure {
		String[] parts = path.split("/");
		Sandbox sb = sandboxes.get(parts[1]);
		if (sb == null) {
			throw new Failure(404, "no sandbox " + parts[1]);
		}
		if (parts[3].equals("live")) {
			return "live\n".getBytes(StandardCharsets.UTF_8);
		}
		if (body.isBlank()) {
			throw new Failure(400, "no jars asked for");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String pair : body.trim().split("&")) {
				int eq = pair.indexOf('=');
				if (eq == -1) {
					throw new Failure(400, "not name=path: " + pair);
				}
				String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
				String rel = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				byte[] data = rel.endsWith(".jar") ? sb.files.get(rel) : null;
				if (data == null) {
					throw new Failure(404, "no jar " + rel + " in sandbox " + sb.name);
				}
				zip.putNextEntry(new ZipEntry(name + ".jar"));
				zip.write(data);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	// an answer other than 200
	static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
