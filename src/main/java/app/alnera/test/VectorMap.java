/*
 * Draws a pannable north-up map from vector tiles fetched through LocalData, with numbered place
 * markers and a GPS dot on top. Changing the center or zoom calls reload, which queues the visible
 * tiles on one background thread. Each result is posted back to the UI thread into a small cache.
 * onDraw places each cached tile of the current zoom relative to the center. decode, layer and PB
 * turn the tile's protobuf bytes into Paths. Touch handling drags the center and uses screen() to
 * hit-test place markers.
 */
package app.alnera.test;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** North-up vector-tile map view with a small in-memory tile cache. */
final class VectorMap extends View {
  final MainActivity owner; final LocalData data; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
  /**
   * tiles and requested are only changed on the UI thread, inside post callbacks or view methods.
   * The cache drops its oldest insertion once it holds more than 32 entries before a put, so it
   * never exceeds 33.
   */
  final ExecutorService loader=Executors.newSingleThreadExecutor(); final LinkedHashMap<String,List<Feature>> tiles=new LinkedHashMap<>();
  final Set<String> requested=new HashSet<>(); final float density;
  /**
   * generation is volatile because loader tasks read it on the background thread to drop work
   * queued for an older view.
   */
  double lat=27.50,lon=-82.70; int zoom=14; volatile int generation; float downX,downY; double startX,startY; String message="North up • drag to explore • tap a dot for its place";
  VectorMap(MainActivity owner,LocalData data){super(owner);this.owner=owner;this.data=data;density=getResources().getDisplayMetrics().density;setContentDescription("OpenStreetMap north-up map. Drag to pan, use zoom buttons, or choose places in the list.");}
  void center(double latitude,double longitude){lat=latitude;lon=longitude;reload();}
  /**
   * Zoom is clamped to 3..14, so zooming in at 14 only triggers a reload.
   */
  void zoom(int sign){zoom=Math.max(3,Math.min(14,zoom+sign));reload();}
  /**
   * generation is bumped before queuing so stale queued tasks exit early. Clearing requested lets
   * tiles that were queued but never cached be asked for again.
   */
  void reload(){generation++;requested.clear();loadVisible();invalidate();}
  @Override protected void onSizeChanged(int w,int h,int oldW,int oldH){super.onSizeChanged(w,h,oldW,oldH);reload();}
  /**
   * Skipped until the view has a size and is shown; onSizeChanged calls reload to retry. cx and cy
   * are the center's fractional tile coordinates, and a tile is 256 dp on screen.
   */
  void loadVisible(){if(getWidth()==0||!isShown())return;final int g=generation,z=zoom,count=1<<z;double cx=tx(lon,z),cy=ty(lat,z);double size=256*density;
    // Example: width 1080 px at density 3 gives size 768 and a half-width of about 0.70 tiles.
    // With cx=4400.3 that gives left 4399 and right 4401.
    int left=(int)Math.floor(cx-getWidth()/2/size),right=(int)Math.floor(cx+getWidth()/2/size),top=(int)Math.floor(cy-getHeight()/2/size),bottom=(int)Math.floor(cy+getHeight()/2/size);
    // Columns wrap around the world, so x=-1 at count 16 becomes 15. Rows off the map are skipped.
    // requested.add rejects duplicates. On failure the exception message, possibly null, replaces
    // the banner text.
    for(int y=top;y<=bottom;y++)for(int x=left;x<=right;x++){if(y<0||y>=count)continue;final int xx=((x%count)+count)%count,yy=y;final String key=z+"/"+xx+"/"+yy;if(tiles.containsKey(key)||!requested.add(key))continue;loader.execute(()->{if(g!=generation)return;try{final List<Feature> parsed=decode(data.tile(z,xx,yy));post(()->{if(tiles.size()>32)tiles.remove(tiles.keySet().iterator().next());tiles.put(key,parsed);invalidate();});}catch(Exception e){post(()->{message=e.getMessage();invalidate();});}});}
  }
  /**
   * dx is folded into half the world width so tiles across the antimeridian draw beside the
   * center. Geometry is scaled by tile/extent, so the stroke width is divided by that scale.
   * Example: extent 4096, tile 768 and width 2 at density 3 give 32 units, which is 6 px on
   * screen.
   */
  @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.drawColor(Color.rgb(240,237,225));float tile=256*density;double cx=tx(lon,zoom),cy=ty(lat,zoom),count=1<<zoom;for(Map.Entry<String,List<Feature>> entry:tiles.entrySet()){String[] p=entry.getKey().split("/");if(Integer.parseInt(p[0])!=zoom)continue;int x=Integer.parseInt(p[1]),y=Integer.parseInt(p[2]);double dx=x-cx;if(dx>count/2)dx-=count;if(dx<-count/2)dx+=count;float ox=getWidth()/2f+(float)(dx*tile),oy=getHeight()/2f+(float)((y-cy)*tile);if(ox>getWidth()||oy>getHeight()||ox+tile<0||oy+tile<0)continue;canvas.save();canvas.clipRect(ox,oy,ox+tile,oy+tile);canvas.translate(ox,oy);for(Feature f:entry.getValue()){paint.setColor(f.color);paint.setStyle(f.polygon?Paint.Style.FILL:Paint.Style.STROKE);paint.setStrokeWidth(f.width*density);canvas.save();canvas.scale(tile/f.extent,tile/f.extent);if(!f.polygon)paint.setStrokeWidth(f.width*density*f.extent/tile);canvas.drawPath(f.path,paint);canvas.restore();}canvas.restore();}
    // number counts every place, including those without a location, so a marker's label keeps its
    // position in owner.places. Banner text longer than 62 characters is cut with an ellipsis.
    paint.setStyle(Paint.Style.FILL);int number=0;for(MainActivity.Place place:owner.places){number++;if(!place.hasLocation)continue;float[] p=screen(place.lat,place.lon);if(p[0]<0||p[1]<0||p[0]>getWidth()||p[1]>getHeight())continue;paint.setColor(Color.rgb(16,94,86));canvas.drawCircle(p[0],p[1],10*density,paint);paint.setColor(Color.WHITE);paint.setTextSize(10*density);paint.setTextAlign(Paint.Align.CENTER);canvas.drawText(""+number,p[0],p[1]+3*density,paint);}if(owner.gps!=null){float[] p=screen(owner.gps.getLatitude(),owner.gps.getLongitude());paint.setColor(Color.rgb(27,99,230));canvas.drawCircle(p[0],p[1],6*density,paint);} paint.setTextAlign(Paint.Align.LEFT);paint.setColor(Color.rgb(29,46,49));paint.setTextSize(12*density);canvas.drawText("N ↑   z"+zoom,10*density,20*density,paint);paint.setColor(Color.argb(225,255,255,255));canvas.drawRect(0,getHeight()-45*density,getWidth(),getHeight(),paint);paint.setColor(Color.DKGRAY);paint.setTextSize(11*density);canvas.drawText(message==null?"Map unavailable; use places below":(message.length()>62?message.substring(0,62)+"…":message),8*density,getHeight()-25*density,paint);canvas.drawText("Viewed tiles saved on this phone • no offline downloads",8*density,getHeight()-9*density,paint);}
  /**
   * Longitude wraps the same way as in onDraw; latitude is not wrapped.
   */
  float[] screen(double latitude,double longitude){double cx=tx(lon,zoom),dx=tx(longitude,zoom)-cx,count=1<<zoom;if(dx>count/2)dx-=count;if(dx<-count/2)dx+=count;return new float[]{(float)(getWidth()/2f+dx*256*density),(float)(getHeight()/2f+(ty(latitude,zoom)-ty(lat,zoom))*256*density)};}
  /**
   * A drag moves the center by the finger's pixel delta converted to tile units from the start
   * position, so dragging right lowers lon. Tiles load only on UP or CANCEL via reload. A release
   * within 12 dp counts as a tap and opens the first place within 22 dp.
   */
  @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()==MotionEvent.ACTION_DOWN){getParent().requestDisallowInterceptTouchEvent(true);downX=e.getX();downY=e.getY();startX=tx(lon,zoom);startY=ty(lat,zoom);return true;}if(e.getAction()==MotionEvent.ACTION_MOVE){lon=longitude(startX+(downX-e.getX())/(256*density),zoom);lat=latitude(startY+(downY-e.getY())/(256*density),zoom);invalidate();return true;}if(e.getAction()==MotionEvent.ACTION_UP){if(Math.hypot(e.getX()-downX,e.getY()-downY)<12*density){for(MainActivity.Place p:owner.places){if(!p.hasLocation)continue;float[] s=screen(p.lat,p.lon);if(Math.hypot(e.getX()-s[0],e.getY()-s[1])<22*density){owner.details(p);break;}}performClick();}getParent().requestDisallowInterceptTouchEvent(false);reload();return true;}if(e.getAction()==MotionEvent.ACTION_CANCEL){getParent().requestDisallowInterceptTouchEvent(false);reload();}return true;}
  @Override public boolean performClick(){super.performClick();return true;}
  /**
   * Web Mercator tile coordinates at zoom z, with latitude clamped to ±85.05. Example: lon -82.70
   * at z=14 gives 97.3/360×16384 ≈ 4428.2. longitude wraps its result into [-180,180).
   */
  static double tx(double lon,int z){return(lon+180)/360*(1<<z);} static double ty(double lat,int z){double r=Math.toRadians(Math.max(-85.05,Math.min(85.05,lat)));return(1-Math.log(Math.tan(r)+1/Math.cos(r))/Math.PI)/2*(1<<z);} static double longitude(double x,int z){return(((x/(1<<z))*360-180+180)%360+360)%360-180;} static double latitude(double y,int z){return Math.max(-85.05,Math.min(85.05,Math.toDegrees(Math.atan(Math.sinh(Math.PI*(1-2*y/(1<<z)))))));}

  /**
   * path holds coordinates in tile units 0..extent, width is in dp, and polygon selects fill
   * rather than stroke.
   */
  static final class Feature{Path path;int color;float width;boolean polygon;int extent;}
  /** Parses a vector tile; land and building polygons sort first, then water polygons, then lines. */
  static List<Feature> decode(byte[] tile)throws IOException{PB in=new PB(tile);ArrayList<Feature> features=new ArrayList<>();while(in.pos<in.end){int key=in.varint();if(key==26)layer(in.bytes(),features);else in.skip(key&7);}Collections.sort(features,(a,b)->Integer.compare(a.polygon?(a.color==Color.rgb(167,210,224)?1:0):2,b.polygon?(b.color==Color.rgb(167,210,224)?1:0):2));return features;}
  /**
   * Layer keys are name (10), feature (18) and extent (40); feature keys are type (24) and
   * geometry (34); other fields are skipped by wire type. Only listed layers with extent 1..65536
   * are kept. Only types 2 (line) and 3 (polygon) are drawn. The limits stop input at 15000
   * features per layer and output at about 40000. More than 200000 vertices in a feature throws.
   * Commands are 1 moveTo, 2 lineTo and 7 close, and the cursor carries across commands. Zigzag
   * maps 3 to -2 and 4 to 2. Even-odd fill turns inner rings into holes.
   */
  static void layer(byte[] bytes,List<Feature> out)throws IOException{PB in=new PB(bytes);String name="";int extent=4096;List<byte[]> features=new ArrayList<>();while(in.pos<in.end){int key=in.varint();if(key==10)name=new String(in.bytes(),StandardCharsets.UTF_8);else if(key==18){byte[] b=in.bytes();if(features.size()<15000)features.add(b);}else if(key==40)extent=in.varint();else in.skip(key&7);}boolean water=name.equals("ocean")||name.equals("water_polygons"),land=name.equals("land")||name.equals("sites"),building=name.equals("buildings"),road=name.equals("streets")||name.equals("water_lines")||name.equals("ferries");if(!water&&!land&&!building&&!road)return;if(extent<1||extent>65536)return;for(byte[] f:features){if(out.size()>40000)return;PB fp=new PB(f);int type=0;byte[] geom=null;while(fp.pos<fp.end){int k=fp.varint();if(k==24)type=fp.varint();else if(k==34)geom=fp.bytes();else fp.skip(k&7);}if(geom==null||type!=2&&type!=3)continue;Feature feature=new Feature();feature.path=new Path();feature.path.setFillType(Path.FillType.EVEN_ODD);feature.extent=extent;feature.polygon=type==3;feature.color=water||name.equals("water_lines")?Color.rgb(167,210,224):land?Color.rgb(215,227,200):building?Color.rgb(206,199,186):Color.WHITE;feature.width=road?2f:1f;PB g=new PB(geom);int x=0,y=0,vertices=0;while(g.pos<g.end){int value=g.varint(),id=value&7,count=value>>>3;if(count>200000||(vertices+=count)>200000)throw new IOException("Map geometry too large");if(id==7){feature.path.close();continue;}if(id!=1&&id!=2)throw new IOException("Unknown map geometry");for(int i=0;i<count;i++){int ex=g.varint(),ey=g.varint();/* zigzag-encoded deltas */x+=((ex>>>1)^-(ex&1));y+=((ey>>>1)^-(ey&1));if(id==1)feature.path.moveTo(x,y);else feature.path.lineTo(x,y);}}out.add(feature);}}
  /**
   * varint reads at most five 7-bit groups, low first: 0xAC 0x02 gives 44+(2<<7)=300. bytes checks
   * the length against the remaining input before copying. skip handles wire types 0, 1, 2 and 5
   * and throws on any other. A skip that passes end also throws.
   */
  static final class PB{byte[] b;int pos,end;PB(byte[] b){this.b=b;end=b.length;}int varint()throws IOException{int r=0,s=0;while(pos<end&&s<35){byte c=b[pos++];r|=(c&127)<<s;if((c&128)==0)return r;s+=7;}throw new IOException("Invalid map tile");}byte[] bytes()throws IOException{int n=varint();if(n<0||n>end-pos)throw new IOException("Invalid tile field");byte[] r=Arrays.copyOfRange(b,pos,pos+n);pos+=n;return r;}void skip(int type)throws IOException{if(type==0){do{if(pos>=end)throw new IOException("Invalid varint");}while((b[pos++]&128)!=0);}else if(type==1)pos+=8;else if(type==2){int n=varint();if(n<0)throw new IOException("Invalid length");pos+=n;}else if(type==5)pos+=4;else throw new IOException("Unknown tile field");if(pos>end)throw new IOException("Truncated map tile");}}
}
