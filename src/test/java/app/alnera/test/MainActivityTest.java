/*
 * Drives the real MainActivity under Robolectric through its own buttons, dialogs and text fields,
 * one test per job 1–15. Further tests then cover coordinate parsing, direction text and list
 * paging. Each test gets a fresh OsmStub from Start.stub(), which also points the app's
 * preferences at the stub before the activity opens. Helpers find views by their visible text and
 * read started intents and dialogs through Robolectric shadows. Start.press and settle wait on the
 * app's job and map-loader executors and then idle the main looper, so an assertion made right
 * after a press sees the finished result.
 */
package app.alnera.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.alnera.stubs.OsmStub;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** One test a job of shared/JOBS.md (1-15) through the app's own screen, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Fine and coarse location, in the order the permission results below are given.
   */
  static final String[] LOCATION={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
  OsmStub stub;
  @Before public void start() throws Exception {stub=Start.stub();}
  /**
   * Clears the request-rate property in case a test set it on the stub.
   */
  @After public void stop(){stub.stop();System.clearProperty("stub.perMinute");}

  /**
   * setup() runs the activity through create, start and resume, so its views exist when this
   * returns.
   */
  static MainActivity open(){return Robolectric.buildActivity(MainActivity.class).setup().get();}
  /**
   * Joins every visible non-button text in the window, one per line, so tests can match multi-line
   * card text.
   */
  static String screen(MainActivity a){return String.join("\n",Start.texts(a.getWindow().getDecorView()));}
  static String shown(AlertDialog d){return String.join("\n",Start.texts(d.getWindow().getDecorView()));}
  static AlertDialog dialog(){return ShadowAlertDialog.getLatestAlertDialog();}
  static String status(MainActivity a){return a.status.getText().toString();}
  /**
   * Pops the next started intent, so each call sees a newer one; it returns null when nothing was
   * started.
   */
  static String opened(MainActivity a){Intent i=shadowOf(a).getNextStartedActivity();return i==null?null:i.getDataString();}
  /** Types the area and presses "Search area"; lastQuery is cleared so that the two-second spacing does not wait. */
  static void search(MainActivity a,String text) throws Exception {a.data.prefs.edit().putLong("lastQuery",0).commit();a.area.setText(text);Start.press(a,"Search area");}
  /**
   * Opens the app menu and clicks the item at this index: 0 claim, 1 featured, 2 offline, 3 data
   * sources, 4 privacy, 5 clear.
   */
  static void menu(MainActivity a,int item) throws Exception {Start.press(a,"Menu");shadowOf(dialog()).clickOnItem(item);Start.settle(a);}
  static void pressIn(MainActivity a,View root,String text) throws Exception {Start.button(root,text).performClick();Start.settle(a);}
  static List<String> names(MainActivity a){List<String> out=new ArrayList<>();for(MainActivity.Place p:a.places)out.add(p.name);return out;}
  /**
   * Counts only LinearLayout children of the list, the place cards, so headers and the "Show 50
   * more" button are not counted.
   */
  static int cards(MainActivity a){int n=0;for(int i=0;i<a.list.getChildCount();i++)if(a.list.getChildAt(i) instanceof LinearLayout)n++;return n;}
  /**
   * Local date in the same yyyy-MM-dd form that the status line shows after "cached".
   */
  static String today(){return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());}
  /**
   * Stamped with the current time so that the app treats the fix as fresh.
   */
  static Location fix(double lat,double lon){Location l=new Location(LocationManager.GPS_PROVIDER);l.setLatitude(lat);l.setLongitude(lon);l.setTime(System.currentTimeMillis());return l;}
  /**
   * A down and an up at the same point 10 ms apart with no move in between, so the map reads it as
   * a tap and not as a drag.
   */
  static void tap(View v,float x,float y){v.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,x,y,0));v.dispatchTouchEvent(MotionEvent.obtain(0,10,MotionEvent.ACTION_UP,x,y,0));}
  /**
   * Returns the system's assets in place of the app's, so the bundled config.json cannot be found.
   */
  public static class NoBundledData extends MainActivity {@Override public AssetManager getAssets(){return Resources.getSystem().getAssets();}}

  @Test public void job1OpensWithBundledDataAndShowsASavedAreaWithoutNetwork() throws Exception {
    MainActivity a=open();
    assertTrue(screen(a).contains("Choose an area to begin"));assertNotNull(Start.button(a.content,"Search area"));
    // The stub is stopped after the search, so the next activity can only show what was saved.
    search(a,"27.5, -82.7");stub.stop();
    MainActivity again=open();
    assertEquals("27.5, -82.7",again.heading.getText().toString());
    assertTrue(status(again).startsWith("16 named places · cached "+today()));
    assertEquals(names(a),names(again));assertTrue(screen(again).contains("1. Coastal Realty"));
    MainActivity broken=Robolectric.buildActivity(NoBundledData.class).setup().get();
    // With config.json missing, the error text is the only text on the screen.
    assertEquals(Arrays.asList("Alnera could not open its bundled data: config.json"),Start.texts(broken.findViewById(android.R.id.content)));
  }

  @Test public void job2AreaByTownNameOffersAChooserThenListsPlacesByDistance() throws Exception {
    MainActivity a=open();
    search(a,"");assertEquals("Enter a town name or latitude, longitude.",status(a));
    // "C" is one character, below the two-character minimum.
    search(a,"C");assertTrue(status(a).startsWith("Enter a town name (2\u2013100 characters) or latitude, longitude"));
    search(a,"Atlantis");assertTrue(status(a).startsWith("Town not found by its exact OSM name."));
    // Cortez matches two towns, so a chooser opens instead of a direct search.
    search(a,"Cortez");AlertDialog chooser=dialog();
    assertEquals("Choose an area",shadowOf(chooser).getTitle().toString());
    // Labels read as name · region (latitude, longitude), with four decimals.
    assertEquals(Arrays.asList("Cortez · US (27.4690, -82.6830)","Cortez · Colorado (37.3489, -108.5859)"),Arrays.asList(Arrays.stream(shadowOf(chooser).getItems()).map(CharSequence::toString).toArray()));
    // Choosing an entry starts a query, so the spacing stamp is cleared first.
    a.data.prefs.edit().putLong("lastQuery",0).commit();shadowOf(chooser).clickOnItem(0);Start.settle(a);
    assertEquals("Cortez",a.heading.getText().toString());assertEquals(27.469,a.areaLat,1e-9);
    assertTrue(status(a).startsWith("4 named places · cached "+today()+" · 2 km around the area cell."));
    assertEquals(Arrays.asList("Cortez Fish House","Star Fish Market","Cortez Maritime Museum","Cortez Boatworks"),names(a));
  }

  @Test public void job3AreaByCoordinatesSkipsTheChooser() throws Exception {
    MainActivity a=open();
    search(a,"27.5, -82.7");
    // Coordinates go straight to the nearby query, so no chooser appears.
    assertNull(dialog());assertEquals("27.5, -82.7",a.heading.getText().toString());
    assertTrue(status(a).startsWith("16 named places"));
    List<String> names=names(a);assertEquals("Coastal Realty",names.get(0));assertEquals("Kite Beach Park",names.get(15));
    assertFalse(names.contains("North End Cafe"));assertFalse(names.contains("Holmes Beach Pier"));
    // Each place is no farther from the area center than the next one, so the list is sorted
    // nearest first.
    for(int i=1;i<a.places.size();i++)assertTrue(MainActivity.distance(27.5,-82.7,a.places.get(i-1).lat,a.places.get(i-1).lon)<=MainActivity.distance(27.5,-82.7,a.places.get(i).lat,a.places.get(i).lon));
    // A latitude of 95 is out of range, so the text is treated as a town name and the previous
    // area stays.
    search(a,"95, -82.7");
    assertTrue(status(a).startsWith("Town not found"));assertEquals("27.5, -82.7",a.heading.getText().toString());
  }

  @Test public void job4NearMeAsksForPermissionThenUsesAFreshFix() throws Exception {
    MainActivity a=open();LocationManager locations=a.getSystemService(LocationManager.class);
    Start.press(a,"Near me");assertTrue(shown(dialog()).contains("Location finds places near you"));
    // Request code 11 is the one the app uses for location.
    Start.press(a,"Continue");assertEquals(11,shadowOf(a).getLastRequestedPermission().requestCode);
    // -1 is PERMISSION_DENIED for both permissions.
    a.onRequestPermissionsResult(11,LOCATION,new int[]{-1,-1});assertTrue(status(a).startsWith("Location declined."));
    shadowOf(a.getApplication()).grantPermissions(LOCATION);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER,false);shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER,false);
    // Permission is granted, but with both providers off the app reports that location is off.
    a.onRequestPermissionsResult(11,LOCATION,new int[]{0,0});assertTrue(status(a).startsWith("Location is switched off."));
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER,true);
    Start.press(a,"Near me");assertTrue(status(a).startsWith("Waiting for a GPS/location fix"));
    // After 45 s of main-looper time without a fix, the wait gives up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));assertTrue(status(a).startsWith("No fresh location fix yet."));
    Start.press(a,"Near me");shadowOf(locations).simulateLocation(fix(27.5,-82.7));Start.settle(a);
    assertEquals("Near me",a.heading.getText().toString());assertTrue(status(a).startsWith("16 named places"));
    // The place at 27.5005,-82.699 lies 0.1 km NE of the fix, on a bearing of 61°.
    assertTrue(screen(a).contains("0.1 km NE · 61° from GPS fix"));
  }

  @Test public void job5FilterMatchesNameCategoryAndAddressAndKeepsCardNumbers() throws Exception {
    MainActivity a=open();search(a,"27.5, -82.7");
    a.filter.setText("marina drive");String s=screen(a);
    // The filter matches the address, and each card keeps its number from the full list (1, 2, 4,
    // 7) rather than being renumbered.
    for(String card:new String[]{"1. Coastal Realty","2. Sunset Pharmacy","4. Holmes Beach Post Office","7. Island Library","4 matching places"})assertTrue(card,s.contains(card));
    assertFalse(s.contains("3. Driftwood Woodworks"));
    // Matching ignores case and also reaches the category line under the name.
    a.filter.setText("CAFE");assertTrue(screen(a).contains("12. Manatee Beach Cafe\ncafe"));assertTrue(screen(a).contains("1 matching places"));
    // "bicycle" is not in the name, yet the rental still matches.
    a.filter.setText("bicycle");assertTrue(screen(a).contains("15. Beach Bike Rental"));
    a.filter.setText("zzz");assertTrue(screen(a).contains("0 matching places\nNo matching places saved here."));
  }

  @Test public void job6CuratedPicksComeFromTheBundleWithoutNetwork() throws Exception {
    // The stub is stopped first, so the picks must come from the bundle.
    MainActivity a=open();stub.stop();Start.press(a,"Map");
    Start.press(a,"Island Comber picks · offline");
    assertEquals("Island Comber picks",a.heading.getText().toString());assertTrue(status(a).startsWith("Bundled historical AMI / Longboat Key and Gulf Coast directory."));
    String s=screen(a);assertTrue(s.contains("1. Gulf Drive Seafood Shack\nRestaurant · Anna Maria Island"));assertTrue(s.contains("5. Cortez Village Fish Market"));assertTrue(s.contains("5 matching places"));
    // The picks view hides the map panel.
    assertEquals(View.GONE,a.mapBox.getVisibility());
  }

  @Test public void job7DetailsFromACardOrAMapDot() throws Exception {
    MainActivity a=open();search(a,"27.5, -82.7");
    pressIn(a,a.list,"Details & direction");String s=shown(dialog());
    assertTrue(s.contains("Coastal Realty\nestate agent\n5300 Marina Drive Holmes Beach\n0.1 km NE · 61° from area center"));
    Start.press(a,"View dated source");assertEquals("https://www.openstreetmap.org/node/107",opened(a));
    // The map centers on the place's own latitude, 27.5005.
    Start.press(a,"View on Alnera map");assertEquals(View.VISIBLE,a.mapBox.getVisibility());assertEquals(27.5005,a.map.lat,1e-9);
    dialog().dismiss();a.map.center(27.5,-82.7);Start.settle(a);
    // map.screen turns the pharmacy's coordinates into pixels on the map, and a tap there opens
    // its details.
    MainActivity.Place pharmacy=a.places.get(1);float[] dot=a.map.screen(pharmacy.lat,pharmacy.lon);tap(a.map,dot[0],dot[1]);
    assertTrue(shown(dialog()).startsWith("Sunset Pharmacy\npharmacy"));
    Start.press(a,"Close");Start.press(a,"Island Comber picks · offline");pressIn(a,a.list,"Details & direction");s=shown(dialog());
    assertTrue(s.contains("Historical entry · exact location unconfirmed"));
    // A historical pick has no confirmed location, so the map is not opened.
    Start.press(a,"View on Alnera map");assertEquals("Historical location is unconfirmed. Use Search in my maps.",status(a));
  }

  @Test public void job8MapsLinksUseGeoIntentsAndFallBackToTheBrowser() throws Exception {
    MainActivity a=open();search(a,"27.5, -82.7");
    // A geo URI carries the place's coordinates, with its name percent-encoded as the label.
    pressIn(a,a.list,"Open in my maps");assertEquals("geo:27.5005,-82.699?q=27.5005,-82.699(Coastal%20Realty)",opened(a));
    pressIn(a,a.list,"Search in my maps");assertEquals("geo:0,0?q=Coastal%20Realty",opened(a));
    // With no filter, the area text is the query; ", " is encoded as %2C%20.
    Start.press(a,"Search in my maps");assertEquals("geo:0,0?q=27.5%2C%20-82.7",opened(a));
    // The filter text comes before the area text in the query.
    a.filter.setText("cafe");Start.press(a,"Search in my maps");assertEquals("geo:0,0?q=cafe%2027.5%2C%20-82.7",opened(a));
    // Blank text starts nothing and shows a hint instead.
    a.filter.setText("");a.area.setText("  ");Start.press(a,"Search in my maps");assertNull(opened(a));assertEquals("Type something to find in your maps app.",status(a));
    Start.press(a,"Island Comber picks · offline");pressIn(a,a.list,"Open in my maps");assertEquals("geo:0,0?q=Gulf%20Drive%20Seafood%20Shack%20Gulf%20Drive%20Anna%20Maria%20Island",opened(a));
    // checkActivities(true) makes startActivity fail when no app resolves the intent, which
    // triggers the app's no-maps dialog.
    shadowOf(a.getApplication()).checkActivities(true);pressIn(a,a.list,"Search in my maps");
    assertEquals("No maps app installed",shadowOf(dialog()).getTitle().toString());
    // Resolution checks are turned off again so that the browser fallback is recorded.
    shadowOf(a.getApplication()).checkActivities(false);Start.press(a,"Open browser");
    assertEquals("https://www.openstreetmap.org/search?query=Gulf%20Drive%20Seafood%20Shack%20Gulf%20Drive%20Anna%20Maria%20Island",opened(a));
  }

  @Test public void job9BusinessLinksOpenTheConfiguredPage() throws Exception {
    MainActivity a=open();search(a,"27.5, -82.7");
    pressIn(a,a.list,"Own this business? Claim your listing");Intent i=shadowOf(a).getNextStartedActivity();
    // The claim link adds the source, the intent, the business name and the listing, with the
    // slash in node/107 encoded as %2F.
    assertEquals("https://maps-app.example/business.html?from=alnera-android&intent=claim&businessName=Coastal%20Realty&listing=node%2F107",i.getDataString());
    assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    // From the menu, the featured link carries no business details.
    menu(a,1);assertEquals("https://maps-app.example/business.html?from=alnera-android&intent=featured",opened(a));
    pressIn(a,a.list,"Details & direction");Start.press(a,"Get featured");
    assertEquals("https://maps-app.example/business.html?from=alnera-android&intent=featured&businessName=Coastal%20Realty&listing=node%2F107",opened(a));
  }

  /**
   * NATIVE graphics mode draws real pixels, which the color counts below need.
   */
  @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void job10MapPanelDrawsCachedVectorTilesAndZooms() throws Exception {
    MainActivity a=open();search(a,"27.5, -82.7");Start.press(a,"Map");
    // Tile keys take the form z/x/y, and the first view loads zoom 14.
    assertFalse(a.map.tiles.isEmpty());for(String key:a.map.tiles.keySet())assertTrue(key.startsWith("14/"));
    String first=a.map.tiles.keySet().iterator().next();String[] k=first.split("/");
    assertNotNull(a.data.cached("tile:"+stub.base()+"/tiles/"+first+".mvt"));
    Bitmap b=Bitmap.createBitmap(a.map.getWidth(),a.map.getHeight(),Bitmap.Config.ARGB_8888);a.map.draw(new Canvas(b));
    // Counts pixels of the exact land, water, street and dot colors; antialiased edges match none
    // of them.
    int land=0,water=0,street=0,dot=0;for(int x=0;x<b.getWidth();x++)for(int y=0;y<b.getHeight();y++){int c=b.getPixel(x,y);if(c==Color.rgb(215,227,200))land++;else if(c==Color.rgb(167,210,224))water++;else if(c==Color.WHITE)street++;else if(c==Color.rgb(16,94,86))dot++;}
    assertTrue(land>1000);assertTrue(water>1000);assertTrue(street>100);assertTrue(dot>100);
    // "+" at zoom 14 leaves the zoom at 14.
    Start.press(a,"+");assertEquals(14,a.map.zoom);
    Start.press(a,"−");assertEquals(13,a.map.zoom);assertTrue(a.map.tiles.keySet().stream().anyMatch(t->t.startsWith("13/")));
    // Dragging 60 px to the left moves the map center east, so the longitude grows.
    a.map.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,100,100,0));a.map.dispatchTouchEvent(MotionEvent.obtain(0,5,MotionEvent.ACTION_MOVE,40,100,0));a.map.dispatchTouchEvent(MotionEvent.obtain(0,9,MotionEvent.ACTION_UP,40,100,0));Start.settle(a);
    assertTrue(a.map.lon>-82.7);
    Start.press(a,"Back to area");assertEquals(-82.7,a.map.lon,1e-9);assertEquals(27.5,a.map.lat,1e-9);
    // With the stub down, the zoom-12 tiles cannot load, so the map message changes from its usual
    // hint.
    stub.stop();Start.press(a,"−");assertEquals(12,a.map.zoom);assertNotEquals("North up • drag to explore • tap a dot for its place",a.map.message);
    // Twelve more presses stop at zoom 3.
    for(int i=0;i<12;i++)Start.press(a,"−");assertEquals(3,a.map.zoom);
  }

  @Test public void job11CompassAddsTurnHintsUntilTurnedOff() throws Exception {
    ActivityController<MainActivity> controller=Robolectric.buildActivity(MainActivity.class).setup();MainActivity a=controller.get();
    SensorManager sensors=a.getSystemService(SensorManager.class);Sensor rotation=ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    // With no rotation-vector sensor, enabling the compass only reports that it is missing.
    Start.press(a,"Compass");Start.press(a,"Enable compass");assertEquals("No compass sensor available. Cardinal bearings still work.",status(a));
    shadowOf(sensors).addSensor(rotation);shadowOf(a.getApplication()).grantPermissions(LOCATION);
    Start.press(a,"Near me");shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix(27.5,-82.7));Start.settle(a);
    Start.press(a,"Compass");assertTrue(shown(dialog()).contains("Compass estimates which way to turn."));
    Start.press(a,"Enable compass");assertTrue(status(a).startsWith("Compass enabled."));assertTrue(shadowOf(sensors).hasListener(a));
    // The quaternion {0,0,0,1} is the identity rotation, after which the NE card gains a turn
    // hint.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,new float[]{0,0,0,1}).build());
    assertTrue(screen(a).contains("0.1 km NE · 61° from GPS fix\nTurn right "));
    a.onAccuracyChanged(rotation,SensorManager.SENSOR_STATUS_UNRELIABLE);assertEquals("Compass accuracy is low. Move away from metal and calibrate your phone.",status(a));
    // Pausing unregisters the sensor listener and resuming registers it again.
    controller.pause();assertFalse(shadowOf(sensors).hasListener(a));controller.resume();assertTrue(shadowOf(sensors).hasListener(a));
    // Pressing Compass while it is on turns it off, unregisters the listener and removes the
    // hints.
    Start.press(a,"Compass");assertTrue(status(a).startsWith("Compass off."));assertFalse(shadowOf(sensors).hasListener(a));assertFalse(screen(a).contains("compass estimate"));
  }

  @Test public void job12OfflineModeServesStaleSavedDataAndRefusesFetches() throws Exception {
    MainActivity a=open();search(a,"27.5, -82.7");Start.press(a,"Map");
    // Every cached file is backdated 10 days, so none is fresh any longer.
    for(File f:a.data.cache.listFiles())f.setLastModified(System.currentTimeMillis()-10L*24*3600*1000);
    menu(a,2);assertEquals("Offline mode on — saved areas only",status(a));
    Start.press(a,"Menu");assertEquals("Offline mode: on",shadowOf(dialog()).getItems()[2].toString());dialog().dismiss();
    // The saved area is still served even though it is stale.
    search(a,"27.5, -82.7");assertTrue(status(a).startsWith("16 named places"));
    search(a,"27.6, -82.6");assertTrue(status(a).startsWith("No saved places for this area."));
    // Zooming out offline keeps the zoom-14 tiles drawn and shows the offline message.
    Start.press(a,"Back to area");Start.press(a,"−");assertEquals("Offline mode: showing saved data only",a.map.message);assertTrue(a.map.tiles.keySet().stream().anyMatch(t->t.startsWith("14/")));
    menu(a,2);assertEquals("Offline mode off — user searches can fetch public OSM data",status(a));
  }

  @Test public void job13DataSourcesAreValidatedThenUsed() throws Exception {
    MainActivity a=open();Start.press(a,"Map");assertFalse(a.map.tiles.isEmpty());
    String overpass=a.data.prefs.getString("overpass",null);
    // Each row holds a mirror list, a tile template and the expected reason; null leaves that
    // field unchanged. The rows cover an http URL, embedded credentials, a template without {y},
    // and four endpoints where at most three are allowed.
    String[][] bad={{"http://localhost/api",null,"Use a valid HTTPS URL without credentials"},{"https://user:pw@localhost/api",null,"Use a valid HTTPS URL without credentials"},{null,"https://localhost/{z}/{x}.mvt","Use 1–3 endpoints and all three tile placeholders"},{"https://a.example/1 https://a.example/2\nhttps://a.example/3 https://a.example/4",null,"Use 1–3 endpoints and all three tile placeholders"}};
    // Each case reopens the dialog, and every rejection leaves the saved mirror list unchanged.
    for(String[] c:bad){List<EditText> f=settings(a);if(c[0]!=null)f.get(1).setText(c[0]);if(c[1]!=null)f.get(2).setText(c[1]);Start.press(a,"Save");assertEquals("Settings not saved: "+c[2],status(a));assertEquals(overpass,a.data.prefs.getString("overpass",null));}
    List<EditText> f=settings(a);assertEquals(stub.base()+"/api/interpreter",f.get(1).getText().toString());
    // The fields are the business page, the mirror list and the tile template, in that order.
    f.get(0).setText("https://shop.example/claim");f.get(1).setText(stub.base()+"/moved/interpreter");f.get(2).setText(stub.base()+"/tiles/{z}/{x}/{y}.mvt?v=2");
    Start.press(a,"Save");assertEquals("Data source settings saved.",status(a));
    // Saving reloads the map under the new template, so tiles are now cached with ?v=2 in their
    // keys.
    assertFalse(a.map.tiles.isEmpty());for(String key:a.map.tiles.keySet())assertNotNull(a.data.cached("tile:"+stub.base()+"/tiles/"+key+".mvt?v=2"));
    // The moved path has no handler on the stub, so the search reports HTTP 404.
    search(a,"27.5, -82.7");assertTrue(status(a).startsWith("Public data service returned HTTP 404"));
    menu(a,0);assertEquals("https://shop.example/claim?from=alnera-android&intent=claim",opened(a));
  }
  /**
   * Opens Menu › Data sources and collects its visible text fields in screen order.
   */
  static List<EditText> settings(MainActivity a) throws Exception {menu(a,3);return Start.views(dialog().getWindow().getDecorView(),EditText.class,new ArrayList<>());}

  @Test public void job14PrivacyAndCreditLinksOpenHttpsInTheBrowser() throws Exception {
    MainActivity a=open();menu(a,4);
    assertEquals("Privacy & data",shadowOf(dialog()).getTitle().toString());assertTrue(shown(dialog()).contains("No account, analytics, ads SDK"));
    Start.press(a,"Vector tile usage policy");Intent i=shadowOf(a).getNextStartedActivity();
    assertEquals("https://operations.osmfoundation.org/policies/vector/",i.getDataString());assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    Start.press(a,"Close");
    // The credit line is a clickable TextView and not a button, so it is found by its text.
    for(TextView t:Start.views(a.getWindow().getDecorView(),TextView.class,new ArrayList<>()))if(t.getText().toString().equals("© OpenStreetMap contributors · ODbL"))t.performClick();
    assertEquals("https://www.openstreetmap.org/copyright",opened(a));
    // A plain http link is refused and nothing is started.
    a.browser("http://www.openstreetmap.org/copyright");assertNull(opened(a));assertEquals("A secure browser link is required.",status(a));
    shadowOf(a.getApplication()).checkActivities(true);a.browser("https://www.openstreetmap.org/fixthemap");assertEquals("No browser installed. Link: https://www.openstreetmap.org/fixthemap",status(a));
  }

  @Test public void job15ClearSavedDataKeepsTheBackoff() throws Exception {
    MainActivity a=open();search(a,"27.5, -82.7");Start.press(a,"Map");assertTrue(a.data.cache.listFiles().length>0);
    // The back-off deadline is set 10 minutes ahead and must survive the clear.
    long backoff=System.currentTimeMillis()+600000;a.data.prefs.edit().putLong("backoff",backoff).commit();
    menu(a,5);assertTrue(shown(dialog()).contains("Remove cached maps and places from this phone?"));Start.press(a,"Clear saved data");
    assertEquals("Saved places and viewed tiles cleared.",status(a));assertEquals(0,a.data.cache.listFiles().length);
    // Clearing also empties the in-memory places and tiles, not only the files.
    assertTrue(a.places.isEmpty());assertTrue(a.map.tiles.isEmpty());assertTrue(screen(a).contains("0 matching places"));
    assertEquals(backoff,a.data.prefs.getLong("backoff",0));
  }

  @Test public void malformedOrOutOfRangeCoordinatesFallThroughToTheTownLookup() throws Exception {
    MainActivity a=open();a.data.prefs.edit().putBoolean("offline",true).commit();
    // While offline, each of these texts falls through to the town lookup, which finds nothing
    // saved, and the heading stays unchanged.
    for(String text:new String[]{"NaN, 5","Paris, France","1, 2, 3"}){search(a,text);assertTrue(text,status(a).startsWith("No saved places for this area."));assertEquals("Choose an area to begin",a.heading.getText().toString());}
    // Outer spaces are trimmed, but the spaces around the comma stay in the heading.
    search(a," -27.5 , 82.7 ");assertEquals("-27.5 , 82.7",a.heading.getText().toString());assertEquals(-27.5,a.areaLat,0);assertEquals(82.7,a.areaLon,0);
  }

  @Test public void directionIsFromTheAreaCenterOrTheGpsFixWithCompassTurns() {
    MainActivity a=open();MainActivity.Place p=new MainActivity.Place();p.hasLocation=true;p.lat=27.509;p.lon=-82.7;
    // 0.009° of latitude north is about 1.0 km; with no GPS fix the direction is measured from the
    // area center.
    assertEquals("1.0 km N · 0° from area center",a.direction(p));
    // Compass turns need a GPS fix, so the text does not change yet.
    a.compass=true;a.azimuth=100;assertEquals("1.0 km N · 0° from area center",a.direction(p));
    // The fix lies 0.01° west of the place, which is about 1.0 km E at 90°; a heading of 100° is
    // 10° off, which reads as ahead.
    a.gps=fix(27.509,-82.71);assertEquals("1.0 km E · 90° from GPS fix\nAhead 10° · compass estimate",a.direction(p));
    // With the phone facing 0° and the place at 90°, the hint is to turn right 90°.
    a.azimuth=0;assertTrue(a.direction(p).endsWith("\nTurn right 90° · compass estimate"));
    // With the phone facing 200°, 90 − 200 = −110, which reads as turn left 110°.
    a.azimuth=200;assertTrue(a.direction(p).endsWith("\nTurn left 110° · compass estimate"));
    p.hasLocation=false;assertEquals("Historical entry · exact location unconfirmed",a.direction(p));
  }

  @Test public void renderNumbersEveryPlaceAndPagesFiftyMatchesAtATime() throws Exception {
    MainActivity a=open();JSONArray elements=new JSONArray();
    for(int i=0;i<120;i++)elements.put(new JSONObject().put("type","node").put("id",i).put("lat",27.5+i*1e-4).put("lon",-82.7).put("tags",new JSONObject().put("name","Place "+i).put("shop",i%2==0?"books":"gift")));
    // Latitude 91 is out of range, so this element is dropped and 120 places remain.
    elements.put(new JSONObject().put("type","node").put("id",999).put("lat",91).put("lon",0).put("tags",new JSONObject().put("name","Nowhere")));
    a.parsePlaces(new JSONObject().put("elements",elements).put("alneraSavedAt",0));
    // alneraSavedAt 0 is the epoch, so the cached date shows as 1970-01-01.
    assertEquals(120,a.places.size());assertTrue(status(a).startsWith("120 named places · cached 1970-01-01"));
    assertEquals(50,cards(a));assertTrue(screen(a).contains("120 matching places"));
    Start.press(a,"Show 50 more");assertEquals(100,cards(a));
    Start.press(a,"Show 50 more");assertEquals(120,cards(a));assertNull(Start.button(a.list,"Show 50 more"));
    // Odd-numbered places are "gift", which makes 60 matches, and the first page shows 50 of them.
    a.filter.setText("gift");assertEquals(50,cards(a));assertTrue(screen(a).contains("60 matching places"));
    // Card numbers come from the full list: Place 1 is card 2 and Place 99 is card 100; Place 101
    // is the 51st match, so it is past the first page.
    assertTrue(screen(a).contains("2. Place 1\ngift"));assertTrue(screen(a).contains("100. Place 99\ngift"));assertFalse(screen(a).contains("102. Place 101"));
  }
}
