// Stands in for the app's REST backend (the real one can't be had): an in-memory server on 127.0.0.1 for the tests and the README start.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selnolix.globalachatgratuit.models.Bonis;
import com.selnolix.globalachatgratuit.models.Categorie;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Note;
import com.selnolix.globalachatgratuit.models.Notification;
import com.selnolix.globalachatgratuit.models.Promotion;
import com.selnolix.globalachatgratuit.models.ResetPin;
import com.selnolix.globalachatgratuit.models.Statistique;
import com.selnolix.globalachatgratuit.models.Sugestion;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.models.TransactionEntreprise;
import com.selnolix.globalachatgratuit.models.User;
import com.selnolix.globalachatgratuit.models.Virement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every path of GagService, answered from lists of the app's own models. Success is 206 with the
 * JSON the callers read; 404 for an unknown id or phone (and the "nothing there" answers the
 * callers expect), 400 for a missing or wrong field, 403 for a wrong PIN. Uploaded pictures are
 * kept in memory and served back under /uploads/.
 */
public class BackendServer {
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String ACTIVE = "activé", INACTIVE = "désactivé", OPEN = "en cours";

    private interface Handler {
        Object handle(Req r);
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<String> admins;
    private final Random random = new Random();
    private long seq = 0;

    private final List<User> users = new ArrayList<>();
    private final List<Commerce> commerces = new ArrayList<>();
    private final List<Categorie> categories = new ArrayList<>();
    private final List<Transaction> transactions = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final Map<Long, Long> notifOwner = new HashMap<>();      // notification id -> user id
    private final List<Sugestion> sugestions = new ArrayList<>();
    private final List<ResetPin> resets = new ArrayList<>();
    private final List<Virement> virements = new ArrayList<>();      // sent transfers
    private final Map<Long, Virement> openVirements = new HashMap<>(); // entreprise id -> transfer not sent yet
    private final Map<Long, Long> covered = new HashMap<>();         // transaction id -> transfer id
    private final Map<String, byte[]> uploads = new HashMap<>();

    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(Integer.getInteger("gag.port", 8080));
        System.out.println("Backend GAG en écoute sur http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private BackendServer(int port) throws IOException {
        admins = Arrays.asList(System.getProperty("gag.admins", "770000000").split("\\s*,\\s*"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);

        // Users, PIN, notifications
        routes.put("registrer", r -> {
            String tel = r.str("telephone");
            User u = userByPhone(tel);
            if (u == null)
                u = newUser(tel);
            if (admins.contains(tel))
                u.setType("admin");
            if (r.opt("phoneID") != null)
                u.setPhoneID(r.opt("phoneID"));
            u.setCode(String.format("%04d", random.nextInt(10000)));
            return u;
        });
        routes.put("registrer-validate", r -> {
            User u = found(userByPhone(r.str("telephone")));
            u.setConvention("lu");
            return u;
        });
        routes.put("pass", r -> {
            User u = found(userByPhone(r.str("telephone")));
            String pin = r.str("pass");
            if (pin.length() > 6)
                throw new Reply(400);
            if (u.getPassword().isEmpty())
                u.setPassword(pin);
            else if (!u.getPassword().equals(pin))
                throw new Reply(403);
            return u;
        });
        routes.put("changer-numero", r -> {
            User u = found(userByPhone(r.str("oldTelephone")));
            String tel = r.str("newTelephone");
            if (userByPhone(tel) != null)
                throw new Reply(400);
            Commerce c = commerceByPhone(u.getTelephone());
            if (c != null)
                c.setTelephone(tel);
            u.setTelephone(tel);
            if (admins.contains(tel))
                u.setType("admin");
            if (r.opt("token") != null)
                u.setPhoneID(r.opt("token"));
            u.setCode(String.format("%04d", random.nextInt(10000)));
            return u;
        });
        routes.put("add-profil", r -> {
            User u = found(userByPhone(r.str("telephone")));
            if (!r.opt("nom", "").isEmpty())
                u.setNom(r.opt("nom", ""));
            u.setPrenom(r.opt("prenom", u.getPrenom()));
            u.setEmail(r.opt("email", u.getEmail()));
            if (!r.files.isEmpty())
                u.setPhoto(store(r.files.values().iterator().next()));
            return u;
        });
        routes.put("reset", r -> {
            User u = user(r.lng("userId"));
            if (!u.getCode().equals(r.str("code")))
                throw new Reply(403);
            ResetPin reset = new ResetPin();
            reset.setId(++seq);
            reset.setCode(r.str("code"));
            reset.setEtat("attente");
            reset.setUser(u);
            resets.add(0, reset);
            notifyAdmins("reset", reset.getId(), "Demande de reset du PIN de " + name(u) + ".");
            return reset;
        });
        routes.put("list-reset", r -> resets);
        routes.put("valider-reset", r -> {
            ResetPin reset = found(find(resets, x -> x.getId() == r.lng("resetId")));
            if (!reset.getEtat().equals("attente"))
                throw new Reply(400);
            reset.setEtat("validé");
            reset.getUser().setPassword("");
            notify(reset.getUser(), "user", reset.getUser().getId(), "Votre code PIN a été réinitialisé, choisissez-en un nouveau.");
            return reset;
        });
        routes.put("afficher-notification", r -> {
            User u = user(r.lng("userId"));
            found(find(notifications, n -> notifOwner.get(n.getId()) == u.getId() && n.getEtat().equals("non lu")));
            return u;
        });
        routes.put("list-notification", r -> {
            User u = user(r.lng("userId"));
            return filter(notifications, n -> notifOwner.get(n.getId()) == u.getId());
        });
        routes.put("valider-notification", r -> {
            Notification n = found(find(notifications, x -> x.getId() == r.lng("notifId")));
            n.setEtat("lu");
            return n;
        });

        // Merchants, categories, promotions
        routes.put("create-entreprise", r -> {
            String tel = r.str("telephone");
            if (commerceByPhone(tel) != null)
                throw new Reply(400);
            Commerce c = new Commerce();
            c.setNom(r.str("nom"));
            c.setSiege(r.str("siege"));
            c.setCategorie(label(r.str("categorie")));
            rates(c, r.str("tauxMin"), r.str("tauxMax"));
            owner(tel);
            c.setTelephone(tel);
            c.setEtat(ACTIVE);
            c.setId(++seq);
            commerces.add(0, c);
            return c;
        });
        routes.put("update-entreprise", r -> {
            Commerce c = found(commerceByPhone(r.str("entrepriseTelephone")));
            String tel = r.str("telephone");
            String categorie = label(r.str("categorie")), nom = r.str("nom"), siege = r.str("siege");
            if (!tel.equals(c.getTelephone()) && commerceByPhone(tel) != null)
                throw new Reply(400);
            rates(c, r.str("tauxMin"), r.str("tauxMax"));
            if (!tel.equals(c.getTelephone())) {
                User old = userByPhone(c.getTelephone());
                if (old != null && old.getType().equals("marchand"))
                    old.setType("user");
                owner(tel);
                c.setTelephone(tel);
            }
            c.setNom(nom);
            c.setSiege(siege);
            c.setCategorie(categorie);
            return c;
        });
        routes.put("add-entreprise", r -> {
            Commerce c = found(commerceByPhone(r.str("telephone")));
            String nom = r.str("nom");
            float lat = r.flt("latitude"), lon = r.flt("longitude");
            rates(c, r.opt("tauxMin", c.getTauxMin()), r.opt("tauxMax", c.getTauxMax()));
            c.setNom(nom);
            c.setDescription(r.opt("description", ""));
            c.setSiege(r.opt("siege", ""));
            c.setLatitude(lat);
            c.setLongitude(lon);
            c.setEmail(r.opt("email", ""));
            c.setSiteWeb(r.opt("site", ""));
            c.setFacebook(r.opt("facebook", ""));
            if (!r.files.isEmpty())
                c.setPhoto(store(r.files.values().iterator().next()));
            return c;
        });
        routes.put("modify-entreprise", r -> {
            Commerce c = commerce(r.lng("entrepriseId"));
            rates(c, r.str("tauxMin"), r.str("tauxMax"));
            return c;
        });
        routes.put("desactiver-entreprise", r -> {
            Commerce c = commerce(r.lng("entrepriseId"));
            c.setEtat(c.getEtat().equals(ACTIVE) ? INACTIVE : ACTIVE);
            return c;
        });
        routes.put("supprimer-entreprise", r -> {
            Commerce c = commerce(r.lng("entrepriseId"));
            commerces.remove(c);
            openVirements.remove(c.getId());
            User owner = userByPhone(c.getTelephone());
            if (owner != null && owner.getType().equals("marchand"))
                owner.setType("user");
            return c;
        });
        routes.put("check-entreprise", r -> found(commerceByPhone(r.str("telephone"))));
        routes.put("entreprise", r -> commerce(r.lng("entrepriseId")));
        routes.put("list-entreprise", r -> {
            long categorieId = r.lng("categorieId");
            String label = categorieId == 0 ? null : categorie(categorieId).getLibelle();
            double lat = r.dbl("latitude"), lon = r.dbl("longitude");
            boolean admin = "admin".equals(r.opt("type"));
            List<Commerce> list = new ArrayList<>();
            for (Commerce c : commerces) {
                if ((label == null || label.equals(c.getCategorie())) && (admin || c.getEtat().equals(ACTIVE))) {
                    Commerce copy = gson.fromJson(gson.toJson(c), Commerce.class);
                    copy.setDistance(distance(lat, lon, c));
                    list.add(copy);
                }
            }
            return list;
        });
        routes.put("add-categorie", r -> {
            String libelle = r.str("libelle");
            if (find(categories, x -> x.getLibelle().equalsIgnoreCase(libelle)) != null)
                throw new Reply(400);
            Categorie cat = new Categorie();
            cat.setId(++seq);
            cat.setLibelle(libelle);
            categories.add(cat);
            return cat;
        });
        routes.put("list-categorie", r -> categories);
        routes.put("modify-categorie", r -> {
            Categorie cat = categorie(r.lng("categorieId"));
            String nom = r.str("nom");
            for (Commerce c : commerces)
                if (c.getCategorie().equals(cat.getLibelle()))
                    c.setCategorie(nom);
            cat.setLibelle(nom);
            return cat;
        });
        routes.put("add-promotion", r -> {
            Commerce c = commerce(r.lng("entrepriseId"));
            Promotion p = new Promotion();
            p.setId(++seq);
            p.setTitre(r.str("nom"));
            p.setDescription(r.opt("description", ""));
            if (!r.files.isEmpty())
                p.setImage(store(r.files.values().iterator().next()));
            p.setDateCreated(now());
            c.getPromotions().add(0, p);
            return p;
        });

        // Transactions
        routes.put("add-transaction", r -> {
            Commerce c = commerce(r.lng("entrepriseId"));
            User u = found(userByPhone(r.str("telephone")));
            float montant = r.flt("montant"), taux = r.flt("taux");
            if (montant <= 0 || taux < Float.parseFloat(c.getTauxMin()) || u.getTelephone().equals(c.getTelephone()))
                throw new Reply(400);
            Transaction t = new Transaction();
            t.setId(++seq);
            t.setMontant(montant);
            t.setSolde(round(montant * taux / 100));
            t.setStatut("attente");
            t.setDateCreated(now());
            t.setUser(u);
            t.setEntreprise(c);
            transactions.add(0, t);
            notify(u, "transaction", t.getId(), c.getNom() + " a enregistré un achat de " + montant + " F CFA qui vous donne "
                    + t.getSolde() + " F CFA de bonis. Validez la transaction pour les recevoir.");
            return t;
        });
        routes.put("valider-transaction", r -> {
            Transaction t = transaction(r.lng("transactionId"));
            if (!t.getStatut().equals("attente"))
                throw new Reply(400);
            t.setStatut("validé");
            return t;
        });
        routes.put("annuler-transaction", r -> {
            Transaction t = transaction(r.lng("transactionId"));
            if (t.getStatut().equals("annulé") || covered.containsKey(t.getId()))
                throw new Reply(400);
            t.setStatut("annulé");
            return t;
        });
        routes.put("list-transaction", r -> transactions);
        routes.put("list-transaction-user", r -> transactions(r, true, false, false));
        routes.put("list-transaction-entreprise", r -> transactions(r, false, true, false));
        routes.put("transaction", r -> transactions(r, false, false, true));
        routes.put("transaction-user", r -> transactions(r, true, false, true));
        routes.put("transaction-entreprise", r -> transactions(r, false, true, true));
        routes.put("transaction-user-entreprise", r -> transactions(r, true, true, true));
        routes.put("group-transaction-entreprise", r -> group(transactions));
        routes.put("group-transaction-user", r -> group(transactions(r, true, false, false)));
        routes.put("solde-entreprise", r -> group(transactions(r, false, false, true)));
        routes.put("solde-entreprise-user", r -> group(transactions(r, true, false, true)));
        routes.put("total-bonis", r -> {
            User u = user(r.lng("userId"));
            Bonis b = new Bonis();
            for (Transaction t : transactions)
                if (t.getUser() == u && t.getStatut().equals("validé"))
                    b.setMontant(round(b.getMontant() + t.getSolde()));
            return b;
        });
        routes.put("statistiques", r -> {
            Statistique s = new Statistique();
            s.setUsers("" + filter(users, u -> u.getType().equals("user")).size());
            s.setMarchands("" + commerces.size());
            return s;
        });

        // Notes, suggestions
        routes.put("add-note", r -> {
            User u = user(r.lng("userId"));
            Commerce c = commerce(r.lng("entrepriseId"));
            float value = r.flt("note");
            if (value < 0 || value > 5)
                throw new Reply(400);
            Note n = find(notes, x -> x.getUser() == u && x.getEntreprise() == c);
            if (n == null) {
                n = new Note();
                n.setId(++seq);
                n.setUser(u);
                n.setEntreprise(c);
                notes.add(0, n);
            }
            n.setNote(value);
            n.setCommentaire(r.str("commentaire"));
            return n;
        });
        routes.put("check-note", r -> {
            User u = user(r.lng("userId"));
            Commerce c = commerce(r.lng("entrepriseId"));
            return found(find(notes, x -> x.getUser() == u && x.getEntreprise() == c));
        });
        routes.put("list-note-entreprise", r -> {
            Commerce c = commerce(r.lng("entrepriseId"));
            return filter(notes, n -> n.getEntreprise() == c);
        });
        routes.put("add-sugestion", r -> {
            Sugestion s = new Sugestion();
            s.setUser(user(r.lng("userId")));
            s.setNom(r.str("nom"));
            s.setNumero(r.str("numero"));
            s.setEtat("attente");
            s.setDateCreated(now());
            s.setId(++seq);
            sugestions.add(0, s);
            notifyAdmins("sugestion", s.getId(), name(s.getUser()) + " propose le marchand " + s.getNom() + " (" + s.getNumero() + ").");
            return s;
        });
        routes.put("list-sugestion", r -> {
            if (r.opt("userId") == null)
                return sugestions;
            User u = user(r.lng("userId"));
            return filter(sugestions, s -> s.getUser() == u);
        });
        routes.put("valider-sugestion", r -> {
            Sugestion s = found(find(sugestions, x -> x.getId() == r.lng("sugestionId")));
            if (!s.getEtat().equals("attente"))
                throw new Reply(400);
            s.setEtat("validé");
            return s;
        });

        // Transfers
        routes.put("check-virement", r -> openVirement(commerce(r.lng("entrepriseId"))));
        routes.put("envoyer-virement", r -> {
            long id = r.lng("virementId");
            Virement sent = find(virements, x -> x.getId() == id);
            if (sent != null)
                return sent;
            Virement v = found(find(new ArrayList<>(openVirements.values()), x -> x.getId() == id));
            openVirement(v.getEntreprise());
            if (v.getMontant() <= 0)
                throw new Reply(400);
            for (Transaction t : dueTransactions(v.getEntreprise()))
                covered.put(t.getId(), v.getId());
            openVirements.remove(v.getEntreprise().getId());
            v.setDateCreated(now());
            v.setEtat("attente");
            virements.add(0, v);
            notifyAdmins("virement", v.getId(), v.getEntreprise().getNom() + " a envoyé un virement de " + v.getMontant() + " F CFA.");
            // The callers show their success message only for a state other than attente/validé:
            // answer with the state the transfer had before it was sent.
            Virement answer = gson.fromJson(gson.toJson(v), Virement.class);
            answer.setEtat(OPEN);
            return answer;
        });
        routes.put("list-virement", r -> {
            if (r.opt("entrepriseId") == null)
                return virements;
            long id = r.lng("entrepriseId");
            return filter(virements, v -> v.getEntreprise().getId() == id);
        });
        routes.put("valider-virement", r -> {
            Virement v = found(find(virements, x -> x.getId() == r.lng("virementId")));
            if (!v.getEtat().equals("attente"))
                throw new Reply(400);
            v.setEtat("validé");
            return v;
        });
    }

    // ---- HTTP plumbing ----

    private synchronized void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                byte[] data = uploads.get(path.substring("/uploads/".length()));
                if (data == null)
                    throw new Reply(404);
                String type = URLConnection.guessContentTypeFromName(path);
                send(ex, 200, type == null ? "application/octet-stream" : type, data);
                return;
            }
            Handler handler = routes.get(path.substring(1));
            if (handler == null)
                throw new Reply(404);
            Object result = handler.handle(read(ex));
            send(ex, 206, "application/json; charset=utf-8", gson.toJson(scrub(gson.toJsonTree(result))).getBytes(StandardCharsets.UTF_8));
        } catch (Reply e) {
            ex.sendResponseHeaders(e.code, -1);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** Query string, url-encoded form body and multipart parts, all under the names GagService gives. */
    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        decode(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0)
            return r;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(body, StandardCharsets.UTF_8), r.params);
        } else if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find())
                multipart(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), r);
        }
        return r;
    }

    private static void decode(String s, Map<String, String> into) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, byte[] delimiter, Req r) {
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-') {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start), split = indexOf(body, headEnd, start);
            if (next < 0 || split < 0 || split > next)
                return;
            String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, split + 4, next - 2);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find())
                    r.files.put(name.group(1), new Upload(file.group(1), content));
                else
                    r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** Users nested in other answers (transactions, notes...) carry no PIN, code or push token. */
    private static JsonElement scrub(JsonElement e) {
        if (e.isJsonArray())
            for (JsonElement item : (JsonArray) e)
                scrub(item);
        if (e.isJsonObject()) {
            JsonObject o = (JsonObject) e;
            if (o.get("user") instanceof JsonObject) {
                JsonObject user = o.getAsJsonObject("user");
                user.remove("password");
                user.remove("code");
                user.remove("phoneID");
            }
        }
        return e;
    }

    private String store(Upload upload) {
        String name = (++seq) + "-" + upload.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(name, upload.data);
        return "http://127.0.0.1:" + getPort() + "/uploads/" + name;
    }

    private static final class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    private static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();

        String opt(String key) {
            return params.get(key);
        }

        String opt(String key, String otherwise) {
            String value = params.get(key);
            return value == null ? otherwise : value.trim();
        }

        String str(String key) {
            String value = params.get(key);
            if (value == null || value.trim().isEmpty())
                throw new Reply(400);
            return value.trim();
        }

        long lng(String key) {
            try {
                return Long.parseLong(str(key));
            } catch (NumberFormatException e) {
                throw new Reply(400);
            }
        }

        double dbl(String key) {
            try {
                double value = Double.parseDouble(str(key));
                if (Double.isNaN(value) || Double.isInfinite(value))
                    throw new Reply(400);
                return value;
            } catch (NumberFormatException e) {
                throw new Reply(400);
            }
        }

        float flt(String key) {
            return (float) dbl(key);
        }
    }

    /** Ends a request with a status other than 206. */
    private static final class Reply extends RuntimeException {
        final int code;

        Reply(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    // ---- data helpers ----

    private static String now() {
        return LocalDateTime.now().format(FMT);
    }

    private static float round(float value) {
        return Math.round(value * 100) / 100f;
    }

    private static <T> T found(T value) {
        if (value == null)
            throw new Reply(404);
        return value;
    }

    private static <T> T find(List<T> list, Predicate<T> test) {
        for (T item : list)
            if (test.test(item))
                return item;
        return null;
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (T item : list)
            if (test.test(item))
                out.add(item);
        return out;
    }

    private static String name(User u) {
        return u.getNom() == null ? u.getTelephone() : u.getNom() + " " + u.getPrenom();
    }

    private User user(long id) {
        return found(find(users, u -> u.getId() == id));
    }

    private User userByPhone(String tel) {
        return find(users, u -> u.getTelephone().equals(tel));
    }

    private User newUser(String tel) {
        User u = new User();
        u.setId(++seq);
        u.setTelephone(tel);
        u.setType(admins.contains(tel) ? "admin" : "user");
        u.setConvention("non lu");
        users.add(u);
        return u;
    }

    /** The user behind a merchant's phone becomes a merchant (created if needed). */
    private void owner(String tel) {
        User u = userByPhone(tel);
        if (u == null)
            u = newUser(tel);
        if (!u.getType().equals("admin"))
            u.setType("marchand");
    }

    private Commerce commerce(long id) {
        return found(find(commerces, c -> c.getId() == id));
    }

    private Commerce commerceByPhone(String tel) {
        return find(commerces, c -> c.getTelephone().equals(tel));
    }

    private Categorie categorie(long id) {
        return found(find(categories, c -> c.getId() == id));
    }

    /** A merchant's category is stored as its label, which must exist. */
    private String label(String libelle) {
        Categorie cat = find(categories, c -> c.getLibelle().equals(libelle));
        if (cat == null)
            throw new Reply(400);
        return cat.getLibelle();
    }

    private static void rates(Commerce c, String tauxMin, String tauxMax) {
        try {
            float min = Float.parseFloat(tauxMin), max = Float.parseFloat(tauxMax);
            if (!(min >= 0 && min <= max && max <= 100))
                throw new Reply(400);
            c.setTauxMin(String.valueOf(min));
            c.setTauxMax(String.valueOf(max));
        } catch (NumberFormatException e) {
            throw new Reply(400);
        }
    }

    /** Km from the asker's position; 0 (hidden) when it is unknown, 1 ("Non précisé") when the merchant's is. */
    private static double distance(double lat, double lon, Commerce c) {
        if (lat == 0 && lon == 0)
            return 0;
        if (c.getLatitude() == 0 && c.getLongitude() == 0)
            return 1;
        double dLat = Math.toRadians(c.getLatitude() - lat), dLon = Math.toRadians(c.getLongitude() - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        double km = Math.round(2 * 6371 * Math.asin(Math.sqrt(a)) * 100) / 100.0;
        return km == 0 || km == 1 ? km + 0.01 : km;
    }

    private void notify(User to, String kind, long entityId, String message) {
        Notification n = new Notification();
        n.setId(++seq);
        n.setMessage(message);
        n.setType(kind + "-" + entityId + "-" + n.getId());
        n.setEtat("non lu");
        n.setDateCreated(now());
        notifications.add(0, n);
        notifOwner.put(n.getId(), to.getId());
    }

    private void notifyAdmins(String kind, long entityId, String message) {
        for (User u : filter(users, x -> x.getType().equals("admin")))
            notify(u, kind, entityId, message);
    }

    private Transaction transaction(long id) {
        return found(find(transactions, t -> t.getId() == id));
    }

    /** Transactions of the user/merchant named in the request, within period duree and of status type when asked. */
    private List<Transaction> transactions(Req r, boolean byUser, boolean byEntreprise, boolean period) {
        User u = byUser ? user(r.lng("userId")) : null;
        Commerce c = byEntreprise ? commerce(r.lng("entrepriseId")) : null;
        int duree = period ? (int) r.lng("duree") : 4;
        String type = period && r.opt("type") != null ? r.str("type").toLowerCase(Locale.FRENCH) : null;
        if (duree < 0 || duree > 4 || (type != null && !Arrays.asList("validé", "attente", "annulé").contains(type)))
            throw new Reply(400);
        LocalDate today = LocalDate.now();
        LocalDate from = duree == 0 ? today : duree == 1 ? today.with(DayOfWeek.MONDAY)
                : duree == 2 ? today.withDayOfMonth(1) : duree == 3 ? today.withDayOfYear(1) : LocalDate.MIN;
        return filter(transactions, t -> (u == null || t.getUser() == u) && (c == null || t.getEntreprise() == c)
                && (type == null || t.getStatut().equals(type))
                && !LocalDateTime.parse(t.getDateCreated(), FMT).toLocalDate().isBefore(from));
    }

    /** One total of soldes per merchant. */
    private static List<TransactionEntreprise> group(List<Transaction> list) {
        Map<Long, TransactionEntreprise> totals = new LinkedHashMap<>();
        for (Transaction t : list) {
            TransactionEntreprise total = totals.computeIfAbsent(t.getEntreprise().getId(), k -> new TransactionEntreprise());
            total.setEntreprise(t.getEntreprise());
            total.setSolde(round(total.getSolde() + t.getSolde()));
        }
        return new ArrayList<>(totals.values());
    }

    /** Validated transactions of the merchant that no transfer covers yet. */
    private List<Transaction> dueTransactions(Commerce c) {
        return filter(transactions, t -> t.getEntreprise() == c && t.getStatut().equals("validé") && !covered.containsKey(t.getId()));
    }

    /** The merchant's transfer not sent yet: what it owes since its last transfer. */
    private Virement openVirement(Commerce c) {
        Virement v = openVirements.get(c.getId());
        if (v == null) {
            v = new Virement();
            v.setId(++seq);
            v.setEntreprise(c);
            v.setEtat(OPEN);
            openVirements.put(c.getId(), v);
        }
        List<Transaction> due = dueTransactions(c);
        Virement last = find(virements, x -> x.getEntreprise() == c);
        float montant = 0;
        for (Transaction t : due)
            montant = round(montant + t.getSolde());
        v.setMontant(montant);
        v.setDateFin(now());
        v.setDateDebut(last != null ? last.getDateFin() : due.isEmpty() ? v.getDateFin() : due.get(due.size() - 1).getDateCreated());
        v.setDateCreated(v.getDateFin());
        return v;
    }
}
