/*
 * Shows the DateCamera photos and MP4 videos found in a DateCameraChangeVoice folder one at a
 * time, as a full-screen gallery with a banner ad. onCreate reads screen size and sound and
 * vibration settings, binds the views and wires the controls. onResume rebuilds the file list and
 * then loads the current file. The seek bar position is the single selector: the previous and next
 * buttons only move it, and its change listener sets fileInd and redraws. The delete, share and
 * rotate actions all act on fileName[fileInd], so they depend on getData having filled that array
 * first.
 */
package com.dalmeno.datecameraChangeVoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class showPicture extends Activity{	
	
	private ImageView imageView_main;
	private VideoView videoView_main;
	private File[] filesData=null;
	private MediaController mediaController;
	private MediaPlayer mpSound=null;
	
	
	private ImageButton imageButton_delete,imageButton_back,imageButton_next,imageButton_previous,imageButton_share,imageButton_rotate;
	private SeekBar seekBar_picture;
	private int fileInd=0,fileNum;
	private Vibrator vibrator;
	private String htmlStr;
	private String fileName[];
	private boolean bVibrate,bSound;
	private int screenWidth,screenHeight;
	private static final String PREF = "DALMENO_DATECAMERA";
	private static final String PREF_RESIND = "DATECAMERA_RESIND";
	private static final String PREF_FILEDIR = "DATECAMERA_FILEDIR";
	private static final String PREF_VIBRATE = "DATECAMERA_VIBRATE";
	private static final String PREF_SOUND = "DATECAMERA_SOUND";
	private static final int VIBRATE_TIME=50;
	private  AdView adView;
	private File folder=null;
	

	private void getPref(){
		//get screen width and height
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;

		// 50 dp is converted to pixels for the current density and taken off the usable height; at
		// density 2.0 that is 100 px, so a 1280 px screen leaves 1180.
		int actionBarHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
	   
	    screenHeight-=actionBarHeight;
	    
		//get preference about sound, vibrate, resume last fileInd (the file which last played) 
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		// An empty default means no index was ever stored, so browsing starts at 0; a stored value
		// that is not numeric makes parseInt throw.
		String ResIndStr=settings.getString(PREF_RESIND, "");
		if ("".equals(ResIndStr))
			fileInd=0;
		else
			fileInd=Integer.parseInt(ResIndStr);
		
		// Both flags are stored as strings, and only the exact text "true" enables them; any other
		// stored value disables them.
		if (settings.getString(PREF_SOUND, "true").equals("true"))
			bSound=true;
		else
			bSound=false;	
		
		if (settings.getString(PREF_VIBRATE, "true").equals("true")){
			bVibrate=true;
		}
		else{
			bVibrate=false;
		}
		
		//Check if folder is available.
		createFolder();
		
	}
	/**
	 * Prefers a subfolder of external storage and otherwise falls back to a path relative to the
	 * working directory; the result of mkdirs is not checked, so folder may still not exist
	 * afterwards.
	 */
	private void createFolder(){
		if ((Environment.getExternalStorageDirectory()).exists()){			
			folder = new File(Environment.getExternalStorageDirectory(), "DateCameraChangeVoice"); 	
		
			if (!folder.exists())
				folder.mkdirs();
		}else{

			folder = new File("DateCameraChangeVoice"); 
			if (!folder.exists())
				folder.mkdirs();
		}
		
	}
	/**
	 * Compares the last four characters exactly, so ".MP4" is treated as a picture; the name at
	 * fileInd must be non-null and at least four characters long, or substring throws.
	 */
	private boolean checkMP4(){
		return (".mp4".equals(fileName[fileInd].substring(fileName[fileInd].length()-4)));
	}
	
	/**
	 * Nothing happens when the list is empty, so the views keep whatever they last showed.
	 */
	private void loadPicture(){
		
		if (fileNum>0){
			if (checkMP4()){
				imageButton_rotate.setVisibility(View.GONE);
				imageView_main.setVisibility(View.INVISIBLE);
				videoView_main.setVisibility(View.VISIBLE);
				videoView_main.bringToFront();
				
				// A new controller is built on every video load and anchored to the video view, so
				// the control bar sits with the current clip.
				mediaController=new MyMediaController(this);
				mediaController.setAnchorView(videoView_main);
				videoView_main.setMediaController(mediaController);
				mediaController.setMediaPlayer(videoView_main);
				
				videoView_main.setVideoPath("file://" + fileName[fileInd]);
				// Positions playback at 50 ms before the player is prepared; once prepared, the
				// listener shows the controller with no timeout.
				videoView_main.seekTo(50);

				videoView_main.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer arg0) {
						mediaController.show(0);						
					}
				});
			}else{
				imageButton_rotate.setVisibility(View.VISIBLE);
				videoView_main.setVisibility(View.INVISIBLE);			
				
				imageView_main.setVisibility(View.VISIBLE);
				imageView_main.bringToFront();
				// The whole file is decoded at full size; an unreadable file decodes to null and
				// leaves the image view empty.
				imageView_main.setImageBitmap(BitmapFactory.decodeFile(fileName[fileInd])) ;
				
			}				
		}
	}

	
	private void findView(){

		videoView_main=(VideoView) findViewById(R.id.videoView_main);

		imageView_main=(ImageView) findViewById(R.id.imageView_main);	
		
		seekBar_picture=(SeekBar) findViewById(R.id.seekBar_picture);
		imageButton_previous=(ImageButton) this.findViewById(R.id.imageButton_previous);
		imageButton_next=(ImageButton) this.findViewById(R.id.imageButton_next);
		imageButton_delete=(ImageButton) this.findViewById(R.id.imageButton_deleteFile);
		imageButton_share=(ImageButton) this.findViewById(R.id.imageButton_shareFile);
		imageButton_back=(ImageButton) this.findViewById(R.id.imageButton_back);
		imageButton_rotate=(ImageButton) this.findViewById(R.id.imageButton_rotate);
		
		//Show ad
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.BANNER);
        LinearLayout layout = (LinearLayout)findViewById(R.id.AdLayout);

        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build(); 
		adView.loadAd(adRequest); 
		//set button area width
		LinearLayout ll=(LinearLayout)this.findViewById(R.id.linearLayout_button);   
		ViewGroup.LayoutParams lp=ll.getLayoutParams();    
		// The button column width is one sixth of the reduced height, for example 1180 / 6 = 196
		// px.
		lp.width=screenHeight/6;
		ll.setLayoutParams(lp);
		
		
	}
	
