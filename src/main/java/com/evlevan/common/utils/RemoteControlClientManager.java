/*
 * Routes hardware media-button presses to MixSession and publishes the current track's metadata,
 * play state and allowed transport keys through the platform RemoteControlClient.
 * registerMediaControlClient must run before the other calls have any effect. It registers this
 * class as the media button receiver, builds a client whose PendingIntent broadcasts
 * ACTION_MEDIA_BUTTON to that component, and sets the transport flags. While no client is held,
 * updateMetadata, setPlaybackState and updateTransportControlFlag return silently.
 */
package com.evlevan.common.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.util.Log;
import android.view.KeyEvent;

import com.evlevan.common.djmix.MixSession;

@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public class RemoteControlClientManager 
extends BroadcastReceiver{
	
	// Shared instance whose client and receiver fields hold the registration state. Register,
	// update and unregister calls must go through the same object to see that state.
	public static RemoteControlClientManager instance = new RemoteControlClientManager();
	
	private ComponentName eventReceiver = null;
	// Null until registration and again after unregistering; each update method checks it and does
	// nothing while it is null.
	private RemoteControlClient remoteControlClient = null;
	
	public RemoteControlClientManager(){
	}
	
	public void registerMediaControlClient(Context context) {
		// Clears any earlier registration first so the receiver and client are not registered
		// twice. Afterwards the client is normally null, so a fresh one is built below.
		unRegisterMediaControlClient(context);
		try {
			eventReceiver = new ComponentName(context.getPackageName(), RemoteControlClientManager.class.getName());
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.registerMediaButtonEventReceiver(eventReceiver);
			if (remoteControlClient == null) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				intent.setComponent(eventReceiver);
				// The broadcast targets this class's component, so media button presses routed to
				// the client arrive in onReceive.
				remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0));
				audioManager.registerRemoteControlClient(remoteControlClient);
			}
			// Sets the initial allowed keys from MixSession's current state.
			updateTransportControlFlag();
		} catch(Exception e){
			Log.e("registerMediaControlClient", "Exception ", e); 
		}
	}
	public void unRegisterMediaControlClient(Context context) {
		try {
			if(remoteControlClient != null) {
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				audioManager.unregisterMediaButtonEventReceiver(eventReceiver);
				audioManager.unregisterRemoteControlClient(remoteControlClient);
			}
			// Fields are reset even when nothing was registered. A Throwable that is not an
			// Exception also resets them, while an Exception leaves them as they were.
			remoteControlClient = null;
			eventReceiver = null;
		} catch(Exception e){
			Log.i("registerMediaControlClient", "Exception ");
		} catch(Throwable e){
			remoteControlClient = null;
			eventReceiver = null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
			KeyEvent keyEvent = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			// Only key-down events are handled, so a press and its release trigger the action
			// once.
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}
			switch(keyEvent.getKeyCode()){
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			// The headset hook button toggles play and pause like the play/pause key.
			case KeyEvent.KEYCODE_HEADSETHOOK:
				Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_PLAY_PAUSE");
				MixSession.handlePlayPauseRequest();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_PLAY");
				MixSession.handlePlayRequest();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_PAUSE");
				MixSession.handlePauseRequest();
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				// Stop is logged but not forwarded to MixSession.
				Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_STOP");
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_NEXT");
				MixSession.handleNextRequest();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_PREVIOUS");
				MixSession.handlePrevRequest();
				break;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_REWIND");
				MixSession.handleRewind();
				break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_FAST_FORWARD");
				MixSession.handleFastForward();
				break;
			}
		}
		else{
			Log.i("RemoteControlClientManager", "Unknown intent");
		}
    }
	
	public void updateMetadata(final String title, final String artist, final String album, final long duration){
		if (remoteControlClient == null) {
			return;
		}

		// Passing true starts from cleared metadata, so fields from the previous track do not
		// carry over; the edit takes effect when apply commits it.
		RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
		editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
				.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
				.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album)
				.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
		editor.apply();
	}
	@SuppressLint("NewApi")
	public void setPlaybackState(final boolean playing, final long pos, final float speed){
		if (remoteControlClient == null) {
			return;
		}

		final int state;
		if (playing) {
			state = RemoteControlClient.PLAYSTATE_PLAYING;
		} else {
			state = RemoteControlClient.PLAYSTATE_PAUSED;
		}
		// Flags are refreshed on each state change because the offered play or pause key depends
		// on whether MixSession reports anything playing.
		updateTransportControlFlag();
		// The position-and-speed overload is used only when Utils.hasJellyBeanMr2() is true;
		// otherwise pos and speed are dropped and only the state is sent.
		if(Utils.hasJellyBeanMr2()){
			remoteControlClient.setPlaybackState(state, pos, speed);
		}
		else{
			remoteControlClient.setPlaybackState(state);
		}
	}
	
	// Builds the transport key mask from MixSession state. For example, something playing outside
	// MANUAL mode gives rewind, play/pause, fast-forward, pause, previous and next. Nothing
	// playing in MANUAL mode gives just rewind, play/pause, fast-forward and play.
	protected void updateTransportControlFlag() {
		if (remoteControlClient == null) {
			return;
		}

		int flags = RemoteControlClient.FLAG_KEY_MEDIA_REWIND
				| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
				| RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD;
		if (MixSession.isAnythingPlaying()) {
			flags |= RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
		} else {
			flags |= RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
		}

		// Previous and next are offered in every mode except MANUAL.
		if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
			flags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
		}
		remoteControlClient.setTransportControlFlags(flags);
	}
}
