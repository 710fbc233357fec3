/*
 * An empty Activity subclass with no behaviour of its own.
 */
package com.garsavel.pushservice;

import android.app.Activity;

public class BaseActivity extends Activity {
}
