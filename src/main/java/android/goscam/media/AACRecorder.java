/*
 * A single AudioRecorder bound to an AACEncoder and shared through api; the private constructor
 * prevents other instances.
 */
package android.goscam.media;

/** The app's single microphone recorder, encoding to AAC. */
public class AACRecorder extends AudioRecorder {
    public static final AACRecorder api = new AACRecorder();

    private AACRecorder() {
        super(new AACEncoder());
    }
}
