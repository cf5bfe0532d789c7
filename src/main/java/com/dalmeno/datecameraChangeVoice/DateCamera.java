/*
 * Runs a full-screen camera that stamps a user text line and the current date and time onto photos
 * and video frames, and records video whose audio speed can be changed. A SurfaceView preview owns
 * the camera. A transparent DemoView on top draws every button, hit-tests touches by rectangle,
 * and redraws on each preview frame and timer tick. Settings are strings in one SharedPreferences
 * file, read by getPref and written back as each control changes. Many actions end in restart(),
 * which releases the camera and recreates the activity.
 */
package com.dalmeno.datecameraChangeVoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ShortBuffer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

/**
 * All UI, camera and recording state lives in fields shared by the inner views, the callbacks and
 * the timer. AudioRecordRunnable runs on its own thread and shares audioRecord, runAudioThread,
 * bRecordStart and recorder with the rest of the class.
 */
public class DateCamera extends Activity {
	// Ads
	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * Banner size in dp. calParameter converts it to pixels, then uses the height to reserve a
	 * strip below the camera controls and the width as the left edge of the text-drag zone.
	 */
	private static final int ADVIEW_WIDTH = 320;
	private static final int ADVIEW_HEIGHT = 50;
	private int screenWidth, screenHeight;
	private int adview_width, adview_height;
	/**
	 * Static, so the count survives restart(), which builds a new activity instance. It counts
	 * saved photos and finished videos so interstitials appear on counts 2, 10, 18 and so on.
	 */
	private static int adCnt = 0;
	// End of Ads

	private static final String PREF = "DALMENO_DATECAMERA";
	/**
	 * Every setting is stored as a string under these keys, even numbers and booleans. getPref
	 * parses them back with Integer.parseInt, Double.parseDouble or an equals("true") test, so a
	 * write must use the same text form.
	 */
	private static final String PREF_TIMER = "DATECAMERA_TIMER";
	private static final String PREF_SOUND = "DATECAMERA_SOUND";
	private static final String PREF_VIBRATE = "DATECAMERA_VIBRATE";
	private static final String PREF_FRONTCAMERA = "DATECAMERA_FRONTCAMERA";
	private static final String PREF_RESOLUTION = "DATECAMERA_RESOLUTION";
	private static final String PREF_INTRODUCTION = "DATECAMERA_INTRODUCTION";
	private static final String PREF_TEXTCOLOR = "DATECAMERA_TEXTCOLOR";
	private static final String PREF_DATECOLOR = "DATECAMERA_DATECOLOR";
	private static final String PREF_DATEFORMAT = "DATECAMERA_DATEFORMAT";
	private static final String PREF_TIMEFORMAT = "DATECAMERA_TIMEFORMAT";
	private static final String PREF_COLORIND = "DATECAMERA_COLORIND";
	private static final String PREF_RESIND = "DATECAMERA_RESIND";
	private static final String PREF_TEXTSIZEIND = "DATECAMERA_TEXTSIZEIND";
	private static final String PREF_TEXTSTR = "DATECAMERA_TEXTSTR";
	private static final String PREF_DRAWTEXTSHIFTX = "DATECAMERA_DRAWTEXTSHIFTX";
	private static final String PREF_DRAWTEXTSHIFTY = "DATECAMERA_DRAWTEXTSHIFTY";
	private static final String PREF_AUTOSAVE = "DATECAMERA_AUTOSAVE";
	private static final String PREF_RECORDAUDIO = "DATECAMERA_RECORDAUDIO";
	private static final String PREF_VOICESPEED = "DATECAMERA_VOICESPEED";

	/**
	 * Alpha 144 draws normal buttons translucent over the preview. Alpha 255 is used for the
	 * review image, the settings panel and the countdown digit.
	 */
	private static final int BUTTON_ALPHA = 144;
	private static final int BUTTON_SELECT_ALPHA = 255;
	/**
	 * Request code for the gallery pick, matched in onActivityResult.
	 */
	private static final int SELECT_IMAGE = 100;
	/**
	 * Milliseconds between MyTimer ticks. Each tick refreshes the overlay, drives the shot
	 * countdown and sometimes refreshes location.
	 */
	private static final int TICK_INTERVAL = 500;

	/**
	 * Pixel-count cap. Picture and preview sizes whose width*height exceeds it are excluded from
	 * the high and low searches in surfaceChanged, and calParameter derives maxW and maxH from it
	 * for decodeUri.
	 */
	private static final int MAX_PIC_SIZE = 8000000;

	private FrameLayout frameLayout;
	private DemoView demoView;
	/**
	 * A day-long CountDownTimer used only as a repeating ticker. It is cancelled in onPause,
	 * onStop and onDestroy, started in onResume, and restarted when a timed shot begins.
	 */
	private MyTimer mt;
	private long startTime;
	private MediaPlayer mpSound = null;
	private boolean bSetting = false;
	private boolean bLight = false;
	private boolean bFrontCamera = false;
	private boolean bIntro = false;
	/**
	 * The timer button cycles 0,1,2,3,0. The shot button turns 1, 2 and 3 into timerCount values
	 * of 2000, 5000 and 10000.
	 */
	private int timerInd; // 0: no timer, 1: 2 seconds, 2: 5 seconds, 3: 10
							// seconds
	private int timerCount = 0;
	/**
	 * Intro page shown by onDraw: 1 and 2 pick specific images and any other value the first
	 * image. The next button raises it, and reaching 3 ends the intro.
	 */
	private int introStage = 0;
	/**
	 * One Spinner and one EditText are reused by every dialog. Each use first removes the view
	 * from its previous parent, because an Android view can only have one parent.
	 */
	private Spinner spinner_source;
	private EditText editText_source;

	/**
	 * Opened in surfaceCreated and released in surfaceDestroyed, restart() and the camera-switch
	 * handler. Null whenever no camera is held.
	 */
	private Camera camera = null;
	/**
	 * Working copy of the camera parameters. Edits take effect only after camera.setParameters,
	 * and surfaceChanged replaces the copy whenever the surface changes.
	 */
	private Camera.Parameters cameraParameters = null;
	private List<String> supportColorEffects = null;
	/**
	 * pictureSizeInd indexes the sorted pictureSizeWidth/Height arrays. The stored default -1
	 * makes surfaceChanged pick the low configuration. pictureSizeNum is the count of supported
	 * sizes.
	 */
	private int pictureSizeInd, pictureSizeNum;
	private int highWidth, highHeight, lowWidth, lowHeight;
	private int filterInd;
	private Preview preview;
	/**
	 * True from the start of takePicture until onPictureTaken finishes. It blocks a second
	 * capture, skips MyTimer tick work, and stops preview frames from being processed meanwhile.
	 */
	private boolean bShotCheck = false;
	private File folder = null;
	/**
	 * Working image: the captured photo, the picked gallery image or the latest video frame. Kept
	 * mutable so the overlay text can be drawn on it through a Canvas.
	 */
	private Bitmap bitmap_take = null;
	/**
	 * Review mode: after a capture with auto-save off, onDraw shows bitmap_take with save, share
	 * and back buttons.
	 */
	private boolean bShot = false;
	/**
	 * True while a picked gallery image replaces the live preview. The shot button then stamps the
	 * text onto that image instead of using the camera.
	 */
	private boolean bEditFile = false;
	private Uri selectedImage;
	private int width_take, height_take; // original size (take)
	private int width_disp, height_disp; // original size (display)

	// preview size
	private int[] previewSizeWidth;
	/**
	 * Supported preview sizes in the order the camera reports them. These are parallel arrays read
	 * by setPreviewSize.
	 */
	private int[] previewSizeHeight;

	// picture size
	private int[] pictureSizeWidth;
	/**
	 * Supported picture sizes sorted by width+height, largest first, with matching "WxH" labels
	 * for the resolution spinner. Index i in all three arrays refers to the same size.
	 */
	private int[] pictureSizeHeight;
	private String[] pictureSizeStr;

	// image size
	private int digX, digY, saveX, saveY, deleteX, deleteY, shotX, shotY,
			openFileX, openFileY, nextX, nextY, prevX, prevY, iconWidth,
			iconHeight, skipX, skipY, settingX, settingY, cameraSwitchX,
			cameraSwitchY, lightX, lightY, timerX, timerY, timeX, timeY,
			filterX, filterY, resolutionX, resolutionY, editFileX, editFileY,
			autoSaveX, autoSaveY, recordAudioX, recordAudioY, recordX, recordY,
			shareX, shareY, dateFormatX, dateFormatY, timeFormatX, timeFormatY,
			dateColorX, dateColorY, textColorX, textColorY, sizeX, sizeY,
			soundX, soundY, vibrateX, vibrateY, showIntroX, showIntroY,
			introX, introY, skipW, skipH, prevW, prevH, nextW, nextH, textX, textY,
			voiceSpeedX, voiceSpeedY;
	private LinearLayout layoutDemo = null;
	private static final int VIBRATE_TIME = 100;
	private Vibrator vibrator;

	/**
	 * The date-format spinner shows these patterns directly, so the spinner position stored in
	 * formatDate is also the index of the SimpleDateFormat pattern. The default index is 1.
	 */
	private static final String[] dateFormatStr = { "", "yyyy-MM-dd",
			"yyyy/MM/dd", "yyyy.MM.dd", "yyyy年MM月dd日", "yyyy년MM월dd일",
			"dd-MM-yyyy", "MM-dd-yyyy", "dd/MM/yyyy", "MM/dd/yyyy", "dd.MM.yyyy",
			"MM.dd.yyyy", "MM-dd", "MM/dd", "MMM d", "MM月dd日", "MM월dd일",
			"yyyy-MM", "yyyy/MM", "yyyy MMM", "yyyy年MM月", "yyyy년MM월" };

	/**
	 * The time-format spinner shows these patterns directly, and getDateString uses formatTime as
	 * the index into this list.
	 */
	private static final String[] timeFormatStr = { "", "HH:mm:ss", "HH:mm",
			"hh:mm:ss a", "hh:mm a", "HH時mm分ss秒", "HH時mm分", "HH시mm분ss초", "HH시mm분" };

	private int formatDate = 1, formatTime = 1;

	private int colorDate;
	private int colorText;
	private int drawTextSizeInd;
	private int defaultTextSize = 3;
	private String textStr = "";
	/**
	 * Last touch point seen during a text drag. Each move adds the distance from this point to the
	 * shift and then updates the point.
	 */
	private int drawTextInitX, drawTextInitY;
	/**
	 * drawTextX/Y is the fixed right-aligned anchor set in calParameter. drawTextShiftX/Y is the
	 * user's drag offset, clamped and persisted, and added to the anchor when drawing.
	 */
	private int drawTextX, drawTextY, drawTextShiftX, drawTextShiftY;
	private boolean bMoveDrawText;
	/**
	 * Seven text sizes in pixels, kept as strings so they can fill the size spinner. Drawing code
	 * parses the selected entry back with Integer.valueOf.
	 */
	private String[] sizeStr = new String[7];
	private boolean bAutoSave;
	private boolean bSound;
	private boolean bVibrate;
	/**
	 * bRecord is set by the record button. bRecordStart becomes true only after the first recorded
	 * preview frame creates and starts the FFmpeg recorder.
	 */
	private boolean bRecord;
	private boolean bRecordStart;
	private String recordFilename;
	private String whereStr = "", cityStr = "", locStr = "";
	private static final String WHERE = "@where";
	private static final String LOC = "@loc";
	private static final String CITY = "@city";
	/**
	 * Tick counter that cycles 0 to 5. setLocStr runs when it equals 3, so location refreshes once
	 * every six ticks.
	 */
	private int locCount = 0;

	/**
	 * Rate the microphone is actually sampled at. The recorder is told this rate multiplied by
	 * voiceSpeed.
	 */
	private int sampleAudioRateInHz = 44100;
	private boolean bRecordAudio;
	private AudioRecord audioRecord;
	private AudioRecordRunnable audioRecordRunnable;
	private Thread audioThread;
	/**
	 * volatile because the UI thread clears it to stop the audio thread's read loop.
	 */
	volatile boolean runAudioThread = false;
	private FFmpegFrameRecorder recorder;
	/**
	 * Playback speed factor. The voice button cycles 2.0 to 1.0 to 0.5 and back. It scales the
	 * recorder's declared audio rate and divides video timestamps.
	 */
	private double voiceSpeed = 2.0;

	// bitmap icon
	private Bitmap bitmapDig1, bitmapDig2, bitmapDig3, bitmapDig4, bitmapDig5,
			bitmapDig6, bitmapDig7, bitmapDig8, bitmapDig9, bitmapDig10;
	private Bitmap bitmapNoFilter, bitmapPosterize, bitmapAqua, bitmapSepia,
			bitmapSolarize, bitmapMono, bitmapWhiteBoard, bitmapBlackBoard,
			bitmapNegative;
	private Bitmap bitmapNoTimer, bitmapSec2, bitmapSec5, bitmapSec10;
	private Bitmap bitmapCameraSwitch, bitmapSetting, bitmapOpenFile,
			bitmapOpenCamera, bitmapRecordStart, bitmapRecordStop, bitmapShot,
			bitmapBack, bitmapLightOn, bitmapLightOff, bitmapTimes2,
			bitmapTimes1, bitmapTimes05;
	private Bitmap bitmapHigh, bitmapLow, bitmapEditFile, bitmapDateFormat,
			bitmapTimeFormat, bitmapDateColor, bitmapTextColor, bitmapSize,
			bitmapText, bitmapVibrateOn, bitmapVibrateOff, bitmapSoundOn,
			bitmapSoundOff, bitmapShowIntro, bitmapSave, bitmapShare,
			bitmapAutoSave, bitmapPreviewPhoto, bitmapNoRecordAudio,
			bitmapRecordAudio;

