/*
 * Each call on the proxy packs its argument into a Bundle and sends one Message to the service's
 * Messenger, logging any RemoteException.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the Play expansion downloader's service marshaller, written for this project: a
 * proxy that sends the client's requests to the service's Messenger.
 */
public class DownloaderServiceMarshaller {
	static final int MSG_REQUEST_CLIENT_UPDATE = 1;
	static final int MSG_SET_DOWNLOAD_FLAGS = 2;
	static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;
	static final String PARAM_MESSENGER = "messenger";
	static final String PARAM_FLAGS = "flags";

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, Bundle params) {
				Message message = Message.obtain(null, what);
				message.setData(params);
				try {
					service.send(message);
				} catch (RemoteException e) {
					Log.e("DownloaderService", "service gone", e);
				}
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Bundle params = new Bundle();
				params.putParcelable(PARAM_MESSENGER, clientMessenger);
				send(MSG_REQUEST_CLIENT_UPDATE, params);
			}

			@Override
			public void setDownloadFlags(int flags) {
				Bundle params = new Bundle();
				params.putInt(PARAM_FLAGS, flags);
				send(MSG_SET_DOWNLOAD_FLAGS, params);
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, new Bundle());
			}
		};
	}
}
