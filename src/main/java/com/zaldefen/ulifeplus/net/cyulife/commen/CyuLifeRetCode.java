/*
 * Declares no members; it is an empty class.
 */
package com.zaldefen.ulifeplus.net.cyulife.commen;

public class CyuLifeRetCode {
}
