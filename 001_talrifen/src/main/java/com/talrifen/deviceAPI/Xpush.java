/*
 * Connects a plugin to a push server over TCP and manages topic subscriptions on it. execute
 * receives commands from the plugin layer and dispatches them. For connect, it first stores the
 * settings and shuffles the server list through setProperty. It then tries the servers in order,
 * and on the first socket that connects it builds a Packet, parses the message layout, starts the
 * receive and keepalive threads and logs in. subscribe, unsubscribe, resume, suspend and
 * disconnect all act through the shared Packet in pc and switch its method type, which later calls
 * read to decide whether to go on.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.xpush.CommandControl;
import com.talrifen.xpush.Packet;
import com.talrifen.xpush.XPushException;
import com.talrifen.xpush.XPushMessageLayout;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class Xpush extends TalrifenPlugin {
	
	/**
	 * Socket of the current attempt, replaced by a new one for each server that connect tries.
	 */
	private Socket sc;
	/**
	 * Packet for the current connection, or an error-only Packet after a failed attempt; its
	 * method type is the state that connect, subscribe and unsubscribe check.
	 */
	private Packet pc;

	private CommandControl cc;
	/**
	 * Server list in shuffled order, which connect walks from index 0.
	 */
	public List<ServerInfo> serverInfos;
	/**
	 * Starts true, is set true on each successful socket connect, and is set false when the last
	 * server of a round fails.
	 */
	public boolean connect_check = true;
	private XPushMessageLayout layout;

	
	private Map<String, CommandControl> controls;

	public String userID;
	public String sessionID;
	public static String m_strId;
	public String connetip; 
	public int connetport;
	public int retry;
	public int controlretry;
	/**
	 * Milliseconds, used by connect both as the connect timeout and as the socket read timeout.
	 */
	public int Timeout;
	public String layouturl;
	public int keepalivetime;
	public int keeptime;
	/**
	 * Held from a successful connect until disconnect or the next acquire.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * X-PUSH layout 경로
	 * 
	 */
	public String getLayouturl() {
		return layouturl;
	}

	public void setLayouturl(String layouturl) {
		this.layouturl = layouturl;
	}

	/**
	 * connect 시도횟수
	 * 
	 */
	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	/**
	 * topic 등록/등록해제 시도횟수
	 * 
	 */
	public int getControlretry() {
		return controlretry;
	}

	public void setControlretry(int controlretry) {
		this.controlretry = controlretry;
	}

	/**
	 * keepalive 시간
	 * 
	 */
	public int getKeepalivetime() {
		return keepalivetime;
	}

	public void setKeepalivetime(int keepalivetime) {
		this.keepalivetime = keepalivetime;
	}

	/**
	 * keep 타임아웃
	 * 
	 */
	public int getKeeptime() {
		return keeptime;
	}

	public void setKeeptime(int keeptime) {
		this.keeptime = keeptime;
	}

	/**
	 * X-PUSH 서버로 connect 결과
	 *<pre>
	 *true 	: connect 성공
	 *flase : connect 실패  
	 * </pre>
	 */
	public boolean isConnect_check() {
		return connect_check;
	}

	public void setConnect_check(boolean connect_check) {
		this.connect_check = connect_check;
	}

	/**
	 * X-PUSH 서버로 연결된 IP
	 * 
	 */
	public String getConnetip() {
		return connetip;
	}

	public void setConnetip(String connetip) {
		this.connetip = connetip;
	}

	/**
	 * X-PUSH 서버로 연결된 Port
	 * 
	 */
	public int getConnetport() {
		return connetport;
	}

	public void setConnetport(int connetport) {
		this.connetport = connetport;
	}

	/**
	 * SocketTimeout 설정
	 * 
	 */
	public int getSocketTimeout() {
		return Timeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		Timeout = socketTimeout;
	}

	/**
	 * iplist에 등록된 IP,PORT
	 * 
	 */
	public List<ServerInfo> getServerInfos() {
		return serverInfos;
	}

	public void setServerInfos(List<ServerInfo> serverInfos) {
		this.serverInfos = serverInfos;
	}

	/**
	 * connect 유저ID
	 * 
	 */
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * connect 세션ID
	 * 
	 */
	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	
	public XPushMessageLayout getLayout() {
		return layout;
	}

	public Xpush(String objectId) {
		super(objectId);
	}

	public void init(JSONObject paramObject) {

	}

	public void release(JSONObject paramObject) {

	}

	/**
	 * Dispatches on the method name, reading arguments from the nested "params" object. A missing
	 * key raises JSONException, which is only printed, so the command is dropped. DELF is matched
	 * with endsWith, so any name ending in DELF takes that branch, and names that match no branch
	 * do nothing.
	 */
	public void execute(String method, JSONObject params) {

		if (method.equals("ADDF")) {
			try {
				JSONObject JParams = params.getJSONObject("params");

				String strMessageType = JParams.getString("messagetype");
				String strMessageKey = JParams.getString("messagekey");
				String ccid = JParams.getString("_id");

				// The list holds only the key, since subscribe adds the type itself, as on the
				// commandlist path under connect.
				List<String> strMessageID = new ArrayList<String>();
				strMessageID.add(strMessageKey);

				try {
					subscribe(strMessageType, strMessageID, ccid);
				} catch (XPushException e) {
					e.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (method.endsWith("DELF")) {
			try {
				JSONObject JParams = params.getJSONObject("params");

				String strMessageType = JParams.getString("messagetype");
				String strMessageKey = JParams.getString("messagekey");
				String ccid = JParams.getString("_id");

				List<String> strMessageID = new ArrayList<String>();
				strMessageID.add(strMessageKey);
				
				try {
					unsubscribe(strMessageType, strMessageID, ccid);
				} catch (XPushException e) {
					e.printStackTrace();
				}


			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (method.equals("connect")) {
			try {
				JSONObject JParams = params.getJSONObject("params");

				String strUserID = JParams.getString("strUserID");
				String strSessionID = JParams.getString("strSessionID");

				String iplist = JParams.getString("iplist");
				int retry = JParams.getInt("retry");
				int controlretry = JParams.getInt("controlretry");
				String layouturl = JParams.getString("layouturl");
				int keepalivetime = JParams.getInt("keepalivetime");
				int keeptimeout = JParams.getInt("keeptimeout");
				int timeout = JParams.getInt("timeout");
				JSONArray cclist = JParams.getJSONArray("commandlist");

				try {
					// A non-numeric port in iplist throws NumberFormatException here, which skips
					// both connect and the subscriptions.
					setProperty(iplist, retry, controlretry, layouturl, keepalivetime, keeptimeout, timeout);
					connect(strUserID, strSessionID);

					// Runs whatever connect returned; subscribe itself skips each entry when pc is
					// null or in CONNECT_FAIL. Each entry is subscribed separately with a one-key
					// list, and its _id is passed as the callback object id.
					for (int i = 0; i < cclist.length(); i++) {
						List<String> mkeys = new ArrayList<String>();
						String ccid = cclist.getJSONObject(i).getString("_id");
						String mtype = cclist.getJSONObject(i).getString("messagetype");
						String mkey = cclist.getJSONObject(i).getString("messagekey");

						mkeys.add(mkey);
						subscribe(mtype, mkeys, ccid);

					}

				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (XPushException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (method.equals("disconnect")) {
			try {
				disconnect();
			} catch (XPushException e) {
				e.printStackTrace();
			}
		} else if (method.equals("resume")) {
			resume();

		} else if (method.equals("suspend")) {
			suspend();

		}
	}
	
	
	
	/**
	 * Parses iplist as comma-separated host:port pairs, so "a:5000,b:5001" gives two entries, then
	 * shuffles them into serverInfos. An entry without a colon throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException. Either
	 * one is thrown before retry and the other settings are stored.
	 */
	public void setProperty(String iplist, int retry, int ct_retry, String layouturl, int keepalivetime, int keeptimeout,
			int timeout) {
		List<ServerInfo> param = new ArrayList<ServerInfo>();
		serverInfos = new ArrayList<ServerInfo>();
		String[] str = iplist.split(",");
		for (int i = 0; i < str.length; i++) {
			String[] info;
			info = str[i].split(":");
			ServerInfo Info = new ServerInfo(info[0], Integer.parseInt(info[1]));
			serverInfos.add(i, Info);
			// Both lists are filled in parsed order: param is the source for the shuffle, and
			// serverInfos must already have the full size so that setRandomIplist can write by
			// index with set.
			param.add(i, Info);
		}
		setRandomIplist(param);
		setServerInfos(serverInfos);
		setRetry(retry);
		setControlretry(ct_retry);
		setLayouturl(layouturl);
		setKeepalivetime(keepalivetime);
		setKeeptime(keeptimeout);
		setSocketTimeout(timeout);

	}

	/**
	 * One host and port entry of the server list.
	 */
	class ServerInfo {
		public String address;
		public int port;

		public ServerInfo() {
		}

		public ServerInfo(String address, int port) {
			this.address = address;
			this.port = port;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

	}

	/* 짝수 난수는 앞에서부터, 홀수 난수는 뒤에서부터 채워 서버 순서를 섞음 */
	private void setRandomIplist(List<ServerInfo> param) {
		// The even and odd counters always add up to the number of entries placed, so front and
		// back slots never meet and each index is written exactly once. With A,B,C and draws
		// 2,1,0, A goes to 0, B to 2 and C to 1, giving A,C,B. Front entries keep their parsed
		// order, and back entries end up reversed.
		int evenSumIndex = 0;
		int oddSumIndex = 0;
		int configSize = serverInfos.size();
		Random random = new Random();
		for (int idx = 0; idx < configSize; idx++) {
			ServerInfo config = param.get(idx);
			int randomValue = random.nextInt(configSize);
			if (isEven(randomValue)) {
				evenSumIndex++;
				serverInfos.set(evenSumIndex - 1, config);
				System.out.println("randomIndex : " + randomValue + " 짝수 evenSumIndex : " + (evenSumIndex - 1));
			} else {
				oddSumIndex++;
				serverInfos.set(configSize - oddSumIndex, config);
				System.out.println("randomIndex : " + randomValue + " 홀수 endSumIndex : " + (configSize - oddSumIndex));
			}
		}
		param.clear();

	}

	private boolean isEven(int value) {
		if (value % 2 == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Makes up to retry rounds over serverInfos. The break after login leaves only the inner loop,
	 * and each round is then judged by pc's method type. True comes only from
	 * CONNECT_DATA_COMPLETE, a state this method never sets itself, and otherwise the next round
	 * starts again from the first server. A retry of 0 returns false without any attempt, and a
	 * failing login propagates as XPushException.
	 */
	public boolean connect(String UserID, String SessionID) throws XPushException, NumberFormatException, UnknownHostException {
		for (int j = 0; j < getRetry(); j++) {
			for (int i = 0; i < serverInfos.size(); i++) {

				String addr = serverInfos.get(i).getAddress();
				int port = serverInfos.get(i).getPort();
				Log.d("", " addr :" + addr + " port :" + port);

				try {
					// socket객체 생성
					sc = new Socket();
					sc.setSoTimeout(getSocketTimeout());
					sc.connect(new InetSocketAddress(addr, port), getSocketTimeout());
					// connect 완료
					if (sc != null && sc.isConnected()) {
						Log.d("", "connect 성공");
						this.setConnect_check(true);
						this.setConnetip(addr);
						this.setConnetport(port);
						sc.setSoTimeout(getSocketTimeout());
						// Taken before the Packet is built, so the threads started below run with
						// the CPU held.
						acquireWakeLock(getManager().getActivity());
						// Receive 수신,Err,Command 결과값 클라이언트에 보내줄(Callback) 객체생성
						pc = new Packet(sc, getManager().getActivity(), getObjectId(), getLayouturl(), getKeepalivetime(), getKeeptime(), this.getConnetip(), this.getConnetport());
						// layout 파싱
						parselayout();
						// parselayout replaces the layout field with a new object, so it must run
						// before the field is handed to the Packet.
						pc.setLayout(layout);
						pc.setMethodType(Packet.MethodType.CONNECT_MODE);
						// Receive 수신 스레드 동작
						pc.rstart();
						// keepalive 스레드 동작
						pc.kstart();
						// login 시작
						this.setUserID(UserID);
						this.setSessionID(SessionID);
						this.login();
						break;
					}
				} catch (IOException e) {
					// Each failed server is reported as -300 with its address. The error-only
					// Packet also replaces pc, so a later subscribe sees CONNECT_FAIL.
					pc = new Packet(getManager().getActivity(), getObjectId());
					pc.errorSend("-300", "X-PUSH 서버와 접속 실패", addr, port, null);
					pc.setMethodType(Packet.MethodType.CONNECT_FAIL);
				}
				// connect fail
				if (i == serverInfos.size() - 1) {

					// Reached only when the last server fails, since a success on it breaks out
					// first; the round then ends with connect_check false and error -201.
					this.setConnect_check(false);
					if (!this.isConnect_check()) {
						pc = new Packet(getManager().getActivity(), getObjectId());
						pc.errorSend("-201", "iplist에 등록된 x-push 서버에 접속을 모두 실패", "", -1, null);
						pc.setMethodType(Packet.MethodType.CONNECT_FAIL);
					}

				}
			}
			if (pc.getMethodType() == Packet.MethodType.CONNECT_DATA_COMPLETE){
				Log.w("XPUSH", "retry때문에 Data fail과 connect fail을 구분하기 위함");
				return true;
			}
		}
		return false;
	}

	/* command -> login 실행 */
	private void login() throws XPushException {
		// Command 1 takes the user ID and then the session ID, in that order.
		List<String> params = new ArrayList<String>();
		params.add(getUserID());
		params.add(getSessionID());
		if (this.pc != null) {
			this.pc.command(1, params, null);

		}
	}

	/* command -> logout 실행 */
	public void disconnect() throws XPushException {
		// The finally block disconnects the Packet and releases the wake lock even when the logout
		// command throws; the exception still reaches the caller.
		if (this.pc != null) {
			this.pc.setMethodType(Packet.MethodType.DISCONNECT_MODE);
			try {
				this.pc.command(2, null, null);
			} finally {
				this.pc.disconnect();
				releaseWakeLock();
			}
			
		}

	}
	/* resume */
	public void resume() {
		// Only switches the Packet's mode and reports success code 3 with the stored address and
		// port; no connection is made here, and with no Packet nothing happens.
		if(pc != null){
			this.pc.setMethodType(Packet.MethodType.RESUME_MODE);
			if(pc.getMethodType() == Packet.MethodType.RESUME_MODE ) {	
				pc.successSend("3", getConnetip(), getConnetport(), null);
			}
		}
	}
	/* suspend */
	public void suspend() {
		// Mirrors resume, with success code 4.
		if(pc != null){
			this.pc.setMethodType(Packet.MethodType.SUSPEND_MODE);
			if(pc.getMethodType() == Packet.MethodType.SUSPEND_MODE ) {	
				pc.successSend("4", getConnetip(), getConnetport(), null);
			}
		}
	}
	
	/* command -> addf 실행 */
	public void subscribe(String messageType, List<String> messageIDs, String objectID) throws XPushException {
		// Skipped when no attempt has been made or the last one failed. Parameters are the type
		// followed by every ID, so type T with key k1 gives [T, k1]. A type missing from the
		// layout parsed at connect gets -701 without any command being sent.
		if (this.pc != null && this.pc.getMethodType() != Packet.MethodType.CONNECT_FAIL) {
			this.pc.setMethodType(Packet.MethodType.COMMAND_MODE);
			boolean ret = false;
			List<String> params = new ArrayList<String>();
			params.add(messageType);
			params.addAll(messageIDs);
			Map<String, XPushMessageLayout.Message> Layout_param = new HashMap<String, XPushMessageLayout.Message>();
			Layout_param = layout.getMessages();
			if (!Layout_param.containsKey(messageType)) {
				this.pc.errorSend("-701", "X-PUSH 서버로 topic 등록/등록해제 요청실패", this.getConnetip(), this.getConnetport(), objectID);
				return;
			}

			// Command 6 is retried until a call returns true, at most controlretry times; with
			// controlretry 0 no command is sent and -701 follows.
			for (int i = 0; i < getControlretry(); i++) {
				ret = this.pc.command(6, params, objectID);
				if (ret)
					break;
			}
			if (!ret) {
				this.pc.errorSend("-701", "X-PUSH 서버로 topic 등록/등록해제 요청실패", this.getConnetip(), this.getConnetport(), objectID);
				return;
			}
		}
	}

	/* command -> delf 실행 */
	public void unsubscribe(String messageType, List<String> messageIDs, String objectID) throws XPushException {
		if (this.pc != null && this.pc.getMethodType() != Packet.MethodType.CONNECT_FAIL) {
			this.pc.setMethodType(Packet.MethodType.COMMAND_MODE);
			boolean ret = false;
			List<String> params = new ArrayList<String>();
			params.add(messageType);
			params.addAll(messageIDs);
			Map<String, XPushMessageLayout.Message> Layout_param = new HashMap<String, XPushMessageLayout.Message>();
			// Unlike subscribe, this reads the layout file again on each call into a local object
			// that shadows the field. Load errors are only printed, and the type lookup then runs
			// against that object.
			XPushMessageLayout layout = new XPushMessageLayout();
			try {
				try {
					layout.load(new File(this.pc.urlPath(getLayouturl())));
				} catch ( ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Layout_param = layout.getMessages();

			if (!Layout_param.containsKey(messageType)) {
				this.pc.errorSend("-701", "X-PUSH 서버로 topic 등록/등록해제 요청실패", this.getConnetip(), this.getConnetport(), objectID);
				return;
			}
			// Command 7 follows the same retry rule as subscribe.
			for (int i = 0; i < getControlretry(); i++) {
				ret = this.pc.command(7, params, objectID);
				if (ret)
					break;
			}
			if (!ret) {
				this.pc.errorSend("-701", "X-PUSH 서버로 topic 등록/등록해제 요청실패", this.getConnetip(), this.getConnetport(), objectID);
				return;
			}
		}
	}

	/*파일을 parsing 수행*/
	private void parselayout() {
		// Replaces the shared layout and loads it only when the Packet resolves a path for
		// layouturl. If there is no path, or a parse or I/O error occurs, the new layout stays
		// unloaded, and subscribe checks types against it.
		layout = new XPushMessageLayout();
		try {
			try {
				if(pc.urlPath(getLayouturl()) != null)
				layout.load(new File(pc.urlPath(getLayouturl())));
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void acquireWakeLock(Context context) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU on while it is held.
        releaseWakeLock();
        // Releasing first means a reconnect never leaves an earlier lock held with its reference
        // lost.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
        wakeLock.acquire();
	}
	
	private void releaseWakeLock() {
		if(wakeLock != null){
			 wakeLock.release();
			 // Clearing the reference makes a repeated call, such as from disconnect after a
			 // reconnect, do nothing.
			 wakeLock = null;
		}
	}
}
