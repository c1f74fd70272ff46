/*
 * Local stand-ins for the three outside servers the app talks to (NOT the real services):
 *  - a plain sign-in / content-filter server (HTTP GET with FFI-* headers, plus a block page),
 *  - a remote apps-control SOAP server that commands the phone (plus /parent/... endpoints
 *    that play the parent's side),
 *  - a customer web service (HTTPS SOAP: AddUser, RetrievePassword, ActivateUser).
 * All state is in memory; every reply is computed from the requests received.
 * Run: java stubs/standin/StandInServers.java   (JDK 17, no libraries)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Three HTTP servers share one in-memory model. customerWs creates accounts, filter signs devices
 * in and issues tokens, and rac with its /parent/ endpoints reads and changes per-device app lists
 * and account settings. Requests from all three are serialised on STATE, so the plain maps below
 * need no other locking.
 */
public class StandInServers {

    static final String DIR = "target/standin";
    static final String KEYSTORE = DIR + "/ws-keystore.p12";
    static final String TRUSTSTORE = DIR + "/truststore.p12";
    static final String CERT = DIR + "/ws.crt";
    static final String PASS = "changeit";
    /**
     * Milliseconds in one day; trialDaysLeft and the registeredDaysAgo setting both count in these
     * units.
     */
    static final long DAY_MS = 86_400_000L;
    static final int TRIAL_DAYS = 30;
    /** A string literal is interned JVM-wide, so this lock is shared by every class loader. */
    static final String GLOBAL_LOCK = "standin.StandInServers.start";

    // ------------------------------------------------------------------ state (in memory)

    static class Account {
        /**
         * login keeps the case given to AddUser while the maps use key(login); password is kept
         * exactly as sent.
         */
        String login, password;
        /**
         * Caps how many distinct device ids may register through the filter server; a device
         * already in devices registers again without counting twice.
         */
        int licences;
        /**
         * The trial clock starts when AddUser creates the account; /parent/account with
         * registeredDaysAgo moves it back.
         */
        long registeredAt = System.currentTimeMillis();
        boolean active = true;
        int status = 200;                     // HTTP status of sign-in and validation replies (e.g. 500: server fault)
        /**
         * Returned verbatim as NewAppStatus by GetAppStatusFromServer and changed only through
         * /parent/account.
         */
        String newAppStatus = "0";
        Long allowance;                       // seconds per day, null = none
        /**
         * Device ids that passed filter registration, in first-registration order; its size is
         * compared with licences.
         */
        final Set<String> devices = new LinkedHashSet<>();
        /**
         * Every token issued to this account; a new sign-in does not revoke older ones, so several
         * stay valid at once.
         */
        final Set<String> tokens = new LinkedHashSet<>();
        LocalDate useDay = LocalDate.now();
        /**
         * usedSec counts browsing seconds for useDay only; read it through usedToday so that a new
         * day starts at zero.
         */
        long usedSec;

        long usedToday() {
            // The reset is lazy: the first call on a new local date zeroes the counter, which is
            // why SetBrowsingTime calls this before adding.
            if (!LocalDate.now().equals(useDay)) { useDay = LocalDate.now(); usedSec = 0; }
            return usedSec;
        }
        /**
         * No allowance means a full day of 86400 seconds; otherwise the remainder, never negative,
         * e.g. allowance 3600 with 4000 used gives 0.
         */
        long available() { return allowance == null ? 86400 : Math.max(0, allowance - usedToday()); }
        long trialDaysLeft() {
            // Ceiling division in whole days: with 30 trial days and registration 29.5 days ago,
            // 0.5 day is left and the result is 1; at exactly 30 days it is 0.
            long left = registeredAt + TRIAL_DAYS * DAY_MS - System.currentTimeMillis();
            return left <= 0 ? 0 : (left + DAY_MS - 1) / DAY_MS;
        }
    }

    static class App {
        /**
         * All fields are strings sent back as received; the defaults matter only for apps made by
         * /parent/app, and the limit default equals DAY_MS.
         */
        String name, pkg, status = "1", slots = "0", limit = "86400000", system = "false", created = "";
    }

    static class Device {
        /**
         * Last GCMRegID sent in UpdateAppStatusToServer, empty until then.
         */
        String gcm = "";
        /**
         * Keyed by package name, so a later entry for the same package replaces the earlier one.
         */
        final Map<String, App> apps = new LinkedHashMap<>();
    }

