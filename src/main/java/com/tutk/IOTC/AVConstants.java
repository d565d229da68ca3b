/*
 * Collects the integer codes used by the AV layer: zero for success, negative error codes, one
 * internal I/O type and a set of delay limits. Only values are declared, so callers compare
 * returned integers against them.
 */
package com.tutk.IOTC;

public interface AVConstants {   
	/**
	 * Failure codes form a gap-free negative block from -20000 to -20027, so a sign check
	 * separates failure from success.
	 */
	public final static int AV_ER_NoERROR                       =    0;
	public final static int AV_ER_INVALID_ARG                   =   -20000;
	public final static int AV_ER_BUFPARA_MAXSIZE_INSUFF        =   -20001;
	public final static int AV_ER_EXCEED_MAX_CHANNEL            =   -20002;
	public final static int AV_ER_MEM_INSUFF                    =   -20003;
	public final static int AV_ER_FAIL_CREATE_THREAD            =   -20004;
	public final static int AV_ER_EXCEED_MAX_ALARM              =   -20005;
	public final static int AV_ER_EXCEED_MAX_SIZE               =   -20006;
	public final static int AV_ER_SERV_NO_RESPONSE              =   -20007;
	public final static int AV_ER_CLIENT_NO_AVLOGIN             =   -20008;
	public final static int AV_ER_WRONG_VIEWACCorPWD            =   -20009;
	public final static int AV_ER_INVALID_SID                   =   -20010;
	public final static int AV_ER_TIMEOUT                       =   -20011;
	public final static int AV_ER_DATA_NOREADY                  =   -20012;   // This error will be received if there is no data coming
	public final static int AV_ER_INCOMPLETE_FRAME              =   -20013;
	public final static int AV_ER_LOSED_THIS_FRAME              =   -20014;
	public final static int AV_ER_SESSION_CLOSE_BY_REMOTE       =   -20015;
	public final static int AV_ER_REMOTE_TIMEOUT_DISCONNECT     =   -20016;
	public final static int AV_ER_SERVER_EXIT                   =   -20017;
	public final static int AV_ER_CLIENT_EXIT                   =   -20018;
	public final static int AV_ER_NOT_INITIALIZED               =   -20019;
	public final static int AV_ER_CLIENT_NOT_SUPPORT            =   -20020;
	public final static int AV_ER_SENDIOCTRL_ALREADY_CALLED     =   -20021;
	public final static int AV_ER_SENDIOCTRL_EXIT               =   -20022;
	public final static int AV_ER_NO_PERMISSION                 =   -20023;
	public final static int AV_ER_WRONG_ACCPWD_LENGTH           =   -20024;
	public final static int AV_ER_IOTC_SESSION_CLOSED           =   -20025;
	public final static int AV_ER_IOTC_DEINITIALIZED            =   -20026;
	public final static int AV_ER_IOTC_CHANNEL_IN_USED          =   -20027;
	
	/**
	 * 0x00FF is 255, well below the 0x8000-range P2P types in IOTCConstants, so the two sets
	 * cannot collide.
	 */
	public final static int IOTYPE_INNER_SND_DATA_DELAY     = 0x00FF; 
	
	/**
	 * TIME_DELAY_INITIAL of 0 sits below TIME_DELAY_MIN of 4; from 4 to 500 in steps of
	 * TIME_DELAY_DELTA, which is 1, there are 497 values.
	 */
	public final static int TIME_DELAY_INITIAL  = 0;
	public final static int TIME_DELAY_MIN      = 4;
	public final static int TIME_DELAY_MAX      = 500;
	public final static int TIME_DELAY_DELTA    = 1;
	public final static int TIME_SPAN_LOSED     = 1000;
	/**
	 * IOTCConstants declares API_ER_ANDROID_NULL with the same value, so a class implementing both
	 * interfaces must qualify the name, which is otherwise ambiguous.
	 */
	public final static int API_ER_ANDROID_NULL = -10000;

}
