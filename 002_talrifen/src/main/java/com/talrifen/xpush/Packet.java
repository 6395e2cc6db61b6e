/*
 * Builds request packets, sends them over a socket behind a six-character length prefix, reads
 * length-prefixed replies and splits each reply body into records of string fields. A receiver
 * thread loops on recvPacket: push messages go to the handler, and other replies go through a
 * SynchronousQueue to command(), which polls it for up to 10 seconds after each send. A keepalive
 * thread watches the time of the last send and sends a bare terminator packet once m_keepalivetime
 * passes with no traffic. Callers set methodType, and it decides which success or error code goes
 * to the script side through Native.SendDeviceEvent. Only the eight-argument constructor sets the
 * socket, queue and handler, so rstart, kstart and command need it.
 */
package com.talrifen.xpush;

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
 * 전송규격에 맞게 Packet 을 만드는 클래스이다. </br>
 * Packet을 만들고 Socket IO를 담당하는 클래스이다.. </br>
 * 수신 스레드는 루프 형태로 데이터를 수신하다가 예외가 나면 script로 예외를 전송한다. </br>
 * 전송받은 데이터중 KEEP 데이터인 경우 무시하고 KEEP 가 아닐경우 param을 파싱해서 처리한다 </br>
 */
public class Packet {
	/**
	 * Set by callers before each operation; the receiver thread, command() and DefaultHandler read
	 * it to pick which event code to report.
	 */
	public enum MethodType {
		CONNECT_MODE, CONNECT_FAIL, CONNECT_DATA_COMPLETE, COMMAND_MODE, DISCONNECT_MODE, RESUME_MODE, SUSPEND_MODE
	};

	public MethodType methodType;

	public MethodType getMethodType() {
		return methodType;
	}

	public void setMethodType(MethodType methodType) {
		this.methodType = methodType;
	}
	/**
	 * Integer action codes: makePacket converts them to wire strings through
	 * Util.Type_intToStrConv, and the receiver compares incoming types with them after
	 * Util.Type_StrTointConv.
	 */
	public static final int ACTION_AUTH_INT = 1;
	public static final int ACTION_BYEC_INT = 2;
	public static final int ACTION_KEEP_INT = 3;
	public static final int ACTION_HEAD_INT = 4;
	public static final int ACTION_PUSH_INT = 5;
	public static final int ACTION_ADDF_INT = 6;
	public static final int ACTION_DELF_INT = 7;

	
	/**
	 * As a signed Java byte, 0xFF equals -1, which is the value parsePacket checks for to end a
	 * record.
	 */
	public static byte[] TERMINATOR_ARRAY = new byte[] { (byte) 0xFF };
	/**
	 * Both fields are static, so every Packet shares the context and id set by the most recently
	 * constructed instance.
	 */
	private static Context m_Ctx;

	private Socket msc = null; 
	private static String m_Id = null;

	private String m_layouturl = null;
	/**
	 * Starts at 0, so checkTime is huge until the first send: the keepalive thread sends at once,
	 * and a receiver timeout before any send exceeds m_keeptimeout.
	 */
	private long lastSendMessageTime;
	Thread rth = null;
	Thread kth = null;

	/**
	 * Milliseconds: the constructor multiplies the seconds argument by 1000.
	 */
	private long m_keeptimeout;

	private long m_keepalivetime;
	private String m_connectIP;
	private int m_connetPort;

	private String result = null;

	/**
	 * A SynchronousQueue has no capacity, so a reply can only pass while command() is waiting in
	 * poll.
	 */
	private BlockingQueue<result> queue;

	private XPushMessageHandler handler;

	/**
	 * Each worker loop checks its flag only at the top of an iteration, so clearing it stops the
	 * thread after the current step.
	 */
	private boolean r_started = true;
	private boolean k_started = true;
	public void rstart() {
		rth = new Receiverthread();
		rth.start();
	}

	public void kstart() {
		kth = new keepThread();
		kth.start();
	}

		public BlockingQueue<result> getQueue() {
		return queue;
	}

	public void setQueue(BlockingQueue<result> queue) {
		this.queue = queue;
	}

	/**
	 * Timing arguments come in seconds. Example: keepalivetime 30 gives 30000 ms between idle
	 * keepalives.
	 */
	public Packet(Socket sc, Context mCtx, String m_strId, String layouturl, int keepalivetime, int keeptimeout, String ip, int port) {
		msc = sc;
		m_Ctx = mCtx;
		m_Id = m_strId;
		m_layouturl = layouturl;
		m_keepalivetime = keepalivetime*1000;
		m_keeptimeout = keeptimeout*1000;
		m_connectIP = ip;
		m_connetPort = port;
		queue = new SynchronousQueue<result>();
		handler = new DefaultHandler();
	}

