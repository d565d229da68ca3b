/*
 * Stores timestamped video and audio frames in one file: a 256-byte little-endian header with a
 * meta, a video and an audio section, followed by frames that each carry a 28-byte big-endian
 * DATA_HEAD and a payload. A box opened for writing writes the header at once, then appends frames
 * through writeMediaFrame, which counts frames, bytes and first and last timestamps per type;
 * close truncates the file and patches those counters into the header. A box opened for reading
 * parses the header into its public fields, and readMediaFrame then walks the frames one by one
 * from the file pointer. The static readMeta, readVideoHead and readAudioHead helpers serialize
 * box fields into bytes, writeMeta, writeVideoHead and writeAudioHead parse bytes back into a box,
 * and the get*Info helpers turn the fields into log strings.
 */
package android.goscam.media.ipc;

import static com.tutk.IOTC.Packet.byteArrayToInt_Big;
import static com.tutk.IOTC.Packet.byteArrayToInt_Little;
import static com.tutk.IOTC.Packet.byteArrayToLong_Little;
import static com.tutk.IOTC.Packet.intToByteArray_Little;
import static com.tutk.IOTC.Packet.longToByteArray_Little;

import android.goscam.dbg.dbg;

import com.tutk.IOTC.Packet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GosMediaBox {
	
	public static final int VERSION = 0x1000;
	
	/**
	 * Only the first SIZEOF_META (16) bytes of this 18-character tag are stored, and writeMeta
	 * compares against that same 16-character prefix.
	 */
	public static final String META = "ZALDEFEN-MEDIA-BOX";
	public static final int SIZEOF_META = 16;
	public static final int SIZEOF_METAEXTRA = 32 + 4;
	/**
	 * 16 tag bytes + version + video offset + audio offset + 36 extra bytes = 64, which is also
	 * where the video section starts.
	 */
	public static final int SIZEOF_METAHEAD = SIZEOF_META + 4 + 4 + 4 + SIZEOF_METAEXTRA;;
	/**
	 * Minimum buffer length, counted from the given offset, that writeMeta checks before parsing.
	 */
	public static final int SIZEOF_METAHEAD_FILLED = 32;
	
	public static final int VIDEOTYPE_H264 = 0x11;
	public static final int VIDEOTYPE_JPEG = 0x12;
	public static final int VIDEOTYPE_HEVC = 0x13;
	public static final int SIZEOF_VPROFILE = 8;
	public static final int SIZEOF_VTSEXTRA = 8;
	/**
	 * Each section reserves 96 bytes, of which 64 hold fields: six ints, 8 profile bytes, begin
	 * and end timestamps, 8 extra bytes and two longs.
	 */
	public static final int SIZEOF_VIDEOHEAD = 96;
	public static final int SIZEOF_VIDEOHEAD_FILLED = 64;
	
	public static final int AUDIOTYPE_AAC = 0x21;
	public static final int AUDIOTYPE_AACLC = 0x22;
	public static final int SIZEOF_APROFILE = 8;
	public static final int SIZEOF_ATSEXTRA = 8;
	public static final int SIZEOF_AUNUSED = 4 * 3;
	public static final int SIZEOF_AUDIOHEAD = 96;
	public static final int SIZEOF_AUDIOHEAD_FILLED = 64;

	/**
	 * 64 + 96 + 96: the meta, video and audio sections back to back; frames start right after
	 * these 256 bytes.
	 */
	public static final int SIZEOF_BOX = 256;

	/**
	 * Video at 64 and audio at 64 + 96 = 160 are only defaults; a header parsed from a file
	 * replaces them with its stored offsets.
	 */
	public static final int OFFSET_VIDEO = (SIZEOF_METAHEAD);
	public static final int OFFSET_AUDIO = (SIZEOF_METAHEAD + SIZEOF_VIDEOHEAD);
	
	public int version = VERSION;
	/**
	 * The serializers and section parsers locate the video and audio sections through these two
	 * fields, so a parsed meta section decides where the rest is read.
	 */
	public int voffset = OFFSET_VIDEO;
	public int aoffset = OFFSET_AUDIO;
	
	// METAHEAD
	public String meta = META;
		/**
		 * Copied as raw bytes between the buffer and the header; nothing here interprets them.
		 */
		public byte[] metaExtra = new byte[SIZEOF_METAEXTRA];
		
	// VIDEOHEAD
	public int vtype = VIDEOTYPE_H264;
	public int vwidth = 0;
	public int vheight = 0;
	public int vflags = 0;
	public int vfps = 0;
	public int vgop = 0;
		public byte[] vprof = new byte[SIZEOF_VPROFILE];
	/**
	 * Zero means no video frame has been counted yet: writeMediaFrame takes the first nonzero
	 * timestamp as the begin value.
	 */
	public int vtsBegin = 0;
	public int vtsEnd = 0;
		public byte[] vtsExtra = new byte[SIZEOF_VTSEXTRA];
	
	public int vtsTemp = 0;

	/**
	 * Payload bytes and frame count of video appended through writeMediaFrame; close patches them
	 * into the file header.
	 */
	public long vbytes = 0;
	public long vframes = 0;
	
	// AUDIOHEAD
	public int atype = AUDIOTYPE_AACLC;
	/**
	 * Two ints stored between the audio type and the flags, carried through without
	 * interpretation.
	 */
	public int[] areverse = new int[2];
	public int aflags = 0x00;
	public int asamplingRate = SAMPLERATE_16K;
	public int achannels = 0;
		public byte[] aprof = new byte[SIZEOF_APROFILE];
	public int atsBegin = 0;
	public int atsEnd = 0;
		public byte[] atsExtra = new byte[SIZEOF_ATSEXTRA];
	
	public int atsTemp = 0;
	
	public long abytes = 0;
	public long aframes = 0;
	
	
	public static final int SAMPLERATE_8K = 8000;
	public static final int SAMPLERATE_16K = 16000;
	private static final int DEF_SAMPLINGRATE = SAMPLERATE_16K;
	
	private static final int DEF_CHANNELS = 2;
	
	/**
	 * Makes writeHeader a one-shot call; a second call returns false.
	 */
	public boolean isHeaderWritten = false;
	/**
	 * Gates every frame read and write; close clears it first.
	 */
	public boolean ready = false;
	/**
	 * Decides whether close truncates the file and patches the statistics.
	 */
	public boolean readOnly = false;
	
	/**
	 * Created only by the write-mode branch of the constructor; writeMediaFrame locks it, so that
	 * method needs a box opened for writing.
	 */
	private Lock mLock;
	
	private RandomAccessFile mRandomAccessFile;
	
	/**
	 * Box with default fields and no file; the static info helpers use it as a scratch holder for
	 * parsing.
	 */
	public GosMediaBox() {
		this(null, 0, 0, 0, 0, 0, true);
	}
	
	public GosMediaBox(String filePath) {
		this(filePath, 0, 0, 0, 0, 0, true);
	}
	
	/**
	 * Write mode with a 16 kHz sampling rate and two channels.
	 */
	public GosMediaBox(String filePath, int width, int height, int fps) {
		this(filePath, width, height, fps, SAMPLERATE_16K, DEF_CHANNELS);
	}
	
	public GosMediaBox(String filePath, int width, int height, int fps, int samplingRate, int channels) {
		this(filePath, width, height, fps, samplingRate, channels, false);
	}
		
	/**
	 * Opens filePath for reading when bRead is true, otherwise for writing with the given formats.
	 * A null or empty path leaves a box with no file and ready false, and a missing file is only
	 * logged, so callers must check ready.
	 */
	public GosMediaBox(String filePath, int width, int height, int fps, int samplingRate, int channels, boolean bRead) {
		try {
			version = VERSION;
			voffset = OFFSET_VIDEO;
			aoffset = OFFSET_AUDIO;
			meta = META;
			ready =  false;
			readOnly = bRead;
			
			if (filePath == null || filePath.length() <= 0)
				return;
			
			if (bRead) {
				mRandomAccessFile = new RandomAccessFile(filePath, "r");
				// Reads the whole 256-byte header and parses it into this box; the parse loads
				// voffset and aoffset before the sections are read. Afterwards the file pointer
				// sits at the first frame.
				byte[] headbuf = new byte[SIZEOF_BOX];
				try {
					mRandomAccessFile.seek(0);
					mRandomAccessFile.read(headbuf);
					ready = writeGMHeader(headbuf, 0, this);
					String metaStr = getMetaInfo(this);
					dbg.i("meta="+metaStr);
					String videoStr = getVideoInfo(this);
					dbg.i("video="+videoStr);
					String audioStr = getAudioInfo(this);
					dbg.i("audio="+audioStr);
					// ready ends up true whenever the read does not throw; the parse result
					// assigned above is replaced here.
					ready = true;
				} catch (IOException ie) {
					ready = false;
					dbg.e(ie);
					ie.printStackTrace();
				}
			} else {
				// "rw" keeps any bytes already in the file; close later truncates it to the end of
				// the last frame written.
				mRandomAccessFile = new RandomAccessFile(filePath, "rw");
				mLock = new ReentrantLock();
				vtype = VIDEOTYPE_H264;
				vwidth = width;
				vheight = height;
				vfps = fps;
				atype = AUDIOTYPE_AACLC;
				asamplingRate = samplingRate;
				achannels = channels;

				dbg.i("sssssssssssssssssssssssssssssssss");
				String metaStr = getMetaInfo(this);
				dbg.i("meta="+metaStr);
				String videoStr = getVideoInfo(this);
				dbg.i("video="+videoStr);
				String audioStr = getAudioInfo(this);
				dbg.i("audio="+audioStr);
				
				// writeHeader refuses to run unless ready is already true, so it is set first; the
				// result of writeHeader then decides the final value.
				ready = true;
				ready = writeHeader();

			}
		} catch (FileNotFoundException e) {
			dbg.e(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * 28-byte per-frame header of seven big-endian ints (ByteBuffer's default order), unlike the
	 * little-endian box header. The first int packs the key-frame flag in its low byte and the
	 * alarm flag in the next byte.
	 */
	public static class DATA_HEAD {
		public static final int DATATYPE_VIDEO = 0;
		public static final int DATATYPE_AUDIO = 1;
		public static final int SIZE = 28;

	    public int iKeyFrame;//是否是I帧
	    public int iDataType;//帧类型，可以用来区分音频或视频
	    public int iDataSize;//帧大小
	    public int gs_frameRate_samplingRate;//<FPS | 采样率>
	    public long lTime;//时间戳
	    public int gs_video_cap;
	    public int gs_reserved;//<预留>
	    public boolean isKeyFrame;
	    public boolean isAlarmFrame;
	    
	    /**
	     * Reads the type from the second int without building a DATA_HEAD, in the same big-endian
	     * order the constructor uses.
	     */
	    public static int getDataType(byte[] headbuf) {
	    	return byteArrayToInt_Big(headbuf, 4);
	    }
	    
	    /**
	     * The fifth int, at byte 16, is the timestamp slot.
	     */
	    public static int getTimestamp(byte[] headbuf) {
	    	return byteArrayToInt_Big(headbuf, 16);
	    }
	    
	    public DATA_HEAD() {
	    	
	    }
	    
	    /**
	     * Needs at least 28 bytes, otherwise ByteBuffer throws BufferUnderflowException.
	     */
	    public DATA_HEAD(byte[] headbuf) {
	    	ByteBuffer bbuf = ByteBuffer.wrap(headbuf);
	    	int nTmp = bbuf.getInt();
	    	iKeyFrame = (nTmp & 0x000000FF);
	    	isKeyFrame = (iKeyFrame != 0);
	    	isAlarmFrame = ((nTmp & 0x0000FF00) != 0);
	    	iDataType = bbuf.getInt();
	    	iDataSize = bbuf.getInt();
	    	gs_frameRate_samplingRate = bbuf.getInt();
	    	// The timestamp is kept as an unsigned 32-bit value: a stored int of -1 becomes
	    	// 4294967295.
	    	lTime = ((long)bbuf.getInt()) & 0x00000000FFFFFFFFl;
	    	gs_video_cap = bbuf.getInt();
	    	gs_reserved = bbuf.getInt();
	    }
	    
	    /**
	     * Inverse of the byte constructor. isKeyFrame is not read, only the low byte of iKeyFrame,
	     * so an iKeyFrame of 0x101 is stored as 1; lTime keeps only its low 32 bits.
	     */
	    public final static byte[] toBytes(DATA_HEAD dhead) {
	    	byte[] headbuf = new byte[SIZE];
	    	ByteBuffer bbuf = ByteBuffer.wrap(headbuf);
	    	bbuf.position(0);
	    	int nTmp = (dhead.iKeyFrame & 0x000000FF) | 
	    			(((dhead.isAlarmFrame ? 1 : 0) << 8) & 0x0000FF00);
	    	bbuf.putInt(nTmp);
	    	bbuf.putInt(dhead.iDataType);
	    	bbuf.putInt(dhead.iDataSize);
	    	bbuf.putInt(dhead.gs_frameRate_samplingRate);
	    	bbuf.putInt((int)(dhead.lTime & 0x00000000FFFFFFFFl));
	    	bbuf.putInt(dhead.gs_video_cap);
	    	bbuf.putInt(dhead.gs_reserved);
	    	return bbuf.array();
	    }
	}	
	
	/**
	 * Frame header plus its payload and the picture size that readMediaFrame copies from the box
	 * header.
	 */
	public static class GMBFrame extends DATA_HEAD{
		public byte[] dataBuf;
		public int width;
		public int height;
		
		public GMBFrame(byte[] headBuf) {
			super(headBuf);
		}
		
		/**
		 * Checks before allocating, so a size larger than what is left throws without creating the
		 * array; on success the buffer position advances by iDataSize.
		 */
		public void parseData(ByteBuffer bbuf) {
			if (iDataSize > bbuf.remaining()) {
				throw new BufferUnderflowException();
			}
			dataBuf = new byte[iDataSize];
			bbuf.get(dataBuf);
		}
	}

	public interface OnGosMediaBoxCallback {
		public void onNewVideoFrame(GMBFrame frame);
		public void onNewAudioFrame(GMBFrame frame);
	}
	
	/**
	 * Serializes all three sections into 256 bytes and writes them at file offset 0, which leaves
	 * the pointer at 256, where frames follow. Returns false when not ready or when the header was
	 * already written.
	 */
	public boolean writeHeader() {
		boolean ret = true;
		
		if (!ready || isHeaderWritten) {
			dbg.i("not ready or isHeaderWritten");
			return false;
		}
		
		byte[] headbuf = readGMHeader(this);
		
		if (mRandomAccessFile == null) {
			ret =  false;
		} else {
			try {
				mRandomAccessFile.seek(0);
				mRandomAccessFile.write(headbuf);
				isHeaderWritten = true;
				ret = true;
			} catch (IOException e) {
				dbg.e(e);
				e.printStackTrace();
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Uses frame.iDataSize as the byte count, so dataBuf must hold at least that many bytes.
	 */
	public final boolean writeGFrame(GMBFrame frame) {
		return writeGFrame(frame, frame.dataBuf, frame.iDataSize);
	}
	
	/**
	 * Goes through the raw writer, so frames written this way are not counted in the statistics
	 * that close writes into the header.
	 */
	public final boolean writeGFrame(DATA_HEAD dhead, byte[] frameData, int dataSize) {
		byte[] headbuf = DATA_HEAD.toBytes(dhead);
		return wirteMediaFrame(headbuf, headbuf.length, frameData, dataSize);
	}
	
	// raw write: no statistics update and no locking
	public final boolean wirteMediaFrame(byte[] frameHeader, int headerSize, byte[] frameData, int dataSize) {
		boolean ret = false;
		if (!ready) return ret;
		try {
			if (mRandomAccessFile != null) {
				mRandomAccessFile.write(frameHeader, 0, headerSize);
				mRandomAccessFile.write(frameData, 0, dataSize);
				ret = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			dbg.e(e);
		}
		return ret;
	}
	
	/**
	 * Patches only timestamps and counters in place: in each section, begin and end sit at bytes
	 * 32 and 36 and bytes and frames at 48 and 56, so video begin lands at 64 + 32 = 96. It moves
	 * the pointer into the header, so no frame may be appended after it.
	 */
	private final void reWriteHead() {
		try {
			mRandomAccessFile.seek(voffset + 32);
			mRandomAccessFile.write(Packet.intToByteArray_Little(vtsBegin));
			mRandomAccessFile.write(Packet.intToByteArray_Little(vtsEnd));
			mRandomAccessFile.seek(voffset + 32 + 4 + 4 + SIZEOF_VTSEXTRA);
			mRandomAccessFile.write(Packet.longToByteArray_Little(vbytes));
			mRandomAccessFile.write(Packet.longToByteArray_Little(vframes));	
			
			mRandomAccessFile.seek(aoffset + 32);
			mRandomAccessFile.write(Packet.intToByteArray_Little(atsBegin));
			mRandomAccessFile.write(Packet.intToByteArray_Little(atsEnd));
			mRandomAccessFile.seek(aoffset + 32 + 4 + 4 + SIZEOF_ATSEXTRA);
			mRandomAccessFile.write(Packet.longToByteArray_Little(abytes));
			mRandomAccessFile.write(Packet.longToByteArray_Little(aframes));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one frame and updates the per-type statistics that close writes back into the
	 * header. The header must follow the big-endian DATA_HEAD layout, because type and timestamp
	 * are read from bytes 4 and 16.
	 */
	public boolean writeMediaFrame(byte[] frameHeader, int headerSize, byte[] frameData, int dataSize) {
		boolean ret = false;
		if (!ready) return ret;

		int type = DATA_HEAD.getDataType(frameHeader);
		int timestamp = DATA_HEAD.getTimestamp(frameHeader);
		// Zero serves as "not set", so audio timestamps 0, 40, 80 give begin 40 and end 80. Types
		// other than 0 and 1 are written but not counted.
		if (type == DATA_HEAD.DATATYPE_AUDIO) {
			if (atsBegin == 0) {
				atsBegin = timestamp;
			}
			atsEnd = timestamp;
			aframes++;
			abytes += dataSize;
		} else if (type == DATA_HEAD.DATATYPE_VIDEO) {
			if (vtsBegin == 0) {
				vtsBegin = timestamp;
			}
			vtsEnd = timestamp;
			vframes++;
			vbytes += dataSize;
		}
		// Only the two writes are under the lock, so a header and its payload are written together
		// with respect to other writeMediaFrame calls.
		mLock.lock();
		try {
			if (mRandomAccessFile == null) {
				return ret = false;
			}

			mRandomAccessFile.write(frameHeader, 0, headerSize);
			mRandomAccessFile.write(frameData, 0, dataSize);
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
			dbg.e(e);
		} finally {
			mLock.unlock();
		}
		return ret;
	}
	
	/**
	 * Reads the next frame at the file pointer, returning null at end of file or when the payload
	 * would run past the file end. Width and height come from the box header, not from the frame.
	 */
	public GMBFrame readMediaFrame() {
		byte[] headbuf = readMediaHeader();
		if (headbuf == null) return null;
		
		GMBFrame frame = new GMBFrame(headbuf);
		frame.width = vwidth;
		frame.height = vheight;
		dbg.i(frame.iDataType, frame.iDataSize, frame.iKeyFrame, frame.width, frame.height, frame.lTime);
		frame.dataBuf = readMediaFrame(frame.iDataSize);
		return frame.dataBuf == null ? null : frame;
	}
	
	/**
	 * Refuses sizes larger than what remains and leaves the pointer in place: with a length of
	 * 1000 and the pointer at 990, a size of 20 returns null.
	 */
	public final byte[] readMediaFrame(int size) {
		if (!ready || mRandomAccessFile == null || size < 0) 
			return null;
		try {
			long remaining = mRandomAccessFile.length() - mRandomAccessFile.getFilePointer();
			if (size > remaining) {
				return null;
			}
			byte[] data = new byte[size];
			mRandomAccessFile.read(data);
			return data;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public final byte[] readMediaHeader() {
		if (!ready || mRandomAccessFile == null) 
			return null;
		try {
			// 28 matches DATA_HEAD.SIZE; the method returns null only when the pointer is already
			// at end of file.
			byte[] headbuf = new byte[28];
			if (mRandomAccessFile.read(headbuf) == -1)
				return null;
			return headbuf;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Truncates at the current pointer before reWriteHead moves it, so the file ends right after
	 * the last frame, then patches the statistics. A read-only box is only closed.
	 */
	public void close() {
		try {
			this.ready = false;
			if (mRandomAccessFile != null) {
				if (!readOnly) {
					mRandomAccessFile.setLength(mRandomAccessFile.getFilePointer());
					reWriteHead();
				}
				mRandomAccessFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	// META-FRAME
	public final static boolean readMeta(GosMediaBox box, byte[] dst, int offset) {

		// Copies the meta fields into dst at offset: the tag, then version, voffset and aoffset as
		// little-endian ints, then metaExtra, 64 bytes in all. Logs and returns false when those
		// 64 bytes do not fit.
		if (box == null || dst == null || offset < 0 || (dst.length < offset + SIZEOF_METAHEAD)) {
			dbg.i("readMeta failed");
			return false;
		}
		
		int index = offset;
		System.arraycopy(box.meta.getBytes(), 0, dst, index, SIZEOF_META); index += SIZEOF_META;
		System.arraycopy(intToByteArray_Little(box.version), 0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.voffset), 0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.aoffset), 0, dst, index, 4); index += 4;
		System.arraycopy(box.metaExtra, 0, dst, index, SIZEOF_METAEXTRA); index += SIZEOF_METAEXTRA;
		
		return true;
	}
	
	/**
	 * Returns a zero-filled 64-byte buffer holding the meta section, or null for a null box.
	 */
	public final static byte[] readMeta(GosMediaBox box) {
		if (box == null) return null;
		byte[] headbuf = new byte[SIZEOF_METAHEAD];
		readMeta(box, headbuf, 0);
		return headbuf;
	}
	
	/**
	 * Writes the 64 filled bytes of the video section at offset; the other 32 reserved bytes in
	 * dst are left as they are.
	 */
	public final static boolean readVideoHead(GosMediaBox box, byte[] dst, int offset) {
		if (box == null || dst == null || offset < 0 || (dst.length < offset + SIZEOF_VIDEOHEAD)) {
			dbg.i("readVideoHead failed");
			return false;
		}
		
		int index = offset;
		System.arraycopy(intToByteArray_Little(box.vtype),   0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.vwidth),  0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.vheight), 0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.vflags),  0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.vfps),    0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.vgop),    0, dst, index, 4); index += 4;
		System.arraycopy(box.vprof, 0, dst, index, SIZEOF_VPROFILE); index += SIZEOF_VPROFILE;
		System.arraycopy(intToByteArray_Little(box.vtsBegin),	0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.vtsEnd),	    0, dst, index, 4); index += 4;
		System.arraycopy(box.vtsExtra, 0, dst, index, SIZEOF_VTSEXTRA); index += SIZEOF_VTSEXTRA;
		System.arraycopy(longToByteArray_Little(box.vbytes),	0, dst, index, 8); index += 8;
		System.arraycopy(longToByteArray_Little(box.vframes),	0, dst, index, 8); index += 8;
		return true;
	}
	
	public final static byte[] readVideoHead(GosMediaBox box) {
		if (box == null) return null;
		byte[] headbuf = new byte[SIZEOF_VIDEOHEAD];
		readVideoHead(box, headbuf, 0);
		return headbuf;
	}
	
	/**
	 * Same layout as the video section, with the two areverse ints in the slots that hold width
	 * and height there.
	 */
	public final static boolean readAudioHead(GosMediaBox box, byte[] dst, int offset) {
		if (box == null || dst == null || offset < 0 || (dst.length < offset + SIZEOF_AUDIOHEAD)) {
			dbg.i("readAudioHead failed");
			return false;
		}
	
		int index = offset;
		System.arraycopy(intToByteArray_Little(box.atype),	0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.areverse[0]), 0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.areverse[1]),     0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.aflags),     0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.asamplingRate),     0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.achannels),     0, dst, index, 4); index += 4;
		System.arraycopy(box.aprof, 0, dst, index, SIZEOF_APROFILE); index += SIZEOF_APROFILE;
		System.arraycopy(intToByteArray_Little(box.atsBegin),	0, dst, index, 4); index += 4;
		System.arraycopy(intToByteArray_Little(box.atsEnd),	    0, dst, index, 4); index += 4;
		System.arraycopy(box.atsExtra, 0, dst, index, SIZEOF_ATSEXTRA); index += SIZEOF_ATSEXTRA;
		System.arraycopy(longToByteArray_Little(box.abytes),	0, dst, index, 8); index += 8;
		System.arraycopy(longToByteArray_Little(box.aframes),	0, dst, index, 8); index += 8;
		return true;
	}
	
	public final static byte[] readAudioHead(GosMediaBox box) {
		if (box == null) return null;
		byte[] headbuf = new byte[SIZEOF_AUDIOHEAD];
		readAudioHead(box, headbuf, 0);
		return headbuf;
	}

	/**
	 * Builds the full 256-byte header, placing each section at the box's own offset; a section
	 * whose offset does not fit makes its writer return false, and that area stays zero.
	 */
	public final static byte[] readGMHeader(GosMediaBox box) {
		byte[] headbuf = new byte[SIZEOF_BOX];
		readMeta(box, headbuf, 0);
		readVideoHead(box, headbuf, box.voffset);
		readAudioHead(box, headbuf, box.aoffset);
		return headbuf;
	}
	
	/**
	 * Parses the meta section first, because it loads voffset and aoffset for the two section
	 * parsers. Succeeds when the tag matches and at least one section fits; any exception from bad
	 * offsets yields false.
	 */
	public final static boolean writeGMHeader(byte[] headbuf, int offset, GosMediaBox box) {
		boolean ret = true;
		try {
			boolean res0 = writeMeta(headbuf, offset, box);
			boolean res1 = writeVideoHead(headbuf, offset, box);
			boolean res2 = writeAudioHead(headbuf, offset, box);
			if (!res0 || !(res1 | res2)) {
				ret = false;
			}
		} catch (Exception e) {
			dbg.e(e);
			ret = false;
		}
		return ret;
	}
	
	// META-HEAD
	public final static boolean writeMeta(byte[] headbuf, int offset, GosMediaBox box) {
		// Parses a meta section from headbuf at offset into box, the inverse of readMeta.
		if (box == null || headbuf == null || offset < 0 || (headbuf.length < offset + SIZEOF_METAHEAD_FILLED)) {
			return false;
		}
		
		int index = offset;
		try {
			// The tag must decode to exactly the first 16 characters of META, which is all readMeta
			// writes. Any other 16 bytes mark the data as not being a media box, and the fields after
			// the tag are then left untouched.
			box.meta = new String(headbuf, index, SIZEOF_META, "UTF-8"); index += SIZEOF_META;
		} catch (Exception e) {
			dbg.e(e);
			return false;
		}
		
		if (box.meta == null || !box.meta.equals(META.substring(0, SIZEOF_META))) {
			return false;
		}

		// These fields are read only after the tag matched; from here on, voffset and aoffset come
		// from the data.
		box.version = byteArrayToInt_Little(headbuf, index); index += 4;
		box.voffset = byteArrayToInt_Little(headbuf, index); index += 4;
		box.aoffset = byteArrayToInt_Little(headbuf, index); index += 4;
		System.arraycopy(headbuf, index, box.metaExtra, 0, SIZEOF_METAEXTRA); index += SIZEOF_METAEXTRA;
		return true;
	}
	
	/**
	 * Parses the 64 filled video bytes at offset + box.voffset into box: with an offset of 0 and a
	 * voffset of 64 it reads bytes 64 to 127 and needs a buffer of at least 128.
	 */
	public final static boolean writeVideoHead(byte[] headbuf, int offset, GosMediaBox box) {
		if (headbuf == null || offset < 0 || box == null || box.voffset < 0 || (headbuf.length < box.voffset+offset+SIZEOF_VIDEOHEAD_FILLED)) {
			return false;
		}
		
		offset += box.voffset;
		box.vtype	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.vwidth	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.vheight	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.vflags	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.vfps	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.vgop	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		
		System.arraycopy(headbuf, offset, box.vprof, 0, SIZEOF_VPROFILE); offset += SIZEOF_VPROFILE;
		
		box.vtsBegin  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.vtsEnd	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		
		System.arraycopy(headbuf, offset, box.vtsExtra, 0, SIZEOF_VTSEXTRA); offset += SIZEOF_VTSEXTRA;
		
		box.vbytes	  = byteArrayToLong_Little(headbuf, offset); offset += 8;
		box.vframes	  = byteArrayToLong_Little(headbuf, offset); offset += 8;
		return true;
	}
	
	/**
	 * Audio counterpart of writeVideoHead at offset + box.aoffset; with the default 160 it needs a
	 * buffer of at least 224 bytes.
	 */
	public final static boolean writeAudioHead(byte[] headbuf, int offset, GosMediaBox box) {
		if (headbuf == null || offset < 0 || box == null || box.aoffset < 0 || (headbuf.length < box.aoffset+offset+SIZEOF_AUDIOHEAD_FILLED)) {
			return false;
		}
		
		offset += box.aoffset;
		box.atype	  	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.areverse[0]	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.areverse[1]	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.aflags	  		= byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.asamplingRate	= byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.achannels	    = byteArrayToInt_Little(headbuf, offset); offset += 4;
		
		System.arraycopy(headbuf, offset, box.aprof, 0, SIZEOF_APROFILE); offset += SIZEOF_APROFILE;
		
		box.atsBegin  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		box.atsEnd	  = byteArrayToInt_Little(headbuf, offset); offset += 4;
		
		System.arraycopy(headbuf, offset, box.atsExtra, 0, SIZEOF_ATSEXTRA); offset += SIZEOF_ATSEXTRA;
		
		box.abytes	  = byteArrayToLong_Little(headbuf, offset); offset += 8;
		box.aframes	  = byteArrayToLong_Little(headbuf, offset); offset += 8;
		return true;
	}
	
	/**
	 * Parses a meta section into a scratch box and formats it, or returns INVALID-GMBOX when the
	 * tag does not match or the buffer is too short.
	 */
	public final static String getMetaInfo(byte[] headbuf, int offset) {
		GosMediaBox box = new GosMediaBox();
		return writeMeta(headbuf, offset, box) ? getMetaInfo(box) : "INVALID-GMBOX";
	}
	
	/**
	 * The video offset is passed in because no meta section is parsed here to supply it.
	 */
	public final static String getVideoInfo(byte[] headbuf, int offset, int voffset) {
		if (headbuf == null || offset < 0 || voffset < 0) {
			return "INVALID-GMBOX";
		}
		
		GosMediaBox box = new GosMediaBox();
		box.voffset = voffset;
		return writeVideoHead(headbuf, offset, box) ? getVideoInfo(box) : "INVALID-GMBOX";
	}
	
	public final static String getAudioInfo(byte[] headbuf, int offset, int aoffset) {
		if (headbuf == null || offset < 0 || aoffset < 0) {
			return "INVALID-GMBOX";
		}
		
		GosMediaBox box = new GosMediaBox();
		box.aoffset = aoffset;
		return writeAudioHead(headbuf, offset, box) ? getAudioInfo(box) : "INVALID-GMBOX";
	}
	
	/**
	 * Formats fields as KEY:value; pairs for logs, with version and offsets in hex; byte arrays
	 * are decoded with the platform charset, so zero bytes show up as NUL characters.
	 */
	public final static String getMetaInfo(GosMediaBox box) {
		if (box == null) {
			return "EMPTY-GMBOX";
		}
		
		StringBuilder info = new StringBuilder();
		info.append("META:").append(box.meta). append(";");
		info.append("VERS:").append(Integer.toHexString(box.version)). append(";");
		info.append("VOFS:").append(Integer.toHexString(box.voffset)). append(";");
		info.append("AOFS:").append(Integer.toHexString(box.aoffset)). append(";");
		info.append("MEXT:").append(new String(box.metaExtra)). append(";");
		
		return info.toString();
	}
	
	public final static String getVideoInfo(GosMediaBox box) {
		if (box == null) {
			return "EMPTY-GMBOX";
		}
		
		StringBuilder info = new StringBuilder();
		info.append("VTYPE:").append(Integer.toHexString(box.vtype)).append(";");
		info.append("VWIDTH:").append(Integer.toString(box.vwidth)).append(";");
		info.append("VHEIGHT:").append(Integer.toString(box.vheight)).append(";");
		info.append("VFLAGS:").append(Integer.toHexString(box.vflags)).append(";");
		info.append("VFPS:").append(Integer.toString(box.vfps)).append(";");
		info.append("VGOP:").append(Integer.toString(box.vgop)).append(";");
		info.append("VPROF:").append(new String(box.vprof)).append(";");
		info.append("VTSBEGIN:").append(Integer.toString(box.vtsBegin)).append(";");
		info.append("VTSEND:").append(Integer.toString(box.vtsEnd)).append(";");
		info.append("VTSEXTRA:").append(new String(box.vtsExtra)).append(";");
		info.append("VBYTES:").append(Long.toString(box.vbytes)).append(";");
		info.append("VFRAMES:").append(Long.toString(box.vframes)).append(";");

		return info.toString();
	}
	
	/**
	 * AFPS carries the sampling rate, and ACHANNELS is printed in hex, so 16 channels show as 10;
	 * the other numbers are printed in decimal.
	 */
	public final static String getAudioInfo(GosMediaBox box) {
		if (box == null) {
			return "EMPTY-GMBOX";
		}

		StringBuilder info = new StringBuilder();
		info.append("ATYPE:").append(Integer.toHexString(box.atype)).append(";");
		info.append("ARES0:").append(Integer.toString(box.areverse[0])).append(";");
		info.append("ARES1:").append(Integer.toString(box.areverse[1])).append(";");
		info.append("AFLAGS:").append(Integer.toString(box.aflags)).append(";");
		info.append("AFPS:").append(Integer.toString(box.asamplingRate)).append(";");
		info.append("ACHANNELS:").append(Integer.toHexString(box.achannels)).append(";");
		info.append("APROF:").append(new String(box.aprof)).append(";");
		info.append("ATSBEGIN:").append(Integer.toString(box.atsBegin)).append(";");
		info.append("ATSEND:").append(Integer.toString(box.atsEnd)).append(";");
		info.append("ATSEXTRA:").append(new String(box.atsExtra)).append(";");
		info.append("ABYTES:").append(Long.toString(box.abytes)).append(";");
		info.append("AFRAMES:").append(Long.toString(box.aframes)).append(";");
		
		return info.toString();
	}
}
