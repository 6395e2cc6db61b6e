package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.talrifen.Native;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsHandler {
    private static final String LOG_TAG = "SmsHandler";

    /**
     * True between recvStart and recvStop; it stops the receiver being registered twice or
     * unregistered when it was never registered.
     */
    private boolean mReceiverFlag = false;
    /**
     * Background thread whose looper runs SmsReceiverHandler; recvStart creates a new one each
     * time and recvStop quits it.
     */
    private HandlerThread recvThread = null;

    /**
     * Id reported by errorSend: "-1" for a send, or the id given to smsDelete.
     */
    private String send_del_id = "-1";
    private String sendPhoneNum = "";
    private String sendMsg = "";

    /**
     * These static fields are shared by every SmsHandler instance, and each sendSMS call
     * overwrites them.
     */
    public static ContentResolver contentResolver = null;

    public static SendedMessageObserber sendedMessageObserver = null;
    public static boolean mSmsObserverFlag = false;
    public static int mCountQuery = 0;
    public Cursor mObserverCur = null;
    public Uri URI = Uri.parse("content://sms/sent");

    public boolean mAirplaneMode = false;

    /**
     * Static, so each constructor overwrites it, and all instances send their events under the id
     * of the handler constructed last.
     */
    public static String _id = null;
    public Activity _activity = null;

    public SmsHandler(String objectId, Activity activity) {
        _id = objectId;
        _activity = activity;
    }

    /**
     * SmsManager registers this receiver for SERVICE_STATE broadcasts. It sets the flag only when
     * the "state" extra equals 3, and nothing in this class sets it back to false.
     */
    BroadcastReceiver airPlaneModeDetectionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getInt("state") == 3) {
                mAirplaneMode = true;
            }
        }
    };

    /**
     * Only opens the messaging app with the number and text filled in; the user sends from there,
     * so this method itself never emits a success event.
     */
    public void sendSMS(String strPhonenum, String strMsg) {
        Log.d(LOG_TAG, "sendSMS");

        // Resets the id so that an error raised during this send reports "-1" rather than a
        // previous delete id.
        send_del_id = "-1";
        sendPhoneNum = strPhonenum;
        sendMsg = strMsg;

        String sendedMessageType = "";

        Uri URI;

        if (mAirplaneMode) {
            // errorSend also clears the number and message that were just stored.
            errorSend("2001", "Sending SMS Failure");
            return;
        }

        // Addresses containing '@' are observed as MMS, others as sent SMS
        if (sendPhoneNum.contains("@")) {
            URI = Uri.parse("content://mms");
            sendedMessageType = "MMS";
            Log.d(LOG_TAG, "SET MMS");
        } else {
            URI = Uri.parse("content://sms/sent");
            sendedMessageType = "SMS";
            Log.d(LOG_TAG, "SET SMS");
        }
        contentResolver = _activity.getContentResolver();
        mObserverCur = contentResolver.query(URI, null, null, null, null);
        // Both branches build a fresh observer for the new cursor; the previous observer is not
        // detached here.
        if (sendedMessageObserver == null) {
            sendedMessageObserver = new SendedMessageObserber(new Handler(Looper.getMainLooper()), contentResolver, mObserverCur, sendedMessageType);
        } else {
            sendedMessageObserver = null;
            sendedMessageObserver = new SendedMessageObserber(new Handler(Looper.getMainLooper()), contentResolver, mObserverCur, sendedMessageType);
        }
        // The observer is attached and the baseline row count is taken before the messaging app is
        // started, so any change written by the app comes after that baseline.
        mObserverCur.registerContentObserver(sendedMessageObserver);
        mCountQuery = mObserverCur.getCount();
        mSmsObserverFlag = true;
        // For example, strPhonenum "5551234" gives the data URI "smsto:5551234", and the text
        // travels in the "sms_body" extra.
        Uri uri = Uri.parse("smsto:" + strPhonenum);
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
        intent.putExtra("sms_body", strMsg);
        intent.setData(uri);
        _activity.startActivity(intent);
    } // public void sendSMS(String strPhonenum, String strMsg)

    /**
     * Queries every SMS row, keeps only type "1" (mapped to "receive") and type "2" (mapped to
     * "send"), and formats the epoch-millisecond date with the pattern below. It then sends the
     * collected rows as "_onreadmessagelist". An empty store sends "[]".
     */
    public void smsList() {

        Log.d("CM", "SamSung sms list start");

        // One object is reused for all rows; each row overwrites all five keys, and its text is
        // captured before the next row is read.
        JSONObject jsonOb = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        Uri allMessage = Uri.parse("content://sms");

        Cursor cur = _activity.getContentResolver().query(allMessage, null, null, null, null);
        String strDate = "";
        String type = "";
        String callDate = "";
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

        if (cur.moveToFirst()) {
            do {
                type = cur.getString(cur.getColumnIndex("type"));
                // Rows with any other type value are skipped entirely.
                if (type.equals("1") || type.equals("2")) {
                    strDate = cur.getString(cur.getColumnIndex("date"));
                    date.setTime(Long.valueOf(strDate));
                    callDate = simpleFormat.format(date);
                    if (type.equals("1")) {
                        type = "receive";
                    } else if (type.equals("2")) {
                        type = "send";
                    }

                    try {
                        jsonOb.put("id", cur.getString(cur.getColumnIndex("_id")));
                        jsonOb.put("phonenumber", cur.getString(cur.getColumnIndex("address")));
                        jsonOb.put("message", cur.getString(cur.getColumnIndex("body")));
                        jsonOb.put("date", callDate);
                        jsonOb.put("type", type);
                    } catch (JSONException e) {
                        Log.d("SmsHandler", "JSon exception :" + e.toString());
                        e.printStackTrace();
                    }

                    // Each row is added as a JSON-encoded string, so the event carries an array of
                    // strings rather than nested objects.
                    jsonArray.put(jsonOb.toString());
                }
            } while (cur.moveToNext());
        }

        Log.d(LOG_TAG, "SmS list : " + jsonArray.toString());
        Native.SendDeviceEvent(_id, "_onreadmessagelist", jsonArray.toString());

        cur.close();
    }

    public void smsDelete(int id) {
        // Sets the id that errorSend will report, and clears the send fields so they do not leak
        // into a delete error.
        send_del_id = Integer.toString(id);
        sendPhoneNum = "";
        sendMsg = "";
        Uri deleteUri = Uri.parse("content://sms");
        JSONObject jsonObject = new JSONObject();
        Cursor c = _activity.getContentResolver().query(deleteUri, null, null, null, null);
        int count = 0;
        if (c.moveToFirst()) {
            do {
                try {
                    // A row whose _id cannot be parsed throws, and the catch's continue moves on
                    // to the next row through the loop condition.
                    if (Integer.valueOf(c.getString(c.getColumnIndex("_id"))).intValue() == id) {
                        String phonenumber = c.getString(c.getColumnIndex("address"));
                        String smsbody = c.getString(c.getColumnIndex("body"));

                        jsonObject.putOpt("smsid", id);
                        jsonObject.putOpt("phonenumber", phonenumber);
                        jsonObject.putOpt("message", smsbody);

                        String uri = "content://sms/" + id;
                        count = _activity.getContentResolver().delete(Uri.parse(uri), null, null);
                        if (count == 1) {
                            Native.SendDeviceEvent(_id, "_ondeletemessage", jsonObject.toString());
                            // Returning here is the only way to skip the error event below.
                            return;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            } while (c.moveToNext());

        }
        errorSend("2000", "An Sms was not deleted. Wrong smsid");
    }

    /**
     * Registers for the bare action string "SMS_RECEIVED" with a handler on a new background
     * thread, so onReceive and its sleep run off the UI thread.
     */
    public void recvStart() {
        if (mReceiverFlag == false) {
            IntentFilter smsFilter = new IntentFilter("SMS_RECEIVED");
            // The receiver waits for the inbox on its own thread, so the UI thread never sleeps.
            recvThread = new HandlerThread(LOG_TAG);
            recvThread.start();
            Handler recvHandler = new Handler(recvThread.getLooper());
            // The overload that takes an export flag exists from API 33 (TIRAMISU);
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                _activity.registerReceiver(SmsReceiverHandler, smsFilter, null, recvHandler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                _activity.registerReceiver(SmsReceiverHandler, smsFilter, null, recvHandler);
            }
            mReceiverFlag = true;
        }
    }

    public void recvStop() {
        if (mReceiverFlag) {
            // The receiver is unregistered before its looper thread is quit, so no broadcast is
            // dispatched to a stopped thread.
            _activity.unregisterReceiver(SmsReceiverHandler);
            recvThread.quit();
            mReceiverFlag = false;
        }
    }

    /**
     * Always includes smsid, includes the number and message only when they are non-empty, then
     * resets all three fields. For example, a failed smsDelete(7) yields smsid "7" with errorcode
     * "2000" and no number or message.
     */
    public void errorSend(String errcode, String msg) {
        JSONObject paramsObj = new JSONObject();
        try {
            paramsObj.putOpt("smsid", send_del_id);
            send_del_id = "-1";

            if (sendPhoneNum.length() > 0) {
                paramsObj.putOpt("phonenumber", sendPhoneNum);
            }
            sendPhoneNum = "";

            if (sendMsg.length() > 0) {
                paramsObj.putOpt("message", sendMsg);
            }
            sendMsg = "";

            paramsObj.putOpt("errorcode", errcode);
            paramsObj.putOpt("errormsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Native.SendDeviceEvent(_id, "_onerror", paramsObj.toString());
    }

    BroadcastReceiver SmsReceiverHandler = new BroadcastReceiver() {
        // One object is shared by every broadcast, so any key a broadcast does not overwrite keeps
        // its value from an earlier one.
        final JSONObject paramsObj = new JSONObject();

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SMS_RECEIVED")) {
                try {
                    paramsObj.put("phonenumber", intent.getStringExtra("phonenumber"));
                    paramsObj.put("message", intent.getStringExtra("mmsg"));

                    // Sleeps 2000 ms on the receiver thread before the inbox query.
                    ThreadUtils.sleep(2000);

                    Uri SMS_INBOX = Uri.parse("content://sms/inbox");
                    final String strOrder = "_id  ASC";
                    // The query is sorted by ascending _id and each row overwrites smsid, so the
                    // highest id remains. For example, inbox ids 3, 8 and 12 give smsid "12".
                    Cursor rastSms = _activity.getContentResolver().query(SMS_INBOX, null, null, null, strOrder);
                    if (rastSms.moveToFirst()) {
                        do {
                            String smsid = rastSms.getString(rastSms.getColumnIndex("_id"));
                            paramsObj.put("smsid", smsid);
                        } while (rastSms.moveToNext());
                    }
                } catch ( JSONException e ) {
                    Log.e(LOG_TAG, "Failed get smsid" );
                }

                // Sent even when building the JSON failed, with whatever keys were set.
                Native.SendDeviceEvent(_id, "_onrecvmessage", paramsObj.toString());
            }
        }
    };

}
