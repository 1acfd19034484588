/*
 * The stand-in server's in-memory world and its rules (see GameServer.java). Every action takes the
 * request's form fields and answers a JsonObject in the shape its app.network.ResponseParser method
 * reads. Callers hold the World's lock, so nothing here is synchronized on its own.
 */
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class World {
    static final Set<String> MODERATORS = Set.of("100000000000000000001", "456456456456456456456");
    static final String BANNED_ACCOUNT = "999999999999999999999";
    static final double DICE_PRICE = 5000;      // cash per dice, both ways (the Bank screen's text)
    static final double AREA = 5000;            // metres: popular, nearby, forsale
    static final double STEPIN_AREA = 1000;     // metres: user/nearby
    static final double NEW_PLACE_VALUE = 20000;
    static final String[] CATEGORIES = {"Arts & Entertainment", "College/School/University", "Food & Beverage",
            "Nightlife Spot", "Shop & Service", "Travel & Transport", "Residential", "Utilities", "Religious",
            "Government And Military", "Others"};
    static final Map<String, Integer> PACKS = Map.of("monocity_small_dicepack", 100, "monocity_medium_dicepack", 300,
            "monocity_large_dicepack", 500, "monocity_mega_dicepack", 1000);

    static final class Player {
        int id;
        String uid, hash, name, cloudToken = "";
        double cash = 100000, loans, xp;
        int dice = 100;
        boolean gameOwner, banned;
        final Set<Integer> follows = new LinkedHashSet<>();
    }

    static final class Place {
        int id, ownerId, creatorId, level = 1, stepIns, ownedCount = 1;
        String name, category, address;
        double lat, lng, value, uncollected;
        boolean approved = true;
        long buyableAfter;  // epoch ms; 0 or past = "YES"

        double rent() { return Math.round(value / 50); }
        double buyCash() { return value; }
        int buyDice() { return 10 * level; }
        int buyXp() { return 20; }
        double upCash() { return Math.round(value / 2); }
        int upDice() { return 5 * level; }
        int upXp() { return 10 * level; }
        double fee() { return Math.round(value * 0.05); }
        int sellDice() { return 5 * level; }
        int sellXp() { return 10; }
    }

    static final class Activity {
        int id, placeId, actorId, receiverId, dice, xp, stepinDice;
        String action;
        double cash, rentCollected, stepinRent;
        long time;
    }

    static final class Note {
        int id, toId, fromId, propertyId, status;
        String type, placeName;
        double amount;
        long time;
    }

    private final Map<Integer, Player> players = new LinkedHashMap<>();
    private final Map<Integer, Place> places = new LinkedHashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Set<String> usedPurchaseTokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final int maxPlayers;
    private int registrations, nextPlayer = 10, nextPlace = 1, nextActivity = 1, nextNote = 1;

    World(double lat, double lng, int maxPlayers) {
        this.maxPlayers = maxPlayers;
        seed(lat, lng);
    }

    // ---------------------------------------------------------------- seed

    private void seed(double lat, double lng) {
        long now = System.currentTimeMillis(), hour = 3600_000L;
        player(2, null, "City Estates").gameOwner = true;
        player(3, null, "Metro Holdings").gameOwner = true;
        player(4, null, "Landmark Trust").gameOwner = true;
        Player alice = player(5, "111111111111111111111", "Alice Walker");
        Player bob = player(6, "222222222222222222222", "Bob Stone");
        Player carol = player(7, "333333333333333333333", "Carol King");
        player(8, BANNED_ACCOUNT, "Banned Player").banned = true;

        Place tower = place(lat, lng, 5, 0, "Clock Tower Cafe", 2, 2, 30000);        // under 10 m, buyable
        place(lat, lng, 0, 150, "Riverside Market", 3, 3, 40000);
        Place hall = place(lat, lng, -400, 0, "Old Town Hall", 6, 4, 60000);
        hall.buyableAfter = now + 72 * hour;                                           // under review
        Place books = place(lat, lng, 0, -250, "Bridge Street Books", 4, alice.id, 25000);
        Place bakery = place(lat, lng, 560, 560, "Park Lane Bakery", 2, bob.id, 35000);
        place(lat, lng, 1500, 0, "Harbour View Hotel", 5, 2, 80000);
        Place gallery = place(lat, lng, -200, 200, "Corner Gallery", 0, alice.id, NEW_PLACE_VALUE);
        gallery.approved = false;                                                      // moderators' queue

        alice.follows.add(bob.id);
        bob.follows.add(alice.id);
        carol.follows.add(alice.id);
        carol.follows.add(bob.id);

        log("Created", books, alice, 0, 0, 0, now - 48 * hour);
        log("Created", bakery, bob, 0, 0, 0, now - 40 * hour);
        Activity a = log("Stepped In", books, bob, books.rent(), 1, 5, now - 20 * hour);
        a.stepinRent = books.rent();
        a.stepinDice = 1;
        books.uncollected += books.rent();
        books.stepIns++;
        a = log("Stepped In", bakery, carol, bakery.rent(), 1, 5, now - 10 * hour);
        a.stepinRent = bakery.rent();
        a.stepinDice = 1;
        bakery.uncollected += bakery.rent();
        bakery.stepIns++;
        tower.stepIns = 3;
        note("Follow", alice.id, bob.id, 0, 0, now - 30 * hour);
        note("Follow", bob.id, alice.id, 0, 0, now - 29 * hour);
        note("Salary", alice.id, 2, 0, 5000, now - 5 * hour);
        // no action of this server makes these two kinds, so the world starts with one of each
        note("RewardedAd", alice.id, alice.id, 0, 5, now - 4 * hour);
        note("PlaceRejected", alice.id, 0, 0, 0, now - 3 * hour).placeName = "Garden Kiosk";
        log("Made An Offer", books, carol, 31000, 0, 0, now - 2 * hour);
        carol.cash -= 31000;
        note("Offer", alice.id, carol.id, books.id, 31000, now - 2 * hour);
    }

    private Player player(int id, String uid, String name) {
        Player p = new Player();
        p.id = id;
        p.uid = uid;
        p.name = name;
        p.hash = uid == null ? null : newHash();
        players.put(id, p);
        return p;
    }

    /** A place dy metres north and dx metres east of lat/lng. */
    private Place place(double lat, double lng, double dy, double dx, String name, int category, int owner, double value) {
        Place p = new Place();
        p.id = nextPlace++;
        p.name = name;
        p.category = CATEGORIES[category];
        p.address = name + ", High Street";
        p.lat = lat + dy / 111320.0;
        p.lng = lng + dx / (111320.0 * Math.cos(Math.toRadians(lat)));
        p.ownerId = owner;
        p.creatorId = owner;
        p.value = value;
        places.put(p.id, p);
        return p;
    }

    private String newHash() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private Activity log(String action, Place place, Player actor, double cash, int dice, int xp, long time) {
        Activity a = new Activity();
        a.id = nextActivity++;
        a.action = action;
        a.placeId = place.id;
        a.actorId = actor.id;
        a.receiverId = place.ownerId;
        a.cash = cash;
        a.dice = dice;
        a.xp = xp;
        a.time = time;
        activities.add(0, a);
        return a;
    }

    private Note note(String type, int to, int from, int propertyId, double amount, long time) {
        Note n = new Note();
        n.id = nextNote++;
        n.type = type;
        n.toId = to;
        n.fromId = from;
        n.propertyId = propertyId;
        n.placeName = places.containsKey(propertyId) ? places.get(propertyId).name : "";
        n.amount = amount;
        n.time = time;
        notes.add(0, n);
        return n;
    }

    // ---------------------------------------------------------------- answers

    static JsonObject status(boolean ok, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", ok);
        o.addProperty("StatusCode", code);
        o.addProperty("Message", message);
        o.addProperty("Token", "");
        o.addProperty("CashSpent", 0);
        o.addProperty("DiceEarned", 0);
        o.addProperty("CashEarned", 0);
        o.addProperty("DiceSpent", 0);
        return o;
    }

    static JsonObject ok(String message) {
        return status(true, 200, message);
    }

    /**
     * One failure shape for every parser: the eight status keys and an empty Data list. It leaves
     * "Code" out, the key that the profile and balance parsers require, so they yield null.
     */
    static JsonObject fail(int code, String message) {
        JsonObject o = status(false, code, message);
        o.add("Data", new JsonArray());
        return o;
    }

    private static JsonObject with(JsonObject o, String key, double v) {
        o.addProperty(key, v);
        return o;
    }

    private static JsonObject list(JsonArray data) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", true);
        o.addProperty("StatusCode", 200);
        o.add("Data", data);
        return o;
    }

    private static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static long ago(long ms) {
        return Math.max(0, (System.currentTimeMillis() - ms) / 1000);
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String buyable(Place p) {
        return p.buyableAfter > System.currentTimeMillis() ? date(p.buyableAfter) : "YES";
    }

    private JsonObject who(int id) {
        Player p = players.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("ID", id);
        o.addProperty("FullName", p == null ? "" : p.name);
        return o;
    }

    private double assets(Player p) {
        double sum = 0;
        for (Place pl : places.values()) if (pl.approved && pl.ownerId == p.id) sum += pl.value;
        return sum;
    }

    private static Double num(Map<String, String> f, String key) {
        try {
            double d = Double.parseDouble(f.getOrDefault(key, "").trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer id(Map<String, String> f, String key) {
        try {
            return Integer.valueOf(f.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Player byHash(String hash) {
        if (hash == null || hash.isEmpty()) return null;
        for (Player p : players.values()) if (hash.equals(p.hash)) return p;
        return null;
    }

    // ---------------------------------------------------------------- dispatch

    JsonObject act(String action, Map<String, String> f) {
        if (action.equals("user/register")) return register(f);
        if (action.equals("user/addplace")) {
            Player me = byHash(f.get("auth"));
            return me == null ? fail(401, "Unknown session") : addPlace(me, f);
        }
        String hash = f.getOrDefault("hash", "");
        Player me = byHash(hash);
        if (action.equals("popular") || action.equals("nearby")) {
            if (me == null && !hash.equals("unreg")) return fail(401, "Unknown session");
            return homeList(me, f, action.equals("popular"));
        }
        if (action.equals("properties/placeinfo")) return placeInfo(me, f);   // guests may look
        if (me == null) return fail(401, "Unknown session");
        switch (action) {
            case "user/friendfeed": return friendFeed(me);
            case "user/my": return profile(me, me);
            case "user/getthem": {
                Integer other = id(f, "profileid");
                Player p = other == null ? null : players.get(other);
                return p == null ? fail(404, "No such player") : profile(me, p);
            }
            case "user/cloudreg": {
                String kept = me.cloudToken;
                me.cloudToken = f.getOrDefault("cloudtoken", "");
                return ok(me.cloudToken.equals(kept) ? "Token already saved" : "Token saved");
            }
            case "user/other/follow": return follow(me, f, true);
            case "user/other/unfollow": return follow(me, f, false);
            case "user/activities": return actions(me.id);
            case "user/other/activities": return actions(id(f, "profileid"));
            case "user/properties": return covers(me.id);
            case "user/other/properties": return covers(id(f, "profileid"));
            case "user/nearby": return placeList(me, f, STEPIN_AREA, false);
            case "properties/forsale": return placeList(me, f, AREA, true);
            case "server/placestoapprove": return toApprove(me);
            case "server/approvetheplace": return moderate(me, f, true);
            case "server/rejecttheplace": return moderate(me, f, false);
            case "properties/stepin": return stepIn(me, f);
            case "user/buyproperty": return buy(me, f);
            case "user/sellproperty": return sell(me, f);
            case "user/upgradeproperty": return upgrade(me, f);
            case "user/makeoffer": return makeOffer(me, f);
            case "user/respondtooffer": return respond(me, f);
            case "user/mynotifications": return notifications(me);
            case "bank/getloaninfo": return loanInfo(me);
            case "bank/takeloan": return loan(me, f, true);
            case "bank/payloan": return loan(me, f, false);
            case "bank/forex": return forex(me, f);
            case "server/verifyiap": return verifyIap(me, f);
            default: return fail(404, "Unknown action " + action);
        }
    }

    // ---------------------------------------------------------------- players

    private JsonObject register(Map<String, String> f) {
        String account = f.getOrDefault("hash", "").trim();
        if (!account.matches("[0-9]+")) return fail(1101, "Invalid account id");
        for (Player p : players.values()) {
            if (account.equals(p.uid)) {
                if (p.banned) return fail(1153, "Authentication failure: User is banned");
                JsonObject o = ok("Welcome back");
                o.addProperty("Token", p.hash);
                return o;
            }
        }
        if (maxPlayers >= 0 && registrations >= maxPlayers) return fail(1132, "No more registrations allowed");
        registrations++;
        Player p = player(nextPlayer++, account, null);
        p.name = "Player " + p.id;
        JsonObject o = ok("Registered");
        o.addProperty("Token", p.hash);
        return o;
    }

    private JsonObject profile(Player me, Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", 200);
        o.addProperty("ID", p.id);
        if (p == me) o.addProperty("UID", p.uid);
        o.addProperty("Fullname", p.name);
        o.addProperty("TagLine", p.gameOwner ? "The city's own estate" : "Playing the city");
        o.addProperty("ProfilePhoto", "user" + p.id + ".png");
        o.addProperty("CoverPhoto", "cover" + p.id + ".png");
        o.addProperty("Dice", p.dice);
        o.addProperty("XP", p.xp);
        o.addProperty("Cash", p.cash);
        int followers = 0, owned = 0;
        for (Player q : players.values()) if (q.follows.contains(p.id)) followers++;
        for (Place pl : places.values()) if (pl.approved && pl.ownerId == p.id) owned++;
        o.addProperty("FollowerCount", followers);
        o.addProperty("PropertyCount", owned);
        o.addProperty("DoIFollow", me.follows.contains(p.id) ? 1 : 0);
        o.addProperty("CountryCode", 44);
        o.addProperty("CountryName", "United Kingdom");
        o.addProperty("ProfileOwner", p == me ? "self" : "other");
        o.addProperty("Type", p.gameOwner ? "owner" : "player");
        o.addProperty("AssetsValue", assets(p));
        return o;
    }

    private JsonObject follow(Player me, Map<String, String> f, boolean follow) {
        Integer other = id(f, "userid");
        if (other == null || !players.containsKey(other)) return fail(404, "No such player");
        if (other == me.id) return fail(400, "You cannot follow yourself");
        if (!follow) {
            me.follows.remove(other);
            return ok("Unfollowed");
        }
        if (me.follows.add(other)) note("Follow", other, me.id, 0, 0, System.currentTimeMillis());
        return ok("Following");
    }

    private JsonObject notifications(Player me) {
        JsonArray data = new JsonArray();
        for (Note n : notes) {
            if (n.toId != me.id) continue;
            Player from = players.get(n.fromId);
            JsonObject o = new JsonObject();
            o.addProperty("ID", n.id);
            o.addProperty("PropertyID", n.propertyId);
            o.addProperty("Offer", n.amount);
            o.addProperty("FromFName", from == null ? "" : from.name);
            o.addProperty("FromUid", n.fromId);
            o.addProperty("PlaceName", n.placeName);
            o.addProperty("When", date(n.time));
            o.addProperty("Type", n.type);
            o.addProperty("OStatus", n.status);
            data.add(o);
        }
        return list(data);
    }

    // ---------------------------------------------------------------- lists

    private JsonObject homeList(Player me, Map<String, String> f, boolean popular) {
        Double lat = num(f, "lat"), lng = num(f, "lng");
        if (lat == null || lng == null) return fail(400, "lat and lng are required");
        List<Place> found = near(lat, lng, AREA, false);
        if (popular) found.sort(Comparator.comparingInt((Place p) -> -p.stepIns));
        JsonArray data = new JsonArray();
        for (Place p : found) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", p.id);
            o.addProperty("Name", p.name);
            o.addProperty("StepInCount", p.stepIns);
            o.addProperty("Distance", Math.round(distance(lat, lng, p.lat, p.lng) * 10) / 10.0);
            o.addProperty("Rent", p.rent());
            o.addProperty("UncollectedRent", p.uncollected);
            o.addProperty("PlaceImage", "place" + p.id + ".png");
            o.addProperty("PlaceCoverImage", "place" + p.id + ".png");
            o.add("OwnerProfile", who(p.ownerId));
            o.addProperty("CallerID", me == null ? 0 : me.id);
            data.add(o);
        }
        return list(data);
    }

    /** Approved places within radius metres, nearest first; forSale keeps those of the game's owners. */
    private List<Place> near(double lat, double lng, double radius, boolean forSale) {
        List<Place> found = new ArrayList<>();
        for (Place p : places.values()) {
            if (!p.approved || distance(lat, lng, p.lat, p.lng) > radius) continue;
            if (forSale && !players.get(p.ownerId).gameOwner) continue;
            found.add(p);
        }
        found.sort(Comparator.comparingDouble((Place p) -> distance(lat, lng, p.lat, p.lng)));
        return found;
    }

    private JsonObject placeRow(Player me, Place p) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", p.id);
        o.addProperty("Name", p.name);
        o.addProperty("PlacePhoto", "place" + p.id + ".png");
        o.addProperty("Address", p.address);
        o.addProperty("Price", Math.round(p.value));
        o.addProperty("AccIncome", Math.round(p.uncollected));
        o.addProperty("PayableRent", Math.round(p.rent()));
        o.addProperty("EarnableDice", p.level);
        o.addProperty("IsMine", p.ownerId == me.id);
        o.addProperty("Buyable", buyable(p));
        o.add("OwnerProfile", who(p.ownerId));
        return o;
    }

    private JsonObject placeList(Player me, Map<String, String> f, double radius, boolean forSale) {
        Double lat = num(f, "lat"), lng = num(f, "lng");
        if (lat == null || lng == null) return fail(400, "lat and lng are required");
        JsonArray data = new JsonArray();
        for (Place p : near(lat, lng, radius, forSale)) data.add(placeRow(me, p));
        return list(data);
    }

    private JsonObject covers(Integer owner) {
        if (owner == null || !players.containsKey(owner)) return fail(404, "No such player");
        JsonArray data = new JsonArray();
        for (Place p : places.values()) {
            if (!p.approved || p.ownerId != owner) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", p.id);
            o.addProperty("CoverPhoto", "place" + p.id + ".png");
            o.addProperty("Name", p.name);
            o.addProperty("Address", p.address);
            o.addProperty("Price", p.value);
            data.add(o);
        }
        return list(data);
    }

    private JsonObject actions(Integer actor) {
        if (actor == null || !players.containsKey(actor)) return fail(404, "No such player");
        JsonArray data = new JsonArray();
        for (Activity a : activities) {
            if (a.actorId != actor) continue;
            Place p = places.get(a.placeId);
            JsonObject o = new JsonObject();
            o.addProperty("ID", a.id);
            o.addProperty("Action", a.action);
            o.addProperty("ActionCash", Math.round(a.cash));
            o.addProperty("When", date(a.time));
            o.addProperty("Ago", ago(a.time));
            o.addProperty("PlacePhoto", "place" + a.placeId + ".png");
            o.addProperty("Name", p == null ? "" : p.name);
            o.addProperty("Address", p == null ? "" : p.address);
            o.addProperty("ActionPoints", a.dice);
            o.addProperty("RentCollected", a.rentCollected);
            o.addProperty("StepinDiceReceieve", a.stepinDice);
            o.addProperty("StepinRent", Math.round(a.stepinRent));
            o.addProperty("XPReceived", a.xp);
            o.addProperty("PlaceID", a.placeId);
            data.add(o);
        }
        return list(data);
    }

    private JsonObject friendFeed(Player me) {
        JsonArray data = new JsonArray();
        for (Activity a : activities) {
            if (!me.follows.contains(a.actorId)) continue;
            Place p = places.get(a.placeId);
            JsonObject o = new JsonObject();
            o.addProperty("ID", a.id);
            o.addProperty("PlaceID", a.placeId);
            o.addProperty("Name", p == null ? "" : p.name);
            o.addProperty("PlacePhoto", "place" + a.placeId + ".png");
            o.addProperty("Type", a.action);
            o.addProperty("Time", date(a.time));
            o.addProperty("Ago", ago(a.time));
            o.add("OwnerProfile", who(a.receiverId));
            o.add("UserProfile", who(a.actorId));
            data.add(o);
        }
        return list(data);
    }

    // ---------------------------------------------------------------- places

    private JsonObject placeInfo(Player me, Map<String, String> f) {
        Integer pid = id(f, "propertyid");
        Place p = pid == null ? null : places.get(pid);
        if (p == null) return fail(404, "No such place");
        JsonObject t = new JsonObject();
        t.addProperty("ID", p.id);
        t.addProperty("Name", p.name);
        t.addProperty("CategoryName", p.category);
        t.addProperty("PlaceImage", "place" + p.id + ".png");
        t.addProperty("PlaceCoverImage", "place" + p.id + ".png");
        t.addProperty("StepInCount", p.stepIns);
        t.addProperty("OwnedCount", p.ownedCount);
        t.addProperty("Rent", Math.round(p.rent()));
        t.addProperty("Latitude", String.valueOf(p.lat));
        t.addProperty("Longitude", String.valueOf(p.lng));
        t.addProperty("Ownership", me != null && p.ownerId == me.id ? "self" : "other");
        t.addProperty("Level", p.level);
        t.addProperty("Value", p.value);
        t.addProperty("Dice", p.sellDice());
        t.addProperty("Cash", p.value - p.fee());
        t.addProperty("TFee", p.fee());
        t.addProperty("XP", p.sellXp());
        t.addProperty("UDice", p.upDice());
        t.addProperty("UCash", p.upCash());
        t.addProperty("UXP", p.upXp());
        t.addProperty("Buyable", buyable(p));
        t.addProperty("BDice", p.buyDice());
        t.addProperty("BCash", p.buyCash());
        t.addProperty("BXP", p.buyXp());
        t.add("OwnerProfile", who(p.ownerId));
        JsonArray acts = new JsonArray();
        for (Activity a : activities) {
            if (a.placeId != p.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", a.id);
            o.addProperty("Action", a.action);
            o.addProperty("Time", date(a.time));
            o.addProperty("Ago", ago(a.time));
            JsonObject actor = who(a.actorId);
            actor.addProperty("ProfilePhoto", "user" + a.actorId + ".png");
            o.add("OwnerProfile", actor);
            o.add("ReceiverProfile", who(a.receiverId));
            acts.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("TheProperty", t);
        o.add("ThePlaceActivity", acts);
        return o;
    }

    private Place target(Map<String, String> f) {
        Integer pid = id(f, "propertyid");
        Place p = pid == null ? null : places.get(pid);
        return p != null && p.approved ? p : null;
    }

    private void changeOwner(Place p, int newOwner) {
        p.ownerId = newOwner;
        p.ownedCount++;
        p.uncollected = 0;
        // open offers made to the old owner are refunded and closed
        for (Note n : notes) {
            if (n.type.equals("Offer") && n.status == 0 && n.propertyId == p.id) {
                players.get(n.fromId).cash += n.amount;
                n.status = 2;
            }
        }
    }

    private JsonObject stepIn(Player me, Map<String, String> f) {
        Place p = target(f);
        if (p == null) return fail(404, "No such place");
        if (p.ownerId == me.id) {
            double earned = p.uncollected;
            me.cash += earned;
            p.uncollected = 0;
            log("Stepped In", p, me, earned, 0, 0, System.currentTimeMillis()).rentCollected = earned;
            return with(ok("You collected the rent"), "CashEarned", earned);
        }
        double rent = p.rent();
        if (me.cash < rent) return fail(1201, "Not enough cash to pay the rent");
        me.cash -= rent;
        me.dice += p.level;
        me.xp += 5;
        p.uncollected += rent;
        p.stepIns++;
        Activity a = log("Stepped In", p, me, rent, p.level, 5, System.currentTimeMillis());
        a.stepinRent = rent;
        a.stepinDice = p.level;
        return with(with(ok("Stepped in"), "CashSpent", rent), "DiceEarned", p.level);
    }

    private JsonObject buy(Player me, Map<String, String> f) {
        Place p = target(f);
        if (p == null) return fail(404, "No such place");
        if (p.ownerId == me.id) return fail(1202, "You already own this place");
        if (!players.get(p.ownerId).gameOwner) return fail(1203, "This place belongs to a player: make an offer");
        if (!buyable(p).equals("YES")) return fail(1204, "Place is under review until " + buyable(p));
        double cash = p.buyCash();
        int dice = p.buyDice();
        if (me.cash < cash || me.dice < dice) return fail(1205, "Not enough cash or dice");
        me.cash -= cash;
        me.dice -= dice;
        me.xp += p.buyXp();
        changeOwner(p, me.id);
        log("Bought", p, me, cash, dice, p.buyXp(), System.currentTimeMillis());
        return with(with(ok("You took ownership of the place"), "CashSpent", cash), "DiceSpent", dice);
    }

    private JsonObject upgrade(Player me, Map<String, String> f) {
        Place p = target(f);
        if (p == null) return fail(404, "No such place");
        if (p.ownerId != me.id) return fail(1206, "You do not own this place");
        double cash = p.upCash();
        int dice = p.upDice(), xp = p.upXp();
        if (me.cash < cash || me.dice < dice) return fail(1205, "Not enough cash or dice");
        me.cash -= cash;
        me.dice -= dice;
        me.xp += xp;
        p.level++;
        p.value += cash;
        log("Upgraded", p, me, cash, dice, xp, System.currentTimeMillis());
        return with(with(ok("You upgraded the place"), "CashSpent", cash), "DiceSpent", dice);
    }

    private JsonObject sell(Player me, Map<String, String> f) {
        Place p = target(f);
        if (p == null) return fail(404, "No such place");
        if (p.ownerId != me.id) return fail(1206, "You do not own this place");
        double cash = p.value - p.fee();
        int dice = p.sellDice();
        me.cash += cash;
        me.dice += dice;
        me.xp += p.sellXp();
        changeOwner(p, 2);
        log("Sold", p, me, cash, dice, p.sellXp(), System.currentTimeMillis());
        return with(with(ok("You sold the place"), "CashEarned", cash), "DiceEarned", dice);
    }

    private JsonObject makeOffer(Player me, Map<String, String> f) {
        Place p = target(f);
        if (p == null) return fail(404, "No such place");
        Double offer = num(f, "offer");
        if (offer == null) return fail(400, "The offer must be a number");
        if (p.ownerId == me.id) return fail(1202, "You already own this place");
        if (players.get(p.ownerId).gameOwner) return fail(1207, "This place can be bought outright");
        if (offer < p.value * 1.2 - 0.01) return fail(1208, "The offer must be at least " + Math.round(p.value * 1.2));
        if (me.cash < offer) return fail(1205, "Not enough cash");
        me.cash -= offer;
        note("Offer", p.ownerId, me.id, p.id, offer, System.currentTimeMillis());
        log("Made An Offer", p, me, offer, 0, 0, System.currentTimeMillis());
        return with(ok("Your offer was sent to the owner"), "CashSpent", offer);
    }

    private JsonObject respond(Player me, Map<String, String> f) {
        Integer oid = id(f, "offerid");
        Note offer = null;
        for (Note n : notes) if (oid != null && n.id == oid && n.type.equals("Offer") && n.toId == me.id) offer = n;
        if (offer == null || offer.status != 0) return fail(404, "No open offer with that id");
        String response = f.getOrDefault("response", "");
        Place p = places.get(offer.propertyId);
        Player buyer = players.get(offer.fromId);
        long now = System.currentTimeMillis();
        if (response.equalsIgnoreCase("accept")) {
            if (p == null || p.ownerId != me.id) return fail(1206, "You no longer own this place");
            offer.status = 1;
            me.cash += offer.amount;
            changeOwner(p, buyer.id);
            note("OfferAccept", me.id, buyer.id, p.id, offer.amount, now);
            log("Sold", p, me, offer.amount, 0, 0, now);
            log("Bought", p, buyer, offer.amount, 0, 0, now);
            return with(ok("Offer accepted"), "CashEarned", offer.amount);
        }
        if (response.equalsIgnoreCase("reject")) {
            offer.status = 2;
            buyer.cash += offer.amount;
            note("OfferReject", me.id, buyer.id, offer.propertyId, offer.amount, now);
            return ok("Offer rejected");
        }
        return fail(400, "response must be accept or reject");
    }

    private JsonObject addPlace(Player me, Map<String, String> f) {
        Double lat = num(f, "lat"), lng = num(f, "lng");
        String name = f.getOrDefault("name", "").trim();
        if (lat == null || lng == null || name.isEmpty()) return fail(400, "name, lat and lng are required");
        Integer cat = id(f, "category");
        Place p = place(lat, lng, 0, 0, name, 10, me.id, NEW_PLACE_VALUE);
        if (cat != null && cat >= 0 && cat < CATEGORIES.length) p.category = CATEGORIES[cat];
        String address = f.getOrDefault("location", "").trim();
        if (!address.isEmpty()) p.address = address;
        p.approved = false;
        return ok("The place was sent for review");
    }

    private JsonObject toApprove(Player me) {
        if (me.uid == null || !MODERATORS.contains(me.uid)) return fail(403, "Moderators only");
        JsonArray data = new JsonArray();
        for (Place p : places.values()) if (!p.approved) data.add(placeRow(me, p));
        return list(data);
    }

    private JsonObject moderate(Player me, Map<String, String> f, boolean approve) {
        if (me.uid == null || !MODERATORS.contains(me.uid)) return fail(403, "Moderators only");
        Integer pid = id(f, "propertyid");
        Place p = pid == null ? null : places.get(pid);
        if (p == null || p.approved) return fail(404, "No place awaiting approval with that id");
        long now = System.currentTimeMillis();
        note(approve ? "PlaceApproved" : "PlaceRejected", p.creatorId, me.id, p.id, 0, now);
        if (approve) {
            p.approved = true;
            log("Created", p, players.get(p.creatorId), 0, 0, 0, now);
        } else {
            places.remove(p.id);
        }
        return ok(approve ? "Place approved" : "Place rejected");
    }

    // ---------------------------------------------------------------- bank and store

    private JsonObject loanInfo(Player me) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", 200);
        o.addProperty("AssetWorth", assets(me));
        o.addProperty("UnpaidLoans", me.loans);
        o.addProperty("BankBalance", me.cash);
        o.addProperty("DiceBalance", me.dice);
        return o;
    }

    private JsonObject loan(Player me, Map<String, String> f, boolean take) {
        Double amount = num(f, "amount");
        if (amount == null || amount <= 0) return fail(400, "The amount must be a positive number");
        if (take) {
            if (me.loans + amount > 5 * assets(me)) return fail(1301, "Loans are limited to 5 times your asset value");
            me.loans += amount;
            me.cash += amount;
            return with(ok("Loan granted"), "CashEarned", amount);
        }
        if (amount > me.loans) return fail(1302, "That is more than you owe");
        if (amount > me.cash) return fail(1303, "Not enough cash");
        me.loans -= amount;
        me.cash -= amount;
        return with(ok("Loan repaid"), "CashSpent", amount);
    }

    private JsonObject forex(Player me, Map<String, String> f) {
        Double amount = num(f, "amount");
        if (amount == null || amount < 1 || amount != Math.floor(amount)) return fail(400, "The amount must be a whole number of dice");
        int dice = amount.intValue();
        double cash = dice * DICE_PRICE;
        String way = f.getOrDefault("buyorsell", "");
        if (way.equalsIgnoreCase("buy")) {
            if (me.cash < cash) return fail(1303, "Not enough cash");
            me.cash -= cash;
            me.dice += dice;
            return with(with(ok("You bought " + dice + " dice"), "CashSpent", cash), "DiceEarned", dice);
        }
        if (way.equalsIgnoreCase("sell")) {
            if (me.dice < dice) return fail(1304, "Not enough dice");
            me.dice -= dice;
            me.cash += cash;
            return with(with(ok("You sold " + dice + " dice"), "CashEarned", cash), "DiceSpent", dice);
        }
        return fail(400, "buyorsell must be buy or sell");
    }

    private JsonObject verifyIap(Player me, Map<String, String> f) {
        String token = f.getOrDefault("purchaseToken", "").trim();
        String state = f.getOrDefault("status", "");
        if (token.isEmpty()) return fail(400, "purchaseToken is required");
        int dice = 0;
        for (String sku : f.getOrDefault("sku", "").split(",")) {
            Integer pack = PACKS.get(sku.trim());
            if (pack == null) return fail(400, "Unknown sku " + sku.trim());
            dice += pack;
        }
        if (state.equalsIgnoreCase("Pending")) return ok("Purchase pending");
        if (!state.equalsIgnoreCase("Consumed")) return fail(400, "status must be Pending or Consumed");
        if (!usedPurchaseTokens.add(token)) return fail(1401, "This purchase was already credited");
        me.dice += dice;
        note("BoughtDice", me.id, me.id, 0, dice, System.currentTimeMillis());
        return with(ok("You got " + dice + " dice"), "DiceEarned", dice);
    }
}
