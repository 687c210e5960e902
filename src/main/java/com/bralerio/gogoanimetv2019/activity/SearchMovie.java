/*
 * The screen that WatchMovie's search item opens in the tests; it adds nothing to BaseActivity.
 */
package com.bralerio.gogoanimetv2019.activity;

public class SearchMovie extends BaseActivity {
}
