/* Stand-in for the legacy Fyber SDK's offer wall screen: a page with no offers; back closes it. */
package com.fyber.ads.ofw;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView page = new TextView(this);
        page.setText("Offer wall");
        setContentView(page);
    }
}
