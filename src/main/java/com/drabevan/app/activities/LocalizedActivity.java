/*
 * An empty Activity subclass that adds no behavior of its own.
 */
package com.drabevan.app.activities;

import android.app.Activity;

public class LocalizedActivity extends Activity {
}
