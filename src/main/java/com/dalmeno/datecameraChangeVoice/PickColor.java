/*
 * Shows a palette of 27 color swatches and lets the user pick a color for one of two stored
 * settings: the date color or the text color. PREF_COLORIND in the shared preferences decides
 * which setting is being edited. getPref loads that setting's current value and previews it. Each
 * swatch click replaces returnColor and the preview. The done button writes returnColor back under
 * the same key and closes the activity. findViews must run before setListener and getPref, because
 * both use the views it looks up.
 */
package com.dalmeno.datecameraChangeVoice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PickColor extends Activity {
	//Final String
	private static final String PREF = "DALMENO_DATECAMERA";
	/**
	 * Colors are saved as the decimal string of a signed ARGB int, so Integer.parseInt can read
	 * back what String.valueOf wrote.
	 */
	private static final String PREF_DATECOLOR="DATECAMERA_DATECOLOR";
	private static final String PREF_TEXTCOLOR="DATECAMERA_TEXTCOLOR";
	/**
	 * This key is only read here. A value of 1 selects the text color, and any other number
	 * selects the date color.
	 */
	private static final String PREF_COLORIND="DATECAMERA_COLORIND";
	//Int
	private int color,colorInd,returnColor;   
	//Final int
	private static final int COLOR[]={-16777216, -16777089, -16776961, -16744704, -16744577, -16744449, -16711936, -16711809, -16711681,
		//9～17
		-8454144, -8454017, -8453889, -8421632, -8421505, -8421377, -8388864, -8388737, -8388609,
		//18~26
	     -65536, -65409, -65281, -33024, -32897, -32769, -256, -129, -1};		
	// Member
	private ImageView imageView_color;
	private TextView textView_color;
	/**
	 * Button i shows COLOR[i] and picks it. Both arrays hold 27 entries, matching the hardcoded 27
	 * in the loops.
	 */
	private Button[] button_color=new Button[27];
	private Button button_colordone;
	private AdView adView;   
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保留螢幕喚醒
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        
        //設定版面
        setContentView(R.layout.pick_color);
        findViews();// 初始化元件        
        setListener();// 綁定事件
        getPref();   
    }
	@Override
	  public void onDestroy() {
	    // The banner is torn down before the activity's own teardown.
	    adView.destroy();
	    super.onDestroy();
	  }    
  
	private void setListener()   
	{
	    for(int i=0;i<27;i++){
	    	//調色盤的按鍵
	    	button_color[i].setOnClickListener(new OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		// The tag holds the boxed index. It is turned into a string and parsed back,
		    		// so the swatch tagged 5 selects COLOR[5].
		    		setColor(COLOR[Integer.valueOf(String.valueOf(v.getTag()))]);
		       }
		     });
		    // The listener reads its index from the tag because the loop variable i keeps
		    // changing. The tag is set right after the listener, before any click can happen.
		    button_color[i].setTag(i);
	    }
	    button_colordone.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
				//依照顏色選擇寫入設定
				switch(colorInd){
				case 1:
				    // commit writes to disk synchronously, so the value is stored before finish
				    // runs.
				    settings.edit().putString(PREF_TEXTCOLOR, String.valueOf(returnColor)).commit();
					break;
				case 0:
				default:
					settings.edit().putString(PREF_DATECOLOR, String.valueOf(returnColor)).commit();
					break;
				}
			    finish();	//關閉此行程(關閉調色盤)
	       }
		}); 
	}
	private void getPref(){
	    SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
	    //由設定檔取出欲調整之項目
	    String tempStr  = settings.getString(PREF_COLORIND, "0");
	    // A stored value that is not an integer string would make parseInt throw here.
	    colorInd=Integer.parseInt(tempStr);
	    //由管控的顏色選項
		switch(colorInd){
		case 1:
			// The fallback goes through String.valueOf, so it parses the same way as a stored
			// value.
			tempStr  = settings.getString(PREF_TEXTCOLOR, String.valueOf(0xFFFF00FF));
		    color=Integer.parseInt(tempStr);
			break;
		case 0:
		default:
			// A missing color key reads as DateCamera's default, the colour it draws with.
			tempStr  = settings.getString(PREF_DATECOLOR, String.valueOf(0xFF0000FF));
		    color=Integer.parseInt(tempStr);
			break;
		}	
		// Seeds returnColor, so pressing done without picking a swatch saves the loaded color
		// unchanged.
		setColor(color);
	}	    
    //設定顏色
    private void setColor(int color){
		// keep selected color & show it in the preview
    	returnColor=color;
    	// Needs imageView_color from findViews, which is why getPref runs last in onCreate.
    	imageView_color.setBackgroundColor(color);
	}
    private void findViews()
    {
    	//Ad登場
        adView= new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);
        // The banner is added to the AdLayout container of pick_color, so setContentView must
        // already have run.
        LinearLayout layout=(LinearLayout) findViewById(R.id.AdLayout);
        layout.addView(adView);//加到主畫面上
        AdRequest adRequest = new AdRequest.Builder().build();    
        adView.loadAd(adRequest);
    	//返回鍵
        button_colordone=(Button)findViewById(R.id.button_colordone);
    	imageView_color=(ImageView)findViewById(R.id.imageView_color);
    	textView_color=(TextView)findViewById(R.id.textView_color);
    	button_color[0]=(Button)findViewById(R.id.button_color0);
    	button_color[1]=(Button)findViewById(R.id.button_color1);   
    	button_color[2]=(Button)findViewById(R.id.button_color2);
    	button_color[3]=(Button)findViewById(R.id.button_color3);
    	button_color[4]=(Button)findViewById(R.id.button_color4);
    	button_color[5]=(Button)findViewById(R.id.button_color5);
    	button_color[6]=(Button)findViewById(R.id.button_color6);
    	button_color[7]=(Button)findViewById(R.id.button_color7);
    	button_color[8]=(Button)findViewById(R.id.button_color8);
    	button_color[9]=(Button)findViewById(R.id.button_color9);
    	button_color[10]=(Button)findViewById(R.id.button_color10);
    	button_color[11]=(Button)findViewById(R.id.button_color11);
    	button_color[12]=(Button)findViewById(R.id.button_color12);
    	button_color[13]=(Button)findViewById(R.id.button_color13);
    	button_color[14]=(Button)findViewById(R.id.button_color14);
    	button_color[15]=(Button)findViewById(R.id.button_color15);
    	button_color[16]=(Button)findViewById(R.id.button_color16);
    	button_color[17]=(Button)findViewById(R.id.button_color17);
    	button_color[18]=(Button)findViewById(R.id.button_color18);
    	button_color[19]=(Button)findViewById(R.id.button_color19);
    	button_color[20]=(Button)findViewById(R.id.button_color20);
    	button_color[21]=(Button)findViewById(R.id.button_color21);
    	button_color[22]=(Button)findViewById(R.id.button_color22);
    	button_color[23]=(Button)findViewById(R.id.button_color23);
    	button_color[24]=(Button)findViewById(R.id.button_color24);
    	button_color[25]=(Button)findViewById(R.id.button_color25);
    	button_color[26]=(Button)findViewById(R.id.button_color26);
    	// Paints each swatch with its palette color, keeping the button index and the COLOR index
    	// in step.
    	for(int i=0;i<27;i++)//按鍵塗色
    	button_color[i].setBackgroundColor(COLOR[i]);
    }
}
