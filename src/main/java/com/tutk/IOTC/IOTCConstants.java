/*
 * Holds the integer constants for the IOTC session layer: session and channel limits, a success
 * code, negative error codes from -1 to -60 plus -90, and I/O type codes that report peer-to-peer
 * connection states. Only values are declared; callers compare returned or received integers
 * against them.
 */
package com.tutk.IOTC;

public interface IOTCConstants {
	/**
	 * The default session cap is 128 and the GOS session cap is 15; MAX_GOS_IOTC_CHNANEL_NUMBER,
	 * at 60, is four times that GOS session cap.
	 */
	public static final int MAX_DEFAULT_IOTC_SESSION_NUMBER			= 128;
	public static final int MAX_GOS_IOTC_SESSION_NUMBER				= 15;
	public static final int MAX_GOS_IOTC_CHNANEL_NUMBER				= 60;
	
	/**
	 * Same name and value, -10000, as in AVConstants; a class implementing both interfaces must
	 * qualify it with the interface name.
	 */
	public final static int API_ER_ANDROID_NULL 					= -10000;
	
	/**
	 * Error codes run from -1 to -60 with gaps at -9, -21, -25 and -30, and IOTC_ER_DEVICE_OFFLINE
	 * stands apart at -90; none overlaps the AV block starting at -20000, so one int can carry a
	 * code from either layer without ambiguity.
	 */
	public final static int IOTC_ER_NoERROR 						= 0;
	public final static int IOTC_ER_SERVER_NOT_RESPONSE 			= -1;
	public final static int IOTC_ER_FAIL_RESOLVE_HOSTNAME 			= -2;
	public final static int IOTC_ER_ALREADY_INITIALIZED 			= -3;
	public final static int IOTC_ER_FAIL_CREATE_MUTEX 				= -4;
	public final static int IOTC_ER_FAIL_CREATE_THREAD 				= -5;
	public final static int IOTC_ER_FAIL_CREATE_SOCKET 				= -6;
	public final static int IOTC_ER_FAIL_SOCKET_OPT 				= -7;
	public final static int IOTC_ER_FAIL_SOCKET_BIND 				= -8;
	public final static int IOTC_ER_UNLICENSE 						= -10;
	public final static int IOTC_ER_LOGIN_ALREADY_CALLED 			= -11;
	public final static int IOTC_ER_NOT_INITIALIZED 				= -12;
	public final static int IOTC_ER_TIMEOUT 						= -13;
	public final static int IOTC_ER_INVALID_SID 					= -14;
	public final static int IOTC_ER_UNKNOWN_DEVICE 					= -15;
	public final static int IOTC_ER_FAIL_GET_LOCAL_IP 				= -16;
	public final static int IOTC_ER_LISTEN_ALREADY_CALLED 			= -17;
	public final static int IOTC_ER_EXCEED_MAX_SESSION 				= -18;
	public final static int IOTC_ER_CAN_NOT_FIND_DEVICE 			= -19;
	public final static int IOTC_ER_CONNECT_IS_CALLING 				= -20;
	public final static int IOTC_ER_SESSION_CLOSE_BY_REMOTE 		= -22;
	public final static int IOTC_ER_REMOTE_TIMEOUT_DISCONNECT 		= -23;
	public final static int IOTC_ER_DEVICE_NOT_LISTENING 			= -24;
	public final static int IOTC_ER_CH_NOT_ON 						= -26;
	public final static int IOTC_ER_FAIL_CONNECT_SEARCH 			= -27;
	public final static int IOTC_ER_MASTER_TOO_FEW 					= -28;
	public final static int IOTC_ER_AES_CERTIFY_FAIL 				= -29;
	public final static int IOTC_ER_SESSION_NO_FREE_CHANNEL 		= -31;
	public final static int IOTC_ER_TCP_TRAVEL_FAILED 				= -32;
	public final static int IOTC_ER_TCP_CONNECT_TO_SERVER_FAILED 	= -33;
	public final static int IOTC_ER_CLIENT_NOT_SECURE_MODE 			= -34;
	public final static int IOTC_ER_CLIENT_SECURE_MODE 				= -35;
	public final static int IOTC_ER_DEVICE_NOT_SECURE_MODE 			= -36;
	public final static int IOTC_ER_DEVICE_SECURE_MODE 				= -37;
	public final static int IOTC_ER_INVALID_MODE 					= -38;
	public final static int IOTC_ER_EXIT_LISTEN 					= -39;
	public final static int IOTC_ER_NO_PERMISSION 					= -40;
	public final static int IOTC_ER_NETWORK_UNREACHABLE 			= -41;
	public final static int IOTC_ER_FAIL_SETUP_RELAY 				= -42;
	public final static int IOTC_ER_NOT_SUPPORT_RELAY 				= -43;
	public final static int IOTC_ER_NO_SERVER_LIST 					= -44;
	public final static int IOTC_ER_DEVICE_MULTI_LOGIN 				= -45;
	public final static int IOTC_ER_INVALID_ARG 					= -46;
	public final static int IOTC_ER_NOT_SUPPORT_PE 					= -47;
	public final static int IOTC_ER_DEVICE_EXCEED_MAX_SESSION 		= -48;
	public final static int IOTC_ER_BLOCKED_CALL 					= -49;
	public final static int IOTC_ER_SESSION_CLOSED 					= -50;
	public final static int IOTC_ER_REMOTE_NOT_SUPPORTED 			= -51;
	public final static int IOTC_ER_ABORTED 						= -52;
	public final static int IOTC_ER_EXCEED_MAX_PACKET_SIZE 			= -53;
	public final static int IOTC_ER_SERVER_NOT_SUPPORT 				= -54;
	public final static int IOTC_ER_NO_PATH_TO_WRITE_DATA 			= -55;
	public final static int IOTC_ER_SERVICE_IS_NOT_STARTED 			= -56;
	public final static int IOTC_ER_STILL_IN_PROCESSING 			= -57;
	public final static int IOTC_ER_NOT_ENOUGH_MEMORY 				= -58;
	public final static int IOTC_ER_DEVICE_IS_BANNED 				= -59;
	public final static int IOTC_ER_MASTER_NOT_RESPONSE 			= -60;
	public final static int IOTC_ER_DEVICE_OFFLINE 					= -90;

