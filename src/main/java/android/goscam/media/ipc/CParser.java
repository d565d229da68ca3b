/*
 * Rebuilds media frames from network packets and reads each finished frame's 24-byte header into
 * one shared ANC_FRAME_INFO. A packet's 24-byte head gives its frame number, packet number and
 * data size, and the data lands at packet number times 1000 in a 147456-byte buffer. The
 * constructor's bSort picks the path. Unsorted, one buffer is ready once its first and last
 * packets and over half its bytes have arrived. Sorted, frames fill 20 slots and the
 * lowest-numbered complete one is handed out once more than 10 slots are busy. Call Open, then
 * GetFrame per packet, and ParseFrame when GetFrame returns 0.
 */
package android.goscam.media.ipc;

import android.goscam.dbg.dbg;

import com.tutk.IOTC.Packet;

public class CParser {
	public interface ANC_SP_CALLBACK {

	}

	/**
	 * Bounds each packet's write position, as checked in IsInFrame, and sizes every reassembly
	 * buffer; in sorted mode a frame whose header gives a total of this many bytes or more loses
	 * its slot.
	 */
	public final static int ANC_MAX_FRAME_LEN = 147456; // 144K
	/**
	 * Packet n's data is copied to offset n times this value, so a frame is contiguous only when
	 * every packet but the last carries exactly 1000 bytes; packet 2 with 500 bytes fills offsets
	 * 2000 to 2499.
	 */
	public final static int ANC_NET_PACKET_DATA_SIZE = 1000;
	/**
	 * Offset of the payload within each received packet; the head before it holds six 4-byte
	 * fields read by ANC_NET_PACKET_HEAD.
	 */
	public final static int ANC_NET_PACKET_HEAD_SIZE = 24;
	public final static int ANC_NET_PACKET_MAX_SIZE = ANC_NET_PACKET_DATA_SIZE + ANC_NET_PACKET_HEAD_SIZE; // =1024

	/**
	 * The first head field of every packet must equal this value, or both validity checks refuse
	 * the packet.
	 */
	public final static int ANC_MAGIC_FLAG = 0x4567;

	public final static int ANC_STREAM_UNKNOWN = 0x00;
	public final static int ANC_STREAM_MPEG4 = 0x01;
	public final static int ANC_STREAM_H264 = 0x02;
	public final static int ANC_STREAM_ANCPT = 0x03;
	public final static int ANC_STREAM_NEW = 0x04;
	public final static int ANC_STREAM_HB = 0x05;
	public final static int ANC_STREAM_AUDIO = 0x06;
	public final static int ANC_STREAM_PS = 0x07;
	public final static int ANC_STREAM_ANCSTD = 0x08;
	public final static int ANC_STREAM_ASF = 0x09;
	public final static int ANC_STREAM_HIK = 0x0a;

	/**
	 * Size of the header at the start of each frame's data; a frame's full length is the header's
	 * nByteNum plus this, e.g. 2976 + 24 = 3000.
	 */
	public final static int ANC_FRAME_HEAD_SIZE = 8 * 3;
	public final static int SIZEOF_ANC_NET_PACKET_HEAD = 24;
	public final static int SIZEOF_FRAMEINFO_T = 24;

	public final static int ANC_FRAME_TYPE_UNKNOWN = 0x00;
	public final static int ANC_FRAME_TYPE_VIDEO = 0x01;
	public final static int ANC_FRAME_TYPE_AUDIO = 0x02;
	public final static int ANC_FRAME_TYPE_DATA = 0x03;
	public final static int ANC_FRAME_TYPE_AUDIO_REC = 0x04;
	public final static int ANC_FRAME_TYPE_AUDIO_LIVE = 0x05;
	public final static int ANC_FRAME_TYPE_DATA_TEXT = 0x06;
	public final static int ANC_FRAME_TYPE_DATA_INTL = 0x07;

	public final static int ANC_AUDIO_PCM_ULAW = 0x01;
	public final static int ANC_AUDIO_G722 = 0x02;
	public final static int ANC_AUDIO_PCM_ALAW = 0x03;
	public final static int ANC_AUDIO_AAC = 0x04;
	public final static int ANC_AUDIO_G726 = 0x05;
	public final static int ANC_AUDIO_ADPCM = 0x06;

	/**
	 * Internal frame kinds derived from the frame header's codec id and flags; every comparison
	 * masks the kind with 0x0F first, which leaves these values unchanged.
	 */
	public final static int ANC_FRAME_FLAG_REC_A = 10;
	public final static int ANC_FRAME_FLAG_VP = 11;
	public final static int ANC_FRAME_FLAG_A = 13;
	public final static int ANC_FRAME_FLAG_VI = 14;

	public final static int ANC_FRAME_TYPE_VIDEO_I_FRAME = 0;
	public final static int ANC_FRAME_TYPE_VIDEO_P_FRAME = 1;
	public final static int ANC_FRAME_TYPE_VIDEO_B_FRAME = 2;
	public final static int ANC_FRAME_TYPE_VIDEO_S_FRAME = 3;

	public final static int ANC_CAPTURE_COMP_DIVX_MPEG4 = 1;
	public final static int ANC_CAPTURE_COMP_H264 = 2;
	public final static int ANC_CAPTURE_COMP_MPEG2 = 3;
	public final static int ANC_CAPTURE_COMP_MPEG1 = 4;
	public final static int ANC_CAPTURE_COMP_H263 = 5;
	public final static int ANC_CAPTURE_COMP_MJPG = 6;
	public final static int ANC_CAPTURE_COMP_FCC_MPEG4 = 7; // Not used
	public final static int ANC_CAPTURE_COMP_MS_MPEG4 = 8;
	public final static int ANC_CAPTURE_COMP_HIK = 9; // Not used

	/**
	 * Number of reassembly slots in sorted mode; each owns a 147456-byte buffer, so Open allocates
	 * 20 × 147456 = 2,949,120 bytes.
	 */
	public final static int FRAME_NUM_STORE = 20;
	/**
	 * GetFrame_Sort reports a frame ready only while more than this many slots are busy, so at
	 * least 11 frames are held back before output.
	 */
	public final static int FRAME_NUM_DISPLAY = 10;
	/**
	 * How far a frame number may fall below the expected or last one before it counts as a restart
	 * rather than a late packet: 30 or more behind is accepted, fewer is refused.
	 */
	public final static int FRAME_MAX_DRIFT = 30;

	/**
	 * Start value for minimum searches over frame numbers; an int frame number never equals it, so
	 * it also marks that nothing was found.
	 */
	public static final long MAX_FRAMENUM = 0xFFFFFFFFL;
	public static final long MAX_TS = 0xFFFFFFFFL;

	/**
	 * Negative results from GetFrame and the parse helpers; GetFrame returns 0 when a frame can be
	 * parsed.
	 */
	public static final int ERR_INVALID_DATA = -1;
	public static final int ERR_NOT_FRM_HEAD = -2;
	public static final int ERR_FRM_NOT_END = -3;
	public static final int ERR_GETFRM_ERR = -4;
	public static final int ERR_NOT_OPEN = -5;
	public static final int ERR_ALREADY_OPENED = -6;
	public static final int ERR_MEM_ALLOC_FAIL = -7;
	public static final int ERR_NULL_DATA = -8;

	public static final int ERR_GETFRM_MORE = 1;

	/**
	 * Reassembly slots for sorted mode; the entries stay null until Open creates them, so Reset
	 * and Close in sorted mode need Open to have run first.
	 */
	private FrameInfo[] m_FrameBuf = new FrameInfo[FRAME_NUM_STORE];
	/**
	 * Number of the last frame handed out in sorted mode; packets and slots of lower-numbered
	 * frames are judged against it.
	 */
	private int m_LastFrameNum;

