/*
 * A mutable holder for surface size, output size, an output file and a lastScene flag that
 * defaults to false.
 */
package android.uudom.media;

import java.io.File;

public class SnapshotOptions{
	
	public int surfaceWidth;
	public int surfaceHeight;
	public int width;
	public int height;
	public File file;
	public boolean lastScene=false;
		
	public SnapshotOptions(){
		lastScene=false;
	}	
}