	/**
	 * Leaves socket, queue and handler null; only the helpers that need just the context and id
	 * fit this form.
	 */
	public Packet(Context mCtx, String m_strId) {
		m_Ctx = mCtx;
		m_Id = m_strId;
	}


	private XPushMessageLayout layout; 

	public XPushMessageLayout getLayout() {
		return layout;
	}

	public void setLayout(XPushMessageLayout layout) {
		this.layout = layout;
	}

	public XPushMessageHandler getHandler() {
		return handler;
	}

	public void setHandler(XPushMessageHandler handler) {
		this.handler = handler;
	}

	/**
	 * 메시지 struct 에 맞게 패킷을 만든다
	 * 
	 * @param type
	 *            ACTION_~~~~~ 형태의 코드로 들어오고, 내부적으로 Type_intToStrConv 함수에 넣어서 형변환
	 *            한다
	 * @param params
	 *            단위 메세지이다. </br>
	 *            사용자가 요청한 데이터가 들어온다
	 *            </br>
	 *            COLUMN_SEPARATOR 로 나누어진다
	 * 
	 * @return 패킷 byteArray
	 */
	public byte[] makePacket(final int type, List<String> params) {
		byte[] ba = null;

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// For a keepalive the packet is only the terminator. Example: ACTION_ADDF_INT with
		// ["a","b"] gives type string, "a", separator, "b", terminator.
		if (type != ACTION_KEEP_INT) { // keepalive 는 type 이 없다
			// 사용자가 요청한 type을 ACTION_BYEC_STRING 형태로 바꾼다
			bos.write(Util.Type_intToStrConv(type).getBytes(), 0, Util.Type_intToStrConv(type).getBytes().length);
			// With null params the packet is the type string and the terminator; the separator
			// goes between fields, never after the last one.
			if (params != null) {
				for (int i = 0; i < params.size(); i++) {
					String str = params.get(i);
					byte[] strBytes = str.getBytes();
					bos.write(strBytes, 0, strBytes.length);
					if (i < params.size() - 1) {
						bos.write(Constants.COLUMN_SEPARATOR_ARRAY, 0, 1);
					}
				}
			}

		}
		bos.write(Constants.TERMINATOR_ARRAY, 0, 1);

		ba = bos.toByteArray();
		Util.quiteDispose(bos);
	
		return ba;
	}

	/**
	 * 만들어진 패킷을 소켓전송 한다.이때 앞에 숫자 6바이트를 붙인다.
	 * 
	 * @param body
	 *            makePacket 으로 만들어진 데이터
	 * @throws XPushException
	 */
	public void sendPacket(byte[] body) throws XPushException {

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		String str = null;

		OutputStream op = null;
		// The packet array is sized for a six-byte prefix, so the converted length must encode to
		// exactly six bytes.
		str = Util.convertNumber(body.length);
		
		byte[] header = new byte[6];
		byte[] packet = new byte[body.length + header.length];
		header = str.getBytes();
		System.arraycopy(header, 0, packet, 0, header.length);
		System.arraycopy(body, 0, packet, header.length, body.length);

		if (bos != null) {
			bos.write(packet, 0, packet.length);
		}
		if (msc != null){
			try {
				op = msc.getOutputStream();
				op.write(packet);
				op.flush();
			} catch (IOException e) {
				throw new XPushException(e);
			}
		}
		// The keepalive thread and the receiver timeout both measure idle time from here, and the
		// time updates even when no socket is set.
		lastSendMessageTime();
		Util.quiteDispose(bos);
	}

