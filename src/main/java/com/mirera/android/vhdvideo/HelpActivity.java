/*
 * Shows the help screen by inflating the activity_help layout when created; it holds no other
 * logic.
 */
package com.mirera.android.vhdvideo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

    }
}
