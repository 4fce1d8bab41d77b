/*
 * Fetches map data over HTTPS and keeps it in an app-private file cache whose file names are
 * SHA-256 hashes of logical keys. Place queries from nearby and areas go through query, which
 * serves cached JSON when it is fresh or the app is offline, enforces a daily budget and
 * two-second spacing, and tries each configured mirror through fetch. tile calls fetch directly
 * and stores the bytes with the expiry that fetch recorded under an "expiry:" key. fetch and query
 * lock the instance and share backoff and counter state in SharedPreferences; store encodes expiry
 * in the file modification time, which fresh reads back.
 */
package app.alnera.test;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone-only data plane: requires HTTPS endpoints, caches by hashed key,
 * and respects freshness and 429/504 backoff. Incomplete responses never replace a usable entry.
 */
final class LocalData {
  static final String UA = "Alnera/1.0.0-test (Android; https://maps-app.example/about.html)";
  /**
   * WEEK is both the default freshness window and the offset subtracted from expiry when store
   * sets a file's modification time.
   */
  static final long WEEK = 7L * 24 * 3600 * 1000;
  final Context context;
  final SharedPreferences prefs;
  final File cache;
  final JSONObject config;

  LocalData(Context context) throws Exception {
    this.context = context;
    prefs = context.getSharedPreferences("alnera", Context.MODE_PRIVATE);
    cache = new File(context.getFilesDir(), "osm-cache");
    cache.mkdirs();
    // The bundled config is capped at 32 KiB and supplies defaults for every setting the
    // preferences do not override.
    config = new JSONObject(new String(read(context.getAssets().open("config.json"), 32768), StandardCharsets.UTF_8));
  }

  String setting(String key) { return prefs.getString(key, config.optString(key)); }
  String businessUrl() { return setting("businessUrl"); }
  boolean offline() { return prefs.getBoolean("offline", false); }

