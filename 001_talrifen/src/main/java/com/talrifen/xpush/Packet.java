package com.talrifen.xpush;

import static com.talrifen.xpush.Constants.*;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.talrifen.Native;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Packet.
 */
public class Packet {

	/** The m context. */
	private Context 			 m_Ctx;  
	
	/** The msc. */
	private Socket                   msc;
	
	/** The m str id. */
	private String            m_Id;
	
	/** Event Receive* */
	private XPushMessageLayout    layout;
	
	/** The handler. */
	private XPushMessageHandler   handler;
	
	/** The m keepalivetime. */
	private long m_keepalivetime;
	
	/** The m keeptimeout. */
	private long m_keeptimeout;
	
	/** The last send message time. */
	private long lastSendMessageTime;
	
	/** The m layouturl. */
	private String m_layouturl;
	
	/** The result. */
	private String result = null;
	
	/** The m connet port. */
	private int m_connetPort;

	/**
	 * Hands each non-PUSH, non-KEEP reply from the receiver thread to the thread waiting in
	 * command(). The constructor makes it a SynchronousQueue, which holds nothing, so a put waits
	 * until a poll takes it.
	 */
	private BlockingQueue<result> queue;
	
	private String m_connectIP;
	
	
	public MethodType getMethodType() {
		return methodType;
	}

	public void setMethodType(MethodType methodType) {
		this.methodType = methodType;
	}


	/**
	 * The mode decides which code a failure or success is reported with. CONNECT_MODE switches to
	 * CONNECT_DATA_COMPLETE on the first OK reply.
	 */
	public enum MethodType { CONNECT_MODE, CONNECT_FAIL, CONNECT_DATA_COMPLETE, COMMAND_MODE
						   , DISCONNECT_MODE, RESUME_MODE, SUSPEND_MODE }
	public MethodType methodType;
	
	/** the action type*/
	public static final int ACTION_AUTH_INT 	= 1;		
	/**
	 * These are compared against Util.Type_StrTointConv of a received action, and passed to
	 * makePacket to choose the action to send.
	 */
	public static final int ACTION_BYEC_INT 	= 2;
	public static final int ACTION_KEEP_INT 	= 3;		
	public static final int ACTION_HEAD_INT 	= 4;		
	public static final int ACTION_PUSH_INT 	= 5;		
	public static final int ACTION_ADDF_INT 	= 6;		
	public static final int ACTION_DELF_INT 	= 7;
	
	/** 패킷별 전송 메세지 */
	public static byte[]        TERMINATOR_ARRAY    = {TERMINATOR};

	/**
	 * Gets the queue.
	 *
	 * @return the queue
	 */
	public BlockingQueue<result> getQueue() {
		return queue;
	}

	/**
	 * Sets the queue.
	 *
	 * @param queue the new queue
	 */
	public void setQueue(BlockingQueue<result> queue) {
		this.queue = queue;
	}

	/**
	 * Gets the layout.
	 *
	 * @return the layout
	 */
	public XPushMessageLayout getLayout() {
		return layout;
	}

	/**
	 * Sets the layout.
	 *
	 * @param layout the new layout
	 */
	public void setLayout(XPushMessageLayout layout) {
		this.layout = layout;
	}

	/**
	 * Instantiates a new packet.
	 *
	 * @param sc 				: 접속 Socket
	 * @param mCtx 				: Context
	 * @param m_strId 			: Object ID
	 * @param layouturl 		: Layout 경로
	 * @param keepalivetime 	: 전송할 keep 간격
	 * @param keeptimeout 		: 수신할 keep 타임 아웃 간격
	 * @param ip 				: 접속 IP
	 * @param port 				: 접속 Port
	 */
	
	public Packet(Socket sc, Context mCtx, String m_strId, String layouturl, int keepalivetime, int keeptimeout, String ip, int port) {
		msc   				= sc;
		// m_Ctx and m_Id belong to this instance, so each Packet keeps its own.
		m_Ctx   			= mCtx;
		m_Id    			= m_strId;
		m_layouturl			= layouturl;
		// Seconds become milliseconds to match System.currentTimeMillis(), e.g. 30 becomes 30000.
		// The product is computed in int, so inputs above 2147483 seconds overflow before
		// widening.
		m_keepalivetime			= keepalivetime * 1000;
		m_keeptimeout			= keeptimeout * 1000;
		m_connectIP = ip; 
		m_connetPort = port;
		queue = new SynchronousQueue<result>();
		// The default handler reads layout, so setLayout must be called before the first PUSH
		// arrives.
		handler = new DefaultHandler(); 
	}
	
