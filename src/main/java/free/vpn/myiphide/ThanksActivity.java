/*
 * Screen shown after a payment is confirmed. It fills the user's email into the thank-you text,
 * then Yes opens LoginActivity and No composes a report mail saying the user could not log in.
 */
package free.vpn.myiphide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ThanksActivity extends BaseLoginActivity implements View.OnClickListener {
  private Button yes, no;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_thanks);
    yes = findViewById(R.id.yes);
    no = findViewById(R.id.no);

    TextView paidMessage = findViewById(R.id.thanks_message);
    String s = paidMessage.getText().toString();
    if (Global.g_email.isEmpty())
      s = s.replace("your@email.com", getString(R.string.play_email));
    else
      s = s.replace("your@email.com", Global.g_email);
    paidMessage.setText(s);

    yes.setOnClickListener(this);
    no.setOnClickListener(this);
  }

  /**
   * Empty override: this screen has nothing to retry.
   */
  @Override protected void tryAgain() {
  }

  @Override
  public void onClick(View v) {
    if (v == yes) {
      goLogin();
    } else if (v == no) {
      noLoginReport();
    }
  }

  void goLogin() {
    Intent intent = new Intent(ThanksActivity.this, LoginActivity.class);
    startActivity(intent);
  }

  void noLoginReport() {
    // The subject uses the email when one is stored, otherwise the upper-cased device id.
    final String fixed_subject = getString(R.string.mih_payment) + " - ";
    String subject = fixed_subject + Global.deviceId.toUpperCase();
    if (!Global.g_email.isEmpty())
      subject = fixed_subject + Global.g_email;

    String order_date = new SimpleDateFormat("M.d, yyyy", Locale.ROOT).format(Calendar.getInstance().getTime());
    String body = getString(R.string.no_login) + "\n\n";
    body += getString(R.string.order_date) + ": " + order_date;
    // The order number is left for the user to fill in from the purchase email.
    body += "\n" + getString(R.string.order_number) + ": (check the email from Google to get it)";
    body += "\n\n(" + getString(R.string.add_message) + ")";
    sendMail(subject, body);
  }
}
