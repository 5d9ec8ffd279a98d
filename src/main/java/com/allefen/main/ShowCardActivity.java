package com.allefen.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The show card: the show (or episode) named by the "bundle" extra's id, with its team or genre.
 */
public class ShowCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        TextView card = new TextView(this);
        card.setPadding(32, 32, 32, 32);
        if (bundle != null) {
            StringBuilder text = new StringBuilder(String.valueOf(bundle.getString("id")));
            for (String key : new String[] {"teamName", "genre", "ribbonTitle"}) {
                if (bundle.getString(key) != null) {
                    text.append('\n').append(bundle.getString(key));
                }
            }
            card.setText(text);
        }
        setContentView(card);
    }
}
