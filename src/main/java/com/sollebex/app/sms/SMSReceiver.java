package com.sollebex.app.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Reads incoming SMS from the broadcast intent and only logs each message body's length; sender and
 * content are not passed on.
 */
public class SMSReceiver extends BroadcastReceiver {

    String TAG = "SMSReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        //短信信息封装在intent中
        Bundle bundle = intent.getExtras();

        if (bundle !=null){
            // A multi-part SMS arrives as several PDUs, one loop pass each; if the extras lack
            // "pdus", pdus is null and pdus.length throws.
            Object[] pdus = (Object[]) bundle.get("pdus");

            //创建短信消息数组
            SmsMessage[]  msg = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                // 获取短信
                msg[i]=SmsMessage.createFromPdu((byte[])pdus[i]);
                // 获取短信发送方的号码
                String originAddress = msg[i].getDisplayOriginatingAddress();
                // 获取短信的内容
                String content = msg[i].getDisplayMessageBody();
                Log.d(TAG, "onReceive: "+content.length() );

            }
        }
    }
}
