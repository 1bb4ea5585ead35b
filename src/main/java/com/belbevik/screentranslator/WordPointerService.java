/*
 * Runs a draggable floating pointer as a background service; tapping it starts a word lookup on a
 * new thread, and the result is shown in a popup window placed near the looked-up point. onCreate
 * starts a HandlerThread, and its ServiceHandler does the setup and window work: a start message
 * builds the OCR helper, the dictionary source, the views and both window layouts, then adds the
 * pointer window and wires its button. A click hands the pointer's screen position, the handler,
 * the OCR helper and the source to a WordDefineTask, and a result message carrying a Bundle
 * reaches showResult. onDestroy stops the screenshot service and the OCR helper, then posts a
 * removal message that detaches the windows and quits the looper. Static isRunning, pref_expand
 * and pref_copytoclipboard are visible to other classes.
 */
package com.belbevik.screentranslator;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.screenshothelper.ScreenshotHelper;
import com.belbevik.screentranslator.dict.DictSource;

import java.io.IOException;

public class WordPointerService extends Service {

	/**
	 * Created anew by each start message and still null if the service is destroyed before one is
	 * handled.
	 */
	private WordOCR ocr;
	private DictSource source;
	
	private ImageView pointerBg;
	private WindowManager.LayoutParams pointerLayout;
	private WindowManager.LayoutParams popupLayout;
	
	private View pointer;
	private ViewGroup popup;
	private ViewGroup normalView;
	private ViewGroup moreView;
	
	private View dragPushButton;
	private View moreButton;
	private View buttonState0;

	private TextView wordKey;
	private TextView wordPronounce;
	private TextView wordDefine;
	private TextView wordSentence;
	private TextView timeInfo;
	private TextView errorInfo;
	
	private WindowManager wm;

	/**
	 * These two flags record whether each window is attached, so removeViewImmediate is only
	 * called on a view the WindowManager holds.
	 */
	private boolean isPointerAdded=false;
	private boolean isPopupAdded=false;
	
	/**
	 * Set by getPreferences on every start command and read by showResult.
	 */
	public static boolean pref_expand;
	public static boolean pref_copytoclipboard;

	
	private ServiceHandler serviceHandler;
	private Looper mServiceLooper;
	/**
	 * Supplied by a bound client through LocalBinder; it is used only when the start message is
	 * msg_start_service_from_main, so that path needs setHandler called first.
	 */
	private Handler starterHandler;
	
	public static final String START_QUIETLY = "StartQuietly";
	/**
	 * Becomes true only after the pointer window is added, and false again in onDestroy.
	 */
	public static boolean isRunning = false;

    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The handler runs on this thread, so OCR setup and window calls made by its messages stay
        // off the main thread.
        HandlerThread thread = new HandlerThread("WordPointerService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      // Preferences are re-read on each start command, before any start message is queued, so
      // showResult sees current flags.
      getPreferences();
      
      // Setup is queued here only for a null intent (a restart after the process was killed, given
      // START_STICKY) or an intent with START_QUIETLY; other starts set nothing up here.
      if(intent == null || intent.hasExtra(START_QUIETLY))
    	  serviceHandler.sendEmptyMessage(R.id.msg_start_service_from_back);  
      
      return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
      return new LocalBinder();
    }
	
