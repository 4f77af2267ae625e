package com.mp.videoplayer.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the plain screens: an AppCompatActivity in the language of the device.
 */
public class LanguageActivity extends AppCompatActivity {
}
