/*
 * Stand-in for the camera hardware (a device is not rebuilt here): a Robolectric shadow of
 * android.hardware.Camera, registered in robolectric.properties. It offers a back camera (id 0,
 * with a torch) and a front camera (id 1, without), some picture and preview sizes and colour
 * effects, JPEG preview frames, and a takePicture that hands the JPEG callback a real, plain grey
 * JPEG of the chosen picture size, unless the camera was released. Preview frames are fed by the
 * caller through shadowOf(camera).invokePreviewCallback(jpegBytes).
 */
package com.dalmeno.datecameraChangeVoice;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
	/** The grey every picture is taken in. */
	public static final int PICTURE_COLOR = 0xFF808080;

	@RealObject
	private Camera camera;

	@Implementation
	protected static int getNumberOfCameras() {
		if (ShadowCamera.getNumberOfCameras() == 0) {
			addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
			addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		return ShadowCamera.getNumberOfCameras();
	}

	private static void addCamera(int id, int facing) {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		addCameraInfo(id, info);
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		final Camera.Parameters parameters = super.getParameters();
		if (!"jpeg".equals(parameters.get("preview-format"))) {
			final boolean back = getLastOpenedCameraId() == 0;
			parameters.set("picture-size-values", back
					? "640x480,2592x1944,1280x720,1920x1080,320x240,1600x1200"
					: "640x480,1280x720,320x240,1280x960");
			parameters.set("preview-size-values", "320x240,1280x720,640x480,960x720");
			parameters.set("effect-values", "none,mono,negative,sepia");
			parameters.set("effect", "none");
			if (back)
				parameters.set("flash-mode-values", "off,torch");
			parameters.set("preview-format", "jpeg");
		}
		return parameters;
	}

	/** Answers after the call returns, on the main thread, as the hardware does; a released one fails. */
	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		if (isReleased())
			throw new RuntimeException("takePicture failed");
		final Camera.Size size = getParameters().getPictureSize();
		final Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(PICTURE_COLOR);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (shutter != null)
				shutter.onShutter();
			if (jpeg != null)
				jpeg.onPictureTaken(out.toByteArray(), camera);
		});
	}
}
