package com.talrifen.xpush;

/**
 * The Class Constants.
 */
public class Constants {
	
	/** Packet 필드 상수 */
	/** The Constant COLUMN_SEPARATOR. */
	public static final byte    COLUMN_SEPARATOR		= 0x11;
	
	/** The Constant ROW_SEPARATOR. */
	public static final byte    ROW_SEPARATOR			= 0x12;
	
	/** The Constant COLUMN_SEPARATOR_ARRAY. */
	public static final byte[]  COLUMN_SEPARATOR_ARRAY	= {COLUMN_SEPARATOR};
	
	/** The Constant ROW_SEPARATOR_ARRAY. */
	public static final byte[]  ROW_SEPARATOR_ARRAY		= {ROW_SEPARATOR};
	
	/** The Constant TERMINATOR. */
	public static final byte    TERMINATOR              = -1;
	
	/** The Constant TERMINATOR_ARRAY. */
	public static final byte[]  TERMINATOR_ARRAY        = {TERMINATOR};
	
	/** 처리 상수 작업 유형 */
	public static final String ACTION_AUTH_STRING	= new String("AUTH");
	
	/** The Constant ACTION_BYEC_STRING. */
	public static final String ACTION_BYEC_STRING 	= new String("BYEC");
	
	/** The Constant ACTION_KEEP_STRING. */
	public static final String ACTION_KEEP_STRING 	= new String("KEEP");
	
	/** The Constant ACTION_HEAD_STRING. */
	public static final String ACTION_HEAD_STRING 	= new String("HEAD");
	
	/** The Constant ACTION_PUSH_STRING. */
	public static final String ACTION_PUSH_STRING 	= new String("PUSH");
	
	/** The Constant ACTION_ADDF_STRING. */
	public static final String ACTION_ADDF_STRING 	= new String("ADDF");
	
	/** The Constant ACTION_DELF_STRING. */
	public static final String ACTION_DELF_STRING 	= new String("DELF");
	
	
	/** 처리 Byte 상수 작업 유형 */
	public static final byte[]  ACTION_AUTH			= {'A','U','T','H'};
	
	/** The Constant ACTION_BYEC. */
	public static final byte[]  ACTION_BYEC 		= {'B','Y','E','C'};
	
	/** The Constant ACTION_KEEP. */
	public static final byte[]  ACTION_KEEP 		= {'K','E','E','P'};
	
	/** The Constant ACTION_HEAD. */
	public static final byte[]  ACTION_HEAD 		= {'H','E','A','D'};
	
	/** The Constant ACTION_PUSH. */
	public static final byte[]  ACTION_PUSH 		= {'P','U','S','H'};
	
	/** The Constant ACTION_ADDF. */
	public static final byte[]  ACTION_ADDF 		= {'A','D','D','F'};
	
	/** The Constant ACTION_DELF. */
	public static final byte[]  ACTION_DELF 		= {'D','E','L','F'};
	
	/** The Constant ACTION_DATA. */
	public static final byte[]  ACTION_DATA 		= {'D','A','T','A'};
	
	
	/** 레이아웃 정의 파일 태그 */
	public static final String  MESSAGE_LAYOUT  	= new String("message_layout");
	
	/** The Constant MESSAGE. */
	public static final String  MESSAGE        		= new String("message");
	
	/** The Constant FIELD. */
	public static final String  FIELD          		= new String("field");
	
	/** The Constant TYPE. */
	public static final String  TYPE           		= new String("type");
	
	/** The Constant ID. */
	public static final String  ID             		= new String("id");
	
	/** The Constant SIZE. */
	public static final String  SIZE           		= new String("size");
	
	/** The Constant KEY. */
	public static final String  KEY            		= new String("key");
	
	/** The Constant STRING. */
	public static final String  STRING				= new String("STRING")	;
	
	/** The Constant TRUE. */
	public static final String  TRUE				= new String("true");
	
	/** The Constant FALSE. */
	public static final String  FALSE				= new String("false");
	
	
	/** 응답 패킷 수신관련 상수 */
	public static final String RESULT_OK_STRING      = new String("OK");
	
