/*
 * Runs an activity in which an animated bird video reacts to touches and buttons and repeats what
 * the microphone hears. initApp starts numbered worker threads. One loop waits for loud input,
 * records it to a cache file, then plays it back through an AudioTrack at a higher sample rate.
 * Another loop seeks the video back to its idle position whenever nothing is playing. actAndSeekTo
 * is the shared entry point for every reaction: it adjusts the love and hunger meters, seeks the
 * video, plays a clip and schedules a pause. A purchase through the in-app billing service or a
 * SponsorPay unlock sets a stored flag that removes the ads.
 */
package com.dorvaro.talkingmarybirdfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.dorvaro.iap.BillingService;
import com.dorvaro.iap.Consts;
import com.dorvaro.iap.PurchaseDatabase;
import com.dorvaro.iap.PurchaseObserver;
import com.dorvaro.iap.ResponseHandler;
import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.sdk.android.publisher.AbstractResponse;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.unlock.SPUnlockResponseListener;
import com.sponsorpay.sdk.android.publisher.unlock.UnlockedItemsResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Receives ad callbacks and button clicks itself. Most fields are shared between the UI thread and
 * the background threads started in initApp, and only runs is volatile.
 */
public class Main extends Activity implements AdListener, View.OnClickListener {
	/**
	 * Preference keys in the activity's private preferences: one marks that old transactions were
	 * already restored, the other stores that the upgrade is owned.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	private static final String PURCHASED = "purchased";
	
	
	private PurchaseDatabase mPurchaseDatabase;
	private BillingService mBillingService;
	private Handler mHandler;
	private IAPPurchaseObserver mIAPPurchaseObserver;
	private ImageButton buyAppButton;
	/**
	 * Loaded from preferences in onCreate and set to true by either the billing observer or the
	 * SponsorPay unlock listener; once true, ads are not created and the buy button plays an
	 * action instead of opening the dialog.
	 */
	private boolean purchased = false;
	
