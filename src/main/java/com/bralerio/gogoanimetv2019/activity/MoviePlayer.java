/*
 * Adds no members to BaseActivity, so all of its behavior is inherited.
 */
package com.bralerio.gogoanimetv2019.activity;

public class MoviePlayer extends BaseActivity {
}
