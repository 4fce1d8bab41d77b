/*
 * Stand-in for the public OpenStreetMap services that LocalData calls and that can't be reached here:
 * one HTTPS server on localhost (port chosen at start) replacing an Overpass API interpreter
 * (POST /api/interpreter, form field "data") and a Mapbox Vector Tile service
 * (GET /tiles/{z}/{x}/{y}.mvt). Both answer from one OSM JSON data file, stubs/osm.json or the file
 * that the system property stub.data names. Overpass queries are limited per client and minute
 * (system property stub.perMinute, default 60) with 429 and Retry-After; tiles carry
 * Cache-Control max-age (stub.maxAge, default 86400 seconds). The TLS key is the
 * build's target/stub.p12 (system property stub.keystore), which the tests' JVM trusts.
 */
package app.alnera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.github.sebasbaumh.mapbox.vectortile.adapt.jts.JtsAdapter;
import io.github.sebasbaumh.mapbox.vectortile.adapt.jts.MvtEncoder;
import io.github.sebasbaumh.mapbox.vectortile.adapt.jts.model.JtsLayer;
import io.github.sebasbaumh.mapbox.vectortile.adapt.jts.model.JtsMvt;
import io.github.sebasbaumh.mapbox.vectortile.build.MvtLayerParams;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

public final class OsmStub {
  static final String STR="\"(?:[^\"\\\\]|\\\\.)*\"", FILTER="\\[("+STR+")(?:([=~])("+STR+"))?\\]", CLAUSE="nwr((?:"+FILTER+")+)(?:\\(around:([-\\d.]+),([-\\d.]+),([-\\d.]+)\\))?;";
  /**
   * The real Overpass API parses its whole query language, while this stub answers only the shape
   * this pattern matches and refuses the rest with 400. The qt flag is captured but unused, so
   * elements come back in data-file order rather than quadtile order.
   */
  static final Pattern QUERY=Pattern.compile("(?:\\[\\w+:\\w+\\])+;\\(?((?:"+CLAUSE+")+)\\)?;?out( center)?( qt)?(?: (\\d+))?;"), ONE_CLAUSE=Pattern.compile(CLAUSE), ONE_FILTER=Pattern.compile(FILTER), TILE=Pattern.compile("/tiles/(\\d+)/(\\d+)/(\\d+)\\.mvt");
  public final HttpsServer server; final JSONArray elements; final Map<String,ArrayDeque<Long>> recent=new HashMap<>(); final GeometryFactory geometry=new GeometryFactory();

