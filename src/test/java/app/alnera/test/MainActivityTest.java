package app.alnera.test;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static List<String> texts(View v,List<String> out){if(v instanceof TextView)out.add(((TextView)v).getText().toString());if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)texts(((ViewGroup)v).getChildAt(i),out);return out;}
  @Test public void opens() {
    MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println(texts(a.getWindow().getDecorView(),new ArrayList<>()));
    assertNotNull(a.list);
  }
}
