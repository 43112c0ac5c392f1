/*
 * Stand-in for the app's backend API server, which can't be had here. A small working server over
 * HTTPS on localhost with a self-signed key that it makes at start (keytool). It keeps accounts,
 * companies, sessions, folders, projects, tasks, time records, locations and feedback in memory and
 * computes every answer from them, in the app's wire format: one key="value" a line, lists as
 * name[i], HTML-escaped values, a session cookie set on login.
 *
 * Besides the API it has the two pages of the website that the app meets: /v2/login.php (the
 * dashboard's sign-in) and /v2/settings.php, a form where an account signs in and sets what the
 * website would: as the company's admin its force_project and location_tracking, and a member's
 * (member=e-mail) permanent_task, is_track and active; and an app it links (app, icon as base64 PNG,
 * task_name[i] and task_link[i], the tasks that stand in that app).
 *
 * Run: java stubs/server/ApiServer.java [port]   (default 8443)
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    static final DateTimeFormatter API_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[][] BUILT_IN_FOLDERS = {{"-10", "Inbox"}, {"-12", "High Priority"}, {"-14", "Low Priority"}, {"-16", "Permanent Tasks"}};

    static class Account { String email, password, name; LocalDateTime registered; }
    static class Company { int id; String name, domain, plan = "trial", website; boolean forceProject, locationTracking = true; }
    static class Member { int userId, companyId; String email, role; boolean active = true, trackIdle = true, permanentOnly; Map<String, LinkedApp> apps = new LinkedHashMap<>(); }
    static class LinkedApp { String icon; Map<String, String> tasks = new LinkedHashMap<>(); } // task address → its name
    static class Folder { int id, userId, type, status = 1; String name; float weight; LocalDateTime changed; }
    static class Project { int id, companyId; String name, options = ""; boolean deleted; LocalDateTime changed; }
    static class Task { int id, userId; String projectId, name, tags, weight, start, end, timestamp; LocalDateTime changed; }
    static class Record { int id, userId, taskId, mode, subMode; LocalDateTime start, end; String initial; boolean finished; }
    static class Place { int userId, taskId; double latitude, longitude; LocalDateTime date; }
    static class Feedback { int userId; String text, cache; LocalDateTime at; }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Company> companies = new LinkedHashMap<>();
    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final List<Folder> folders = new ArrayList<>();
    final List<Project> projects = new ArrayList<>();
    final List<Task> tasks = new ArrayList<>();
    final List<Record> records = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final List<Feedback> feedback = new ArrayList<>();
    final Map<String, Integer> localIds = new HashMap<>(); // "user kind local-id" → server id
    int nextId = 1000;
    static int port;

    public static void main(String[] args) throws Exception {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        ServerSocket server = selfSignedContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ApiServer api = new ApiServer();
        System.out.println("API server listening on https://localhost:" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (socket) {
                    api.serve(socket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("api-server", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, new SecureRandom());
        return context;
    }

    // MARK: - HTTP

    // One request a connection: the request line, the headers, then Content-Length bytes of body.
    void serve(Socket socket) throws Exception {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String requestLine = readLine(in);
        Map<String, String> headers = new HashMap<>();
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        URI uri = new URI(requestLine.split(" ")[1]);
        List<String> responseHeaders = new ArrayList<>();
        String text;
        synchronized (this) {
            text = handle(uri, headers.get("cookie"), new String(body, StandardCharsets.UTF_8), responseHeaders);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + bytes.length + "\r\n");
        for (String header : responseHeaders)
            head.append(header).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; )
            if (c != '\r')
                line.write(c);
        return line.toString(StandardCharsets.UTF_8);
    }

    String handle(URI uri, String cookie, String body, List<String> responseHeaders) {
        if (uri.getPath().equals("/v2/login.php")) {
            responseHeaders.add("Content-Type: text/html; charset=utf-8");
            return dashboardLogin(body);
        }
        if (uri.getPath().equals("/v2/settings.php")) {
            responseHeaders.add("Content-Type: text/plain; charset=utf-8");
            return settings(form(body)) + "\n";
        }
        responseHeaders.add("Content-Type: text/plain; charset=utf-8");
        Map<String, String> query = form(uri.getRawQuery());
        Map<String, String> p = form(body);
        Matcher sid = Pattern.compile("SESSION=([A-Za-z0-9-]+)").matcher(cookie == null ? "" : cookie);
        String session = sid.find() ? sid.group(1) : null;
        Member me = session == null || !sessions.containsKey(session) ? null : members.get(sessions.get(session));

        Map<String, String> out = new LinkedHashMap<>();
        String method = query.getOrDefault("method", "");
        switch (method) {
            case "login": {
                String newSession = login(p, out);
                if (newSession != null)
                    responseHeaders.add("Set-Cookie: SESSION=" + newSession + "; Path=/");
                break;
            }
            case "logout":
                sessions.remove(session);
                out.put("logout", "1");
                break;
            case "create_user":
                createUser(p, out);
                break;
            default:
                if (me == null) {
                    out.put("auth", "0");
                } else {
                    out.put("auth", "1");
                    String error = call(method, me, p, out);
                    out.put("result", error == null ? "1" : "0");
                    if (error != null)
                        out.put("error", error);
                }
        }
        StringBuilder text = new StringBuilder();
        out.forEach((key, value) -> text.append(key).append("=\"").append(escape(value)).append("\"\n"));
        return text.toString();
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty())
            return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String escape(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", " ").replace("\r", " ");
    }

    // MARK: - Accounts and sessions

    LocalDateTime now(Member member) {
        return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }

    int newId() {
        return nextId++;
    }

    Member addMember(String email, Company company, String role) {
        Member member = new Member();
        member.userId = newId();
        member.companyId = company.id;
        member.email = email;
        member.role = role;
        members.put(member.userId, member);
        for (int i = 0; i < BUILT_IN_FOLDERS.length; i++) {
            Folder folder = new Folder();
            folder.id = folder.type = Integer.parseInt(BUILT_IN_FOLDERS[i][0]);
            folder.name = BUILT_IN_FOLDERS[i][1];
            folder.userId = member.userId;
            folder.weight = 100 * (i + 1);
            folder.changed = now(member);
            folders.add(folder);
        }
        return member;
    }

    void createUser(Map<String, String> p, Map<String, String> out) {
        String email = p.getOrDefault("email", "").trim().toLowerCase();
        String employee = p.get("employee_email");
        if (email.isEmpty() || p.getOrDefault("passwd", "").isEmpty() || p.getOrDefault("name", "").trim().isEmpty()) {
            out.put("result", "0");
            out.put("error", "Name, e-mail and password are required.");
            return;
        }
        Account invitedBefore = accounts.get(email);
        if (invitedBefore != null && invitedBefore.password == null && employee == null) {
            // An invited member completes the registration and stays in the inviting company.
            invitedBefore.password = p.get("passwd");
            invitedBefore.name = p.get("name").trim();
            out.put("result", "1");
            return;
        }
        if (accounts.containsKey(email)) {
            out.put("result", "0");
            out.put("error", "An account with the e-mail " + email + " already exists.");
            return;
        }
        Account account = new Account();
        account.email = email;
        account.password = p.get("passwd");
        account.name = p.get("name").trim();
        account.registered = LocalDateTime.now(ZoneOffset.UTC);
        accounts.put(email, account);
        Company company = new Company();
        company.id = newId();
        company.name = account.name + "'s company";
        company.domain = "company" + company.id;
        companies.put(company.id, company);
        addMember(email, company, "admin");
        if (employee != null && !employee.trim().isEmpty()) {
            // An existing account joins the new company too; an unknown e-mail is invited.
            String invitedEmail = employee.trim().toLowerCase();
            if (!accounts.containsKey(invitedEmail)) {
                Account invited = new Account();
                invited.email = invitedEmail;
                invited.name = invitedEmail;
                invited.registered = account.registered;
                accounts.put(invitedEmail, invited);
            }
            addMember(invitedEmail, company, "user");
        }
        out.put("result", "1");
    }

    String login(Map<String, String> p, Map<String, String> out) {
        Account account = accounts.get(p.getOrDefault("login", "").trim().toLowerCase());
        if (account == null || account.password == null || !account.password.equals(p.get("passwd"))) {
            out.put("login", "0");
            return null;
        }
        List<Member> mine = members.values().stream().filter(m -> m.email.equals(account.email)).collect(Collectors.toList());
        Member current = mine.get(0);
        for (Member member : mine) {
            if (String.valueOf(member.companyId).equals(p.get("current_company")) && String.valueOf(member.userId).equals(p.get("current_user_id")))
                current = member;
        }
        out.put("login", "1");
        if (!current.active) {
            out.put("active", "0");
            return null;
        }
        out.put("company_id", String.valueOf(current.companyId));
        for (int i = 0; i < mine.size(); i++) {
            Company company = companies.get(mine.get(i).companyId);
            out.put("company_id[" + i + "]", String.valueOf(company.id));
            out.put("company_name[" + i + "]", company.name);
            out.put("user_id[" + i + "]", String.valueOf(mine.get(i).userId));
            out.put("company_domain[" + i + "]", company.domain);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, current.userId);
        return session;
    }

    String dashboardLogin(String body) {
        Map<String, String> p = form(body);
        Account account = accounts.get(p.getOrDefault("username", "").toLowerCase());
        boolean ok = account != null && account.password != null && account.password.equals(p.get("password"));
        return "<html><body><h1>" + (ok ? "Dashboard of " + escape(account.name) : "Wrong e-mail or password") + "</h1></body></html>";
    }

    // The website's settings form. The account acts in its membership of company_id, else its first.
    String settings(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("email", "").trim().toLowerCase());
        if (account == null || account.password == null || !account.password.equals(p.get("password")))
            return "Wrong e-mail or password";
        Member me = members.values().stream().filter(m -> m.email.equals(account.email)
                && (!p.containsKey("company_id") || String.valueOf(m.companyId).equals(p.get("company_id")))).findFirst().orElse(null);
        if (me == null)
            return "You are not a member of that company";
        boolean admin = me.role.equals("admin");
        Company company = companies.get(me.companyId);
        if (p.containsKey("force_project") || p.containsKey("location_tracking") || p.containsKey("member")) {
            if (!admin)
                return "Only the company's admin can change its settings";
            company.forceProject = flag(p, "force_project", company.forceProject);
            company.locationTracking = flag(p, "location_tracking", company.locationTracking);
        }
        if (p.containsKey("member")) {
            Member member = members.values().stream().filter(m -> m.companyId == me.companyId
                    && m.email.equals(p.get("member").trim().toLowerCase())).findFirst().orElse(null);
            if (member == null)
                return "No member " + p.get("member") + " in " + company.name;
            member.permanentOnly = flag(p, "permanent_task", member.permanentOnly);
            member.trackIdle = flag(p, "is_track", member.trackIdle);
            member.active = flag(p, "active", member.active);
        }
        String app = p.getOrDefault("app", "");
        if (!app.isEmpty()) {
            if (!app.matches("[A-Za-z]+"))
                return "An app's name is letters only";
            LinkedApp linked = new LinkedApp();
            linked.icon = p.get("icon");
            for (int i = 0; p.containsKey("task_name[" + i + "]"); i++)
                linked.tasks.put(p.getOrDefault("task_link[" + i + "]", ""), p.get("task_name[" + i + "]"));
            me.apps.put(app, linked);
        }
        return "Saved";
    }

    // A 0/1 field of the form; the value stays when the form leaves the field out.
    static boolean flag(Map<String, String> p, String key, boolean current) {
        return p.containsKey(key) ? "1".equals(p.get(key)) : current;
    }

    // The linked app's tasks become the member's: new ones are added, renamed ones follow, unlisted ones go inactive.
    void importAppTasks(Member me, String app) {
        Map<String, String> unseen = new LinkedHashMap<>(me.apps.get(app).tasks);
        for (Task task : tasks) {
            Matcher tags = APP_TASK_TAGS.matcher(task.tags);
            if (task.userId != me.userId || !tags.matches() || !tags.group(1).equals(app))
                continue;
            String name = unseen.remove(tags.group(2));
            String wanted = appTaskTags(app, tags.group(2), name != null);
            if (!wanted.equals(task.tags) || (name != null && !name.equals(task.name))) {
                task.tags = wanted;
                task.name = name == null ? task.name : name;
                task.changed = now(me);
                task.timestamp = null;
            }
        }
        unseen.forEach((address, name) -> {
            Task task = new Task();
            task.id = newId();
            task.userId = me.userId;
            task.name = name;
            task.tags = appTaskTags(app, address, true);
            task.changed = now(me);
            tasks.add(task);
        });
    }

    static final Pattern APP_TASK_TAGS = Pattern.compile("(?:Active,)?apps=([A-Za-z]+),apps_link=(.*)");

    static String appTaskTags(String app, String address, boolean active) {
        return (active ? "Active," : "") + "apps=" + app + ",apps_link=" + address;
    }

    // MARK: - Methods that need a session

    String call(String method, Member me, Map<String, String> p, Map<String, String> out) {
        Company company = companies.get(me.companyId);
        Account account = accounts.get(me.email);
        switch (method) {
            case "get_user_info":
                out.put("id[0]", String.valueOf(me.userId));
                out.put("name[0]", account.name);
                out.put("type[0]", me.role);
                out.put("avatar[0]", "");
                out.put("company_id[0]", String.valueOf(company.id));
                out.put("company_plan[0]", company.plan);
                out.put("company_domain[0]", company.domain);
                out.put("registration_date[0]", API_DATE.format(account.registered));
                out.put("webSiteUrl[0]", company.website != null ? company.website : "https://localhost:" + port);
                out.put("permanent_task[0]", me.permanentOnly ? "1" : "0");
                return null;
            case "get_companytime":
                out.put("CompanyTime", API_DATE.format(now(me)));
                return null;
            case "get_defaults":
                out.put("force_project", company.forceProject ? "1" : "0");
                out.put("location_tracking", company.locationTracking ? "1" : "0");
                return null;
            case "get_user_integrations": {
                int i = 0;
                for (Map.Entry<String, LinkedApp> app : me.apps.entrySet()) {
                    out.put("activeApps[" + i + "]", app.getKey());
                    if (app.getValue().icon != null)
                        out.put("icon[" + i + "]", app.getValue().icon);
                    i++;
                }
                return null;
            }
            case "is_track_idle_time":
                out.put("is_track", me.trackIdle ? "1" : "0");
                return null;
            case "sync_start":
            case "sync_status":
                if (!me.apps.containsKey(p.get("apps")))
                    return "The integration " + p.get("apps") + " is not connected.";
                if (method.equals("sync_start"))
                    importAppTasks(me, p.get("apps"));
                else
                    out.put("status", "done");
                return null;
            case "get_tasks3":
                return getTasks(me, p, out);
            case "upload_tasks2":
                return uploadTasks(me, p, out);
            case "get_projects":
                return getProjects(me, p, out);
            case "upload_projects":
                return uploadProjects(me, p, out);
            case "get_categories":
                return getFolders(me, p, out);
            case "upload_categories":
                return uploadFolders(me, p, out);
            case "upload_time":
                return uploadTime(me, p, out);
            case "timestat": {
                Matcher date = Pattern.compile("(\\d+)\\s+(\\d+)\\s+(\\d+)").matcher(p.getOrDefault("time", ""));
                LocalDate day = date.find() ? LocalDate.of(Integer.parseInt(date.group(3)), Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2))) : now(me).toLocalDate();
                out.put("week", String.valueOf(seconds(me.userId, weekStart(day), weekStart(day).plusWeeks(1))));
                out.put("month", String.valueOf(seconds(me.userId, day.withDayOfMonth(1), day.withDayOfMonth(1).plusMonths(1))));
                return null;
            }
            case "get_all_tasks_time": {
                int i = 0;
                for (Map.Entry<Integer, Long> entry : taskSeconds(me.userId, now(me).toLocalDate(), now(me).toLocalDate().plusDays(1)).entrySet()) {
                    out.put("task_id[" + i + "]", String.valueOf(entry.getKey()));
                    out.put("total_time[" + i++ + "]", String.valueOf(entry.getValue()));
                }
                return null;
            }
            case "upload_locations":
                for (int i = 0; p.containsKey("latitude[" + i + "]"); i++) {
                    Place place = new Place();
                    place.userId = me.userId;
                    place.latitude = Double.parseDouble(p.get("latitude[" + i + "]"));
                    place.longitude = Double.parseDouble(p.get("longitude[" + i + "]"));
                    place.taskId = serverId(me, "task", p.get("task_id[" + i + "]"));
                    place.date = parseDate(p.get("date[" + i + "]"));
                    places.add(place);
                }
                return null;
            case "get_team":
            case "get_team_status":
                return team(method, me, out);
            case "get_team_details":
                return teamDetails(me, p, out);
            case "upload_feedback2": {
                if (p.getOrDefault("feedback", "").trim().isEmpty())
                    return "The feedback is empty.";
                Feedback sent = new Feedback();
                sent.userId = me.userId;
                sent.text = p.get("feedback");
                sent.cache = p.get("localcache");
                sent.at = now(me);
                feedback.add(sent);
                return null;
            }
            default:
                return "Unknown method " + method;
        }
    }

    static LocalDateTime parseDate(String text) {
        return text == null || text.isEmpty() ? null : LocalDateTime.parse(text.replace('T', ' '), API_DATE);
    }

    static String format(LocalDateTime date) {
        return date == null ? "" : API_DATE.format(date);
    }

    // Negative ids are the device's own until the server gives its id; later uploads may still name them.
    int serverId(Member me, String kind, String id) {
        if (id == null || id.isEmpty())
            return -1;
        int value = Integer.parseInt(id);
        return localIds.getOrDefault(me.userId + " " + kind + " " + value, value);
    }

    void mapId(Member me, String kind, int localId, int serverId, Map<String, String> out) {
        if (localId < 0) {
            localIds.put(me.userId + " " + kind + " " + localId, serverId);
            if (kind.equals("task")) {
                records.stream().filter(r -> r.userId == me.userId && r.taskId == localId).forEach(r -> r.taskId = serverId);
                places.stream().filter(x -> x.userId == me.userId && x.taskId == localId).forEach(x -> x.taskId = serverId);
            }
        }
        out.put("map[" + localId + "]", String.valueOf(serverId));
    }

    static boolean changedSince(LocalDateTime changed, Map<String, String> p) {
        LocalDateTime since = parseDate(p.get("timestamp"));
        return since == null || !changed.isBefore(since);
    }

    String getTasks(Member me, Map<String, String> p, Map<String, String> out) {
        int i = 0;
        for (Task task : tasks) {
            if (task.userId != me.userId || !changedSince(task.changed, p))
                continue;
            out.put("task_id[" + i + "]", String.valueOf(task.id));
            out.put("user_id[" + i + "]", String.valueOf(task.userId));
            out.put("task_name[" + i + "]", task.name);
            out.put("tags[" + i + "]", task.tags);
            out.put("project_id[" + i + "]", task.projectId == null || task.projectId.isEmpty() ? "-1" : task.projectId);
            out.put("weight[" + i + "]", task.weight == null || task.weight.isEmpty() ? "-1" : task.weight);
            out.put("start_date[" + i + "]", task.start == null ? "" : task.start);
            out.put("end_date[" + i + "]", task.end == null ? "" : task.end);
            out.put("timestamp[" + i++ + "]", task.timestamp == null || task.timestamp.isEmpty() ? format(task.changed) : task.timestamp);
        }
        return null;
    }

    String uploadTasks(Member me, Map<String, String> p, Map<String, String> out) {
        for (int i = 0; p.containsKey("internal_id[" + i + "]"); i++) {
            if (p.getOrDefault("name[" + i + "]", "").trim().isEmpty())
                return "missing task name";
        }
        Pattern uuid = Pattern.compile("uuid=([A-Za-z0-9-]+)");
        Pattern category = Pattern.compile("category=(-?\\d+)");
        for (int i = 0; p.containsKey("internal_id[" + i + "]"); i++) {
            int localId = Integer.parseInt(p.get("internal_id[" + i + "]"));
            String tags = p.getOrDefault("tags[" + i + "]", "");
            Matcher taskUuid = uuid.matcher(tags);
            String wantedUuid = taskUuid.find() ? taskUuid.group(1) : null;
            int taskId = serverId(me, "task", p.get("task_id[" + i + "]"));
            Task task = tasks.stream().filter(t -> t.userId == me.userId && (t.id == taskId
                    || (wantedUuid != null && t.tags.contains("uuid=" + wantedUuid)))).findFirst().orElse(null);
            if (task == null) {
                task = new Task();
                task.id = newId();
                task.userId = me.userId;
                tasks.add(task);
            }
            Matcher folder = category.matcher(tags);
            if (folder.find())
                tags = tags.replace(folder.group(0), "category=" + serverId(me, "folder", folder.group(1)));
            int projectId = serverId(me, "project", p.get("project_id[" + i + "]"));
            task.projectId = String.valueOf(projectId);
            task.name = p.get("name[" + i + "]");
            task.tags = tags;
            task.weight = p.get("weight[" + i + "]");
            task.start = p.get("start_date[" + i + "]");
            task.end = p.get("end_date[" + i + "]");
            task.timestamp = p.get("timestamp[" + i + "]");
            task.changed = now(me);
            mapId(me, "task", localId, task.id, out);
        }
        return null;
    }

    String getProjects(Member me, Map<String, String> p, Map<String, String> out) {
        int i = 0;
        for (Project project : projects) {
            if (project.companyId != me.companyId || !changedSince(project.changed, p))
                continue;
            out.put("project_id[" + i + "]", String.valueOf(project.id));
            out.put("project_name[" + i + "]", project.name);
            out.put("deleted[" + i + "]", project.deleted ? "1" : "0");
            out.put("options[" + i + "]", project.options);
            out.put("timestamp[" + i++ + "]", format(project.changed));
        }
        return null;
    }

    String uploadProjects(Member me, Map<String, String> p, Map<String, String> out) {
        for (int i = 0; p.containsKey("internal_id[" + i + "]"); i++) {
            int localId = Integer.parseInt(p.get("internal_id[" + i + "]"));
            int projectId = serverId(me, "project", p.get("project_id[" + i + "]").isEmpty() ? p.get("internal_id[" + i + "]") : p.get("project_id[" + i + "]"));
            Project project = projects.stream().filter(x -> x.companyId == me.companyId && x.id == projectId).findFirst().orElse(null);
            if (project == null) {
                project = new Project();
                project.id = newId();
                project.companyId = me.companyId;
                projects.add(project);
            }
            project.name = p.getOrDefault("project_name[" + i + "]", "");
            project.deleted = "1".equals(p.get("deleted[" + i + "]"));
            project.options = p.getOrDefault("options[" + i + "]", "");
            project.changed = now(me);
            mapId(me, "project", localId, project.id, out);
        }
        return null;
    }

    String getFolders(Member me, Map<String, String> p, Map<String, String> out) {
        int i = 0;
        for (Folder folder : folders) {
            if (folder.userId != me.userId || !changedSince(folder.changed, p))
                continue;
            out.put("category_id[" + i + "]", String.valueOf(folder.id));
            out.put("category_name[" + i + "]", folder.name);
            out.put("category_status[" + i + "]", String.valueOf(folder.status));
            out.put("category_type[" + i + "]", String.valueOf(folder.type));
            out.put("category_weight[" + i + "]", String.valueOf(folder.weight));
            out.put("client_timestamp[" + i++ + "]", format(folder.changed));
        }
        return null;
    }

    String uploadFolders(Member me, Map<String, String> p, Map<String, String> out) {
        for (int i = 0; p.containsKey("internal_id[" + i + "]"); i++) {
            int localId = Integer.parseInt(p.get("internal_id[" + i + "]"));
            int folderId = serverId(me, "folder", p.get("database_id[" + i + "]"));
            Folder folder = folders.stream().filter(f -> f.userId == me.userId && f.id == folderId).findFirst().orElse(null);
            if (folder == null) {
                folder = new Folder();
                folder.id = newId();
                folder.userId = me.userId;
                folders.add(folder);
            }
            folder.name = p.getOrDefault("category_name[" + i + "]", "");
            folder.status = Integer.parseInt(p.getOrDefault("status[" + i + "]", "1"));
            folder.type = Integer.parseInt(p.getOrDefault("category_type[" + i + "]", "0"));
            folder.weight = Float.parseFloat(p.getOrDefault("category_weight[" + i + "]", "0"));
            folder.changed = now(me);
            mapId(me, "folder", localId, folder.id, out);
        }
        return null;
    }

    // MARK: - Time

    String uploadTime(Member me, Map<String, String> p, Map<String, String> out) {
        for (int i = 0; p.containsKey("task[" + i + "]"); i++) {
            int recordId = Integer.parseInt(p.getOrDefault("record_id[" + i + "]", "-1"));
            int taskId = serverId(me, "task", p.get("task[" + i + "]"));
            int mode = Integer.parseInt(p.get("work_mode[" + i + "]"));
            LocalDateTime start = parseDate(p.get("start_time[" + i + "]"));
            Record record = records.stream().filter(r -> r.userId == me.userId && (r.id == recordId
                    || (recordId <= 0 && r.taskId == taskId && r.mode == mode && r.start.equals(start)))).findFirst().orElse(null);
            if (record == null) {
                record = new Record();
                record.id = newId();
                record.userId = me.userId;
                records.add(record);
            }
            record.taskId = taskId;
            record.mode = mode;
            record.subMode = Integer.parseInt(p.getOrDefault("sub_category[" + i + "]", "0"));
            record.start = start;
            record.end = parseDate(p.get("end_time[" + i + "]"));
            record.initial = p.get("initial_task_time[" + i + "]");
            record.finished = "1".equals(p.get("finished[" + i + "]"));
            out.put("record_id[" + i + "]", String.valueOf(record.id));
        }
        LocalDate today = now(me).toLocalDate();
        out.put("week_time", String.valueOf(seconds(me.userId, weekStart(today), weekStart(today).plusWeeks(1))));
        out.put("month_time", String.valueOf(seconds(me.userId, today.withDayOfMonth(1), today.withDayOfMonth(1).plusMonths(1))));
        return null;
    }

    static LocalDate weekStart(LocalDate day) {
        return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    // Worked time of real tasks (idle markers have negative task ids), in seconds.
    List<Record> worked(int userId, LocalDate from, LocalDate to) {
        return records.stream().filter(r -> r.userId == userId && r.taskId > 0 && r.start != null && r.end != null
                && !r.start.toLocalDate().isBefore(from) && r.start.toLocalDate().isBefore(to)).collect(Collectors.toList());
    }

    long seconds(int userId, LocalDate from, LocalDate to) {
        return worked(userId, from, to).stream().mapToLong(r -> ChronoUnit.SECONDS.between(r.start, r.end)).sum();
    }

    Map<Integer, Long> taskSeconds(int userId, LocalDate from, LocalDate to) {
        Map<Integer, Long> times = new TreeMap<>();
        for (Record r : worked(userId, from, to))
            times.merge(r.taskId, ChronoUnit.SECONDS.between(r.start, r.end), Long::sum);
        return times;
    }

    // MARK: - Team

    List<Member> visibleTeam(Member me) {
        if (me.role.equals("user"))
            return List.of(me);
        return members.values().stream().filter(m -> m.companyId == me.companyId).collect(Collectors.toList());
    }

    String team(String method, Member me, Map<String, String> out) {
        List<Member> team = visibleTeam(me);
        for (int i = 0; i < team.size(); i++) {
            Member member = team.get(i);
            out.put("user_id[" + i + "]", String.valueOf(member.userId));
            if (method.equals("get_team")) {
                out.put("name[" + i + "]", accounts.get(member.email).name);
                out.put("avatar[" + i + "]", "");
                continue;
            }
            Record last = records.stream().filter(r -> r.userId == member.userId && r.taskId > 0 && r.end != null)
                    .max((a, b) -> a.end.compareTo(b.end)).orElse(null);
            String status;
            if (accounts.get(member.email).password == null)
                status = "incomplete_registration";
            else if (last != null && !last.finished && !last.end.isBefore(now(member).minusMinutes(15)))
                status = "online";
            else
                status = "offline";
            out.put("status[" + i + "]", status);
            out.put("task_id[" + i + "]", last == null ? "" : String.valueOf(last.taskId));
            out.put("task_name[" + i + "]", last == null ? "" : taskName(last.taskId));
            out.put("last_worked_on[" + i + "]", last == null ? "" : format(last.end));
        }
        return null;
    }

    String taskName(int taskId) {
        return tasks.stream().filter(t -> t.id == taskId).map(t -> t.name).findFirst().orElse("");
    }

    String teamDetails(Member me, Map<String, String> p, Map<String, String> out) {
        int userId = Integer.parseInt(p.getOrDefault("user_id", "0"));
        Member member = visibleTeam(me).stream().filter(m -> m.userId == userId).findFirst().orElse(null);
        if (member == null)
            return "This team member is not visible to you.";
        LocalDate today = now(member).toLocalDate();
        for (int i = 0; i < 7; i++) {
            LocalDate day = today.minusDays(7 - i);
            List<Record> worked = worked(userId, day, day.plusDays(1));
            out.put("time_worked_computer[" + i + "]", String.valueOf(sum(worked, -1)));
            out.put("time_worked_manual[" + i + "]", String.valueOf(sum(worked, 6)));
            out.put("time_worked_mobile[" + i + "]", String.valueOf(sum(worked, 7)));
        }
        out.put("time_worked_today", String.valueOf(seconds(userId, today, today.plusDays(1))));
        out.put("time_worked_week", String.valueOf(seconds(userId, weekStart(today), weekStart(today).plusWeeks(1))));
        out.put("time_worked_month", String.valueOf(seconds(userId, today.withDayOfMonth(1), today.withDayOfMonth(1).plusMonths(1))));
        List<Map.Entry<Integer, Long>> top = new ArrayList<>(taskSeconds(userId, today.minusDays(7), today.plusDays(1)).entrySet());
        top.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        for (int i = 0; i < Math.min(5, top.size()); i++) {
            out.put("top_task_name[" + i + "]", taskName(top.get(i).getKey()));
            out.put("top_task_time[" + i + "]", String.valueOf(top.get(i).getValue()));
        }
        Map<String, List<Place>> spots = places.stream().filter(x -> x.userId == userId)
                .collect(Collectors.groupingBy(x -> String.format("%.3f,%.3f", x.latitude, x.longitude), TreeMap::new, Collectors.toList()));
        int i = 0;
        for (List<Place> spot : spots.values()) {
            out.put("user_location_address[" + i + "]", "");
            out.put("user_location_count[" + i + "]", String.valueOf(spot.size()));
            out.put("user_location_latitude[" + i + "]", String.valueOf(spot.get(0).latitude));
            out.put("user_location_longitude[" + i++ + "]", String.valueOf(spot.get(0).longitude));
        }
        return null;
    }

    // Seconds of the given work mode; -1 counts the modes other than manual and mobile.
    static long sum(List<Record> worked, int mode) {
        return worked.stream().filter(r -> mode == -1 ? r.mode != 6 && r.mode != 7 : r.mode == mode)
                .mapToLong(r -> ChronoUnit.SECONDS.between(r.start, r.end)).sum();
    }
}
