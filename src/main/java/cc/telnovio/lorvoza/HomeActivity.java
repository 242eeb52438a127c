/*
 * Home screen with two button actions: launchAr starts an AR moment through LorvoZa, and
 * downloadMarkers copies the marker images from assets into a public Pictures folder. If storage
 * write permission is missing, downloadMarkers requests it instead. onRequestPermissionsResult
 * then calls downloadMarkers again once the permission is granted.
 */
package cc.telnovio.lorvoza;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.lorvoza.LorvoZa;
import com.lorvoza.FullScreenActivity;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HomeActivity extends FullScreenActivity {

	private AssetManager assets;
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the storage request.
	 */
	private static final int REQ_STORAGE = 22276;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
	}

	public void launchAr(View launchButton) {
		try {
			// The moment id comes from the clicked view's tag; a non-String tag throws
			// ClassCastException, which the catch below absorbs.
			String momentId = (String) launchButton.getTag();
			boolean hasXAPK = getResources().getBoolean(R.bool.uses_expansion_file);
			boolean canRecord = getResources().getBoolean(R.bool.allow_recording);

			// With an expansion file, LorvoZa gets the file name that the downloader helper builds
			// from App.expansionFile; otherwise it gets null.
			if (hasXAPK) {
				LorvoZa.launch(this, momentId, Helpers.getExpansionAPKFileName(this,
						App.expansionFile.mIsMain, App.expansionFile.mFileVersion), canRecord);
			}
			else {
				LorvoZa.launch(this, momentId, null, canRecord);
			}
		} catch (Exception e) {
			// Failures are only logged and the user sees no message.
			e.printStackTrace();
		}
	}

	/*
		Copies the marker images from your asset pack to the photo library so that you can more easily
		take pictures of them and test out your app.
	 */

	public void downloadMarkers(View view) {
		if (isWriteStorageAllowed()) {
			assets = getAssets();
			String galleryPath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).toString();
			// Markers go to Pictures/<ar pack name> and keep their asset file names.
			File dir = new File(galleryPath, getString(R.string.ar_pack_name));

			if (!dir.exists()) {
				dir.mkdirs();
			}

			String[] markerUrls = getResources().getStringArray(R.array.marker_urls);

			for (String markerUrl : markerUrls) {
				InputStream is = null;
				try {
					is = assets.open("packs/" + getString(R.string.ar_pack_name) + "/targets/" + markerUrl);
					// decodeStream returns null for data it cannot decode; bitmap.compress then
					// throws inside the inner try, and that catch deletes the partly created file.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();

					OutputStream out = null;
					File file = new File(dir, markerUrl);

					try {
						out = new FileOutputStream(file, false);
						// Every marker is re-encoded as JPEG at quality 100, whatever its source
						// format, under its original name.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
						Uri contentUri = Uri.fromFile(file);
						// The media scan broadcast makes the new file appear in the photo library.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
						sendBroadcast(mediaScanIntent);
					} catch (Exception e) {
						e.printStackTrace();
						// No copy of this marker is left open or half written.
						try {
							if (out != null) out.close();
						} catch (IOException ignored) {
						}
						file.delete();
					}
				} catch (IOException e) {
					// A missing or unreadable asset skips only that marker, and the loop goes on.
					e.printStackTrace();
				}
			}

			// This toast appears even if some markers failed, because those failures are only
			// logged.
			Toast.makeText(this, "Markers saved successfully. Check your photo library!", Toast.LENGTH_SHORT).show();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
		}
	}

	private boolean isWriteStorageAllowed() {
		//Getting the permission status
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		//If permission is granted returning true
		return result == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQ_STORAGE: {
				//If permission is granted
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					// This call now passes the permission check, and the view argument is unused,
					// so null is acceptable.
					this.downloadMarkers(null);
				} else {
					//Displaying a toast if permission is not granted
					Toast.makeText(this,"We need storage permissions to download the markers to your photo library.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