	/**
	 * Instantiates a new packet.
	 *
	 * @param mCtx the m ctx
	 * @param m_strId the m str id
	 */
	public Packet(Context mCtx, String m_strId) {
		m_Ctx   = mCtx;
		m_Id    = m_strId;
	}


	/**
	 * Gets the handler.
	 *
	 * @return the handler
	 */
	public XPushMessageHandler getHandler() {
		return handler;
	}

	/**
	 * Sets the handler.
	 *
	 * @param handler the new handler
	 */
	public void setHandler(XPushMessageHandler handler) {
		this.handler = handler;
	}

	/** read thread */
	Thread rth  = null;
	
	/** The kth. */
	Thread kth  = null;

	/** The r_started. */
	private boolean r_started = true;
	
	/** The k_started. */
	private boolean k_started = true;
	
	/**
	 * Rstart : 데이터 수신을 위한 Read 쓰레드 생성 & Run
	 */
	public void rstart() {
		rth = new Receiverthread();
		rth.start();
	}
	
	
	/**
	 * Kstart : Idle 통신유지를 위한 Keep 쓰레드 생성 & Run 
	 */
	public void kstart() {
		kth = new keepThread();
		kth.start();
	}
	
	
	/**
	 *  각각의 입력종류별로 TALRIFEN Layout 구조에 맞춰서 byte[] 정보를 만들어주는 메소드
	 *
	 * @param type,    : 보내려는 수행할 ActionType (인증,등록,해제,push처리)
	 * @param body,    : Layout 정보에 맞춰서 미리 가공해둔 특정 포멧의 byte[]
	 * @return the byte[] : Layout+body
	 */
	public byte[] makePacket(int type, List<String> body) {
		 	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        byte[] ba = null;
	        // A KEEP packet is the terminator byte alone. Every other type starts with the action
	        // name and joins body items with COLUMN_SEPARATOR, with none after the last. Example:
	        // items "a","b" give the action bytes, 'a', 0x11, 'b', then the terminator.
	        if(type != ACTION_KEEP_INT){
		        bos.write(Util.Type_intToStrConv(type).getBytes(), 0, Util.Type_intToStrConv(type).getBytes().length);
		        if(body != null) {
		        	for(int i=0 ; i<body.size() ; i++) {
		        		String str = body.get(i);
		        		byte[] strBytes = str.getBytes();
		        		bos.write(strBytes, 0, strBytes.length);
		        		if(i < body.size()-1){
		        			bos.write(COLUMN_SEPARATOR_ARRAY, 0, 1);
		        		}
		        	}
		        }
		        
	        }
	        
	        // Every packet ends with the terminator, including one with a null or empty body.
	        bos.write(Constants.TERMINATOR_ARRAY, 0, 1);
        	ba = bos.toByteArray();

        	Util.quiteDispose(bos);
	        return ba;
	}
	

	
	/**
	 * Send Packet * Output Stream 통한 데이터 전송
	 *
	 * @param body, : makePacket 에서 return 해준 byte[] 값 (해당 Action 에 대한 정보 : LayOut+Body)
	 * @throws XPushException Exception 처리용
	 */
	public void sendPacket(byte[]  body) throws XPushException { 
		 	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        String str = null;
	        // A frame is a length header followed by the body. recvPacket reads HEADER_SIZE bytes
	        // and parses them as the decimal count of body bytes that follow.
	        str = Util.convertNumber(body.length);
	        byte[] header = new byte[Constants.HEADER_SIZE];
	        byte[] packet = new byte[body.length + header.length];
	        header = str.getBytes();
	        System.arraycopy(header, 0, packet, 0, header.length);
	        System.arraycopy(body, 0, packet, header.length, body.length);
	        
	        if(bos != null)
	        	bos.write(packet, 0, packet.length);
	        OutputStream		op = null;
	        if(msc != null) {
		        try {
		        	op = msc.getOutputStream();
		        	op.write(packet);
		        	op.flush();
		    	} catch (IOException e) {
		    		throw new XPushException(e);
				}
	        }
	        // Any send resets the idle timer, not just keep packets. Both the keep thread and the
	        // receiver's timeout check measure from this timer.
	        lastSendMessageTime();
	        Util.quiteDispose(bos);
	}
	
