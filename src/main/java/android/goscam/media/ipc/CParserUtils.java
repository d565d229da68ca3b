/*
 * Static helpers around a CParser handle: ANC_SP_Init builds and opens one, and the others forward
 * to it after a null check that yields -1, null or a no-op.
 */
package android.goscam.media.ipc;

public class CParserUtils {
	public static CParser ANC_SP_Init(CParser.ANC_SP_CALLBACK sp_cb, long nUser, boolean bAllowAudioFirst, boolean bSort) {
		CParser hCParser = new CParser(sp_cb, nUser, bSort);
		// A nonzero Open result makes Init return null rather than an unopened parser.
		if (hCParser.Open(bAllowAudioFirst) != 0) {
			hCParser = null;
		}

		return hCParser;
	}

	public static int ANC_SP_Free(CParser hFrameParser) {
		if (hFrameParser == null) {
			return -1;
		}
		hFrameParser.Close();
		return 0;
	}

	public static int ANC_SP_InputData(CParser hFrameParser, byte[] byData, int dwLength) {
		if (hFrameParser == null) {
			return -1;
		}
		return hFrameParser.GetFrame(byData, dwLength);
	}

	public static CParser.ANC_FRAME_INFO ANC_SP_GetNextFrame(CParser hFrameParser) {
		if (hFrameParser == null) {
			return null;
		}
		return hFrameParser.ParseFrame();
	}

	public static CParser.ANC_FRAME_INFO ANC_SP_GetNextKeyFrame(CParser hFrameParser) {
		if (hFrameParser == null) {
			return null;
		}

		CParser.ANC_FRAME_INFO stFrameInfo = hFrameParser.ParseFrame();
		if (stFrameInfo == null) {
			return null;
		}

		// Only nSubType 0 is returned; any other frame was already consumed by ParseFrame and is
		// dropped here, not put back.
		if (stFrameInfo.nSubType != 0) {
			return null;
		}

		return stFrameInfo;
	}

	public static void ANC_SP_Reset(CParser hFrameParser, int eFileType) {
		if (hFrameParser == null) {
			return;
		}
		hFrameParser.Reset();
	}

}
