/*
 * Activity that only shows the a_dummy layout.
 */
package com.evvizo.mobile;

import android.app.Activity;
import android.os.Bundle;

/**
 * Example
 */
public class EvvizoDummyActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_dummy);
    }
    
}