	/**
	 * Asks the billing service to restore past transactions only until a successful restore
	 * response has set DB_INITIALIZED, so a reinstall can recover a purchase without repeating the
	 * request on every launch.
	 */
	private void restoreDatabase() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			mBillingService.restoreTransactions();
		}
	}

	/**
	 * Receives billing results through the handler passed to the superclass. It is registered with
	 * ResponseHandler in onCreate and onStart and unregistered in onStop.
	 */
	private class IAPPurchaseObserver extends PurchaseObserver {
		public IAPPurchaseObserver(Handler handler) {
			super(Main.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			// A null type is accepted along with "inapp", so a general support check also triggers
			// the one-time restore.
			if (type == null || type.equals("inapp")) {
				if (supported) {
						restoreDatabase();
				}
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
				// Only the PURCHASED state acts: it saves the flag, updates the in-memory copy,
				// switches the buy button image and hides the ad layout. The null checks cover a
				// callback that arrives before the views were looked up.
				if (purchaseState == Consts.PurchaseState.PURCHASED) {
				    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				    SharedPreferences.Editor edit = prefs.edit();
				    edit.putBoolean(PURCHASED, true);
				    edit.commit();
				    purchased = true;
				    FlurryAgent.logEvent("purchased");
				    if (buyAppButton != null)
				    	buyAppButton.setBackgroundResource(R.drawable.buyapp_ic_purchased_script);
				    if (adLayout != null)
				    	adLayout.setVisibility(View.GONE);
				}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// Purchase results arrive through onPurchaseStateChange.
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// The restore marker is set only on RESULT_OK, so a failed restore is retried at the
			// next billing-supported callback.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	}
	
	
	
	private InterstitialAd interstitial;
	private AdView bannerAd;
	private LinearLayout adLayout;
	
	private SoundPlayer soundPlayer;
	private File recordingFile;
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	/**
	 * buffer holds one microphone read of tmpBufferSize samples; bufferAudioTrack holds one chunk
	 * of bufferSizeAT samples read back from the recording file for playback.
	 */
	private short[] buffer, bufferAudioTrack;
	private int tmpBufferSize;
	private int bufferReadResult;
	/**
	 * bufferTimeCount counts consecutive quiet reads after speech began, and any loud read resets
	 * it to zero.
	 */
	private int bufferTimeCount, bufferSizeAT;
	/**
	 * Set when the first loud read of a recording arrives; only after that are samples written to
	 * the file, and it decides whether playback follows. stopAudio clears it.
	 */
	private boolean firstTimeTalking;
	private int lcd_width, lcd_height;
	/**
	 * Position of the touch that started the current gesture. After an action fires it is reset to
	 * 0,0, so the remaining region checks of the same event compare against the corner instead.
	 */
	private int xClickOffset;
	private int yClickOffset;
	private int xTouch;
	private int yTouch;
	/**
	 * True while the smile gesture's action runs; it blocks a second smile and stops the idle loop
	 * from seeking over it until hideRunnable clears it.
	 */
	private boolean isSmiling;
	/**
	 * The last scheduled pause task; actAndSeekTo cancels it before scheduling a new one, so only
	 * the newest action's delay decides when the video pauses.
	 */
	private Runnable hideRunnable;
	
	private Double rmsValue = 0.0;
	private Double splValue = 0.0;
	private Double db;
	/**
	 * False at the start of each recording so that the first buffer's level is forced to 0, which
	 * keeps that first read from counting as speech.
	 */
	private boolean firstDb = false;
	private int audioRecordSampleRate = 11025;
	/**
	 * Derived from the recording rate in initializeAudio; it stays 0 until then.
	 */
	private int audioTrackSampleRate = 0;
	/**
	 * Both meters start at 50 and are kept between 0 and 100 by actAndSeekTo and the decay thread.
	 */
	private int loveMeter = 50;
	private int hungryMeter = 50; 
	private DataOutputStream dos;
	private DataInputStream dis;
	private ImageView loveMeterImage;
	private ImageView hungryMeterImage;
	private Thread metersThread;
	private VideoView videoView;
	private Handler metersHandler = new Handler();
	private boolean isRecording;
	/**
	 * Number of consecutive quiet reads after speech that ends a recording; openAudio derives it
	 * from the buffer size.
	 */
	private int bufferTimeMark;
	private Thread actionThread;
	private boolean stop = false;
	/**
	 * Generation counter: initApp increments it, and every loop started with an older value exits
	 * on its next check, so threads from a previous start die out after a restart.
	 */
	private volatile int runs = 0;
	private Handler standingHandler = new Handler(); 
	private Thread valuesThread;
	
	private Handler handler = new Handler();
	/**
	 * Lets onResume skip initApp when onStart has just run it; stopWorking clears it, so a resume
	 * after a pause restarts everything.
	 */
	private boolean loaded = false;
	
	/**
	 * Returns the level that calcamplitude's db must exceed to count as speech: 95 by default, or
	 * higher for two device models matched by substring of Build.MODEL.
	 */
	private int deviceDbMark() {
		int res = 95;
		if (Build.MODEL.indexOf("GT-P1000") != -1) {
			res = 115;
		} else if (Build.MODEL.indexOf("GT-I9000") != -1) {
			res = 110;
		}
		return res;
	}
	
	/**
	 * Computes the RMS of the samples, converts it to a decibel figure and stores db = figure −
	 * 80. Example: an RMS of 2000 gives 20·log10(2000/0.000002) = 20·9 = 180, so db = 100, which
	 * passes the default mark of 95. An RMS of 1000 gives about 174, so db is about 94 and does
	 * not pass.
	 */
	void calcamplitude(short[] samples)
	{
		rmsValue = 0.0;
		for (int i = 0; i < samples.length; i++) {
	        rmsValue += samples[i]*samples[i];
	    }
	    rmsValue = rmsValue/samples.length;
	    rmsValue = Math.sqrt(rmsValue);
	    splValue = 20* Math.log10(rmsValue/0.000002);
		// While a clip is playing, the level is forced to 0, so the bird's own sound is never
		// taken as speech.
		if (soundPlayer.isPlaying)
			db = 0.0;
		else
		if (!firstDb) {
			db = 0.0;
			firstDb = true;
		} else
	    	db = splValue - 80;
	}
	
	/**
	 * Tries the sample rates from lowest to highest and returns the first recorder that
	 * initializes, recording its rate in audioRecordSampleRate. A rate the device rejects either
	 * throws IllegalArgumentException or yields an uninitialized recorder, and the loop moves on.
	 * If none works, the result is null, which makes the recording loop skip reading.
	 */
	private AudioRecord openAudio() {
		int [] mSampleRates = new int[] {11025, 16000, 22050, 44100};
	    for (int i = 0; i < mSampleRates.length; i++) {
	        try {
	        	tmpBufferSize = AudioRecord.getMinBufferSize(mSampleRates[i],
				                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
				                    AudioFormat.ENCODING_PCM_16BIT);
	        	// The buffer size is never below 4096, whatever the device minimum is.
	        	if (tmpBufferSize < 4096) tmpBufferSize = 4096; 
	        	AudioRecord audiorecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				            mSampleRates[i], AudioFormat.CHANNEL_CONFIGURATION_MONO,
				            AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize);
	        	if (audiorecorder.getState() == AudioRecord.STATE_INITIALIZED) {
	        		// Maps the buffer size to the number of quiet reads that end a recording;
	        		// larger buffers hold more audio per read, so fewer reads are needed.
	        		// Examples: 4096 gives 5, 8192 gives 4, 12000 gives 2; sizes that fall on a
	        		// boundary, such as exactly 6000, or that exceed 18000 get 5.
	        		if (tmpBufferSize > 3000 && tmpBufferSize < 6000) bufferTimeMark = 5;
	        		else
	        		if (tmpBufferSize > 6000 && tmpBufferSize < 10000) bufferTimeMark = 4;
	        		else
	        		if (tmpBufferSize > 10000 && tmpBufferSize < 18000) bufferTimeMark = 2;
	        		else
	        		if (tmpBufferSize < 3000) bufferTimeMark = 15;
	        		else
	        			bufferTimeMark = 5;       		
	        	    audioRecordSampleRate = mSampleRates[i];
	        	   	return audiorecorder;
	        	}
	        	// A recorder that failed to initialize is released before the next rate is tried.
	        	audiorecorder.release();
	        } catch (IllegalArgumentException e) {
	        	
	        }
	    } 
	    return null;
	}
	
	/**
	 * Prepares a fresh temporary PCM file in the cache directory, opens the recorder and creates a
	 * streaming AudioTrack. The track runs at 1.8 times the recording rate, so recorded speech
	 * plays back faster and higher.
	 */
	private void initializeAudio() {
		// Create file
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);	
		try {
			File path = getCacheDir();
			// Any file from an earlier initialization is deleted before a new one is created.
			if (recordingFile != null)
				recordingFile.delete();
			recordingFile = File.createTempFile("recording", ".pcm", path);				
		} catch (IOException e) {
			throw new RuntimeException("Couldn't create file on SD card", e);
		}
		/* Create Recorder with input source: Microphone */
		audioRecord = openAudio();
		// Example: a rate of 11025 gives 19845 Hz and 22050 gives 39690 Hz; 44100 × 1.8 exceeds
		// the limit, so it is capped at 44100.
		if (audioRecordSampleRate * 1.8 < 44100.0)
			audioTrackSampleRate = (int)(audioRecordSampleRate * 1.8);
		else
			audioTrackSampleRate = 44100; 
		bufferSizeAT  = AudioTrack.getMinBufferSize(
				audioTrackSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);	
		
		audioTrack = new AudioTrack(
			      AudioManager.STREAM_MUSIC, audioTrackSampleRate,
			      AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
			      bufferSizeAT, AudioTrack.MODE_STREAM
		);
		if (audioTrack != null && (audioTrack
    			.getState() == AudioTrack.STATE_INITIALIZED) 
    			&& (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING))
			try {
    		audioTrack.stop();
			} catch (IllegalStateException e) 
    		{
    			
    		}
	}
	
	/**
	 * Starts the track if needed, plays the recorded file and then schedules the track stop and
	 * pauses the video. It runs on the recording thread, and AudioTrack.write in stream mode
	 * blocks, so that thread is busy until playback is nearly done.
	 */
	private void playAudio() {
		if (audioTrack != null && (audioTrack
    			.getState() == AudioTrack.STATE_INITIALIZED) 
    			&& (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING))
			try {
    		    audioTrack.play();
			} catch (IllegalStateException e) 
    		{
    		}
	if (dis != null) {
		// Close the input stream
		try {
			dis.close();
			dis = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	// The playback chunk uses the track's minimum buffer size as a count of shorts.
	bufferAudioTrack = new short[bufferSizeAT];
	
	try {
		dis = new DataInputStream(
				new BufferedInputStream(new FileInputStream(recordingFile)));			
		// Shows the video action for listening back, with no meter change and no clip.
		actAndSeekTo(5600, 5600, 0, 0, 20000, -1);
		
		int i;
		
		while (dis.available() > 0) {
			i = 0;
			// Fills one chunk, or fewer samples at the end of the file, and only the i samples
			// actually read are written.
			while (dis.available() > 0 && i < bufferAudioTrack.length) {
				bufferAudioTrack[i] = dis.readShort();
				i++;
			}
				// Chunks are skipped while a sound clip plays, so a touch during playback silences
				// the rest of the recording.
				if (!soundPlayer.isPlaying)
					try {
						audioTrack.write(bufferAudioTrack, 0,
							i);
					} catch (IllegalStateException e) 
		    		{
		    			
		    		}
			}
		if (dis != null) {
			// Close the input stream
			dis.close();
			dis = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
			
		}
	// Runs even after a read failure, so the track is always scheduled to stop.
	stopAudio();
	
	if (videoView != null && !soundPlayer.isPlaying)
	try {
		videoView.pause();
	} catch (IllegalStateException e) {
		
	}
		
	}
	
	/**
	 * Waits half a second on a new thread, then stops the track if it is playing and clears
	 * firstTimeTalking, so the caller never blocks. The track is only touched when it is
	 * initialized at the time of the call.
	 */
	private void stopAudio() {
 if (audioTrack != null && (audioTrack
			.getState() == AudioTrack.STATE_INITIALIZED)) 
	new Thread() {
		public void run() {
			try {
				sleep(500);
				} catch (InterruptedException e) {
				e.printStackTrace();
				}
			try	{
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
					audioTrack.stop();
				// Clearing this means the next recording again waits for a loud read before it
				// saves anything.
				firstTimeTalking = false;
	    		} catch (IllegalStateException e) 
	    		{
	    			
	    		}
			}
	}.start();
	}
	
    /**
     * Starts the meter threads for the current generation and connects the three buttons to
     * onClick.
     */
    private void loadButtonsAndMeters() {
    	loveMeterImage = (ImageView)findViewById(R.id.lovemeter);
    	
    	hungryMeterImage = (ImageView)findViewById(R.id.hungrymeter);
    	// Captures the generation so both loops below end when initApp runs again or stopWorking
    	// sets stop.
    	final int run = runs;
    	
    	
    	valuesThread = new Thread() {
    	    public void run() {
    	    	while(!stop && run == runs)
    	    	{
    	    		try {
    	    			sleep(3000);
    	    			} catch (InterruptedException e) {
    	    			e.printStackTrace();
    	    			}
    	    			
    	    // Each meter loses one point every three seconds and stops at 0; a meter at 50 reaches
    	    // 0 after about 150 seconds without interaction.
    	    if (loveMeter > 0)
    	    	loveMeter--;
    	    if (hungryMeter > 0)
    	    	hungryMeter--;
    	    	}
}};
    	valuesThread.start();
    	
    	metersThread = new Thread() {
    	    public void run() {
    	    	while(!stop && run == runs)
    	    	{
    	    		try {
    	    			sleep(100);
    	            		// Posts the image update to metersHandler every 100 ms, because the
    	            		// views may only be changed on the thread that created the handler.
    	            		// Levels: 80 and up is the top image, 50 to 79 the middle one, 0 to 49
    	            		// the lowest.
    	            		metersHandler.post(new Runnable() {
    	                    public void run() {
    	                    	if (hungryMeter >= 80)
    	                    		hungryMeterImage.setImageResource(R.drawable.meter3);
    	                    	else
    	                    	if (hungryMeter >= 50 && hungryMeter < 80)
    	                    		hungryMeterImage.setImageResource(R.drawable.meter2);
    	                    	else
    	                    	if (hungryMeter >= 0 && hungryMeter < 50)
    	                    		hungryMeterImage.setImageResource(R.drawable.meter1);
    	                    	if (loveMeter >= 80)
                    				loveMeterImage.setImageResource(R.drawable.hearthappy);
    	                    	else
    	                    	if (loveMeter >= 50 && loveMeter < 80)
    	                    		loveMeterImage.setImageResource(R.drawable.heartmedium);
    	                    	else
        	                    if (loveMeter >= 0 && loveMeter < 50)
        	                    		loveMeterImage.setImageResource(R.drawable.heartangry);
    	                    }
    	                 });
    	      
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        				}
        			
        	}
    	}};
    	metersThread.start();
    	buyAppButton = (ImageButton) findViewById(R.id.buyAppButton);
    	if (purchased)
    		buyAppButton.setBackgroundResource(R.drawable.buyapp_ic_purchased_script);
    	buyAppButton.setOnClickListener(this);
    	
    	ImageButton button02Button = (ImageButton)findViewById(R.id.button02Button);
    	button02Button.setOnClickListener(this);
    	
    	ImageButton button01Button = (ImageButton)findViewById(R.id.button01Button);
    	button01Button.setOnClickListener(this);
    }
    
    
    /**
     * Records one utterance and plays it back, all on the calling background thread. It returns
     * after the quiet limit is reached, a clip starts, or the generation changes. The run argument
     * lets a loop from an old generation stop.
     */
    private void startRecording(int run) {
    	if (dos != null) {
    		try {
				dos.flush();
				dos.close();
				dos = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	if (audioRecord != null && (audioRecord
    			.getState() == AudioRecord.STATE_INITIALIZED) 
    			&& (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING))
    		try 
    		{
    			audioRecord.startRecording();
    		} catch (IllegalStateException e) 
    		{
    			
    		}
    	// A new read buffer is allocated for each recording, and db is reset before the loop so a
    	// stale value cannot trigger speech.
    	buffer = new short[tmpBufferSize];
    	firstDb = false;
    	// Write to file
    	try {
    		dos = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(recordingFile))
    		);
    		db = 0.0;
    		isRecording = true;
    		// isRecording can be cleared from another thread by an action with sound −5, which
    		// ends this loop early.
    		while (isRecording && audioRecord != null &&
    				!soundPlayer.isPlaying
    				&& !stop && run == runs
    		) {
    			bufferReadResult = audioRecord.read(buffer, 0, tmpBufferSize);
    			calcamplitude(buffer);
    			// Example with a mark of 5: the first loud read starts the listening action and
    			// saving; after that, five quiet reads in a row end the recording, and a loud read
    			// in between restarts the count.
    			if (db > deviceDbMark()) {
    				bufferTimeCount = 0;
    				
    				// The listening action is started only once per recording, on the first loud
    				// read.
    				if (!firstTimeTalking) {
    					actAndSeekTo(58000, 58000, -1, -1, 12000, -2);
    				}
    				
    				firstTimeTalking = true;
    				}
    			else
    			if (firstTimeTalking) {
    				bufferTimeCount++;
    			}
    			// Only the bufferReadResult samples actually read are saved, and only after speech
    			// has started.
    			if (firstTimeTalking) 
    				for (int i = 0; i < bufferReadResult; i++)
    				{ 
    					try {
						dos.writeShort(buffer[i]);
    				} catch (IOException e) {
    					e.printStackTrace();
    				} catch (NullPointerException npe) {
    					
    				}
    				}
    			if (bufferTimeCount >= bufferTimeMark)
    			{
        			bufferTimeCount = 0;
    				break;
    			}
    			if (soundPlayer.isPlaying) {
    				bufferTimeCount = 0;
    				break;
    			}
    		}
    		try {
				// Close the file output stream
    			if (dos != null && firstTimeTalking) {
    				dos.flush();
    				dos.close();
    				dos = null;
    			}
				stopRecording();
				// Playback is skipped when nothing loud was heard or when a clip started
				// meanwhile.
				if (firstTimeTalking 
						&& !soundPlayer.isPlaying
				) {
					playAudio();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}    		
    		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Maps gestures on fixed screen regions, given as fractions of the display size, to actions. A
     * vertical swipe in the upper middle region and a diagonal move in the lower middle region act
     * during the move; a tap released within 60 px of its start acts on release. Example: on an
     * 800 px tall screen, a tap at y = 300 (0.375) and mid-width falls in the first release
     * region.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	lcd_height = getWindowManager().getDefaultDisplay().getHeight();
    	lcd_width = getWindowManager().getDefaultDisplay().getWidth();
    	if (event.getAction() == MotionEvent.ACTION_DOWN)
        {

            xTouch = (int) event.getX();
            yTouch = (int) event.getY();

            // ACTION_DOWN stores the start point that every later check measures from.
            yClickOffset = yTouch;
            xClickOffset = xTouch;
        } else
    	if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            xTouch = (int) event.getX();
            yTouch = (int) event.getY();
            // A swipe needs more than 120 px of vertical travel with less than 100 px of
            // horizontal drift.
            if (Math.abs(event.getY() - yClickOffset) > 120 && Math.abs(event.getX() - xClickOffset) < 100) {
            	if (event.getY() > lcd_height * 0.3 && event.getY() < lcd_height*0.53)
            	if (event.getX() > lcd_width * 0.32 && event.getX() < lcd_width * 0.75)
            	{	
            		actAndSeekTo(47800, 47800, -7, -4, 1800, 2); 
            		// Resetting the start to 0,0 keeps the same gesture from firing again on the
            		// following move events, unless the finger is near the top-left corner.
            		yClickOffset = 0;
            		xClickOffset = 0;
            	}
            		
            }
            	// The smile needs more than 30 px of travel on both axes and is refused while a
            	// previous smile is still running.
            	if (!isSmiling && Math.abs(event.getY() - yClickOffset) > 30 && Math.abs(event.getX() - xClickOffset) > 30) {
            	if (event.getY() > lcd_height * 0.58 && event.getY() < lcd_height*0.7)
                	if (event.getX() > lcd_width * 0.43 && event.getX() < lcd_width * 0.6)
                	{	
                		actAndSeekTo(37500, 37500, 15, -4, 1800, 11); 
                		yClickOffset = 0;
                		xClickOffset = 0;
                		isSmiling = true;
                	}
            		
            }
        } else
        if (event.getAction() == MotionEvent.ACTION_UP) {
        	// The four release regions overlap, for example around 0.52 to 0.66 of the height and
        	// 0.5 to 0.7 of the width. Because a match resets the start point to 0,0, a later
        	// region normally fails its 60 px test, so one tap usually triggers one action.
        	if (Math.abs(event.getY() - yClickOffset) < 60 && Math.abs(event.getX() - xClickOffset) < 60) {
            	if (event.getY() > lcd_height * 0.2 && event.getY() < lcd_height*0.48)
                	if (event.getX() > lcd_width * 0.32 && event.getX() < lcd_width * 0.75)
                	{	
                		actAndSeekTo(45100, 45100, -7, -4, 1800, 3); 
                		yClickOffset = 0;
                		xClickOffset = 0;
                	}
            		
            }
        	
        	if (Math.abs(event.getY() - yClickOffset) < 60 && Math.abs(event.getX() - xClickOffset) < 60) {
            	if (event.getY() > lcd_height * 0.52 && event.getY() < lcd_height*0.66)
                	if (event.getX() > lcd_width * 0.3 && event.getX() < lcd_width * 0.7)
                	{	
                		actAndSeekTo(41450, 41450, -7, -4, 1800, 5); 
                		yClickOffset = 0;
                		xClickOffset = 0;
                	}
            		
            }
        	
        	if (Math.abs(event.getY() - yClickOffset) < 60 && Math.abs(event.getX() - xClickOffset) < 60) {
            	if (event.getY() > lcd_height * 0.65 && event.getY() < lcd_height*0.85)
                	if (event.getX() > lcd_width * 0.15 && event.getX() < lcd_width * 0.42)
                	{	
                		actAndSeekTo(45000, 45000, -7, -4, 2000, 6); 
                		yClickOffset = 0;
                		xClickOffset = 0;
                	}
            		
            }
        	
        	if (Math.abs(event.getY() - yClickOffset) < 60 && Math.abs(event.getX() - xClickOffset) < 60) {
            	if (event.getY() > lcd_height * 0.65 && event.getY() < lcd_height*0.85)
                	if (event.getX() > lcd_width * 0.5 && event.getX() < lcd_width * 0.75)
                	{	
                		actAndSeekTo(40000, 40000, -7, -4, 1000, 4); 
                		yClickOffset = 0;
                		xClickOffset = 0;
                	}
            		
            }
        }
		return super.onTouchEvent(event);
    }
    
/**
 * Stops the recorder if it has not already stopped, closes any open output stream and clears
 * isRecording and bufferTimeCount. The cleared isRecording is what lets the polling loop in
 * initApp start the next recording.
 */
private void stopRecording() {
    	try {
	    	if (audioRecord != null 
	    			&& (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) 
	    			&& (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED))
	    		try
	    		{
	    			audioRecord.stop();
	    		} catch (IllegalStateException e) 
	    		{
	    			
	    		}
	    	if (dos != null) {
				// Close the output stream
	    		dos.flush();
	    		dos.close();
	    		dos = null;
    		}
	    	isRecording = false;
	    	bufferTimeCount = 0;
		} catch (IllegalStateException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        FlurryAgent.enableAppCircle();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The saved purchase flag must be read before the ad setup below, which runs only for
		// users without the upgrade.
		purchased = prefs.getBoolean(PURCHASED, false);
        mHandler = new Handler();
        mIAPPurchaseObserver = new IAPPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
		
        mPurchaseDatabase = new PurchaseDatabase(Main.this);
		ResponseHandler.register(mIAPPurchaseObserver);
		 
        // Both a banner, added to the main layout, and an interstitial are created; this activity
        // listens to both, and onReceiveAd shows the interstitial as soon as it loads.
        if (!purchased)
        {
	        // Create the ad
			bannerAd = new AdView(this, AdSize.BANNER, Config.MEDIATION_BANNERID);
			
			// Set the listener to use the callbacks below.
			bannerAd.setAdListener(this);
			// Initiate a generic request to load it with an ad.
			bannerAd.loadAd(new AdRequest());
			
			adLayout = (LinearLayout) findViewById(R.id.mainLayout);
			adLayout.setVisibility(View.VISIBLE);
			adLayout.addView(bannerAd);
				
			// Initialize the Interstitial Ad
			interstitial = new InterstitialAd(this, Config.MEDIATION_ID);
			
			// Set the AdListener.
			interstitial.setAdListener(this);
							
			// Call the loadAd method to load the ad for the interstitial object.
			interstitial.loadAd(new AdRequest());
        
        }
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the purchase database and unbinds the billing service created in onCreate.
		mPurchaseDatabase.close();
		mBillingService.unbind();
	}
    
    

	@Override
	public void onClick(View v) {
		// The two play buttons trigger fixed actions. The buy button opens the upgrade dialog when
		// the upgrade is not owned; otherwise it plays its own action.
		switch (v.getId()) {
		 case R.id.button02Button:
		        	actAndSeekTo(51000, 51000, 1, 15, 5000, 7);
		        break;
		 case R.id.button01Button:
			 	actAndSeekTo(45000, 45000, -7, -4, 2000, 6);
			 	break;
		 case R.id.buyAppButton:
			 if (!purchased) 
			 {
	                // Create custom dialog object
			 		final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	                dialog.setContentView(R.layout.iapwindow);

	                ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.closeButton);

	                closeButton.setOnClickListener(new View.OnClickListener() {
	                
	                	@Override   
	                	public void onClick(View v) {
	                    		dialog.dismiss();
	                    	}
	                 });
	                ImageButton freeButton = (ImageButton) dialog.findViewById(R.id.freeButton);
	                // The free-offer button is hidden when the billing service reports that
	                // billing is not supported.
	                if (mBillingService != null && !mBillingService.checkBillingSupported()) freeButton.setVisibility(View.GONE);
	          	  freeButton.setOnClickListener(new View.OnClickListener() {
	                
	                @Override
	                    public void  onClick(View v) {
	                		SponsorPayAdvertiser.register(getApplicationContext());
	                		stopWorking();
		                	Intent unlockActivityIntent = SponsorPayPublisher.getIntentForUnlockOfferWallActivity(
		                	getApplicationContext(), null , "UPGRADE_PACK", "Upgrade Pack");
							// Audio and threads are stopped before the offer wall opens, and 0xFF
							// is the request code passed with it.
							startActivityForResult(unlockActivityIntent, 0xFF);
	                    }
	              });
	          	  
	          	ImageButton paidButton = (ImageButton) dialog.findViewById(R.id.paidButton);

	                paidButton.setOnClickListener(new View.OnClickListener() {
	                
	                @Override
	                    public void  onClick(View v) {
	                	dialog.dismiss();
	                	// The dialog closes right away; the result arrives later through
	                	// IAPPurchaseObserver.onPurchaseStateChange.
	                	mBillingService.requestPurchase("upgrade_pack", "inapp", null);
	                    }
	              });

	                dialog.setTitle("HELP");
	                dialog.setCancelable(true);
	                dialog.getWindow().setGravity(Gravity.CENTER);
	                dialog.show();
			 }
			 else
			 {
				 // Plays the buy button's action when the upgrade is already owned.
				 actAndSeekTo(83200, 83200, 6, 15, 1800, 13);
			 }
			 break;
		        }
	}
    
    /**
     * Common reaction step. It applies the meter changes, replaces the pending pause task, then on
     * a new thread starts and seeks the video, schedules the pause after delay ms, and handles
     * sound codes: −5 ends the current recording, positive values stop the echo track and play
     * that clip, and other values play nothing.
     */
    private void actAndSeekTo(int msec_froyo, int msec_default, int love, int hungry, final int delay, final int sound) {
    		// A change applies only if the result stays strictly between 0 and 100. Example: love
    		// 95 with +6 gives 101, so the meter stays at 95; love 50 with −7 becomes 43.
    		if (loveMeter + love < 100 && loveMeter + love > 0) 
    			loveMeter = loveMeter + love;
    		if (loveMeter > 100)
    			loveMeter = 100;
	    	if (hungryMeter + hungry < 100 && hungryMeter + hungry > 0) 
	    		hungryMeter = hungryMeter + hungry;
	    	if (hungryMeter > 100)
    			hungryMeter = 100;
    	  	// Cancelling the previous task keeps an earlier action's short delay from pausing the
    	  	// video during this one.
    	  	if (hideRunnable != null)
	    		  handler.removeCallbacks(hideRunnable);
    	  	
    	  	// Chooses the first position on Android 2.2 and the second elsewhere; all callers pass
    	  	// the same value for both.
    	  	final int msec_final = (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) ? msec_froyo : msec_default;
    	  	
    	  	hideRunnable = new Runnable() {
	          public void run() {
	        	isSmiling = false;
	  	  		try {
	  	  			videoView.pause();
	  	  		} catch (IllegalStateException e) {
	  	  			
	  	  		}
	          }
	      };
	      
	      actionThread = new Thread() {
	    	    public void run() {
	    	    	try {
	    	    		// VideoView calls can throw IllegalStateException while the player is not
	    	    		// ready, so each call is guarded.
	    	    		if (videoView != null && !videoView.isPlaying())
	    	    			videoView.start();
	    	    	} catch (IllegalStateException e){
	    	    		
	    	    	}
	    	    	// Code −5 is the idle action, and clearing isRecording ends any running
	    	    	// recording loop so the polling thread starts a new one.
	    	    	if (sound == -5)
	    	    		isRecording = false;
	    	    	try {
    	  	  			videoView.seekTo(msec_final);
    	  	  		} catch (IllegalStateException e) {
    	  	  			
    	  	  		}
	    	    	// The pause task runs on the handler's thread even though it is posted from
	    	    	// this worker thread.
	    	    	handler.postDelayed(hideRunnable, delay);
	    	    	// The echo track is told to stop before the clip plays, so the two do not play
	    	    	// at once.
	    	    	if (sound > 0) {
	    	    		stopAudio();
	    	    		soundPlayer.play(sound);
	    	    	}
	    	    }
	      };
	      actionThread.start();

  }

   /**
    * After a pause without a stop, loaded is false and the app is rebuilt here; after onStart it
    * is true and this is skipped.
    */
   @Override
   protected void onResume() {
        super.onResume();
        if (!loaded)
        {
        	initApp();
        	loaded = true;
        }
        
    }
    
   /**
    * Starts the analytics session, registers the billing observer and always rebuilds the app
    * state, marking it loaded so onResume does not repeat the work.
    */
   @Override
	protected void onStart() {
		super.onStart();
        FlurryAgent.onStartSession(this, Config.FLURRY_ID);
		ResponseHandler.register(mIAPPurchaseObserver);
    	initApp();
    	loaded = true;
	}
    
    @Override
   	protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
   		stopWorking();
   		ResponseHandler.unregister(mIAPPurchaseObserver);
       }
    
    /**
     * Pauses the video, stops and releases the recorder, track and clip player, and finally sets
     * stop so every worker loop exits on its next check. The released objects are recreated only
     * by initApp.
     */
    private void stopWorking() {
    	loaded = false;
    	if (videoView != null)
    		try {
    			videoView.pause();
    		} catch (IllegalStateException e) {
    			
    		}
    	 
        	if (audioRecord != null && (audioRecord
            			.getState() == AudioRecord.STATE_INITIALIZED)) {
                	stopRecording();
                	audioRecord.release();
        	}
             	
        		
        	if (audioTrack != null && (audioTrack
            			.getState() == AudioTrack.STATE_INITIALIZED)) {
                	stopAudio();
                	audioTrack.release();
        	}
                
        	if (soundPlayer != null)
        		soundPlayer.release();
        	// Set after the releases, so loops still running may briefly see released objects;
        	// their calls are mostly wrapped in catches for IllegalStateException.
        	stop = true;
    }
    
    /**
     * Checks for a SponsorPay unlock when the upgrade is not owned, then starts a new generation.
     * It loads the video, opens the audio devices, starts the idle loop, the recording loop and
     * the meter threads, and makes a few tries to get the video playing.
     */
    private void initApp() {
    	if (!purchased) {
    	     SPUnlockResponseListener listener = new SPUnlockResponseListener() {

    	         @Override
    	         public void onSPUnlockRequestError(AbstractResponse response) {
    	         }
    	         
    	         @Override
    	         public void onSPUnlockItemsStatusResponseReceived(UnlockedItemsResponse response) {
    	        	 Map<String, UnlockedItemsResponse.Item> items = response.getItems();
    	        	 // Any unlocked item counts as the upgrade: it is saved like a purchase and
    	        	 // the ads are hidden.
    	        	 for (UnlockedItemsResponse.Item i : items.values().toArray(
    	        			 new UnlockedItemsResponse.Item[items.size()])) {
    	        		 if (i.isUnlocked()) {
    	        			 	FlurryAgent.logEvent("SponsorpayUnlock");
    	        			 	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    						    SharedPreferences.Editor edit = prefs.edit();
    						    edit.putBoolean(PURCHASED, true);
    						    edit.commit();
    						    purchased = true;
    						    if (buyAppButton != null)
    	    		            	buyAppButton.setBackgroundResource(R.drawable.buyapp_ic_purchased_script);
    	    				    if (adLayout != null)
    	    				    	adLayout.setVisibility(View.GONE);
    	        		 }
    	        	 }
    	         }
    	      };
    	      try {
    	      SponsorPayPublisher.requestUnlockItemsStatus(getApplicationContext(),
    	    		  					null,
    	                                   listener,
    	                                   "upgradepack",
    	                                   "YOUR_SPONSORPAY_TOKEN",
    	                                   null
    	           );
    	      } catch (RuntimeException e) {
    	      }
    
    
        }
    	// Keeps the screen on while the activity runs.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	stop = false;
    	// Starts a new generation; every loop below compares against this value.
    	final int run = ++runs;
    	videoView = (VideoView)findViewById(R.id.videoview);
    	 
        try {
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + Config.VIDEO_NAME));
        } catch (IllegalStateException e) {
        }
        // Once the video is prepared, it starts and runs the idle action, whose −5 code clears
        // isRecording and so lets recording begin.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
               	try {
        	    		if (videoView != null && !videoView.isPlaying()) {
        	    			videoView.start();
        	    			actAndSeekTo(100, 100, 0, 0, 4000, -5);
        	    		}
        	    	} catch (IllegalStateException e){}
            }
        });
        initializeAudio();
    	
        isSmiling = false;
      if (videoView != null)
        try {
        	videoView.pause();
        } catch (IllegalStateException e) {
    		
    	}
        
	  stopAudio();
	  // Set to true on purpose, so the recording loop waits until the first idle action clears it
	  // instead of recording before the video is shown.
	  isRecording = true;
	  	new Thread() {
	  		public void run() {
	  			// Every 30 ms, on the UI thread, the idle action is replayed whenever the video is
	  			// paused, no clip plays and no smile is running; this is how the bird returns to
	  			// its idle pose after each action.
	  			while(!stop && run == runs)
	    	    	{
	    	    		try {
	    	    			sleep(30);
	    	    			standingHandler.post(new Runnable() {
	    	                    public void run() {
	    	                    	try {
	    	                    	if (!videoView.isPlaying() && !soundPlayer.isPlaying && !isSmiling) {
	    	                    		actAndSeekTo(100, 100, 0, 0, 4000, -5);
	    	                    	}
	    	                    	
	    	                    	} catch (IllegalStateException e) {
	    	                    		
	    	                    	}
	    	                 	}
			    	        });
	    	    		} catch (InterruptedException e) {
	    	    			e.printStackTrace();
	    	    		}
	    	    	}
	  			
	  		}
	  	}.start();
	  	new Thread() {
	  		public void run() {
	  			
	  			try {
	    		// Polls every 100 ms; when idle, it waits another 300 ms and then blocks inside
	    		// startRecording until that utterance is recorded and played. InterruptedException
	    		// ends the loop.
	    		while(!stop && run == runs)
	    	    	{
	    			sleep(100);
	    					if (!isRecording && !soundPlayer.isPlaying) {
	    						sleep(300);
	    	    				startRecording(run);
	    					}
	    	        	
	    	    	}
	  			} catch (InterruptedException e) {
	    			e.printStackTrace();
	    			}
	  		}
	  	}.start();
    	loadButtonsAndMeters();
    	soundPlayer = new SoundPlayer(this);
    	// Unlike the loops above, this one ignores stop and runs: it makes six attempts, 100 ms
    	// apart, to start the video at its idle position, then ends.
    	new Thread() {
	  		public void run() {
	  			
	  			int count = 0;
	  			while(true)
	    	    	{
    	    			try {
    	    				sleep(100);
    	    			} catch (InterruptedException e) {
    	    				e.printStackTrace();
    	    			}
    	    			try {
    	    				if (videoView != null && !videoView.isPlaying()) {
    	    					videoView.start();
    	    					videoView.seekTo(100);
    	    				}
    	    			} catch (IllegalStateException e) {
    	    				
    	    			}
    	    			// count goes 0 to 5, and the break comes after the sixth attempt.
    	    			if (count >= 5) break;
    	    			count++;
	    	    	}
	  			
	  		}
	  	}.start();
    }

    
    @Override
    protected void onPause() {
    	stopWorking();
    	super.onPause();
    }

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
		// Only the interstitial is shown when it loads; the banner shows itself in its layout.
		if (ad == interstitial) {
		    // Show the ad
		    interstitial.show();
		}
	}
	
	//Settings MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.rate:
            	FlurryAgent.logEvent("rate");
            	// Opens the store page for this package through the market URI scheme.
            	String url = "market://details?id=" + getPackageName();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
            return true;
        case R.id.help:
        	FlurryAgent.logEvent("help");
        	// The help dialog's layout comes from resources, and it can be cancelled with the back
        	// key.
        	final Dialog dialog = new Dialog(Main.this);
        	dialog.setContentView(R.layout.helpwindow);
            dialog.setTitle("HELP");
            dialog.setCancelable(true);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