	/**
	 * Registers an already-written JPEG with the MediaStore by inserting a row with its path, MIME
	 * type and the current time as date taken. The file itself is not touched.
	 */
	public static void addImageToGallery(final String filePath,
			final Context context) {
		ContentValues values = new ContentValues();
		values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);
		context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	/**
	 * Same as addImageToGallery, but inserts an MP4 row into the video table.
	 */
	public static void addVideoToGallery(final String filePath,
			final Context context) {
		ContentValues values = new ContentValues();
		values.put(Video.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Video.Media.MIME_TYPE, "video/mp4");
		values.put(Video.Media.DATA, filePath);
		context.getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	/**
	 * Computes every on-screen position from the display size and loads all icons scaled to one
	 * square size. It must run before any drawing or hit-testing, and it resets drawTextSizeInd to
	 * 3.
	 */
	private void calParameter() {
		/*--- map coordinate to device coordinate ---*/
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		/*--- device coordinate ---*/
		width_disp = screenWidth;
		height_disp = screenHeight;

		// maxW x maxH keeps the screen's aspect and totals about MAX_PIC_SIZE pixels. On
		// 1080x1920, maxH = (int) sqrt(8000000*1920/1080) = 3771 and maxW = 3771*1080/1920 = 2121.
		// This uses the full height, before the banner is subtracted.
		maxH = (int) Math.sqrt(1.0f * MAX_PIC_SIZE * screenHeight / screenWidth);
		maxW = maxH * screenWidth / screenHeight;

		final Resources r = getResources();
		adview_height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, ADVIEW_HEIGHT, r.getDisplayMetrics());
		adview_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, ADVIEW_WIDTH, r.getDisplayMetrics());

		// From here on screenHeight excludes the banner. Values that need the whole display add
		// adview_height back. Example: 1920 - 150 = 1770 at density 3.
		screenHeight -= adview_height;

		introX = 0;
		introY = 0;
		// The intro skip, prev and next buttons sit in the bottom ninth, in the 6th, 7th and 8th
		// ninths across. On 1770x1080 they are at x 720, 840 and 960, with y 1573, and each is
		// 120x196.
		nextY = screenHeight * 8 / 9;
		prevY = screenHeight * 8 / 9;
		skipY = screenHeight * 8 / 9;
		skipX = screenWidth * 6 / 9;
		prevX = screenWidth * 7 / 9;
		nextX = screenWidth * 8 / 9;
		nextW = screenWidth / 9;
		prevW = screenWidth / 9;
		skipW = screenWidth / 9;
		nextH = screenHeight / 9;
		prevH = screenHeight / 9;
		skipH = screenHeight / 9;

		// Icons are square and one sixth of the usable height. For 1770 that is 295 px, and every
		// other position below depends on it.
		iconWidth = screenHeight / 6;
		iconHeight = iconWidth;

		// The settings panel has five columns centred at 1/6 to 5/6 of the width, in two rows. On
		// a 1080 width with 295 icons the columns start at x 33, 213, 393, 573 and 753.
		soundX = screenWidth / 6 * 1 - iconWidth / 2;
		vibrateX = soundX;
		filterX = screenWidth / 6 * 2 - iconWidth / 2;
		timerX = filterX;
		lightX = screenWidth / 6 * 3 - iconWidth / 2;
		cameraSwitchX = lightX;
		resolutionX = screenWidth / 6 * 4 - iconWidth / 2;
		showIntroX = resolutionX;
		autoSaveX = screenWidth / 6 * 5 - iconWidth / 2;
		recordAudioX = autoSaveX;

		cameraSwitchY = iconHeight * 2;
		timerY = cameraSwitchY;
		vibrateY = cameraSwitchY;
		resolutionY = cameraSwitchY;
		autoSaveY = cameraSwitchY;

		// Bottom settings row: three icons above the full display bottom. 1770 + 150 - 885 = 1035.
		lightY = screenHeight + adview_height - iconHeight * 3;
		filterY = lightY;
		soundY = lightY;
		showIntroY = lightY;
		recordAudioY = lightY;

		// The shot button sits in the middle of the screen and the edit-file button just below
		// it, both centred across, clear of the side columns and above the text-drag zone.
		shotY = screenHeight / 2 - iconHeight / 2;
		shotX = screenWidth / 2 - iconWidth / 2;
		editFileY = shotY + iconHeight * 5 / 4;
		editFileX = shotX;
		// The right-hand column holds setting at the top, then voice speed, record and open file
		// at 1/5, 2/5 and 3/5 of the height. On 1080x1770 these are x 712 and y 73, 427, 781 and
		// 1135.
		settingX = screenWidth - iconWidth * 5 / 4;
		recordX = settingX;
		openFileX = settingX;
		voiceSpeedX = settingX;
		settingY = iconHeight / 4;
		voiceSpeedY = screenHeight / 5 * 1 + iconHeight / 4;
		recordY = screenHeight / 5 * 2 + iconHeight / 4;
		openFileY = screenHeight / 5 * 3 + iconHeight / 4;

		// The left column holds six format, colour and size buttons, spaced by a sixth-and-a-half
		// of the height. With formatHeight 272 and icon 295, sizeY is -23, so the top icon is
		// partly off-screen.
		final int formatHeight = (int) (screenHeight / 6.5);
		sizeX = textColorX = dateFormatX = 0;
		textX = dateColorX = timeFormatX = iconWidth / 3;
		sizeY = formatHeight * 1 - iconHeight;
		timeFormatY = formatHeight * 2 - iconHeight;
		dateFormatY = formatHeight * 3 - iconHeight;
		dateColorY = formatHeight * 4 - iconHeight;
		textColorY = formatHeight * 5 - iconHeight;
		textY = formatHeight * 6 - iconHeight;

		// The countdown digit is drawn one icon above the shot button.
		digX = shotX;
		digY = shotY - iconHeight;

		int defaultTextStepSize;
		// Text sizes step by a tenth of an icon around two thirds of an icon. For a 295 icon that
		// gives default 196 and step 29, so sizeStr is 109, 138, 167, 196, 225, 254, 283.
		defaultTextSize = iconWidth * 2 / 3;
		defaultTextStepSize = iconWidth / 10;
		// The overlay anchor sits near the right edge and bottom. On 1080x1770 it is (1062, 1686).
		drawTextX = screenWidth * 59 / 60;
		drawTextY = screenHeight - iconHeight * 2 / 7;

		sizeStr[0] = String.valueOf(defaultTextSize - 3 * defaultTextStepSize);
		sizeStr[1] = String.valueOf(defaultTextSize - 2 * defaultTextStepSize);
		sizeStr[2] = String.valueOf(defaultTextSize - 1 * defaultTextStepSize);
		sizeStr[3] = String.valueOf(defaultTextSize);
		sizeStr[4] = String.valueOf(defaultTextSize + 1 * defaultTextStepSize);
		sizeStr[5] = String.valueOf(defaultTextSize + 2 * defaultTextStepSize);
		sizeStr[6] = String.valueOf(defaultTextSize + 3 * defaultTextStepSize);
		drawTextSizeInd = 3;

		// The review screen has save, share and back buttons in one column, centred at 1/4, 2/4
		// and 3/4 of the usable height.
		deleteX = shareX = saveX = screenWidth - iconWidth * 3 / 2;
		deleteY = screenHeight / 4 * 1 - iconHeight / 2;
		shareY = screenHeight / 4 * 2 - iconHeight / 2;
		saveY = screenHeight / 4 * 3 - iconHeight / 2;
		timeX = screenWidth / 2;
		timeY = iconHeight * 3 / 4;

		// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. All icons are opaque-decoded
		// this way.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		// Each icon is decoded, then replaced by a copy scaled to iconWidth x iconHeight. The
		// unscaled decode is not kept.
		bitmapRecordAudio = BitmapFactory.decodeResource(getResources(),
				R.drawable.record_audio, opt);
		bitmapRecordAudio = Bitmap.createScaledBitmap(bitmapRecordAudio,
				iconWidth, iconHeight, true);

		bitmapNoRecordAudio = BitmapFactory.decodeResource(getResources(),
				R.drawable.no_record_audio, opt);
		bitmapNoRecordAudio = Bitmap.createScaledBitmap(bitmapNoRecordAudio,
				iconWidth, iconHeight, true);

		bitmapAutoSave = BitmapFactory.decodeResource(getResources(),
				R.drawable.auto_save, opt);
		bitmapAutoSave = Bitmap.createScaledBitmap(bitmapAutoSave, iconWidth,
				iconHeight, true);

		bitmapPreviewPhoto = BitmapFactory.decodeResource(getResources(),
				R.drawable.preview_photo, opt);
		bitmapPreviewPhoto = Bitmap.createScaledBitmap(bitmapPreviewPhoto,
				iconWidth, iconHeight, true);

		bitmapSize = BitmapFactory.decodeResource(getResources(), R.drawable.size, opt);
		bitmapSize = Bitmap.createScaledBitmap(bitmapSize, iconWidth, iconHeight, true);

		bitmapText = BitmapFactory.decodeResource(getResources(), R.drawable.note, opt);
		bitmapText = Bitmap.createScaledBitmap(bitmapText, iconWidth, iconHeight, true);

		bitmapDateColor = BitmapFactory.decodeResource(getResources(),
				R.drawable.date_color, opt);
		bitmapDateColor = Bitmap.createScaledBitmap(bitmapDateColor, iconWidth,
				iconHeight, true);

		bitmapTextColor = BitmapFactory.decodeResource(getResources(),
				R.drawable.note_color, opt);
		bitmapTextColor = Bitmap.createScaledBitmap(bitmapTextColor, iconWidth,
				iconHeight, true);

		bitmapDateFormat = BitmapFactory.decodeResource(getResources(),
				R.drawable.date_format, opt);
		bitmapDateFormat = Bitmap.createScaledBitmap(bitmapDateFormat,
				iconWidth, iconHeight, true);

		bitmapTimeFormat = BitmapFactory.decodeResource(getResources(),
				R.drawable.time_format, opt);
		bitmapTimeFormat = Bitmap.createScaledBitmap(bitmapTimeFormat,
				iconWidth, iconHeight, true);

		bitmapOpenCamera = BitmapFactory.decodeResource(getResources(),
				R.drawable.return_shooting, opt);
		bitmapOpenCamera = Bitmap.createScaledBitmap(bitmapOpenCamera,
				iconWidth, iconHeight, true);

		bitmapEditFile = BitmapFactory.decodeResource(getResources(),
				R.drawable.search_photo, opt);
		bitmapEditFile = Bitmap.createScaledBitmap(bitmapEditFile, iconWidth,
				iconHeight, true);

		bitmapRecordStart = BitmapFactory.decodeResource(getResources(),
				R.drawable.start, opt);
		bitmapRecordStart = Bitmap.createScaledBitmap(bitmapRecordStart,
				iconWidth, iconHeight, true);

		bitmapRecordStop = BitmapFactory.decodeResource(getResources(),
				R.drawable.stop, opt);
		bitmapRecordStop = Bitmap.createScaledBitmap(bitmapRecordStop,
				iconWidth, iconHeight, true);

		bitmapShot = BitmapFactory.decodeResource(getResources(),
				R.drawable.shooting, opt);
		bitmapShot = Bitmap.createScaledBitmap(bitmapShot, iconWidth,
				iconHeight, true);