	/**
	 * 서버로 부터의 데이터를 읽는다.</br>
	 * 6자리 숫자를 먼저 읽고, 읽은 숫자만큼 socket 입력 스트림을 다시 읽는다.</br>
	 * SocketTimeoutException 은 그대로 던지고, 그 외 오류는 XPushException 으로 감싸서 던진다</br>
	 */
	public byte[] recvPacket() throws XPushException, SocketTimeoutException {

		InputStream op = null;
		byte[] packet = null;

		try {
			if (msc != null) {
				op = msc.getInputStream();
			}

			// Example: a prefix of "000012" makes the next read take a 12-byte body.
			packet = new byte[6]; // 6자리 숫자를 읽는다
			Util.read(op, packet);
			String sizeStr = Util.bytetoString(packet, 0, 6);
			Util.print(sizeStr);
			int size = Integer.parseInt(sizeStr);
			// Integer.parseInt accepts a leading minus sign, so negative sizes are rejected here
			// and wrapped like any other parse failure.
			if (size < 0) {
				throw new NumberFormatException("invalid packet size: " + sizeStr);
			}

			packet = new byte[size];
			Util.read(op, packet);
	
			return packet;
		} catch (NumberFormatException e) {
			throw new XPushException(e);
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (IOException e) {
			throw new XPushException(e);
		}

	}

	/**
	 * 패킷 파싱. 들어온 바이트를 파싱하여 type과 기타 등록에 필요한 param들로 나눈다. ACTION_KEEP_INT 인경우 param
	 * 이 없다. 이경우 (length가 1 이하인경우)에는 keepalive 패킷으로 판단해서 ACTION_KEEP_STRING 을
	 * 반환한다.</br>
	 * 
	 * @param rev
	 *            서버로 부터 받은 바이트 데이터
	 * @param messages
	 *            array배열에 params 가 차곡차곡 들어간다.
	 * @return type, 맨 앞에 들어오는 MESSAGE TYPE
	 */
	public String parsePacket(final byte[] rev, List<List<String>> messages) {

		String action = null;

		// A body of zero or one byte, such as a lone terminator, is treated as a keepalive and
		// skips parsing.
		if (rev != null && rev.length > 1) {
			action = Util.bytetoString(rev, 0, 4);
			byte[] header = new byte[4];
			// The first four bytes are the action; the rest are scanned as fields.
			byte[] packet = new byte[rev.length - header.length];
			header = action.getBytes();
			System.arraycopy(rev, header.length, packet, 0, packet.length);

			List<String> params = new ArrayList<String>();
			String temp = null;
			int x;
			int end;
			int length = 0;

			// length is the start offset of the current field and end its byte count. Example:
			// [O,K,17,h,i,-1] gives "OK" at x=2 (length becomes 3), then "hi" at x=5, so one
			// record [OK,hi] is added.
			for (x = 0; x < packet.length; x++) {
				if (packet[x] == 17) {
					end = x - length;
					temp = Util.bytetoString(packet, length, end);
					length += end + 1;
					params.add(temp);
				} else if (packet[x] == 18) {
					end = x - length;
					temp = Util.bytetoString(packet, length, end);
					length += end + 1;
					params.add(temp);
					messages.add(params);
					params = new ArrayList<String>();
				} else if (packet[x] == -1) {
					end = x - length;
					temp = Util.bytetoString(packet, length, end);
					length += end;
					params.add(temp);
					messages.add(params);
				}

			}


		} else {
			action = Constants.ACTION_KEEP_STRING;
			
		}
		return action;
	}

	private synchronized void lastSendMessageTime() {
		lastSendMessageTime = System.currentTimeMillis();
	}

	/**
	 * Synchronized together with lastSendMessageTime(), because the keepalive and receiver threads
	 * read the time while sending threads write it.
	 */
	private synchronized long checkTime() {
		long cur_time = System.currentTimeMillis();
		return (cur_time - lastSendMessageTime);

	}

	/**
	 * m_keepalivetime 동안 아무런 데이터 전송이 없는 경우 keepalive를 전송한다
	 * lastSendMessageTime()을 호출하면 시간을 갱신해줌
	 * 
	 */
	private class keepThread extends Thread {

		@Override
		public void run() {
			Log.w("", "start keepThread");
			while (k_started) {
				try {
					Thread.sleep(1000);

					// Checked once per second, so a keepalive goes out up to a second after the
					// interval passes.
					if (m_keepalivetime <= checkTime()) {
						try {
							sendPacket(Constants.TERMINATOR_ARRAY); // m_keepalivetime 동안 데이터 전송이 없는
														// 경우 keepalive를 전송한다
						} catch (XPushException e) {
							// A failed send ends the keepalive loop for good; only a new kstart()
							// restarts it.
							k_started = false;
						}
					}

				} catch (InterruptedException e) {
					
					Log.d("", "InterruptedException", e);
				}
			}
		}

	}

	private class Receiverthread extends Thread{

		@Override
		public void run() {
			Util.print("Thread Run start");
			String type = null;
			byte[] rev = null;
			List<List<String>> messages = new ArrayList<List<String>>();

			while (r_started) {

				try {
					rev = recvPacket();

				} catch (SocketTimeoutException e1) {
					// Idle time is measured from the last send, not the last receive, so sends
					// alone keep the receiver alive through read timeouts.
					if (checkTime() > m_keeptimeout) {
						r_started = false;
						errorSend("-301", "패킷 전송 오류 발생", m_connectIP, m_connetPort, null);
						break;
					} 
					continue;
				}catch (XPushException e) {					
					// A failure while still in CONNECT_MODE is reported as an authentication
					// failure; any other failure is reported as a packet error.
					if(getMethodType() == MethodType.CONNECT_MODE){
						errorSend("-202", "데이터 전송채널 인증 실패", m_connectIP, m_connetPort, null);
					}else{
						errorSend("-301", "패킷 전송 오류 발생", m_connectIP, m_connetPort, null);
					}
					r_started = false;
					break;
				}

				
				messages.clear();

				type = parsePacket(rev, messages);
				
				for(int y=0; y < messages.size(); y++){
					Util.print("params : " + messages.get(y));
				}
				// 서버와 접속을 요청(CONNECT_MODE)한 뒤 응답을 처리했을 때
				if(getMethodType() == MethodType.CONNECT_MODE && messages.size() > 0){
					List<String> record = messages.get(0);
					
					String ok = record.get(0);
					if(ok.equalsIgnoreCase(Constants.RESULT_OK_STRING)){
						setMethodType(MethodType.CONNECT_DATA_COMPLETE);	
						successSend("1", m_connectIP, m_connetPort, null);
						
					}
				}

				
				// Push messages go straight to the handler and never reach the queue, so command()
				// only sees replies to commands.
				int t = Util.Type_StrTointConv(type);				
				if (t ==ACTION_PUSH_INT) {
					if (handler != null) {
						try {
							Log.i("",  "type : "+type+" messages : "+messages);
							handler.message(type, messages);
						} catch (XPushException e) {
							errorSend("-301", "패킷 전송 오류 발생", m_connectIP, m_connetPort, null);
						}
					}
				}else{
					result r = new result();
					if (t == ACTION_BYEC_INT) {	
						r_started = false;
						r.setType(ACTION_BYEC_INT);
						r.setOk(true);
						r_started = false;
					} else if (t == ACTION_KEEP_INT) {
						continue;
						
					} else {
						
						r.setType(t);
						// Field 0 of the first record is the status and field 1, when present, the
						// message text.
						List<String> record = messages.get(0);
						
						r.setOk(record.get(0) == null ? false : record.get(0).equalsIgnoreCase(	Constants.RESULT_OK_STRING));
						if(record.size() > 1){
							r.setResultmsg(record.get(1));
						}
						
					}
					try {
						// offer waits up to 10 seconds for a caller in command(); if none arrives,
						// it returns false and the result is dropped.
						putQueue(r);
					} catch (XPushException e) {
						errorSend("-301", "패킷 전송 오류 발생", m_connectIP, m_connetPort, null);
					}	
				}
			}		
		}
	}

	/**
	 * 연결을 끊는다.
	 */
	public void disconnect(){
		// rstart() and kstart() must have run first, since both threads are dereferenced here.
		if(rth.isAlive()){
			r_started = false;
		}		
		if(kth.isAlive()){
			k_started = false;
		}
		if(msc.isConnected()){
			try {
				msc.close();
			} catch (IOException e) {
				errorSend("-301", "패킷 전송 오류 발생", m_connectIP, m_connetPort, null);
			}
		}
		

	}
	
	
	private void putQueue(result r) throws XPushException{
		try {
			this.getQueue().offer(r, 10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new XPushException(e);
		}
	}
	
	
	/**
	 * XPUSH 서버로 보내는 모든 요청메소드이다. subscribe,unsubscribe disconnect,resume,pause
	 * @throws XPushException 
	 */
	public boolean command(int commandType, List<String> params, String objectID) throws XPushException{
		boolean result = false;
		
		
		byte[] send = null;
		try {
			
			send = makePacket(commandType, params);		
			sendPacket(send);
			
			// A null here means no reply within 10 seconds; command() then returns false without
			// calling the handler or sending an event.
			result rst = this.queue.poll(10, TimeUnit.SECONDS);
			
			if(rst != null){
				if(rst.isOk() == true){
					result = true;
				
					// Both the handler callback and the script event happen only when a handler is
					// set.
					if(handler != null){
						handler.success(rst.getType(), rst.getResultmsg());
						if(getMethodType() == MethodType.COMMAND_MODE){
							successSend("0", m_connectIP, m_connetPort, objectID);
						}else if(getMethodType() == MethodType.DISCONNECT_MODE){
							successSend("2", m_connectIP, m_connetPort, null);
						}						
					}
				}else{
					result = false;
					if(handler != null){
						handler.error(rst.getType(), rst.getResultmsg());
						if(getMethodType() == MethodType.COMMAND_MODE){
						errorSend("-701", "X-PUSH 서버로 topic 등록/등록해제 요청실패", m_connectIP, m_connetPort, objectID);
						}else if(getMethodType() == MethodType.DISCONNECT_MODE){
							errorSend("-401", "X-PUSH 서버와 접속해제 실패", m_connectIP, m_connetPort, null);
						}else if(getMethodType() == MethodType.RESUME_MODE){
							errorSend("-601", "X-PUSH 서버로부터 메시지 수신 재시작 요청실패", m_connectIP, m_connetPort, null);
						}else if(getMethodType() == MethodType.SUSPEND_MODE){
							errorSend("-501", "X-PUSH 서버로부터 메시지 수신중단 요청실패", m_connectIP, m_connetPort, null);
						}
					}
				}
			}
		} catch (Exception e) { 
			
			 
			// Any failure, including one thrown by a handler callback, reaches the caller wrapped
			// in XPushException.
			throw new XPushException(e);
		}
		
		return result;
	}
	
	public class result {

		public int type = 0;
		public boolean ok = false;
		public String resultmsg = null;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public boolean isOk() {
			return ok;
		}

		public void setOk(boolean ok) {
			this.ok = ok;
		}

		public String getResultmsg() {
			return resultmsg;
		}

		public void setResultmsg(String resultmsg) {
			this.resultmsg = resultmsg;
		}

	}
	
	class DefaultHandler implements XPushMessageHandler {
		
		@Override
		public boolean error(int commandType, String errorMessage) {
			return false;
		}

		@Override
		public boolean message(String messageType, List<List<String>> messages)
				throws XPushException {
			// layout must be set through setLayout before a push message arrives; the JSON text is
			// also kept in the outer result field.
			result = layout.convertToJSONString(messageType, messages);
			String resultStr = null;
			
			System.out.println(result);
			// Every mode except SUSPEND_MODE forwards the push to the script as {"recvdata":...};
			// in SUSPEND_MODE it is only converted.
			if(getMethodType() == MethodType.COMMAND_MODE){
				resultStr = "{\"recvdata\":"+result+"}";
				Native.SendDeviceEvent(m_Id, "onxpush", resultStr);
			}else if(getMethodType() == MethodType.RESUME_MODE){
				resultStr = "{\"recvdata\":"+result+"}";
				Native.SendDeviceEvent(m_Id, "onxpush", resultStr);
			}else if(getMethodType() == MethodType.SUSPEND_MODE){
				
			}else{
				Log.d("", "getMethodType : "+getMethodType());
				resultStr = "{\"recvdata\":"+result+"}";
				Native.SendDeviceEvent(m_Id, "onxpush", resultStr);
			}
			
			return false;
		}

		@Override
		public boolean success(int commandType, String successMessage) {
			return false;
		}

	}
	
	
	public String urlPath(String layouturl){
		String realPath = null;
		String userapp = "%USERAPP%";
		String sdcard = "%SD_CARD%";
		
		// Example: "%USERAPP%layout.xml" maps to the app files directory plus the app folder and
		// "layout.xml"; a path with neither prefix returns null.
		if(layouturl.startsWith(userapp)){
			realPath = m_Ctx.getFilesDir() +"/TALRIFEN/"+(layouturl.substring(userapp.length(), layouturl.length()));
		}else if(layouturl.startsWith(sdcard)){
			realPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/TALRIFEN/"+(layouturl.substring(sdcard.length(),layouturl.length()));
		}else{
			Log.d("", "layouturl :"+layouturl);
		}
		Log.d("", "realPath :"+realPath);
		return realPath;
	}
	
	public void errorSend(String errcode, String msg, String serverip, int serverport, String obj_id){
		
		JSONObject paramsObj = new JSONObject();
		
		try { // json
			paramsObj.put("errorcode", errcode);
			paramsObj.put("errormsg", msg);
			paramsObj.put("serverip", serverip);
			paramsObj.put("serverport", serverport);
			// In Android's JSONObject, putting a null value removes the key, so Objectid is left
			// out when obj_id is null.
			paramsObj.put("Objectid", obj_id);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Native.SendDeviceEvent(m_Id, "_onerror", paramsObj.toString());
	}
	
	public void successSend(String reason, String serverip, int serverport, String obj_id){
		JSONObject paramsObj = new JSONObject();
		
		try { // json
			paramsObj.put("reason", reason);
			paramsObj.put("serverip", serverip);
			paramsObj.put("serverport", serverport);
			paramsObj.put("Objectid", obj_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Native.SendDeviceEvent(m_Id, "_onsuccess", paramsObj.toString());
	}

}
