package com.galdano.web;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import store.jedflix.pilot.R;

public class Today_all_TV_Sport extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set from an R.id constant, not an R.layout one, so the screen shown
        // depends on what that id resolves to.
        setContentView(R.id.accelerate);
    }
}
