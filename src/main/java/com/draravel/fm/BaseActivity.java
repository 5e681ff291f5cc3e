package com.draravel.fm;

import android.app.Activity;

/**
 * The base of the program's screens. It sets no theme: each screen applies its own before
 * super.onCreate.
 */
public abstract class BaseActivity extends Activity {
}
