/*
 * Tests the pricing, purchase and thanks screens: plan choice and the purchase link, text that
 * fits the screen height, buying while connected, the Play edition's email form and report, a Play
 * Billing purchase callback, and what the thanks screen offers next. Where the path matters a
 * screen is opened with the intent MainActivity started, and results are read from started
 * intents, dialogs, toasts and the report file the test server writes.
 */
package free.vpn.myiphide;

import static free.vpn.myiphide.StartTest.next;
import static free.vpn.myiphide.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class PayTest extends AppTest {

  /** The pricing screen as the main screen opens it for a free user. */
  PricingActivity pricing() {
    // Opens the pricing screen with the intent that MainActivity started first.
    MainActivity main = start(MainActivity.class, null);
    return start(PricingActivity.class, next(main));
  }

  static void click(android.app.Activity a, int id) {
    a.findViewById(id).performClick();
  }

  /** The dialog's button runs its listener through the main looper. */
  static void press(int button) {
    // The button's listener runs through the main looper, so it is idled before checking results.
    dialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void plans() {
    PricingActivity p = pricing();
    int[] ids = {R.id.radio_1month, R.id.radio_6months, R.id.radio_12months, R.id.radio_36months};
    String[] pids = {"mih1", "mih6", "mih12", "mih36"};
    // Each plan's radio button clears the others, and buying opens a web page whose pid names the
    // chosen plan: mih1, mih6, mih12 or mih36.
    for (int i = 0; i < 4; i++) {
      click(p, ids[i]);
      for (int id : ids) {
        assertEquals(id == ids[i], ((RadioButton) p.findViewById(id)).isChecked());
      }
      click(p, R.id.pricing_buy);
      Intent web = next(p);
      assertEquals(Intent.ACTION_VIEW, web.getAction());
      assertTrue(web.getDataString(), web.getDataString().contains("pid=" + pids[i] + "&"));
    }
    click(p, R.id.paid_login);
    assertEquals(LoginActivity.class.getName(), next(p).getComponent().getClassName());
    click(p, R.id.exit);
    assertTrue(p.isFinishing());
    // Opened without an intent, the close button still finishes the screen.
    PricingActivity q = start(PricingActivity.class, null);
    click(q, R.id.pricing_close);
    assertTrue(q.isFinishing());
  }

  @Test
  public void fits() {
    assertEquals("Premium: all servers, no ads.", text(pricing(), R.id.pricing_devices_text));
    // A taller screen qualifier gives the long description instead of the short one.
    RuntimeEnvironment.setQualifiers("+h2000dp");
    assertEquals("Premium unlocks every server in every country, faster speeds and no ads, on up to 3 devices.",
            text(start(PricingActivity.class, null), R.id.pricing_devices_text));
  }

  @Test
  public void disconnect() throws Exception {
    // A saved server lets the user connect, and the saved email later appears in the purchase
    // link.
    RuntimeEnvironment.getApplication().getSharedPreferences("com.didsoft.myiphide.prefsFile", 0).edit()
            .putString("ProxyList", StartTest.LIST).putString("ProxyIP", "127.0.0.2")
            .putString("Email", "me@mail.example").commit();
    ShadowVpnService.setPrepareResult(null);
    MainActivity main = start(MainActivity.class, null);
    Host.deliverStartedServices(service);
    click(main, R.id.btn_connect);
    waitFor(() -> service.state == Global.State.CONNECTED && !VpnTest.pid("t2s").isEmpty());
    settle();
    // One second of looper time lets the screens that follow a connection start.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // A first connection of a user who never rated leads to the rating screen.
    assertEquals(ConnectedActivity.class.getName(), next(main).getComponent().getClassName());
    PricingActivity p = start(PricingActivity.class, next(main));
    click(p, R.id.pricing_buy);
    // While connected, buying first asks to disconnect and opens no page yet.
    assertNull(next(p));
    press(DialogInterface.BUTTON_POSITIVE);
    // Agreeing stops the VPN and only then opens the link for the 12-month plan, chosen with no
    // radio button clicked, with the email.
    waitFor(() -> service.state == Global.State.STOPPED);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://shop.example/order/cart.php?email=me@mail.example&pid=mih12&email=me@mail.example",
            next(p).getDataString());
  }

  @Test
  public void play() throws Exception {
    Global.playEdition = true;
    PricingActivity p = pricing();
    EditText email = p.findViewById(R.id.email);
    // In the Play edition the first buy only reveals the email field and hides the plans.
    click(p, R.id.pricing_buy);
    assertTrue(email.isShown());
    assertFalse(p.findViewById(R.id.pricing_radio_group).isShown());
    click(p, R.id.pricing_buy);
    // An empty and then a malformed email get field errors; a valid one is saved under Email and
    // starts nothing.
    assertEquals("This field is required", email.getError().toString());
    email.setText("me.mail.example");
    click(p, R.id.pricing_buy);
    assertEquals("This email address is invalid", email.getError().toString());
    email.setText("me@mail.example");
    click(p, R.id.pricing_buy);
    assertEquals("me@mail.example", p.getSharedPreferences("com.didsoft.myiphide.prefsFile", 0)
            .getString("Email", ""));
    assertNull(next(p));
    // Two seconds of looper time bring up the dialog; accepting sends a report, and the test
    // server's file then holds a line with the email and the plan tag.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    press(DialogInterface.BUTTON_POSITIVE);
    waitFor(p::isFinishing);
    assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
    assertTrue(Files.readString(Paths.get("target/test-reports.txt"))
            .contains("\tme@mail.example\tmih12-2.0.0.1\n"));
  }

  @Test
  public void billing() throws Exception {
    PricingActivity p = pricing();
    // Billing is not available under the test, and no dialog is open at the start.
    assertEquals(false, get(p, "isBillingAvailable"));
    assertNull(dialog());
    PurchasesUpdatedListener listener = (PurchasesUpdatedListener) get(p, "purchasesUpdatedListener");
    // A purchase in state 0 and not acknowledged, passed to the listener, asks whether payment
    // worked, and yes leads to the thanks screen.
    Purchase bought = new Purchase("{\"purchaseState\":0,\"purchaseToken\":\"t1\",\"acknowledged\":false}", "");
    listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
            Collections.singletonList(bought));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Was your payment successful?", text(dialog(), android.R.id.message));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(ThanksActivity.class.getName(), next(p).getComponent().getClassName());
  }

  static Object get(Object o, String name) throws Exception {
    // Reads a private field by reflection; only fields declared on the object's own class are
    // found.
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @Test
  public void thanks() {
    ThanksActivity t = start(ThanksActivity.class, null);
    // With no email known the message points to the Google Play email.
    assertTrue(text(t, R.id.thanks_message).contains(" to your Google Play email."));
    click(t, R.id.yes);
    assertEquals(LoginActivity.class.getName(), next(t).getComponent().getClassName());
    click(t, R.id.no);
    Intent mail = next(t);
    // Answering no composes a mail whose subject carries an id and whose body gives today's order
    // date in "M.d, yyyy" form.
    assertEquals("My IP Hide payment - 5F3A9C27E1D84B60", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    String day = new SimpleDateFormat("M.d, yyyy", Locale.ROOT).format(new Date());
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Order date: " + day + "\n"));

    // With g_email set the message names that address.
    Global.g_email = "me@mail.example";
    t = start(ThanksActivity.class, null);
    assertTrue(text(t, R.id.thanks_message).contains(" to me@mail.example."));
  }
}
