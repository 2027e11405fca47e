/*
 * Keeps all data as the JSON read from seed.json, held in memory, and runs each request's handler
 * under this object's lock, so changes last only as long as the object. Nothing is written to
 * storage and no mail is sent.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * In-memory replacement of the app's web service, for the tests and the start command. It listens
 * on 127.0.0.1 at a free port, routes without the Host header, and answers every call of the app
 * (the token endpoint, WhoAmI, the JSON v2 API, the XML paths, receipts, reports, team status, and
 * the v1 paths of the older screens, whose Basic auth takes the account from the Host's subdomain)
 * from the state it keeps, which starts as seed.json beside this class. state() is that live state.
 */
public class TrackerServer {
    private static final Gson GSON = new Gson();
    private static final String[] ENTRY_FIELDS = {"id", "user_id", "client_id", "project_id", "task_id", "spent_at",
            "hours", "hours_without_timer", "project", "client", "task", "notes", "created_at", "updated_at",
            "timer_started_at", "started_at", "ended_at", "is_locked", "locked_reason", "is_closed", "is_billed"};

    private final JsonObject db;
    private final Map<Integer, byte[]> receipts = new HashMap<>();
    private final List<Object[]> failures = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;

    /** Page size of GET /api/v2/expense_categories. */
    public int categoriesPerPage = 100;

    public TrackerServer() {
        this(readSeed());
    }

    public TrackerServer(JsonObject seed) {
        db = seed;
    }

