package com.zaldefen.ulifeplus.activity;

/**
 * Adds nothing to TempMonitorActivityBase; all behavior is inherited.
 */
public class TempMonitorActivity extends TempMonitorActivityBase {

}