	/**
	 * Receive Packet * Input Stream을 통한 수신 데이터 처리 후 parser하기 전 단계 
	 *
	 * @return the byte[] : 수신된 전체 byte[]
	 * @throws XPushException the x push exception
	 * @throws SocketTimeoutException the socket timeout exception : idle time 방어
	 */
	public byte[] recvPacket() throws XPushException , SocketTimeoutException{
		InputStream		op		= null;
        byte[]          packet 	= null;
        try {
        	if(msc != null)
        		op = msc.getInputStream();
        	packet = new byte[Constants.HEADER_SIZE];
        	Util.read(op, packet);			
        	String	sizeStr = Util.bytetoString(packet, 0, Constants.HEADER_SIZE);
        	Util.print(sizeStr);
        	// The header is a decimal body length. A non-numeric or negative value becomes an
        	// XPushException, which ends the receiver thread.
        	int size = Integer.parseInt(sizeStr);
        	if (size < 0) {
        		throw new NumberFormatException(sizeStr);
        	}
			// A zero length yields an empty array, which parsePacket treats as KEEP.
			packet = new byte[size];
        	Util.read(op, packet);
    	} catch (NumberFormatException e) {
    		throw new XPushException(e);
    	} catch(SocketTimeoutException e) {
    		throw e;
	    }  catch (IOException e) {
			throw new XPushException(e);
		}

	    return packet;
	}
	
	/**
	 * ParsePacket : 실제 수신 Data를 List로 파싱하는 작업(업무 로직)
	 *
	 * @param rev the rev : recvPacket을 통해 수신된 byte[]
	 * @param messages : parsing처리한 데이터를 담을 객체(참조형)
	 * @return the string : parser Action 정보(KEEP,PUSH, ...)
	 */
	
	public String parsePacket(byte[] rev, List<List<String>> messages) {

        // Rows are appended to messages, so the caller clears it between packets.
        String action = null;

        // A body of at most one byte, such as the lone terminator a keep packet carries, is
        // reported as KEEP without parsing.
        if(rev != null && rev.length > 1) {
            action         = Util.bytetoString(rev, 0, HEADER_ACTION);
	        byte []         packet  = null;
	        byte []         header  = new byte[HEADER_ACTION];
	        packet = new byte[rev.length - header.length];
	        header = action.getBytes();
	        // Fields start after the HEADER_ACTION-byte action name.
	        System.arraycopy(rev, header.length, packet, 0, packet.length);

	        List<String> params = new ArrayList<String>();
	        // length is the start offset of the field being collected. The third argument to
	        // bytetoString is that field's byte count.
	        int length = 0;
		     // Example: "OK",0x11,"done",0xFF yields one row ["OK","done"]. Bytes after the last
		     // separator form a field only when a terminator closes them. TERMINATOR is -1, so it
		     // matches the 0xFF byte under signed comparison.
		     for (int x=0;x<packet.length;x++) {
		          if (packet[x] == COLUMN_SEPARATOR) {
		                String temp = null;
		                int end = x - length ;
		                temp = Util.bytetoString(packet, length, end);
		                length = length + end + 1;
		                params.add(temp);
		          } else if (packet[x] == ROW_SEPARATOR) {
		                String temp = null;
		                int end = x - length ;
		                temp = Util.bytetoString(packet, length, end);
		                length = length + end + 1;
		                params.add(temp);
		                messages.add(params);
		                params = new ArrayList<String>();
		          } else if (packet[x] == TERMINATOR) {
		          		String temp = null;
		          		int end = x - length ;
		                temp = Util.bytetoString(packet, length, end);
		                length += end;
		                params.add(temp);
		                messages.add(params);
		          }
		     }
        }else { // Keep 시...
        	action = Constants.ACTION_KEEP_STRING;
        }
        return action;
	}

	


	/**
	 * Last send message time.
	 */
	private synchronized void lastSendMessageTime() {
		// This is synchronized because the keep, receiver and command threads all read or write
		// this time.
		lastSendMessageTime = System.currentTimeMillis();
	}
	
