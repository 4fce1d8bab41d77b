/*
 * The app's start on this machine, doing its host's part: it starts the stub server of stubs/,
 * points the app's own settings at it (prefs "overpass" and "vectorTiles", as Menu › Data sources
 * saves them) and opens the real MainActivity under Robolectric. With -Darea="TEXT" it types TEXT
 * into the area field, presses "Search area" and picks the first town that the chooser offers. Then
 * it presses "Map", prints the screen's texts and writes target/screen.png.
 * Run: mvn test -Dtest=Start -Darea="27.5, -82.7" (the normal test run skips this class).
 * Its helpers also serve the tests.
 */
package app.alnera.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import app.alnera.stubs.OsmStub;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /** Starts the stub server and points the app's settings at it, before MainActivity opens. */
  static OsmStub stub() throws Exception {OsmStub stub=new OsmStub();RuntimeEnvironment.getApplication().getSharedPreferences("alnera",0).edit().putString("overpass","[\""+stub.base()+"/api/interpreter\"]").putString("vectorTiles",stub.base()+"/tiles/{z}/{x}/{y}.mvt").commit();return stub;}
  /** Lets the app's background jobs and map loader finish and runs what they posted to the main thread. */
  static void settle(MainActivity a) throws Exception {for(int i=0;i<3;i++){a.jobs.submit(()->{}).get();a.map.loader.submit(()->{}).get();shadowOf(Looper.getMainLooper()).idle();}}
  static <T extends View> List<T> views(View v,Class<T> type,List<T> out){if(v.getVisibility()!=View.VISIBLE)return out;if(type.isInstance(v))out.add(type.cast(v));if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)views(((ViewGroup)v).getChildAt(i),type,out);return out;}
  static List<String> texts(View v){List<String> out=new ArrayList<>();for(TextView t:views(v,TextView.class,new ArrayList<>()))if(!(t instanceof Button)&&t.length()>0)out.add(t.getText().toString());return out;}
  static Button button(View v,String text){for(Button b:views(v,Button.class,new ArrayList<>()))if(b.getText().toString().equals(text))return b;return null;}
  /** Presses the first button with this text on the screen, or in the dialog that is showing. */
  static void press(MainActivity a,String text) throws Exception {AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();Button b=d!=null&&d.isShowing()?button(d.getWindow().getDecorView(),text):null;if(b==null)b=button(a.getWindow().getDecorView(),text);b.performClick();settle(a);}

  @Test public void run() throws Exception {
    OsmStub stub=stub();
    MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();
    String area=System.getProperty("area");
    if(area!=null){a.area.setText(area);press(a,"Search area");AlertDialog chooser=ShadowAlertDialog.getLatestAlertDialog();if(chooser!=null&&chooser.isShowing()){System.out.println("Choose an area: "+texts(chooser.getListView()));shadowOf(chooser).clickOnItem(0);settle(a);}}
    press(a,"Map");
    ((View)a.content.getParent()).scrollTo(0,a.mapBox.getTop());shadowOf(Looper.getMainLooper()).idle();
    for(String t:texts(a.getWindow().getDecorView()))System.out.println(t);
    View root=a.getWindow().getDecorView();Bitmap screen=Bitmap.createBitmap(root.getWidth(),root.getHeight(),Bitmap.Config.ARGB_8888);root.draw(new Canvas(screen));
    try(FileOutputStream out=new FileOutputStream("target/screen.png")){screen.compress(Bitmap.CompressFormat.PNG,100,out);}
    System.out.println("Map tiles drawn: "+a.map.tiles.size()+"; screen written to target/screen.png");
    stub.stop();
  }
}
