/*
 * An activity whose only work is showing the accelerate layout when it is created.
 */
package com.galdano.web;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import store.jedflix.pilot.R;

public class Today_all_TV_Sport extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accelerate);
    }
}