    /** seed.json from the class path, or from stubs/server/server/ under the working directory. */
    public static JsonObject readSeed() {
        try {
            InputStream in = TrackerServer.class.getResourceAsStream("seed.json");
            if (in == null) {
                in = Files.newInputStream(new File("stubs/server/server/seed.json").toPath());
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    public TrackerServer start() throws java.io.IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The live state: users, accounts, memberships, clients, projects, tasks, entries, expenses... */
    public synchronized JsonObject state() {
        return db;
    }

    public synchronized byte[] receipt(int expenseId) {
        return receipts.get(expenseId);
    }

    /** Keeps a receipt of the given type for an expense of the state, as an upload with it would. */
    public synchronized void putReceipt(int expenseId, String type, byte[] file) {
        receipts.put(expenseId, file);
        byId("expenses", expenseId).addProperty("receipt_type", type);
    }

    /** The next request whose path starts with pathPrefix is answered with status (and the header, if given). */
    public synchronized void failNext(String pathPrefix, int status, String header, String value) {
        failures.add(new Object[]{pathPrefix, status, header, value});
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static class Call {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        JsonObject token;
        JsonObject user;
        JsonObject account;
        JsonObject membership;
        String[] args;

        Call(HttpExchange ex) throws java.io.IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = form(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
        }

        boolean is(String m, String regex) {
            Matcher matcher = Pattern.compile(regex).matcher(path);
            if (!method.equals(m) || !matcher.matches()) {
                return false;
            }
            args = new String[matcher.groupCount() + 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = matcher.group(i);
            }
            return true;
        }

        int arg(int i) {
            return Integer.parseInt(args[i]);
        }

        String header(String name) {
            String value = ex.getRequestHeaders().getFirst(name);
            return value != null ? value : "";
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            return JsonParser.parseString(text()).getAsJsonObject();
        }

        int userId() {
            return user.get("id").getAsInt();
        }

        int accountId() {
            return account.get("id").getAsInt();
        }

        /** The account's web host, e.g. acme.tracker.test:8080 for a request to api.tracker.test:8080. */
        String webHost() {
            String sub = str(account, "full_domain").split("\\.")[0];
            String base = header("Host").replaceFirst("^(api|id|" + sub + ")\\.", "");
            return sub + "." + base;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        Reply reply;
        try {
            Call call = new Call(ex);
            synchronized (this) {
                reply = injectedFailure(call.path);
                if (reply == null) {
                    reply = route(call);
                }
            }
        } catch (Exception e) {
            reply = apiError(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }

    private Reply injectedFailure(String path) {
        for (Object[] failure : failures) {
            if (path.startsWith((String) failure[0])) {
                failures.remove(failure);
                Reply reply = apiError((Integer) failure[1], "Injected failure");
                if (failure[2] != null) {
                    reply.headers.put((String) failure[2], (String) failure[3]);
                }
                return reply;
            }
        }
        return null;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply xml(String body) {
        return new Reply(200, "application/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON error body of the v2 API. */
    private static Reply apiError(int status, String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("dismissable", true);
        meta.addProperty("display_error", status == 403 || status == 422);
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.add("meta", meta);
        return json(status, error);
    }

    /** The XML error body: kind and message. */
    private static Reply xmlError(int status, String kind, String message) {
        return new Reply(status, "application/xml; charset=utf-8", ("<error><kind>" + esc(kind) + "</kind><message>"
                + esc(message) + "</message></error>").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Call c) throws Exception {
        if (c.is("POST", "/oauth2/token")) return token(c);
        if (c.is("GET", "/avatars/(\\d+)\\.png")) return avatar();
        if (c.is("POST", "/account/signup")) return signUp(c);
        if (c.is("GET", "/client/invoices/([\\w-]+)")) return clientInvoicePage(c);

        Reply denied = authenticate(c);
        if (denied != null) return denied;

        if (c.is("GET", "/api/v1/whoami")) return json(200, whoAmI(c));
        if (c.is("GET", "/api/v2/company")) return json(200, c.account);
        if (c.is("GET", "/api/v2/users/me")) return json(200, userView(c, c.user, c.membership));
        if (c.is("GET", "/api/v2/expense_categories")) return expenseCategories(c);
        if (c.is("GET", "/api/v2/contacts")) return contacts(c);
        if (c.is("PUT", "/api/v2/push_settings/(enable|disable)")) return pushSettings(c);
        if (c.is("POST", "/api/v2/devices")) return addDevice(c);
        if (c.is("DELETE", "/api/v2/devices/(.+)")) return deleteDevice(c);
        if (c.is("GET", "/api/v2/favorites")) return favorites(c);
        if (c.is("POST", "/api/v2/favorites")) return saveFavorite(c, null);
        if (c.is("PUT", "/api/v2/favorites/(\\d+)")) return saveFavorite(c, ownFavorite(c));
        if (c.is("DELETE", "/api/v2/favorites/(\\d+)")) return deleteFavorite(c);
        if (c.is("GET", "/api/v2/invoices/(open|closed)")) return invoicePage(c);
        if (c.is("GET", "/api/v2/invoices/outstanding")) return outstanding(c);
        if (c.is("GET", "/api/v2/invoices/(\\d+)")) return invoiceDetail(c);
        if (c.is("GET", "/api/v2/invoices/(\\d+)/messages/new")) return newMessage(c);
        if (c.is("POST", "/api/v2/invoices/(\\d+)/messages")) return postMessage(c);
        if (c.is("POST", "/api/v2/invoices/(\\d+)/payments")) return addPayment(c);
        if (c.is("DELETE", "/api/v2/invoices/(\\d+)/payments/(\\d+)")) return deletePayment(c);
        if (c.is("GET", "/api/v2/day_entries/weekly_summary.json")) return weeklySummary(c);
        if (c.is("GET", "/tasks")) return tasks(c);
        if (c.is("GET", "/time/weekly/check_for_updates")) return json(200, versions(c));
        if (c.is("GET", "/daily/show/(\\d+)")) return showEntry(c);
        if (c.is("GET", "/daily/(\\d+)/(\\d+)")) return daily(c, LocalDate.ofYearDay(c.arg(2), c.arg(1)));
        if (c.is("GET", "/expenses/(\\d+)/receipt(\\.pdf)?")) return receiptFile(c);
        if (c.is("GET", "/expenses/(\\d+)/(\\d+)")) return expenses(c, LocalDate.ofYearDay(c.arg(2), c.arg(1)));
        if (c.is("POST", "/hc/day_entry")) return saveEntry(c);
        if (c.is("POST", "/hc/expense")) return saveExpense(c);
        if (c.is("POST", "/hc/approval")) return submitApproval(c);
        if (c.is("GET", "/account/who_am_i")) return v1WhoAmI(c);
        if (c.is("GET", "/clients")) return v1Clients(c);
        if (c.is("GET", "/projects")) return v1Projects(c);
        if (c.is("GET", "/expense_categories")) return v1Categories(c);
        if (c.is("POST", "/expenses/(\\d+)/receipt")) return attachReceipt(c);
        if (c.is("GET", "/reports/time")) return timeReport(c);
        if (c.is("GET", "/reports/team")) return teamReport(c);
        if (c.is("GET", "/team/status")) return teamStatus(c);
        return apiError(404, "Not found: " + c.method + " " + c.path);
    }

    /**
     * Bearer token to user; Harvest-Account-ID (or, without it, the user's first account) to
     * account and membership.
     */
    private Reply authenticate(Call c) {
        String auth = c.header("Authorization");
        if (auth.startsWith("Basic ")) {
            return basicAuth(c, new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8));
        }
        JsonObject token = auth.startsWith("Bearer ") ? first("tokens", t -> auth.substring(7).equals(str(t, "access_token"))) : null;
        if (token == null) {
            return apiError(401, "Invalid or expired access token");
        }
        c.token = token;
        c.user = byId("users", token.get("user_id").getAsInt());
        String accountId = c.header("Harvest-Account-ID");
        c.membership = first("memberships", m -> m.get("user_id").getAsInt() == c.userId() && covers(token, m)
                && (accountId.isEmpty() || accountId.equals(str(m, "account_id"))));
        if (c.membership == null) {
            return apiError(403, "You have no access to account " + accountId);
        }
        c.account = byId("accounts", c.membership.get("account_id").getAsInt());
        return null;
    }

    /**
     * The v1 paths: e-mail and password of a member of the account that the host's subdomain
     * names, as in acme.tracker.test.
     */
    private Reply basicAuth(Call c, String credentials) {
        int colon = credentials.indexOf(':');
        String sub = c.header("Host").split("\\.")[0];
        c.user = colon < 0 ? null : first("users", u -> str(u, "email").equalsIgnoreCase(credentials.substring(0, colon))
                && str(u, "password").equals(credentials.substring(colon + 1)));
        c.account = first("accounts", a -> str(a, "full_domain").startsWith(sub + "."));
        c.membership = c.user == null || c.account == null ? null
                : first("memberships", m -> m.get("user_id").getAsInt() == c.userId() && m.get("account_id").getAsInt() == c.accountId());
        return c.membership == null ? xmlError(401, "Unauthorized", "The e-mail address or password is not correct.") : null;
    }

    // ---------------------------------------------------------------- sign-in and account set-up

    private Reply token(Call c) {
        Map<String, String> form = form(c.text());
        String grant = String.valueOf(form.get("grant_type"));
        JsonObject token = null;
        JsonObject user = null;
        if (grant.equals("password")) {
            user = first("users", u -> str(u, "email").equalsIgnoreCase(String.valueOf(form.get("username")))
                    && str(u, "password").equals(form.get("password")));
        } else if (grant.equals("google_id_token")) {
            // Only the presence of id_token is checked, and the user is picked by the form's
            // email, whereas a real Google sign-in verifies the signed ID token itself.
            user = form.get("id_token") == null ? null
                    : first("users", u -> str(u, "email").equalsIgnoreCase(String.valueOf(form.get("email"))));
        } else if (grant.equals("refresh_token")) {
            token = first("tokens", t -> str(t, "refresh_token").equals(form.get("refresh_token")));
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("error", "unsupported_grant_type");
            return json(400, error);
        }
        if (user == null && token == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            error.addProperty("error_description", grant.equals("refresh_token") ? "The refresh token is not valid."
                    : "The e-mail address or password is not correct.");
            return json(401, error);
        }
        if (token == null) {
            token = new JsonObject();
            token.addProperty("refresh_token", UUID.randomUUID().toString());
            token.addProperty("user_id", user.get("id").getAsInt());
            token.addProperty("grant", grant);
            list("tokens").add(token);
        }
        token.addProperty("access_token", UUID.randomUUID().toString());
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", str(token, "access_token"));
        answer.addProperty("refresh_token", str(token, "refresh_token"));
        answer.addProperty("token_type", "bearer");
        // expires_in promises fourteen days, but authenticate never checks a token's age. An
        // access token here stays valid until a refresh_token grant on the same token row replaces
        // it.
        answer.addProperty("expires_in", 1209600);
        return json(200, answer);
    }

    /**
     * POST /account/signup (no token): a new company with the sender as its administrator, and a
     * new user unless the e-mail address is taken, in which case its password must match.
     */
    private Reply signUp(Call c) {
        JsonObject body = c.json();
        JsonObject userIn = body.getAsJsonObject("user");
        JsonObject companyIn = body.getAsJsonObject("company");
        String email = str(userIn, "email");
        String name = str(companyIn, "name");
        if (email == null || str(userIn, "password") == null || str(userIn, "first_name") == null
                || str(userIn, "last_name") == null || name == null || name.trim().isEmpty()) {
            return xmlError(422, "ValidationError", "Enter your name, e-mail address, password and company.");
        }
        JsonObject user = first("users", u -> str(u, "email").equalsIgnoreCase(email));
        if (user != null && !str(user, "password").equals(str(userIn, "password"))) {
            return xmlError(422, "EmailTaken", "This e-mail address already has an account. Enter its password to add a company to it.");
        }
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", nextId("users", list("users")));
            for (String field : new String[]{"email", "password", "first_name", "last_name"}) {
                user.add(field, userIn.get(field));
            }
            user.add("timezone", companyIn.get("timezone"));
            user.addProperty("timezone_identifier", "Eastern Time (US & Canada)".equals(str(companyIn, "timezone"))
                    ? "America/New_York" : "UTC");
            list("users").add(user);
        }
        String base = name.toLowerCase().replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) {
            base = "company";
        }
        String subdomain = base;
        for (int n = 2; subdomainTaken(subdomain); n++) {
            subdomain = base + n;
        }
        JsonObject account = new JsonObject();
        account.addProperty("id", nextId("accounts", list("accounts")));
        account.addProperty("name", name.trim());
        account.addProperty("full_domain", subdomain + "." + c.header("Host").replaceFirst("^(api|id)\\.", "").replaceFirst(":\\d+$", ""));
        account.addProperty("plan_type", "trial");
        account.addProperty("wants_timestamp_timers", false);
        account.addProperty("time_format", "hours_minutes");
        account.addProperty("clock", "12h");
        account.addProperty("week_start_day", "Monday");
        account.addProperty("expense_feature", true);
        account.addProperty("estimate_feature", false);
        account.addProperty("invoice_feature", true);
        account.addProperty("approval_feature", true);
        account.addProperty("color_scheme", "orange");
        account.addProperty("decimal_symbol", ".");
        account.addProperty("thousands_separator", ",");
        account.addProperty("company_version", 1);
        list("accounts").add(account);
        JsonObject membership = new JsonObject();
        membership.add("user_id", user.get("id"));
        membership.add("account_id", account.get("id"));
        for (String flag : new String[]{"is_admin", "can_see_rates", "can_create_invoices", "can_create_projects"}) {
            membership.addProperty(flag, true);
        }
        membership.addProperty("is_project_manager", false);
        membership.addProperty("timesheet_version", 1);
        list("memberships").add(membership);
        JsonObject company = new JsonObject();
        company.addProperty("subdomain", subdomain);
        company.add("identity_account_id", account.get("id"));
        JsonObject answer = new JsonObject();
        answer.add("company", company);
        return json(201, answer);
    }

    private boolean subdomainTaken(String subdomain) {
        return first("accounts", a -> str(a, "full_domain").startsWith(subdomain + ".")) != null;
    }

    /** Whether a token reaches a membership's account: one that requires Google sign-in needs a Google token. */
    private static boolean covers(JsonObject token, JsonObject membership) {
        return !bool(membership, "google_sign_in_required") || "google_id_token".equals(str(token, "grant"));
    }

    /** The accounts the token reaches; "more" tells of the user's others, which need another sign-in. */
    private JsonObject whoAmI(Call c) {
        JsonArray accounts = new JsonArray();
        boolean more = false;
        for (JsonObject m : all("memberships", m -> m.get("user_id").getAsInt() == c.userId())) {
            if (!covers(c.token, m)) {
                more = true;
                continue;
            }
            JsonObject account = byId("accounts", m.get("account_id").getAsInt());
            JsonObject view = new JsonObject();
            view.add("id", account.get("id"));
            view.add("name", account.get("name"));
            view.addProperty("product", "harvest");
            view.addProperty("url", "http://" + str(account, "full_domain").split("\\.")[0] + "."
                    + c.header("Host").replaceFirst("^(api|id)\\.", ""));
            view.addProperty("is_active", true);
            view.addProperty("is_hidden", false);
            accounts.add(view);
        }
        JsonObject harvest = new JsonObject();
        harvest.add("accounts", accounts);
        harvest.addProperty("more", more);
        JsonObject forecast = new JsonObject();
        forecast.add("accounts", new JsonArray());
        forecast.addProperty("more", false);
        JsonObject products = new JsonObject();
        products.add("harvest", harvest);
        products.add("forecast", forecast);
        JsonObject answer = new JsonObject();
        for (String field : new String[]{"id", "email", "first_name", "last_name"}) {
            answer.add(field, c.user.get(field));
        }
        answer.add("accounts", products);
        return answer;
    }

    private JsonObject userView(Call c, JsonObject user, JsonObject membership) {
        JsonObject view = user.deepCopy();
        view.remove("password");
        for (String flag : new String[]{"is_admin", "is_project_manager", "can_see_rates", "can_create_invoices", "can_create_projects"}) {
            view.add(flag, membership.get(flag));
        }
        view.addProperty("avatar_url", "http://" + c.webHost() + "/avatars/" + user.get("id").getAsInt() + ".png");
        return view;
    }

    private Reply expenseCategories(Call c) {
        List<JsonObject> categories = all("expense_categories", ofAccount(c));
        int page = Integer.parseInt(c.query.getOrDefault("page", "1"));
        int pages = Math.max(1, (categories.size() + categoriesPerPage - 1) / categoriesPerPage);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * categoriesPerPage; i >= 0 && i < Math.min(categories.size(), page * categoriesPerPage); i++) {
            items.add(categories.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("expense_categories", items);
        answer.addProperty("page", page);
        answer.addProperty("total_pages", pages);
        answer.addProperty("next_page", page < pages ? page + 1 : null);
        answer.addProperty("previous_page", page > 1 ? page - 1 : null);
        return json(200, answer);
    }

    private Reply pushSettings(Call c) {
        JsonObject body = c.json();
        JsonObject setting = first("push_settings", s -> ofAccount(c).test(s) && s.get("user_id").getAsInt() == c.userId());
        if (setting == null) {
            setting = owned(c, "push_settings");
        }
        setting.addProperty("enabled", c.args[1].equals("enable"));
        setting.add("type", body.get("type"));
        setting.add("platform", body.get("platform"));
        return json(200, new JsonObject());
    }

    private Reply addDevice(Call c) {
        JsonObject body = c.json();
        if (first("devices", d -> str(d, "token").equals(str(body, "token"))) == null) {
            JsonObject device = owned(c, "devices");
            device.add("token", body.get("token"));
            device.add("platform", body.get("platform"));
        }
        return json(200, new JsonObject());
    }

    private Reply deleteDevice(Call c) {
        JsonObject device = first("devices", d -> str(d, "token").equals(c.args[1]) && d.get("user_id").getAsInt() == c.userId());
        if (device == null) {
            return apiError(404, "No such device");
        }
        list("devices").remove(device);
        return json(200, new JsonObject());
    }

    // ---------------------------------------------------------------- contacts and favorites

    private Reply contacts(Call c) {
        JsonArray contacts = new JsonArray();
        for (JsonObject contact : all("contacts", ofAccount(c).and(x -> !c.query.containsKey("client_id")
                || c.query.get("client_id").equals(str(x, "client_id"))))) {
            JsonObject view = contact.deepCopy();
            view.add("client", ref(byId("clients", contact.get("client_id").getAsInt()), true));
            contacts.add(view);
        }
        JsonObject answer = new JsonObject();
        answer.add("contacts", contacts);
        return json(200, answer);
    }

    private Reply favorites(Call c) {
        JsonArray favorites = new JsonArray();
        for (JsonObject favorite : all("favorites", ofAccount(c).and(f -> f.get("user_id").getAsInt() == c.userId()))) {
            favorites.add(favoriteView(favorite));
        }
        JsonObject answer = new JsonObject();
        answer.add("favorites", favorites);
        return json(200, answer);
    }

    private JsonObject ownFavorite(Call c) {
        return first("favorites", f -> f.get("id").getAsInt() == c.arg(1) && f.get("user_id").getAsInt() == c.userId());
    }

    private Reply saveFavorite(Call c, JsonObject favorite) {
        JsonObject body = c.json();
        JsonObject project = first("projects", ofAccount(c).and(p -> p.get("id").getAsInt() == body.get("project_id").getAsInt()));
        if (project == null || !project.getAsJsonArray("task_ids").contains(body.get("task_id"))) {
            return apiError(422, "The project or task is not valid.");
        }
        if (favorite == null) {
            if (c.method.equals("PUT")) {
                return apiError(404, "No such favorite");
            }
            favorite = owned(c, "favorites");
            favorite.addProperty("created_at", now());
        }
        favorite.add("project_id", body.get("project_id"));
        favorite.add("task_id", body.get("task_id"));
        favorite.add("display_order", body.get("display_order"));
        favorite.addProperty("updated_at", now());
        return json(c.method.equals("POST") ? 201 : 200, favoriteView(favorite));
    }

    private Reply deleteFavorite(Call c) {
        JsonObject favorite = ownFavorite(c);
        if (favorite == null) {
            return apiError(404, "No such favorite");
        }
        list("favorites").remove(favorite);
        return json(200, new JsonObject());
    }

    private static JsonObject favoriteView(JsonObject favorite) {
        JsonObject view = new JsonObject();
        view.add("id", favorite.get("id"));
        view.add("display_order", favorite.get("display_order"));
        view.add("user", idRef(favorite.get("user_id")));
        view.add("project", idRef(favorite.get("project_id")));
        view.add("task", idRef(favorite.get("task_id")));
        view.add("created_at", favorite.get("created_at"));
        view.add("updated_at", favorite.get("updated_at"));
        return view;
    }

    // ---------------------------------------------------------------- invoices

    private JsonObject invoiceView(JsonObject invoice, boolean detail) {
        JsonObject view = invoice.deepCopy();
        view.add("client", ref(byId("clients", invoice.get("client_id").getAsInt()), true));
        String state = str(invoice, "state");
        if ((state.equals("open") || state.equals("partial")) && LocalDate.parse(str(invoice, "due_at")).isBefore(LocalDate.now())) {
            view.addProperty("status", "late");
        }
        if (!detail) {
            for (String field : new String[]{"history", "messages", "payments", "line_items"}) {
                view.remove(field);
            }
        }
        return view;
    }

    private JsonObject ownInvoice(Call c) {
        return first("invoices", ofAccount(c).and(i -> i.get("id").getAsInt() == c.arg(1)));
    }

    private Reply invoiceDetail(Call c) {
        JsonObject invoice = ownInvoice(c);
        return invoice == null ? apiError(404, "No such invoice") : json(200, invoiceView(invoice, true));
    }

    private Reply invoicePage(Call c) {
        List<String> states = c.args[1].equals("open") ? List.of("open", "draft", "partial") : List.of("paid", "closed");
        List<JsonObject> invoices = all("invoices", ofAccount(c).and(i -> states.contains(str(i, "state"))));
        invoices.sort((a, b) -> str(b, "issued_at").compareTo(str(a, "issued_at")));
        int page = Integer.parseInt(c.query.getOrDefault("page", "1"));
        int perPage = Integer.parseInt(c.query.getOrDefault("per_page", "50"));
        int pages = Math.max(1, (invoices.size() + perPage - 1) / perPage);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(invoices.size(), page * perPage); i++) {
            items.add(invoiceView(invoices.get(i), false));
        }
        JsonObject answer = new JsonObject();
        answer.add("invoices", items);
        answer.add("state", GSON.toJsonTree(states));
        answer.addProperty("page", page);
        answer.addProperty("per_page", perPage);
        answer.addProperty("total_pages", pages);
        answer.addProperty("total_entries", invoices.size());
        answer.addProperty("next_page", page < pages ? page + 1 : null);
        answer.addProperty("previous_page", page > 1 ? page - 1 : null);
        return json(200, answer);
    }

    private Reply outstanding(Call c) {
        JsonArray invoices = new JsonArray();
        Map<String, JsonObject> totals = new LinkedHashMap<>();
        for (JsonObject invoice : all("invoices", ofAccount(c).and(i -> str(i, "state").matches("open|partial")))) {
            JsonObject stub = new JsonObject();
            for (String field : new String[]{"id", "currency_symbol", "currency_code", "due_amount"}) {
                stub.add(field, invoice.get(field));
            }
            invoices.add(stub);
            JsonObject total = totals.computeIfAbsent(str(invoice, "currency_code"), code -> {
                JsonObject t = stub.deepCopy();
                t.remove("id");
                t.addProperty("due_amount", 0.0);
                return t;
            });
            total.addProperty("due_amount", num(total, "due_amount") + num(invoice, "due_amount"));
        }
        JsonObject answer = new JsonObject();
        answer.add("invoices", invoices);
        answer.add("totals", GSON.toJsonTree(totals.values()));
        return json(200, answer);
    }

    private Reply newMessage(Call c) {
        JsonObject invoice = ownInvoice(c);
        if (invoice == null) {
            return apiError(404, "No such invoice");
        }
        boolean reminder = c.query.containsKey("reminder");
        boolean thankYou = c.query.containsKey("thank_you");
        String number = str(invoice, "number");
        JsonArray recipients = new JsonArray();
        for (JsonObject contact : all("contacts", x -> x.get("client_id").equals(invoice.get("client_id")))) {
            recipients.add(GSON.toJsonTree(List.of(str(contact, "first_name") + " " + str(contact, "last_name"), str(contact, "email"))));
        }
        JsonObject message = new JsonObject();
        message.add("invoice_id", invoice.get("id"));
        message.addProperty("subject", thankYou ? "Thank you for your payment of invoice #" + number
                : reminder ? "Reminder: invoice #" + number + " is due" : "Invoice #" + number + " from " + str(c.account, "name"));
        message.addProperty("body", (thankYou ? "Thank you for paying invoice #" : reminder ? "This is a reminder that invoice #"
                : "Please find invoice #") + number + (thankYou ? "." : reminder ? " is due." : " attached.")
                + " Amount due: " + money(invoice, num(invoice, "due_amount")));
        message.add("recipients", recipients);
        message.addProperty("include_pay_pal_link", false);
        message.addProperty("attach_pdf", true);
        message.addProperty("send_me_a_copy", false);
        message.addProperty("reminder", reminder);
        message.addProperty("thank_you", thankYou);
        message.addProperty("message_type", thankYou ? "thank_you" : reminder ? "reminder" : "normal");
        return json(200, message);
    }

    /** Either an invoice action ({"event_type", "body"}) or a message to the client. */
    private Reply postMessage(Call c) {
        JsonObject invoice = ownInvoice(c);
        if (invoice == null) {
            return apiError(404, "No such invoice");
        }
        JsonObject body = c.json();
        String event = str(body, "event_type");
        if (event != null) {
            String[] stateAndStatus = Map.of("send", new String[]{"open", "sent"}, "draft", new String[]{"draft", "draft"},
                    "close", new String[]{"closed", "written-off"}, "re-open", new String[]{"open", "sent"}).get(event);
            if (stateAndStatus == null) {
                return apiError(422, "Unknown event type " + event);
            }
            invoice.addProperty("state", stateAndStatus[0]);
            invoice.addProperty("status", stateAndStatus[1]);
            invoice.addProperty("closed_at", event.equals("close") ? LocalDate.now().toString() : null);
            history(c, invoice, "Event", "Invoice marked " + stateAndStatus[1] + " by " + fullName(c.user), null, str(body, "body"), 0);
        } else {
            // The message is only stored and logged in the invoice history. Nothing is e-mailed to
            // the recipients.
            JsonObject message = new JsonObject();
            message.addProperty("id", nextSequence());
            message.add("invoice_id", invoice.get("id"));
            JsonArray recipients = new JsonArray();
            for (JsonElement r : body.getAsJsonArray("recipients")) {
                recipients.add(GSON.toJsonTree(List.of(str(r.getAsJsonObject(), "name"), str(r.getAsJsonObject(), "email"))));
            }
            for (String field : new String[]{"subject", "body", "attach_pdf", "send_me_a_copy", "reminder", "thank_you"}) {
                message.add(field, body.get(field));
            }
            message.add("recipients", recipients);
            message.addProperty("sent_by", fullName(c.user));
            message.add("sent_by_email", c.user.get("email"));
            message.addProperty("created_at", now());
            message.addProperty("updated_at", now());
            invoice.getAsJsonArray("messages").add(message);
            history(c, invoice, "Message", "Message sent by " + fullName(c.user), message.get("id"), str(body, "body"), 0);
        }
        invoice.addProperty("updated_at", now());
        return json(200, new JsonObject());
    }

    private Reply addPayment(Call c) {
        JsonObject invoice = ownInvoice(c);
        if (invoice == null) {
            return apiError(404, "No such invoice");
        }
        JsonObject body = c.json();
        double amount = num(body, "amount");
        if (amount <= 0 || amount > num(invoice, "due_amount") + 0.005) {
            return apiError(422, "The amount must be more than zero and no more than the amount due.");
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("id", nextSequence());
        payment.add("invoice_id", invoice.get("id"));
        payment.addProperty("amount", amount);
        payment.add("notes", body.get("notes"));
        payment.add("paid_date", body.get("paid_date"));
        payment.add("paid_at", body.get("paid_date"));
        payment.addProperty("recorded_by", fullName(c.user));
        payment.add("recorded_by_email", c.user.get("email"));
        payment.addProperty("created_at", now());
        payment.addProperty("updated_at", now());
        invoice.getAsJsonArray("payments").add(payment);
        setDue(invoice, num(invoice, "due_amount") - amount);
        history(c, invoice, "Payment", "payment recorded by " + fullName(c.user), payment.get("id"), str(body, "notes"), amount);
        return json(201, new JsonObject());
    }

    private Reply deletePayment(Call c) {
        JsonObject invoice = ownInvoice(c);
        JsonObject payment = invoice == null ? null : firstIn(invoice.getAsJsonArray("payments"), p -> p.get("id").getAsInt() == c.arg(2));
        if (payment == null) {
            return apiError(404, "No such payment");
        }
        invoice.getAsJsonArray("payments").remove(payment);
        JsonObject item = firstIn(invoice.getAsJsonArray("history"), h -> "Payment".equals(str(h, "type"))
                && payment.get("id").equals(h.getAsJsonObject("data").get("id")));
        invoice.getAsJsonArray("history").remove(item);
        setDue(invoice, num(invoice, "due_amount") + num(payment, "amount"));
        return json(200, new JsonObject());
    }

    private static void setDue(JsonObject invoice, double due) {
        due = Math.max(0, Math.round(due * 100) / 100.0);
        invoice.addProperty("due_amount", due);
        boolean paid = due == 0;
        invoice.addProperty("state", paid ? "paid" : due < num(invoice, "amount") ? "partial" : "open");
        invoice.addProperty("status", paid ? "paid" : "sent");
        invoice.addProperty("paid_at", paid ? LocalDate.now().toString() : null);
        invoice.addProperty("updated_at", now());
    }

    private void history(Call c, JsonObject invoice, String type, String description, JsonElement id, String text, double amount) {
        JsonObject user = new JsonObject();
        user.addProperty("name", fullName(c.user));
        user.addProperty("avatar_url", "http://" + c.webHost() + "/avatars/" + c.userId() + ".png");
        JsonObject data = new JsonObject();
        data.add("id", id);
        data.addProperty(type.equals("Message") ? "body" : "notes", text);
        data.addProperty("amount", amount);
        JsonObject item = new JsonObject();
        item.addProperty("date", now());
        item.addProperty("description", description);
        item.addProperty("type", type);
        item.add("user", user);
        item.add("data", data);
        JsonArray history = new JsonArray(); // newest first, as the app reads it
        history.add(item);
        history.addAll(invoice.getAsJsonArray("history"));
        invoice.add("history", history);
    }

    private Reply clientInvoicePage(Call c) {
        JsonObject invoice = first("invoices", i -> c.args[1].equals(str(i, "client_key")));
        if (invoice == null) {
            return apiError(404, "No such invoice");
        }
        JsonObject client = byId("clients", invoice.get("client_id").getAsInt());
        StringBuilder rows = new StringBuilder("<p>" + esc(str(client, "name")) + " &middot; " + esc(str(invoice, "subject"))
                + "</p><table><tr><th>Description</th><th>Amount</th></tr>");
        for (JsonElement item : invoice.getAsJsonArray("line_items")) {
            rows.append(row(str(item.getAsJsonObject(), "description"), money(invoice, num(item.getAsJsonObject(), "amount"))));
        }
        rows.append(row("Amount due", money(invoice, num(invoice, "due_amount")))).append("</table>");
        return html("Invoice #" + str(invoice, "number"), rows.toString());
    }

    // ---------------------------------------------------------------- v1 reads of the older screens

    private Reply v1WhoAmI(Call c) {
        JsonObject user = new JsonObject();
        for (String field : new String[]{"id", "email", "timezone"}) {
            user.add(field, c.user.get(field));
        }
        user.addProperty("admin", bool(c.membership, "is_admin"));
        user.addProperty("timestamp_timers", bool(c.account, "wants_timestamp_timers"));
        return xml("<who_am_i>" + xml("user", user) + "</who_am_i>");
    }

    private Reply v1Clients(Call c) {
        StringBuilder xml = new StringBuilder("<clients>");
        for (JsonObject client : all("clients", ofAccount(c))) {
            JsonObject view = new JsonObject();
            for (String field : new String[]{"id", "name", "currency", "currency_symbol"}) {
                view.add(field, client.get(field));
            }
            xml.append(xml("client", view));
        }
        return xml(xml.append("</clients>").toString());
    }

    private Reply v1Projects(Call c) {
        StringBuilder xml = new StringBuilder("<projects>");
        for (JsonObject project : all("projects", ofAccount(c))) {
            JsonObject view = new JsonObject();
            for (String field : new String[]{"id", "active", "client_id", "code", "name"}) {
                view.add(field, project.get(field));
            }
            xml.append(xml("project", view));
        }
        return xml(xml.append("</projects>").toString());
    }

    /** Element names with dashes, as the older client looks the items up by exact name. */
    private Reply v1Categories(Call c) {
        StringBuilder xml = new StringBuilder("<expense-categories>");
        for (JsonObject category : all("expense_categories", ofAccount(c))) {
            JsonObject view = new JsonObject();
            view.add("id", category.get("id"));
            view.add("name", category.get("name"));
            view.addProperty("deactivated", !bool(category, "is_active"));
            view.add("unit-name", category.get("unit_name"));
            view.add("unit-price", category.get("unit_price"));
            xml.append(xml("expense-category", view));
        }
        return xml(xml.append("</expense-categories>").toString());
    }

    /** The active projects with their tasks, as the older daily sheet lists them. */
    private String projectsXml(Call c) {
        StringBuilder xml = new StringBuilder("<projects>");
        for (JsonObject project : all("projects", ofAccount(c).and(p -> bool(p, "active")))) {
            xml.append("<project><id>").append(str(project, "id")).append("</id><client>")
                    .append(esc(str(byId("clients", project.get("client_id").getAsInt()), "name"))).append("</client><code>")
                    .append(esc(str(project, "code"))).append("</code><name>").append(esc(str(project, "name"))).append("</name><tasks>");
            for (JsonElement taskId : project.getAsJsonArray("task_ids")) {
                JsonObject task = byId("tasks", taskId.getAsInt());
                xml.append("<task><id>").append(str(task, "id")).append("</id><name>").append(esc(str(task, "name")))
                        .append("</name><billable>").append(bool(task, "billable_by_default")).append("</billable></task>");
            }
            xml.append("</tasks></project>");
        }
        return xml.append("</projects>").toString();
    }

    // ---------------------------------------------------------------- timesheet: reads

    private JsonObject versions(Call c) {
        JsonObject answer = new JsonObject();
        answer.addProperty("timesheet_version", str(c.membership, "timesheet_version"));
        answer.addProperty("company_version", str(c.account, "company_version"));
        return answer;
    }

    private Reply tasks(Call c) {
        JsonArray tasks = new JsonArray();
        for (JsonObject task : all("tasks", ofAccount(c))) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("task", task);
            tasks.add(wrapper);
        }
        return json(200, tasks);
    }

    /** JSON (projects and tasks) when the client accepts JSON and asks no slim copy; else XML of the day's entries. */
    private Reply daily(Call c, LocalDate day) {
        if (c.header("Accept").contains("application/json") && !c.query.containsKey("slim")) {
            JsonArray projects = new JsonArray();
            boolean canManage = bool(c.membership, "is_admin") || bool(c.membership, "is_project_manager");
            for (JsonObject project : all("projects", ofAccount(c).and(p -> bool(p, "active")))) {
                JsonObject client = byId("clients", project.get("client_id").getAsInt());
                JsonObject view = new JsonObject();
                for (String field : new String[]{"id", "name", "code", "client_id", "billable"}) {
                    view.add(field, project.get(field));
                }
                view.add("client", client.get("name"));
                view.add("client_currency", client.get("currency"));
                view.add("client_currency_symbol", client.get("currency_symbol"));
                view.addProperty("can_manage", canManage);
                JsonArray tasks = new JsonArray();
                for (JsonElement taskId : project.getAsJsonArray("task_ids")) {
                    JsonObject task = byId("tasks", taskId.getAsInt());
                    JsonObject taskView = new JsonObject();
                    taskView.add("id", task.get("id"));
                    taskView.add("name", task.get("name"));
                    taskView.add("billable", task.get("billable_by_default"));
                    tasks.add(taskView);
                }
                view.add("tasks", tasks);
                projects.add(view);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("for_day", day.toString());
            answer.add("projects", projects);
            return json(200, answer);
        }
        StringBuilder xml = new StringBuilder("<daily><for_day>" + day + "</for_day>" + projectsXml(c) + "<day_entries>");
        for (JsonObject entry : ownEntries(c, day, day)) {
            xml.append(xml("day_entry", entryView(entry)));
        }
        return xml(xml.append("</day_entries>").append(approvalXml(c, day)).append("</daily>").toString());
    }

    private Reply showEntry(Call c) {
        JsonObject entry = first("entries", ownedBy(c).and(e -> e.get("id").getAsInt() == c.arg(1)));
        return entry == null ? xmlError(404, "NotFound", "This entry does not exist.")
                : xml("<daily><add>" + xml("day_entry", entryView(entry)) + "</add></daily>");
    }

    /** Every week (from the company's week start day) that overlaps start_date..end_date, with all its entries. */
    private Reply weeklySummary(Call c) {
        LocalDate end = ymd(c.query.get("end_date"));
        JsonArray weeks = new JsonArray();
        for (LocalDate week = weekStart(c, ymd(c.query.get("start_date"))); !week.isAfter(end); week = week.plusDays(7)) {
            JsonArray entries = new JsonArray();
            for (JsonObject entry : ownEntries(c, week, week.plusDays(6))) {
                entries.add(entryView(entry));
            }
            JsonObject view = new JsonObject();
            view.addProperty("start_date", week.toString());
            view.addProperty("end_date", week.plusDays(6).toString());
            view.add("entries", entries);
            JsonObject approval = approvalOf(c, week);
            view.addProperty("approved", approval != null && bool(approval, "approved"));
            view.addProperty("submitted", approval != null && !bool(approval, "approved"));
            weeks.add(view);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("timesheet_version", str(c.membership, "timesheet_version"));
        answer.add("weeks", weeks);
        return json(200, answer);
    }

    /** The expenses of the week that contains the day. */
    private Reply expenses(Call c, LocalDate day) {
        LocalDate start = weekStart(c, day);
        StringBuilder xml = new StringBuilder("<expenses>");
        for (JsonObject expense : all("expenses", ownedBy(c).and(e -> inRange(str(e, "spent_at"), start, start.plusDays(6))))) {
            xml.append(xml("expense", expenseView(c, expense)));
        }
        return xml(xml.append("</expenses>").toString());
    }

    private Reply receiptFile(Call c) {
        JsonObject expense = first("expenses", ofAccount(c).and(e -> e.get("id").getAsInt() == c.arg(1)));
        byte[] file = expense == null ? null : receipts.get(c.arg(1));
        return file == null ? apiError(404, "No receipt") : new Reply(200, str(expense, "receipt_type"), file);
    }

    /**
     * Every avatar path, whatever its id, gets the same 48 by 48 single-colour PNG.
     */
    private Reply avatar() throws java.io.IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[48 * 48];
        java.util.Arrays.fill(pixels, 0xF36C00);
        image.setRGB(0, 0, 48, 48, pixels, 0, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ---------------------------------------------------------------- timesheet: writes

    /**
     * POST /hc/day_entry: "local-N" (or an unknown local_uuid) creates, destroyed deletes, a stale
     * updated_at is refused; timer_state running starts the timer now and stops the user's others.
     */
    private Reply saveEntry(Call c) throws Exception {
        Element in = parseXml(c.text());
        String id = text(in, "id");
        String uuid = text(in, "local_uuid");
        JsonObject entry = id.startsWith("local-")
                ? (uuid == null ? null : first("entries", ownedBy(c).and(e -> uuid.equals(str(e, "local_uuid")))))
                : first("entries", ownedBy(c).and(e -> id.equals(str(e, "id"))));
        if ("true".equals(text(in, "destroyed"))) {
            if (entry != null) {
                list("entries").remove(entry);
                bump(c.membership, "timesheet_version");
            }
            return xml("<day_entry><id>" + esc(id) + "</id><destroyed>true</destroyed></day_entry>");
        }
        if (entry == null && !id.startsWith("local-")) {
            return xmlError(404, "NotFound", "This entry does not exist.");
        }
        if (isStale(entry, text(in, "updated_at"))) {
            return xmlError(409, "MoreRecentServerUpdateOverridesClientUpdateError", "This entry was changed after your edit.");
        }
        JsonObject project = resolveProject(c, in);
        JsonObject task = project == null ? null : resolveTask(c, in, project);
        if (task == null || !validDate(text(in, "spent_at"))) {
            return xmlError(422, "ValidationError", "Choose a project, a task of that project and a date.");
        }
        if (entry == null) {
            entry = owned(c, "entries");
            entry.addProperty("created_at", now());
            entry.addProperty("local_uuid", uuid);
            entry.addProperty("hours", 0.0);
        }
        entry.add("project_id", project.get("id"));
        entry.add("task_id", task.get("id"));
        for (String field : new String[]{"spent_at", "notes", "started_at", "ended_at"}) {
            entry.addProperty(field, text(in, field));
        }
        if (text(in, "hours") != null) {
            entry.addProperty("hours", Double.parseDouble(text(in, "hours")));
        }
        boolean running = "running".equals(text(in, "timer_state"));
        if (running) {
            JsonObject current = entry;
            for (JsonObject other : all("entries", ownedBy(c).and(e -> e != current && str(e, "timer_started_at") != null))) {
                other.addProperty("hours", hoursOf(other));
                other.add("timer_started_at", JsonNull.INSTANCE);
                other.addProperty("updated_at", now());
            }
        } else if (str(entry, "timer_started_at") != null && text(in, "hours") == null) {
            entry.addProperty("hours", hoursOf(entry));
        }
        entry.addProperty("timer_started_at", running ? now() : null);
        entry.addProperty("updated_at", now());
        bump(c.membership, "timesheet_version");
        return xml(xml("day_entry", entryView(entry)));
    }

    /**
     * POST /hc/expense: the expense XML, or a multipart form with the parts "expense" and "receipt".
     */
    private Reply saveExpense(Call c) throws Exception {
        String xml = c.text();
        Map<String, Object[]> parts = c.header("Content-Type").startsWith("multipart/form-data") ? multipart(c) : null;
        if (parts != null) {
            xml = new String((byte[]) parts.get("expense")[1], StandardCharsets.UTF_8);
        }
        Element in = parseXml(xml);
        String id = text(in, "id");
        String uuid = text(in, "local_uuid");
        JsonObject expense = id.startsWith("local-")
                ? (uuid == null ? null : first("expenses", ownedBy(c).and(e -> uuid.equals(str(e, "local_uuid")))))
                : first("expenses", ownedBy(c).and(e -> id.equals(str(e, "id"))));
        if ("true".equals(text(in, "destroyed"))) {
            if (expense != null) {
                list("expenses").remove(expense);
                receipts.remove(expense.get("id").getAsInt());
            }
            return xml("<expense><id>" + esc(id) + "</id><destroyed>true</destroyed></expense>");
        }
        if (expense == null && !id.startsWith("local-")) {
            return xmlError(404, "NotFound", "This expense does not exist.");
        }
        if (isStale(expense, text(in, "updated_at"))) {
            return xmlError(409, "MoreRecentServerUpdateOverridesClientUpdateError", "This expense was changed after your edit.");
        }
        JsonObject project = resolveProject(c, in);
        JsonObject category = first("expense_categories", ofAccount(c).and(x -> str(x, "id").equals(text(in, "expense_category_id"))));
        if (project == null || category == null || !validDate(text(in, "spent_at"))) {
            return xmlError(422, "ValidationError", "Choose a project, a category and a date.");
        }
        if (expense == null) {
            expense = owned(c, "expenses");
            expense.addProperty("created_at", now());
            expense.addProperty("local_uuid", uuid);
        }
        expense.add("project_id", project.get("id"));
        expense.add("expense_category_id", category.get("id"));
        expense.addProperty("spent_at", text(in, "spent_at"));
        expense.addProperty("notes", text(in, "notes"));
        if (text(in, "billable") != null || !expense.has("billable")) { // an update keeps what it is not sent
            expense.addProperty("billable", "true".equals(text(in, "billable")));
        }
        double units = text(in, "units") != null ? Double.parseDouble(text(in, "units")) : 1.0;
        expense.addProperty("units", units);
        expense.addProperty("total_cost", str(category, "unit_price") != null ? units * num(category, "unit_price")
                : text(in, "total_cost") != null ? Double.parseDouble(text(in, "total_cost")) : 0);
        if (parts != null && parts.containsKey("receipt")) {
            receipts.put(expense.get("id").getAsInt(), (byte[]) parts.get("receipt")[1]);
            expense.addProperty("receipt_type", (String) parts.get("receipt")[0]);
        }
        expense.addProperty("updated_at", now());
        return xml(xml("expense", expenseView(c, expense)));
    }

    /** POST /expenses/{id}/receipt: the body is the receipt file of the user's expense. */
    private Reply attachReceipt(Call c) {
        JsonObject expense = first("expenses", ownedBy(c).and(e -> e.get("id").getAsInt() == c.arg(1)));
        if (expense == null) {
            return xmlError(404, "NotFound", "This expense does not exist.");
        }
        receipts.put(c.arg(1), c.body);
        expense.addProperty("receipt_type", c.header("Content-Type"));
        expense.addProperty("updated_at", now());
        return xml(xml("expense", expenseView(c, expense)));
    }

    private static boolean isStale(JsonObject stored, String sentUpdatedAt) {
        return stored != null && sentUpdatedAt != null && Instant.parse(str(stored, "updated_at"))
                .isAfter(ZonedDateTime.parse(sentUpdatedAt, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
    }

    /** The project named by id, or one made from project_name (and its client from client_name). */
    private JsonObject resolveProject(Call c, Element in) {
        JsonObject project = first("projects", ofAccount(c).and(p -> str(p, "id").equals(text(in, "project_id"))));
        if (project != null || text(in, "project_name") == null) {
            return project;
        }
        JsonObject client = first("clients", ofAccount(c).and(x -> str(x, "id").equals(text(in, "client_id"))
                || str(x, "name").equalsIgnoreCase(String.valueOf(text(in, "client_name")))));
        if (client == null) {
            client = owned(c, "clients");
            client.remove("user_id");
            client.addProperty("name", text(in, "client_name") != null ? text(in, "client_name") : "[No client]");
            client.addProperty("currency", "US Dollar - USD");
            client.addProperty("currency_symbol", "$");
        }
        project = owned(c, "projects");
        project.remove("user_id");
        project.add("client_id", client.get("id"));
        project.addProperty("name", text(in, "project_name"));
        project.addProperty("code", text(in, "project_code") != null ? text(in, "project_code") : "");
        project.addProperty("billable", true);
        project.addProperty("active", true);
        project.add("task_ids", new JsonArray());
        bump(c.account, "company_version");
        return project;
    }

    /** The project's task named by id, or one found or made by task_name and assigned to the project. */
    private JsonObject resolveTask(Call c, Element in, JsonObject project) {
        String name = text(in, "task_name");
        JsonObject task = first("tasks", ofAccount(c).and(t -> name == null ? str(t, "id").equals(text(in, "task_id"))
                : str(t, "name").equalsIgnoreCase(name)));
        if (task == null && name != null) {
            task = owned(c, "tasks");
            task.remove("user_id");
            task.addProperty("name", name);
            task.addProperty("is_default", false);
            task.addProperty("deactivated", false);
            task.addProperty("billable_by_default", "true".equals(text(in, "task_billable")));
        }
        if (task != null && !project.getAsJsonArray("task_ids").contains(task.get("id"))) {
            if (name == null) {
                return null;
            }
            project.getAsJsonArray("task_ids").add(task.get("id"));
            bump(c.account, "company_version");
        }
        return task;
    }

    /**
     * POST /hc/approval: the user's timesheet of period_start..period_end waits for approval from
     * now on; the answer is the period's approval element.
     */
    private Reply submitApproval(Call c) throws Exception {
        Element in = parseXml(c.text());
        String start = text(in, "period_start");
        String end = text(in, "period_end");
        if (!validDate(start) || !validDate(end) || end.compareTo(start) < 0) {
            return xmlError(422, "ValidationError", "Give the first and last day of the period to submit.");
        }
        JsonObject approval = first("approvals", ownedBy(c).and(a -> start.equals(str(a, "period_start")) && end.equals(str(a, "period_end"))));
        if (approval == null) {
            approval = owned(c, "approvals");
            approval.addProperty("period_start", start);
            approval.addProperty("period_end", end);
        }
        approval.addProperty("approved", false);
        approval.addProperty("submitted_at", now());
        bump(c.membership, "timesheet_version");
        return xml(approvalXml(c, LocalDate.parse(start)));
    }

    /** The user's submitted period that holds the day, or null. */
    private JsonObject approvalOf(Call c, LocalDate day) {
        return first("approvals", ownedBy(c).and(a -> inRange(day.toString(), LocalDate.parse(str(a, "period_start")),
                LocalDate.parse(str(a, "period_end")))));
    }

    /** The approval element of the period that holds the day: the submitted one, else its week. */
    private String approvalXml(Call c, LocalDate day) {
        JsonObject approval = approvalOf(c, day);
        String start = approval != null ? str(approval, "period_start") : weekStart(c, day).toString();
        String end = approval != null ? str(approval, "period_end") : weekStart(c, day).plusDays(6).toString();
        boolean approved = approval != null && bool(approval, "approved");
        return "<approval period_start=\"" + start + "\" period_end=\"" + end + "\" any_approved=\"" + approved
                + "\" all_approved=\"" + approved + "\" pending=\"" + (approval != null && !approved) + "\"/>";
    }

    // ---------------------------------------------------------------- reports and team status

    private Reply timeReport(Call c) {
        int userId = Integer.parseInt(c.query.getOrDefault("user_id", String.valueOf(c.userId())));
        if (userId != c.userId() && !bool(c.membership, "is_admin") && !bool(c.membership, "is_project_manager")) {
            return xmlError(403, "Forbidden", "You can only see your own time.");
        }
        JsonObject user = byId("users", userId);
        LocalDate from = ymd(c.query.get("from"));
        LocalDate to = ymd(c.query.get("to"));
        String interval = c.query.getOrDefault("interval", "week");
        Map<LocalDate, Double> periods = new TreeMap<>();
        Map<String, Double> projects = new TreeMap<>();
        double total = 0;
        for (JsonObject entry : all("entries", ofAccount(c).and(e -> e.get("user_id").getAsInt() == userId
                && inRange(str(e, "spent_at"), from, to)))) {
            LocalDate day = LocalDate.parse(str(entry, "spent_at"));
            LocalDate period = interval.equals("year") ? day.withDayOfYear(1) : interval.equals("month") ? day.withDayOfMonth(1)
                    : interval.equals("quarter") ? day.withMonth((day.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1) : weekStart(c, day);
            JsonObject view = entryView(entry);
            periods.merge(period, hoursOf(entry), Double::sum);
            projects.merge(str(view, "client") + " - " + str(view, "project"), hoursOf(entry), Double::sum);
            total += hoursOf(entry);
        }
        StringBuilder page = new StringBuilder("<p>" + from + " to " + to + "</p><table><tr><th>" + esc(interval) + " from</th><th>Hours</th></tr>");
        periods.forEach((period, hours) -> page.append(row(period.toString(), hours(hours))));
        page.append(row("Total", hours(total))).append("</table><table><tr><th>Project</th><th>Hours</th></tr>");
        projects.forEach((project, hours) -> page.append(row(project, hours(hours))));
        return html("Time report: " + fullName(user), page.append("</table>").toString());
    }

    private Reply teamReport(Call c) {
        if (!bool(c.membership, "is_admin")) {
            return xmlError(403, "Forbidden", "Only administrators can see the team report.");
        }
        LocalDate from = ymd(c.query.get("from"));
        LocalDate to = ymd(c.query.get("to"));
        StringBuilder page = new StringBuilder("<p>" + from + " to " + to + "</p><table><tr><th>Person</th><th>Hours</th></tr>");
        double total = 0;
        for (JsonObject member : all("memberships", m -> m.get("account_id").equals(c.account.get("id")))) {
            double hours = 0;
            for (JsonObject entry : all("entries", ofAccount(c).and(e -> e.get("user_id").equals(member.get("user_id"))
                    && inRange(str(e, "spent_at"), from, to)))) {
                hours += hoursOf(entry);
            }
            total += hours;
            page.append(row(fullName(byId("users", member.get("user_id").getAsInt())), hours(hours)));
        }
        page.append(row("Total", hours(total))).append("</table>");
        return html("Team report: " + str(c.account, "name"), page.toString());
    }

    /** One timer per member: the running (or else last changed) entry of today and the member's totals. */
    private Reply teamStatus(Call c) {
        if (!bool(c.membership, "is_admin")) {
            return xmlError(403, "Forbidden", "Only administrators can see the team status.");
        }
        LocalDate today = LocalDate.now();
        LocalDate week = weekStart(c, today);
        StringBuilder xml = new StringBuilder("<team>");
        for (JsonObject member : all("memberships", m -> m.get("account_id").equals(c.account.get("id")))) {
            JsonObject user = byId("users", member.get("user_id").getAsInt());
            Predicate<JsonObject> mine = ofAccount(c).and(e -> e.get("user_id").equals(user.get("id")));
            JsonObject shown = null;
            for (JsonObject entry : all("entries", mine.and(e -> today.toString().equals(str(e, "spent_at"))))) {
                if (shown == null || str(shown, "timer_started_at") == null && (str(entry, "timer_started_at") != null
                        || str(entry, "updated_at").compareTo(str(shown, "updated_at")) > 0)) {
                    shown = entry;
                }
            }
            JsonObject dayEntry = new JsonObject();
            dayEntry.add("user_id", user.get("id"));
            dayEntry.addProperty("user_name", fullName(user));
            dayEntry.addProperty("avatar_url", "http://" + c.webHost() + "/avatars/" + user.get("id").getAsInt() + ".png");
            dayEntry.addProperty("project_name", shown == null ? "" : str(entryView(shown), "project"));
            dayEntry.addProperty("notes", shown == null ? "" : str(shown, "notes"));
            dayEntry.addProperty("hours", shown == null ? 0 : hoursOf(shown));
            if (shown != null && str(shown, "timer_started_at") != null) {
                dayEntry.add("timer_started_at", shown.get("timer_started_at"));
            }
            JsonObject totals = new JsonObject();
            totals.addProperty("hours_today", sumHours(mine, today, today));
            totals.addProperty("hours_yesterday", sumHours(mine, today.minusDays(1), today.minusDays(1)));
            totals.addProperty("hours_this_week", sumHours(mine, week, week.plusDays(6)));
            totals.addProperty("hours_last_week", sumHours(mine, week.minusDays(7), week.minusDays(1)));
            xml.append("<timer>").append(xml("day_entry", dayEntry)).append(xml("summary_totals", totals)).append("</timer>");
        }
        return xml(xml.append("</team>").toString());
    }

    private double sumHours(Predicate<JsonObject> filter, LocalDate from, LocalDate to) {
        double hours = 0;
        for (JsonObject entry : all("entries", filter.and(e -> inRange(str(e, "spent_at"), from, to)))) {
            hours += hoursOf(entry);
        }
        return Math.round(hours * 100) / 100.0;
    }

    // ---------------------------------------------------------------- views

    /** Stored hours plus the running time of a running timer. */
    private static double hoursOf(JsonObject entry) {
        double hours = num(entry, "hours");
        String started = str(entry, "timer_started_at");
        if (started != null) {
            hours += Duration.between(Instant.parse(started), Instant.now()).getSeconds() / 3600.0;
        }
        return Math.round(hours * 100) / 100.0;
    }

    private JsonObject entryView(JsonObject entry) {
        JsonObject project = byId("projects", entry.get("project_id").getAsInt());
        JsonObject client = byId("clients", project.get("client_id").getAsInt());
        JsonObject view = new JsonObject();
        for (String field : ENTRY_FIELDS) {
            view.add(field, entry.has(field) ? entry.get(field) : JsonNull.INSTANCE);
        }
        view.addProperty("hours", hoursOf(entry));
        view.add("hours_without_timer", entry.get("hours"));
        view.add("client_id", client.get("id"));
        view.add("client", client.get("name"));
        view.add("project", project.get("name"));
        view.add("task", byId("tasks", entry.get("task_id").getAsInt()).get("name"));
        view.addProperty("is_locked", bool(entry, "is_locked"));
        view.addProperty("is_closed", bool(entry, "is_closed"));
        view.addProperty("is_billed", bool(entry, "is_billed"));
        return view;
    }

    private JsonObject expenseView(Call c, JsonObject expense) {
        JsonObject view = new JsonObject();
        for (String field : new String[]{"id", "user_id", "project_id", "expense_category_id", "spent_at", "notes", "total_cost",
                "units", "billable", "created_at", "updated_at"}) {
            view.add(field, expense.get(field));
        }
        for (String flag : new String[]{"is_billed", "is_closed", "is_locked"}) {
            view.addProperty(flag, bool(expense, flag));
        }
        boolean hasReceipt = receipts.containsKey(expense.get("id").getAsInt());
        view.addProperty("has_receipt", hasReceipt);
        view.addProperty("receipt_url", hasReceipt ? "http://" + c.webHost() + "/expenses/" + expense.get("id").getAsInt()
                + (str(expense, "receipt_type").contains("pdf") ? "/receipt.pdf" : "/receipt") : null);
        return view;
    }

    /** A flat object as XML elements; a null is nil="true". */
    private static String xml(String tag, JsonObject object) {
        StringBuilder xml = new StringBuilder("<" + tag + ">");
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            if (field.getValue().isJsonNull()) {
                xml.append('<').append(field.getKey()).append(" nil=\"true\"/>");
            } else if (field.getValue().isJsonPrimitive()) {
                xml.append('<').append(field.getKey()).append('>').append(esc(field.getValue().getAsString()))
                        .append("</").append(field.getKey()).append('>');
            }
        }
        return xml.append("</").append(tag).append('>').toString();
    }

    private static JsonObject ref(JsonObject object, boolean withName) {
        JsonObject ref = idRef(object.get("id"));
        if (withName) {
            ref.add("name", object.get("name"));
        }
        return ref;
    }

    private static JsonObject idRef(JsonElement id) {
        JsonObject ref = new JsonObject();
        ref.add("id", id);
        return ref;
    }

    // ---------------------------------------------------------------- state helpers

    private JsonArray list(String name) {
        if (!db.has(name)) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    private List<JsonObject> all(String name, Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : list(name)) {
            if (filter.test(element.getAsJsonObject())) {
                found.add(element.getAsJsonObject());
            }
        }
        return found;
    }

    private JsonObject first(String name, Predicate<JsonObject> filter) {
        return firstIn(list(name), filter);
    }

    private static JsonObject firstIn(JsonArray array, Predicate<JsonObject> filter) {
        for (JsonElement element : array) {
            if (filter.test(element.getAsJsonObject())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject byId(String name, int id) {
        return first(name, o -> o.get("id").getAsInt() == id);
    }

    private static int nextId(String name, JsonArray array) {
        int max = 100;
        for (JsonElement element : array) {
            max = Math.max(max, element.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    /** Ids of invoice messages and payments, unique over all invoices. */
    private int nextSequence() {
        int next = db.has("next_sequence") ? db.get("next_sequence").getAsInt() : 1001;
        db.addProperty("next_sequence", next + 1);
        return next;
    }

    /** A new row of the list, with an id and the caller's account and user. */
    private JsonObject owned(Call c, String name) {
        JsonObject row = new JsonObject();
        row.addProperty("id", nextId(name, list(name)));
        row.add("account_id", c.account.get("id"));
        row.add("user_id", c.user.get("id"));
        list(name).add(row);
        return row;
    }

    private static Predicate<JsonObject> ofAccount(Call c) {
        return o -> o.get("account_id").getAsInt() == c.accountId();
    }

    private static Predicate<JsonObject> ownedBy(Call c) {
        return ofAccount(c).and(o -> o.get("user_id").getAsInt() == c.userId());
    }

    private List<JsonObject> ownEntries(Call c, LocalDate from, LocalDate to) {
        return all("entries", ownedBy(c).and(e -> inRange(str(e, "spent_at"), from, to)));
    }

    private static void bump(JsonObject holder, String counter) {
        holder.addProperty(counter, holder.get(counter).getAsInt() + 1);
    }

    private static LocalDate weekStart(Call c, LocalDate day) {
        DayOfWeek first = DayOfWeek.valueOf(str(c.account, "week_start_day").toUpperCase());
        return day.with(TemporalAdjusters.previousOrSame(first));
    }

    private static boolean inRange(String day, LocalDate from, LocalDate to) {
        return day != null && day.compareTo(from.toString()) >= 0 && day.compareTo(to.toString()) <= 0;
    }

    private static boolean validDate(String day) {
        try {
            LocalDate.parse(day);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** yyyyMMdd or yyyy-MM-dd. */
    private static LocalDate ymd(String value) {
        return LocalDate.parse(value.length() == 8 ? value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6) : value);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static double num(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static boolean bool(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static String fullName(JsonObject user) {
        return str(user, "first_name") + " " + str(user, "last_name");
    }

    /** Money as the app shows it: the invoice's currency symbol and the amount with its account's separators, e.g. $2,480.00. */
    private String money(JsonObject invoice, double amount) {
        JsonObject account = byId("accounts", invoice.get("account_id").getAsInt());
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(java.util.Locale.US);
        symbols.setDecimalSeparator(str(account, "decimal_symbol").charAt(0));
        symbols.setGroupingSeparator(str(account, "thousands_separator").charAt(0));
        return str(invoice, "currency_symbol") + new DecimalFormat("#,##0.00", symbols).format(amount);
    }

    private static String hours(double hours) {
        return String.format(java.util.Locale.US, "%.2f", hours);
    }

    private static String row(String label, String value) {
        return "<tr><td>" + esc(label) + "</td><td>" + esc(value) + "</td></tr>";
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- parsing

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Element parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** The text of the first element of that name; null when it is missing or empty. */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        String text = nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
        return text == null || text.isEmpty() ? null : text;
    }

    /** Part name to {content type, bytes}. */
    private static Map<String, Object[]> multipart(Call c) {
        String boundary = "--" + c.header("Content-Type").replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        Map<String, Object[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
            String data = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (name.find()) {
                parts.put(name.group(1), new Object[]{type.find() ? type.group(1).trim() : "text/plain",
                        data.getBytes(StandardCharsets.ISO_8859_1)});
            }
        }
        return parts;
    }
}