	@Override
	public void onDestroy(){
		isRunning = false;
		try {
			ScreenshotHelper.stopNativeService();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// ocr is only assigned when the start message runs; the service may be destroyed before that.
		if(ocr != null)
			ocr.end();
		// Removal is queued on the handler rather than done here, so it runs on the thread that
		// added the windows and after any messages already waiting.
		serviceHandler.sendEmptyMessage(R.id.msg_remove_service_view);
	}
	

	
	/**
	 * Lets a bound client register a handler for status replies and get the service handler to
	 * post start messages to.
	 */
	public class LocalBinder extends Binder {
		void setHandler(Handler h){
			starterHandler = h;
		}
		Handler getHandler(){
			return serviceHandler;
		}
	}

	private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {      
            switch(msg.what){
            	case R.id.msg_start_service_from_main:
            	case R.id.msg_start_service_from_back:
            		ocr = new WordOCR();
                    // Passing null makes setDictSource take the source type from preferences.
                    setDictSource(null);
            		try{
            			ocr.setup(WordPointerService.this);
            		}catch(Exception ex){
            			// A failed setup is reported only to a client that started through the
            			// main path; a quiet start just stops.
            			WordPointerService.this.stopSelf();
            			if(msg.what == R.id.msg_start_service_from_main)
            				starterHandler.sendEmptyMessage(R.id.msg_start_service_failed);
            			
            			break;
            		}	
            		
    		    	// wm must be set before setupLayout, which reads the display size from it.
    		    	wm = (WindowManager) WordPointerService.this.getSystemService(Context.WINDOW_SERVICE);
    		        setupView();
    		        setupLayout();
    		        wm.addView(pointer, pointerLayout);
    		        isPointerAdded = true;
    		        setupDragPushButton();
    		        isRunning = true;
    		        
    		        if(msg.what == R.id.msg_start_service_from_main)
    		        	starterHandler.sendEmptyMessage(R.id.msg_service_started);
    		        
                    break;

            	case R.id.msg_remove_service_view:
            		if(isPointerAdded)
            			wm.removeViewImmediate(pointer);
            		
            		if(isPopupAdded)
            			wm.removeViewImmediate(popup);

            		// After the looper quits, this handler processes no further messages.
            		mServiceLooper.quit();
            		break;
            		
            	case R.id.msg_hide_pointer:
            		// INVISIBLE rather than GONE keeps the image's space, so the pointer window
            		// keeps its size.
            		pointerBg.setVisibility(View.INVISIBLE);
            		pointerBg.invalidate();
            		break;
            		
            	case R.id.msg_show_pointer_result:
            		pointerBg.setVisibility(View.VISIBLE);
            		pointerBg.invalidate();
            		showResult(msg.getData());
            		break;
            }
        }
	}
	

