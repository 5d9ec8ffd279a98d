package com.allefen.main;

import android.app.Activity;
import android.os.Bundle;

import com.allefen.ui.R;

/**
 * The launcher activity.
 */
public class Main extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
    }
}