	/**
	 * When true, an audio frame may end the wait for a first I-frame.
	 */
	private boolean m_bAllowAudioFirst = false;
	/**
	 * Bytes collected for the current unsorted frame, summed over packets rather than taken from
	 * their positions, so a lost middle packet leaves it short.
	 */
	private int m_FrameLen = 0;
	private boolean m_bOpened = false;
	/**
	 * The one output record; each successful parse overwrites it, and ParseFrame returns this same
	 * object.
	 */
	private ANC_FRAME_INFO frame_info = null;
	/**
	 * True until the first frame passes the start gate; while set, both frame-info parsers reject
	 * everything but an I-frame, or audio when allowed.
	 */
	private boolean m_bfirstFrm = true;
	/**
	 * Unsorted-mode tracking; -1 means no frame seen yet, which makes the next valid packet start
	 * a new frame.
	 */
	private int m_expPacketNo = -1;
	private int m_expFrameNo = -1;

	/**
	 * Set to 1 when packet 0 or the last packet (nPakcetCount - 1) of the current unsorted frame
	 * arrives; IsFrameEnd needs both.
	 */
	private int m_gotFrameHead = 0;
	private int m_gotFrameTail = 0;

	/**
	 * Unsorted reassembly buffer, allocated by Open and released by Close; packet 0's data at its
	 * start is the frame header.
	 */
	private byte[] m_FrameData = null;

	/**
	 * Chosen once in the constructor and selects the sorted or unsorted path in every public
	 * method.
	 */
	private boolean m_bSort;

	/**
	 * Fixes the mode and creates the output record, but packets are refused until Open has run.
	 */
	public CParser(ANC_SP_CALLBACK sp_cb, long nUser, boolean bSort) {
		m_bSort = bSort;
		frame_info = new ANC_FRAME_INFO();
	}

	public void release() {

	}

	/**
	 * Feeds one received packet of Len bytes: 0 means a frame is ready for ParseFrame,
	 * ERR_FRM_NOT_END means keep feeding, and the other negative codes mean the packet was
	 * refused.
	 */
	public int GetFrame(byte[] pBuf, int Len) {
		int ret = -1;
		if (m_bSort) {
			ret = GetFrame_Sort(pBuf, Len);
		} else {
			ret = GetFrame_NSort(pBuf, Len);
		}
		return ret;
	}

	/**
	 * Returns the shared frame record on success and null when closed or when no frame parses; the
	 * record's pHeader is the parser's own buffer, so read it before the next GetFrame.
	 */
	public ANC_FRAME_INFO ParseFrame() {
		ANC_FRAME_INFO frame = null;
		if (!m_bOpened) {
			frame = null;
		} else {
			int nRet;
			if (m_bSort) {
				// a return of 1 means the frame was dropped; try the next one
				do {
					nRet = ParseFrame_Sort();
				} while (nRet == 1);
				if (nRet != 0) {
					frame = null;
				} else {
					frame = frame_info;
				}
			} else {
				nRet = ParseFrame_NSort();
				if (nRet != 0) {
					frame = null;
				} else {
					frame = frame_info;
				}
			}
		}
		return frame;
	}

	/**
	 * Frees every busy slot whose frame number is below the one just delivered, complete or not,
	 * since such frames can no longer be shown in order; each one is logged.
	 */
	private void ObsoleteFrame_Sort(int nFrameNumBefore) {
		for (int i = 0; i < FRAME_NUM_STORE; i++) {
			if (m_FrameBuf[i].bUsed == 1) {
				if (m_FrameBuf[i].nFrameNo < nFrameNumBefore) {
					dbg.w(String.format("ObsoleteFrame_Sort: obsolete frame[nFrameType=%d, No=%d, nFrameLength=%d, nRecvSize=%d] !!!", m_FrameBuf[i].nFrameType,
							m_FrameBuf[i].nFrameNo, m_FrameBuf[i].nFrameLength, m_FrameBuf[i].nRecvSize));
					m_FrameBuf[i].bUsed = 0;
					m_FrameBuf[i].nFrameNo = 0;
					m_FrameBuf[i].nFrameLength = 0;
					m_FrameBuf[i].nFrameType = 0;
					m_FrameBuf[i].nRecvSize = 0;
					m_FrameBuf[i].nTimestamp = 0;
				}
			}
		}
	}

	/**
	 * Parses the lowest-numbered complete frame; returns 0 on success, 1 when that frame failed
	 * and was freed, ERR_GETFRM_ERR when no slot is ready and ERR_NOT_OPEN when closed. ParseFrame
	 * repeats on 1, so bad frames are skipped until one parses or none is ready.
	 */
	int ParseFrame_Sort() {
		int nRet = -4;
		if (!m_bOpened) {
			nRet = -5;
		} else {
			int nFrameIndex = GetDisplayFrameIndex();
			if (nFrameIndex >= 0) {
				if (m_FrameBuf[nFrameIndex].bUsed == 1) {
					// Parses straight from the slot's buffer, so frame_info.pHeader points into a
					// slot that later packets reuse.
					int nRetInfo = GetFrameInfo(m_FrameBuf[nFrameIndex].pbuf, m_FrameBuf[nFrameIndex].nFrameLength);
					if (nRetInfo == 0) {
						frame_info.nRequence = m_FrameBuf[nFrameIndex].nFrameNo;
						m_LastFrameNum = m_FrameBuf[nFrameIndex].nFrameNo;

						// Runs before this slot is cleared; the delivered frame's number is not
						// below itself, so only older slots go. Example: delivering frame 12 frees
						// the slots of frames 10 and 11.
						ObsoleteFrame_Sort(m_FrameBuf[nFrameIndex].nFrameNo);

						m_FrameBuf[nFrameIndex].bUsed = 0;
						m_FrameBuf[nFrameIndex].nFrameNo = 0;
						m_FrameBuf[nFrameIndex].nFrameLength = 0;
						m_FrameBuf[nFrameIndex].nFrameType = 0;
						m_FrameBuf[nFrameIndex].nRecvSize = 0;
						m_FrameBuf[nFrameIndex].nTimestamp = 0;

						nRet = 0;
					} else {
						// A frame that fails to parse, such as a P-frame before any I-frame, is
						// discarded so the next call can try the following frame.
						m_FrameBuf[nFrameIndex].bUsed = 0;
						m_FrameBuf[nFrameIndex].nFrameNo = 0;
						m_FrameBuf[nFrameIndex].nFrameLength = 0;
						m_FrameBuf[nFrameIndex].nFrameType = 0;
						m_FrameBuf[nFrameIndex].nRecvSize = 0;
						m_FrameBuf[nFrameIndex].nTimestamp = 0;

						nRet = 1;
					}
				}
			}
	
		}
		return nRet;
	}

