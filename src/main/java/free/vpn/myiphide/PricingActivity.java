/*
 * Lets the user pick one of four subscription lengths and buy it. Purchases go through Google Play
 * billing or, outside the Play edition, through a web order page. order() maps the checked radio
 * button to a product id (mih1, mih6, mih12, mih36). The Play path then reveals an email field,
 * validates the address and saves it to Global, and shows an order-failure dialog whose report
 * goes out through an HttpTask. The BillingClient is connected in onCreate, and completed
 * purchases flow from purchasesUpdatedListener to handlePurchase, which acknowledges them and
 * shows the thanks dialog. showProgress swaps the scroll view and the spinner around each
 * asynchronous step.
 */
package free.vpn.myiphide;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PricingActivity extends BaseLoginActivity implements View.OnClickListener {
  public final static String TAG = "MIH_Pricing";
  private View radioGroup, titleEmail;
  private RadioButton rb12m, rb36m, rb6m, rb1m;
  private Button buyNow, exit, login;
  private View close, mProgressView;
  private AutoCompleteTextView mEmailView;
  private ScrollView mScrollView;
  private List<RadioButton> buttons;
  private TextView benefits;
  private BillingClient billingClient;
  private boolean isBillingAvailable;
  /**
   * Built once when the activity object is created, so it holds the email as it was then; callers
   * append the product id and the current email again.
   */
  private final String orderUrl = "https://shop.example/order/cart.php?email=" + Global.g_email + "&pid=";

  private final PurchasesUpdatedListener purchasesUpdatedListener =
    new PurchasesUpdatedListener() {
      @Override
      public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // Only a successful update with a non-null list is processed; cancellations and errors are
        // dropped without any feedback.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
          for (Purchase purchase : purchases) {
            handlePurchase(purchase);
          }
        }
      }
    };


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pricing);

    rb12m = findViewById(R.id.radio_12months);
    rb36m = findViewById(R.id.radio_36months);
    rb6m = findViewById(R.id.radio_6months);
    rb1m = findViewById(R.id.radio_1month);
    buyNow = findViewById(R.id.pricing_buy);
    exit = findViewById(R.id.exit);
    login = findViewById(R.id.paid_login);
    close = findViewById(R.id.pricing_close);
    mScrollView = findViewById(R.id.pricing_scroll);
    benefits = findViewById(R.id.pricing_devices_text);
    mProgressView = findViewById(R.id.login_progress);
    mEmailView = findViewById(R.id.email);

    radioGroup = findViewById(R.id.pricing_radio_group);
    titleEmail = findViewById(R.id.title_email);

    rb12m.setOnClickListener(this);
    rb36m.setOnClickListener(this);
    rb6m.setOnClickListener(this);
    rb1m.setOnClickListener(this);
    buyNow.setOnClickListener(this);
    exit.setOnClickListener(this);
    login.setOnClickListener(this);
    close.setOnClickListener(this);
    buttons = new ArrayList<>();
    buttons.add(rb12m);
    buttons.add(rb36m);
    buttons.add(rb6m);
    buttons.add(rb1m);

    // Device accounts whose name contains '@' become autocomplete suggestions for the email field.
    List<String> emailList = new ArrayList<>();
    Account[] accounts = AccountManager.get(this).getAccounts();
    for (Account acct : accounts) {
      String name = acct.name;
      if (name.contains("@"))
        emailList.add(name);
    }

    // A previously saved email is prefilled so the user can confirm it instead of retyping.
    if (!Global.g_email.isEmpty()) mEmailView.setText(Global.g_email);

    ArrayAdapter<String> adb = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emailList);
    mEmailView.setAdapter(adb);

    mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Pressing Go on the keyboard calls order() directly, skipping the running-service check
        // that the Buy button makes in onClick.
        if (id == EditorInfo.IME_ACTION_GO) {
          order();
          return true;
        }
        return false;
      }
    });

    // Runs once after the first layout. If the Exit button does not fit fully inside the scroll
    // view, the shorter benefits text is shown. The listener then removes itself so later layouts
    // do not repeat the check.
    exit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (!isViewVisible(exit)) {
          benefits.setText((R.string.pricing_premium_small));
        }

        exit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      try {
        actionBar.hide();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // handlePurchase only acts on PURCHASED, so purchases that are still pending get no UI on this
    // screen.
    billingClient = BillingClient.newBuilder(this)
      .setListener(purchasesUpdatedListener)
      .enablePendingPurchases()
      .build();
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // Availability is false only for BILLING_UNAVAILABLE; any other setup result, errors
        // included, leaves it true.
        isBillingAvailable = true;
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
          isBillingAvailable = false;
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Losing the service connection stops the spinner and shows billing_error; no reconnect is
        // attempted here.
        showProgress(false);
        String msg = getString(R.string.billing_error);
        Toast.makeText(PricingActivity.this, msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Empty override: this screen has nothing to retry.
   */
  @Override protected void tryAgain() {
  }


  @Override
  protected void processResult(String s) {
    // A reply containing mih, a product id, leads to a prepared failure report mail; any other
    // reply counts as a sent report. The activity finishes in both cases.
    showProgress(false);
    Log.d(TAG, "processResult" + s);
    if (s.contains("mih")) {
      sendReportMail(s);
    } else {
      Toast.makeText(this, getString(R.string.report_sent), Toast.LENGTH_LONG).show();
    }

    finish();
  }

  /**
   * Returns true only when the view lies strictly inside the scroll view's hit rect vertically.
   * Its top is found by summing getY() up the parent chain until mScrollView, so the view must be
   * a descendant of mScrollView. Example: bounds 0 to 800 and a view at top 700 with height 150
   * give a bottom of 850, which is not visible.
   */
  private boolean isViewVisible(View view) {
    Rect scrollBounds = new Rect();
    mScrollView.getHitRect(scrollBounds);
    float top = 0;
    View child = view;
    while (child != mScrollView) {
      top += child.getY();
      child = (View) child.getParent();
    }
    float bottom = top + view.getHeight();
    return (scrollBounds.top < top && scrollBounds.bottom > bottom);
  }

  /**
   * Turns the screen into the second Play step: hides the plan choices, Login and Exit, shows the
   * email field and relabels Buy to pay_now.
   */
  private void show_email() {
    radioGroup.setVisibility(View.GONE);
    login.setVisibility(View.GONE);
    exit.setVisibility(View.GONE);

    mEmailView.setVisibility(View.VISIBLE);
    titleEmail.setVisibility(View.VISIBLE);
    buyNow.setText(R.string.pay_now);
    mEmailView.requestFocus();
  }

  @Override
  protected void order() {
    // Uses the first checked button. A null entry or an unknown id stops without action, and with
    // no button checked nothing happens.
    for (RadioButton b : buttons) {
      if (b == null)
        return;
      if (b.isChecked()) {
        String pid = "";
        int id = b.getId();
        if (id == R.id.radio_12months) {
          pid = "mih12";
        } else if (id == R.id.radio_36months) {
          pid = "mih36";
        } else if (id == R.id.radio_6months) {
          pid = "mih6";
        } else if (id == R.id.radio_1month) {
          pid = "mih1";
        } else {
          return;
        }

        if (Global.playEdition) {
          // The first press only reveals the email field; the next press reaches the validation
          // below.
          if (mEmailView.getVisibility() != View.VISIBLE) {
            show_email();
            return;
          }

          String email = mEmailView.getText().toString().trim();
          View focusView;

          // Check for a valid email address.
          if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            focusView.requestFocus();
            return;
          } else if (!LoginActivity.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            focusView.requestFocus();
            return;
          } else {
            // The accepted email is stored and persisted before the order-failure flow starts.
            Global.g_email = email;
            writeSettings();
            showOrderError(pid);
          }
        } else {
          // Outside the Play edition the web order page opens with the product id and the current
          // email.
          String s = orderUrl + pid + "&email=" + Global.g_email;
          goToUrl(s);
        }

        return;
      }
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public void showProgress(final boolean show) {
    // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
    // for very easy animations. If available, use these APIs to fade-in
    // the progress spinner.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      // Visibility is set both at once and again when each fade ends, so the final state holds
      // even if an animation is cut short. With show=true the scroll view is hidden immediately
      // and the spinner fades to alpha 1.
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      mScrollView.setVisibility(show ? View.GONE : View.VISIBLE);
      mScrollView.animate().setDuration(shortAnimTime).alpha(
        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          mScrollView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
      });

      mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
      mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
      });
    } else {
      // Releases before HONEYCOMB_MR2 just swap visibility without fading.
      mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
      mScrollView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Queries subscription details for one product id and starts the purchase with the first result.
   * An ERROR response falls back to the web order page, and an empty list shows billing_error. The
   * spinner is turned off in each branch of the callback.
   */
  void playBilling(final String pid) {
    LoginActivity.hideKeyboard(this);
    showProgress(true);
    List<String> skuList = new ArrayList<>();
    skuList.add(pid);
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
    billingClient.querySkuDetailsAsync(params.build(),
      new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult,
                                         List<SkuDetails> skuDetailsList) {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            String s = orderUrl + pid + "&email=" + Global.g_email;
            goToUrl(s);
            showProgress(false);
            return;
          }
          if (skuDetailsList.isEmpty()) {
            String msg = getString(R.string.billing_error);
            Toast.makeText(PricingActivity.this, msg, Toast.LENGTH_LONG).show();
          } else {
            payBilling(skuDetailsList.get(0));
          }

          showProgress(false);
        }
      });
  }

  /**
   * Opens the Play purchase screen for skuDetails, tagging the purchase with the email and device
   * id joined by '|'. The outcome arrives later in purchasesUpdatedListener, not through the
   * returned result.
   */
  void payBilling(SkuDetails skuDetails) {
    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
      .setSkuDetails(skuDetails)
      .setObfuscatedAccountId(Global.g_email + "|" + Global.deviceId)
      .build();

// Launch the billing flow
    BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
    int responseCode = billingResult.getResponseCode();
  }

  /**
   * Acts only on PURCHASED purchases. An unacknowledged one is acknowledged and the response code
   * is only logged; the thanks dialog appears right away without waiting for that result.
   */
  void handlePurchase(Purchase purchase) {
    int status = purchase.getPurchaseState();
    if (status == Purchase.PurchaseState.PURCHASED) {
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
          AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
          new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
              int code = billingResult.getResponseCode();
              Log.d(TAG, "Purchase Acknowledged = " + code);
            }
          });
      }

      showThanks();
    }
  }

  /**
   * Non-cancelable dialog asking whether payment succeeded. Yes opens ThanksActivity; No dismisses
   * the dialog and suggests trying again.
   */
  void showThanks() {
    String msg = getString(R.string.ask_pay_success);
    dlg = new AlertDialog.Builder(this)
      .setCancelable(false)
      .setMessage(msg)
      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dlg, int i) {
          Intent intent = new Intent(PricingActivity.this, ThanksActivity.class);
          startActivity(intent);
        }
      })
      .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          String s = getString(R.string.try_again);
          Toast.makeText(PricingActivity.this, s, Toast.LENGTH_SHORT).show();
        }
      }).create();
    dlg.show();
  }

  /**
   * Shows the spinner for 2000 ms, then a dialog offering to report the failed order. OK sends the
   * report through orderFailReport; No closes the activity.
   */
  void showOrderError(final String pid) {
    showProgress(true);

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        showProgress(false);

        String msg = getString(R.string.order_fail_report);
        dlg = new AlertDialog.Builder(PricingActivity.this)
          .setMessage(msg)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              orderFailReport(pid);
            }
          })
          .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
              finish();
            }
          }).create();
        dlg.show();
      }
    }, 2000);
  }

  /**
   * Only one report task may exist at a time; while httpTask is set, another press just shows
   * try_again. The note is the product id, a dash and the app version: mih12, version 2.1 and code
   * 45 give mih12-2.1.45. Without both version parts it is just mih12-.
   */
  void orderFailReport(String pid) {
    if (httpTask != null) {
      String s = getString(R.string.try_again);
      Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
      return;
    }

    LoginActivity.hideKeyboard(this);
    showProgress(true);

    String note = pid + "-";
    if (!Global.g_version.isEmpty() && !Global.g_ver_code.isEmpty())
      note += Global.g_version + "." + Global.g_ver_code;

    httpTask = new HttpTask(this, Global.g_email, note);
    httpTask.execute((Void) null);
  }

  /**
   * Builds the failure report mail. The subject is the payment label plus the email, or the
   * upper-cased device id when no email is stored. The item label follows the product id and
   * defaults to the one-month string, so a pid containing mih6 gets the pricing_6months string.
   */
  void sendReportMail(String pid) {
    final String fixed_subject = getString(R.string.mih_payment) + " - ";
    String subject = fixed_subject + Global.deviceId.toUpperCase();
    if (!Global.g_email.isEmpty())
      subject = fixed_subject + Global.g_email;

    String item = getString(R.string.app_name);
    String saveType = getString(R.string.pricing_1month);
    if (pid.contains("mih36"))
      saveType = getString(R.string.price_3years);
    else if (pid.contains("mih6"))
      saveType = getString(R.string.pricing_6months);
    else if (pid.contains("mih12"))
      saveType = getString(R.string.pricing_1year);
    item += " (" + saveType + ")";

    // Month and day have no leading zeros, followed by a four-digit year. Locale.ROOT keeps the
    // format independent of the device language.
    String order_date = new SimpleDateFormat("M.d, yyyy", Locale.ROOT).format(Calendar.getInstance().getTime());

    String body = getString(R.string.order_failed) + "\n\n";
    body += getString(R.string.order_date) + ": " + order_date;
    body += "\n" + getString(R.string.order_item) + ": " + item;
    body += "\n" + getString(R.string.order_status) + ": " + "Failed";
    // The version line is added only when both version parts are known.
    if (!Global.g_version.isEmpty() && !Global.g_ver_code.isEmpty())
      body += "\n" + getString(R.string.app_version) + ": " + Global.g_version + "." + Global.g_ver_code + "\n";
    body += "\n\n(" + getString(R.string.add_message) + ")";
    sendMail(subject, body);
  }

  @Override
  public void onClick(View v) {
    // In the Play edition the disconnect prompt appears only on the email step while the service
    // runs. Otherwise any Buy press while the service runs goes to showDisconnectDlg first.
    if (buyNow == v) {
      if (Global.playEdition) {
        if (mEmailView.getVisibility() == View.VISIBLE && isServiceRunning())
          showDisconnectDlg("ORDER");
        else
          order();
      } else {
        if (isServiceRunning())
          showDisconnectDlg("ORDER");
        else
          order();
      }
    } else if (exit == v || close == v) {
      onBackPressed();
    } else if (login == v) {
      Intent intent = new Intent(PricingActivity.this, LoginActivity.class);
      startActivity(intent);
    } else {
      // Exclusive selection is enforced here: the clicked button is checked and every other one
      // unchecked. A null entry stops the loop.
      for (RadioButton b : buttons) {
        if (b == null)
          return;
        b.setChecked(b == v);
      }
    }
  }
}