		bitmapTimes2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.times2, opt);
		bitmapTimes2 = Bitmap.createScaledBitmap(bitmapTimes2, iconWidth,
				iconHeight, true);

		bitmapTimes1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.times1, opt);
		bitmapTimes1 = Bitmap.createScaledBitmap(bitmapTimes1, iconWidth,
				iconHeight, true);

		bitmapTimes05 = BitmapFactory.decodeResource(getResources(),
				R.drawable.times05, opt);
		bitmapTimes05 = Bitmap.createScaledBitmap(bitmapTimes05, iconWidth,
				iconHeight, true);

		bitmapSetting = BitmapFactory.decodeResource(getResources(),
				R.drawable.setting, opt);
		bitmapSetting = Bitmap.createScaledBitmap(bitmapSetting, iconWidth,
				iconHeight, true);

		bitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.back,
				opt);
		bitmapBack = Bitmap.createScaledBitmap(bitmapBack, iconWidth, iconHeight,
				true);

		bitmapVibrateOn = BitmapFactory.decodeResource(getResources(),
				R.drawable.shock_on, opt);
		bitmapVibrateOn = Bitmap.createScaledBitmap(bitmapVibrateOn, iconWidth,
				iconHeight, true);

		bitmapVibrateOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.shock_off, opt);
		bitmapVibrateOff = Bitmap.createScaledBitmap(bitmapVibrateOff, iconWidth,
				iconHeight, true);

		bitmapSoundOn = BitmapFactory.decodeResource(getResources(),
				R.drawable.sound_on, opt);
		bitmapSoundOn = Bitmap.createScaledBitmap(bitmapSoundOn, iconWidth,
				iconHeight, true);

		bitmapSoundOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.sound_off, opt);
		bitmapSoundOff = Bitmap.createScaledBitmap(bitmapSoundOff, iconWidth,
				iconHeight, true);

		bitmapCameraSwitch = BitmapFactory.decodeResource(getResources(),
				R.drawable.camera_switch, opt);
		bitmapCameraSwitch = Bitmap.createScaledBitmap(bitmapCameraSwitch,
				iconWidth, iconHeight, true);

		bitmapOpenFile = BitmapFactory.decodeResource(getResources(),
				R.drawable.selectphoto, opt);
		bitmapOpenFile = Bitmap.createScaledBitmap(bitmapOpenFile, iconWidth,
				iconHeight, true);

		bitmapLightOn = BitmapFactory.decodeResource(getResources(), R.drawable.light,
				opt);
		bitmapLightOn = Bitmap.createScaledBitmap(bitmapLightOn, iconWidth,
				iconHeight, true);
		bitmapLightOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.light_off, opt);
		bitmapLightOff = Bitmap.createScaledBitmap(bitmapLightOff, iconWidth,
				iconHeight, true);

		bitmapHigh = BitmapFactory.decodeResource(getResources(), R.drawable.high,
				opt);
		bitmapHigh = Bitmap.createScaledBitmap(bitmapHigh, iconWidth, iconHeight,
				true);

		bitmapLow = BitmapFactory.decodeResource(getResources(), R.drawable.low, opt);
		bitmapLow = Bitmap.createScaledBitmap(bitmapLow, iconWidth, iconHeight, true);

		bitmapDig1 = BitmapFactory.decodeResource(getResources(), R.drawable.dig1,
				opt);
		bitmapDig1 = Bitmap.createScaledBitmap(bitmapDig1, iconWidth, iconHeight,
				true);

		bitmapDig2 = BitmapFactory.decodeResource(getResources(), R.drawable.dig2,
				opt);
		bitmapDig2 = Bitmap.createScaledBitmap(bitmapDig2, iconWidth, iconHeight,
				true);

		bitmapDig3 = BitmapFactory.decodeResource(getResources(), R.drawable.dig3,
				opt);
		bitmapDig3 = Bitmap.createScaledBitmap(bitmapDig3, iconWidth, iconHeight,
				true);

		bitmapDig4 = BitmapFactory.decodeResource(getResources(), R.drawable.dig4,
				opt);
		bitmapDig4 = Bitmap.createScaledBitmap(bitmapDig4, iconWidth, iconHeight,
				true);

		bitmapDig5 = BitmapFactory.decodeResource(getResources(), R.drawable.dig5,
				opt);
		bitmapDig5 = Bitmap.createScaledBitmap(bitmapDig5, iconWidth, iconHeight,
				true);

		bitmapDig6 = BitmapFactory.decodeResource(getResources(), R.drawable.dig6,
				opt);
		bitmapDig6 = Bitmap.createScaledBitmap(bitmapDig6, iconWidth, iconHeight,
				true);

		bitmapDig7 = BitmapFactory.decodeResource(getResources(), R.drawable.dig7,
				opt);
		bitmapDig7 = Bitmap.createScaledBitmap(bitmapDig7, iconWidth, iconHeight,
				true);

		bitmapDig8 = BitmapFactory.decodeResource(getResources(), R.drawable.dig8,
				opt);
		bitmapDig8 = Bitmap.createScaledBitmap(bitmapDig8, iconWidth, iconHeight,
				true);

		bitmapDig9 = BitmapFactory.decodeResource(getResources(), R.drawable.dig9,
				opt);
		bitmapDig9 = Bitmap.createScaledBitmap(bitmapDig9, iconWidth, iconHeight,
				true);

		bitmapDig10 = BitmapFactory.decodeResource(getResources(), R.drawable.dig10,
				opt);
		bitmapDig10 = Bitmap.createScaledBitmap(bitmapDig10, iconWidth,
				iconHeight, true);

		bitmapNoFilter = BitmapFactory.decodeResource(getResources(),
				R.drawable.no_filter, opt);
		bitmapNoFilter = Bitmap.createScaledBitmap(bitmapNoFilter, iconWidth,
				iconHeight, true);

		bitmapAqua = BitmapFactory.decodeResource(getResources(), R.drawable.aqua,
				opt);
		bitmapAqua = Bitmap.createScaledBitmap(bitmapAqua, iconWidth, iconHeight,
				true);

		bitmapBlackBoard = BitmapFactory.decodeResource(getResources(),
				R.drawable.black_board, opt);
		bitmapBlackBoard = Bitmap.createScaledBitmap(bitmapBlackBoard,
				iconWidth, iconHeight, true);

		bitmapMono = BitmapFactory.decodeResource(getResources(), R.drawable.mono,
				opt);
		bitmapMono = Bitmap.createScaledBitmap(bitmapMono, iconWidth, iconHeight,
				true);

		bitmapNegative = BitmapFactory.decodeResource(getResources(),
				R.drawable.negative, opt);
		bitmapNegative = Bitmap.createScaledBitmap(bitmapNegative, iconWidth,
				iconHeight, true);

		bitmapPosterize = BitmapFactory.decodeResource(getResources(),
				R.drawable.posterize, opt);
		bitmapPosterize = Bitmap.createScaledBitmap(bitmapPosterize, iconWidth,
				iconHeight, true);

		bitmapSepia = BitmapFactory.decodeResource(getResources(), R.drawable.sepia,
				opt);
		bitmapSepia = Bitmap.createScaledBitmap(bitmapSepia, iconWidth, iconHeight,
				true);

		bitmapSolarize = BitmapFactory.decodeResource(getResources(),
				R.drawable.solarize, opt);
		bitmapSolarize = Bitmap.createScaledBitmap(bitmapSolarize, iconWidth,
				iconHeight, true);

		bitmapWhiteBoard = BitmapFactory.decodeResource(getResources(),
				R.drawable.white_board, opt);
		bitmapWhiteBoard = Bitmap.createScaledBitmap(bitmapWhiteBoard,
				iconWidth, iconHeight, true);

		bitmapNoTimer = BitmapFactory.decodeResource(getResources(),
				R.drawable.time_off, opt);
		bitmapNoTimer = Bitmap.createScaledBitmap(bitmapNoTimer, iconWidth,
				iconHeight, true);

		bitmapSec2 = BitmapFactory.decodeResource(getResources(), R.drawable.sec2,
				opt);
		bitmapSec2 = Bitmap.createScaledBitmap(bitmapSec2, iconWidth, iconHeight,
				true);

		bitmapSec5 = BitmapFactory.decodeResource(getResources(), R.drawable.sec5,
				opt);
		bitmapSec5 = Bitmap.createScaledBitmap(bitmapSec5, iconWidth, iconHeight,
				true);

		bitmapSec10 = BitmapFactory.decodeResource(getResources(), R.drawable.sec10,
				opt);
		bitmapSec10 = Bitmap.createScaledBitmap(bitmapSec10, iconWidth,
				iconHeight, true);

		bitmapShowIntro = BitmapFactory.decodeResource(getResources(),
				R.drawable.intro, opt);
		bitmapShowIntro = Bitmap.createScaledBitmap(bitmapShowIntro, iconWidth,
				iconHeight, true);

		bitmapSave = BitmapFactory.decodeResource(getResources(), R.drawable.save,
				opt);
		bitmapSave = Bitmap.createScaledBitmap(bitmapSave, iconWidth, iconHeight,
				true);

		bitmapShare = BitmapFactory.decodeResource(getResources(),
				R.drawable.share_file, opt);
		bitmapShare = Bitmap.createScaledBitmap(bitmapShare, iconWidth, iconHeight,
				true);
	}

	/**
	 * Puts the media folder at the external storage root when that directory exists. Otherwise it
	 * uses a path relative to the process working directory. mkdirs failures are not checked.
	 */
	private void createFolder() {
		if (Environment.getExternalStorageDirectory().exists()) {
			folder = new File(Environment.getExternalStorageDirectory(),
					"DateCameraChangeVoice");
			if (!folder.exists())
				folder.mkdirs();
		} else {
			folder = new File("DateCameraChangeVoice");
			if (!folder.exists())
				folder.mkdirs();
		}
	}

	/**
	 * Loads every persisted setting into fields, then makes sure the media folder exists. It runs
	 * in onCreate and again in every onResume, so it also picks up values written while the
	 * activity was paused.
	 */
	private void getPref() {
		final SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		String tempStr;

		// The filter choice is never persisted, so this icon state resets to no filter each time.
		filterInd = 0;

		tempStr = settings.getString(PREF_TIMER, "0");
		timerInd = Integer.parseInt(tempStr);

		tempStr = settings.getString(PREF_SOUND, "true");
		if (tempStr.equals("true"))
			bSound = true;
		else
			bSound = false;

		tempStr = settings.getString(PREF_VIBRATE, "true");
		if (tempStr.equals("true"))
			bVibrate = true;
		else
			bVibrate = false;

		tempStr = settings.getString(PREF_FRONTCAMERA, "false");
		if (tempStr.equals("true"))
			bFrontCamera = true;
		else
			bFrontCamera = false;

		// -1 means no resolution has been chosen yet. surfaceChanged then substitutes the low
		// configuration.
		tempStr = settings.getString(PREF_RESOLUTION, "-1");
		pictureSizeInd = Integer.parseInt(tempStr);

		tempStr = settings.getString(PREF_INTRODUCTION, "true");
		if (tempStr.equals("true"))
			bIntro = true;
		else
			bIntro = false;

		tempStr = settings.getString(PREF_DATEFORMAT, "1");
		formatDate = Integer.parseInt(tempStr);

		tempStr = settings.getString(PREF_TIMEFORMAT, "1");
		formatTime = Integer.parseInt(tempStr);

		// Colours are stored as the decimal text of the signed ARGB int. 0xFF0000FF becomes
		// "-16776961", which parseInt reads back unchanged.
		tempStr = settings.getString(PREF_DATECOLOR, String.valueOf(0xFF0000FF));
		colorDate = Integer.parseInt(tempStr);

		tempStr = settings.getString(PREF_TEXTCOLOR, String.valueOf(0xFFFF00FF));
		colorText = Integer.parseInt(tempStr);

		tempStr = settings.getString(PREF_TEXTSIZEIND, "3");
		drawTextSizeInd = Integer.parseInt(tempStr);

		// Default text is the @city placeholder alone, so a fresh install stamps just the region
		// name once location is known.
		tempStr = settings.getString(PREF_TEXTSTR, CITY);
		textStr = tempStr;

		tempStr = settings.getString(PREF_DRAWTEXTSHIFTX, "0");
		drawTextShiftX = Integer.parseInt(tempStr);

		tempStr = settings.getString(PREF_DRAWTEXTSHIFTY, "0");
		drawTextShiftY = Integer.parseInt(tempStr);

		tempStr = settings.getString(PREF_AUTOSAVE, "true");
		if (tempStr.equals("true"))
			bAutoSave = true;
		else
			bAutoSave = false;

		tempStr = settings.getString(PREF_RECORDAUDIO, "true");
		if (tempStr.equals("true"))
			bRecordAudio = true;
		else
			bRecordAudio = false;

		// record video
		tempStr = settings.getString(PREF_VOICESPEED, "2");
		// Written back as String.valueOf(double), for example "0.5". The default "2" parses to
		// 2.0.
		voiceSpeed = Double.parseDouble(tempStr);

		/*--- Path for videos/photos/icon ---*/
		createFolder();
	}

	/**
	 * Refreshes the three location strings from the last known GPS fix, or the network fix if GPS
	 * has none, reverse-geocoded to one address. It needs no new fix. On no fix, no address or
	 * IOException the previous strings stay as they were.
	 */
	private void setLocStr() {
		try {
			final LocationManager lms = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			Location loc = lms.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null)
				loc = lms
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc != null) {
				Geocoder gcd = new Geocoder(this, Locale.getDefault());

				List<Address> addresses = gcd.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 1);
				// locStr rounds to at most four decimals in the default locale. For example,
				// 12.345678, 45.678912 becomes "12.3457, 45.6789".
				if (addresses.size() > 0) {
					final NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(4);
					locStr = nf.format(loc.getLatitude()) + ", "
							+ nf.format(loc.getLongitude());
					// whereStr falls back from locality to country to sublocality, and then to an
					// empty string.
					whereStr = addresses.get(0).getLocality();
					if (whereStr == null) {
						whereStr = addresses.get(0).getCountryName();
						if (whereStr == null) {
							whereStr = addresses.get(0).getSubLocality();
							if (whereStr == null)
								whereStr = "";
						}
					}
					// cityStr falls back from admin area to country to sub-admin area, and then to
					// an empty string.
					cityStr = addresses.get(0).getAdminArea();
					if (cityStr == null) {
						cityStr = addresses.get(0).getCountryName();
						if (cityStr == null) {
							cityStr = addresses.get(0).getSubAdminArea();
							if (cityStr == null)
								cityStr = "";
						}
					}
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Maps a placeholder kind to its location string: 1 gives locStr, 2 gives cityStr, and 0 or
	 * anything else gives whereStr.
	 */
	private String getSubTextStr(int type) {
		String str;
		switch (type) {
		case 1:
			str = locStr;
			break;
		case 2:
			str = cityStr;
			break;
		case 0:
		default:
			str = whereStr;
			break;
		}
		return str;
	}

	private String getTextStr() {
		String retStr = textStr;
		if (retStr.contains(WHERE))
			retStr = retStr.replace(WHERE, getSubTextStr(0));
		if (retStr.contains(LOC))
			retStr = retStr.replace(LOC, getSubTextStr(1));
		if (retStr.contains(CITY))
			retStr = retStr.replace(CITY, getSubTextStr(2));
		return retStr;
	}

	/**
	 * Formats the current time twice, once with the chosen date pattern and once with the chosen
	 * time pattern, and joins them with one space. Each SimpleDateFormat is created per call, so
	 * no formatter is shared.
	 */
	private String getDateString() {
		final SimpleDateFormat dateStampFormat = new SimpleDateFormat(
				dateFormatStr[formatDate]);
		final SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				timeFormatStr[formatTime]);
		return dateStampFormat.format(new Date()) + " "
				+ timeStampFormat.format(new Date());
	}

	/**
	 * getPref must run before calParameter. That places its folder and settings first, but
	 * calParameter then overwrites drawTextSizeInd with 3. The stored size returns when onResume
	 * calls getPref right after onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);

		setContentView(R.layout.activity_date_camera);

		getPref();

		calParameter();

		// picture taken
		pic_callback = new Camera.PictureCallback() {
			// Turns the JPEG bytes from takePicture into bitmap_take with the overlay burned in,
			// then hands off to shot2. The previous bitmap is recycled first to free its memory
			// before the new decode.
			public void onPictureTaken(byte[] data, Camera camera) {
				if (bitmap_take != null) {
					bitmap_take.recycle();
					bitmap_take = null;
				}

				final Options opt = new Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;

				opt.inPurgeable = true;
				opt.inInputShareable = true;

				// Sets the inNativeAlloc field by reflection where the platform has it. On
				// platforms without it, getField throws and the exception is ignored.
				try {
					Field f = BitmapFactory.Options.class
							.getField("inNativeAlloc");
					f.setBoolean(opt, true);
				} catch (Exception e) {
				}

				Bitmap tempBmp = BitmapFactory.decodeByteArray(data, 0,
						data.length, opt);
				if (tempBmp != null) {
					width_take = tempBmp.getWidth();
					height_take = tempBmp.getHeight();

					// The front camera's image is flipped horizontally with a -1 x-scale so the
					// saved photo matches the mirrored view.
					if (bFrontCamera) {
						final Matrix m = new Matrix();
						m.preScale(-1, 1);
						tempBmp = Bitmap.createBitmap(tempBmp, 0, 0,
								width_take, height_take, m, false);
					}

					// decodeByteArray returns an immutable bitmap, and a Canvas needs a mutable
					// one, so a mutable copy is made and the source recycled.
					bitmap_take = tempBmp.copy(Bitmap.Config.RGB_565, true);
					tempBmp.recycle();

					// Screen coordinates are scaled into photo pixels. Text size follows the x
					// ratio only. For a 4000x3000 photo on 1080x1920, xratio = 3.70 and yratio =
					// 1.5625, so the 196 px size becomes about 726 px.
					final float xratio = (float) width_take / screenWidth;
					final float yratio = (float) height_take
							/ (screenHeight + adview_height);

					final Canvas canvas = new Canvas(bitmap_take);
					final Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setStyle(Paint.Style.FILL);
					paint.setTextAlign(Paint.Align.RIGHT);
					paint.setTextSize(Integer.valueOf(sizeStr[drawTextSizeInd])
							* xratio);
					paint.setColor(colorText);
					canvas.drawText(getTextStr(), (drawTextX + drawTextShiftX)
							* xratio, (drawTextY - iconHeight / 10 + drawTextShiftY)
							* yratio, paint);
					paint.setColor(colorDate);
					canvas.drawText(getDateString(), (drawTextX + drawTextShiftX)
							* xratio,
							(drawTextY + Integer.valueOf(sizeStr[drawTextSizeInd]) + drawTextShiftY)
									* yratio, paint);

					// bShotCheck is cleared only after shot2, so timer ticks and new shots stay
					// blocked until the photo is handled or its decode fails.
					shot2();
				}
				bShotCheck = false;
			}
		};

		layoutDemo = (LinearLayout) findViewById(R.id.DrawLayout);
		demoView = new DemoView(this);
		layoutDemo.addView(demoView);

		/*--- Start of AD ---*/
		adView = new AdView(this);
		// The banner goes into AdLayout. Its height is the strip calParameter took off
		// screenHeight.
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		final LinearLayout layout = (LinearLayout) findViewById(R.id.AdLayout);
		layout.addView(adView); /* add adView to layout */
		adView.loadAd(new AdRequest.Builder().build());

		/*--- Interstitial ad ---*/
		interstitial = new InterstitialAd(this);
		// Insert the Ad Unit ID
		interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		interstitial.loadAd(new AdRequest.Builder().build());

		// After an interstitial closes, the next one is requested and the activity is recreated,
		// unless a save already did. This returns to a clean camera screen after the ad.
		interstitial.setAdListener(new AdListener() {
			public void onAdClosed() {
				super.onAdClosed();
				interstitial.loadAd(new AdRequest.Builder().build());
				if (!isFinishing())
					restart();
			}
		});

		// Adding the SurfaceView triggers surfaceCreated and surfaceChanged, which open and
		// configure the camera.
		preview = new Preview(this); /* create a preview */
		frameLayout = (FrameLayout) findViewById(R.id.preview);
		frameLayout.addView(preview); /* add preview to frameLayout */

		spinner_source = new Spinner(this);
		editText_source = new EditText(this);
		editText_source.setSingleLine(true);

		demoView.invalidate();

		// 24 hours of 500 ms ticks serves as an effectively endless ticker.
		mt = new MyTimer(1000 * 60 * 60 * 24, TICK_INTERVAL);
		mt.start();

		// OK keeps bIntro true so the intro pages are drawn. Cancel turns the intro off, stores
		// "false" once and shows the hint toast.
		if (bIntro) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.showIntro));

			dialog.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							bIntro = false;
							final SharedPreferences settings = getSharedPreferences(
									PREF, MODE_PRIVATE);
							final String tempStr = settings.getString(
									PREF_INTRODUCTION, "true");
							if (tempStr.equals("true")) {
								settings.edit()
										.putString(PREF_INTRODUCTION, "false")
										.commit();
								Toast.makeText(getApplicationContext(),
										getString(R.string.intro_msg),
										Toast.LENGTH_LONG).show();
							}
							demoView.invalidate();
						}
					});
			dialog.show();
		}
	}

	/*--- Start of Interstitial ---*/
	public void displayInterstitial() {
		// Shows the ad only if one has finished loading. Otherwise nothing happens and the next
		// load is still pending.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/*--- On & Off Resume---*/
	@Override
	public void onResume() {
		// Re-reading preferences picks up values written by PickColor or other screens while
		// paused. It also restarts the ticker that onPause cancelled.
		getPref();
		demoView.invalidate();
		super.onResume();
		mt.cancel();
		mt.start();
		adView.resume();
	}

	/* Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		// Stops ticks so no callbacks touch the view after destruction, and finishes a recording
		// still running so the file is complete and the microphone freed.
		mt.cancel();
		if (bRecordStart) {
			bRecordStart = false;
			runAudioThread = false;
			try {
				if (audioThread != null)
					audioThread.join();
				recorder.stop();
				recorder.release();
			} catch (Exception e) {
			}
		}
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Releases any playing click sound and stops the ticker and banner while the activity is
		// hidden.
		super.onPause();
		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}
		mt.cancel();
		adView.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mt.cancel();
	}

	/**
	 * Target size for decoding gallery images, set in calParameter. decodeUri halves the image
	 * until it would drop below this.
	 */
	private int maxW, maxH; // (maxW, maxH) max image size to process
	/**
	 * Assigned in onCreate and passed to every camera.takePicture call in shot().
	 */
	private PictureCallback pic_callback;

	/**
	 * Transparent view over the preview that draws every control and the live overlay text and
	 * handles every touch.
	 */
	private class DemoView extends View {
		public DemoView(Context context) {
			super(context);
		}

		/**
		 * Hit-tests ACTION_DOWN against one chain of rectangles, so the first match wins. The
		 * order is intro, review, settings icon, settings panel, then main-screen buttons. An
		 * unmatched tap triggers autofocus. MOVE and UP only handle dragging the overlay text.
		 */
		@SuppressLint("SimpleDateFormat")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			super.onTouchEvent(event);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag can begin only from a DOWN inside the drag zone further below, so the
				// flag is cleared on every new touch.
				bMoveDrawText = false;
				// While the intro is shown, only skip, prev and next react. Every other tap is
				// ignored.
				if (bIntro) {
					if (x >= skipX && x <= skipX + skipW && y >= skipY
							&& y <= skipY + skipH) {
						bIntro = false;
						playSound(1);
						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						String tempStr = settings.getString(PREF_INTRODUCTION,
								"true");
						if (tempStr.equals("true")) {
							settings.edit()
									.putString(PREF_INTRODUCTION, "false")
									.commit();
							Toast.makeText(getApplicationContext(),
									getString(R.string.intro_msg),
									Toast.LENGTH_LONG).show();
						}
						demoView.invalidate();
					} else if (x >= prevX && x <= prevX + prevW && y >= prevY
							&& y <= prevY + prevH) {
						if (introStage > 0)
							--introStage;
						playSound(1);
						demoView.invalidate();
					} else if (x >= nextX && x <= nextX + nextW && y >= nextY
							&& y <= nextY + nextH) {
						++introStage;
						playSound(1);
						// Passing the last page closes the intro and stores that it was seen, the
						// same way skip does.
						if (introStage == 3) {
							bIntro = false;

							SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
							String tempStr = settings.getString(
									PREF_INTRODUCTION, "true");
							if (tempStr.equals("true")) {
								settings.edit()
										.putString(PREF_INTRODUCTION, "false")
										.commit();
								Toast.makeText(getApplicationContext(),
										getString(R.string.intro_msg),
										Toast.LENGTH_LONG).show();
							}
						}
						demoView.invalidate();
					}
				} else if (bShot) {
					if (x >= saveX && x <= saveX + iconWidth && y >= saveY
							&& y <= saveY + iconHeight) {
						playSound(1);

						savePhoto();
					} else if (x >= shareX && x <= shareX + iconWidth
							&& y >= shareY && y <= shareY + iconHeight) {
						playSound(1);

						// Share the picture
						try {
							// Sharing always writes the same file name, overwriting the previous
							// share. Any failure while writing or starting the chooser shows the
							// save-error toast.
							final String filename = "DateCameraShare.jpg";
							File file = new File(folder.toString(), filename);
							FileOutputStream out = new FileOutputStream(file);
							bitmap_take.compress(CompressFormat.JPEG, 100, out);
							out.flush();
							out.close();

							// Prompt a message to save to sdcard
							Toast.makeText(getApplicationContext(),
									getString(R.string.savefile) + filename,
									Toast.LENGTH_LONG).show();

							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TITLE,
									getString(R.string.share_title));
							sendIntent.putExtra(Intent.EXTRA_STREAM,
									Uri.fromFile(file));
							sendIntent.setType("image/jpeg");
							startActivity(Intent.createChooser(sendIntent,
									getString(R.string.share_choose)));
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.error_savefile),
									Toast.LENGTH_SHORT).show();
						}
					} else if (x >= (deleteX) && x <= (deleteX + iconWidth)
							&& y >= deleteY && y <= deleteY + iconHeight) {
						// Back discards the captured photo. restart() then reopens the camera from
						// scratch.
						bShot = false;
						playSound(1);

						restart();
					}
				} else if (x >= settingX && x <= settingX + iconWidth
						&& y >= settingY && y <= settingY + iconHeight) {
					// This is tested before the settings branch, so in the panel the same corner,
					// drawn as a back icon, closes it again.
					bSetting = !bSetting;
					playSound(1);
				} else if (bSetting) {
					// Each toggle flips its flag, redraws, stores "true" or "false", clicks and
					// shows a toast. The click comes after the flip, so turning sound on is
					// audible and turning it off is silent.
					if (x >= soundX && x <= soundX + iconWidth && y >= soundY
							&& y <= soundY + iconHeight) {
						bSound = !bSound;

						demoView.invalidate();

						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						String tempStr;
						if (bSound)
							tempStr = "true";
						else
							tempStr = "false";
						settings.edit().putString(PREF_SOUND, tempStr).commit();

						playSound(1);

						if (bSound) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.sound_on),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.sound_off),
									Toast.LENGTH_SHORT).show();
						}
					} else if (x >= vibrateX && x <= vibrateX + iconWidth
							&& y >= vibrateY && y <= vibrateY + iconHeight) {
						bVibrate = !bVibrate;

						demoView.invalidate();

						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						String tempStr;
						if (bVibrate)
							tempStr = "true";
						else
							tempStr = "false";
						settings.edit().putString(PREF_VIBRATE, tempStr).commit();

						playSound(1);

						if (bVibrate) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.vibrate_on),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.vibrate_off),
									Toast.LENGTH_SHORT).show();
						}
					} else if (x >= autoSaveX && x <= autoSaveX + iconWidth
							&& y >= autoSaveY && y <= autoSaveY + iconHeight) {
						bAutoSave = !bAutoSave;

						demoView.invalidate();

						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						String tempStr;
						if (bAutoSave)
							tempStr = "true";
						else
							tempStr = "false";
						settings.edit().putString(PREF_AUTOSAVE, tempStr)
								.commit();

						playSound(1);

						if (bAutoSave) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.autosave_on),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.autosave_off),
									Toast.LENGTH_SHORT).show();
						}
					} else if (x >= recordAudioX && x <= recordAudioX + iconWidth
							&& y >= recordAudioY
							&& y <= recordAudioY + iconHeight) {
						bRecordAudio = !bRecordAudio;

						demoView.invalidate();

						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						String tempStr;
						if (bRecordAudio)
							tempStr = "true";
						else
							tempStr = "false";
						settings.edit().putString(PREF_RECORDAUDIO, tempStr)
								.commit();

						playSound(1);

						if (bRecordAudio) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.recordaudio_on),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.recordaudio_off),
									Toast.LENGTH_SHORT).show();
						}
					} else if (x >= filterX && x <= filterX + iconWidth
							&& y >= filterY && y <= filterY + iconHeight) {
						setFilter();

						demoView.invalidate();

						playSound(1);
					} else if (x >= timerX && x <= timerX + iconWidth
							&& y >= timerY && y <= timerY + iconHeight) {
						// Cycles 0, 1, 2, 3, 0. onDraw shows the matching icon.
						timerInd = ((timerInd == 3) ? 0 : timerInd + 1);
						demoView.invalidate();

						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						settings.edit()
								.putString(PREF_TIMER, String.valueOf(timerInd))
								.commit();
												
						playSound(1);
						
						switch(timerInd) {
						case 1:
							Toast.makeText(getApplicationContext(),
									getString(R.string.sec2),
									Toast.LENGTH_SHORT).show();
							break;
						case 2:
							Toast.makeText(getApplicationContext(),
									getString(R.string.sec5),
									Toast.LENGTH_SHORT).show();
							break;
						case 3:
							Toast.makeText(getApplicationContext(),
									getString(R.string.sec10),
									Toast.LENGTH_SHORT).show();
							break;
						default:
							Toast.makeText(getApplicationContext(),
									getString(R.string.no_timer),
									Toast.LENGTH_SHORT).show();
							break;
						}
					} else if (x >= cameraSwitchX
							&& x <= cameraSwitchX + iconWidth
							&& y >= cameraSwitchY
							&& y <= cameraSwitchY + iconHeight) {
						playSound(1);
						// Switching needs a second camera. The choice is persisted, the camera is
						// released, and the activity is recreated so surfaceCreated opens the
						// other one.
						if (Camera.getNumberOfCameras() <= 1)
							Toast.makeText(getApplicationContext(),
									getString(R.string.camera_one),
									Toast.LENGTH_SHORT).show();
						else {
							bFrontCamera = !bFrontCamera;

							SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
							String s = (bFrontCamera ? "true" : "false");
							settings.edit()
									.putString(PREF_FRONTCAMERA, s).commit();

							if (camera != null) {
								camera.setPreviewCallback(null);
								camera.release();
								camera = null;
							}

							final Intent intent = getIntent();
							finish();
							startActivity(intent);
						}
					} else if (x >= lightX && x <= lightX + iconWidth
							&& y >= lightY && y <= lightY + iconHeight) {

						demoView.invalidate();

						playSound(1);

						// Torch mode is toggled only if the camera lists FLASH_MODE_TORCH. bLight
						// flips before setParameters, so if that call throws, the icon still shows
						// the new state.
						if (cameraParameters == null && camera != null)
							cameraParameters = camera.getParameters();
						if (cameraParameters == null)
							Toast.makeText(getApplicationContext(),
									getString(R.string.flash_disable),
									Toast.LENGTH_SHORT).show();
						else {
							final List<String> pList = cameraParameters
									.getSupportedFlashModes();
							if (pList == null) {
								Toast.makeText(getApplicationContext(),
										getString(R.string.flash_disable),
										Toast.LENGTH_SHORT).show();
							} else {
								// getSupportedFlashModes returns null on cameras without flash,
								// which the check above handles.
								if (pList.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
									bLight = !bLight;

									if (bLight) {
										cameraParameters
												.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
										Toast.makeText(getApplicationContext(),
												getString(R.string.flash_on),
												Toast.LENGTH_SHORT).show();
									} else {
										cameraParameters
												.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
										Toast.makeText(getApplicationContext(),
												getString(R.string.flash_off),
												Toast.LENGTH_SHORT).show();
									}

									try {
										camera.setParameters(cameraParameters);
									} catch (Exception e) {
										Toast.makeText(getApplicationContext(),
												getString(R.string.flash_disable),
												Toast.LENGTH_SHORT).show();
			
									}
								} else {
									Toast.makeText(getApplicationContext(),
											getString(R.string.flash_disable),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else if (x >= resolutionX && x <= resolutionX + iconWidth
							&& y >= resolutionY && y <= resolutionY + iconHeight) {
						playSound(1);

						// The dialog lists the sorted picture sizes with the current one selected.
						// Changes are applied only on OK.
						final AlertDialog.Builder dialog = new AlertDialog.Builder(
								DateCamera.this);
						dialog.setMessage(getString(R.string.set_picture_size)
								+ "\n" + getString(R.string.resolution_high)
								+ "\n" + getString(R.string.resolution_low));
						setSpinnerSource(pictureSizeStr, pictureSizeInd);
						if (spinner_source.getParent() != null)
							((ViewGroup) spinner_source.getParent())
									.removeView(spinner_source);
						dialog.setView(spinner_source);

						dialog.setPositiveButton(
								getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// The picture size changes with the preview stopped.
										// setPreviewSize first picks a preview of the same aspect,
										// then both are pushed to the camera and preview restarts.
										// The index is stored even when no parameters are loaded.
										pictureSizeInd = spinner_source
												.getSelectedItemPosition();

										if (cameraParameters != null) {
											camera.stopPreview();
											setPreviewSize();
											cameraParameters
													.setPictureSize(
															pictureSizeWidth[pictureSizeInd],
															pictureSizeHeight[pictureSizeInd]);
											camera.setParameters(cameraParameters);
											camera.startPreview();
										}

										SharedPreferences settings = getSharedPreferences(
												PREF, MODE_PRIVATE);
										settings.edit()
												.putString(
														PREF_RESOLUTION,
														String.valueOf(pictureSizeInd))
												.commit();
									}
								});
						dialog.setNegativeButton(
								getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});

						dialog.show();
					} else if (x >= showIntroX && x <= showIntroX + iconWidth
							&& y >= showIntroY && y <= showIntroY + iconHeight) {
						playSound(1);
						// Reopening the intro starts at the first page.
						bIntro = true;
						introStage = 0;
						demoView.invalidate();
					} else {
						// Any tap on an empty spot of the panel closes it.
						bSetting = false;
						playSound(1);
					}
				} else if (x >= openFileX && x <= openFileX + iconWidth
						&& y >= openFileY && y <= openFileY + iconHeight) {
					demoView.invalidate();
					playSound(1);
						
					// Looks for any saved media before opening the picture browser. It scans names
					// from the lexicographically last backward and stops at the first plain file
					// starting with "DateCamera". i below 0 means none was found. A null list
					// means the folder could not be read.
					final File[] filesData = folder.listFiles();
					int i;
					if (filesData != null) {
						Arrays.sort(filesData);
						for (i = filesData.length - 1; i >= 0; --i) {
							File file = filesData[i];
							if (!file.isDirectory()) {
								String temp = file.getName();
								if (temp.startsWith("DateCamera"))
									break;
							}
						}
	
						if (i < 0)
							Toast.makeText(getApplicationContext(),
									getString(R.string.no_file),
									Toast.LENGTH_SHORT).show();
						else {
							// Stores 0 under PREF_RESIND before starting showPicture.
							SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
							settings.edit()
									.putString(PREF_RESIND, String.valueOf(0))
									.commit();

							Intent intent = new Intent();
							intent.setClass(DateCamera.this, showPicture.class);

							startActivity(intent);
						}
					} else
						Toast.makeText(getApplicationContext(),
								getString(R.string.no_memory_card),
								Toast.LENGTH_SHORT).show();
								
				} else if (x >= adview_width
						&& x <= screenWidth
						&& y >= openFileY + iconHeight
						&& y <= screenHeight + adview_height) {
					// The drag zone spans x from adview_width to the right edge and y from below
					// the open-file button to the display bottom. With the 1080x1920 layout that
					// is x 960–1080, y 1430–1920.
					drawTextInitX = (int) x;
					drawTextInitY = (int) y;
					bMoveDrawText = true;
				} else if (x >= voiceSpeedX && x <= voiceSpeedX + iconWidth
						&& y >= voiceSpeedY && y <= voiceSpeedY + iconHeight) {
					// Cycles 2.0, 1.0, 0.5. The new value affects only recordings started later,
					// because the recorder's rate is fixed when it is created.
					if (voiceSpeed == 2.0)
						voiceSpeed = 1.0;
					else if (voiceSpeed == 1.0)
						voiceSpeed = 0.5;
					else
						voiceSpeed = 2.0;
					SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
					settings.edit()
							.putString(PREF_VOICESPEED, String.valueOf(voiceSpeed))
							.commit();
				} else if (x >= recordX
						&& x <= recordX + iconWidth
						&& y >= recordY
						&& y <= recordY + iconHeight) {
					
					// Stopping sets runAudioThread false and waits for the audio loop to exit. It
					// then finalises the file, announces it and registers it with the gallery. If no
					// frame ever arrived, bRecordStart is false and nothing is written.
					if (bRecord) {
						bRecord = false;
						if (bRecordStart) {
							bRecordStart = false;

							runAudioThread = false;
							try {
								if (audioThread != null)
									audioThread.join();
								recorder.stop();
								recorder.release();

								// Prompt a message to save to sdcard
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.savefile)
												+ recordFilename,
										Toast.LENGTH_LONG).show();

								File file = new File(folder.toString(),
										recordFilename);
								addVideoToGallery(file.getCanonicalPath(),
										getContext());
								adCnt++;
								if (adCnt % 8 == 2)
									displayInterstitial();
																	
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(),
										getString(R.string.error_savefile), Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// Only the flag is set here. The preview callback creates the recorder on
						// the next frame and resets startTime then.
						bRecord = true;
						startTime = System.currentTimeMillis();
					}
				} else if (x >= shotX && x <= shotX + iconWidth && y >= shotY
						&& y <= shotY + iconHeight) {
					// Still shots are disabled while recording. With a timer, the countdown is
					// loaded and the ticker restarted so onTick fires shot() when it reaches zero.
					if (!bRecord) {
						if (timerInd == 0)
							shot();
						else {
							playSound(1);

							mt.cancel();
							if (timerInd == 1)
								timerCount = 2 * 1000;
							else if (timerInd == 2)
								timerCount = 5 * 1000;
							else
								timerCount = 10 * 1000;
							mt.start();
						}
					}
				} else if (x >= editFileX && x <= editFileX + iconWidth
						&& y >= editFileY && y <= editFileY + iconHeight) {
					playSound(1);

					// Toggling on opens the system picker, and onActivityResult sets the flag
					// again only if an image loads. Toggling off returns to the live preview.
					bEditFile = !bEditFile;

					if (bEditFile) {
						// in onCreate or any event where your want the user to
						// select a file
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_PICK);

						DateCamera.this.startActivityForResult(intent, SELECT_IMAGE);
					}
				} else if (x >= dateFormatX && x <= dateFormatX + iconWidth
						&& y >= dateFormatY && y <= dateFormatY + iconHeight) {
					playSound(1);

					final AlertDialog.Builder dialog = new AlertDialog.Builder(
							DateCamera.this);
					dialog.setMessage(getString(R.string.set_date_format));
					// The spinner position becomes the pattern index directly, because the spinner
					// items are the pattern list.
					setSpinnerSource(dateFormatStr, formatDate);
					if (spinner_source.getParent() != null)
						((ViewGroup) spinner_source.getParent())
								.removeView(spinner_source);
					dialog.setView(spinner_source);

					dialog.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									formatDate = spinner_source
											.getSelectedItemPosition();

									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit()
											.putString(
													PREF_DATEFORMAT,
													String.valueOf(formatDate))
											.commit();
								}
							});
					dialog.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					dialog.show();
				} else if (x >= timeFormatX && x <= timeFormatX + iconWidth
						&& y >= timeFormatY && y <= timeFormatY + iconHeight) {
					playSound(1);

					final AlertDialog.Builder dialog = new AlertDialog.Builder(
							DateCamera.this);
					dialog.setMessage(getString(R.string.set_time_format));
					setSpinnerSource(timeFormatStr, formatTime);
					if (spinner_source.getParent() != null)
						((ViewGroup) spinner_source.getParent())
								.removeView(spinner_source);
					dialog.setView(spinner_source);

					dialog.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									formatTime = spinner_source
											.getSelectedItemPosition();

									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit()
											.putString(
													PREF_TIMEFORMAT,
													String.valueOf(formatTime))
											.commit();
								}
							});
					dialog.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					dialog.show();
				} else if (x >= sizeX && x <= sizeX + iconWidth && y >= sizeY
						&& y <= sizeY + iconHeight) {
					playSound(1);

					final AlertDialog.Builder dialog = new AlertDialog.Builder(
							DateCamera.this);
					dialog.setMessage(getString(R.string.set_size));
					setSpinnerSource(sizeStr, drawTextSizeInd);
					if (spinner_source.getParent() != null)
						((ViewGroup) spinner_source.getParent())
								.removeView(spinner_source);
					dialog.setView(spinner_source);

					dialog.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									drawTextSizeInd = spinner_source
											.getSelectedItemPosition();

									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit()
											.putString(
													PREF_TEXTSIZEIND,
													String.valueOf(drawTextSizeInd))
											.commit();
								}
							});
					dialog.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();
				} else if (x >= dateColorX && x <= dateColorX + iconWidth
						&& y >= dateColorY && y <= dateColorY + iconHeight) {
					playSound(1);

					// Stores which button launched PickColor: 0 for the date colour, 1 for the
					// text colour.
					SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
					settings.edit().putString(PREF_COLORIND, "0").commit();

					Intent intent = new Intent();
					intent.setClass(DateCamera.this, PickColor.class);
					startActivity(intent);
				} else if (x >= textColorX && x <= textColorX + iconWidth
						&& y >= textColorY && y <= textColorY + iconHeight) {
					playSound(1);

					SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
					settings.edit().putString(PREF_COLORIND, "1").commit();

					Intent intent = new Intent();
					intent.setClass(DateCamera.this, PickColor.class);
					startActivity(intent);
				} else if (x >= textX && x <= textX + iconWidth && y >= textY
						&& y <= textY + iconHeight) {
					playSound(1);

					final AlertDialog.Builder dialog = new AlertDialog.Builder(
							DateCamera.this);
					dialog.setTitle(getString(R.string.set_text));
					dialog.setMessage(getString(R.string.set_text_msg));
					if (editText_source.getParent() != null)
						((ViewGroup) editText_source.getParent())
								.removeView(editText_source);
					dialog.setView(editText_source);

					// The field is prefilled with the current text, placeholders included. Both OK
					// and cancel refresh location so placeholders can resolve at once.
					editText_source.setText(textStr);
					dialog.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									textStr = editText_source.getText()
											.toString();

									setLocStr();

									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit().putString(PREF_TEXTSTR, textStr)
											.commit();	
								}
							});
					dialog.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									setLocStr();
								}
							});
					dialog.show();
				} else if (camera != null) {
					try {
						camera.autoFocus(null);
					} catch (Exception e) {
					}
				}

				// Every DOWN redraws, whatever branch ran.
				demoView.invalidate();
				break;

			// Adds each move's delta to the offset, then clamps it. Horizontally it may move left
			// half a screen or right a quarter; vertically half the banner height each way. On
			// 1080 width and a 150 banner that is x -540..270 and y -75..75.
			case MotionEvent.ACTION_MOVE:
				if (bMoveDrawText) {
					if (x >= adview_width && x <= screenWidth
							&& y >= openFileY + iconHeight
							&& y <= screenHeight + adview_height) {
						drawTextShiftX += (x - drawTextInitX);
						drawTextShiftY += (y - drawTextInitY);
						drawTextInitX = (int) x;
						drawTextInitY = (int) y;
						if (drawTextShiftX >= screenWidth / 4)
							drawTextShiftX = screenWidth / 4;
						if (drawTextShiftX <= -screenWidth / 2)
							drawTextShiftX = -screenWidth / 2;
						if (drawTextShiftY >= adview_height / 2)
							drawTextShiftY = adview_height / 2;
						if (drawTextShiftY <= -adview_height / 2)
							drawTextShiftY = -adview_height / 2;
					}
				}
				break;

			// Applies the final delta, clamps, and persists the offset. An UP outside the zone
			// leaves bMoveDrawText set and the offset unsaved.
			case MotionEvent.ACTION_UP:
				if (bMoveDrawText) {
					if (x >= adview_width && x <= screenWidth
							&& y >= openFileY + iconHeight
							&& y <= screenHeight + adview_height) {
						bMoveDrawText = false;
						drawTextShiftX += (x - drawTextInitX);
						drawTextShiftY += (y - drawTextInitY);
						if (drawTextShiftX >= screenWidth / 4)
							drawTextShiftX = screenWidth / 4;
						if (drawTextShiftX <= -screenWidth / 2)
							drawTextShiftX = -screenWidth / 2;
						if (drawTextShiftY >= adview_height / 2)
							drawTextShiftY = adview_height / 2;
						if (drawTextShiftY <= -adview_height / 2)
							drawTextShiftY = -adview_height / 2;

						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						settings.edit()
								.putString(PREF_DRAWTEXTSHIFTX,
										String.valueOf(drawTextShiftX))
								.commit();
						settings.edit()
								.putString(PREF_DRAWTEXTSHIFTY,
										String.valueOf(drawTextShiftY))
								.commit();
					}
				}
				break;
			}

			// Returning true consumes the gesture, so MOVE and UP events keep arriving after DOWN.
			return true;
		}

		/**
		 * Draws exactly one of four screens: intro, photo review, settings panel, or the main
		 * camera overlay. The live preview underneath shows through wherever nothing is drawn.
		 */
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);

			// Intro images are decoded and scaled on every draw, not cached.
			if (bIntro) {
				if (screenWidth > 0 && screenHeight > 0) {
					final BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					Bitmap bitmapIntro;

					switch (introStage) {
					case 1:
						bitmapIntro = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.explanation_camera_setting, opt);
						if (bitmapIntro != null && bitmapIntro.getWidth() > 0
								&& bitmapIntro.getHeight() > 0)
							bitmapIntro = Bitmap.createScaledBitmap(
									bitmapIntro, screenWidth, screenHeight,
									true);
						break;
					case 2:
						bitmapIntro = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.camera_save_introduction, opt);
						if (bitmapIntro != null && bitmapIntro.getWidth() > 0
								&& bitmapIntro.getHeight() > 0)
							bitmapIntro = Bitmap.createScaledBitmap(
									bitmapIntro, screenWidth, screenHeight,
									true);
						break;
					default:
						bitmapIntro = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.camera_shoot_introduction, opt);
						if (bitmapIntro != null && bitmapIntro.getWidth() > 0
								&& bitmapIntro.getHeight() > 0)
							bitmapIntro = Bitmap.createScaledBitmap(
									bitmapIntro, screenWidth, screenHeight,
									true);
						break;
					}

					Bitmap bitmapSkip = BitmapFactory.decodeResource(
							getResources(), R.drawable.skip, opt);
					bitmapSkip = Bitmap.createScaledBitmap(bitmapSkip, skipW,
							skipH, true);

					Bitmap bitmapPrev = BitmapFactory.decodeResource(
							getResources(), R.drawable.prev, opt);
					bitmapPrev = Bitmap.createScaledBitmap(bitmapPrev, prevW,
							prevH, true);

					Bitmap bitmapNext = BitmapFactory.decodeResource(
							getResources(), R.drawable.next, opt);
					bitmapNext = Bitmap.createScaledBitmap(bitmapNext, nextW,
							nextH, true);

					if (bitmapIntro != null) {
						canvas.drawBitmap(bitmapIntro, introX, introY, paint);
						canvas.drawBitmap(bitmapSkip, skipX, skipY, paint);
						canvas.drawBitmap(bitmapPrev, prevX, prevY, paint);
						canvas.drawBitmap(bitmapNext, nextX, nextY, paint);
					}
				}
			} else if (bShot) {
				// The captured image is drawn fully opaque. The buttons over it use the
				// translucent alpha.
				paint.setAlpha(BUTTON_SELECT_ALPHA);
				if (bitmap_take != null) {
					// The canvas is scaled so the full bitmap fills the display, then scaled back
					// for the buttons. For 3000x4000 on 1080x1920 the factors are 0.36 and 0.48.
					canvas.scale((float) width_disp / width_take,
							(float) height_disp / height_take);
					canvas.drawBitmap(bitmap_take, 0f, 0f, paint);
					canvas.scale((float) width_take / width_disp,
							(float) height_take / height_disp);
				}

				paint.setAlpha(BUTTON_ALPHA);
				canvas.drawBitmap(bitmapSave, saveX, saveY, paint);
				canvas.drawBitmap(bitmapShare, shareX, shareY, paint);
				canvas.drawBitmap(bitmapBack, deleteX, deleteY, paint);
			} else if (bSetting) {
				// The settings panel draws each toggle's current state. The setting icon's spot
				// shows a back icon, because the same touch closes the panel.
				paint.setAlpha(BUTTON_SELECT_ALPHA);
				canvas.drawBitmap(bitmapBack, settingX, settingY, paint);
				if (bSound)
					canvas.drawBitmap(bitmapSoundOn, soundX, soundY, paint);
				else
					canvas.drawBitmap(bitmapSoundOff, soundX, soundY, paint);
				if (bVibrate)
					canvas.drawBitmap(bitmapVibrateOn, vibrateX, vibrateY, paint);
				else
					canvas.drawBitmap(bitmapVibrateOff, vibrateX, vibrateY, paint);
				if (bAutoSave)
					canvas.drawBitmap(bitmapAutoSave, autoSaveX, autoSaveY, paint);
				else
					canvas.drawBitmap(bitmapPreviewPhoto, autoSaveX, autoSaveY, paint);
				if (bRecordAudio)
					canvas.drawBitmap(bitmapRecordAudio, recordAudioX, recordAudioY, paint);
				else
					canvas.drawBitmap(bitmapNoRecordAudio, recordAudioX, recordAudioY, paint);
				switch (filterInd) {
				case 1:
					canvas.drawBitmap(bitmapAqua, filterX, filterY, paint);
					break;
				case 2:
					canvas.drawBitmap(bitmapBlackBoard, filterX, filterY, paint);
					break;
				case 3:
					canvas.drawBitmap(bitmapMono, filterX, filterY, paint);
					break;
				case 4:
					canvas.drawBitmap(bitmapNegative, filterX, filterY, paint);
					break;
				case 5:
					canvas.drawBitmap(bitmapPosterize, filterX, filterY, paint);
					break;
				case 6:
					canvas.drawBitmap(bitmapSepia, filterX, filterY, paint);
					break;
				case 7:
					canvas.drawBitmap(bitmapSolarize, filterX, filterY, paint);
					break;
				case 8:
					canvas.drawBitmap(bitmapWhiteBoard, filterX, filterY, paint);
					break;
				default:
					canvas.drawBitmap(bitmapNoFilter, filterX, filterY, paint);
					break;
				}
				switch (timerInd) {
				case 1:
					canvas.drawBitmap(bitmapSec2, timerX, timerY, paint);
					break;
				case 2:
					canvas.drawBitmap(bitmapSec5, timerX, timerY, paint);
					break;
				case 3:
					canvas.drawBitmap(bitmapSec10, timerX, timerY, paint);
					break;
				default:
					canvas.drawBitmap(bitmapNoTimer, timerX, timerY, paint);
					break;
				}
				canvas.drawBitmap(bitmapCameraSwitch, cameraSwitchX, cameraSwitchY, paint);
				if (bLight)
					canvas.drawBitmap(bitmapLightOn, lightX, lightY, paint);
				else
					canvas.drawBitmap(bitmapLightOff, lightX, lightY, paint);
				// The sizes are sorted largest first, so indexes in the first half count as high.
				// With six sizes, indexes 0–2 show the high icon.
				if (pictureSizeInd < pictureSizeNum / 2)
					canvas.drawBitmap(bitmapHigh, resolutionX, resolutionY, paint);
				else
					canvas.drawBitmap(bitmapLow, resolutionX, resolutionY, paint);
				canvas.drawBitmap(bitmapShowIntro, showIntroX, showIntroY, paint);
			} else {
				// On the main screen a picked image, if any, is drawn under the controls. The
				// overlay text is drawn in screen coordinates, matching where captures place it.
				if (bEditFile) {
					if (bitmap_take != null) {
						canvas.scale((float) width_disp / width_take,
								(float) height_disp / height_take);
						canvas.drawBitmap(bitmap_take, 0f, 0f, paint);
						canvas.scale((float) width_take / width_disp,
								(float) height_take / height_disp);
					}
				}
				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setTextSize(Integer.valueOf(sizeStr[drawTextSizeInd]));
				paint.setColor(colorText);
				canvas.drawText(getTextStr(), drawTextX + drawTextShiftX, drawTextY
						- iconHeight / 10 + drawTextShiftY, paint);
				paint.setColor(colorDate);
				canvas.drawText(getDateString(), drawTextX + drawTextShiftX,
						drawTextY + Integer.valueOf(sizeStr[drawTextSizeInd])
								+ drawTextShiftY, paint);

				// Shows whole thousands left in timerCount. 10 to 2 map to their digit, and both 1
				// and 0 show the 1 icon.
				if (timerCount > 0) {
					paint.setAlpha(BUTTON_SELECT_ALPHA);
					switch (timerCount / 1000) {
					case 10:
						canvas.drawBitmap(bitmapDig10, digX, digY, paint);
						break;
					case 9:
						canvas.drawBitmap(bitmapDig9, digX, digY, paint);
						break;
					case 8:
						canvas.drawBitmap(bitmapDig8, digX, digY, paint);
						break;
					case 7:
						canvas.drawBitmap(bitmapDig7, digX, digY, paint);
						break;
					case 6:
						canvas.drawBitmap(bitmapDig6, digX, digY, paint);
						break;
					case 5:
						canvas.drawBitmap(bitmapDig5, digX, digY, paint);
						break;
					case 4:
						canvas.drawBitmap(bitmapDig4, digX, digY, paint);
						break;
					case 3:
						canvas.drawBitmap(bitmapDig3, digX, digY, paint);
						break;
					case 2:
						canvas.drawBitmap(bitmapDig2, digX, digY, paint);
						break;
					case 1:
					case 0:
						canvas.drawBitmap(bitmapDig1, digX, digY, paint);
						break;
					default:
						break;
					}
				}
				paint.setAlpha(BUTTON_ALPHA);
				if (bEditFile)
					canvas.drawBitmap(bitmapOpenCamera, editFileX, editFileY, paint);
				else
					canvas.drawBitmap(bitmapEditFile, editFileX, editFileY, paint);
				// While recording, the shot button is hidden and elapsed time shows as mm:ss. For
				// 125000 ms that is "02:05".
				if (bRecord) {
					paint.setColor(Color.WHITE);
					paint.setTextAlign(Paint.Align.CENTER);
					long now = System.currentTimeMillis();
					canvas.drawText(
							String.format("%02d", (now - startTime) / 1000 / 60)
									+ ":"
									+ String.format("%02d", (now - startTime)
											/ 1000 % 60), timeX, timeY, paint);
					canvas.drawBitmap(bitmapRecordStop, recordX, recordY, paint);
				} else {
					canvas.drawBitmap(bitmapRecordStart, recordX, recordY, paint);
					canvas.drawBitmap(bitmapShot, shotX, shotY, paint);
				}
				canvas.drawBitmap(bitmapOpenFile, openFileX, openFileY, paint);
				canvas.drawBitmap(bitmapSetting, settingX, settingY, paint);
				// The voice speed icon is chosen by exact comparison. Any stored value other than
				// 2.0 or 1.0 shows the 0.5 icon.
				if (voiceSpeed == 2.0)
					canvas.drawBitmap(bitmapTimes2, voiceSpeedX, voiceSpeedY, paint);
				else if (voiceSpeed == 1.0)
					canvas.drawBitmap(bitmapTimes1, voiceSpeedX, voiceSpeedY, paint);
				else
					canvas.drawBitmap(bitmapTimes05, voiceSpeedX, voiceSpeedY, paint);
				canvas.drawBitmap(bitmapDateFormat, dateFormatX, dateFormatY, paint);
				canvas.drawBitmap(bitmapTimeFormat, timeFormatX, timeFormatY, paint);
				canvas.drawBitmap(bitmapDateColor, dateColorX, dateColorY, paint);
				canvas.drawBitmap(bitmapTextColor, textColorX, textColorY, paint);
				canvas.drawBitmap(bitmapSize, sizeX, sizeY, paint);
				canvas.drawBitmap(bitmapText, textX, textY, paint);
			}
		}
	}

	/**
	 * Vibrates whenever vibration is on, independent of sound. Resource 1 is the button click and
	 * 0 (default) the shutter. Any previous player is stopped and released first, so only one
	 * sound plays at a time.
	 */
	private void playSound(int resInd) {
		if (bVibrate)
			vibrator.vibrate(VIBRATE_TIME);
		if (bSound) {
			if (mpSound != null) {
				mpSound.stop();
				mpSound.release();
				mpSound = null;
			}

			switch (resInd) {
			case 1:
				mpSound = MediaPlayer.create(DateCamera.this, R.raw.click);
				break;
			case 2:
				mpSound = MediaPlayer.create(DateCamera.this, R.raw.deleteme);
				break;
			case 3:
				mpSound = MediaPlayer.create(DateCamera.this, R.raw.rotate2);
				break;
			default:
				mpSound = MediaPlayer.create(DateCamera.this,
						R.raw.cameraclick);
				break;
			}

			if (mpSound != null)
				mpSound.start();
		}
	}

	/*--- Catch Back button ---*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps out of review mode or the settings panel first. Only on the main screen does
		// it ask before finishing. Other keys go to the default handling.
		boolean processed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bShot) {
				bShot = false;
				camera.startPreview();
			} else if (bSetting) {
				bSetting = false;
			} else {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(getString(R.string.exitMessage));
				dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				dialog.show();
			}
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	/**
	 * Reads only the image bounds first, then decodes with a power-of-two sample size. The size is
	 * chosen so neither side drops below maxW/maxH.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {
		final BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		final InputStream bounds = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(bounds, null, o);
		bounds.close();
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// Halves while both halves stay at or above the target. For 16000x12000 against 2121x3771:
		// 8000x6000 passes, then 6000/2 = 3000 < 3771 stops, so scale = 2.
		while (true) {
			if (width_tmp / 2 < maxW || height_tmp / 2 < maxH)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		final BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		o2.inPreferredConfig = Bitmap.Config.RGB_565;

		try {
			Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
			f.setBoolean(o2, true);
		} catch (Exception e) {
		}

		// A fresh stream is opened because the bounds-only pass already consumed the first one.
		final InputStream in = getContentResolver().openInputStream(selectedImage);
		final Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
		in.close();
		return bitmap;
	}

	/**
	 * bEditFile is cleared first and set again only when the pick succeeds and decodes. A cancel
	 * or failure therefore returns to the live preview.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SELECT_IMAGE) {
			bEditFile = false;
			if (resultCode == RESULT_OK) {
				if (bitmap_take != null) {
					bitmap_take.recycle();
					bitmap_take = null;
				}
				// The old bitmap is recycled and a collection requested before decoding the new
				// one. This lowers memory use while two large bitmaps would otherwise coexist.
				System.gc();

				selectedImage = data.getData();

				try {
					Bitmap tempbitmap = decodeUri(selectedImage);
					if (tempbitmap != null) {
						bitmap_take = tempbitmap.copy(Bitmap.Config.RGB_565,
								true);
						tempbitmap.recycle();
						width_take = bitmap_take.getWidth();
						height_take = bitmap_take.getHeight();

						bEditFile = true;
						demoView.invalidate();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Drops the preview callback before releasing the camera so no frame arrives on a released
	 * camera. It then recreates this activity from its own intent, resetting all non-static state.
	 */
	private void restart() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			finish();
			startActivity(intent);
		}
	}

	/**
	 * Writes bitmap_take as a quality-100 JPEG named "DateCamera" plus ten digits of month, day,
	 * hour, minute and second. It then registers the file and may show an interstitial.
	 */
	private void savePhoto() {
		FileOutputStream out = null;
		try {
			final SimpleDateFormat timeStampFormat = new SimpleDateFormat(
					"MMddHHmmss");
			final String filename = "DateCamera"
					+ timeStampFormat.format(new Date()) + ".jpg";
			File file = new File(folder.toString(), filename);
			out = new FileOutputStream(file);
			bitmap_take.compress(CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

			// Prompt a message to save to sdcard
			Toast.makeText(getApplicationContext(),
					getString(R.string.savefile) + filename, Toast.LENGTH_LONG)
					.show();

			addImageToGallery(file.getCanonicalPath(), this);
			adCnt++;
			if (adCnt % 8 == 2)
				displayInterstitial();
		} catch (Exception e) {
			if (out != null)
				try {
					out.close();
				} catch (IOException e2) {
				}
			Toast.makeText(getApplicationContext(),
					getString(R.string.error_savefile), Toast.LENGTH_SHORT).show();
		}
		// Runs whether or not saving succeeded, so the camera screen always comes back fresh.
		restart();
	}

	/**
	 * With a picked image, the overlay is stamped onto it right away using the unshifted anchor.
	 * Otherwise it starts a camera capture and onPictureTaken finishes the work. bShotCheck
	 * prevents a second capture while one is pending.
	 */
	private void shot() {
		if (bEditFile) {
			float xratio, yratio;
			if (bitmap_take != null) {
				xratio = (float) width_take / screenWidth;
				yratio = (float) height_take / (screenHeight + adview_height);

				final Canvas canvas = new Canvas(bitmap_take);
				final Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setTextSize(Integer.valueOf(sizeStr[drawTextSizeInd])
						* xratio);
				paint.setColor(colorText);
				canvas.drawText(getTextStr(), drawTextX * xratio, (drawTextY - iconHeight / 10) * yratio, paint);
				paint.setColor(colorDate);
				canvas.drawText(getDateString(), drawTextX * xratio, (drawTextY + Integer
						.valueOf(sizeStr[drawTextSizeInd])) * yratio, paint);

				shot2();
			}
		} else if (!bShotCheck && camera != null) {
			bShotCheck = true;
			try {
				// The preview is restarted just before takePicture, and any failure in this
				// sequence is reported as a camera-open failure and lets the next shot try again.
				camera.stopPreview();
				preview.mHolder.addCallback(preview);
				preview.mHolder
						.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				camera.startPreview();
				camera.takePicture(null, null, pic_callback);
			} catch (Exception e) {
				bShotCheck = false;
				Toast.makeText(getApplicationContext(),
						getString(R.string.open_camera_fail), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Plays the shutter sound. With auto-save on, the photo is saved and the activity restarts.
	 * Otherwise it goes to review mode.
	 */
	private void shot2() {
		playSound(0);
		if (bAutoSave)
			savePhoto();
		else
			bShot = true;

		demoView.invalidate();
	}

	/**
	 * Rebuilds the spinner's adapter from the given items and preselects ind. Callers pass the
	 * current setting so the dialog opens on it.
	 */
	private void setSpinnerSource(String[] items, int ind) {
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_source.setAdapter(adapter);
		spinner_source.setSelection(ind);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Advances filterInd one step through 0–8, wrapping at 9. It keeps advancing past effects the
	 * camera does not list. Example: from 0 with only none and mono supported, it moves 1, 2, 3
	 * and stops on mono.
	 */
	private void setFilter() {
		if (cameraParameters == null && camera != null)
			cameraParameters = camera.getParameters();

		boolean bCheck;
		while (true) {
			bCheck = false;

			if (++filterInd >= 9)
				filterInd = 0;

			if (cameraParameters == null && camera != null)
				cameraParameters = camera.getParameters();
			// Without parameters or an effect list, it gives up after the first step and leaves
			// filterInd advanced.
			if (cameraParameters == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.set_filter_fail), Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (supportColorEffects == null)
				supportColorEffects = cameraParameters
						.getSupportedColorEffects();
			if (supportColorEffects == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.set_filter_fail), Toast.LENGTH_SHORT)
						.show();
				return;
			}

			switch (filterInd) {
			case 1:
				if (supportColorEffects.indexOf(Camera.Parameters.EFFECT_AQUA) != -1)
					bCheck = true;
				if (bCheck)
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
				break;
			case 2:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_BLACKBOARD) != -1)
					bCheck = true;
				if (bCheck)
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
				break;
			case 3:
				if (supportColorEffects.indexOf(Camera.Parameters.EFFECT_MONO) != -1)
					bCheck = true;
				if (bCheck)
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
				break;
			case 4:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_NEGATIVE) != -1)
					bCheck = true;
				if (bCheck)
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
				break;
			case 5:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_POSTERIZE) != -1)
					bCheck = true;
				if (bCheck)
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
				break;
			case 6:
				if (supportColorEffects.indexOf(Camera.Parameters.EFFECT_SEPIA) != -1)
					bCheck = true;
				if (bCheck)
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
				break;
			case 7:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_SOLARIZE) != -1)
					bCheck = true;
				if (bCheck)
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
				break;
			case 8:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_WHITEBOARD) != -1)
					bCheck = true;
				if (bCheck)
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
				break;
			default:
				if (supportColorEffects.indexOf(Camera.Parameters.EFFECT_NONE) != -1)
					bCheck = true;
				if (bCheck)
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
				break;
			}

			// Stops only once an effect was both supported and set, so the chosen index always
			// matches a supported effect.
			if (bCheck && cameraParameters.getColorEffect() != null)
				break;
		}

		switch (filterInd) {
		case 1:
			Toast.makeText(getApplicationContext(),
					getString(R.string.aqua), Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(getApplicationContext(),
					getString(R.string.blackboard), Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(getApplicationContext(),
					getString(R.string.mono), Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(getApplicationContext(),
					getString(R.string.negative), Toast.LENGTH_SHORT).show();
			break;
		case 5:
			Toast.makeText(getApplicationContext(),
					getString(R.string.posterize), Toast.LENGTH_SHORT).show();
			break;
		case 6:
			Toast.makeText(getApplicationContext(),
					getString(R.string.sepia), Toast.LENGTH_SHORT).show();
			break;
		case 7:
			Toast.makeText(getApplicationContext(),
					getString(R.string.solarize), Toast.LENGTH_SHORT).show();
			break;
		case 8:
			Toast.makeText(getApplicationContext(),
					getString(R.string.whiteboard), Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_filter), Toast.LENGTH_SHORT).show();
			break;
		}

		// The effect reaches the camera only here. A rejection is reported but leaves filterInd on
		// the new value.
		try {
			if (camera != null && cameraParameters != null)
				camera.setParameters(cameraParameters);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.set_filter_fail), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Picks the widest preview size with exactly the same width/height ratio as the chosen picture
	 * and no wider than it, else index 0. For a 4000x3000 picture, among 1920x1080, 1440x1080 and
	 * 640x480 it picks 1440x1080.
	 */
	private void setPreviewSize() {
		float pictureRatio = (float) pictureSizeWidth[pictureSizeInd] / pictureSizeHeight[pictureSizeInd];
		int previewSizeInd = 0;
		int bestWidth = 0;
		for (int i = 0; i < previewSizeWidth.length; ++i) {
			float ratio = (float) previewSizeWidth[i] / previewSizeHeight[i];
			if (ratio == pictureRatio && previewSizeWidth[i] > bestWidth && previewSizeWidth[i] <= pictureSizeWidth[pictureSizeInd]) {
				previewSizeInd = i;
				bestWidth = previewSizeWidth[i];
			}
		}
		cameraParameters.setPreviewSize(previewSizeWidth[previewSizeInd], previewSizeHeight[previewSizeInd]);
	}

	/**
	 * The surface that shows the camera preview. Its callbacks open, configure and release the
	 * camera.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder mHolder = getHolder(); /* Must Call */

		Preview(Context context) {
			super(context);
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Opens a camera only if none is held: the front-facing constant's camera when
		 * bFrontCamera is set, otherwise the default. Any open failure finishes the activity.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			if (camera == null) {
				if (bFrontCamera) {
					try {
						camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
					} catch (Exception e) {
						camera = null;
						Toast.makeText(getApplicationContext(),
								getString(R.string.open_camera_fail),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					try {
						camera = Camera.open();
					} catch (Exception e) {
						camera = null;
						Toast.makeText(getApplicationContext(),
								getString(R.string.open_camera_fail),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}

				// The frame callback is attached here, so every preview frame reaches
				// previewCallback from now on.
				if (camera != null && holder != null) {
					try {
						camera.setPreviewDisplay(holder);
						camera.setPreviewCallback(previewCallback);
					} catch (IOException e) {
						camera.release();
						camera = null;
						Toast.makeText(getApplicationContext(),
								getString(R.string.error_camera),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}

		/**
		 * Releasing here frees the camera whenever the surface goes away, for example when the
		 * activity is hidden.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}

		/**
		 * Reads the camera's supported sizes, sorts the picture sizes, and derives high and low
		 * configurations near the screen's shape. It applies the stored or default picture size
		 * and a matching preview size, then starts the preview.
		 */
		public void surfaceChanged(final SurfaceHolder holder, int format, int w,
				int h) {
			// Full display height over width, for example 1920/1080 = 1.78. Candidate sizes are
			// compared to it by height/width.
			final float scale = (float) (screenHeight + adview_height) / screenWidth;

			if (camera != null) {
				cameraParameters = camera.getParameters();
				float minDiff;
				int index = 0;

				final List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();
				if (pictureSizes != null) {
					pictureSizeNum = pictureSizes.size();
					pictureSizeWidth = new int[pictureSizeNum];
					pictureSizeHeight = new int[pictureSizeNum];
					pictureSizeStr = new String[pictureSizeNum];
					for (int i = 0; i < pictureSizeNum; ++i) {
						pictureSizeWidth[i] = pictureSizes.get(i).width;
						pictureSizeHeight[i] = pictureSizes.get(i).height;
						pictureSizeStr[i] = String.valueOf(pictureSizeWidth[i])
								+ "x" + String.valueOf(pictureSizeHeight[i]);
					}
					// Pairwise swaps until larger width+height comes first. Example: 640x480,
					// 4000x3000, 1920x1080 becomes 4000x3000, 1920x1080, 640x480.
					for (int i = 0; i < pictureSizeNum - 1; ++i) {
						for (int j = i + 1; j < pictureSizeNum; ++j) {
							if (pictureSizeWidth[i] + pictureSizeHeight[i] < pictureSizeWidth[j]
									+ pictureSizeHeight[j]) {
								int temp = pictureSizeWidth[i];
								pictureSizeWidth[i] = pictureSizeWidth[j];
								pictureSizeWidth[j] = temp;
								temp = pictureSizeHeight[i];
								pictureSizeHeight[i] = pictureSizeHeight[j];
								pictureSizeHeight[j] = temp;
								String tempStr = pictureSizeStr[i];
								pictureSizeStr[i] = pictureSizeStr[j];
								pictureSizeStr[j] = tempStr;
							}
						}
					}

					/*--- Find the high configuration ---*/
					int maxNum = pictureSizes.size() / 2;
					// Keeps the maxNum (half the list) largest sizes by width+height within
					// MAX_PIC_SIZE, in descending order, by inserting each into a shifting top
					// list. It scans the camera's unsorted list from index 1, so entry 0 is never
					// a candidate.
					int[] maxValue = new int[maxNum];
					for (int i = 0; i < maxNum; ++i)
						maxValue[i] = -1;
					int[] maxIndex = new int[maxNum];
					for (int i = 0; i < maxNum; ++i)
						maxIndex[i] = -1;
					for (int i = 1; i < pictureSizes.size(); ++i) {
						for (int j = 0; j < maxNum; ++j) {
							if (pictureSizes.get(i).width
									+ pictureSizes.get(i).height >= maxValue[j]
									&& pictureSizes.get(i).width
											* pictureSizes.get(i).height <= MAX_PIC_SIZE) {
								for (int k = maxNum - 1; k > j; --k) {
									maxValue[k] = maxValue[k - 1];
									maxIndex[k] = maxIndex[k - 1];
								}
								maxIndex[j] = i;
								maxValue[j] = pictureSizes.get(i).width
										+ pictureSizes.get(i).height;
								break;
							}
						}
					}
					// Among top-list slots 1 onward (slot 0 is skipped), it picks the size whose
					// height/width is closest to the screen's scale. If no slot qualifies, entry 0
					// of the camera's list is used.
					index = 0;
					minDiff = 9999.0f;
					for (int i = 1; i < maxNum; ++i) {
						if (maxIndex[i] != -1) {
							if (minDiff > Math.abs(1.0f * pictureSizes.get(maxIndex[i]).height
									/ pictureSizes.get(maxIndex[i]).width
									- scale)) {
								minDiff = Math
										.abs(1.0f * pictureSizes.get(maxIndex[i]).height
												/ pictureSizes.get(maxIndex[i]).width
												- scale);
								index = maxIndex[i];
							}
						}
					}
					Camera.Size pictureSize = pictureSizes.get(index);
					highWidth = pictureSize.width;
					highHeight = pictureSize.height;

					/*--- Find the low configuration ---*/
					maxValue = new int[maxNum];
					// Mirror of the high search: it keeps the smallest sizes under the cap, seeded
					// with a large sentinel so any size qualifies at first.
					for (int i = 0; i < maxNum; ++i)
						maxValue[i] = 99999999;
					maxIndex = new int[maxNum];
					for (int i = 0; i < maxNum; ++i)
						maxIndex[i] = -1;
					for (int i = 1; i < pictureSizes.size(); ++i) {
						for (int j = 0; j < maxNum; ++j) {
							if (pictureSizes.get(i).width
									+ pictureSizes.get(i).height <= maxValue[j]
									&& pictureSizes.get(i).width
											* pictureSizes.get(i).height <= MAX_PIC_SIZE) {
								for (int k = maxNum - 1; k > j; --k) {
									maxValue[k] = maxValue[k - 1];
									maxIndex[k] = maxIndex[k - 1];
								}
								maxIndex[j] = i;
								maxValue[j] = pictureSizes.get(i).width
										+ pictureSizes.get(i).height;
								break;
							}
						}
					}
					index = 0;
					minDiff = 9999.0f;
					for (int i = 1; i < maxNum; ++i) {
						if (maxIndex[i] != -1) {
							if (minDiff > Math.abs(1.0f * pictureSizes.get(maxIndex[i]).height
									/ pictureSizes.get(maxIndex[i]).width
									- scale)) {
								minDiff = Math
										.abs(1.0f * pictureSizes.get(maxIndex[i]).height
												/ pictureSizes.get(maxIndex[i]).width
												- scale);
								index = maxIndex[i];
							}
						}
					}
					pictureSize = pictureSizes.get(index);
					lowWidth = pictureSize.width;
					lowHeight = pictureSize.height;

					/*--- Default to the low configuration in the sorted list ---*/
					for (int i = 0; i < pictureSizeNum; ++i) {
						// The low size's dimensions are looked up in the sorted arrays because
						// pictureSizeInd indexes those, not the camera's list.
						if (lowWidth == pictureSizeWidth[i]
								&& lowHeight == pictureSizeHeight[i]) {
							index = i;
							break;
						}
					}
					// A missing or out-of-range stored index, for example after switching to a
					// camera with fewer sizes, falls back to the low configuration.
					if (pictureSizeInd == -1)
						pictureSizeInd = index;
					if (pictureSizeInd >= pictureSizeNum)
						pictureSizeInd = index;

					cameraParameters.setPictureSize(
							pictureSizeWidth[pictureSizeInd],
							pictureSizeHeight[pictureSizeInd]);
				}

				// Copies the preview sizes into the arrays that setPreviewSize searches.
				final List<Camera.Size> previewSizes = cameraParameters
						.getSupportedPreviewSizes();
				if (previewSizes != null) {
					previewSizeWidth = new int[previewSizes.size()];
					previewSizeHeight = new int[previewSizes.size()];
					for (int i = 0; i < previewSizes.size(); ++i) {
						previewSizeWidth[i] = previewSizes.get(i).width;
						previewSizeHeight[i] = previewSizes.get(i).height;
					}

					/*--- Find the high configuration ---*/
					int maxNum = previewSizes.size() / 2;
					int[] maxValue = new int[maxNum];
					for (int i = 0; i < maxNum; ++i)
						maxValue[i] = -1;
					int[] maxIndex = new int[maxNum];
					for (int i = 0; i < maxNum; ++i)
						maxIndex[i] = -1;
					for (int i = 1; i < previewSizes.size(); ++i) {
						for (int j = 0; j < maxNum; ++j) {
							if (previewSizes.get(i).width
									+ previewSizes.get(i).height >= maxValue[j]
									&& previewSizes.get(i).width
											* previewSizes.get(i).height <= MAX_PIC_SIZE) {
								for (int k = maxNum - 1; k > j; --k) {
									maxValue[k] = maxValue[k - 1];
									maxIndex[k] = maxIndex[k - 1];
								}
								maxIndex[j] = i;
								maxValue[j] = previewSizes.get(i).width
										+ previewSizes.get(i).height;
								break;
							}
						}
					}
					minDiff = 9999.0f;
					index = 0;
					for (int i = 1; i < maxNum; ++i) {
						if (maxIndex[i] != -1) {
							if (minDiff > Math.abs(1.0f * previewSizes.get(maxIndex[i]).height
									/ previewSizes.get(maxIndex[i]).width
									- scale)) {
								minDiff = Math
										.abs(1.0f * previewSizes.get(maxIndex[i]).height
												/ previewSizes.get(maxIndex[i]).width
												- scale);
								index = maxIndex[i];
							}
						}
					}

					// The actual preview size follows the chosen picture size's aspect ratio
					// through setPreviewSize.
					DateCamera.this.setPreviewSize();
				}

				// Refreshed for the current camera so setFilter checks effects against it.
				supportColorEffects = cameraParameters.getSupportedColorEffects();

				// Everything set above reaches the camera only here, before the preview starts.
				camera.setParameters(cameraParameters);
				try {
					camera.startPreview();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.error_camera),
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}

	/**
	 * Runs for every preview frame. Unless a capture, a picked image or review mode is active, it
	 * redraws the overlay. While recording it also builds an overlaid bitmap from the frame and
	 * appends it to the video.
	 */
	private Camera.PreviewCallback previewCallback = new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (!bShotCheck && !bEditFile && !bShot) {
				if (bRecord) {
					Bitmap tempbitmap;
					final int format = cameraParameters.getPreviewFormat();
					// BitmapFactory cannot decode raw YUV, so these formats are compressed to JPEG
					// at quality 80 and decoded back. Other formats go to decodeByteArray
					// directly.
					if (format == ImageFormat.NV21 || format == ImageFormat.YUY2 || format == ImageFormat.NV16) {
						int w = cameraParameters.getPreviewSize().width;
						int h = cameraParameters.getPreviewSize().height;

						final YuvImage yuv_image = new YuvImage(data, format, w, h, null);
						final Rect rect = new Rect(0, 0, w, h);
						final ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
						yuv_image.compressToJpeg(rect, 80, output_stream);
					
						final BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						tempbitmap = BitmapFactory.decodeByteArray(output_stream.toByteArray(), 0, output_stream.size(), opt);
					} else {
						final BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						tempbitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length, opt);
					}
					if (tempbitmap != null) {
						width_take = tempbitmap.getWidth();
						height_take = tempbitmap.getHeight();

						if (bFrontCamera) {
							final Matrix m = new Matrix();
							m.preScale(-1, 1);
							tempbitmap = Bitmap.createBitmap(tempbitmap, 0, 0,
									width_take, height_take, m, false);
						}
					}
					// A frame that fails to decode is skipped. ARGB_8888 is used here instead of
					// RGB_565, and the mutable copy takes the stamped overlay before
					// AndroidFrameConverter turns it into a frame.
					if (tempbitmap == null)
						return;
					bitmap_take = tempbitmap.copy(Bitmap.Config.ARGB_8888, true);
					tempbitmap.recycle();

					// The same screen-to-image scaling as for photos, here applied to the smaller
					// preview frame, including the drag offset.
					final float xratio = (float) width_take / screenWidth;
					final float yratio = (float) height_take / (screenHeight + adview_height);

					final Canvas canvas = new Canvas(bitmap_take);
					final Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setStyle(Paint.Style.FILL);
					paint.setTextAlign(Paint.Align.RIGHT);
					paint.setTextSize(Integer.valueOf(sizeStr[drawTextSizeInd]) * xratio);
					paint.setColor(colorText);
					canvas.drawText(getTextStr(), (drawTextX + drawTextShiftX)
							* xratio, (drawTextY - iconHeight / 10 + drawTextShiftY)
							* yratio, paint);
					paint.setColor(colorDate);
					canvas.drawText(getDateString(), (drawTextX + drawTextShiftX)
							* xratio, (drawTextY
							+ Integer.valueOf(sizeStr[drawTextSizeInd]) + drawTextShiftY)
							* yratio, paint);

					// video recorder
					if (!bRecordStart) {
						// The first recorded frame creates the recorder. Its video size is fixed
						// to this frame's size, and a still of the frame is saved as a preview
						// JPEG beside the video.
						bRecordStart = true;
						
						final SimpleDateFormat timeStampFormat = new SimpleDateFormat(
								"MMddHHmmss");
						final String filename = timeStampFormat.format(new Date()) + ".mp4";
						recordFilename = "DateCameraVideo" + filename;
						recorder = new FFmpegFrameRecorder(folder.toString() + "/DateCameraVideo" + filename,
								width_take, height_take);
						recorder.setFormat("mp4");
						recorder.setVideoQuality(0);
						recorder.setVideoOption("preset", "ultrafast");
						// Samples captured at 44100 Hz are written into a stream declared at 44100
						// × voiceSpeed. At 2.0 it declares 88200, so playback takes half the time;
						// at 0.5, 22050 Hz.
						recorder.setSampleRate((int) (sampleAudioRateInHz * voiceSpeed));
						recorder.setAudioChannels(1);
						try {
							final File file = new File(folder.toString() + "/preview" + filename + ".jpg");
							final FileOutputStream out = new FileOutputStream(file);
							bitmap_take.compress(CompressFormat.JPEG, 100, out);
							out.flush();
							out.close();
							
							// Frame timestamps count from here. The audio thread starts only after
							// the recorder is running.
							recorder.start();
							startTime = System.currentTimeMillis();

							if (bRecordAudio) {
								runAudioThread = true;
								audioRecordRunnable = new AudioRecordRunnable();
								audioThread = new Thread(audioRecordRunnable);
								audioThread.start();
							}
						} catch (Exception e) {
							bRecord = false;
							bRecordStart = false;
							Toast.makeText(getApplicationContext(),
									getString(R.string.error_savefile), Toast.LENGTH_SHORT).show();
						}
					}

					final AndroidFrameConverter converter = new AndroidFrameConverter();
					try {
						// Time stamp of recorded frame (in microsecond)
						long t = 1000 * (System.currentTimeMillis() - startTime);
						// Elapsed time is divided by voiceSpeed so video matches the sped-up
						// audio. After 10 s at 2.0 the frame is stamped 5,000,000 µs.
						recorder.setTimestamp((long) (t / voiceSpeed));
						recorder.record(converter.convert(bitmap_take));
					} catch (Exception e) {
					}
				}

				// Preview frames are what redraw the overlay clock and date while the camera runs.
				demoView.invalidate();
			}
		}
	};

	// video recorder
	class AudioRecordRunnable implements Runnable {
		/**
		 * Reads mono 16-bit microphone audio at sampleAudioRateInHz and appends each block to the
		 * shared recorder while bRecordStart holds. It runs until runAudioThread is cleared, then
		 * stops and releases the AudioRecord.
		 */
		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Audio
			int bufferSize;
			short[] audioData;
			int bufferReadResult;

			// The buffer array length equals the minimum buffer size in bytes, so each read asks
			// for that many 16-bit samples.
			bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleAudioRateInHz, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioData = new short[bufferSize];
			audioRecord.startRecording();

			while (runAudioThread) {
				bufferReadResult = audioRecord.read(audioData, 0,
						audioData.length);
				if (bufferReadResult > 0) {
					// Reads continue even when recording has not started, but samples are written
					// only while the recorder is running. Write errors are logged and the loop
					// continues.
					if (bRecordStart) {
						try {
							recorder.recordSamples(ShortBuffer.wrap(audioData,
									0, bufferReadResult));
						} catch (FrameRecorder.Exception e) {
							Log.e("HI", e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}

			// Cleanup happens only after the loop exits, so the microphone stays held until the
			// stop flag is seen.
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}
	}

	/*--- Timer Task ---*/
	private class MyTimer extends CountDownTimer { // in milliseconds
		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Does nothing, because the ticker is cancelled and restarted long before its day-long
		 * span ends.
		 */
		public void onFinish() {
		}

		/**
		 * Skipped entirely while a capture is pending. Otherwise it refreshes location every sixth
		 * tick on its own thread, as geocoding may block, counts down a timed shot and redraws the
		 * overlay.
		 */
		public void onTick(long millisUntilFinished) {
			if (!bShotCheck) {
				if (locCount == 3)
					new Thread(new Runnable() {
						public void run() {
							setLocStr();
						}
					}).start();
				if (++locCount > 5)
					locCount = 0;

				// Each tick removes the TICK_INTERVAL it stands for, so 5000 reaches zero on the
				// tenth tick. Then timerCount is zeroed and shot() runs.
				if (timerCount > 0) {
					timerCount -= TICK_INTERVAL;
					if (timerCount <= 0) {
						timerCount = 0;
						shot();
					}
				}

				demoView.invalidate();
			}
		}
	}
}