    /**
     * Held around every request handler and the block-list reload; any code touching the
     * collections below outside a handler must take it as well.
     */
    static final Object STATE = new Object();
    static final Map<String, Account> ACCOUNTS = new HashMap<>();      // login (lower case)
    /**
     * Maps each token issued at filter registration to its account; sign-out removes entries, and
     * the URL check and the browsing-time RAC calls look accounts up here.
     */
    static final Map<String, Account> TOKENS = new HashMap<>();
    /**
     * Filled on demand by device(), so RAC calls can create devices under logins that have no
     * account.
     */
    static final Map<String, Device> DEVICES = new LinkedHashMap<>();  // login + "\n" + device
    /**
     * Numbers in the text run across all logins, so one login's records can show gaps.
     */
    static final List<String[]> RECORDS = new ArrayList<>();           // {login, text}
    /**
     * Searched in file order; the first fragment found decides the reason.
     */
    static final List<String[]> BLOCKLIST = new ArrayList<>();         // {fragment, reason}
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Trims and lower-cases so logins match in any letter case; null maps to an empty key, which
     * AddUser never stores.
     */
    static String key(String login) { return login == null ? "" : login.trim().toLowerCase(Locale.ROOT); }
    static Account account(String login) { return ACCOUNTS.get(key(login)); }
    /**
     * Creates an empty Device when none exists, so even reads made through here add an entry.
     */
    static Device device(String login, String id) { return DEVICES.computeIfAbsent(key(login) + "\n" + id, k -> new Device()); }

    static List<String> devicesOf(Account a) {
        // Registered devices come first, then any device that RAC calls or /parent/app created
        // under this login, with duplicates dropped.
        Set<String> ids = new LinkedHashSet<>(a.devices);
        String prefix = key(a.login) + "\n";
        for (String k : DEVICES.keySet()) if (k.startsWith(prefix)) ids.add(k.substring(prefix.length()));
        return new ArrayList<>(ids);
    }

    static void record(String login, String text) {
        // Numbered from the list size before adding, e.g. the very first record is #1 whatever its
        // login.
        RECORDS.add(new String[] { key(login), "#" + (RECORDS.size() + 1) + " " + text });
    }

