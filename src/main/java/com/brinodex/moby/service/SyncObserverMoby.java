/*
 * Turns sync progress callbacks into Handler messages that carry a percentage in arg1 and a string
 * resource in arg2, so whoever owns the handler can update a progress dialog. The constructor
 * stores the handler, and syncProgress then posts at most one message per event. Events without a
 * case send nothing.
 */
package com.brinodex.moby.service;

import android.os.Handler;
import android.os.Message;

import com.ianywhere.ultralitejni12.SyncObserver;
import com.ianywhere.ultralitejni12.SyncResult;
import com.brinodex.moby.R;

public class SyncObserverMoby extends Thread implements SyncObserver {

	/**
	 * The handler must not be null, because every handled event calls sendMessage on it without a
	 * check.
	 */
	public SyncObserverMoby(Handler handler){
		dialogHandler = handler;
	}

    final static String TAG = SyncObserverMoby.class.getSimpleName();
    Handler dialogHandler;

    @Override
    public boolean syncProgress(int aSyncEvent, SyncResult aSyncResult) {

        // Only some sync events update the progress dialog:
        // arg1 is the progress percentage, arg2 the message resource.
        switch (aSyncEvent) {
            case 1:
                //Chiamata per creare dialog sync
                Message m = new Message();
                // The percentages rise across the cases: 10, 30, 40, 45, 60 and 90, then 100.
                m.arg1 = 10;
                m.arg2 = R.string.sync_connecting;
                dialogHandler.sendMessage(m);
                break;
            case 4:
                m = new Message();
                m.arg1 = 30;
                m.arg2 = R.string.sync_sending_data;
                dialogHandler.sendMessage(m);
                break;
            case 5:
                m = new Message();
                m.arg1 = 40;
                m.arg2 = R.string.sync_finishing_upload;
                dialogHandler.sendMessage(m);
                break;
            case 6:
                m = new Message();
                m.arg1 = 45;
                m.arg2 = R.string.sync_receiving_upload_ack;
                dialogHandler.sendMessage(m);
                break;
            case 7:
                m = new Message();
                m.arg1 = 60;
                m.arg2 = R.string.sync_receiving_table;
                dialogHandler.sendMessage(m);
                break;
            case 12:
                m = new Message();
                m.arg1 = 90;
                m.arg2 = R.string.sync_disconnecting;
                dialogHandler.sendMessage(m);
                break;
            case 13:
                m = new Message();
                m.arg1 = 100;
                m.arg2 = R.string.sync_done;
                dialogHandler.sendMessage(m);
                break;
            case 14:
                m = new Message();
                // This is the same 100 as the done case, so a receiver can tell error from success
                // only by arg2.
                m.arg1 = 100;
                m.arg2 = R.string.sync_error;
                dialogHandler.sendMessage(m);
                break;
        }
        // Returns false for every event, whether or not it has a case.
        return false;
    }


}
