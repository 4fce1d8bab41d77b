/*
 * Builds Mapbox Vector Tile bytes by hand from protobuf helpers, then checks VectorMap against
 * them. It checks that decode keeps only the drawn layers, in a fixed paint order, and that it
 * refuses malformed input with IOException. It also checks that the tile-coordinate conversions
 * round-trip, wrap and clamp.
 */
package app.alnera.test;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.RectF;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Vector tile decoding and tile coordinates, on tiles built here. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorMapTest {
  static byte[] cat(byte[]... parts){ByteArrayOutputStream out=new ByteArrayOutputStream();for(byte[] p:parts)out.writeBytes(p);return out.toByteArray();}
  /**
   * Protobuf base-128 varint, low seven bits first, with bit 128 set on every byte but the last;
   * 300 gives 172 then 2.
   */
  static byte[] varint(long v){ByteArrayOutputStream out=new ByteArrayOutputStream();while(v>127){out.write((int)(v&127|128));v>>>=7;}out.write((int)v);return out.toByteArray();}
  /**
   * Wire type 2, length-delimited: tag, then body length, then body.
   */
  static byte[] field(int number,byte[] body){return cat(varint(number<<3|2),varint(body.length),body);}
  /**
   * Wire type 0: tag followed by the value as a varint.
   */
  static byte[] number(int number,long v){return cat(varint(number<<3),varint(v));}
  /**
   * Zigzag maps signed to unsigned so small negatives stay short: 10 gives 20, -10 gives 19.
   */
  static int zigzag(int v){return (v<<1)^(v>>31);}
  /** A feature of the given type whose geometry is these commands and zigzag parameters. */
  static byte[] feature(int type,int... geometry){byte[][] g=new byte[geometry.length][];for(int i=0;i<g.length;i++)g[i]=varint(geometry[i]);return field(2,cat(number(3,type),field(4,cat(g))));}
  static byte[] layer(String name,int extent,byte[]... features){return field(3,cat(field(1,name.getBytes()),cat(features),number(5,extent)));}
  /**
   * Polygon geometry: 9 is MoveTo once to (0,0), 26 is LineTo three times by (10,0), (0,10),
   * (-10,0), and 15 is ClosePath, a 10 by 10 square.
   */
  static final byte[] SQUARE=feature(3,9,zigzag(0),zigzag(0),26,zigzag(10),0,0,zigzag(10),zigzag(-10),0,15);

  @Test public void decodeKeepsTheDrawnLayersInPaintOrder() throws Exception {
    // The street moves to (10,20) and draws by (5,-3) to (15,17), the bounds checked below; the
    // tile also carries a stray varint field 7, a point feature in land, and pois, buildings with
    // extent 0 and ocean with extent 65537.
    byte[] tile=cat(layer("streets",4096,feature(2,9,zigzag(10),zigzag(20),10,zigzag(5),zigzag(-3))),layer("water_polygons",4096,SQUARE),
      number(7,42),layer("land",512,SQUARE,feature(1,9,2,2)),layer("pois",4096,SQUARE),layer("buildings",0,SQUARE),layer("ocean",65537,SQUARE));
    List<VectorMap.Feature> features=VectorMap.decode(tile);
    // Only land, water and the street survive, in that order, although the tile lists streets
    // first.
    assertEquals(3,features.size());
    assertEquals(Color.rgb(215,227,200),features.get(0).color);assertTrue(features.get(0).polygon);assertEquals(512,features.get(0).extent);
    assertEquals(Color.rgb(167,210,224),features.get(1).color);assertTrue(features.get(1).polygon);
    VectorMap.Feature street=features.get(2);assertEquals(Color.WHITE,street.color);assertFalse(street.polygon);assertEquals(2f,street.width,0);
    RectF bounds=new RectF();street.path.computeBounds(bounds,true);assertEquals(new RectF(10,17,15,20),bounds);
    features.get(0).path.computeBounds(bounds,true);assertEquals(new RectF(0,0,10,10),bounds);
  }

  @Test public void malformedTilesAreRefused() {
    byte[] good=layer("land",4096,SQUARE);
    // Cases: a tile cut short by one byte, a trailing start-group tag, a 64-bit field with only
    // three bytes, an unknown geometry command 11, and a six-byte varint as the first tag.
    for(byte[] bad:new byte[][]{Arrays.copyOf(good,good.length-1),cat(good,varint(3<<3|3)),cat(good,varint(9<<3|1),new byte[3]),layer("land",4096,feature(3,11,2,2)),new byte[]{(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,1}})
      assertThrows(Arrays.toString(bad),IOException.class,()->VectorMap.decode(bad));
  }

  @Test public void tileCoordinatesRoundTrip() {
    // (-82.7 + 180) / 360 * 2^14 = 4428.2.
    assertEquals(4428.2,VectorMap.tx(-82.7,14),0.1);
    for(int z:new int[]{3,14}){assertEquals(-82.7,VectorMap.longitude(VectorMap.tx(-82.7,z),z),1e-9);assertEquals(27.5,VectorMap.latitude(VectorMap.ty(27.5,z),z),1e-9);}
    // A longitude of 190 degrees comes back wrapped to -170.
    assertEquals(-170,VectorMap.longitude(VectorMap.tx(190,3),3),1e-9);
    // Latitudes past 85.05 clamp to it, and tile y -5, above the top edge, gives exactly 85.05.
    assertEquals(VectorMap.ty(85.05,14),VectorMap.ty(89,14),0);assertEquals(85.05,VectorMap.latitude(-5,14),0);
  }
}