	public static final int IOTC_SESSION_ALIVE_TIMEOUT 				= 15;
	/**
	 * IOTYPE_P2P_OFFLINE is -0x8000, or -32768, and IOTYPE_P2P_DISCONNECTED is -0x8001, or -32769,
	 * exactly the negation of IOTYPE_P2P_CONNECTED at 32769; these two are the only negative P2P
	 * types, so sign alone separates them from the rest.
	 */
	public static final int IOTYPE_P2P_OFFLINE 						= -0x8000;
	/**
	 * Codes 0x8001 to 0x8007 are contiguous, pairing retry, waiting and created for the session
	 * and then for the main channel.
	 */
	public static final int IOTYPE_P2P_CONNECTED 					= 0x8001;
	public static final int IOTYPE_P2P_SESSION_RETRY 				= 0x8002;
	public static final int IOTYPE_P2P_SESSION_WAITING 				= 0x8003;
	public static final int IOTYPE_P2P_SESSION_CREATED 				= 0x8004;
	public static final int IOTYPE_P2P_MAINCHANNEL_RETRY 			= 0x8005;
	public static final int IOTYPE_P2P_MAINCHANNEL_WAITING 			= 0x8006;
	public static final int IOTYPE_P2P_MAINCHANNEL_CREATED 			= 0x8007;
	public static final int IOTYPE_P2P_DISCONNECTED 				= -0x8001;
	/**
	 * The timeout, lost-frame and wake-up types sit at 0x8100, 0x8110 and 0x8111, apart from the
	 * connection-state block.
	 */
	public static final int IOTYPE_P2P_CONNECT_TIMEOUT 				= 0x8100;
	public static final int IOTYPE_P2P_LOST_FRAME 					= 0x8110;
	public static final int IOTYPE_P2P_WAKE_UP 						= 0x8111;
}