  public OsmStub() throws Exception {
    elements=new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data","stubs/osm.json"))),StandardCharsets.UTF_8)).getJSONArray("elements");
    KeyStore keys=KeyStore.getInstance("PKCS12"); char[] password="changeit".toCharArray();
    try(FileInputStream in=new FileInputStream(System.getProperty("stub.keystore","target/stub.p12"))){keys.load(in,password);}
    KeyManagerFactory kmf=KeyManagerFactory.getInstance("SunX509"); kmf.init(keys,password);
    SSLContext tls=SSLContext.getInstance("TLS","SunJSSE"); tls.init(kmf.getKeyManagers(),null,null);
    // Under Robolectric, Conscrypt is the first security provider, and the JDK's TLS classes fail
    // to set up with it; they set up once without it.
    Provider first=Security.getProviders()[0]; Security.removeProvider(first.getName()); try{tls.createSSLEngine();}finally{Security.insertProviderAt(first,1);}
    server=HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0); server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/interpreter",this::overpass); server.createContext("/tiles/",this::tile); server.start();
  }
  public String base(){return "https://localhost:"+server.getAddress().getPort();}
  public void stop(){server.stop(0);}

  public static void reply(HttpExchange x,int status,String type,byte[] body)throws java.io.IOException{x.getResponseHeaders().set("Content-Type",type);x.sendResponseHeaders(status,body.length);try(OutputStream out=x.getResponseBody()){out.write(body);}}

  /** Answers the two query shapes that LocalData sends: places around a point, and places by name. */
  void overpass(HttpExchange x)throws java.io.IOException{
    try{
      String body=new String(x.getRequestBody().readAllBytes(),StandardCharsets.UTF_8);
      if(!"POST".equals(x.getRequestMethod())||!body.startsWith("data=")){reply(x,400,"text/plain",bytes("Expected a POST with form field data"));return;}
      long now=System.currentTimeMillis(); int limit=Integer.getInteger("stub.perMinute",60);
      synchronized(recent){ArrayDeque<Long> times=recent.computeIfAbsent(x.getRemoteAddress().getAddress().getHostAddress(),k->new ArrayDeque<>());while(!times.isEmpty()&&now-times.peekFirst()>=60000)times.pollFirst();
        if(times.size()>=limit){x.getResponseHeaders().set("Retry-After",""+(times.isEmpty()?60:(60000-(now-times.peekFirst())+999)/1000));reply(x,429,"text/plain",bytes("Rate limit exceeded"));return;}times.addLast(now);}
      Matcher q=QUERY.matcher(URLDecoder.decode(body.substring(5),"UTF-8").trim());
      if(!q.matches()){reply(x,400,"text/plain",bytes("Error: line 1: parse error: query not understood"));return;}
      boolean center=q.group(q.groupCount()-2)!=null; int max=q.group(q.groupCount())==null?Integer.MAX_VALUE:Integer.parseInt(q.group(q.groupCount()));
      Matcher clauses=ONE_CLAUSE.matcher(q.group(1));
      List<MatchResult> found=new ArrayList<>(); while(clauses.find())found.add(clauses.toMatchResult());
      LinkedHashMap<String,JSONObject> out=new LinkedHashMap<>();
      for(int i=0;i<elements.length()&&out.size()<max;i++){JSONObject e=elements.getJSONObject(i);for(MatchResult c:found){if(matches(e,c)){out.put(e.getString("type")+e.getLong("id"),shown(e,center));break;}}}
      reply(x,200,"application/json",new JSONObject().put("elements",new JSONArray(out.values())).toString().getBytes(StandardCharsets.UTF_8));
    }catch(Exception e){reply(x,500,"text/plain",bytes("Error: "+e));}
  }
  static byte[] bytes(String s){return s.getBytes(StandardCharsets.UTF_8);}
  static String literal(String s)throws Exception{return new JSONArray("["+s+"]").getString(0);}

  /** Tag filters ["k"], ["k"="v"], ["k"~"regex"] and the around filter by great-circle distance. */
  static boolean matches(JSONObject e,MatchResult clause)throws Exception{
    JSONObject tags=e.optJSONObject("tags"); if(tags==null)return false;
    Matcher f=ONE_FILTER.matcher(clause.group(1));
    while(f.find()){String k=literal(f.group(1));if(!tags.has(k))return false;if(f.group(2)==null)continue;String v=literal(f.group(3)),t=tags.getString(k);if(f.group(2).equals("=")?!t.equals(v):!Pattern.compile(v).matcher(t).find())return false;}
    if(clause.group(clause.groupCount()-2)==null)return true;
    // The real around filter keeps a way when any part of its geometry lies within the radius;
    // here a way is tested only at the middle of its bounding box.
    double[] p=point(e); double r=Double.parseDouble(clause.group(clause.groupCount()-2)),la=Math.toRadians(Double.parseDouble(clause.group(clause.groupCount()-1))),lo=Math.toRadians(Double.parseDouble(clause.group(clause.groupCount())));
    double a=Math.pow(Math.sin((Math.toRadians(p[0])-la)/2),2)+Math.cos(la)*Math.cos(Math.toRadians(p[0]))*Math.pow(Math.sin((Math.toRadians(p[1])-lo)/2),2);
    return 2*6371008.8*Math.asin(Math.sqrt(a))<=r;
  }
  /** A node's position, or the middle of a way's bounding box, as Overpass gives for "out center". */
  static double[] point(JSONObject e)throws Exception{
    if(!e.has("geometry"))return new double[]{e.getDouble("lat"),e.getDouble("lon")};
    JSONArray g=e.getJSONArray("geometry"); double s=90,n=-90,w=180,east=-180;
    for(int i=0;i<g.length();i++){JSONObject c=g.getJSONObject(i);s=Math.min(s,c.getDouble("lat"));n=Math.max(n,c.getDouble("lat"));w=Math.min(w,c.getDouble("lon"));east=Math.max(east,c.getDouble("lon"));}
    return new double[]{(s+n)/2,(w+east)/2};
  }
  static JSONObject shown(JSONObject e,boolean center)throws Exception{
    JSONObject o=new JSONObject().put("type",e.getString("type")).put("id",e.getLong("id"));
    // Without center, a way here gets neither its node list nor its geometry, unlike Overpass,
    // whose plain out gives a way its node ids.
    if(e.has("geometry")){if(center){double[] p=point(e);o.put("center",new JSONObject().put("lat",p[0]).put("lon",p[1]));}}else o.put("lat",e.getDouble("lat")).put("lon",e.getDouble("lon"));
    return o.put("tags",e.getJSONObject("tags"));
  }

  /** Encodes the ways of the data file that reach tile z/x/y into the layers that the app draws. */
  void tile(HttpExchange x)throws java.io.IOException{
    try{
      Matcher m=TILE.matcher(x.getRequestURI().getPath()); if(!m.matches()){reply(x,404,"text/plain",bytes("No such tile"));return;}
      int z=Integer.parseInt(m.group(1)),tx=Integer.parseInt(m.group(2)),ty=Integer.parseInt(m.group(3));
      if(z>14||tx>=1<<z||ty>=1<<z){reply(x,404,"text/plain",bytes("No such tile"));return;}
      Envelope cell=new Envelope(tx,tx+1,-ty-1,-ty); Map<String,List<Geometry>> layers=new LinkedHashMap<>();
      for(int i=0;i<elements.length();i++){JSONObject e=elements.getJSONObject(i),tags=e.optJSONObject("tags");JSONArray g=e.optJSONArray("geometry");if(g==null||tags==null)continue;
        String layer=tags.has("building")?"buildings":tags.has("highway")?"streets":"water".equals(tags.optString("natural"))?"water_polygons":tags.has("landuse")||"island".equals(tags.optString("place"))?"land":null;if(layer==null)continue;
        Coordinate[] c=new Coordinate[g.length()];for(int k=0;k<c.length;k++){JSONObject p=g.getJSONObject(k);double lat=Math.toRadians(p.getDouble("lat"));c[k]=new Coordinate((p.getDouble("lon")+180)/360*(1<<z),-(1-Math.log(Math.tan(lat)+1/Math.cos(lat))/Math.PI)/2*(1<<z));}
        Geometry shape=c.length>3&&c[0].equals2D(c[c.length-1])?geometry.createPolygon(c):geometry.createLineString(c);
        Geometry clipped=JtsAdapter.createTileGeom(shape,cell,geometry,MvtLayerParams.DEFAULT,t->true);if(!clipped.isEmpty())layers.computeIfAbsent(layer,k->new ArrayList<>()).add(clipped);}
      List<JtsLayer> mvt=new ArrayList<>(); for(Map.Entry<String,List<Geometry>> l:layers.entrySet())mvt.add(new JtsLayer(l.getKey(),l.getValue(),MvtLayerParams.DEFAULT.getExtent()));
      x.getResponseHeaders().set("Cache-Control","max-age="+Integer.getInteger("stub.maxAge",86400)); reply(x,200,"application/vnd.mapbox-vector-tile",MvtEncoder.encode(new JtsMvt(mvt)));
    }catch(Exception e){reply(x,500,"text/plain",bytes("Error: "+e));}
  }
}
