/*
 * Mutable public fields with no copying; data starts null and resolution starts as {0, 0}.
 */
package android.goscam.media;

/** A decoded video picture: its pixel data and its size as {width, height}. */
public class VoutFrame {
    public byte[] data;
    public int[] resolution = new int[2];
}