	/**
	 * Classifies a sorted-mode frame from its header at offset 0 and fills frame_info, returning 0
	 * or ERR_INVALID_DATA; its steps match GetFrameInfo_NSort.
	 */
	int GetFrameInfo(byte[] pBuf, int nSize) {
		int nRet = 0;
		int nCodecType = 0;
		FRAMEINFO_t pFrameHead = new FRAMEINFO_t(pBuf,0);
		
		int nFrameType = 0;
		// Only the H264, MJPEG, AAC and G711A codec ids map to a codec; any other id leaves
		// nCodecType at 0.
		if (pFrameHead.codec_id == MEDIA_CODEC_VIDEO_H264) {
			nCodecType = ANC_CAPTURE_COMP_H264;

		} else if (pFrameHead.codec_id == MEDIA_CODEC_VIDEO_MJPEG) {
			nCodecType = ANC_CAPTURE_COMP_MJPG;

		} else if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_AAC) {
			nCodecType = ANC_AUDIO_AAC;
			nFrameType = ANC_FRAME_FLAG_A;

		} else if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_G711A) {
		
			nCodecType = ANC_AUDIO_PCM_ALAW;
			nFrameType = ANC_FRAME_FLAG_A;

		}

		// A flags value of 1 or 0 overrides the audio kind set above. Example: AAC with flags 2
		// stays live audio, while AAC with flags 0 becomes a P-frame and then fails the codec
		// check, because AAC is not in the video list.
		if (pFrameHead.flags == 1) {
			nFrameType = ANC_FRAME_FLAG_VI;
		} else if (pFrameHead.flags == 0) {
			nFrameType = ANC_FRAME_FLAG_VP;
		}
	
		
		// Until the first frame passes here, anything but an I-frame, or audio when
		// m_bAllowAudioFirst is set, returns ERR_INVALID_DATA; passing clears m_bfirstFrm even if
		// a later check then rejects the frame.
		if (m_bfirstFrm) {
			if ((m_bAllowAudioFirst == true) && (((nFrameType & 0x0F) == ANC_FRAME_FLAG_A) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_REC_A))) {
				m_bfirstFrm = false;
			} else {
				if ((nFrameType & 0x0F) == ANC_FRAME_FLAG_VI) {
					dbg.e("GetFrameInfo: I-Frame\r\n");

					m_bfirstFrm = false;
				} else {
					return ERR_INVALID_DATA;
				}
			}
		}

		// video frames need a video codec, audio frames an audio codec
		if ((((nFrameType & 0x0F) != ANC_FRAME_FLAG_VI) && ((nFrameType & 0x0F) != ANC_FRAME_FLAG_VP) || nCodecType == ANC_CAPTURE_COMP_DIVX_MPEG4 || nCodecType == ANC_CAPTURE_COMP_H264 || nCodecType == ANC_CAPTURE_COMP_MS_MPEG4)
				&& (((nFrameType & 0x0F) != ANC_FRAME_FLAG_A) && ((nFrameType & 0x0F) != ANC_FRAME_FLAG_REC_A) || nCodecType == ANC_AUDIO_PCM_ULAW || nCodecType == ANC_CAPTURE_COMP_H264 || nCodecType == ANC_AUDIO_AAC
						|| nCodecType == ANC_AUDIO_PCM_ALAW || nCodecType == ANC_AUDIO_ADPCM))

		{
			// A frame kind of 0, from an unknown codec id with flags neither 0 nor 1, passes the
			// codec check but is rejected here. MJPEG with flags 0 or 1 never gets this far, since
			// its codec is not in the video list.
			if (((((nFrameType & 0x0F) == ANC_FRAME_FLAG_VI) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_VP) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_A) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_REC_A)) == false)) {
				dbg.e("GetFrameInfo: nFrameType = %d error\r\n", nFrameType);
				dbg.e("codec_id = %d,flags = %d,cam_index = %d,onlineNum = %d,nByteNum = %d\r\n", pFrameHead.codec_id, pFrameHead.flags, pFrameHead.cam_index, pFrameHead.onlineNum, pFrameHead.nByteNum);
				return ERR_INVALID_DATA;
			} else {
				int nDataLen = 0;
				// Payload size is the frame length minus the 24-byte header, e.g. 3000 - 24 =
				// 2976.
				nDataLen = nSize - 24;
				// No copy is made: pHeader refers to the buffer passed in.
				frame_info.pHeader = pBuf;
				frame_info.nLength = nSize;
				frame_info.nFrameLength = nDataLen;

				// Fields a branch does not write, such as nEncodeType for audio, keep whatever the
				// previous frame left, because frame_info is reused.
				if (((nFrameType & 0x0F) == ANC_FRAME_FLAG_A) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_REC_A)) {
					frame_info.nType = ANC_FRAME_TYPE_AUDIO;
					if ((nFrameType & 0x0F) == ANC_FRAME_FLAG_A) {
						frame_info.nSubType = ANC_FRAME_TYPE_AUDIO_LIVE;
					} else {
						frame_info.nSubType = ANC_FRAME_TYPE_AUDIO_REC;
					}
				} else if (((nFrameType & 0x0F) == ANC_FRAME_FLAG_VI)) {
					if (nCodecType == ANC_CAPTURE_COMP_DIVX_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_MPEG4;
					} else if (nCodecType == ANC_CAPTURE_COMP_H264) {
						frame_info.nEncodeType = ANC_STREAM_H264;
					}else if (nCodecType == ANC_CAPTURE_COMP_MS_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_HIK;
					}
					frame_info.nType = ANC_FRAME_TYPE_VIDEO;
					frame_info.nSubType = ANC_FRAME_TYPE_VIDEO_I_FRAME;
				} else if (((nFrameType & 0x0F) == ANC_FRAME_FLAG_VP)) {
					if (nCodecType == ANC_CAPTURE_COMP_DIVX_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_MPEG4;
					} else if (nCodecType == ANC_CAPTURE_COMP_H264) {
						frame_info.nEncodeType = ANC_STREAM_H264;
					}else if (nCodecType == ANC_CAPTURE_COMP_MS_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_HIK;
					}
					frame_info.nType = ANC_FRAME_TYPE_VIDEO;
					frame_info.nSubType = ANC_FRAME_TYPE_VIDEO_P_FRAME;
				} else {
					if (nCodecType == ANC_CAPTURE_COMP_DIVX_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_MPEG4;
					} else if (nCodecType == ANC_CAPTURE_COMP_H264) {
						frame_info.nEncodeType = ANC_STREAM_H264;
					}else if (nCodecType == ANC_CAPTURE_COMP_MS_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_HIK;
					}
					frame_info.nType = ANC_FRAME_TYPE_VIDEO;
					frame_info.nSubType = ANC_FRAME_TYPE_VIDEO_B_FRAME;
				}

				// Format fields are set only for these codecs; AAC frames leave the previous
				// values in place.
				if (nCodecType == ANC_AUDIO_PCM_ULAW || nCodecType == ANC_AUDIO_PCM_ALAW || nCodecType == ANC_AUDIO_ADPCM) {
					frame_info.nChannels = 1;
					frame_info.nBitsPerSample = 16;
					frame_info.nSamplesPerSecond = 8000;
				}
				// Taken straight from the frame header, not from the slot's nTimestamp.
				frame_info.nTimeStamp = pFrameHead.timestamp;
			}
		} else {
			dbg.e("GetFrameInfo: nCodecType[%x] error\r\n", nCodecType);
			return ERR_INVALID_DATA;
		}
		return nRet;
	}

	/**
	 * Restarts stream state: the next frame must again be an I-frame or allowed audio, and a fresh
	 * frame_info replaces the old one, so records returned earlier stop changing. Buffers are
	 * kept; in sorted mode every slot is emptied and the last delivered number goes back to 0.
	 */
	public int Reset() {
		m_bfirstFrm = true;
		m_expPacketNo = -1;
		m_expFrameNo = -1;

		if (frame_info != null) {
			frame_info.release();
			frame_info = null;
		}

		frame_info = new ANC_FRAME_INFO();
		if (m_bSort == false) {
			m_FrameLen = 0;
			m_gotFrameHead = 0;
			m_gotFrameTail = 0;
		} else {
			m_LastFrameNum = 0;
			for (int i = 0; i < FRAME_NUM_STORE; i++) {
				m_FrameBuf[i].bUsed = 0;
				m_FrameBuf[i].nFrameNo = 0;
				m_FrameBuf[i].nFrameType = 0;
				m_FrameBuf[i].nFrameLength = 0;
				m_FrameBuf[i].nRecvSize = 0;
				m_FrameBuf[i].nTimestamp = 0;
			}
		}
		return 0;
	}

	/**
	 * Drops the reassembly buffers and marks the parser closed, after which GetFrame and
	 * ParseFrame refuse work until Open allocates again.
	 */
	public int Close() {
		if (m_bSort == false) {
			if (m_FrameData != null) {
				m_FrameData = null;
			}

		} else {
			for (int i = 0; i < FRAME_NUM_STORE; i++) {
				m_FrameBuf[i].pbuf = null;
			}
		}
		m_bOpened = false;
		return 0;
	}

	/**
	 * Unsorted-mode check: returns -1 to refuse, 1 when the packet starts a new frame and 0 when
	 * it continues the expected one.
	 */
	private int IsValidData(ANC_NET_PACKET_HEAD pkt, int Len) {
		int ret = -1;
		if (pkt.nNetFlag != ANC_MAGIC_FLAG) {
			String strLog = String.format("IsValidData: nNetFlag=%x error", pkt.nNetFlag);
			dbg.e(strLog);
		} else if (!IsInFrame(pkt, Len)) {
			dbg.e("IsValidData: packet out of frame", pkt.nPakcetNo, pkt.nBufferSize);
		} else {
			// A first packet or a higher frame number starts a new frame; GetFrame_NSort then
			// throws away any part of the older frame it held.
			if (m_expFrameNo == -1) {
				m_expFrameNo = pkt.nFrameNo;
				m_expPacketNo = 0;
				ret = 1;
			} else if (m_expFrameNo < pkt.nFrameNo) {
				m_expFrameNo = pkt.nFrameNo;
				m_expPacketNo = 0;
				ret = 1;
			} else if (m_expFrameNo > pkt.nFrameNo) {
				String strLog = String.format("frame lost--> exp=[%d,%d]->[%d,%d]", m_expFrameNo, m_expPacketNo, pkt.nFrameNo, pkt.nPakcetNo);
				dbg.i(strLog);
				if (m_expFrameNo - pkt.nFrameNo >= FRAME_MAX_DRIFT) {
					m_expFrameNo = pkt.nFrameNo;
					m_expPacketNo = 0;
					ret = 1;
				} else {
					strLog = String.format("IsValidData: frame drift");
					dbg.e(strLog);
				}
			} else {
				// Same frame: records the packet number after this one and continues the frame.
				m_expPacketNo = pkt.nPakcetNo + 1;
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Reports a frame complete once its first and last packets have both arrived and more than
	 * half of its bytes, per the header in packet 0's data, are collected.
	 */
	private boolean IsFrameEnd(byte[] buf) {
		if (m_gotFrameHead == 0 || m_gotFrameTail == 0) {
			return false;
		}
		FRAMEINFO_t pFrameHead = new FRAMEINFO_t(m_FrameData,0);

		// A mismatch is only logged; it shows up when packets were lost or a packet arrived twice.
		if (m_FrameLen != pFrameHead.nByteNum + ANC_FRAME_HEAD_SIZE) {
			String strLog = String.format("frame crupt [exp=%d]-[%d]", pFrameHead.nByteNum + ANC_FRAME_HEAD_SIZE, m_FrameLen);
			dbg.i(strLog);
		}

		// Half rule: a 3000-byte frame whose middle packet was lost has 2000 bytes, which exceeds
		// 1500, so it is returned with a gap at offsets 1000 to 1999.
		if (m_FrameLen > ((pFrameHead.nByteNum + ANC_FRAME_HEAD_SIZE) / 2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sorted-mode check returning 0 to accept or -1 to refuse; it keeps no per-frame expectation,
	 * only the last delivered number.
	 */
	private int IsValidData_Sort(ANC_NET_PACKET_HEAD pkt, int Len) {
		int ret = -1;
		if (pkt.nNetFlag != ANC_MAGIC_FLAG) {
			dbg.e("nNetFlag=%0x error\r\n", pkt.nNetFlag);
		} else if (!IsInFrame(pkt, Len)) {
			dbg.e("IsValidData_Sort: packet out of frame", pkt.nPakcetNo, pkt.nBufferSize);
		} else if (pkt.nFrameNo < m_LastFrameNum) {
			// Same drift rule as unsorted mode, against m_LastFrameNum: with frame 100 delivered,
			// frame 95 is refused and frame 60 accepted.
			if ((m_LastFrameNum - pkt.nFrameNo) >= FRAME_MAX_DRIFT) {
				ret = 0;
			} else {
				dbg.e("frame[%d] is later than last frame[%d]\r\n", pkt.nFrameNo, m_LastFrameNum);
			}
		} else {
			ret = 0;
		}
		return ret;
	}

	/** The packet's data lies within the Len bytes received and, at its packet number's place, within one frame. */
	private static boolean IsInFrame(ANC_NET_PACKET_HEAD pkt, int Len) {
		// The long product keeps a huge packet number from wrapping around. Example with Len 524:
		// nBufferSize may be at most 500, and packet 147 with 456 bytes ends at exactly 147456,
		// which still passes.
		return pkt.nPakcetNo >= 0 && pkt.nBufferSize >= 0 && pkt.nBufferSize <= Len - ANC_NET_PACKET_HEAD_SIZE
				&& (long) pkt.nPakcetNo * ANC_NET_PACKET_DATA_SIZE + pkt.nBufferSize <= ANC_MAX_FRAME_LEN;
	}

	/**
	 * Reads the size field from the raw bytes, the same field ANC_NET_PACKET_HEAD holds as
	 * nBufferSize.
	 */
	private int GetDataLen(byte[] buf) {
		return ANC_NET_PACKET_HEAD.getBufferSize(buf);
	}

	/**
	 * Allocates the buffers for the chosen mode and records whether audio may start the stream. It
	 * leaves m_bfirstFrm and the expected numbers alone, which Reset clears. In sorted mode each
	 * call replaces all 20 slots with new, empty ones.
	 */
	public int Open(boolean bAllowAudioFirst) {

		m_bAllowAudioFirst = bAllowAudioFirst;
		if (m_bSort == false) {
			m_FrameData = new byte[ANC_MAX_FRAME_LEN];
			m_FrameLen = 0;
			m_gotFrameHead = 0;
			m_gotFrameTail = 0;
		} else {
			m_LastFrameNum = 0;
			if (m_FrameBuf == null) {
				m_FrameBuf = new FrameInfo[FRAME_NUM_STORE];
			}
			for (int i = 0; i < FRAME_NUM_STORE; i++) {
				m_FrameBuf[i] = new FrameInfo();
				m_FrameBuf[i].bUsed = 0;
			}
		}
		m_bOpened = true;
		return 0;
	}

	/**
	 * Logging aid: prints the packet length and head, and for packet 0 also the frame header that
	 * follows the 24-byte packet head.
	 */
	protected static void check(byte[] pBuf, int Len) {
		ANC_NET_PACKET_HEAD pkt = new ANC_NET_PACKET_HEAD(pBuf);
		if (pkt.nPakcetNo == 0) {
			FRAMEINFO_t frmInfo = new FRAMEINFO_t(pBuf,ANC_FRAME_HEAD_SIZE);
			dbg.i(String.format("%04d:%s;%s", Len, pkt, frmInfo));
		} else {
			dbg.i(String.format("%04d:%s", Len, pkt));
		}
	}

	/**
	 * Unsorted path: validates the packet, copies its data into m_FrameData at its packet's place,
	 * and reports whether the frame is complete.
	 */
	private int GetFrame_NSort(byte[] pBuf, int Len) {
		int ret = -1;
		if (!m_bOpened) {
			ret = ERR_NOT_OPEN;
		} else {
			ANC_NET_PACKET_HEAD pkt = new ANC_NET_PACKET_HEAD(pBuf);
			int nRet = IsValidData(pkt, Len);
			if (nRet == -1) {
				ret = ERR_INVALID_DATA;
			} else {
				// A new frame starts from empty counters.
				if (nRet == 1) {
					m_FrameLen = 0;
					m_gotFrameHead = 0;
					m_gotFrameTail = 0;
				}
				int datalen = GetDataLen(pBuf);
				// If the collected bytes would reach the buffer size, all state including the
				// expected numbers is dropped, and the packet is still copied into the now-empty
				// frame.
				if (((m_FrameLen + datalen) >= ANC_MAX_FRAME_LEN)) {

					m_FrameLen = 0;
					m_gotFrameHead = 0;
					m_gotFrameTail = 0;
					m_expPacketNo = -1;
					m_expFrameNo = -1;
					if (m_FrameLen + datalen >= ANC_MAX_FRAME_LEN) {

					}

				}

				// The position comes from the packet number, so packets may arrive in any order;
				// IsInFrame has already kept the write inside the buffer.
				System.arraycopy(pBuf, ANC_NET_PACKET_HEAD_SIZE, m_FrameData, pkt.nPakcetNo * ANC_NET_PACKET_DATA_SIZE, pkt.nBufferSize);

				m_FrameLen += pkt.nBufferSize;
				if (pkt.nPakcetNo == 0) {
					m_gotFrameHead = 1;
				}
				// The last packet is the one numbered nPakcetCount - 1; with nPakcetCount 3 it is
				// packet 2.
				if (pkt.nPakcetNo == (pkt.nPakcetCount - 1)) {
					m_gotFrameTail = 1;
				}
				// Stays true for further packets of the same frame until ParseFrame clears the
				// counters, so GetFrame can return 0 more than once for one frame.
				if (IsFrameEnd(pBuf)) {
					frame_info.nRequence = pkt.nFrameNo;
					ret = 0;
				} else {
					ret = ERR_FRM_NOT_END;
				}
			}
		}
		return ret;
	}

	/**
	 * Sorted path: files the packet into the slot holding its frame, else a free slot, else the
	 * slot of the oldest evictable frame, then returns 0 while more than FRAME_NUM_DISPLAY slots
	 * are busy.
	 */
	private int GetFrame_Sort(byte[] pBuf, int Len) {
		int nRet = -1;
		if (m_bOpened == false) {
			nRet = ERR_NOT_OPEN;
		} else {
			ANC_NET_PACKET_HEAD pkthead = new ANC_NET_PACKET_HEAD(pBuf);
			if (IsValidData_Sort(pkthead, Len) != -1) {
				boolean bFirstPkt = true;
				int nActivePktNum = 0;
				int i;
				// At most one busy slot holds a given frame number, since a new slot is taken only
				// when none matched.
				for (i = 0; i < FRAME_NUM_STORE; i++) {
					if (m_FrameBuf[i].bUsed == 1) {
						if (m_FrameBuf[i].nFrameNo == pkthead.nFrameNo) {
							System.arraycopy(pBuf, ANC_NET_PACKET_HEAD_SIZE, m_FrameBuf[i].pbuf, pkthead.nPakcetNo * ANC_NET_PACKET_DATA_SIZE, pkthead.nBufferSize);
							m_FrameBuf[i].nRecvSize += pkthead.nBufferSize;
							bFirstPkt = false;
							// A slot's length and kind are set once, when packet 0 arrives,
							// because the frame header sits at the start of packet 0's data; until
							// then nFrameLength stays 0 and the slot cannot be displayed.
							if (m_FrameBuf[i].nFrameLength == 0) {
								if (pkthead.nPakcetNo == 0) {
									FRAMEINFO_t pFrameHead = new FRAMEINFO_t(m_FrameBuf[i].pbuf,0);
									m_FrameBuf[i].nFrameLength = pFrameHead.nByteNum + ANC_FRAME_HEAD_SIZE;

									int nFrameType = 0;
									if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_AAC) {
										nFrameType = ANC_FRAME_FLAG_A;
									} else if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_G711A) {
										nFrameType = ANC_FRAME_FLAG_A;
									}
									
									if (pFrameHead.flags == 1) {
										nFrameType = ANC_FRAME_FLAG_VI;
									} else if (pFrameHead.flags == 0) {
										nFrameType = ANC_FRAME_FLAG_VP;
									}
									m_FrameBuf[i].nFrameType = nFrameType;
									// A frame whose header claims 147456 bytes or more is dropped
									// by freeing its slot; its later packets then take a new slot.
									if (m_FrameBuf[i].nFrameLength >= ANC_MAX_FRAME_LEN) {
										dbg.i(String.format("GetFrame_Sort: frame length[%d] is more than limit[%d]", m_FrameBuf[i].nFrameLength, ANC_MAX_FRAME_LEN));
										m_FrameBuf[i].bUsed = 0;
									}
									// Audio slots store the header timestamp minus 5; video slots
									// store it unchanged.
									if (((m_FrameBuf[i].nFrameType & 0x0F) == ANC_FRAME_FLAG_A) || ((m_FrameBuf[i].nFrameType & 0x0F) == ANC_FRAME_FLAG_REC_A)) {
										m_FrameBuf[i].nTimestamp = pFrameHead.timestamp - 5;
									} else {
										m_FrameBuf[i].nTimestamp = pFrameHead.timestamp;
									}
								}
							}
							break;
						}
					}
				}
				// No slot held this frame: the first free slot takes it, with a fresh receive
				// count.
				if (bFirstPkt) // first packet
				{
					for (i = 0; i < FRAME_NUM_STORE; i++) {
						if (m_FrameBuf[i].bUsed == 0) {
							System.arraycopy(pBuf, ANC_NET_PACKET_HEAD_SIZE, m_FrameBuf[i].pbuf, pkthead.nPakcetNo * ANC_NET_PACKET_DATA_SIZE, pkthead.nBufferSize);
							m_FrameBuf[i].nRecvSize = pkthead.nBufferSize;
							m_FrameBuf[i].nFrameNo = pkthead.nFrameNo;
							m_FrameBuf[i].nFrameLength = 0;
							m_FrameBuf[i].nFrameType = 0;
							bFirstPkt = false;
							// bUsed is set before the header is read so that the length check
							// below can clear it again.
							m_FrameBuf[i].bUsed = 1;
							if (m_FrameBuf[i].nFrameLength == 0) {
								if (pkthead.nPakcetNo == 0) {
									FRAMEINFO_t pFrameHead = new FRAMEINFO_t(m_FrameBuf[i].pbuf,0);
									m_FrameBuf[i].nFrameLength = pFrameHead.nByteNum + ANC_FRAME_HEAD_SIZE;

									int nFrameType = 0;
									if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_AAC) {
										nFrameType = ANC_FRAME_FLAG_A;
									} else if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_G711A) {
										nFrameType = ANC_FRAME_FLAG_A;
									}
									
									if (pFrameHead.flags == 1) {
										nFrameType = ANC_FRAME_FLAG_VI;
									} else if (pFrameHead.flags == 0) {
										nFrameType = ANC_FRAME_FLAG_VP;
									}
									m_FrameBuf[i].nFrameType = nFrameType;
									if (m_FrameBuf[i].nFrameLength >= ANC_MAX_FRAME_LEN) {
										dbg.i(String.format("GetFrame_Sort: frame length[%d] is more than limit[%d]", m_FrameBuf[i].nFrameLength, ANC_MAX_FRAME_LEN));
										m_FrameBuf[i].bUsed = 0;
									}
									if (((m_FrameBuf[i].nFrameType & 0x0F) == ANC_FRAME_FLAG_A) || ((m_FrameBuf[i].nFrameType & 0x0F) == ANC_FRAME_FLAG_REC_A)) {
										m_FrameBuf[i].nTimestamp = pFrameHead.timestamp - 5;
									} else {
										m_FrameBuf[i].nTimestamp = pFrameHead.timestamp;
									}
								}
							}
							break;
						}
					}
				}
				
				// Every slot is busy: getOldestFrameIndex picks a victim whose partial frame is
				// lost; -1 means no slot qualified and the packet is dropped with
				// ERR_MEM_ALLOC_FAIL.
				if (bFirstPkt == true) {
					// no free slot: reuse the oldest frame's buffer
					int index = getOldestFrameIndex();
					if (index == -1) {
						return ERR_MEM_ALLOC_FAIL;
					} else {
						dbg.w(String.format("getOldestFrameIndex: obsolete frame[nFrameType=%d,No=%d, nFrameLength=%d, nRecvSize=%d] !!!", m_FrameBuf[index].nFrameType, m_FrameBuf[index].nFrameNo,
								m_FrameBuf[index].nFrameLength, m_FrameBuf[index].nRecvSize));
						System.arraycopy(pBuf, ANC_NET_PACKET_HEAD_SIZE, m_FrameBuf[index].pbuf, pkthead.nPakcetNo * ANC_NET_PACKET_DATA_SIZE, pkthead.nBufferSize);
						m_FrameBuf[index].nRecvSize = pkthead.nBufferSize;
						m_FrameBuf[index].nFrameNo = pkthead.nFrameNo;
						m_FrameBuf[index].nFrameType = 0;
						m_FrameBuf[index].nFrameLength = 0;
						m_FrameBuf[index].bUsed = 1;
						if (m_FrameBuf[index].nFrameLength == 0) {
							if (pkthead.nPakcetNo == 0) {
								FRAMEINFO_t pFrameHead = new FRAMEINFO_t(m_FrameBuf[index].pbuf,0);
								m_FrameBuf[index].nFrameLength = pFrameHead.nByteNum + ANC_FRAME_HEAD_SIZE;
								int nFrameType = 0;
								if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_AAC) {
									nFrameType = ANC_FRAME_FLAG_A;
								} else if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_G711A) {
									nFrameType = ANC_FRAME_FLAG_A;
								}
								if (pFrameHead.flags == 1) {
									nFrameType = ANC_FRAME_FLAG_VI;
								} else if (pFrameHead.flags == 0) {
									nFrameType = ANC_FRAME_FLAG_VP;
								}
								m_FrameBuf[index].nFrameType = nFrameType;
								if (m_FrameBuf[index].nFrameLength >= ANC_MAX_FRAME_LEN) {
									String strlog = String.format("GetFrame_Sort: frame length[%d] is more than limit[%d]", m_FrameBuf[index].nFrameLength, ANC_MAX_FRAME_LEN);
									dbg.i(strlog);
									m_FrameBuf[index].bUsed = 0;
								}
								if (((m_FrameBuf[index].nFrameType & 0x0F) == ANC_FRAME_FLAG_A) || ((m_FrameBuf[index].nFrameType & 0x0F) == ANC_FRAME_FLAG_REC_A)) {
									m_FrameBuf[index].nTimestamp = pFrameHead.timestamp - 5;
								} else {
									m_FrameBuf[index].nTimestamp = pFrameHead.timestamp;
								}
							}
						}
					}
				}
				// Counts busy slots, including frames still missing packets.
				nActivePktNum = 0;
				for (i = 0; i < FRAME_NUM_STORE; i++) {
					if (m_FrameBuf[i].bUsed == 1) {
						nActivePktNum++;
					}
				}

				// With 11 or more busy slots the caller should run ParseFrame, though
				// ParseFrame_Sort may still find no complete frame.
				if (nActivePktNum > FRAME_NUM_DISPLAY) {
					nRet = 0;
				} else {
					nRet = ERR_FRM_NOT_END;
				}
			} else {
				nRet = ERR_INVALID_DATA;
			}
		}
		return nRet;
	}

	/**
	 * Parses the collected frame once and then clears the counters whether or not parsing
	 * succeeded, so a bad frame is not retried; returns ERR_NULL_DATA when nothing was collected.
	 */
	private int ParseFrame_NSort() {
		int nRetInfo;
		if (m_bOpened == false) {
			nRetInfo = ERR_NOT_OPEN;
		} else if (m_FrameLen == 0) {
			nRetInfo = ERR_NULL_DATA;
		} else {
			nRetInfo = GetFrameInfo_NSort(m_FrameData, m_FrameLen);

			m_FrameLen = 0;
			m_gotFrameHead = 0;
			m_gotFrameTail = 0;
		}

		return nRetInfo;
	}

	/**
	 * Chooses a slot to overwrite: the lowest-numbered P-frame, else the lowest-numbered I-frame,
	 * else the last slot that is free or still lacks its header. Example: slots holding frames 5
	 * (I), 6 (P) and 7 (P) give the slot of frame 6.
	 */
	private int getOldestFrameIndex() {
		int i, bak_index = -1;
		long nMinPFrameNum = MAX_FRAMENUM;
		long nMinIFrameNum = MAX_FRAMENUM;
		int IFrame_Index = -1;
		int PFrame_Index = -1;

		for (i = 0; i < FRAME_NUM_STORE; i++) {
			// Free or headerless slots serve only as fallbacks, and the loop keeps the last such
			// index.
			if (m_FrameBuf[i].bUsed == 0) {
				bak_index = i;
				continue;
			} else {
				if (m_FrameBuf[i].nFrameLength == 0) {
					bak_index = i;
					continue;
				}
			}

			if ((nMinPFrameNum > m_FrameBuf[i].nFrameNo) && (ANC_FRAME_FLAG_VP == m_FrameBuf[i].nFrameType)) {
				nMinPFrameNum = m_FrameBuf[i].nFrameNo;
				PFrame_Index = i;
			}

			if ((nMinIFrameNum > m_FrameBuf[i].nFrameNo) && (ANC_FRAME_FLAG_VI == m_FrameBuf[i].nFrameType)) {
				nMinIFrameNum = m_FrameBuf[i].nFrameNo;
				IFrame_Index = i;
			}
		}

		// -1 results only when every slot has a header and none is a plain I- or P-frame, for
		// instance when all hold audio.
		if ((PFrame_Index == -1) && (IFrame_Index == -1)) {
			return bak_index;
		}

		if (PFrame_Index == -1) {
			bak_index = IFrame_Index;
		} else {
			bak_index = PFrame_Index;
		}
		return bak_index;
	}

	/**
	 * Returns the slot with the lowest frame number whose received bytes cover its header-given
	 * length, or -1; between equal numbers the later slot wins because of the <= test.
	 */
	private int GetDisplayFrameIndex() {
		int i, index = -1;
		long nMinFrameNum = MAX_FRAMENUM;

		for (i = 0; i < FRAME_NUM_STORE; i++) {
			if (m_FrameBuf[i].bUsed == 0) {
				continue;
			} else {
				if (m_FrameBuf[i].nFrameLength == 0) {
					continue;
				}
			}

			// Side effect: frames numbered below the last delivered one are freed here, since they
			// can no longer be shown in order.
			if (m_FrameBuf[i].nFrameNo < m_LastFrameNum) {
				m_FrameBuf[i].bUsed = 0;
				m_FrameBuf[i].nFrameNo = 0;
				m_FrameBuf[i].nFrameLength = 0;
				m_FrameBuf[i].nFrameType = 0;
				m_FrameBuf[i].nRecvSize = 0;
				m_FrameBuf[i].nTimestamp = 0;
			} else {
				if (m_FrameBuf[i].nFrameNo <= nMinFrameNum) {
					// Complete means nRecvSize has reached nFrameLength, e.g. 3000 of 3000 bytes.
					if (m_FrameBuf[i].nRecvSize >= m_FrameBuf[i].nFrameLength) {
						nMinFrameNum = m_FrameBuf[i].nFrameNo;
						index = i;
					}
				}
			}
		}
		if (nMinFrameNum == MAX_FRAMENUM) {
			index = -1;
		}

		return index;
	}

	/**
	 * Unsorted counterpart of GetFrameInfo with the same mapping, start gate and checks, logging
	 * through String.format; pBuf here is m_FrameData.
	 */
	private int GetFrameInfo_NSort(byte[] pBuf, int nSize) {
		int nRet = 0;

		int nCodecType = 0;
		FRAMEINFO_t pFrameHead = new FRAMEINFO_t(pBuf,0);
		int nFrameType = 0;
		if (pFrameHead.codec_id == MEDIA_CODEC_VIDEO_H264) {
			nCodecType = ANC_CAPTURE_COMP_H264;

		} else if (pFrameHead.codec_id == MEDIA_CODEC_VIDEO_MJPEG) {
			nCodecType = ANC_CAPTURE_COMP_MJPG;

		} else if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_AAC) {
			nCodecType = ANC_AUDIO_AAC;
			nFrameType = ANC_FRAME_FLAG_A;

		} else if (pFrameHead.codec_id == MEDIA_CODEC_AUDIO_G711A) {
		
			nCodecType = ANC_AUDIO_PCM_ALAW;
			nFrameType = ANC_FRAME_FLAG_A;

		}

		if (pFrameHead.flags == 1) {
			nFrameType = ANC_FRAME_FLAG_VI;
		} else if (pFrameHead.flags == 0) {
			nFrameType = ANC_FRAME_FLAG_VP;
		}

		if (m_bfirstFrm) {
			if ((m_bAllowAudioFirst == true) && (((nFrameType & 0x0F) == ANC_FRAME_FLAG_A) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_REC_A))) {
			
				m_bfirstFrm = false;
			} else {
				if ((nFrameType & 0x0F) == ANC_FRAME_FLAG_VI) {
					dbg.i("GetFrameInfo: I-Frame");
					m_bfirstFrm = false;
				} else {
					return ERR_INVALID_DATA;
				}
			}
		}

		// video frames need a video codec, audio frames an audio codec
		if ((((nFrameType & 0x0F) != ANC_FRAME_FLAG_VI) && ((nFrameType & 0x0F) != ANC_FRAME_FLAG_VP) || nCodecType == ANC_CAPTURE_COMP_DIVX_MPEG4 || nCodecType == ANC_CAPTURE_COMP_H264 || nCodecType == ANC_CAPTURE_COMP_MS_MPEG4)
				&& (((nFrameType & 0x0F) != ANC_FRAME_FLAG_A) && ((nFrameType & 0x0F) != ANC_FRAME_FLAG_REC_A) || nCodecType == ANC_AUDIO_PCM_ULAW || nCodecType == ANC_CAPTURE_COMP_H264 || nCodecType == ANC_AUDIO_AAC
				|| nCodecType == ANC_AUDIO_PCM_ALAW || nCodecType == ANC_AUDIO_ADPCM))

		{
			if (((((nFrameType & 0x0F) == ANC_FRAME_FLAG_VI) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_VP) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_A) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_REC_A)) == false)) {
				dbg.e(String.format("GetFrameInfo: nFrameType = %d error", nFrameType));
				dbg.e(String.format("codec_id = %d,flags = %d,cam_index = %d,onlineNum = %d,nByteNum = %d", pFrameHead.codec_id, pFrameHead.flags, pFrameHead.cam_index, pFrameHead.onlineNum, pFrameHead.nByteNum));

				return ERR_INVALID_DATA;
			} else {
				int nDataLen = 0;
				nDataLen = nSize - ANC_FRAME_HEAD_SIZE;

				frame_info.pHeader = pBuf;
				frame_info.nLength = nSize;
				frame_info.nFrameLength = nDataLen;

				if (((nFrameType & 0x0F) == ANC_FRAME_FLAG_A) || ((nFrameType & 0x0F) == ANC_FRAME_FLAG_REC_A)) {
					frame_info.nType = ANC_FRAME_TYPE_AUDIO;
					if ((nFrameType & 0x0F) == ANC_FRAME_FLAG_A) {
						frame_info.nSubType = ANC_FRAME_TYPE_AUDIO_LIVE;
					} else {
						frame_info.nSubType = ANC_FRAME_TYPE_AUDIO_REC;
					}
				} else if (((nFrameType & 0x0F) == ANC_FRAME_FLAG_VI)) {
					if (nCodecType == ANC_CAPTURE_COMP_DIVX_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_MPEG4;
					} else if (nCodecType == ANC_CAPTURE_COMP_H264) {
						frame_info.nEncodeType = ANC_STREAM_H264;
					}else if (nCodecType == ANC_CAPTURE_COMP_MS_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_HIK;
					}
					frame_info.nType = ANC_FRAME_TYPE_VIDEO;
					frame_info.nSubType = ANC_FRAME_TYPE_VIDEO_I_FRAME;

				} else if (((nFrameType & 0x0F) == ANC_FRAME_FLAG_VP)) {
					if (nCodecType == ANC_CAPTURE_COMP_DIVX_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_MPEG4;
					} else if (nCodecType == ANC_CAPTURE_COMP_H264) {
						frame_info.nEncodeType = ANC_STREAM_H264;
					}else if (nCodecType == ANC_CAPTURE_COMP_MS_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_HIK;
					}
					frame_info.nType = ANC_FRAME_TYPE_VIDEO;
					frame_info.nSubType = ANC_FRAME_TYPE_VIDEO_P_FRAME;
				} else {
					if (nCodecType == ANC_CAPTURE_COMP_DIVX_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_MPEG4;
					} else if (nCodecType == ANC_CAPTURE_COMP_H264) {
						frame_info.nEncodeType = ANC_STREAM_H264;
					}else if (nCodecType == ANC_CAPTURE_COMP_MS_MPEG4) {
						frame_info.nEncodeType = ANC_STREAM_HIK;
					}
					frame_info.nType = ANC_FRAME_TYPE_VIDEO;
					frame_info.nSubType = ANC_FRAME_TYPE_VIDEO_B_FRAME;
				}

				if (nCodecType == ANC_AUDIO_PCM_ULAW || nCodecType == ANC_AUDIO_PCM_ALAW || nCodecType == ANC_AUDIO_ADPCM) {
					frame_info.nChannels = 1;
					frame_info.nBitsPerSample = 16;
					frame_info.nSamplesPerSecond = 8000;
				}
				frame_info.nTimeStamp = pFrameHead.timestamp;
			}
		} else {
			dbg.e(String.format("GetFrameInfo: nCodecType[%x] error", nCodecType));
			return ERR_INVALID_DATA;
		}

		return nRet;
	}

	/**
	 * One sorted-mode slot: bUsed is 0 or 1, nFrameLength stays 0 until packet 0 supplies the
	 * header, and nRecvSize sums the data bytes received.
	 */
	public static class FrameInfo {
		public byte[] pbuf = null;
		public int nFrameLength;
		public int nFrameNo;
		public int nFrameType;
		public char bUsed;
		public int nRecvSize;
		public int nTimestamp;

		public FrameInfo() {
			// Each slot owns a full-size buffer for its whole life, so a packet at any position
			// can be written straight in.
			pbuf = new byte[ANC_MAX_FRAME_LEN];
		}
	}

	/**
	 * The 24-byte head at the start of every packet: six 4-byte fields at offsets 0, 4, 8, 12, 16
	 * and 20, decoded with Packet.byteArrayToInt_Little.
	 */
	public static class ANC_NET_PACKET_HEAD {
		public int nNetFlag;
		public int nFrameFlag;
		public int nFrameNo;
		public int nPakcetNo;
		public int nPakcetCount;
		public int nBufferSize;

		/**
		 * Decodes offsets 0 to 23 of data.
		 */
		public ANC_NET_PACKET_HEAD(byte[] data) {
			nNetFlag = getNetFlag(data);
			nFrameFlag = getFrameFlag(data);
			nFrameNo = getFrameNo(data);
			nPakcetNo = getPacketNo(data);
			nPakcetCount = getPacketCount(data);
			nBufferSize = getBufferSize(data);
		}

		public static int getNetFlag(byte[] data) {
			return Packet.byteArrayToInt_Little(data, 0);
		}

		public static int getFrameFlag(byte[] data) {
			return Packet.byteArrayToInt_Little(data, 4);
		}

		public static int getFrameNo(byte[] data) {
			return Packet.byteArrayToInt_Little(data, 8);
		}

		public static int getPacketNo(byte[] data) {
			return Packet.byteArrayToInt_Little(data, 12);
		}

		public static int getPacketCount(byte[] data) {
			return Packet.byteArrayToInt_Little(data, 16);
		}

		public static int getBufferSize(byte[] data) {
			return Packet.byteArrayToInt_Little(data, 20);
		}

		/**
		 * Short log form used by check; the magic and frame-flag fields are left out.
		 */
		public String toString() {
			String info = String.format("fn=%d, pn=%d, pc=%d, bs=%d", nFrameNo, nPakcetNo, nPakcetCount, nBufferSize);
			return info;
		}
	}

	/**
	 * Result of a parse: kind, subtype, codec family, timestamp, sequence number and a reference
	 * to the frame's bytes; nLength counts the 24-byte header, nFrameLength does not.
	 */
	public static class ANC_FRAME_INFO {
		int nEncodeType;
		int nType;
		int nSubType;
		int nYear;
		int nMonth;
		int nDay;
		int nHour;
		int nMinute;
		int nSecond;
		int nParam1;
		int nParam2;
		byte[] pHeader;
		int nLength;
		int nFrameLength;
		int nRequence;
		int nTimeStamp;
		int nFrameRate;
		int nWidth;
		int nHeight;
		int nChannels;
		int nBitsPerSample;
		int nSamplesPerSecond;

		public void release() {

		}

	}

	/**
	 * Codec ids found in a frame header's first two bytes; the parsers recognise H264, MJPEG, AAC
	 * and G711A.
	 */
	public static final short MEDIA_CODEC_UNKNOWN = 0x00;

	public static final short MEDIA_CODEC_VIDEO_MPEG4 = 0x4C;
	public static final short MEDIA_CODEC_VIDEO_H263 = 0x4D;
	public static final short MEDIA_CODEC_VIDEO_H264 = 0x4E;
	public static final short MEDIA_CODEC_VIDEO_MJPEG = 0x4F;

	public static final short MEDIA_CODEC_AUDIO_ADPCM = 0x8B;
	public static final short MEDIA_CODEC_AUDIO_PCM = 0x8C;
	public static final short MEDIA_CODEC_AUDIO_SPEEX = 0x8D;
	public static final short MEDIA_CODEC_AUDIO_MP3 = 0x8E;
	public static final short MEDIA_CODEC_AUDIO_G726 = 0x8F;
	public static final short MEDIA_CODEC_AUDIO_AAC = 0x88;
	public static final short MEDIA_CODEC_AUDIO_G711U = 0x89;
	public static final short MEDIA_CODEC_AUDIO_G711A = 0x8A;

	/**
	 * The 24-byte header at the start of each frame's data, read from and written to fixed
	 * offsets; bytes 5 to 7 and 13 to 15 are not decoded.
	 */
	@Deprecated
	public static class FRAMEINFO_t {
		public short codec_id;     // [0,1] codec id
		public byte flags;         // [2] Video: 1 = I frame, 0 = P frame
		public byte cam_index;     // [3] camera index
		public byte onlineNum;     // [4]
		public int nByteNum;       // [8]
		/**
		 * Only byte 12 is kept, as RESERVE1_COUNT is 1.
		 */
		public byte[] reserve1 = new byte[1];     // [12~15]
		public int reserve2;       // [16~19]
		public int timestamp;      // [20~23]

		// FRAMEINFO_t offset
		private static final int IDX_CODEC_ID     = 0;
		private static final int IDX_FLAGS        = 2;
		private static final int IDX_CAMERA_INDEX = 3;
		private static final int IDX_ONLINE_NUM   = 4;
		private static final int IDX_BYTES_NUM    = 8;
		private static final int IDX_RESERVE1     = 12;   /* reserved */
		private static final int IDX_RESERVE2     = 16;   /* reserved */
		private static final int IDX_TIMESTAMP    = 20;

		private static final int RESERVE1_COUNT = 1;

		public FRAMEINFO_t() {

		}

		/**
		 * Decodes the header starting at offset, so the same class reads a frame buffer at offset
		 * 0 and a raw packet at offset 24, as check does.
		 */
		public FRAMEINFO_t(byte[] data ,int offset) {
			codec_id = getCodecId(data, offset);
			flags = getFlags(data, offset);
			cam_index = getCameraIndex(data, offset);
			onlineNum = getOnlineNum(data, offset);
			nByteNum = getByteNum(data, offset);
			reserve1 = getReserve1(data, offset);
			reserve2 = getReserve2(data, offset);
			timestamp = getTimeStamp(data, offset);
		}

		/**
		 * Encodes the fields back into 24 bytes at the same offsets; the undecoded bytes come out
		 * as 0, so decoding and re-encoding restores only the other bytes.
		 */
		public final byte[] toByteArrayLittle() {
			byte[] data = new byte[24];

			byte[] codec = Packet.shortToByteArray_Little(codec_id);
			System.arraycopy(codec, 0, data, 0, 2);

			/*
			0 = P frame
			1 = I frame
			*/
			data[2] = flags;
			data[3] = cam_index;
			data[4] = onlineNum;
			data[5] = data[6] = data[7] = 0;	// reserve

			byte[] byteNum = Packet.intToByteArray_Little(nByteNum);
			System.arraycopy(byteNum, 0, data, IDX_BYTES_NUM, 4);

			data[12] = reserve1[0];
			data[13] = data[14] = data[15] = 0; // reserve

			byte[] reserve2BA = Packet.intToByteArray_Little(reserve2);
			System.arraycopy(reserve2BA, 0, data, IDX_RESERVE2, 4);

			byte[] tstemp = Packet.intToByteArray_Little(timestamp);
			System.arraycopy(tstemp, 0, data, IDX_TIMESTAMP, 4);

			return data;
		}

		public static short getCodecId(byte[] avHead, int offset)
		{
			return Packet.byteArrayToShort_Little(avHead, offset + IDX_CODEC_ID);
		}

		public static byte getFlags(byte[] avHead, int offset)
		{
			return avHead[offset + IDX_FLAGS];
		}

		public static boolean isKeyFrame(byte[] avHead, int offset)
		{
			byte flags = getFlags(avHead, offset);
			return (flags & 0x01) == 0x01;
		}

		public static byte getCameraIndex(byte[] avHead, int offset)
		{
			return avHead[offset + IDX_CAMERA_INDEX];
		}

		public static byte getOnlineNum(byte[] avHead, int offset)
		{
			return avHead[offset + IDX_ONLINE_NUM];
		}

		public static int getByteNum(byte[] avHead, int offset)
		{
			return Packet.byteArrayToInt_Little(avHead, offset + IDX_BYTES_NUM);
		}

		/**
		 * Returns a new one-byte copy rather than a view into the header.
		 */
		public static byte[] getReserve1(byte[] avHead, int offset)
		{
			byte[] reserve1 = new byte[RESERVE1_COUNT];
			System.arraycopy(avHead, offset + IDX_RESERVE1, reserve1, 0, RESERVE1_COUNT);
			return reserve1;
		}

		public static int getReserve2(byte[] avHead, int offset)
		{
			return Packet.byteArrayToInt_Little(avHead, offset + IDX_RESERVE2);
		}

		public static int getTimeStamp(byte[] avHead, int offset)
		{
			return Packet.byteArrayToInt_Little(avHead, offset + IDX_TIMESTAMP);
		}

		/**
		 * Starts with ": " and prints reserve1[0], so reserve1 must hold at least one byte.
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(": c=").append(codec_id);
			sb.append(", f=").append(flags);
			sb.append(", i=").append(cam_index);
			sb.append(", on=").append(onlineNum);
			sb.append(", size=").append(nByteNum);
			sb.append(", r1={");
			sb.append(reserve1[0]);
			sb.append("}");
			sb.append(", r2=").append(reserve2);
			sb.append(", ts=").append(timestamp);
			return sb.toString();
		}
	}

}