  /**
   * Produces 64 lowercase hex characters, so any key, including a full URL, becomes a valid flat
   * file name.
   */
  static String hash(String s) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
      out.append(String.format(Locale.ROOT, "%02x", b & 255));
    return out.toString();
  }

  /**
   * The stream is always closed. The limit is checked before each write, so a body of exactly max
   * bytes is accepted and one byte more fails.
   */
  static byte[] read(InputStream in, int max) throws IOException {
    try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        if (out.size() + n > max) throw new IOException("Response too large; try another area");
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
  }

  File file(String key) throws Exception { return new File(cache, hash(key)); }
  byte[] cached(String key) throws Exception {
    // The 9 MiB read cap sits above the 8 MiB limit used for query responses, so any stored query
    // result can be read back.
    File file = file(key); return file.isFile() ? read(new FileInputStream(file), 9 << 20) : null;
  }
  boolean fresh(String key) throws Exception {
    // Because store sets the modification time to expiry minus WEEK, this check stays true until
    // the recorded expiry.
    File file = file(key); return file.isFile() && System.currentTimeMillis() - file.lastModified() < WEEK;
  }

  void store(String key, byte[] bytes, long expiry) throws Exception {
    File file = file(key);
    // The data goes to a temp file that is synced and then renamed over the entry, so a crash
    // leaves the old entry or the new one, not a partial file.
    File temp = new File(cache, file.getName() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(temp)) {
      out.write(bytes); out.getFD().sync();
    }
    // If the first rename fails, for example because the target exists, the old file is deleted
    // and the rename retried.
    if (!temp.renameTo(file) && (!file.delete() || !temp.renameTo(file))) throw new IOException("Could not save cache");
    // Example: an expiry 30 days ahead gives a modification time 23 days ahead, so the entry stays
    // fresh for 30 days. An expiry under a week away is clamped to now, which still gives one
    // week.
    file.setLastModified(Math.max(System.currentTimeMillis(), expiry - WEEK));
  }

  /** Evicts entries older than 30 days and refuses new fetches once the cache exceeds 96 MiB. */
  void capacity() throws IOException {
    // listFiles returns null when the directory cannot be read, which leaves the total at zero.
    File[] files = cache.listFiles(); long total = 0;
    if (files != null) for (File file : files) {
      if (System.currentTimeMillis() - file.lastModified() > 30L * 24 * 3600 * 1000) { file.delete(); continue; }
      total += file.length();
    }
    // The size check runs after eviction, so removing old entries can bring the cache back under
    // 96 MiB.
    if (total > (96L << 20))
      throw new IOException("Phone cache is full. Saved areas still work; clear saved data in Settings to fetch more.");
  }

  byte[] fetch(String address, String post, int max) throws Exception {
    synchronized (this) {
      if (offline()) throw new IOException("Offline mode: showing saved data only");
      // backoff holds an absolute wall-clock time, not a duration.
      long now = System.currentTimeMillis(), block = prefs.getLong("backoff", 0);
      if (now < block) throw new Throttled("Public data service resting. Try after " +
        new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(block)) + "; saved places and maps still work.");
      // Offline mode, backoff, cache size and scheme are all checked before any connection opens.
      capacity();
      if (!address.startsWith("https://")) throw new IOException("HTTPS data source required");
      HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
      // Redirects are not followed, so a 3xx reply fails at the status check instead of leaving
      // HTTPS.
      c.setConnectTimeout(12000); c.setReadTimeout(26000); c.setInstanceFollowRedirects(false);
      c.setRequestProperty("User-Agent", UA); c.setRequestProperty("Accept-Encoding", "identity");
      try {
        if (post != null) {
          c.setRequestMethod("POST"); c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
          try (OutputStream out = c.getOutputStream()) {
            // The query is sent as a form field named data, URL-encoded as UTF-8.
            out.write(("data=" + URLEncoder.encode(post, "UTF-8")).getBytes(StandardCharsets.UTF_8));
          }
        }
        int status = c.getResponseCode();
        if (status == 429 || status == 504) {
          // The wait doubles the previous step, with a floor of 15 minutes and a cap of 24 hours.
          // Example: the default 450000 ms gives 15 minutes, then 30, then 60.
          long wait = Math.min(24L * 3600000, Math.max(900000, prefs.getLong("backoffStep", 450000) * 2));
          String ra = c.getHeaderField("Retry-After");
          // Retry-After may be seconds or an HTTP date. The longer wait wins, and this value is
          // not capped.
          if (ra != null) try { wait = Math.max(wait, Long.parseLong(ra) * 1000); }
            catch (NumberFormatException ignored) {
              try { wait = Math.max(wait, new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(ra).getTime() - now); }
              catch (Exception ignored2) {}
            }
          prefs.edit().putLong("backoff", now + wait).putLong("backoffStep", wait).apply();
          throw new Throttled("Public data service busy (" + status + "). Backing off; use saved data or Open in my maps.");
        }
        if (status != 200) throw new IOException("Public data service returned HTTP " + status);
        byte[] data = read("gzip".equalsIgnoreCase(c.getContentEncoding()) ?
          new GZIPInputStream(c.getInputStream()) : c.getInputStream(), max);
        // The expiry is at least a week; a longer max-age or Expires header extends it.
        long expiry = now + WEEK;
        String cc = c.getHeaderField("Cache-Control");
        if (cc != null) {
          Matcher m = Pattern.compile("max-age=(\\d+)").matcher(cc);
          if (m.find()) try { expiry = Math.max(expiry, now + Long.parseLong(m.group(1)) * 1000); } catch (Exception ignored) {}
        }
        expiry = Math.max(expiry, c.getExpiration());
        // The expiry goes under its own key for tile to read. query ignores it and stores a plain
        // week.
        store("expiry:" + address, Long.toString(expiry).getBytes(StandardCharsets.UTF_8), now + WEEK);
        return data;
      } finally { c.disconnect(); }
    }
  }

  /**
   * A separate type lets query stop at once instead of trying other mirrors during backoff.
   */
  static class Throttled extends IOException { Throttled(String reason) { super(reason); } }

  JSONObject query(String body, String key) throws Exception {
    synchronized (this) {
      // In offline mode a stale entry is still returned.
      byte[] cached = cached(key); if (cached != null && (fresh(key) || offline()))
        return new JSONObject(new String(cached, StandardCharsets.UTF_8));
      if (offline()) throw new IOException("No saved places for this area. Connect once or browse Island Comber picks.");
      long now = System.currentTimeMillis(), day = now / 86400000;
      // day is a UTC day number, so the counter resets at UTC midnight.
      int count = prefs.getLong("queryDay", 0) == day ? prefs.getInt("queryCount", 0) : 0;
      if (count >= 24) throw new IOException("Daily phone query budget reached. Use saved places or Search in my maps.");
      // Example: if the last query was 500 ms ago, this sleeps 1500 ms.
      long wait = 2000 - (now - prefs.getLong("lastQuery", 0));
      if (wait > 0) Thread.sleep(wait);
      JSONArray mirrors = new JSONArray(prefs.getString("overpass", config.getJSONArray("overpass").toString()));
      Exception last = null;
      for (int i = 0; i < mirrors.length(); i++) {
        // Each mirror attempt is counted and saved before fetching, so failed attempts also use
        // the budget.
        prefs.edit().putLong("queryDay", day).putInt("queryCount", ++count)
          .putLong("lastQuery", System.currentTimeMillis()).apply();
        try {
          JSONObject json = new JSONObject(new String(fetch(mirrors.getString(i), body, 8 << 20), StandardCharsets.UTF_8));
          // Throwing here keeps the earlier cache entry from being replaced by a partial result.
          if (json.has("remark")) throw new IOException("Incomplete public query; saved data retained");
          // Rejects a response without an elements array before it is cached.
          json.getJSONArray("elements");
          json.put("alneraSavedAt", System.currentTimeMillis());
          json.put("alneraSource", mirrors.getString(i));
          store(key, json.toString().getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() + WEEK);
          return json;
        } catch (Throttled e) { throw e; } catch (Exception e) {
          // Other failures fall through to the next mirror after a pause, unless offline mode was
          // turned on or the budget is spent.
          last = e; if (offline() || count >= 24) break; Thread.sleep(2000);
        }
      }
      throw new IOException(last == null ? "No data service configured" : last.getMessage(), last);
    }
  }

  JSONObject nearby(double lat, double lon) throws Exception {
    // Rounding to two decimals lets nearby positions share one cache entry; 12.3456 becomes 12.35.
    lat = Math.rint(lat * 100) / 100; lon = Math.rint(lon * 100) / 100;
    // Locale.ROOT keeps a decimal point in the query text in every locale.
    String bound = String.format(Locale.ROOT, "(around:2000,%.2f,%.2f)", lat, lon);
    return query("[out:json][timeout:20][maxsize:8388608];(" +
      "nwr[\"name\"][\"amenity\"]" + bound + ";" +
      "nwr[\"name\"][\"shop\"]" + bound + ";" +
      "nwr[\"name\"][\"tourism\"]" + bound + ";" +
      "nwr[\"name\"][\"leisure\"]" + bound + ";" +
      "nwr[\"name\"][\"office\"]" + bound + ";" +
      "nwr[\"name\"][\"craft\"]" + bound + ";" +
      ");out center qt 2000;", "near:" + lat + "," + lon);
  }

  JSONArray areas(String name) throws Exception {
    if (name.length() < 2 || name.length() > 100)
      throw new IOException("Enter a town name (2\u2013100 characters) or latitude, longitude");
    // JSONObject.quote escapes the name inside the query string. The key is lowercased so that
    // case variants share one entry.
    return query("[out:json][timeout:15][maxsize:8388608];nwr[\"place\"~\"^(city|town|village|hamlet|suburb|island)$\"]" +
      "[\"name\"=" + JSONObject.quote(name) + "];out center 12;", "area:" + name.toLowerCase(Locale.ROOT))
      .getJSONArray("elements");
  }

  byte[] tile(int z, int x, int y) throws Exception {
    String address = setting("vectorTiles").replace("{z}", z + "").replace("{x}", x + "").replace("{y}", y + "");
    String key = "tile:" + address;
    byte[] cached = cached(key);
    if (cached != null && (fresh(key) || offline())) return cached;
    // On any failure, including throttling, a stale cached tile is returned if one exists.
    try {
      byte[] bytes = fetch(address, null, 2 << 20);
      long expiry = System.currentTimeMillis() + WEEK;
      // fetch has just stored this expiry, so it reflects the current response's cache headers.
      byte[] old = cached("expiry:" + address);
      if (old != null) expiry = Long.parseLong(new String(old, StandardCharsets.UTF_8));
      store(key, bytes, expiry); return bytes;
    } catch (Exception e) { if (cached != null) return cached; throw e; }
  }
}
