package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the Play expansion downloader's service, written for this project. Its licence
 * server is a stand-in that always refuses, so on start and on each continue it reports
 * STATE_FAILED_UNLICENSED to the connected client and never downloads.
 */
public abstract class DownloaderService extends Service {
	private int state = IDownloaderClient.STATE_IDLE;
	private int flags;
	private Messenger client;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
					client = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
					reportState();
					break;
				case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
					// Kept for a download that the refused licence never lets start.
					flags = msg.getData().getInt(DownloaderServiceMarshaller.PARAM_FLAGS);
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
					checkLicence();
					break;
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		checkLicence();
		return START_NOT_STICKY;
	}

	/** The licence server stand-in: it always refuses. */
	private void checkLicence() {
		state = IDownloaderClient.STATE_FAILED_UNLICENSED;
		reportState();
	}

	private void reportState() {
		if (client == null) return;
		Message message = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
		Bundle params = new Bundle();
		params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
		message.setData(params);
		try {
			client.send(message);
		} catch (RemoteException e) {
			Log.e("DownloaderService", "client gone", e);
		}
	}
}
