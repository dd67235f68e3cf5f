package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Opened by OpenCameraActivity when the watch asks for the camera: hands over to the phone's
 * camera for a still picture and closes when it returns.
 */
public class CameraActivity extends Activity {

	private static final int TAKE_PICTURE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First creation only, so recreating the activity does not open a second camera.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes on any result, including a cancelled capture.
		finish();
	}
}