@Override
  public void onDestroy() {
    // Frees the ad view and any sound player still held by playSound.
    adView.destroy();
    if (mpSound!=null)
      mpSound.release();
    super.onDestroy();
  }



	/**
	 * Rebuilds the list from the folder on every call. Because File compares by path, the sort is
	 * alphabetical, and walking it backwards stores names in descending order. For example,
	 * entries DateCamera_a.mp4, DateCamera_b.jpg, preview_x.jpg and a subfolder give fileName
	 * [DateCamera_b.jpg, DateCamera_a.mp4] with fileNum 2. The array is sized to every entry, so
	 * slots past fileNum stay null.
	 */
	private void getData(){
		
		File f=new File(folder.toString());

		filesData = f.listFiles();

		fileNum=0;
		
		if (filesData!=null){
			fileName=new String[filesData.length];
			Arrays.sort(filesData);
			
			for (int i=filesData.length-1;i>=0;i--) {
			    File file = filesData[i];
			    if (!file.isDirectory()){
			    	if (file.getName().startsWith("DateCamera")){
			    		fileName[fileNum]=file.getAbsolutePath();
			    		fileNum++;
			    	}
			    }
			    
			}
		
		}
		// finish only schedules the close, and execution continues below it.
		if (fileNum==0 || filesData==null || filesData.length==0){
			finish();
		}
		  
		//if fileInd out of range.
		if (fileInd>=fileNum-1)
			fileInd=fileNum-1;
		if (fileInd<0)
			fileInd=0;
		// Moving the progress fires the change listener, which loads that file; when the value is
		// unchanged no callback fires.
		seekBar_picture.setMax(fileNum-1);
		seekBar_picture.setProgress(fileInd);
		
	}

	/**
	 * Vibration does not depend on the sound flag. The previous player is stopped and released
	 * first, so at most one player is held at a time.
	 */
	private void playSound(int resInd){
		if (bVibrate)
			vibrator.vibrate (VIBRATE_TIME);
		
		if (bSound){
			if (mpSound!=null){
				mpSound.stop();
				mpSound.release();
				mpSound=null;
			}
			switch (resInd){
			case 1:
				mpSound = MediaPlayer.create(this, R.raw.click);
				break;
			case 2:
				mpSound = MediaPlayer.create(this, R.raw.deleteme);
				break;	
				
			
			case 3:
				mpSound = MediaPlayer.create(this, R.raw.rotate2);
				break;					
			default:
				mpSound = MediaPlayer.create(this, R.raw.cameraclick);
				break;
			}
			// MediaPlayer.create returns null when the resource cannot be opened, so playback is
			// skipped in that case.
			if (mpSound!=null)
				mpSound.start();			
		}
	}
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    
		vibrator =(Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);

	    
	    
	    
	    // The layout must be set before findView looks up views, and getPref must run first
	    // because findView sizes the button area from screenHeight.
	    setContentView(R.layout.showpicture);
	    getPref();
	    findView();
	    
	    seekBar_picture.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Programmatic changes from the buttons and from getData also land here, since
				// fromUser is not checked.
				fileInd=progress;
				loadPicture();
			}
		});
	    
	    imageButton_previous.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playSound(1);
				// Adding fileNum - 1 instead of subtracting 1 keeps the remainder non-negative, so
				// with 4 files the position 0 wraps to (0 + 3) % 4 = 3.
				seekBar_picture.setProgress((seekBar_picture.getProgress()+fileNum-1)%fileNum);
			}
		});
	    
	    imageButton_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playSound(1);
				// The last position wraps to the first, so with 4 files position 3 becomes 4 % 4 =
				// 0.
				seekBar_picture.setProgress((seekBar_picture.getProgress()+1)%fileNum);			
			}
		});
	    
	 imageButton_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				playSound(1);
				AlertDialog.Builder dialog = new AlertDialog.Builder(showPicture.this);
			    dialog.setMessage(getString(R.string.deleteConfirm));
			    dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
						if (fileName!=null && fileInd<fileName.length){
							try{
								File file=new File(fileName[fileInd]);
								file.delete();
							
								// Also removes a companion file whose name has "DateCameraVideo"
								// replaced by "preview" plus ".jpg" appended, so
								// /x/DateCameraVideo1.mp4 maps to /x/preview1.mp4.jpg. If that
								// file is absent, delete just returns false.
								file=new File(fileName[fileInd].replace("DateCameraVideo", "preview")+".jpg");
								file.delete();
								// The list is rebuilt after deletion so fileNum, the seek bar
								// range and the clamped index match the folder again.
								getData();
								loadPicture();
							}catch(Exception e){
							Toast.makeText(getApplicationContext(), getString(R.string.error_file), Toast.LENGTH_SHORT).show();
							}		
						}else
							Toast.makeText(getApplicationContext(), getString(R.string.error_file), Toast.LENGTH_SHORT).show();	

			        }
			    });
			    dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        }
			    });
			    dialog.show();			

			}
		});

	 
	 imageButton_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				playSound(1);
			    Intent sendIntent = new Intent(Intent.ACTION_SEND);	
			    sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));	//For share title
			    
			    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName[fileInd])));
			    if (checkMP4())
			    	sendIntent.setType("video/mp4");
			    else		    	
			    	sendIntent.setType("image/jpeg");
			    
			    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_choose))); 
			}
		});

	 imageButton_back.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			playSound(1);
			finish();
		}
	});
	 imageButton_rotate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playSound(1);
				// The rotate button is shown only for non-MP4 files, so this decodes the current
				// picture.
				File file=new File(fileName[fileInd]);
				Bitmap tempBmp=BitmapFactory.decodeFile(file.toString());
				if (tempBmp==null){					
					Toast.makeText(getApplicationContext(), getString(R.string.error_file), Toast.LENGTH_LONG).show();		  
				}else{
		
					Matrix m = new Matrix();
					// A rotation of -90 degrees turns the picture counterclockwise.
					m.postRotate(-90);			
					// Width and height swap, so a 1920x1080 bitmap becomes 1080x1920; filtering
					// smooths the resampling.
					tempBmp = Bitmap.createBitmap(tempBmp, 0, 0, tempBmp.getWidth(), tempBmp.getHeight(), m, true);		
					
					FileOutputStream out = null;
					try{
						// The rotated picture overwrites the original file as JPEG at quality 100,
						// and the reload then shows it from disk.
						out = new FileOutputStream(file);
						tempBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
						loadPicture();
					}catch (Exception e) {
						// On failure the stream is closed if it was opened, and errors from close
						// are ignored.
						if (out != null)
							try {
								out.close();
							} catch (IOException e2) {
							}
						Toast.makeText(getApplicationContext(), getString(R.string.error_file), Toast.LENGTH_LONG).show();
					}
				}

			}
		});
    }
    @Override
    public void onResume() {
	    super.onResume();
	    
	    getData();
		
		// The delayed call loads the current file even when getData left the progress unchanged
		// and fired no callback.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {   
		     public void run() {     
		    	 loadPicture();  
		     }   
		}, 100);   

    }		
    /**
     * A media controller that keeps its bar on screen.
     */
    public class MyMediaController extends MediaController{  

        public MyMediaController(Context context, AttributeSet attrs) {  
            super(context, attrs);  
        }  

        public MyMediaController(Context context, boolean useFastForward) {  
            super(context, useFastForward);  
        }  

        public MyMediaController(Context context) {  
            super(context);  
        }  

        @Override  
        public void show(int timeout) {  
            // Any requested timeout is replaced by 0, so the bar stays up until it is hidden
            // explicitly.
            super.show(0);//control bar always showed  
        }  

    } 
}