	/**
	 * Check time.
	 *
	 * @return the long
	 */
	private synchronized long checkTime() {
		long cur_time = System.currentTimeMillis();
		return cur_time - lastSendMessageTime;
	}

    /**
     * Keep Thread - 설정한 시간동안 전송이 없을 경우 Keep Message 전송.
     */
    private class keepThread extends Thread {


        public void run() {
  	    	Log.w("", "start keepThread");

  	    	while (k_started) {
  	    		try {
  					// The check runs once a second, so a keep packet goes out up to a second after
  					// the idle interval passes.
  					Thread.sleep(1000);   
                    if (m_keepalivetime <= checkTime()) {
                    	try {
                      		// A bare terminator has a body length of 1, which the receiving parser
                      		// treats as KEEP.
                      		sendPacket(Constants.TERMINATOR_ARRAY);
						} catch (XPushException e) {
							// A failed keep send stops only this thread.
							k_started = false;
						}
                    }
				} catch (InterruptedException e) {
					// An interrupt does not end the loop; only k_started does.
					Log.d("","InterruptedException",e);
				}
 
            }
        }
        
    }

    /**
     * Receiver Thread - 각종 수신 데이터 처리.
     */
    private class Receiverthread extends Thread {
    	
    	
    	public void run() {
    		Util.print("Thread Run start");
    
    		String type = null;
    		byte[]  rev = null;
    		List<List<String>> messages = new ArrayList<List<String>>();
    		List<String> params = null;
    		long lastRecvTime = System.currentTimeMillis();
    		while(r_started) {
    			try {
	    			rev = recvPacket();
	    			lastRecvTime = System.currentTimeMillis();
    			} catch(SocketTimeoutException s) {
    				// This measures time since the last packet was received, so it trips once
    				// nothing has arrived for longer than keeptimeout.
    				if (System.currentTimeMillis() - lastRecvTime > m_keeptimeout) {
    					r_started = false;
    					errorSend(PACKET_FAIL_CODE, PACKET_FAIL_MSG, m_connectIP, m_connetPort, null);
    					return;
    				}
    				continue;
    			} catch (XPushException e) {
					// A read failure before the connect reply is reported as a channel
					// authentication failure. Either way the thread ends.
					if(getMethodType() == MethodType.CONNECT_MODE) {
						errorSend(CHANNEL_AUTH_FAIL_CODE, CHANNEL_AUTH_FAIL_MSG, m_connectIP, m_connetPort, null);
					}else {
						errorSend(PACKET_FAIL_CODE, PACKET_FAIL_MSG, m_connectIP, m_connetPort, null);
					}
					
					r_started = false;
    				return;
    			}
    			messages.clear();
    			type = parsePacket(rev, messages);
	
    			for(int y=0; y<messages.size(); y++){
    				params = messages.get(y);
    				Util.print("params : " + params);
    			}
    			// 접속 모드에서 OK 응답을 받으면 접속 완료로 바꾸고 success 이벤트를 발생 시킨다.
    			// 결과 태그 값이 KEEP일 경우에는 무시한다.
    			if(getMethodType() == MethodType.CONNECT_MODE && messages.size() > 0) {
    				 params = messages.get(0);
    				 String ok = params.get(0);
    				 if(ok.equalsIgnoreCase(RESULT_OK_STRING)) {
    					 setMethodType(MethodType.CONNECT_DATA_COMPLETE);
    					 successSend("1", m_connectIP, m_connetPort, null);
    				 }
    			}
    			
    			int t = Util.Type_StrTointConv(type);
    			
    			if(t == ACTION_PUSH_INT) {
    				if(handler!=null) {
    					try {
    						Log.i("", "type : " + type + " messages : " + messages);
							handler.message(type, messages);
						} catch (XPushException e) {
							errorSend(PACKET_FAIL_CODE, PACKET_FAIL_MSG, m_connectIP, m_connetPort, null);
						}
    				}
    			} else {
    				
    				result r = new result();
    				// BYEC ends the loop after its result is queued.
    				if(t == ACTION_BYEC_INT) {
    					r_started = false;
    					r.setType(t);
    					r.setOk(true);
    					r_started = false;
    				} else if (t == ACTION_KEEP_INT) {
    					// KEEP replies are never queued, so a command waiting for a reply never
    					// receives one.
    					continue;
    				} else {
    					r.setType(t);
    					// The first field of the first row is the OK/NG result, and an optional
    					// second field is the message.
    					params = messages.get(0);
    					String ok = params.get(0);
    					r.setOk(ok == null ? false : ok.equalsIgnoreCase(RESULT_OK_STRING)? true : false);
    					if(params.size() > 1) {
    						r.setResultmsg(params.get(1));
    					}
    				}
    				try {
						// This waits up to 10 seconds for a command() call to poll the queue,
						// and no further packets are read meanwhile.
						putQueue(r);
					} catch (XPushException e) {
						errorSend(PACKET_FAIL_CODE, PACKET_FAIL_MSG, m_connectIP, m_connetPort, null);
					}
    			}
    		}
    	}

    }

