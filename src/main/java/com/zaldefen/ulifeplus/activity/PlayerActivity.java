/*
 * Concrete player screen that adds nothing to PlayerActivityBase's behavior.
 */
package com.zaldefen.ulifeplus.activity;

public class PlayerActivity extends PlayerActivityBase {

}
