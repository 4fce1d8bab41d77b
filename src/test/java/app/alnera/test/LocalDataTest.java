/*
 * Exercises LocalData's fetch-and-cache rules against a local OsmStub server that is started fresh
 * before each test. The rules covered are HTTPS-only sources, SHA-256 cache keys, freshness and
 * tile max-age, the daily query budget with its spacing, mirror failover, 429 back-off, offline
 * mode and the size caps. Tests steer LocalData by writing its shared preferences directly and by
 * backdating cache files. They steer the stub through the system properties stub.perMinute and
 * stub.maxAge, which stop() clears so that one test's tuning does not reach the next.
 */
package app.alnera.test;

import static org.junit.Assert.*;

import app.alnera.stubs.OsmStub;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data rules of job 16 that the lookups and the map rest on, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
  /**
   * One day in milliseconds, 86,400,000, used to backdate cache files.
   */
  static final long DAY=24L*3600*1000;
  OsmStub stub; LocalData data;
  @Before public void start() throws Exception {stub=Start.stub();data=new LocalData(RuntimeEnvironment.getApplication());}
  @After public void stop(){stub.stop();System.clearProperty("stub.perMinute");System.clearProperty("stub.maxAge");}
  /**
   * Relative paths get the stub's base URL and absolute ones are kept as given, so a test can also
   * list a plain http mirror; lastQuery is reset to 0 so the next query does not wait out the
   * spacing.
   */
  void mirrors(String... paths){JSONArray a=new JSONArray();for(String p:paths)a.put(p.startsWith("/")?stub.base()+p:p);data.prefs.edit().putString("overpass",a.toString()).putLong("lastQuery",0).commit();}
  String failure(ThrowingRunnable r){return assertThrows(Exception.class,r).getMessage();}
  /**
   * Cache key of a zoom-14 tile in row 6889 at column x, matching the template that Start.stub()
   * saves.
   */
  String tileKey(int x){return "tile:"+stub.base()+"/tiles/14/"+x+"/6889.mvt";}
  /**
   * Backdates the cache file's modification time, which the freshness checks below react to.
   */
  void age(String key,long by)throws Exception{data.file(key).setLastModified(System.currentTimeMillis()-by);}
  /** Serves one fixed reply, as a faulty public service would, beside the stub's own answers. */
  void serve(String path,String body){stub.server.createContext(path,x->{x.getRequestBody().readAllBytes();OsmStub.reply(x,200,"application/json",body.getBytes(StandardCharsets.UTF_8));});}

  @Test public void onlyHttpsSourcesAreFetched() throws Exception {
    // The exact message shows that the http scheme is refused before any connection to port 1 is
    // tried.
    mirrors("http://localhost:1/api/interpreter");assertEquals("HTTPS data source required",failure(()->data.nearby(27.5,-82.7)));
    data.prefs.edit().putString("vectorTiles","http://localhost:1/{z}/{x}/{y}.mvt").commit();assertEquals("HTTPS data source required",failure(()->data.tile(14,4428,6889)));
  }

  @Test public void queriesAreCachedUnderTheSha256OfTheRoundedKeyWhileFresh() throws Exception {
    JSONObject first=data.nearby(27.5049,-82.6951);
    // The inputs 27.5049 and -82.6951 round to one decimal, giving the key near:27.5,-82.7; %064x
    // zero-pads the digest to 64 hex digits so that leading zero bytes keep their place in the
    // file name.
    String hex=String.format("%064x",new BigInteger(1,MessageDigest.getInstance("SHA-256").digest("near:27.5,-82.7".getBytes(StandardCharsets.UTF_8))));
    assertTrue(new File(data.cache,hex).isFile());assertEquals(stub.base()+"/api/interpreter",first.getString("alneraSource"));assertEquals(16,first.getJSONArray("elements").length());
    // With the stub stopped, an identical alneraSavedAt shows that the reply came from the cache.
    stub.stop();assertEquals(first.getLong("alneraSavedAt"),data.nearby(27.5,-82.7).getLong("alneraSavedAt"));
    // At eight days old the entry is stale, so the query tries the stopped stub and fails rather
    // than returning the old entry.
    age("near:27.5,-82.7",8*DAY);data.prefs.edit().putLong("lastQuery",0).commit();assertNotNull(failure(()->data.nearby(27.5,-82.7)));
  }

  @Test public void tileExpiryFollowsMaxAgeAndAStaleTileIsServedWhenTheFetchFails() throws Exception {
    System.setProperty("stub.maxAge",""+30*86400);byte[] tile=data.tile(14,4428,6889);assertFalse(VectorMap.decode(tile).isEmpty());
    // A 30-day max-age puts the file's time 23 days ahead of now, within one minute, so the stored
    // time is not the fetch time.
    File file=data.file(tileKey(4428));assertEquals(23*DAY,file.lastModified()-System.currentTimeMillis(),60000);
    System.setProperty("stub.maxAge","60");data.tile(14,4429,6889);
    assertEquals(0,data.file(tileKey(4429)).lastModified()-System.currentTimeMillis(),60000);
    assertTrue(data.fresh(tileKey(4429)));
    // Backdated 8 days, the tile is no longer fresh.
    file.setLastModified(System.currentTimeMillis()-8*DAY);assertFalse(data.fresh(tileKey(4428)));
    // With the stub down, the stale tile's bytes still come back, while a tile that was never
    // cached fails.
    stub.stop();assertArrayEquals(tile,data.tile(14,4428,6889));assertNotNull(failure(()->data.tile(14,4430,6889)));
  }

  @Test public void twentyFourQueriesAUtcDayTwoSecondsApart() throws Exception {
    // Day number counted in UTC from the epoch, in the same form as the stored queryDay.
    long today=System.currentTimeMillis()/86400000;
    data.prefs.edit().putLong("queryDay",today).putInt("queryCount",24).commit();
    assertEquals("Daily phone query budget reached. Use saved places or Search in my maps.",failure(()->data.areas("Cortez")));
    // A stored day of yesterday starts a new count, and a lastQuery 500 ms ago leaves about 1.5 s
    // to wait; the check below allows 100 ms of slack.
    data.prefs.edit().putLong("queryDay",today-1).putLong("lastQuery",System.currentTimeMillis()-500).commit();
    long started=System.currentTimeMillis();assertEquals(2,data.areas("Cortez").length());assertTrue(System.currentTimeMillis()-started>=1400);
    assertEquals(1,data.prefs.getInt("queryCount",0));assertEquals(today,data.prefs.getLong("queryDay",0));
  }

  @Test public void aFailedMirrorHandsOnAndIncompleteRepliesAreNotCached() throws Exception {
    mirrors("/missing/interpreter","/api/interpreter");
    // Both attempts count toward the budget, including the failing first mirror.
    assertEquals(stub.base()+"/api/interpreter",data.nearby(27.5,-82.7).getString("alneraSource"));assertEquals(2,data.prefs.getInt("queryCount",0));
    // Backdating to 8 days forces the next calls to fetch instead of returning the cache.
    byte[] saved=data.cached("near:27.5,-82.7");age("near:27.5,-82.7",8*DAY);
    // A reply that carries an error remark counts as incomplete, even though it holds an elements
    // array.
    serve("/remark","{\"elements\":[],\"remark\":\"runtime error: Query timed out\"}");mirrors("/remark");
    assertEquals("Incomplete public query; saved data retained",failure(()->data.nearby(27.5,-82.7)));
    serve("/bare","{\"version\":0.6}");mirrors("/bare");assertNotNull(failure(()->data.nearby(27.5,-82.7)));
    // Neither refused reply replaced the saved bytes.
    assertArrayEquals(saved,data.cached("near:27.5,-82.7"));
  }

  @Test public void busyRepliesBackOffAndStopTheMirrorLoopAtOnce() throws Exception {
    // With perMinute set to 0 the stub answers with 429; the same mirror is listed twice to show
    // that the loop stops at the first 429.
    System.setProperty("stub.perMinute","0");mirrors("/api/interpreter","/api/interpreter");long now=System.currentTimeMillis();
    assertEquals("Public data service busy (429). Backing off; use saved data or Open in my maps.",assertThrows(LocalData.Throttled.class,()->data.nearby(27.5,-82.7)).getMessage());
    // Only one attempt is counted, and the first back-off step is 900,000 ms (15 minutes), with
    // the deadline at now plus that step, within 5 s.
    assertEquals(1,data.prefs.getInt("queryCount",0));assertEquals(900000,data.prefs.getLong("backoffStep",0));assertEquals(now+900000,data.prefs.getLong("backoff",0),5000);
    data.prefs.edit().putLong("lastQuery",0).commit();assertTrue(failure(()->data.areas("Cortez")).startsWith("Public data service resting. Try after "));
    // Once the deadline is cleared, the next 429 doubles the step to 1,800,000 ms.
    data.prefs.edit().putLong("backoff",0).putLong("lastQuery",0).commit();assertNotNull(failure(()->data.areas("Cortez")));assertEquals(1800000,data.prefs.getLong("backoffStep",0));
  }

  @Test public void offlineModeServesStaleEntriesAndRefusesFetches() throws Exception {
    // At 20 days old the entry is well past fresh, yet offline mode returns it unchanged.
    JSONObject saved=data.nearby(27.5,-82.7);age("near:27.5,-82.7",20*DAY);data.prefs.edit().putBoolean("offline",true).commit();
    assertEquals(saved.toString(),data.nearby(27.5,-82.7).toString());
    assertEquals("No saved places for this area. Connect once or browse Island Comber picks.",failure(()->data.areas("Cortez")));
    assertEquals("Offline mode: showing saved data only",failure(()->data.tile(14,4428,6889)));
  }

  @Test public void readCapAndCacheCapacity() throws Exception {
    assertEquals(100,LocalData.read(new ByteArrayInputStream(new byte[100]),100).length);
    assertEquals("Response too large; try another area",failure(()->LocalData.read(new ByteArrayInputStream(new byte[101]),100)));
    data.store("old",new byte[1],0);age("old",31*DAY);data.store("recent",new byte[1],0);
    // capacity() drops the entry backdated 31 days and keeps the one just stored.
    data.capacity();assertNull(data.cached("old"));assertNotNull(data.cached("recent"));
    // A 97 MiB file (101,711,872 bytes) fills the cache so that a new tile fetch is refused.
    try(RandomAccessFile big=new RandomAccessFile(data.file("big"),"rw")){big.setLength(97L<<20);}
    assertEquals("Phone cache is full. Saved areas still work; clear saved data in Settings to fetch more.",failure(()->data.tile(14,4428,6889)));
  }
}
