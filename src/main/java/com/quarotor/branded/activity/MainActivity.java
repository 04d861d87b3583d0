package com.quarotor.branded.activity;

import android.app.Activity;

/** The launcher screen; a tapped push opens it with the push's extras. */
public class MainActivity extends Activity {
}