    // ------------------------------------------------------------------ public API

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("filter server:  http://filter-proxy.example:" + port("standin.filterPort", 8080) + "/");
        System.out.println("RAC SOAP:       http://rac.example:" + port("standin.racPort", 80) + "/<any path>  (GET ?wsdl, POST SOAP)");
        System.out.println("parent side:    http://rac.example:" + port("standin.racPort", 80) + "/parent/{app,account,status}");
        System.out.println("customer WS:    https://ws.example:" + port("standin.wsPort", 443) + "/service1.svc?wsdl");
        System.out.println("(all on 127.0.0.1; use -Djdk.net.hosts.file=stubs/standin/hosts)");
        // Nothing counts this latch down, so main blocks for good; the servers' threads are
        // daemons and would not keep the JVM alive on their own.
        new java.util.concurrent.CountDownLatch(1).await();
    }

    /** Starts all three servers once per JVM (also across class loaders). */
    public static void start() {
        synchronized (GLOBAL_LOCK) {
            // The flag is a system property, seen by every class loader in the JVM; it is set only
            // after all three servers start, so a failed start can be tried again.
            if ("true".equals(System.getProperty("standin.running"))) return;
            makeCertificates();
            loadBlocklist();
            // One-element array carries an exception out of the lambda back to this thread.
            Throwable[] failure = new Throwable[1];
            // servers started from a daemon thread get daemon dispatcher threads
            Thread starter = new Thread(() -> {
                try {
                    startServer(false, port("standin.filterPort", 8080), "filter", StandInServers::filter);
                    startServer(false, port("standin.racPort", 80), "rac", StandInServers::rac);
                    startServer(true, port("standin.wsPort", 443), "ws", StandInServers::customerWs);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }, "standin-starter");
            starter.setDaemon(true);
            starter.start();
            // join makes start return only after the servers are bound; an interrupt restores the
            // flag and stops the wait.
            try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            if (failure[0] != null) throw new IllegalStateException("stand-in servers failed to start", failure[0]);
            System.setProperty("standin.running", "true");
        }
    }

    /** Creates target/standin/ws-keystore.p12 (CN/SAN ws.example) and truststore.p12 when missing. */
    public static void makeCertificates() {
        synchronized (GLOBAL_LOCK) {
            try {
                Files.createDirectories(Path.of(DIR));
                // A missing keystore means a new key pair, so any old truststore is deleted and
                // rebuilt from the new certificate.
                boolean fresh = !Files.exists(Path.of(KEYSTORE));
                if (fresh) {
                    Files.deleteIfExists(Path.of(TRUSTSTORE));
                    keytool("-genkeypair", "-alias", "ws", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                            "-dname", "CN=ws.example", "-ext", "SAN=dns:ws.example", "-storetype", "PKCS12",
                            "-keystore", KEYSTORE, "-storepass", PASS, "-keypass", PASS);
                }
                // The certificate is exported to CERT and imported into a fresh truststore; an
                // existing keystore is reused with its key.
                if (fresh || !Files.exists(Path.of(TRUSTSTORE))) {
                    keytool("-exportcert", "-alias", "ws", "-rfc", "-file", CERT, "-storetype", "PKCS12",
                            "-keystore", KEYSTORE, "-storepass", PASS);
                    keytool("-importcert", "-noprompt", "-alias", "ws", "-file", CERT, "-storetype", "PKCS12",
                            "-keystore", TRUSTSTORE, "-storepass", PASS);
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("cannot make certificates", e);
            }
        }
    }

    // ------------------------------------------------------------------ plumbing

    interface Handler { void handle(HttpExchange ex) throws Exception; }

    /**
     * Integer.getInteger reads a system property; when it is absent or not a number the default is
     * used.
     */
    static int port(String property, int def) { return Integer.getInteger(property, def); }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        // Uses the keytool of the JDK running this code, not one found on PATH.
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Stderr is merged and all output is read before waitFor, so a full pipe cannot stall the
        // process; the output goes into the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    static void startServer(boolean tls, int port, String name, Handler handler) throws Exception {
        // Binds to loopback only.
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        try {
            if (tls) {
                // A backlog of 0 lets the system pick its default.
                HttpsServer https = HttpsServer.create(addr, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server = https;
            } else {
                server = HttpServer.create(addr, 0);
            }
        } catch (BindException e) {
            // A busy port is taken to mean the server is already up, so start still sets its flag
            // after this returns.
            System.err.println("stand-in " + name + ": port " + port + " in use, assuming it is already running");
            return;
        }
        server.createContext("/", ex -> {
            try {
                // Every request of every server runs under STATE, so the three servers together
                // handle one request at a time.
                synchronized (STATE) { handler.handle(ex); }
            } catch (Exception e) {
                e.printStackTrace();
                // Any handler exception becomes a 500 carrying its text; the finally closes the
                // exchange whether or not a reply went out.
                send(ex, 500, "text/plain", "stand-in error: " + e);
            } finally {
                ex.close();
            }
        });
        // Four daemon worker threads per server, though the STATE lock still lets only one of them
        // run a handler at a time.
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-" + name);
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are supplied; null trust managers and a null random source make the
        // context use its defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void loadBlocklist() {
        // The path comes from the standin.blocklist property, defaulting to a path relative to the
        // working directory.
        Path file = Path.of(System.getProperty("standin.blocklist", "stubs/standin/blocklist.txt"));
        synchronized (STATE) {
            // Cleared first so a reload replaces the list rather than appending; a missing file
            // leaves it empty.
            BLOCKLIST.clear();
            try {
                for (String line : Files.readAllLines(file)) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // The first word, lower-cased, is the fragment and the rest is the reason,
                    // e.g. the line casino gambling site gives {casino, gambling site}; a lone
                    // word gets the reason blocked.
                    String[] parts = line.split("\\s+", 2);
                    BLOCKLIST.add(new String[] { parts[0].toLowerCase(Locale.ROOT), parts.length > 1 ? parts[1].trim() : "blocked" });
                }
            } catch (IOException e) {
                System.err.println("stand-in: no block list at " + file.toAbsolutePath() + " (" + e + ")");
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body, which an empty reply needs.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        // & is replaced first so the entities added after it are not escaped again; null gives an
        // empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String decode(String s) {
        // URLDecoder also turns + into a space; a malformed % escape returns the input unchanged.
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            // Splits at the first =, so values may contain more = signs; a bare key maps to an
            // empty value, and a repeated key keeps its last value.
            if (i > 0) q.put(decode(part.substring(0, i)), decode(part.substring(i + 1)));
            else if (!part.isEmpty()) q.put(decode(part), "");
        }
        return q;
    }

    // --- namespace-unaware XML helpers (elements are matched by local name, prefix stripped)

    static Element parse(String xml) throws Exception {
        // The default factory is not namespace-aware, so node names keep their prefixes, which
        // local strips.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static String local(Node n) {
        String s = n.getNodeName();
        // Drops everything up to the first colon, e.g. soap:Body gives Body; with no colon indexOf
        // is -1 and the whole name is kept.
        return s.substring(s.indexOf(':') + 1);
    }

    static List<Element> all(Element root, String name) {
        List<Element> out = new ArrayList<>();
        // Walks all descendants in document order but not root itself, so nested elements with the
        // same name are found too.
        NodeList nl = root.getElementsByTagName("*");
        for (int i = 0; i < nl.getLength(); i++) if (local(nl.item(i)).equals(name)) out.add((Element) nl.item(i));
        return out;
    }

    static String text(Element root, String name) {
        List<Element> found = all(root, name);
        // Takes the first match anywhere below root, trimmed; a missing element and an empty one
        // both give an empty string.
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    static Element firstChildElement(Element e) {
        // Skips whitespace text and any other non-element nodes between tags.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        return null;
    }

    // ------------------------------------------------------------------ 1. customer web service

    static void customerWs(HttpExchange ex) throws Exception {
        // Only POST is served; a body that does not parse throws and becomes a 500 from the
        // wrapper in startServer.
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "POST a SOAP envelope"); return; }
        Element env = parse(body(ex));
        String action = Optional.ofNullable(ex.getRequestHeaders().getFirst("SOAPAction")).orElse("").replace("\"", "");
        // The operation is the last path segment of SOAPAction with quotes removed, e.g.
        // ns/IService/AddUser gives AddUser; without that header the first element inside Body
        // names it.
        String op = action.substring(action.lastIndexOf('/') + 1);
        if (op.isEmpty()) {
            List<Element> bodies = all(env, "Body");
            Element first = bodies.isEmpty() ? null : firstChildElement(bodies.get(0));
            op = first == null ? "" : local(first);
        }
        // userName is searched anywhere in the envelope, and the first match wins.
        String user = text(env, "userName");
        String result;
        switch (op) {
            case "AddUser":
                // 0 means no name was given, -1 a login already taken in any letter case, and 1 a
                // new account.
                if (user.isEmpty()) result = "0";
                else if (account(user) != null) result = "-1";
                else {
                    Account a = new Account();
                    a.login = user;
                    a.password = text(env, "password");
                    // A missing or non-numeric licenses element allows one device.
                    try { a.licences = Integer.parseInt(text(env, "licenses")); } catch (NumberFormatException e) { a.licences = 1; }
                    ACCOUNTS.put(key(user), a);
                    result = "1";
                }
                break;
            case "RetrievePassword":
                // Only reports whether the login exists, as true or false; nothing is sent
                // anywhere.
                result = String.valueOf(account(user) != null);
                break;
            case "ActivateUser":
                result = "false";                   // this stand-in never accepts an activation code
                break;
            default:
                // Unknown operations get a SOAP fault with status 500 and no Response element.
                send(ex, 500, "text/xml; charset=utf-8", fault("unknown operation '" + op + "'"));
                return;
        }
        // The Response and Result element names are built from op, which here is always one of the
        // three known names.
        send(ex, 200, "text/xml; charset=utf-8",
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><" + op
                + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>" + result + "</" + op + "Result></"
                + op + "Response></s:Body></s:Envelope>");
    }

    // ------------------------------------------------------------------ 2. filter server

    static void filter(HttpExchange ex) throws Exception {
        var h = ex.getRequestHeaders();
        String path = ex.getRequestURI().getPath();
        String agent = Optional.ofNullable(h.getFirst("User-Agent")).orElse("");
        // The block page is matched by path before the method check, so it answers any method.
        if (path.equals("/ffi/cp.htm")) { blockPage(ex); return; }
        if (!"GET".equals(ex.getRequestMethod())) { send(ex, 400, "text/plain", "GET only"); return; }

        // Sign-out needs the ValidateClient agent and an FFI-Validate token; the token leaves both
        // TOKENS and the account only when FFI-Password matches that token's account.
        if (agent.startsWith("ValidateClient/1.0") && h.containsKey("FFI-Validate")) {          // leave
            Account a = TOKENS.get(h.getFirst("FFI-Validate"));
            boolean ok = a != null && a.password.equals(h.getFirst("FFI-Password"));
            if (ok) { TOKENS.remove(h.getFirst("FFI-Validate")); a.tokens.remove(h.getFirst("FFI-Validate")); }
            ex.getResponseHeaders().set("FFI-Client", ok ? "Allow" : "Deny");
            send(ex, 200, "text/plain", ok ? "signed out" : "refused");
        } else if (agent.startsWith("RegisterClient/1.0")) {
            Account a = account(h.getFirst("FFI-LoginUserName"));
            // A status other than 200, set through /parent/account, answers sign-in and validation
            // with that code before the password is checked, e.g. status=500 gives a 500.
            if (a != null && a.status != 200) { send(ex, a.status, "text/plain", "server error"); return; }
            boolean match = a != null && a.password.equals(h.getFirst("FFI-Password"));
            if ("true".equalsIgnoreCase(h.getFirst("FFI-Validate-User"))) {                      // validation
                // Validation looks only at the password and the active flag; trial end and the
                // licence count are not considered here.
                ex.getResponseHeaders().set("FFI-Client", match && a.active ? "Allow" : "Deny");
                send(ex, 200, "text/plain", "validated");
                return;
            }
            // A missing FFI-MacID makes the device id an empty string, which still takes a
            // licence.
            String device = Optional.ofNullable(h.getFirst("FFI-MacID")).orElse("");              // registration
            String client, register;
            // Checks run in this order, so a wrong password is reported even for an inactive or
            // expired account; trial end and the licence cap still send Allow in FFI-Client but
            // issue no token.
            if (!match) { client = "Deny"; register = "Invalid-Login"; }
            else if (!a.active) { client = "Deny"; register = "In-Active"; }
            else if (a.trialDaysLeft() == 0) { client = "Allow"; register = "Trial-Period-Ended"; }
            else if (!a.devices.contains(device) && a.devices.size() >= a.licences) { client = "Allow"; register = "MaxInstall-Reached"; }
            else {
                // Licence example: with licences 1 and device A registered, device B gets
                // MaxInstall-Reached, while A signing in again receives a new token.
                client = "Allow";
                // Each success yields a fresh 16-hex-digit token; the account's earlier tokens
                // stay in TOKENS.
                register = String.format("%016x", RANDOM.nextLong());
                a.devices.add(device);
                a.tokens.add(register);
                TOKENS.put(register, a);
                ex.getResponseHeaders().set("FFI-UserType", "0");
            }
            ex.getResponseHeaders().set("FFI-Client", client);
            ex.getResponseHeaders().set("FFI-Register", register);
            send(ex, 200, "text/plain", register);
        } else if (h.containsKey("FFI-UrlToFilter")) {                                           // URL check
            String url = h.getFirst("FFI-UrlToFilter");
            // The token in FFI-Authenticate must be known; otherwise the URL is blocked with
            // reason Not-Signed-In and the block list is not consulted.
            Account a = TOKENS.get(Optional.ofNullable(h.getFirst("FFI-Authenticate")).orElse(""));
            String reason = a == null ? "Not-Signed-In" : blockReason(url);
            ex.getResponseHeaders().set("FFI-Control", reason == null ? "Allow" : "Block");
            if (reason != null) ex.getResponseHeaders().set("FFI-Reason", reason);
            // Blocked URLs get status 403 along with FFI-Reason; allowed ones get 200.
            send(ex, reason == null ? 200 : 403, "text/plain", reason == null ? "Allow" : "Block " + reason);
        } else {
            // Any other GET, lacking both a known agent and FFI-UrlToFilter, is answered with 400.
            send(ex, 400, "text/plain", "unrecognised filter request");
        }
    }

    static String blockReason(String url) {
        // Matching ignores case because both the URL and the fragments are lower-cased.
        String u = url == null ? "" : url.toLowerCase(Locale.ROOT);
        String host = "";
        // A URL that URI.create rejects, or one without a host, leaves host empty, so only the
        // whole-URL test can match.
        try { host = Optional.ofNullable(URI.create(u).getHost()).orElse(""); } catch (IllegalArgumentException ignored) { }
        // Plain substring tests: a fragment matches anywhere in the host or the full URL, and the
        // first entry in file order wins.
        for (String[] entry : BLOCKLIST) if (host.contains(entry[0]) || u.contains(entry[0])) return entry[1];
        return null;
    }

    /** The app sends url/reason/udid/regkey URL-encoded; a piece not starting with a known key is joined to the previous value. */
    static void blockPage(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = Optional.ofNullable(ex.getRequestURI().getRawQuery()).orElse("");
        String last = null;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            // Keys are compared before decoding, so a key name written in encoded form is treated
            // as a continuation piece.
            String k = i > 0 ? part.substring(0, i) : "";
            // Example: url=a%3Fb&x=1&reason=r gives url a%3Fb&x=1, decoded later to a?b&x=1, and
            // reason r; pieces before the first known key are dropped.
            if (Set.of("url", "reason", "udid", "regkey").contains(k)) { last = k; q.put(k, part.substring(i + 1)); }
            else if (last != null) q.put(last, q.get(last) + "&" + part);
        }
        String url = decode(q.getOrDefault("url", "")), reason = decode(q.getOrDefault("reason", ""));
        // Both values are HTML-escaped before they go into the page.
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Blocked</title></head><body>"
                + "<h1>This page is blocked</h1><p>Address: <span id=\"url\">" + esc(url) + "</span></p>"
                + "<p>Reason: <span id=\"reason\">" + esc(reason) + "</span></p></body></html>");
    }

    // ------------------------------------------------------------------ 3. RAC SOAP server

    static void rac(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        // substring(8) drops the /parent/ prefix, e.g. /parent/app gives app.
        if (path.startsWith("/parent/")) { parent(ex, path.substring(8)); return; }
        String q = Optional.ofNullable(ex.getRequestURI().getQuery()).orElse("");
        // Any GET whose decoded query contains wsdl in any case gets a minimal WSDL whose address
        // is the Host header plus this path, so clients post back to the same place.
        if ("GET".equals(ex.getRequestMethod()) && q.toLowerCase(Locale.ROOT).contains("wsdl")) {
            String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1");
            send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\"?><definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
                    + " targetNamespace=\"urn:standin:rac\"><service name=\"StandInRac\"><port name=\"RacPort\"><address location=\"http://"
                    + esc(host) + esc(path) + "\"/></port></service></definitions>");
            return;
        }
        // Other GETs and all other methods get 404.
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 404, "text/plain", "not found"); return; }
        Element env = parse(body(ex));
        List<Element> bodies = all(env, "Body");
        // The operation is the first element inside Body, identified by its local name.
        Element req = bodies.isEmpty() ? null : firstChildElement(bodies.get(0));
        if (req == null) { send(ex, 500, "text/xml; charset=utf-8", fault("no operation in SOAP body")); return; }
        // LoginId and DeviceId come from the first matching elements anywhere in the request and
        // are empty when absent.
        String op = local(req), login = text(req, "LoginId"), dev = text(req, "DeviceId");
        String ret;                                   // inner XML of <return>, or null for a fault
        switch (op) {
            case "UpdateAppStatusToServer": {
                // device() creates the entry if needed; GCMRegID is overwritten, with an empty
                // string when it is missing.
                Device d = device(login, dev);
                d.gcm = text(req, "GCMRegID");
                // Only the text 1 clears the list before the new entries are applied.
                if ("1".equals(text(req, "DeleteAllBeforeAdding"))) d.apps.clear();
                for (Element e : all(req, "Application")) {
                    App app = new App();
                    app.pkg = text(e, "PackageName");
                    app.name = text(e, "Name");
                    // Each field is read as sent; a missing child gives an empty string, not the
                    // App default.
                    app.status = text(e, "Status");
                    app.slots = text(e, "TimeSlots");
                    app.limit = text(e, "TimeLimit");
                    app.system = text(e, "IsSystemApp");
                    app.created = text(e, "CreationDate");
                    if ("3".equals(app.status)) d.apps.remove(app.pkg);   // the app's "to be deleted"
                    else d.apps.put(app.pkg, app);
                }
                // Always true, even when no Application element was given.
                ret = "true";
                break;
            }
            case "GetAppStatusFromServer": {
                Account a = account(login);
                StringBuilder sb = new StringBuilder();
                // Looked up without device(), so asking about an unknown device creates nothing
                // and returns only the trailing fields.
                Device d = DEVICES.get(key(login) + "\n" + dev);
                if (d != null) for (App app : d.apps.values())
                    sb.append("<Application><PackageName>").append(esc(app.pkg)).append("</PackageName><Status>").append(esc(app.status))
                      .append("</Status><TimeSlots>").append(esc(app.slots)).append("</TimeSlots><TimeLimit>").append(esc(app.limit))
                      .append("</TimeLimit></Application>");
                // Time and zone are this JVM's; IsAccountActive is 0 only for a known, inactive
                // account, and NewAppStatus is 0 for an unknown login.
                sb.append("<CurrentTimeinMilli>").append(System.currentTimeMillis()).append("</CurrentTimeinMilli>")
                  .append("<TimeZoneID>").append(TimeZone.getDefault().getID()).append("</TimeZoneID>")
                  .append("<NewAppStatus>").append(a == null ? "0" : a.newAppStatus).append("</NewAppStatus>")
                  .append("<IsAccountActive>").append(a != null && !a.active ? "0" : "1").append("</IsAccountActive>");
                ret = sb.toString();
                break;
            }
            case "DeleteAllAppsOfMobileOnServer":
                // Creates the device if absent, empties its app list and logs the call in RECORDS.
                device(login, dev).apps.clear();
                record(login, op + " device=" + dev);
                ret = "true";
                break;
            case "UpdateAcknowledgementFromApp":
            // Both operations are only logged and answered true.
            case "SendNotification":
                record(login, op + " device=" + dev);
                ret = "true";
                break;
            case "CommonEmailNotifier":
                record(login, op + " device=" + dev + " flag=" + text(req, "Flag") + " apps=" + text(req, "UnblockableAppsList"));
                ret = "true";
                break;
            case "SetBrowsingTime": {
                // The token comes from the element Regkey; element names match case-sensitively,
                // so getAccountData's RegKey is a different element.
                Account a = TOKENS.get(text(req, "Regkey"));
                ret = null;
                if (a != null) {
                    // usedToday runs first so a new day starts from zero, e.g. 100 used plus
                    // TimeInSec 50 stores 150; a non-numeric TimeInSec leaves ret null and yields
                    // a fault.
                    try { a.usedSec = a.usedToday() + Long.parseLong(text(req, "TimeInSec")); ret = "true"; }
                    catch (NumberFormatException ignored) { }
                }
                break;
            }
            case "getAccountData": {
                // Falls back to the account named by LoginId when RegKey is not a known token.
                Account a = TOKENS.getOrDefault(text(req, "RegKey"), account(login));
                // Seconds left today inside an ABT element, e.g. allowance 3600 with 1200 used
                // gives 2400.
                ret = a == null ? null : "<ABT>" + a.available() + "</ABT>";
                break;
            }
            case "GetAvailableBrowsingTime": {
                Account a = TOKENS.get(text(req, "Regkey"));
                // The same figure as getAccountData, sent as a bare number.
                ret = a == null ? null : String.valueOf(a.available());
                break;
            }
            case "IsTrialAccount": {
                Account a = TOKENS.get(text(req, "Regkey"));
                ret = a == null ? null : String.valueOf(a.trialDaysLeft());   // never "PAID USER"
                break;
            }
            default:
                // Unknown operations end in the same fault as an unknown token or login.
                ret = null;
        }
        // ret goes in as raw XML inside the return element; null from any case above becomes one
        // 500 fault.
        if (ret == null) { send(ex, 500, "text/xml; charset=utf-8", fault(op + ": unknown operation, token or login")); return; }
        send(ex, 200, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:" + op + "Response xmlns:ns2=\"urn:standin:rac\"><return>" + ret + "</return></ns2:" + op
                + "Response></soap:Body></soap:Envelope>");
    }

    static String fault(String message) {
        // The faultcode is always soap:Client, whatever the cause, and the message is escaped.
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Client</faultcode><faultstring>" + esc(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    // ------------------------------------------------------------------ parent's side

    static void parent(HttpExchange ex, String what) throws IOException {
        Map<String, String> q = query(ex);
        Account a = account(q.get("login"));
        // The endpoint name is checked before the login, so an unknown endpoint gives 404 even
        // without a valid login.
        if (!Set.of("app", "account", "status").contains(what)) { send(ex, 404, "text/plain", "unknown endpoint"); return; }
        if (a == null) { send(ex, 404, "text/plain", "unknown login"); return; }
        switch (what) {
            case "app": {
                String pkg = q.get("package");
                if (pkg == null || pkg.isEmpty()) { send(ex, 400, "text/plain", "package is required"); return; }
                // Without a device parameter the change goes to every device devicesOf lists; with
                // none listed nothing changes, yet the reply is still ok.
                List<String> ids = q.containsKey("device") ? List.of(q.get("device")) : devicesOf(a);
                for (String id : ids) {
                    // A package not yet listed is added with the App defaults and its name set to
                    // the package.
                    App app = device(a.login, id).apps.computeIfAbsent(pkg, p -> { App n = new App(); n.pkg = p; n.name = p; return n; });
                    // Only the parameters given overwrite fields, and their values are stored as
                    // received.
                    if (q.containsKey("status")) app.status = q.get("status");
                    if (q.containsKey("timeslots")) app.slots = q.get("timeslots");
                    if (q.containsKey("limit")) app.limit = q.get("limit");
                }
                break;
            }
            case "account":
                // Fields are applied in this order, so a bad number later in the list leaves the
                // earlier changes in place.
                try {
                    // Only 1 or true activate; any other value deactivates.
                    if (q.containsKey("active")) a.active = "1".equals(q.get("active")) || "true".equals(q.get("active"));
                    if (q.containsKey("newAppStatus")) a.newAppStatus = q.get("newAppStatus");
                    if (q.containsKey("status")) a.status = Integer.parseInt(q.get("status"));
                    // none clears the allowance, which gives a full day of available time.
                    if (q.containsKey("allowance"))
                        a.allowance = "none".equals(q.get("allowance")) ? null : Long.valueOf(q.get("allowance"));
                    // Example: registeredDaysAgo=31 ends the 30-day trial, while 29 leaves
                    // trialDaysLeft at 1.
                    if (q.containsKey("registeredDaysAgo"))
                        a.registeredAt = System.currentTimeMillis() - Long.parseLong(q.get("registeredDaysAgo")) * DAY_MS;
                } catch (NumberFormatException e) {
                    send(ex, 400, "text/plain", "bad number: " + e.getMessage());
                    return;
                }
                break;
            default:
                // Only the status endpoint reaches this default, since the endpoint name was
                // checked above.
                send(ex, 200, "text/plain; charset=utf-8", status(a));
                return;
        }
        send(ex, 200, "text/plain", "ok");
    }

    static String status(Account a) {
        StringBuilder sb = new StringBuilder();
        sb.append("login: ").append(a.login).append('\n')
          .append("active: ").append(a.active ? 1 : 0).append('\n')
          .append("registered: ").append(Instant.ofEpochMilli(a.registeredAt)).append('\n')
          .append("trialDaysLeft: ").append(a.trialDaysLeft()).append('\n')
          .append("licences: ").append(a.licences).append('\n')
          .append("newAppStatus: ").append(a.newAppStatus).append('\n')
          .append("allowance: ").append(a.allowance == null ? "none" : a.allowance).append('\n')
          .append("usedToday: ").append(a.usedToday()).append('\n')
          .append("availableToday: ").append(a.available()).append('\n')
          .append("registeredDevices: ").append(String.join(", ", a.devices)).append('\n')
          .append("tokens: ").append(a.tokens.size()).append('\n');
        for (String id : devicesOf(a)) {
            // device() also creates an empty entry for a registered device that has no RAC data
            // yet.
            Device d = device(a.login, id);
            sb.append("device ").append(id).append(" gcm=").append(d.gcm).append(" apps=").append(d.apps.size()).append('\n');
            for (App app : d.apps.values())
                sb.append("  app ").append(app.pkg).append(" name=").append(app.name).append(" status=").append(app.status)
                  .append(" slots=").append(app.slots).append(" limit=").append(app.limit).append(" system=").append(app.system)
                  .append(" created=").append(app.created).append('\n');
        }
        sb.append("records:\n");
        // Only this login's records, in global order and with their global numbers.
        for (String[] r : RECORDS) if (r[0].equals(key(a.login))) sb.append("  ").append(r[1]).append('\n');
        return sb.toString();
    }
}
