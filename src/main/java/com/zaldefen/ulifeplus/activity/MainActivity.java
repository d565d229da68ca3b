package com.zaldefen.ulifeplus.activity;

/**
 * The launcher: the main screen of MainActivityBase, adding nothing.
 */
public class MainActivity extends MainActivityBase {

}