	/** The Constant RESULT_NG_STRING. */
	public static final String RESULT_NG_STRING      = new String("NG");
	
	/** The Constant RESULT_OK. */
	public static final byte[] RESULT_OK                 = {'O','K'};
	
	/** The Constant RESULT_NG. */
	public static final byte[] RESULT_NG                 = {'N','G'};
	

	/** 인증처리 관련 상수 */
	public static final int    AUTH_DOBY_SIZE   = 4;
	
	/** The Constant AUTH_ID. */
	public static final String AUTH_ID          = new String("id");
	
	/** The Constant AUTH_PW. */
	public static final String AUTH_PW          = new String("pw");
	
	
	/** 전체 헤더 정보 */
	public static final int    HEADER_SIZE       = 6;		// header 전체 길이
	
	/** The Constant HEADER_ACTION. */
	public static final int    HEADER_ACTION     = 4;		// action 값의 길이
	
	/** The Constant BUF_SZ. */
	public static final int    BUF_SZ    = 8192;			// buffer size
	
	
	// Ping Pong Message
	public static final byte[] KEEP_MESSAGE	= {0x30,0x30,0x30,0x30,0x30,0x31,(byte)0xff}; 
	
	/**
	 * Error codes sent as the "errorcode" field of the _onerror device event built by
	 * Packet.errorSend. Each code is passed together with the message constant of the same prefix
	 * below, so add or rename them in pairs.
	 */
	public static final String CONNECT_FAIL_CODE  = "-300";
	public static final String PACKET_FAIL_CODE = "-301";
	/**
	 * The receiver thread reports CHANNEL_AUTH_FAIL_CODE instead of PACKET_FAIL_CODE when a read
	 * fails while the packet is still in CONNECT_MODE.
	 */
	public static final String CHANNEL_AUTH_FAIL_CODE = "-202";
	public static final String IPLIST_REGI_FAIL_CODE = "-201";
	public static final String DISCONNECT_FAIL_CODE = "-401";
	public static final String SUSPNED_FAIL_CODE = "-501";
	public static final String RESUME_FAIL_CODE = "-601";
	/**
	 * Packet.command reports this when a reply is not OK in COMMAND_MODE, and it is the only
	 * failure sent with the caller's objectID attached.
	 */
	public static final String COMMAND_FAIL_CODE = "-701";
	
	
	/**
	 * Texts go out unchanged as "errormsg". Callers pass each text next to its matching code, so
	 * it is never looked up from the code.
	 */
	public static final String CONNECT_FAIL_MSG  = "X-PUSH 서버와 접속 실패";
	public static final String PACKET_FAIL_MSG  = "패킷 전송 오류 발생";
	public static final String CHANNEL_AUTH_FAIL_MSG  = "데이터 전송채널 인증 실패";
	public static final String IPLIST_REGI_FAIL_MSG = "iplist에 등록된 x-push 서버에 접속을 모두 실패";
	public static final String DISCONNECT_FAIL_MSG = "X-PUSH 서버와 접속해제 실패" ;
	public static final String SUSPNED_FAIL_MSG = "X-PUSH 서버로부터 메시지 수신중단 요청실패";
	public static final String RESUME_FAIL_MSG = "X-PUSH 서버로부터 메시지 수신 재시작 요청실패";
	public static final String COMMAND_FAIL_MSG = "X-PUSH 서버로 topic 등록/등록해제 요청실패";
	
	
	//sendDeviceEvent
	public static final String COMMAND_SUCCESS = "0";
	/**
	 * Reason values for the "reason" field of the _onsuccess event. Packet passes the literals "1"
	 * (connect), "0" (command) and "2" (disconnect) directly rather than these constants, so
	 * changing a value here does not change what is sent.
	 */
	public static final String CONNECT_SUCCESS = "1";
	public static final String DISCONNECT_SUCCESS = "2";
	public static final String RESUME_SUCCESS = "3";
	public static final String SUSPEND_SUCCESS = "4";
	
	
}
