/*
 * Declares nothing of its own, so it runs only what BaseActivity gives it.
 */
package com.bralerio.gogoanimetv2019.activity;

public class MainPage extends BaseActivity {
}
