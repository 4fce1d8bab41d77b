/*
 * Runs a single-screen Android app whose whole interface is built in code. The user picks an area
 * by town name, by coordinates or by a location fix; LocalData then fetches the named places
 * around it on one background thread, and the app lists them sorted by distance with a text
 * filter, paging, links to a maps app or browser, and an optional map panel. A bundled curated
 * list can replace the live results. A rotation-vector compass can also add turn hints. Background
 * jobs hand their results back through the main-thread handler, so the places list, busy flag,
 * area fields and views are only changed on the UI thread. build() must have run before any method
 * that touches views.
 */
package app.alnera.test;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the sensor listener, so the same instance must be passed when registering
 * and unregistering the compass.
 */
public class MainActivity extends Activity implements SensorEventListener {
  /**
   * Lets background jobs throw checked exceptions; work() catches them and shows the message in
   * the status line.
   */
  interface Work { void run() throws Exception; }
  static final int INK=Color.rgb(22,49,50), TEAL=Color.rgb(13,104,92);
  /**
   * One worker thread, so area lookups run strictly one after another; the busy flag also stops a
   * second one from being queued.
   */
  final ExecutorService jobs=Executors.newSingleThreadExecutor();
  /**
   * Background jobs post every view update and state change through this handler so they run on
   * the main thread.
   */
  final Handler handler=new Handler(Looper.getMainLooper());
  LocalData data; VectorMap map; LinearLayout content,list,mapBox; TextView status,heading,detailDirection;
  EditText area,filter; JSONObject current; JSONArray curated;
  Place detailPlace; final ArrayList<Place> places=new ArrayList<>();
  /**
   * shown is how many matching cards render() builds (pages of 50). busy is true from work() until
   * its job finishes. gps holds the last fresh fix and, when set, replaces the area center in
   * bearings and in declination.
   */
  boolean curatedMode=false,busy=false,compass=false; int shown=50; Location gps;
  /**
   * The default area center is used only until a saved area is restored or a new one is chosen.
   */
  LocationManager locations; LocationListener listener; SensorManager sensors; double areaLat=27.5,areaLon=-82.7;
  /**
   * NaN means no compass reading yet or the compass is off; direction() adds a turn hint only when
   * this is a number.
   */
  float azimuth=Float.NaN;
  /**
   * Timestamp of the last handled sensor event, used to throttle updates to one every 700 ms.
   */
  long lastCompass=0; String areaLabel="Choose an area to begin";

  /**
   * Any failure while creating LocalData or parsing the bundled JSON replaces the whole screen
   * with a single error text, so build() never runs and the other fields stay null.
   */
  @Override public void onCreate(Bundle b){
    super.onCreate(b); getWindow().setStatusBarColor(INK); getWindow().setNavigationBarColor(INK);
    try{
      data=new LocalData(this);
      curated=new JSONArray(new String(LocalData.read(getAssets().open("island-comber.json"),1048576),StandardCharsets.UTF_8));
      sensors=(SensorManager)getSystemService(SENSOR_SERVICE); locations=(LocationManager)getSystemService(LOCATION_SERVICE); build();
    }catch(Exception e){ TextView t=new TextView(this); t.setText("Alnera could not open its bundled data: "+e.getMessage()); setContentView(t); }
  }
  /**
   * Converts dp to pixels, rounding to nearest; at density 2.625, dp(14) gives 36.75, which rounds
   * to 37.
   */
  int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
  LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
  TextView text(LinearLayout p,String v,int s){TextView t=new TextView(this);t.setText(v);t.setTextColor(INK);t.setTextSize(s);t.setPadding(0,dp(5),0,dp(5));p.addView(t);return t;}
  /**
   * Creates the button, adds it to the parent and wires the click to the Runnable; the minimum
   * height of 48 dp keeps touch targets usable.
   */
  Button button(LinearLayout p,String v,Runnable r){Button b=new Button(this);b.setText(v);b.setAllCaps(false);b.setTextColor(TEAL);b.setMinHeight(dp(48));p.addView(b);b.setOnClickListener(x->r.run());return b;}

