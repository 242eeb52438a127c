/*
 * Robolectric tests of HomeActivity's two buttons. Launch starts BaseArActivity with the moment
 * id, the expansion file's name and the recording flag as extras. Markers, with storage permission
 * granted, writes the three marker images as JPEGs under Pictures/city_moments, broadcasts a media
 * scan for each in order and toasts success; without the permission it requests it, and a refusal
 * is told in a toast.
 */
package cc.telnovio.lorvoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.lorvoza.BaseArActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launchButtonOpensTheArScreenWithTheExpansionFileAndRecordingFlag() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_launch).performClick();

		Intent ar = shadowOf(home).getNextStartedActivity();
		assertEquals(BaseArActivity.class.getName(), ar.getComponent().getClassName());
		// The keys are LorvoZa's extra names written out, since its constants are package-private
		// in another package.
		assertEquals("city_moments", ar.getStringExtra("moment_id"));
		// The downloader library names a main expansion file main.<version>.<package>.obb.
		assertEquals("main.6.cc.telnovio.lorvoza.obb", ar.getStringExtra("expansion_file"));
		assertTrue(ar.getBooleanExtra("can_record", false));
	}

	@Test
	public void markersAreSavedAsJpegAndScannedWithThePermission() throws Exception {
		// Granted before the activity is built, so the click saves at once instead of asking.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_markers).performClick();

		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "city_moments");
		List<Intent> scans = shadowOf(app).getBroadcastIntents();
		String[] markers = {"lantern.jpg", "harbour.jpg", "kite.jpg"};
		for (int i = 0; i < markers.length; i++) {
			File saved = new File(dir, markers[i]);
			byte[] jpeg = Files.readAllBytes(saved.toPath());
			// Every JPEG begins with the FF D8 start-of-image marker followed by the FF of the
			// next marker.
			assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, Arrays.copyOf(jpeg, 3));
			// Index i assumes the scans are the app's only broadcasts and come in the same order
			// as the markers.
			assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(i).getAction());
			assertEquals(saved.getAbsolutePath(), scans.get(i).getData().getPath());
		}
		assertEquals("Markers saved successfully. Check your photo library!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutThePermissionItIsAskedForAndARefusalIsTold() {
		// No permission is granted here, so the click requests it instead of saving.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_markers).performClick();

		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// Robolectric only records the request, so the refusal is delivered by calling the
		// callback directly.
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("We need storage permissions to download the markers to your photo library.", ShadowToast.getTextOfLatestToast());
	}
}
