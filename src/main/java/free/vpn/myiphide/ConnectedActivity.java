/*
 * Shows the country of the active proxy after a connection and asks for a star rating. It closes
 * itself once a rating is chosen, or at once when no proxy is active.
 */
package free.vpn.myiphide;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

public class ConnectedActivity extends BaseActivity
{
    RatingBar ratingBar;
    TextView country;
    ImageView ivIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connected);

        ratingBar = findViewById(R.id.dialog_rating_rating_bar);
        country = findViewById(R.id.connected_country);
        ivIcon = findViewById(R.id.dialog_rating_icon);
        // Without an active proxy there is nothing to show, so the screen finishes; Utils turns
        // the stored location into a country name.
        if(Global.g_active_proxy != null) {
            String loc = Utils.get_country_name_by_location(Global.g_active_proxy.m_location);
            country.setText(loc);
        }
        else {
            finish();
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                // The rating is stored as a whole number, so 4.5 becomes 4. Five stars opens the
                // rate prompt through Utils, anything lower shows a thank-you toast, and the
                // screen closes either way.
                Global.g_rating = (int) rating;
                writeSettings();
                if (rating >= 5.0) {
                    Utils.rateUs(ConnectedActivity.this);
                }
                else {
                    String message = getString(R.string.thanks_rating);
                    Toast.makeText(ConnectedActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }

}