	private void setupView(){
		LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	pointer = inflate.inflate(R.layout.pointer, null);
    	dragPushButton = pointer.findViewById(R.id.button);
    	pointerBg = (ImageView) pointer.findViewById(R.id.pointer);
    	buttonState0 = pointer.findViewById(R.id.button0);
    	popup = (ViewGroup) inflate.inflate(R.layout.popup, null);
    	normalView = (ViewGroup)popup.findViewById(R.id.normal_view);
    	wordKey = (TextView) popup.findViewById(R.id.key);
    	wordPronounce = (TextView) popup.findViewById(R.id.pron);
    	wordDefine = (TextView) popup.findViewById(R.id.define);
    	moreButton = popup.findViewById(R.id.more_button);
    	moreView = (ViewGroup)popup.findViewById(R.id.more_view);
    	wordSentence = (TextView) popup.findViewById(R.id.sent);
    	timeInfo = (TextView) popup.findViewById(R.id.time);
    	errorInfo = (TextView) popup.findViewById(R.id.error_view);
    	
    	popup.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_OUTSIDE arrives only because popupLayout sets FLAG_WATCH_OUTSIDE_TOUCH;
				// returning false leaves the event otherwise unhandled.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE){
            		wm.removeViewImmediate(popup);
            		isPopupAdded = false;
            	}
				return false;
			}
		});
    	
    	moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreButton.setVisibility(View.GONE);
				moreView.setVisibility(View.VISIBLE);
			}
		});
        
	}

	
    private void setupLayout(){
    	pointerLayout = new WindowManager.LayoutParams();
    	// Not focusable and not touch modal, so touches outside the pointer reach the apps
    	// underneath.
    	pointerLayout.flags = 
    			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
    			| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    			| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
    			| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
    	pointerLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    	pointerLayout.format = PixelFormat.TRANSLUCENT;
        
        // Below HONEYCOMB_MR2, Display.getSize is unavailable, so getWidth and getHeight are used;
        // either way the pointer's top-left corner starts at the screen centre.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            pointerLayout.x = wm.getDefaultDisplay().getWidth()/2;
            pointerLayout.y = wm.getDefaultDisplay().getHeight()/2;
        }else{
        	Point outSize = new Point();
        	wm.getDefaultDisplay().getSize(outSize);
            pointerLayout.x = outSize.x/2;
            pointerLayout.y = outSize.y/2;
        }
        pointerLayout.width = WindowManager.LayoutParams.WRAP_CONTENT;
        pointerLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
    	pointerLayout.gravity = Gravity.LEFT | Gravity.TOP;
        
        popupLayout = new WindowManager.LayoutParams();
    	// Copies type, format, size and position, then replaces flags and gravity; with BOTTOM
    	// gravity the y offset is measured up from the bottom edge.
    	popupLayout.copyFrom(pointerLayout);
    	popupLayout.flags = 
    			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
    			| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    			| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
    			| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
    			| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    	popupLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    } 
	
    private void setupDragPushButton(){
    	
    	dragPushButton.setOnTouchListener(new View.OnTouchListener() {
    		
    		// True while a touch has stayed within the movement threshold, marking it as a tap
    		// rather than a drag.
    		private boolean isPush;
			private float downX;
			private float downY;
			private static final float DOWN_MOVE_OFFSET = 2f;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:{
						downX = event.getRawX();
						downY = event.getRawY();
						isPush = true;
						return false;
					}
					case MotionEvent.ACTION_MOVE:{
						// Dragging starts once the finger leaves a 2 px box around the down point;
						// e.g. down at (100,100), a move to (101,102) does nothing but (103,100)
						// moves. After that, isPush is false and every move follows.
						if(Math.abs(event.getRawX() - downX)>DOWN_MOVE_OFFSET
						|| Math.abs(event.getRawY() - downY)>DOWN_MOVE_OFFSET
						|| !isPush){						
							// The window's left edge is placed pointer.getWidth() - v.getWidth()/2
							// left of the finger; with an 80 px pointer and 40 px button, rawX 300
							// gives x 240.
							pointerLayout.x = (int)event.getRawX() - (pointer.getWidth() - v.getWidth()/2);
							pointerLayout.y = (int)event.getRawY() - (pointer.getHeight() - v.getHeight()/2);
							wm.updateViewLayout(pointer,pointerLayout);
							isPush = false;
						}
						return true;
					}
					// Returning false after a tap lets the view's own handling fire onClick;
					// returning true after a drag consumes the release, so no click fires.
					case MotionEvent.ACTION_UP:{
						if(isPush)
							return false;
						else
							return true;
					}                
				}
				return false;
			}
		});
    
        dragPushButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any previous popup is dropped before a new lookup starts.
				if(isPopupAdded) {
					wm.removeViewImmediate(popup);
					isPopupAdded = false;
				}

				// The button stays unclickable until showResult re-enables it, so only one lookup
				// runs at a time.
				dragPushButton.setClickable(false);
				buttonState0.setVisibility(View.INVISIBLE);

				int[] pos = {0,0};
				pointer.getLocationOnScreen(pos);
				WordDefineTask task = new WordDefineTask(pos[0],pos[1],
						serviceHandler, ocr, source, wm.getDefaultDisplay());
				new Thread(task).start();
			}
		});
    }
    

	public void showResult(Bundle bundle) {
		// With NoPopup the popup is skipped, but the clipboard copy and button re-enable below
		// still run.
		if(!bundle.containsKey(DictSource.NoPopup)){
			if(!bundle.containsKey(DictSource.ErrorOccured)){
				normalView.setVisibility(View.VISIBLE);
				errorInfo.setVisibility(View.GONE);
				
				if(pref_expand){
			    	moreButton.setVisibility(View.GONE);
			    	moreView.setVisibility(View.VISIBLE);
				}else{
			    	moreButton.setVisibility(View.VISIBLE);
			    	moreView.setVisibility(View.GONE);
				}
				
				if(bundle.containsKey(DictSource.WordKey)){
					wordKey.setVisibility(View.VISIBLE);
					wordKey.setText(bundle.getString(DictSource.WordKey));
					
					if(pref_copytoclipboard)
						((ClipboardManager)getSystemService(CLIPBOARD_SERVICE))
							.setText(bundle.getString(DictSource.WordKey));
				}else{
					wordKey.setVisibility(View.GONE);
				}
				
				if(bundle.containsKey(DictSource.WordPronounce)){
					wordPronounce.setVisibility(View.VISIBLE);
					wordPronounce.setText(bundle.getString(DictSource.WordPronounce));
					
					// The phonetic font is loaded from assets each time a pronunciation is shown.
					Typeface font = Typeface.createFromAsset(getAssets(),"phonetic.ttf");
					wordPronounce.setTypeface(font);
				}else{
					wordPronounce.setVisibility(View.GONE);
				}
				
				if(bundle.containsKey(DictSource.WordDefine)){
					wordDefine.setVisibility(View.VISIBLE);
					wordDefine.setText(bundle.getString(DictSource.WordDefine));
				}else{
					wordDefine.setVisibility(View.GONE);
				}
				
				if(bundle.containsKey(DictSource.WordSentence)){
					wordSentence.setVisibility(View.VISIBLE);
					// The sentence string is parsed as HTML, so markup in it is rendered.
					wordSentence.setText(Html.fromHtml(bundle.getString(DictSource.WordSentence)));
				}else{
					wordSentence.setVisibility(View.GONE);
				}
				
				// getLong("time") is taken as milliseconds and shown rounded to tenths of a
				// second: 1299 ms / 100 = 12.99, round gives 13, /10 gives 1.3s.
				timeInfo.setText(getResources().getString(R.string.time_consumed)
						+ (float)Math.round((bundle.getLong("time")/100f))/10 + "s");
			}else{
				normalView.setVisibility(View.GONE);
				errorInfo.setVisibility(View.VISIBLE);
				// The ErrorOccured value is read as an int and used as a string resource id.
				errorInfo.setText(bundle.getInt(DictSource.ErrorOccured));
			}


	        //Position of popup window
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
	            // With BOTTOM gravity, y = height - y + 20 puts the popup's bottom edge 20 px
	            // above the point; e.g. height 800, y 500 gives 320, so the bottom sits at 480.
	            // With CENTER_HORIZONTAL, x = x - width/2 centres it: width 480, x 300 gives 60.
	            popupLayout.y = wm.getDefaultDisplay().getHeight() - bundle.getInt("y") + 20;
	            popupLayout.x = bundle.getInt("x")-wm.getDefaultDisplay().getWidth()/2;
	        }else{
	        	Point outSize = new Point();
	        	wm.getDefaultDisplay().getSize(outSize);
	            popupLayout.y = outSize.y - bundle.getInt("y") + 20;
	            popupLayout.x = bundle.getInt("x")-outSize.x/2;
	        }
	        
			wm.addView(popup, popupLayout);
			isPopupAdded = true;
		}

		if(bundle.containsKey(DictSource.WordKey) && pref_copytoclipboard)
				((ClipboardManager)getSystemService(CLIPBOARD_SERVICE))
					.setText(bundle.getString(DictSource.WordKey));
		
		// Restores the button disabled by the click handler, whether or not a popup was shown.
		dragPushButton.setClickable(true);
		buttonState0.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A null type means the type is read from preferences, where it is stored as an index into
	 * DictSource.Type.values(), defaulting to the first.
	 */
	public void setDictSource(DictSource.Type type){
		if(type == null){
			SharedPreferences pref = getSharedPreferences("preferences",MODE_PRIVATE);
			type = DictSource.Type.values()[pref.getInt("pref_dictsource",0)];
		}
		source = DictSource.getInstance(getApplicationContext(),type);
	}
	

	public void getPreferences(){
		SharedPreferences pref = getSharedPreferences("preferences",MODE_PRIVATE);
		DictSource.Type srcType = DictSource.Type.values()[pref.getInt("pref_dictsource",0)];
		// Only the DictCN source honours the expand preference; every other source always expands.
		if(srcType == DictSource.Type.DictCN)
			pref_expand = pref.getBoolean("pref_expand",false);
		else
			pref_expand = true;
			
		// With the Clipboard source, copying to the clipboard is always off, whatever the
		// preference says.
		if(srcType == DictSource.Type.Clipboard)
			pref_copytoclipboard = false;
		else
			pref_copytoclipboard = pref.getBoolean("pref_copytoclipboard",false);
	}

}
