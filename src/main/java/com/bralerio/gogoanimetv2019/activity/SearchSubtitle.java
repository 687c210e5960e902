/*
 * Opened with a "query" extra by WatchMovie's subtitle button in the tests; it adds no members.
 */
package com.bralerio.gogoanimetv2019.activity;

public class SearchSubtitle extends BaseActivity {
}
