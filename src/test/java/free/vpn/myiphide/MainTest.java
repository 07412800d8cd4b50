package free.vpn.myiphide;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class MainTest extends AppTest {
  @Test
  public void opens() {
    MainActivity main = start(MainActivity.class, null);
    assertEquals("", ((TextView) main.findViewById(R.id.main_ip)).getText().toString());
  }
}