  /**
   * Builds the full view tree in order: header, scrolling content, area search, status, tools, the
   * hidden map panel, filter, list and credit line. At the end it restores the last saved area if
   * there is one.
   */
  void build(){ LinearLayout root=column(); root.setBackgroundColor(Color.rgb(248,247,240)); setContentView(root);
    root.setPadding(dp(14),dp(8),dp(14),dp(4));
    // Adds the system bar insets to the base padding on every inset change, so the content is not
    // drawn under the status or navigation bars.
    root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(dp(14)+i.getSystemWindowInsetLeft(),dp(8)+i.getSystemWindowInsetTop(),dp(14)+i.getSystemWindowInsetRight(),dp(4)+i.getSystemWindowInsetBottom());return i;});
    LinearLayout top=new LinearLayout(this);root.addView(top); TextView title=new TextView(this);title.setText("alnera.");title.setTextSize(30);title.setTextColor(INK);top.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));button(top,"Menu",this::menu);
    ScrollView scroll=new ScrollView(this); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); content=column();scroll.addView(content);
    text(content,"Find your next stop. Anywhere.",24);text(content,"Free OpenStreetMap discovery • phone-only • 1.0.0-test",13);
    text(content,"Map data comes from OpenStreetMap volunteers. Small businesses may be missing. Public services can be busy; saved areas work offline.",14);
    area=new EditText(this);area.setSingleLine(true);area.setHint("Town name or latitude, longitude");area.setContentDescription("Manual area search");content.addView(area);
    button(content,"Search area",()->manual()); button(content,"Near me",this::nearMe);heading=text(content,areaLabel,19);status=text(content,"Choose a town, enter coordinates, or browse Island Comber picks. No location permission needed for manual search.",14);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Toggles the map panel and reloads the map only when it becomes visible, so a hidden map does
    // no loading.
    LinearLayout tools=new LinearLayout(this);content.addView(tools);button(tools,"Map",()->{mapBox.setVisibility(mapBox.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);if(mapBox.getVisibility()==View.VISIBLE)map.reload();});button(tools,"Compass",this::enableCompass);
    mapBox=column();content.addView(mapBox);mapBox.setVisibility(View.GONE);map=new VectorMap(this,data);mapBox.addView(map,new LinearLayout.LayoutParams(-1,dp(320)));
    LinearLayout zoom=new LinearLayout(this);mapBox.addView(zoom);button(zoom,"−",()->map.zoom(-1));button(zoom,"+",()->map.zoom(1));button(zoom,"Back to area",()->map.center(areaLat,areaLon));
    // Every keystroke in the filter resets paging to 50 and rebuilds the list; only onTextChanged
    // does any work.
    filter=new EditText(this);filter.setHint("Filter saved results: name or category");filter.setSingleLine(true);content.addView(filter);filter.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence c,int a,int b,int d){}public void afterTextChanged(Editable e){}public void onTextChanged(CharSequence c,int a,int b,int d){shown=50;render();}});
    // With an empty filter the maps query is the raw area text; otherwise it is the filter text
    // followed by the current area label.
    button(content,"Search in my maps",()->mapsSearch(filter.getText().toString().trim().isEmpty()?area.getText().toString():filter.getText()+" "+areaLabel));
    button(content,"Island Comber picks · offline",this::showCurated);list=column();content.addView(list);TextView credit=text(root,"© OpenStreetMap contributors · ODbL",12);credit.setOnClickListener(c->browser("https://www.openstreetmap.org/copyright"));credit.setMinHeight(dp(32));
    // The last area is stored as strings and parsed back here. Showing its cached places needs no
    // network, and the map is centered before the list is rebuilt.
    if(data.prefs.contains("lastLat")){areaLat=Double.parseDouble(data.prefs.getString("lastLat","27.5"));areaLon=Double.parseDouble(data.prefs.getString("lastLon","-82.7"));areaLabel=data.prefs.getString("lastLabel","Saved area");area.setText(areaLabel);map.center(areaLat,areaLon);restoreSaved();}
  }
  /**
   * Guards against overlapping requests. busy is set on the main thread and cleared by a post
   * after the job ends, even if it failed. A successful job must post its own result, while an
   * exception only shows its message plus fallback hints.
   */
  void message(String s){status.setText(s);} void work(Work w){if(busy){message("One area request is already running. Please wait.");return;}busy=true;message("Looking for places directly from the public OSM service…");jobs.execute(()->{try{w.run();}catch(Exception e){handler.post(()->message(e.getMessage()+"\nUse saved places, Island Comber picks, or Search in my maps."));}finally{handler.post(()->busy=false);}});}

  /**
   * Input of exactly two comma-separated numbers within ±90/±180 is used directly as coordinates;
   * for example "27.5, -82.7" selects that point at once. Anything else, including "Paris,
   * France", whose parts do not parse, falls through to the town lookup below.
   */
  void manual(){String entered=area.getText().toString().trim();if(entered.isEmpty()){message("Enter a town name or latitude, longitude.");return;}String[] parts=entered.split(",");if(parts.length==2){try{double la=Double.parseDouble(parts[0].trim()),lo=Double.parseDouble(parts[1].trim());if(!finite(la)||!finite(lo)||Math.abs(la)>90||Math.abs(lo)>180)throw new NumberFormatException();selectArea(la,lo,entered);return;}catch(NumberFormatException ignored){}}
    // Each result is labelled with its name, country (or is_in) and coordinates, taken from its
    // center object when present; the chosen one passes through selectArea with the user's typed
    // text as its label.
    work(()->{JSONArray found=data.areas(entered);handler.post(()->{if(found.length()==0){message("Town not found by its exact OSM name. Try its local name or coordinates, or Search in my maps.");return;}String[] labels=new String[found.length()];for(int i=0;i<labels.length;i++){JSONObject o=found.optJSONObject(i),tags=o.optJSONObject("tags"),ct=o.optJSONObject("center");if(ct!=null)o=ct;labels[i]=(tags==null?entered:tags.optString("name",entered))+" · "+(tags==null?"":tags.optString("addr:country",tags.optString("is_in","")))+String.format(Locale.US," (%.4f, %.4f)",o.optDouble("lat"),o.optDouble("lon"));}new android.app.AlertDialog.Builder(this).setTitle("Choose an area").setItems(labels,(d,which)->{JSONObject chosen=found.optJSONObject(which),c=chosen.optJSONObject("center");if(c!=null)chosen=c;selectArea(chosen.optDouble("lat"),chosen.optDouble("lon"),entered);}).setNegativeButton("Cancel",null).show();});});}
  /**
   * Checks the range and busy state before changing anything. It then clears the old results,
   * saves the area to preferences, shows any cached result right away, and starts a fresh nearby
   * lookup whose result replaces the list through parsePlaces.
   */
  void selectArea(double la,double lo,String label){if(!finite(la)||!finite(lo)||Math.abs(la)>90||Math.abs(lo)>180){message("Invalid area coordinates");return;}if(busy){message("Wait for the current request to finish, then choose this area again.");return;}areaLat=la;areaLon=lo;areaLabel=label;curatedMode=false;places.clear();render();heading.setText(areaLabel);map.center(la,lo);data.prefs.edit().putString("lastLat",""+la).putString("lastLon",""+lo).putString("lastLabel",label).apply();restoreSaved();work(()->{JSONObject result=data.nearby(la,lo);handler.post(()->{current=result;parsePlaces(result);});});}
  /**
   * The cache key uses coordinates rounded to two decimals, so nearby centers share one entry; for
   * example 27.5349, -82.7 gives key "near:27.53,-82.7". If nothing is cached, the list stays
   * empty.
   */
  void restoreSaved(){try{double roundedLat=Math.rint(areaLat*100)/100,roundedLon=Math.rint(areaLon*100)/100;byte[] cached=data.cached("near:"+roundedLat+","+roundedLon);if(cached!=null){current=new JSONObject(new String(cached,StandardCharsets.UTF_8));parsePlaces(current);}}catch(Exception e){message("Saved area could not be read. Search the area again when connected.");}}
  /**
   * Skips elements that have no tags or no valid coordinates, and uses the center object when one
   * exists. The category is the first of amenity, shop, tourism, leisure, office or craft, else
   * "Place", with underscores turned into spaces ("fast_food" becomes "fast food"). Places are
   * sorted by distance from the area center, not from the GPS fix.
   */
  void parsePlaces(JSONObject result){curatedMode=false;places.clear();JSONArray e=result.optJSONArray("elements");if(e==null)return;for(int i=0;i<e.length();i++){JSONObject el=e.optJSONObject(i),tags=el.optJSONObject("tags"),center=el.optJSONObject("center");if(tags==null)continue;if(center==null)center=el;double plat=center.optDouble("lat",Double.NaN),plon=center.optDouble("lon",Double.NaN);if(!finite(plat)||!finite(plon)||Math.abs(plat)>90||Math.abs(plon)>180)continue;Place p=new Place();p.name=tags.optString("name");p.id=el.optString("type")+"/"+el.optLong("id");p.lat=plat;p.lon=plon;p.hasLocation=true;p.category=tags.optString("amenity",tags.optString("shop",tags.optString("tourism",tags.optString("leisure",tags.optString("office",tags.optString("craft","Place")))))).replace('_',' ');p.address=(tags.optString("addr:housenumber")+" "+tags.optString("addr:street")+" "+tags.optString("addr:city")).trim();p.source="https://www.openstreetmap.org/"+p.id;p.date=new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date(result.optLong("alneraSavedAt",System.currentTimeMillis())));places.add(p);}Collections.sort(places,(a,b)->Double.compare(distance(areaLat,areaLon,a.lat,a.lon),distance(areaLat,areaLon,b.lat,b.lon)));shown=50;heading.setText(areaLabel);message(places.size()+" named places · cached "+new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date(result.optLong("alneraSavedAt",0)))+" · 2 km around the area cell. "+(places.size()>=2000?"Dense area: results capped at 2,000. ":"")+"No hours or ratings verified.");render();map.invalidate();}
  /**
   * NaN and both infinities count as non-finite; every coordinate check in this class relies on
   * this.
   */
  static boolean finite(double v){return !Double.isNaN(v)&&!Double.isInfinite(v);}
  /**
   * Returns only the distance in metres; distanceBetween fills just the first slot of a
   * one-element array.
   */
  static double distance(double la,double lo,double la2,double lo2){float[] result=new float[1];Location.distanceBetween(la,lo,la2,lo2,result);return result[0];}
  /**
   * Curated entries have no coordinates (hasLocation stays false) and are marked historical.
   * Because of this, direction() reports them as unconfirmed, openMaps searches by text, and the
   * map panel is hidden.
   */
  void showCurated(){if(busy){message("Wait for the area request to finish, then open Island Comber picks.");return;}curatedMode=true;places.clear();for(int i=0;i<curated.length();i++){JSONObject o=curated.optJSONObject(i);Place p=new Place();p.id=o.optString("id");p.name=o.optString("name");p.category=o.optString("category");p.address=o.optString("address");p.area=o.optString("area");p.source=o.optString("source");p.date=o.optString("date");p.historical=true;places.add(p);}heading.setText("Island Comber picks");message("Bundled historical AMI / Longboat Key and Gulf Coast directory. Confirm current details in your maps app. Photo placeholders; no current endorsements or verified ownership.");shown=50;mapBox.setVisibility(View.GONE);render();}
  /**
   * Rebuilds the list on every call. The number on a card is its position in the whole sorted
   * list, not among matches, so if the filter hides the first three places the first card reads
   * "4.". Only the first `shown` matches get cards, but every match is counted. Live places get a
   * direction line tagged with the Place, which onSensorChanged uses to find and refresh it.
   */
  void render(){if(list==null)return;list.removeAllViews();String q=filter.getText().toString().trim().toLowerCase(Locale.ROOT);int count=0,matches=0,shownNow=0;for(Place p:places){count++;String hay=(p.name+" "+p.category+" "+p.address+" "+p.area).toLowerCase(Locale.ROOT);if(!hay.contains(q))continue;matches++;if(shownNow++>=shown)continue;LinearLayout card=column();card.setPadding(dp(10),dp(8),dp(10),dp(12));card.setBackgroundColor(Color.WHITE);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);cp.setMargins(0,dp(6),0,dp(6));list.addView(card,cp);text(card,count+". "+p.name,20);text(card,p.category+(p.historical?" · "+p.area:""),14);if(p.historical)text(card,"▧ Photo placeholder · Historical source: "+p.date+"\n"+p.address,13);else{TextView d=text(card,direction(p),14);d.setTag(p);}button(card,"Details & direction",()->details(p));button(card,"Open in my maps",()->openMaps(p,false));button(card,"Search in my maps",()->openMaps(p,true));businessLinks(card,p);}text(list,matches+" matching places",13);if(matches>shown)button(list,"Show 50 more",()->{shown+=50;render();});if(matches==0)text(list,"No matching places saved here. Try another category or Search in my maps.",16);}

  /**
   * Adds the same two business links to a list card or to the details dialog.
   */
  void businessLinks(LinearLayout card,Place p){button(card,"Own this business? Claim your listing",()->business(p,"claim"));button(card,"Get featured",()->business(p,"featured"));}
  /**
   * Builds the configured business URL with a source, the intent kind and, when a place is given,
   * its name and id; with a null place (from the menu) only the first two parameters are added.
   */
  void business(Place p,String kind){Uri.Builder u=Uri.parse(data.businessUrl()).buildUpon().appendQueryParameter("from","alnera-android").appendQueryParameter("intent",kind);if(p!=null)u.appendQueryParameter("businessName",p.name).appendQueryParameter("listing",p.id);browser(u.build().toString());}
  /**
   * Opens only links whose scheme is exactly "https"; anything else stops with a status message.
   * If no browser is installed, the link is shown as text instead.
   */
  void browser(String u){try{Uri uri=Uri.parse(u);if(!"https".equals(uri.getScheme())){message("A secure browser link is required.");return;}Intent i=new Intent(Intent.ACTION_VIEW,uri);i.addCategory(Intent.CATEGORY_BROWSABLE);startActivity(i);}catch(ActivityNotFoundException e){message("No browser installed. Link: "+u);}}
  /**
   * Skips the explanation dialog when coarse location is already granted; otherwise it asks for
   * fine and coarse together under request code 11.
   */
  void nearMe(){if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){locate();return;}new android.app.AlertDialog.Builder(this).setMessage("Location finds places near you; only an area center goes directly to public OSM services.").setPositiveButton("Continue",(d,x)->requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},11)).setNegativeButton("Use manual search",null).show();}
  /**
   * Only request code 11 is handled, and the check looks at coarse permission again, so granting
   * only approximate location is enough to start locate().
   */
  public void onRequestPermissionsResult(int code,String[] perms,int[] results){super.onRequestPermissionsResult(code,perms,results);if(code==11){if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)locate();else message("Location declined. Town search, coordinates and Island Comber picks still work.");}}
  // Fixes older than five minutes are ignored; the listener gives up after 45 seconds.
  void locate(){if(busy){message("Wait for the current area request, then tap Near me.");return;}stopLocation();message("Waiting for a GPS/location fix… You can always search manually.");listener=new LocationListener(){public void onLocationChanged(Location l){if(System.currentTimeMillis()-l.getTime()>300000)return;gps=l;stopLocation();selectArea(l.getLatitude(),l.getLongitude(),"Near me");}public void onStatusChanged(String s,int i,Bundle b){}public void onProviderEnabled(String s){}public void onProviderDisabled(String s){}};int requested=0;try{for(String provider:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER}){if(locations.isProviderEnabled(provider)){locations.requestLocationUpdates(provider,1000,10,listener);requested++;}}}catch(SecurityException|IllegalArgumentException e){message("Location unavailable: "+e.getMessage()+". Use manual area search.");}if(requested==0)message("Location is switched off. Enable it in Android Settings or use manual area search.");final LocationListener waiting=listener;handler.postDelayed(()->{if(listener==waiting){stopLocation();message("No fresh location fix yet. Try Near me outside or enter an area manually.");}},45000);}
  /**
   * Safe to call repeatedly: it does nothing without an active listener, ignores errors while
   * removing updates, and clears the field so the 45-second timeout in locate() sees it as done.
   */
  void stopLocation(){if(listener!=null){try{locations.removeUpdates(listener);}catch(Exception ignored){}listener=null;}}
  /**
   * A second tap turns the compass off and re-renders to drop turn hints. Turning it on goes
   * through a confirmation dialog, and compass is set from registerListener's result, so it stays
   * false if registration fails.
   */
  void enableCompass(){if(compass){compass=false;sensors.unregisterListener(this);azimuth=Float.NaN;message("Compass off. Bearings remain available from the area center or GPS fix.");render();return;}new android.app.AlertDialog.Builder(this).setMessage("Compass estimates which way to turn. Hold the phone flat; metal and magnets can affect accuracy.").setPositiveButton("Enable compass",(d,x)->{Sensor sensor=sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);if(sensor==null)message("No compass sensor available. Cardinal bearings still work.");else{compass=sensors.registerListener(this,sensor,SensorManager.SENSOR_DELAY_UI);message("Compass enabled. Use Near me for directions relative to your GPS fix.");}}).setNegativeButton("Cancel",null).show();}
  /**
   * Handles at most one event per 700 ms. The azimuth is converted to degrees, corrected by
   * magnetic declination when a GPS fix exists, and normalized; for example −30° with −5°
   * declination gives (−35 + 360) % 360 = 325. Then every tagged direction line in the list and
   * the open details dialog are rewritten in place.
   */
  public void onSensorChanged(SensorEvent e){if(System.currentTimeMillis()-lastCompass<700)return;lastCompass=System.currentTimeMillis();float[] r=new float[9],o=new float[3];SensorManager.getRotationMatrixFromVector(r,e.values);SensorManager.getOrientation(r,o);float declination=gps==null?0:new GeomagneticField((float)gps.getLatitude(),(float)gps.getLongitude(),(float)gps.getAltitude(),System.currentTimeMillis()).getDeclination();azimuth=((float)Math.toDegrees(o[0])+declination+360)%360;for(int i=0;i<list.getChildCount();i++)if(list.getChildAt(i) instanceof LinearLayout){LinearLayout card=(LinearLayout)list.getChildAt(i);for(int j=0;j<card.getChildCount();j++)if(card.getChildAt(j) instanceof TextView&&card.getChildAt(j).getTag() instanceof Place)((TextView)card.getChildAt(j)).setText(direction((Place)card.getChildAt(j).getTag()));}if(detailDirection!=null&&detailPlace!=null)detailDirection.setText(direction(detailPlace));}
  /**
   * Only the unreliable status triggers the calibration hint; other accuracy changes are ignored.
   */
  public void onAccuracyChanged(Sensor s,int a){if(a==SensorManager.SENSOR_STATUS_UNRELIABLE)message("Compass accuracy is low. Move away from metal and calibrate your phone.");}

  /**
   * For a located place with name == false, it opens a geo URI at the exact coordinates, labelled
   * with the encoded name. Otherwise it runs a text search; for historical entries the address and
   * area are added to the query.
   */
  void openMaps(Place p,boolean name){String q=p.name+(p.historical?" "+p.address+" "+p.area:"");if(!name&&p.hasLocation){launchGeo("geo:"+p.lat+","+p.lon+"?q="+p.lat+","+p.lon+"("+Uri.encode(p.name)+")",p.name);return;}launchGeo("geo:0,0?q="+Uri.encode(q),q);}
  /**
   * Blank queries are rejected before any intent is sent; the "0,0" geo prefix makes the maps app
   * treat the request as a query rather than a position.
   */
  void mapsSearch(String q){if(q.trim().isEmpty()){message("Type something to find in your maps app.");return;}launchGeo("geo:0,0?q="+Uri.encode(q),q);}
  /**
   * If no app handles geo URIs, it offers an OpenStreetMap search for the label in the browser.
   */
  void launchGeo(String geo,String label){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(geo)));}catch(ActivityNotFoundException e){new android.app.AlertDialog.Builder(this).setTitle("No maps app installed").setMessage("Open a free OpenStreetMap search in your browser?").setPositiveButton("Open browser",(d,y)->browser("https://www.openstreetmap.org/search?query="+Uri.encode(label))).setNegativeButton("Cancel",null).show();}}
  /**
   * Stores the shown place and its direction view so compass updates can refresh the dialog; both
   * are cleared on dismiss so later sensor events stop writing to a closed view. A source button
   * appears only for https sources.
   */
  void details(Place p){detailPlace=p;LinearLayout b=column();b.setPadding(dp(16),dp(8),dp(16),dp(8));text(b,p.name,23);text(b,p.category+"\n"+(p.address==null?"":p.address),16);detailDirection=text(b,direction(p),16);text(b,p.historical?"Island Comber picks · historical source "+p.date+". Details may have changed.\n▧ Photo placeholder — rights-cleared photo unavailable.":"OpenStreetMap volunteers · cached "+p.date+". Location is a map point or building center; confirm the entrance in your maps app.",14);button(b,"Open in my maps",()->openMaps(p,false));button(b,"Search in my maps",()->openMaps(p,true));button(b,"View on Alnera map",()->{if(p.hasLocation){mapBox.setVisibility(View.VISIBLE);map.center(p.lat,p.lon);}else message("Historical location is unconfirmed. Use Search in my maps.");});if(p.source.startsWith("https://"))button(b,"View dated source",()->browser(p.source));businessLinks(b,p);text(b,"© OpenStreetMap contributors · ODbL",12);ScrollView scroll=new ScrollView(this);scroll.addView(b);new android.app.AlertDialog.Builder(this).setView(scroll).setPositiveButton("Close",null).setOnDismissListener(d->{detailDirection=null;detailPlace=null;}).show();}

  // Bearing from the GPS fix (or area center); with the compass on, also the signed turn angle in [-180, 180).
  String direction(Place p){if(!p.hasLocation)return"Historical entry · exact location unconfirmed";double la=gps==null?areaLat:gps.getLatitude(),lo=gps==null?areaLon:gps.getLongitude();float[] r=new float[3];Location.distanceBetween(la,lo,p.lat,p.lon,r);float bearing=(r[1]+360)%360;String[] names={"N","NE","E","SE","S","SW","W","NW"};String base=String.format(Locale.getDefault(),"%.1f km %s · %.0f° from %s",r[0]/1000,names[Math.round(bearing/45)%8],bearing,gps==null?"area center":"GPS fix");if(compass&&gps!=null&&!Float.isNaN(azimuth)){float turn=(bearing-azimuth+540)%360-180;base+=String.format(Locale.getDefault(),"\n%s %.0f° · compass estimate",Math.abs(turn)<12?"Ahead":turn>0?"Turn right":"Turn left",Math.abs(turn));}return base;}
  /**
   * The click handler dispatches by index, so the order of items must match the if-chain. The
   * offline toggle reads the preference again after writing it to report the new state and reloads
   * a visible map.
   */
  void menu(){String[] items={"Own this business? Claim your listing","Get featured","Offline mode: "+(data.offline()?"on":"off"),"Data sources & settings","Privacy & source terms","Clear saved map/place data"};new android.app.AlertDialog.Builder(this).setTitle("Alnera").setItems(items,(d,i)->{if(i==0)business(null,"claim");else if(i==1)business(null,"featured");else if(i==2){data.prefs.edit().putBoolean("offline",!data.offline()).apply();message("Offline mode "+(data.offline()?"on — saved areas only":"off — user searches can fetch public OSM data"));if(mapBox.getVisibility()==View.VISIBLE)map.reload();}else if(i==3)settings();else if(i==4)terms();else if(i==5)clearSaved();}).show();}
  /**
   * Endpoints are split on any whitespace and each must pass https(); 1 to 3 are allowed. The tile
   * template must contain {z}, {x} and {y}, and is checked as a URL after substituting 14/0/0.
   * Nothing is written unless all checks pass; a save clears cached tiles and reloads the map.
   */
  void settings(){LinearLayout form=column();form.setPadding(dp(16),0,dp(16),0);text(form,"Change data sources if a public service moves. HTTPS only. No key is required by the bundled sources.",15);text(form,"Business claim / feature URL",14);EditText business=new EditText(this);business.setText(data.businessUrl());form.addView(business);text(form,"Overpass endpoints, one HTTPS URL per line",14);EditText overpass=new EditText(this);try{JSONArray a=new JSONArray(data.prefs.getString("overpass",data.config.optJSONArray("overpass").toString()));StringBuilder b=new StringBuilder();for(int i=0;i<a.length();i++){if(i>0)b.append("\n");b.append(a.optString(i));}overpass.setText(b.toString());}catch(Exception ignored){}form.addView(overpass);text(form,"Vector tile template ({z}/{x}/{y})",14);EditText tiles=new EditText(this);tiles.setText(data.setting("vectorTiles"));form.addView(tiles);text(form,"Business links currently open a claim request in your browser. Shared featured purchases are not activated by this app. Updates to bundled listings arrive with app updates.",14);ScrollView scroll=new ScrollView(this);scroll.addView(form);new android.app.AlertDialog.Builder(this).setTitle("Data sources").setView(scroll).setPositiveButton("Save",(d,i)->{try{JSONArray endpoints=new JSONArray();for(String e:overpass.getText().toString().split("\\s+")){https(e);endpoints.put(e);}String b=business.getText().toString().trim(),t=tiles.getText().toString().trim();https(b);https(t.replace("{z}","14").replace("{x}","0").replace("{y}","0"));if(endpoints.length()<1||endpoints.length()>3||!t.contains("{z}")||!t.contains("{x}")||!t.contains("{y}"))throw new Exception("Use 1–3 endpoints and all three tile placeholders");data.prefs.edit().putString("businessUrl",b).putString("overpass",endpoints.toString()).putString("vectorTiles",t).apply();message("Data source settings saved.");map.tiles.clear();map.reload();}catch(Exception e){message("Settings not saved: "+e.getMessage());}}).setNegativeButton("Cancel",null).show();}
  /**
   * Rejects any scheme other than exactly "https", a missing host, or user info in the authority.
   */
  void https(String value)throws Exception{Uri u=Uri.parse(value);if(!"https".equals(u.getScheme())||u.getHost()==null||u.getUserInfo()!=null)throw new Exception("Use a valid HTTPS URL without credentials");}
  /**
   * Shows a static privacy statement with links; every link goes through browser(), so only https
   * targets open.
   */
  void terms(){LinearLayout b=column();b.setPadding(dp(16),0,dp(16),0);text(b,"No account, analytics, ads SDK, paid API, or background location. Searches and viewed tiles go directly from this phone to public OSM services, which receive your IP address and requested area. Cache stays in private phone storage. Browser business links and your maps app have their own terms. Location is optional. No camera permission or camera feature in this release. Public data has no availability guarantee. Cached data may be old; never use this as emergency navigation.",16);button(b,"OpenStreetMap copyright / ODbL",()->browser("https://www.openstreetmap.org/copyright"));button(b,"Vector tile usage policy",()->browser("https://operations.osmfoundation.org/policies/vector/"));button(b,"Private.coffee terms & privacy",()->browser("https://overpass.private.coffee/"));button(b,"Other public Overpass instances",()->browser("https://wiki.openstreetmap.org/wiki/Overpass_API"));button(b,"Report or fix a map issue",()->browser("https://www.openstreetmap.org/fixthemap"));text(b,"© OpenStreetMap contributors",12);ScrollView s=new ScrollView(this);s.addView(b);new android.app.AlertDialog.Builder(this).setTitle("Privacy & data").setView(s).setPositiveButton("Close",null).show();}
  /**
   * Checks busy only when the user confirms. The cache files are deleted on the worker thread
   * while holding the LocalData object's lock, and then the tile cache, place list and map are
   * cleared on the main thread.
   */
  void clearSaved(){new android.app.AlertDialog.Builder(this).setMessage("Remove cached maps and places from this phone? Bundled Island Comber picks remain. Public-service backoff stays in effect.").setPositiveButton("Clear saved data",(d,i)->{if(busy){message("Wait for the current request to finish before clearing saved data.");return;}jobs.execute(()->{synchronized(data){File[]cacheFiles=data.cache.listFiles();if(cacheFiles!=null)for(File f:cacheFiles)f.delete();}handler.post(()->{map.tiles.clear();places.clear();render();message("Saved places and viewed tiles cleared.");map.invalidate();});});}).setNegativeButton("Cancel",null).show();}
  /**
   * Stops location updates and the sensor, but keeps the compass flag, so onResume can register
   * the sensor again.
   */
  @Override protected void onPause(){super.onPause();stopLocation();if(sensors!=null)sensors.unregisterListener(this);}
  /**
   * Registers the sensor again only if the compass was on; a location request cancelled in onPause
   * is not restarted.
   */
  @Override protected void onResume(){super.onResume();if(compass&&sensors!=null){Sensor s=sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);if(s!=null)sensors.registerListener(this,s,SensorManager.SENSOR_DELAY_UI);}}
  /**
   * Stops both the activity's job thread and the map's loader, discarding queued work.
   */
  @Override protected void onDestroy(){super.onDestroy();stopLocation();jobs.shutdownNow();if(map!=null)map.loader.shutdownNow();}
  /**
   * Holds one list entry: live OSM places have coordinates and hasLocation set, while curated
   * entries are historical and have only text fields.
   */
  static class Place{String id,name,category,address,area,source,date;double lat,lon;boolean hasLocation,historical;}
}