    /**
     * Disconnect.
     */
    public void disconnect() {
    	
    	// Clearing the flags stops each loop at its next check. Closing the socket is what ends a
    	// read blocked in recvPacket.
    	if(rth.isAlive()) {
			r_started = false;
		}
    	if(kth.isAlive()) {
    		k_started = false;
    	}
    	if(msc.isConnected()) {
    		try {
				msc.close();
			} catch (IOException e) {
				errorSend(PACKET_FAIL_CODE, PACKET_FAIL_MSG, m_connectIP, m_connetPort, null);
			}
    	}
    }
    
    /**
     * Put queue.
     *
     * @param r the r
     * @throws XPushException the x push exception
     */
    private void putQueue(result r) throws XPushException {
    	try {
			getQueue().offer(r, 10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new XPushException(e);
		}
    }
    
    /**
     * Command.
     *
     * @param commandType the command type
     * @param params the params
     * @param objectID - 필요시 버튼id, 입력filed id 등 전송
     * @return true, if successful
     * @throws XPushException the x push exception
     */
    public boolean command(int commandType, List<String> params, String objectID) throws XPushException {
    	
    	boolean isSuccess  = false;
    	byte[] send = null;
        try
        {
        	send = makePacket(commandType, params);
        	// Drops a reply still waiting from an earlier command that timed out.
        	queue.poll();
        	sendPacket(send);
	        // Waits up to 10 seconds for the receiver to hand over the reply. On timeout rst is
	        // null, no event is sent and the command counts as failed.
	        result rst =  queue.poll(10,TimeUnit.SECONDS);
	        if (rst!=null) {
	        	if(rst.isOk()) {
	        		isSuccess  = true;
	        		// Success and error events are sent only when a handler is set.
	        		if (handler!=null) {
	        			handler.success(rst.getType(), rst.getResultmsg());
	        			if(getMethodType() == MethodType.COMMAND_MODE) {
							successSend("0", m_connectIP, m_connetPort, objectID);
					 	}else if(getMethodType() == MethodType.DISCONNECT_MODE) {
					 		successSend("2", m_connectIP, m_connetPort, null);
					 	}
	        		}
	        	} else {
	        		isSuccess  = false;
        			if (handler!=null) {
        				handler.error(rst.getType(), rst.getResultmsg());
        				if(getMethodType() == MethodType.COMMAND_MODE) {
        					errorSend(COMMAND_FAIL_CODE, COMMAND_FAIL_MSG, m_connectIP, m_connetPort, objectID);
        				}else if(getMethodType() == MethodType.DISCONNECT_MODE) {
        					errorSend(DISCONNECT_FAIL_CODE, DISCONNECT_FAIL_MSG, m_connectIP, m_connetPort, null);
        				}else if(getMethodType() == MethodType.RESUME_MODE) {
        					errorSend(RESUME_FAIL_CODE, RESUME_FAIL_MSG, m_connectIP, m_connetPort, null);
        				}else if(getMethodType() == MethodType.SUSPEND_MODE) {
        					errorSend(SUSPNED_FAIL_CODE, SUSPNED_FAIL_MSG, m_connectIP, m_connetPort, null);
        				}
        				
	        		}
	        	}
	        }
	         
		} catch (Exception e) {
			 // Every failure, including interruption of the poll, reaches the caller as
			 // XPushException.
			 throw new XPushException(e);
		}

		return isSuccess;
		
    }
    

    /**
     * The Class result.
     */
    public class result {
              
        /** The type. */
        public int type = 0;
        
        /** The ok. */
        public boolean ok = false;
        
        
        /** The resultmsg. */
        public String resultmsg = null; 
           
        /**
         * Instantiates a new result.
         */
        public  result(){}
        
        /**
         * Gets the type.
         *
         * @return the type
         */
        public int getType() {
               return type;
        }
        
        /**
         * Sets the type.
         *
         * @param type the new type
         */
        public void setType(int type) {
               this.type = type;
        }
        
        /**
         * Checks if is ok.
         *
         * @return true, if is ok
         */
        public boolean isOk() {
               return ok;
        }
        
        /**
         * Sets the ok.
         *
         * @param ok the new ok
         */
        public void setOk(boolean ok) {
               this.ok = ok;
        }
        
        /**
         * Gets the resultmsg.
         *
         * @return the resultmsg
         */
        public String getResultmsg() {
               return resultmsg;
        }

        /**
         * Sets the resultmsg.
         *
         * @param resultmsg the new resultmsg
         */
        public void setResultmsg(String resultmsg) {
               this.resultmsg = resultmsg;
        }

    }
    
    /**
     * The Class DefaultHandler.
     */
    class DefaultHandler implements XPushMessageHandler {
  
        public boolean message(String messageType, List<List<String>> messages) throws XPushException {
        	// result is a field of the Packet, overwritten on each push.
        	result = layout.convertToJSONString(messageType, messages);
        	System.out.println(result);
        	
        	// Received rows are forwarded as {"recvdata": ...} in every mode except SUSPEND_MODE,
        	// where they are dropped.
        	if(getMethodType() == MethodType.COMMAND_MODE) {
        		Native.SendDeviceEvent(m_Id, "onxpush","{\"recvdata\":"+ result+"}");
        	}else if (getMethodType() == MethodType.RESUME_MODE) {
        		Native.SendDeviceEvent(m_Id, "onxpush","{\"recvdata\":"+ result+"}");
        	}else if (getMethodType() == MethodType.SUSPEND_MODE) {
        		
        	}else {
        		Log.d("", "getMethodType : " + getMethodType());
        		Native.SendDeviceEvent(m_Id, "onxpush","{\"recvdata\":"+ result+"}");
        	} 
            
            return false;
        }
        
        public boolean error(int commandType, String errorMessage) {
        	
            return false;
        }
        public boolean success(int commandType, String successMessage) {
        	
            return false;
        }
 

    }
    

    /**
     * Url path.
     *
     * @param layouturl the layouturl
     * @return the string
     */
    public String urlPath(String layouturl){
		 
		String realPath = null;   
		String userapp = "%USERAPP%" ;
		String sdcard = "%SD_CARD%" ;
		// Example: "%USERAPP%a.xml" becomes the app files directory plus "/TALRIFEN/a.xml". A path
		// with neither prefix yields null.
		if(layouturl.startsWith(userapp)){
			realPath  = m_Ctx.getFilesDir() + "/TALRIFEN/" + layouturl.substring(userapp.length(), layouturl.length()); 
		}else if(layouturl.startsWith(sdcard)){
			realPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TALRIFEN/" + layouturl.substring(sdcard.length(), layouturl.length()); 
		}else{
			Log.d("", "layouturl :" + layouturl );
		}                                                                                                                              
		Log.d("", "realPath :" + realPath );
		
		return realPath;
    }
    
    


// error send event
	public void errorSend(String errcode, String msg, String serverip, int serverport, String obj_id) {
		JSONObject paramsObj = new JSONObject();
        try {
			paramsObj.put("errorcode", errcode);
			paramsObj.put("errormsg", msg);
			paramsObj.put("serverip", serverip);
			paramsObj.put("serverport", serverport);
			// With org.json, putting a null value removes the key, so Objectid is absent when
			// obj_id is null.
			paramsObj.put("Objectid", obj_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        Native.SendDeviceEvent(m_Id, "_onerror", paramsObj.toString());
	}
	

// success send event
	public void successSend(String reason, String serverip, int serverport, String obj_id) {
		
		JSONObject paramsObj = new JSONObject();
		try {
			paramsObj.put("reason", reason);
			paramsObj.put("serverip", serverip);
			paramsObj.put("serverport", serverport);
			paramsObj.put("Objectid", obj_id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        Native.SendDeviceEvent(m_Id, "_onsuccess", paramsObj.toString());
	}
	
	

	
}
