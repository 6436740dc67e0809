/*
 * Runs the mix engine as a service and keeps it in step with the app's preferences. On creation it
 * pushes each stored setting into the MixSession engine, mixer, player and analyser, then
 * reapplies a setting whenever its key changes. It keeps the audio mix mode at 0 unless a headset
 * is plugged in or four or more output channels exist, and restores the saved mode once that
 * holds. QueueModes cycles the media queue through three modes outside manual mode. The binder
 * given to clients is a fixed stub answering setTempo and getPhase.
 */
package com.evlevan.crossdj.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.MixSession.Mode;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.media.MediaQueue.QueueMode;
import com.evlevan.common.service.IMvSync;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.common.utils.DRMUtils;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.db.CrossPlaylistManager;

import java.util.Arrays;

import virtual.dj.mixer.circle.R;

/**
 * Service that Manages the Magic of CrossDJ
 */
public final class MusicService extends MixEngineService implements SharedPreferences.OnSharedPreferenceChangeListener,
	AudioDeviceManager.Listener {

	static {
		// Runs once when the class loads: loads the native library behind the initializer's native
		// methods and sets the playlist manager factory before any instance exists.
		System.loadLibrary("engineInitializer");


		PlaylistManager.setFactory(new CrossPlaylistManager.CrossPlaylistManagerFactory());
	}

	private SharedPreferences sharedPrefs;
	public static class QueueModes {
		/**
		 * Order used by getNextMode; positions in this array are the mode numbers passed through
		 * getCurrentQueueMode and setCurrentQueueMode.
		 */
		private static QueueMode[] queueModes = new QueueMode[]
				{QueueMode.LOOPED, QueueMode.SHUFFELIZE_QUEUE, QueueMode.REPEAT_ONETRACK};

		public static QueueMode getNextMode() {
			// A mode not in the array gives indexOf -1, so the next mode is index 0, LOOPED; from
			// REPEAT_ONETRACK at index 2 it also wraps to 0.
			int idx = getCurrentModeIndex()+1;
			if (idx >= queueModes.length)
				idx = 0;
			return queueModes[idx];
		}

		public static int getCurrentModeIndex() {
			return Arrays.asList(queueModes).indexOf(MediaQueue.getInstance().getMode());
		}

		public static QueueMode getModeForIndex(int index) {
			// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
			return queueModes[index];
		}

		public static void setNextQueueMode() {
			// In manual mix mode the queue mode is left unchanged.
			if (MixSession.getCurrentMode() != Mode.MANUAL) {
				MediaQueue mediaQueue = MediaQueue.getInstance();
				if (mediaQueue != null)
					mediaQueue.setMode(getNextMode());
			}
		}
	}

	private IMvSync syncService;
	private boolean mIsBound;
	/**
	 * Mix mode saved in onCreate before it is forced to 0; restoreAudioMode writes it back once,
	 * then clears this field to 0.
	 */
	private int mPreviousAudioMixMode;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; get a client-side representation of the IDL
			// interface from the raw service object.
			syncService = IMvSync.Stub.asInterface(service);
			try {
				syncService.getPhase();
			} catch (RemoteException e) {
				// The remote service has crashed; nothing to do here.
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			syncService = null;
		}
	};

	private HeadsetIntentReceiver mHeadsetIntentReceiver = null;

	private final IMvSync.Stub mIPCBinder = new IMvSync.Stub() {
		@Override
		public void setTempo(double tempo) throws RemoteException {
			Log.i("Sync", "setTempo " + tempo);
		}

		@Override
		public double getPhase() throws RemoteException {
			// Always answers 15.0, and setTempo only logs; neither touches the engine.
			return 15.0;
		}
	};


	private class MusicDjMixInitializer implements DjMixSession.DjMixInitializer {

		private Context context;

		public MusicDjMixInitializer(Context context) {
			this.context = context;
		}

		@Override
		public void initMixSessionClass() {

			MixSession.setSampleDirs(new String[]{"Samples"});
			MixSession.setRecordDir("CrossDJRecords");

			MixSession.setHandleWaveforms(true);
			MixSession.setHandleMidi(true);
			MixSession.setEnableTimeStretch(true);
			MixSession.setManageAudioRouting(true);

		}

		@Override
		public native String[][] getRemoteMediaConfiguration();

		@Override
		public String getMode() {
			return null;
		}

		@Override
		public native String getUniqueAppId();

		@Override
		public void initMixSessionInstance() {
			// Applies its settings only when a session and its engine both exist: sync mode 4,
			// pitch range 1 on both players, and setAnalysisFlags with 1, 16, true.
			if (MixSession.getDjMixInstance() != null) {
				if (MixSession.getDjMixInstance().engine() != null) {
					MixSession.getDjMixInstance().engine().setSyncMode(4);
					MixSession.getDjMixInstance().player().setPlayerParameter(IMixPlayer.PLAYER_A, IMixPlayer.Parameters.PITCH_RANGE, 1);
					MixSession.getDjMixInstance().player().setPlayerParameter(IMixPlayer.PLAYER_B, IMixPlayer.Parameters.PITCH_RANGE, 1);
					MixSession.getDjMixInstance().analyser().setAnalysisFlags(1, 16, true);
				}
			}
		}

		@Override
		public void exitMixSessionInstance() {

		}

		@Override
		public native void doInitialisation();
	}

	private MusicDjMixInitializer musicDjMixInitializer = new MusicDjMixInitializer(this);

	@Override
	public void numAudioOutputsHasChanged(int currentNumChannels) {
		// A change in output channel count can allow or rule out the saved mix mode, so the same
		// rule as for headset events is reapplied.
		restoreAudioMode();
	}

	private class HeadsetIntentReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
				headsetState = intent.getIntExtra("state",-1);
				restoreAudioMode();
			}
		}
	}

	private void restoreAudioMode(){
		// Example: with no headset and 2 channels it writes 0. Plugging in (state 1) with a saved
		// mode of 2 writes 2 and clears the saved value, so a later unplug writes 0 and plugging
		// in again keeps 0. Each write reaches onSharedPreferenceChanged, which passes the mode to
		// the mixer.
		if (headsetState!=1 && AudioDeviceManager.currentChannelsNum < 4){
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("audio_mix_mode", 0);
			editor.commit();
		} else if (mPreviousAudioMixMode != 0){
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("audio_mix_mode", mPreviousAudioMixMode);
			editor.commit();
			mPreviousAudioMixMode = 0;
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// From Android 8 a notification shows (and startForeground accepts it) only on a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(PLAYBACK_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

		DRMUtils.sShouldUseDRMUtils = false;

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Saves the stored mode and writes 0, so the engine starts in mode 0 until
		// restoreAudioMode sees a headset or at least four channels.
		mPreviousAudioMixMode = sharedPrefs.getInt("audio_mix_mode", 0);

		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("audio_mix_mode", 0);
		editor.commit();

		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		// The calls below push each stored value to the engine once at startup, since the listener
		// only reports later changes.
		onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");
		onSharedPreferenceChanged(sharedPrefs, "master_limiter");
		onSharedPreferenceChanged(sharedPrefs, "eq_preset");
		onSharedPreferenceChanged(sharedPrefs, "sampler_quantize");
		onSharedPreferenceChanged(sharedPrefs, "auto_gain");
		onSharedPreferenceChanged(sharedPrefs, "quantize_on");
		onSharedPreferenceChanged(sharedPrefs, "keylock_on");
		onSharedPreferenceChanged(sharedPrefs, "invert_split");
		onSharedPreferenceChanged(sharedPrefs, "decoder_choice");
		onSharedPreferenceChanged(sharedPrefs, "abl_latency_compensation_seekbar");
		onSharedPreferenceChanged(sharedPrefs, "enableABLink");

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		mHeadsetIntentReceiver = new HeadsetIntentReceiver();
		// Unregistered in onDestroy together with the device listener and the preference listener.
		registerReceiver(mHeadsetIntentReceiver, intentFilter);
		AudioDeviceManager.registerListener(this);

	}


	@Override
	public void onDestroy() {
		// Unbinds only if bindToRLSyncService has marked the connection bound.
		unbindFromRLSyncService();

		unregisterReceiver(mHeadsetIntentReceiver);
		AudioDeviceManager.unRegisterListener(this);
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	protected DjMixSession.DjMixInitializer getDjMixInitializer() {
		return musicDjMixInitializer;
	}

	@Override
	protected void setNextQueueMode() {
		QueueModes.setNextQueueMode();
	}

	@Override
	protected int getCurrentQueueMode() {
		return QueueModes.getCurrentModeIndex();
	}

	@Override
	protected void setCurrentQueueMode(int mode) {
		if (MixSession.getCurrentMode() != Mode.MANUAL) {
			MediaQueue mediaQueue = MediaQueue.getInstance();
			if (mediaQueue != null) {
				mediaQueue.setMode(QueueModes.getModeForIndex(mode));
			}
		}
	}

	private static final String PLAYBACK_CHANNEL = "playback";

	@Override
	protected Notification buildNotification() {
		if(getApplicationContext() == null)
			return null;
		// Tapping opens the class of CrossDJActivity.notificationBackActivityContext when it is
		// set, otherwise CrossDJActivity.
		NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(this, PLAYBACK_CHANNEL)
			.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
			.setContentText(currentTrackTitle)
			.setSmallIcon(R.drawable.ic_stat_onesignal_default)
			.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(),CrossDJActivity.notificationBackActivityContext!=null?CrossDJActivity.notificationBackActivityContext.getClass():CrossDJActivity.class),PendingIntent.FLAG_IMMUTABLE));
		// Defaults and sound are cleared on both the builder and the built notification, so no
		// default sound, vibration or light applies; FLAG_ONGOING_EVENT marks it as ongoing.
		mBuilder.setDefaults(0);
		Notification notification = mBuilder.build();
		notification.defaults = 0;
		notification.sound = null;
		notification.flags |= Notification.FLAG_ONGOING_EVENT; // Mark the notification as ongoing
		return notification;
	}

	@Override
	protected Class<? extends AppWidgetProvider> getWidgetClass() {
		return null;
	}

	@Override
	public Mode[] getMixSessionModesAllowedMode() {
		return new Mode[]{Mode.MANUAL};
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each key maps to its own engine call, and unknown keys are ignored; boolean values
		// become 1 or 0 for player and mixer parameters.
		if (key.equals("master_limiter"))
			MixSession.getDjMixInstance().engine().setMasterLimiter(sharedPreferences.getBoolean(key, false));
		else if (key.equals("eq_preset"))
			MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_PRESET,
					sharedPreferences.getInt(key, 0));
		else if (key.equals("sampler_quantize")) {
			MixSession.getDjMixInstance().engine().setSamplerQuantize(sharedPreferences.getInt(key, 0));
		} else if (key.equals("auto_gain")) {
			MixSession.getDjMixInstance().analyser().setAnalysisFlags(1, 8,
					sharedPreferences.getBoolean(key, false));
		} else if (key.equals("quantize_on")) {
			MixSession.getDjMixInstance().engine().setSnapAndQuantize(sharedPreferences.getBoolean(key, true));
		} else if (key.equals("keylock_on")) {
			// Keylock sets the pitch mode of players 0 and 1 together.
			MixSession.getDjMixInstance().player().setPlayerParameter(
					0, IMixPlayer.Parameters.PITCH_MODE, (sharedPreferences.getBoolean(key, false) ? 1 : 0));
			MixSession.getDjMixInstance().player().setPlayerParameter(
					1, IMixPlayer.Parameters.PITCH_MODE, (sharedPreferences.getBoolean(key, false) ? 1 : 0));
		} else if (key.equals("audio_mix_mode")) {
			int audioMixMode = sharedPreferences.getInt(key, 0);
			MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.MIX_MODE, audioMixMode);
			DjMixAbstractRecorder recorder = MixSession.getDjMixInstance().recorder();
			// Passes true to disableRecord for mode 2 and false for any other mode, only when a
			// recorder exists.
			if (recorder != null)
				recorder.disableRecord(audioMixMode == 2);
		} else if (key.equals("invert_split")) {
			MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.INVERT_SPLIT_MONO,
					sharedPreferences.getBoolean(key, false) ? 1 : 0);
		} else if (key.equals("decoder_choice")) {
			int decoderOption = sharedPreferences.getInt(key, 0);
			// Choice 0 selects engine decoder option 1, and choices 1 and 2 select option 0; only
			// choice 2 also sets the Google decoder flag.
			MixSession.getDjMixInstance().engine().setDecoderOption(decoderOption == 0 ? 1 : 0);
			DjMixDroidDecoder.shouldUseGoogleDecoder = (decoderOption == 2);
		} else if (key.equals("enableABLink")) {
			MixSession.getDjMixInstance().engine().enableABLink(sharedPreferences.getBoolean(key, false));
		} else if (key.equals("abl_latency_compensation_seekbar")) {
			MixSession.getDjMixInstance().engine().setABLinkLatency(sharedPreferences.getInt(key,10));
		}
	}

	/**
	 * Binds to another app's engine service by explicit component name, creating it if needed.
	 */
	private void bindToRLSyncService() {
		// Bind to the service
		bindService(new Intent()
				.setComponent(new ComponentName("com.evlevan.remixlive", "com.evlevan.remixlive.service.RLEngineService")), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;


	}

	private void unbindFromRLSyncService() {
		// Both branches unbind and clear the flag, so it makes no difference whether the remote
		// interface ever arrived.
		if (mIsBound) {
			if (syncService != null) {
				unbindService(mConnection);
				mIsBound = false;
			} else {
				unbindService(mConnection);
				mIsBound = false;
			}
		}
	}

	/**
	 * -1 until a headset broadcast arrives and stores its state extra; restoreAudioMode treats
	 * only 1 as plugged in.
	 */
	private int headsetState = -1;

	@Override
	public IBinder onBind(Intent intent) {
		// Clients get the fixed IMvSync stub, not a LocalBinder.
		return mIPCBinder;
	}

	public class LocalBinder extends Binder {
		/**
		 * Gives callers in the same process the service instance directly.
		 */
		public MusicService getService() {
			return MusicService.this;
		}
	}
}
