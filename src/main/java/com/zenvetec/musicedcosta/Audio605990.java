/*
 * An activity that lists one bundled playlist and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks each track's download state. The playlist
 * comes from Audio605990_PlaylistManager, which is driven by start intents and answers with local
 * broadcasts that PlaylistManagerReceiver reconciles with the playlist the service already holds.
 * The service's state reaches the controls in two ways: AudioServiceReceiver handles broadcasts,
 * and updatePlaybackUi and progressUpdater poll the bound service directly. Binding and receiver
 * registration happen in onStart and are undone in onStop, so audioService and cacheService can be
 * null at any point before their connections report in. Row context menus offer track info
 * lookups, use as ringtone, notification or alarm sound behind a chain of permission checks,
 * sharing, caching and per-track playback. Shuffle and repeat modes persist in a private
 * preferences file.
 */
package com.zenvetec.musicedcosta;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the PlaylistAdapter row click and context menu callbacks, and View clicks for the
 * control buttons; refreshTrackList passes this activity to the adapter as both listeners.
 */
public class Audio605990 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * Lower-cases the activity type, giving "audio_event".
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio605990_activity_title);
	}

	/**
	 * Gets its adapter in refreshTrackList; playTrack and the receivers read the adapter back from
	 * here rather than keeping their own reference.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Can become the very object the service holds, because onServiceConnected adopts the
	 * service's instance when both describe the same playlist; changes to its modes or current
	 * index then reach the service directly.
	 */
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle; saved as StatusText and compared against the no_track
	 * string to decide whether a title needs replacing or clearing.
	 */
	private String statusText;
	/**
	 * Running metadata lookup, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	MetadataTask metadataTask;
	/**
	 * Track whose info is being fetched; saved as GettingTrackInfo so a recreated activity can
	 * restart the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Url that last gave a bad response; isNewBadHtml uses it to skip live lookups, and it is
	 * saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied after
	 * onPrepareDialog fills the views.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfo, read by onPrepareDialog, and kept across recreation through the
	 * instance state bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Stays -1 until onCreate resolves it through AccentColors; the share fallbacks use it to name
	 * the app.
	 */
	int appTitleId = -1;
	boolean showingTrackInfo;
	/**
	 * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
	 * while this is set.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh animation is asked for before the options menu exists, so
	 * onCreateOptionsMenu can start it once refreshItem is found.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether the playlist is loaded and saved through the manager (true) or built
	 * directly from resource arrays (false).
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Sound request and row index carried across the confirm dialog, the runtime permission
	 * request and the system settings screen; -1 in both means no request is pending.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;


	/**
	 * The same listener handles both buttons and tells them apart by the which argument; the
	 * cancel listener covers back-press and outside taps, which fire neither button.
	 */
	private void showConfirmDialog(String message,
	  DialogInterface.OnClickListener listener,
	  DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		  .setMessage(message)
		  .setPositiveButton(android.R.string.ok, listener)
		  .setNegativeButton(android.R.string.cancel, listener)
		  .setOnCancelListener(cancelListener)
		  .create();

		alertDialog.show();
	}

	/**
	 * Private preferences file shared by every activity instance; it holds PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPlaybackPrefs()
	{
		return getSharedPreferences("com.zenvetec.musicedcosta.AudioActivity",MODE_PRIVATE);
	}


	/**
	 * Parses the stored mode name with SEQUENTIAL as the default when nothing is saved; the
	 * fallback to the playlist, then the service, then SEQUENTIAL is used only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode, reading REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Before Android M the WRITE_SETTINGS permission is granted at install time, so only M and
	 * later need the runtime check.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		else
			canWriteSettings = true;
		return canWriteSettings;
	}

	/**
	 * Starts from true, so a missing TelephonyManager or an unrecognised phone type counts as
	 * having telephony; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony()
	{
		boolean retval = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			switch (tm.getPhoneType())
			{
			case TelephonyManager.PHONE_TYPE_NONE:
				retval = false;
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
			case TelephonyManager.PHONE_TYPE_GSM:
			case TelephonyManager.PHONE_TYPE_SIP:
				retval = true;
				break;
			default:
				break;
			}
		}
		return retval;
	}

	/**
	 * Stores the request before the dialog appears so that onActivityResult can resume it after
	 * the user comes back from the system settings screen.
	 */
	private void requestWriteSettingsPermission(int request,final int index)
	{
		pendingRequestCode = request;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		  new DialogInterface.OnClickListener()
		  {
			  @Override
			  public void onClick(DialogInterface dialog,int which)
			  {
			  // Positive opens the write-settings screen for this package with request code 50;
			  // any other button drops the pending request.
			  switch (which)
			  {
			  case DialogInterface.BUTTON_POSITIVE:
				  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				  intent.setData(Uri.parse("package:com.zenvetec.musicedcosta"));
				  startActivityForResult(intent,MY_PERMISSION_WRITE_SETTINGS);

				  break;

			  case DialogInterface.BUTTON_NEGATIVE:
			  default:
				  pendingRequestCode = -1;
				  pendingTrackIndex = -1;
				  break;
			  }
			  }
		  },
		  new DialogInterface.OnCancelListener()
		  {
			  @Override
			  public void onCancel(DialogInterface dialog)
			  {
			  pendingRequestCode = -1;
			  pendingTrackIndex = -1;
			  }
		  });
	}

	/**
	 * Second step of the sound chain, after WRITE_SETTINGS: it needs external storage write
	 * access. When that is already granted it applies the sound at once; otherwise the result
	 * arrives in onRequestPermissionsResult under the same request code.
	 */
	private void setSoundWithPermission(int request,int index)
	{
		pendingRequestCode = request;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(
		  this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		  PackageManager.PERMISSION_GRANTED)
		{
			// When the system wants a rationale, a confirm dialog explains the request first and
			// the permission is requested only after the user presses OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			  android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				  new DialogInterface.OnClickListener()
				  {
					  @Override
					  public void onClick(DialogInterface dialog,int which)
					  {
					  switch (which)
					  {
					  case DialogInterface.BUTTON_POSITIVE:
						  // pendingRequestCode equals request here, so onRequestPermissionsResult
						  // receives 1, 2 or 3 and can map it to a sound type.
						  ActivityCompat.requestPermissions(
							Audio605990.this,
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);

						  break;

					  case DialogInterface.BUTTON_NEGATIVE:
					  default:
						  pendingRequestCode = -1;
						  pendingTrackIndex = -1;
						  break;
					  }
					  }
				  },
				  new DialogInterface.OnCancelListener()
				  {
					  @Override
					  public void onCancel(DialogInterface dialog)
					  {
					  pendingRequestCode = -1;
					  pendingTrackIndex = -1;
					  }
				  });
			}
			else
			{
				ActivityCompat.requestPermissions(
				  this,
				  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				  request);
			}
		}
		else
		{
			// Maps request codes to sound types: 1 to ringtone (1), 2 to notification (2), 3 to
			// alarm (4); any other code does nothing.
			switch (pendingRequestCode)
			{
			case MY_PERMISSION_RINGTONE_WRITE:
				setAsSound(pendingTrackIndex,SOUND_TYPE_RINGTONE);
				break;

			case MY_PERMISSION_NOTIFICATION_SOUND_WRITE:
				setAsSound(pendingTrackIndex,SOUND_TYPE_NOTIFICATION);
				break;

			case MY_PERMISSION_ALARM_SOUND_WRITE:
				setAsSound(pendingTrackIndex,SOUND_TYPE_ALARM);
				break;
			}
			// Cleared after the direct path; the dialog and request paths clear them in their own
			// callbacks.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts and the brackets when all
	 * three are empty. For example, title "Song", artist "A", no album and year "1999" give "Song
	 * (A, 1999)". A remote item also gets a space and its uri appended. An untitled item falls
	 * back to the uri alone, and the result is then wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && !trackTitle.isEmpty())
			{
				final String artist = audioItem.artist,
					album = audioItem.album,
					year = audioItem.year;

				boolean hasArtist = (artist != null && !artist.isEmpty()),
					hasAlbum = (album != null && !album.isEmpty()),
					hasYear = (year != null && !year.isEmpty());

				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
							trackTitle += ", " + album;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}

				nowPlayingText = trackTitle;

				// Append the stream url for radio streams
				if (audioItem.isRemote())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += audioItem.uri;
				}
			}
			else
			{
				// An untitled item with an empty uri keeps the empty string, which is still passed
				// through listening_to below.
				String url = audioItem.uri;
				if (url != null && !url.isEmpty())
					nowPlayingText = audioItem.uri;
			}
		}
		// A null audioItem also reaches this line, so the caller receives listening_to formatted
		// with an empty string.
		nowPlayingText = getString(R.string.listening_to,nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * A value of -1 means no toolbar swatch color, so the active color is read from the toolbar
	 * theme's foreground; if that theme cannot be resolved, activeColor keeps its previous value.
	 * The play, pause, previous and next buttons and the title and time texts get the active
	 * color; the shuffle and repeat indicators get the dimmed inactive color.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, resId));
				activeColor = accentColor;
			}
		}
		else
			activeColor = accentColor;

		// Starts as the active color and is replaced by a dimmed version when the toolbar theme
		// resolves.
		inactiveColor = activeColor;
		final int resId = ThemeUtils.resolveThemeId(Audio605990.this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			final int menuInactiveColor = ThemeUtils.getDimmedColor(
				ThemeUtils.getTheme(Audio605990.this, resId), activeColor);
			inactiveColor = menuInactiveColor;
		}

		// Colorize the play, pause, next, and previous buttons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators use the inactive color
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item and that the item is not a live stream, showing a toast at the first failure.
	 * The work itself is done by SetRingtoneService, which gets the item, the playlist folder and
	 * the sound type as extras.
	 */
	private void setAsSound(int index,int type)
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					if (audioItem.stream.isLive())
					{
						String typeName = getSoundTypeName(type);
						Toast.makeText(Audio605990.this,
						  getString(R.string.unable_to_set_live_stream,typeName),
						  Toast.LENGTH_LONG).show();
					}
					else
					{
						// Ringtones are refused on devices without telephony; notification and
						// alarm sounds go ahead.
						if (hasTelephony() || type != SOUND_TYPE_RINGTONE)
						{
							Intent intent = new Intent(this,SetRingtoneService.class);
							intent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.AUDIO_ITEM",audioItem);
							intent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
							intent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_TYPE",type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,
							  Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(Audio605990.this,
					  R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio605990.this,
				  R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getSoundTypeName(type);

			Toast.makeText(Audio605990.this,
			  getString(R.string.unable_to_set_no_external_storage,typeName),
			  Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looked up lazily and cached by the setters below; onStop clears seekBar and trackTitleView
	 * so the next start finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The pause button replaces play only when playback is running and the service is on this
	 * playlist, so playback of another activity's playlist leaves the play button showing.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Records the text in statusText before touching the view, so the value is kept even when the
	 * title view is missing.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * bindRequested is set as soon as bindService is called, before any connection; onStop unbinds
	 * when either flag is set, which also releases a bind that has not connected yet.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;
	/**
	 * Asks for track 0 to start once the service connects; onCreate clears it and nothing in this
	 * activity sets it again.
	 */
	private boolean startFromFirst;

	/**
	 * These flags decide which rows onCreateItemContextMenu adds and whether onContextItemSelected
	 * acts; share is off, so no share row is added.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;

	/**
	 * Moves the local playlist's cursor, hands the playlist to the service with start position 0
	 * and auto-start off, then starts the service with the play action and TRACK_INDEX_EXTRA.
	 * Nothing is sent when the adapter has no item at that index or the service is not bound yet.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(trackIndex);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(),null,
			  Audio605990.this,
			  audioService.getClass());
			intent.putExtra(TRACK_INDEX_EXTRA,trackIndex);
			startService(intent);

			// Clearing the cached title view makes the next updatePlaybackUi pass take the title
			// from the service's now-playing text.
			trackTitleView = null;

			// When not yet connected, binds with the same play intent; onServiceConnected then
			// refreshes the controls.
			if (!playerBound)
			{
				bindRequested = true;
				bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	private View trackInfoView;
	/**
	 * Created on the activity's thread, so runnables posted from metadata callbacks run on the UI
	 * thread.
	 */
	private final Handler mainHandler = new Handler();
	private AudioService audioService;

	/**
	 * Removing the action view puts the normal refresh icon back; the pending flag is cleared so a
	 * later menu rebuild does not restart the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		progressStartPending = false;
	}

	/**
	 * If the menu has not been created yet, the spinner is deferred through progressStartPending
	 * instead of being lost.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressStartPending = false;
		}
		else
			progressStartPending = true;
	}

	/**
	 * Uses the service to determine the current state.
	 */
	private void updatePlaybackUi()
	{
		// Looked up again on every call because onStop clears the field; without a seek bar the
		// controls are not inflated and nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// Covers both "not bound" and "bound but playing another playlist": the controls show no
		// track and the rows are redrawn to drop any highlight.
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			final RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else
		{
			seekBar.setEnabled(true);

			// Duration and position are read only from a prepared player; the seek bar's max is
			// the duration in milliseconds, so progress values map straight to seek positions.
			if (audioService.isPrepared())
			{
				final int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// A null title view (cleared by playTrack or onStop) or a missing or placeholder
				// title forces the service's now-playing text; otherwise a title already on screen
				// is kept.
				if (trackTitleView == null || statusText == null ||
				  statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				String time;

				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					time = formatTime(position);
				}
				else
				{
					seekBar.setProgress(0);
					time = "0:00";
				}

				setCurrentTimeText(time);

				position = audioService.getDuration();
				if (position != -1)
					time = formatTime(position);
				else
					time = "0:00";

				setTotalTimeText(time);

				// Starts the once-per-second polling loop; progressUpdater posts itself again
				// while the service keeps playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater,1000);
			}
			else
				seekBar.setProgress(0);

			// Only changes made by the user seek, and only on this playlist; a drag while another
			// playlist plays moves the thumb and time text but not playback.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(formatTime(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Connects in response to both the onStart bind and the bind issued from playTrack. Once
	 * connected it refreshes the controls, restarts the pause blink, reconciles the local and
	 * service playlists, and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			playerBound = true;
			updatePlaybackUi();

			// Resumes the blinking time for a pause that began before the connection, since no
			// STATE_CHANGED broadcast arrives for it.
			if (audioService != null && isPlayingThisPlaylist() &&
			  audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Reconciliation needs both playlists; with no local playlist yet,
			// PlaylistManagerReceiver does this work when the load finishes.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's instance keeps a single object for current index,
					// order and playback state, and the adapter is switched to it so the rows
					// match what is playing.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// A service with no playlist, or an empty one, gets this activity's playlist
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// An explicit AutoPlayTrack extra takes precedence over startFromFirst; both are
				// consumed here so a reconnect does not play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
				}
				else if (startFromFirst)
				{
					playTrack(0);
					startFromFirst = false;
				}
			}

			// Icons are refreshed from the stored modes, which persist across service restarts.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its old reference until
			// onDestroy.
			playerBound = false;
		}
	};

	/**
	 * Returns true if the service is using this activity's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null &&
		  playlist.isSamePlaylist(audioService.getPlaylist()));
	}


	/**
	 * Background pass over the playlist that reconciles the cache service's records with files on
	 * disk and with the service's playback state. It returns true when any record changed, and
	 * onPostExecute then redraws the rows. The caller sets activity before execute; onStop cancels
	 * the task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio605990 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean retval = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// keepDownloads decides whether downloaded files count as kept; autoDownload
				// decides whether queued items are started here.
				final boolean keepCached = CachePolicy.keepDownloads(),
				autoDownload = CachePolicy.autoDownload();

				// Get the current play states
				boolean isSamePlaylist = false;
				// empty() rather than null, so isSameAs below always gets an item to compare
				// against.
				AudioItem playingAudioItem = AudioItem.empty();
				if (activity.audioService != null)
				{
					isSamePlaylist =
					  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isSamePlaylist)
						playingAudioItem = activity.audioService.getCurrentItem();
				}

				final int trackCount = activity.playlist.size();
				// Cancellation is checked before each track, so onStop ends a long pass between
				// items.
				for (int index = 0; index < trackCount; ++index)
				{
					if (isCancelled())
						break;

					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem == null)
						continue;
					final String uri = audioItem.uri;

					// With no service bound this is false, and the highlight step below is
					// skipped.
					final boolean isCurrentItem = activity.audioService != null &&
					  audioItem.isSameAs(playingAudioItem);

					if (activity.cacheService.isCached(uri))
					{
						CacheItem cacheItem = activity.cacheService.getItem(uri);

						// A record flagged as saved loses its flag when keeping downloads is off,
						// it has no file name, or the file no longer exists.
						if (cacheItem.saved)
						{
							// Clear the download flag if the file isn't cached or caching is off
							boolean isCached = false;
							if (keepCached &&
							  activity.cacheService != null &&
							  cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								final File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
								isCached = file.exists();
							}
							if (!isCached)
							{
								activity.cacheService.setDownloadFlag(uri,false);
								retval = true;
							}
						}
						else
						{
							// A downloaded but unflagged record is flagged when its file exists
							// and downloads are kept; otherwise it is reset to NONE so the row no
							// longer shows it as downloaded.
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Set the download flag if caching is on or clear the state
								boolean isCached = false;
								if (keepCached &&
								  activity.cacheService != null &&
								  cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									final File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
									isCached = file.exists();
								}
								if (isCached)
									activity.cacheService.setDownloadFlag(uri,true);
								else
									activity.cacheService.setStatus(uri,CacheItem.CacheState.NONE);

								retval = true;
							}
						}

						// Queued records start downloading only if the item can be downloaded and
						// is not live. PLAYING or STREAMING records that are not the current item
						// of the service's playlist are set to STOPPED, so a stale highlight left
						// by an earlier session is removed.
						if (activity.audioService != null)
						{
							CacheItem.CacheState cacheState = cacheItem.state;

							// Start a queued download if enabled
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
								if ( audioItem.isDownloadable() &&
								  ! audioItem.stream.isLive())
									activity.cacheService.downloadSimple(audioItem.uri);
							}

							// Update a playing or streaming track
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
							  cacheState == CacheItem.CacheState.STREAMING) &&
							  (!isSamePlaylist || !isCurrentItem))
							{
								// For example, if track 2 was left marked PLAYING and the service
								// now plays track 5 of this playlist, track 2 becomes STOPPED.
								activity.cacheService.setStatus(uri,CacheItem.CacheState.STOPPED);
								retval = true;
							}
						}
					}

					// Highlight a playing or paused track
					if (isSamePlaylist && isCurrentItem)
					{
						// The current track is marked STREAMING or PLAYING while the service plays
						// and PAUSED while it is paused; in any other state the loop moves on
						// without changing it or setting the result.
						final AudioService service = activity.audioService;
						if (service.isPlaying())
						{
							if (service.isStreaming())
								activity.cacheService.setStatus(uri,
								  CacheItem.CacheState.STREAMING);
							else
								activity.cacheService.setStatus(uri,
								  CacheItem.CacheState.PLAYING);
						}
						else if (service.isPaused())
							activity.cacheService.setStatus(uri,
							  CacheItem.CacheState.PAUSED);
						else
							continue;

						retval = true;
					}

				}
			}

			return retval;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground returns a Boolean in every path, so the cast holds; a cancelled task
			// does not touch the list.
			Boolean update = (Boolean) result;
			if (!isCancelled() && update && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * configChanging is set when a configuration-change instance is retained and cleared in
	 * onPause.
	 */
	private boolean cacheBound, configChanging;
	private AudioCacheService cacheService;
	private CacheInfo cacheInfo;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcaster;

	/**
	 * Registered with the local broadcaster in onStart and unregistered in onStop, so it receives
	 * the service's broadcasts only while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so they cannot overwrite these
			// controls.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.zenvetec.musicedcosta.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.zenvetec.musicedcosta.extra.STATE");
				intent.getIntExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);

				// The state extra holds a PlaybackState name and is parsed with valueOf.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) Audio605990.this.findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopBlinking();

						// The title is blanked after a stop unless it is already the placeholder,
						// which is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;

				case Preparing:
					// While preparing, the pause button shows and the position resets, so the
					// controls react before the player reports its duration.
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;

				// The play button returns and the current time starts blinking until Playing,
				// Preparing or Stopped calls stopBlinking.
				case Paused:
					updatePlayPauseVisibility(false);

					if (blinkTimer != null)
						blinkTimer.start();
					break;

				default:
					break;
				}

				// Every state change redraws the rows so the highlight and status of each track
				// follow the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.zenvetec.musicedcosta.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra is in milliseconds, the same unit as the seek bar's max,
					// and defaults to 0.
					int position = intent.getIntExtra("com.zenvetec.musicedcosta.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
			}

			else if ("com.zenvetec.musicedcosta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the placeholder; a non-empty text that arrives while the
				// service is stopped blanks the title, unless the title already is the
				// placeholder.
				String text = intent.getStringExtra("com.zenvetec.musicedcosta.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					// If stopped then clear title
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					  statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}

			else if ("com.zenvetec.musicedcosta.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.zenvetec.musicedcosta.broadcast.ERROR".equals(action))
			{
				// A track error replaces the title, so the message stays until the next text or
				// state change.
				String trackError = intent.getStringExtra("com.zenvetec.musicedcosta.extra.ERROR_MESSAGE");
				if (trackError != null)
					setTrackTitle(trackError);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			else if ("com.zenvetec.musicedcosta.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the answers to loadPlaylist, expandPlaylist and savePlaylist. A missing saved
	 * playlist triggers expansion, and both a loaded and an expanded playlist replace the local
	 * one and are handed to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Auto-start is allowed only when the service has no playlist or holds the same
				// playlist; it stays false when the service is not bound.
				boolean autoStart = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						autoStart = true;
				}

				// Preserve the repeat and shuffle modes that are in memory
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the playlist through its static current-playlist slot rather
				// than in the intent.
				Playlist loadedPlaylist = Audio605990_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must follow the assignment to playlist, because syncWithServicePlaylist
					// compares the service's playlist with the field as well as with its argument.
					syncWithServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the stored modes, is written back through
					// the manager.
					savePlaylist();

					if (autoStart)
					{
						// autoStart can only be true with a bound service, so audioService is not
						// null here.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
					  audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}

			// Start the expander service
			else if ("com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}

			else if ("com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as PLAYLIST_LOADED except that nothing is saved here, since expandPlaylist
				// asks the manager to save after expanding, and the controls are not refreshed.
				boolean autoStart = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						autoStart = true;
				}

				// Preserve the repeat and shuffle modes that are in memory
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio605990_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (autoStart)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the spinner even when the manager provided no playlist.
				stopRefreshAnimation();
			}

			else if ("com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}

			else if ("com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus name; only an expansion error needs the
				// spinner stopped.
				String status = intent.getStringExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the loaded playlist to the service, keeping the service's current track
	 * and playback state when it is playing an equivalent playlist.
	 */
	private void syncWithServicePlaylist(Playlist loadedPlaylist)
	{
		// The caller has already set the playlist field to this same loaded playlist, so the
		// isIdenticalTo test below compares the service playlist with it. When the service holds an
		// unrelated playlist, the method returns early and the service keeps its own playlist
		// untouched.
		if (audioService != null && loadedPlaylist != null)
		{
			// A service without a playlist skips the reconciliation and simply receives the loaded
			// one below.
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;

					// If the service playlist's current index still points at the item the service
					// is playing, that index is reused for the loaded playlist.
					int loadedIndex = servicePlaylist.getCurrentIndex();
					boolean isSameTrack = false;
					if (loadedIndex != -1)
					{
						AudioItem servicePlaylistAudioItem =
						  servicePlaylist.getItem(loadedIndex);
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (AudioItem.areSame(
						  servicePlaylistAudioItem,
						  audioServiceItem))
							isSameTrack = true;
					}
					// Otherwise the playing item is looked up in the loaded playlist, first as an
					// item and then by its uri; for example, if the playing item now sits at
					// position 4 of the reloaded list, the loaded playlist's cursor moves to 4.
					if (!isSameTrack)
					{
						AudioItem audioItem = audioService.getCurrentItem();
						loadedIndex = -1;
						if (audioItem != null)
						{
							loadedIndex = loadedPlaylist.indexOf(audioItem);
							if (loadedIndex == -1)
								loadedIndex = loadedPlaylist.indexOf(audioItem.uri);
						}
					}
					// An index of -1 or one outside the loaded playlist leaves its cursor where it
					// was.
					if (loadedPlaylist.isValidIndex(loadedIndex))
						loadedPlaylist.setCurrentIndex(loadedIndex);
				}

				// Copying the service's state lets the rows and saveListState report playing or
				// paused correctly for the new instance.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Playback continues on the new instance with start position 0; this is reached
			// whenever a service is bound and a playlist was loaded, except after the early
			// return.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}


	/**
	 * Keeps the current playlist saved by the Audio605990_PlaylistManager.
	 */
	private void savePlaylist()
	{
		// The intent carries only the file name; the playlist itself goes through the manager's
		// current-playlist slot, which is filled before the service is started.
		Intent intent = new Intent("com.zenvetec.musicedcosta.Audio605990.PlaylistManager.action.SAVE",null,
		  Audio605990.this, Audio605990_PlaylistManager.class);
		intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
		Audio605990_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		// The placeholder from PlaylistExpander holds the path, modes and owner class, and the
		// intent names the resource arrays to fill it from. The manager saves the result and
		// answers with PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
		Intent intent = new Intent("com.zenvetec.musicedcosta.Audio605990.PlaylistManager.action.EXPAND",null,
		  getApplicationContext(), Audio605990_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio605990/playlist_1045849_905754_605990";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio605990_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILES_RES_ID",
		  R.array.Audio605990_track_files);
		intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.TITLES_RES_ID",
		  R.array.Audio605990_track_titles);
		intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		  R.array.Audio605990_track_descriptions);
		intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		  R.array.Audio605990_track_types);
		intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
		intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Returns true if the uriString is not the last url that gave a bad response.
	 */
	private boolean isNewBadHtml(String uriString)
	{
		return (uriString != null && !uriString.equals(lastBadHtml));
	}

	/**
	 * Called when a live metadata lookup finishes. The dialog work is posted to mainHandler, which
	 * runs on the UI thread, and the lookup fields are cleared first so the progress dialog is not
	 * prepared again for the same item.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		metadataTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String shoutcastString = "";
					// An empty result shows only the item's title; otherwise the song title is
					// added after a blank line. For example, item "Radio" with song "Tune" shows
					// "Radio", an empty line, then "Tune".
					if (result == null || result == LoadResult.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						final String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title +
								lineSeparator + lineSeparator + result.getSongTitle();
						}
						else
							trackInfoTitle = item.title;

						// A non-zero status reads as online; the listener counts and bitrate
						// follow on separate lines.
						final String statusString = getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastString = statusString + lineSeparator +
							getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners,
								result.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners,
								result.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, result.bitrate);
					}

					// Artist, album and year are cleared so onPrepareDialog hides those sections
					// for live items.
					trackInfoShoutcast = shoutcastString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(SHOWING_TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Holds the visibility the next blink tick applies; it starts false, so the first tick hides
	 * the time.
	 */
	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time between visible and invisible; the rate comes from
			// BlinkTimer.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	static String formatTime(int mSecs)
	{
		return TimeFormat.format(mSecs);
	}

	/**
	 * Polls the service's position into the seek bar and time text, then reposts itself one second
	 * later while the service is still playing, so the loop stops by itself after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int mSecs = audioService.getCurrentPosition();
				if (mSecs == -1)
				{
					seekBar.setProgress(mSecs);
					setCurrentTimeText("0:00");
				}
				else
				{
					seekBar.setProgress(mSecs);
					setCurrentTimeText(formatTime(mSecs));
				}
				// Keep updating if playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater,1000);
			}
		}
	};

	/**
	 * Stops blinking the current time.
	 */
	void stopBlinking()
	{
		// Only acts once the time view has been found, and always leaves the time visible so a
		// stop in mid-blink does not hide it.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Scroll the track info to the top once shown; onPrepareDialog fills the views.
	void populateTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	// The lookup has finished: clear it as showTrackInfo does.
	void prepareTrackInfoDialog()
	{
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Shuffle on keeps the current drawable and tints it with the active color; any other mode
	 * resets the shuffle drawable and uses the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode state)
	{
		ImageButton button =
			(ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			int color;
			switch (state)
			{
			case SHUFFLE:
				color = activeColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				button.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	/**
	 * Applies the mode to both the local and the service playlist and reshuffles each when turning
	 * shuffle on. When they are the same object, the shuffle done on the local playlist already
	 * gives the service the same order, so it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String toast)
	{
		Playlist localPlaylist = playlist,
			servicePlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (localPlaylist != null)
		{
			localPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				localPlaylist.shuffle();
		}

		if (servicePlaylist != null)
		{
			// For a separate service playlist, reshuffling happens only when its order differs
			// from the freshly shuffled local one, or when there is no local playlist.
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (localPlaylist == null ? true :
				  !servicePlaylist.hasSameOrder(localPlaylist))
					servicePlaylist.shuffle();
		}

		updateShuffleIcon(shuffleMode);

		// commit writes synchronously, so getShuffleMode called right after this reads the new
		// mode.
		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
					"PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	// Colors of the music controls; the inactive color is used by the shuffle and repeat indicators
	private int activeColor = 0xdfffffff,
		inactiveColor = 0xdfffffff;

	/**
	 * File used by the manager for both saving and loading this playlist.
	 */
	static final String PLAYLIST_FILENAME = "Audio605990_playlist.json";
	/**
	 * Extra naming the row index to play; playTrack, the play button and the download-and-play
	 * intent all set it.
	 */
	static final String TRACK_INDEX_EXTRA = "com.zenvetec.musicedcosta.extra.TRACK_INDEX";
	/**
	 * Runtime permission request codes for the three sound types; setSoundWithPermission and
	 * onRequestPermissionsResult map them to SOUND_TYPE values.
	 */
	static final int MY_PERMISSION_RINGTONE_WRITE = 1;
	static final int MY_PERMISSION_NOTIFICATION_SOUND_WRITE = 2;
	static final int MY_PERMISSION_ALARM_SOUND_WRITE = 3;
	/**
	 * Request code of the write-settings screen, recognised in onActivityResult.
	 */
	static final int MY_PERMISSION_WRITE_SETTINGS = 50;

	// Sound types passed to the SetRingtoneService
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	// Context menu groups of the track list
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART_TRACK = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds the dialogs and onPrepareDialog fills them
	 * or starts the lookup.
	 */
	static final int SHOWING_TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Rotation at creation time, or -1 if no display was found.
	 */
	int displayRotation = -1;
	private Toast toast = null;
	/**
	 * Row index from the AutoPlayTrack extra; -1 means none. It is consumed by onServiceConnected
	 * or refreshTrackList, whichever reaches it first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Off and unknown modes show the plain repeat icon dimmed; one-track shows the repeat-one icon
	 * and all-tracks the plain icon, both in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode state)
	{
		ImageView imageView =
			(ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			int color;
			switch (state)
			{
			case OFF:
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The primary-color filter is set first and then replaced by the active-color
				// filter below, so the active color is what shows.
				color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(color);
				color = activeColor;
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat is set on the service through its own setter and on the local
	 * playlist field; the mode is then persisted with commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
					"REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * One Toast object is reused so that quick repeated taps replace the message instead of
	 * queueing several.
	 */
	private void showToast(String toastString)
	{
		if (toastString != null && toastString.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * The manager loads the file subject to maxAgeMillis and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.zenvetec.musicedcosta.Audio605990.PlaylistManager.action.LOAD",null,
		  Audio605990.this, Audio605990_PlaylistManager.class);
		intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zenvetec.musicedcosta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	//////////////////////////////////////////////////
	// Service Connections
	//////////////////////////////////////////////////

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The cache service's current file is set as soon as it connects. On disconnect the bound
		// flag and cacheInfo are cleared.
		@Override
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			// Points the service at its files and then starts a CacheSyncTask, so the rows reflect
			// the cache as soon as it connects.
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.setCurrent("audio_cache.dat");
			cacheService.prefetch("Audio605990_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio605990.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheInfo = null;
		}
	};

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;

		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Dispatches the control bar by view id; all playback commands go to the service as start
	 * intents with its action strings rather than as direct calls.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Hands over the local playlist first so play starts this list at its current
				// index, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),null,
				  this,
				  audioService.getClass());
				intent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// With the service on this playlist the service moves; otherwise only the local cursor
			// moves and the rows are redrawn, so the next play starts from the new position.
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(),null,this,audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle and shows the matching toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id carries the track index and the group id selects the action, as set up in
	 * onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		AudioItem audioItem;
		int index = item.getItemId();
		// A row without a position leaves the item to the superclass.
		if (index == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
		// The item is only parked in pendingItem; showing the progress dialog triggers
		// onPrepareDialog, which starts the lookup.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.stream.isLive();
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;

		case MENU_GROUP_RINGTONE:
			if (ringtoneEnabled)
			{
				// Sound items first need WRITE_SETTINGS: if it is held, the storage permission
				// step follows; otherwise the user is sent to the settings screen and
				// onActivityResult resumes from there.
				if (canWriteSettings())
					setSoundWithPermission(Audio605990.MY_PERMISSION_RINGTONE_WRITE, index);
				else
					// Show a dialog to try to get the WRITE_SETTINGS permission
					requestWriteSettingsPermission(Audio605990.MY_PERMISSION_RINGTONE_WRITE, index);
			}
			break;

		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(
					  Audio605990.MY_PERMISSION_NOTIFICATION_SOUND_WRITE,index);
				else
					// Show a dialog to try to get the WRITE_SETTINGS permission
					requestWriteSettingsPermission(
					  Audio605990.MY_PERMISSION_NOTIFICATION_SOUND_WRITE,index);
			}
			break;

		case MENU_GROUP_ALARM_SOUND:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(
					  Audio605990.MY_PERMISSION_ALARM_SOUND_WRITE,index);
				else
					// Show a dialog to try to get the WRITE_SETTINGS permission
					requestWriteSettingsPermission(
					  Audio605990.MY_PERMISSION_ALARM_SOUND_WRITE,index);
			}
			break;

		case MENU_GROUP_SHARE:
			if (shareEnabled)
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// The text is built like the share action in onOptionsItemSelected, with
						// the app name as the fallback.
						String nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.listening_to,
							  AccentColors.getName(this, appTitleId));
						final Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						startActivity(sendIntent);
					}
					else
						Toast.makeText(Audio605990.this,
						  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Audio605990.this,
					  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case MENU_GROUP_DOWNLOAD_AND_PLAY:
		{
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.stream.isLive())
				{
					// Builds a PendingIntent that plays this row through AudioService, carrying
					// the index, the playlist id, the manager prefix, the title and a nested
					// PendingIntent that reloads the playlist. The cache service fires it after
					// the download; when the cache service is not bound, the same request goes to
					// AudioCacheService as a DOWNLOAD start intent with autoplay on.
					final int code = IdGenerator.next();

					Playlist servicePlaylist = playlist;
					final String trackTitle = audioItem.title;

					// Create the play intent for the service
					Intent playServiceIntent =
					  new Intent("com.zenvetec.musicedcosta.audio.action.PLAY",null,
						this,
						AudioService.class);
					playServiceIntent.putExtra(TRACK_INDEX_EXTRA,index);
					playServiceIntent.putExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE",0);

					if (servicePlaylist != null)
						playServiceIntent.putExtra(
						  "com.zenvetec.musicedcosta.extra.PLAYLIST_ID",servicePlaylist.id);

					// Add the prefix for the playlist provider
					playServiceIntent.putExtra(
						"com.zenvetec.musicedcosta.extra.PLAYLIST_MANAGER_PREFIX",
						Audio605990_PlaylistManager.getActionPrefix());

					if (trackTitle != null && !trackTitle.isEmpty())
						playServiceIntent.putExtra("com.zenvetec.musicedcosta.extra.TITLE",trackTitle);

					// Add a playlist load intent in a pending intent
					Intent playlistLoadintent = Audio605990_PlaylistManager.createLoadIntent(
						this, PLAYLIST_FILENAME);
					// The nested load intent gives the service a way to reload this playlist from
					// PLAYLIST_FILENAME when it starts from the download.
					playServiceIntent.putExtra(
						"com.zenvetec.musicedcosta.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), playlistLoadintent, 0));

					PendingIntent pendingIntent =
					  PendingIntent.getService(this,code,playServiceIntent, 0);
					if (pendingIntent != null)
					{
						// A bound cache service is called directly; otherwise the request travels
						// as an intent, which also starts the service.
						if (this.cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							final Context context = getApplicationContext();
							Intent intent = new Intent(
							  "com.zenvetec.musicedcosta.AudioCache.action.DOWNLOAD", null,
							  context,
							  AudioCacheService.class);
							intent.putExtra(
							  "com.zenvetec.musicedcosta.extra.FROM_URI", audioItem.uri);
							intent.putExtra(
							  "com.zenvetec.musicedcosta.extra.AUTOPLAY", true);
							intent.putExtra(
							  "com.zenvetec.musicedcosta.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this,
						  R.string.error_unable_to_start_audio_service,
						  Toast.LENGTH_LONG).show();
				}
			}
		}
		break;

		case MENU_GROUP_DOWNLOAD:
		{
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.stream.isLive())
				{
					// Plain download without autoplay, by direct call or by start intent, as with
					// download-and-play.
					if (cacheService != null)
						cacheService.downloadSimple(audioItem.uri);
					else
					{
						Context context = getApplicationContext();
						Intent intent = new Intent(
							"com.zenvetec.musicedcosta.AudioCache.action.DOWNLOAD", null,
							context,
							AudioCacheService.class);
						intent.putExtra(
							"com.zenvetec.musicedcosta.extra.FROM_URI", audioItem.uri);
						intent.putExtra(
							"com.zenvetec.musicedcosta.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		}
		break;

		case MENU_GROUP_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if (playlist != null && cacheService != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;

		// Play and resume both go through playTrack, which restarts the service on that index.
		case MENU_GROUP_PLAY:
		case MENU_GROUP_RESUME:
			playTrack(index);
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;

		case MENU_GROUP_PAUSE:
			// Pause and stop act only when the service plays this playlist and the index is
			// its current track.
			if (audioService != null && playlist != null &&
			  playlist.isSamePlaylist(audioService.getPlaylist()) &&
			  playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPauseAction(),null,
				  Audio605990.this,
				  audioService.getClass());
				startService(intent);
			}
			break;

		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null &&
			  playlist.isSamePlaylist(audioService.getPlaylist()) &&
			  playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getStopAction(),null,
				  Audio605990.this,
				  audioService.getClass());
				startService(intent);
			}
			break;

		// The current track of this playlist is seeked to 0; any other row only has its stored
		// progress reset, which requires the cache service. The rows are redrawn whenever
		// something changed.
		case MENU_GROUP_RESTART_TRACK:
			if (audioService != null && playlist != null)
			{
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index);

				if (isCurrentTrack)
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getItemUri(index), 0);
				}

				// Reset the cached progress
				else
				{
					if (cacheService != null)
						cacheService.setProgress(playlist.getItemUri(index), 0);
				}

				if (isCurrentTrack || cacheService != null)
				{
					final RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deletes the cached file directly or through a DELETE start intent when the cache service
		// is not bound.
		case MENU_GROUP_DELETE_CACHE:
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (cacheService != null)
						cacheService.deleteCachedFile(audioItem.uri);
					else
					{
						final Context context = getApplicationContext();
						Intent intent = new Intent(
						  "com.zenvetec.musicedcosta.AudioCache.action.DELETE", null,
						  context,
						  AudioCacheService.class);
						intent.putExtra(
						  "com.zenvetec.musicedcosta.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Each item carries the row index as its item id and the action as its group id, which is how
	 * onContextItemSelected finds both. The ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);

			// Cache and playback entries for a cacheable, non-live row, by its cache state and by
			// whether it is the track the service is playing or paused on.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive())
			{
				// With no bound cache service or no record, an empty CacheItem stands in, so the
				// cache entries reflect an uncached track.
				CacheItem cacheItem = cacheService != null && cacheService.isCached(audioItem.uri) ?
				  cacheService.getItem(audioItem.uri) : CacheItem.empty();
				boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
				PlaylistAdapter.addCacheMenuItems(menu, index, cacheItem, isCurrent && audioService.isPlaying(), isCurrent && audioService.isPaused());
			}
		}
	}

	/**
	 * Runs after the write-settings screen closes; if the permission is now held and a request is
	 * pending, the sound chain continues with the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if (requestCode == MY_PERMISSION_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode,pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	/**
	 * Shared handler for the three sound request codes; other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[],
	  int[] grantResults)
	{
		switch (requestCode)
		{
		case MY_PERMISSION_RINGTONE_WRITE:
		case MY_PERMISSION_NOTIFICATION_SOUND_WRITE:
		case MY_PERMISSION_ALARM_SOUND_WRITE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				int soundType;
				switch (requestCode)
				{
				case MY_PERMISSION_RINGTONE_WRITE:
					soundType = SOUND_TYPE_RINGTONE;
					break;
				case MY_PERMISSION_NOTIFICATION_SOUND_WRITE:
					soundType = SOUND_TYPE_NOTIFICATION;
					break;
				case MY_PERMISSION_ALARM_SOUND_WRITE:
					soundType = SOUND_TYPE_ALARM;
					break;
				default:
					throw new IllegalArgumentException("requestCode");
				}

				// Uses the row index saved before the request, since the permission result carries
				// only the code.
				setAsSound(pendingTrackIndex,soundType);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
			break;
		}

		// Cleared in every case, whether granted, denied or unrelated.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * An unknown type throws IllegalArgumentException; callers pass only the three SOUND_TYPE
	 * constants.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName;
		switch (type)
		{
		case SOUND_TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case SOUND_TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case SOUND_TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Wires up the controls and the list, restores the track info and flags from the saved state,
	 * then gets a playlist. If the manager is idle, an expandable playlist is loaded
	 * asynchronously and any other is built synchronously from resource arrays. If the manager is
	 * busy, its answer arrives through PlaylistManagerReceiver once onStart registers it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio605990_activity_title);

		// The stub gets the music controls layout; if inflation returns nothing, the stub is
		// hidden.
		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// Fixed size tells RecyclerView that content changes do not resize the list itself.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appTitleId == -1)
			appTitleId = AccentColors.resolveId(this);

		// The local flag also turns true when a lookup was in flight (pendingItem saved), which
		// shortens the max age passed to loadPlaylist below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Track info that was being fetched
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// Read once per creation; -1 means no auto-play was requested.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		startFromFirst = false;

		if (!Audio605990_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio605990_track_types, R.array.Audio605990_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is one day normally and 0 while a track info dialog is being
				// restored.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? android.text.format.DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Non-expandable playlists are built from the four resource arrays with the stored
				// modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio605990/playlist_1045849_905754_605990";
				expander = expander.fromResources(this,
					R.array.Audio605990_track_files,
					R.array.Audio605990_track_titles,
					R.array.Audio605990_track_descriptions,
					R.array.Audio605990_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start the expandable flags are computed here; after recreation they come
			// from the saved state.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio605990_track_types,
						R.array.Audio605990_track_files);
			if (Audio605990_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, linearLayout);

		// Records the rotation at creation; the display is taken from the window service.
		Display display = ((WindowManager) getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Passing -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch color.
		applyThemeColors(-1);
	}


	/**
	 * Builds the two managed dialogs: an indeterminate progress dialog for the lookup and the
	 * track info dialog. Their contents are set later in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case GETTING_TRACK_INFO_DIALOG:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling during a lookup interrupts the task and removes the dialog, so the next
			// show creates it fresh.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;

						pendingItem = null;

						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			dialog = progressDialog;
		}
		break;

		case SHOWING_TRACK_INFO_DIALOG:
		{
			LayoutInflater layoutInflater = LayoutInflater.from(this);

			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = layoutInflater.inflate(
				R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder = builder.setCancelable(true);
			builder = builder.setView(trackInfoView);
			builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			});
			builder = builder.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});

			dialog = builder.create();
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Stops any lookup so its callback does not reach a destroyed activity, and drops the service
	 * reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Reloads the banner into the same layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, linearLayout);
	}

	private boolean showShareAction = false;

	/**
	 * Inflates the menu, then removes the share item unless showShareAction is set and the refresh
	 * item unless needRefreshAction is set. A spinner that was requested before the menu existed
	 * starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up the share button
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Set up the refresh button
		if (needRefreshAction)
		{
			// refreshItem is kept so start and stop of the spinner can swap its action view.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Saves the list scroll position and current track on every pause, and clears the
	 * configuration-change flag.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListState();
		configChanging = false;
	}

	/**
	 * Fills the track info dialog from the trackInfo fields, or starts the lookup for the progress
	 * dialog. Managed dialogs pass through here on each show and again after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);

		switch (id)
		{
		case SHOWING_TRACK_INFO_DIALOG:
		{
			// Nothing is filled after the user has closed the dialog or before the view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String text = null;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else
						text = getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				// Artist, album, year, shoutcast and description each show their heading,
				// underline and text only when non-empty, and are hidden otherwise.
				View header = trackInfoView.findViewById(R.id.artist_heading),
					underline = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				underline = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				underline = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				underline = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it happens after the new text is laid out; an
						// immediate scroll would be clamped to the old content height.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView scrollview = scrollView;
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		break;

		// Chooses the metadata source by item type: live streams, assets bundled with the app, or
		// any other url. The live task reports back through showTrackInfo, the others through
		// Audio605990TrackInfoCallback.
		case GETTING_TRACK_INFO_DIALOG:
		{
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.stream.isLive())
				{
					final String url = audioItem.uri;
					// Don't query a stream url that recently gave a bad response
					if (isNewBadHtml(url))
					{
						pendingItem = audioItem;

						LiveMetadataTask liveTask = new LiveMetadataTask(new Audio605990LiveInfoListener(this, audioItem));
						metadataTask = liveTask;
						// The lookup runs asynchronously and its listener ends in showTrackInfo,
						// which removes this dialog.
						liveTask.execute(new String[]{url});
					}
					else
					{
						// The url is a known bad source, so use an empty LoadResult
						showTrackInfo(audioItem, LoadResult.empty());
					}
				}
				else
				{
					pendingItem = audioItem;

					// Assets are read through a file descriptor on the bundled file; other
					// non-live items are fetched by url.
					if (audioItem.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(new Audio605990TrackInfoCallback(this, audioItem));
						metadataTask = assetTask;

						try
						{
							final String filename = audioItem.uri;
							String trackUrl = filename;

							// Build a path of the form folder / asset path
							// A dialog restored before the playlist is loaded again has no folder
							final String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && ! "".equals(assetFolder))
								trackUrl = assetFolder + "/" + filename;

							// openFd throws IOException for a missing path, which leads to the
							// catch block below.
							AssetFileDescriptor afd = getAssets().openFd(trackUrl);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException ioException)
						{
							ioException.printStackTrace();

							// An asset that cannot be opened still closes the progress dialog and
							// shows the track info with its title and description only.
							metadataTask = null;
							pendingItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Audio605990TitleOnlyInfo(this, audioItem));
							}
						}
					}
					else
					{
						// Non-asset, non-live items are examined by url.
						UrlMetadataTask urlTask = new UrlMetadataTask(new Audio605990TrackInfoCallback(this, audioItem));
						metadataTask = urlTask;

						urlTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				// With no pending item (for example, after the task finished before a rotation),
				// the progress dialog is removed with a toast. The removal is posted because this
				// runs while the dialog is being prepared.
				if (mainHandler != null)
				{
					mainHandler.post(new Audio605990NoTrackInfo(this));
				}
			}
		}
		break;
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode state = getRepeatMode();
				int itemId = 0;
				switch (state)
				{
				case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu actions; items left as unhandled are passed on to the superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.refresh:
			// The list position is saved first so that refreshTrackList can scroll back to it
			// after the new playlist arrives.
			saveListState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
			// Shuffle items apply the mode but still report unhandled, so the superclass also sees
			// them.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
			handled = false;
			break;

		case R.id.repeat_mode_single:
			// Repeat items act only with a playlist and otherwise fall through to the superclass.
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;

		case R.id.share:
			// Send the current share string
			String shareString = "";
			// A prepared service gives its now-playing text unless it is the placeholder, plus the
			// uri for remote items; otherwise the local current item is described; the app name is
			// the last fallback.
			if (audioService != null && audioService.isPrepared())
			{
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
				  ! title.equals(getString(R.string.no_track)))
					shareString =
						getString(R.string.listening_to, title);
				AudioItem trackAudioItem = audioService.getCurrentItem();
				if (trackAudioItem != null && trackAudioItem.isRemote())
				{
					if (shareString.length() > 0)
						shareString += " ";
					shareString += trackAudioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareString = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (shareString.length() == 0)
			{
				shareString =
					getString(R.string.listening_to, AccentColors.getName(this, appTitleId));
			}

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(sendIntent);
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),null,
					Audio605990.this,
					audioService.getClass());
				startService(intent);
			}
			break;

		// Shows the no-current-track message whatever is playing.
		case R.id.goto_current_track:

			Toast.makeText(Audio605990.this,
			  R.string.no_current_track,
			  Toast.LENGTH_LONG).show();

			break;

		default:
			handled = false;
			break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Returning to a stopped activity refreshes the ads and repeats the manager's last step: an
	 * expanded playlist is expanded again and a saved one is loaded with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// Load or expand the most recent playlist
			PlaylistStatus status = Audio605990_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row stored by saveListState. With a bound service it may also start auto-play.
	 */
	private void refreshTrackList()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio605990);
				trackList.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Uses the activity's own preferences (getPreferences), not the shared playback file.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Auto-play runs here only when the service is stopped or paused on another playlist;
			// if neither autoPlayTrack nor startFromFirst is set, the method returns without
			// clearing startFromFirst.
			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean service_is_playing_new_list = playlist.isSamePlaylist(audioService.getPlaylist());
					// Auto-play runs only when the service is stopped or is paused on another
					// playlist. autoPlayTrack is reset either way.
					if (audioService.isStopped() || (audioService.isPaused() && !service_is_playing_new_list))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (startFromFirst)
				{
					boolean service_is_playing_new_list = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !service_is_playing_new_list))
					{
						playTrack(0);
					}
				}
				else
					return;
				startFromFirst = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state name and current index.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem =
			  layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) // No completely visible items
				firstVisibleItem = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache pass, unbinds both services, unregisters the three receivers and drops cached
	 * views, in the reverse of what onStart set up.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio605990_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected, which
		// bindRequested records.
		if (playerBound || bindRequested)
		{
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			localBroadcaster.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks the views up again and updatePlaybackUi refreshes the
		// title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		// The blink restarts when the service connects again after the next start
		stopBlinking();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the lookup in flight, the bad url, the track info texts with the live scroll position,
	 * and the refresh and expandable flags that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Takes the offset from the live dialog view so a rotation keeps the reading position.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with the START action and the cache service, registers the three local
	 * receivers, then refreshes the controls. Until the connection arrives the controls show no
	 * track; onServiceConnected fills them in.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Guards against a second bind while one is pending or connected.
		if (!playerBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.zenvetec.musicedcosta.audio.action.START",null,
				Audio605990.this,
				AudioService.class);

			intent.putExtra("com.zenvetec.musicedcosta.extra.PLAYER_TYPE",0);
			bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
		}
		// cacheBound holds bindService's return value, so a failed bind is retried on the next
		// start.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this,AudioCacheService.class),cacheConnection,Context.BIND_AUTO_CREATE);

		IntentFilter intentFilter;

		// Each receiver is created only if onStop has cleared the previous one, so a receiver is
		// never registered twice.
		if (audioReceiver == null)
		{
			// The AudioService broadcasts state changes:
			intentFilter =
			  new IntentFilter("com.zenvetec.musicedcosta.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zenvetec.musicedcosta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zenvetec.musicedcosta.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zenvetec.musicedcosta.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zenvetec.musicedcosta.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcaster.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			intentFilter = new IntentFilter(
			  "com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zenvetec.musicedcosta.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcaster.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			intentFilter = new IntentFilter(
				"com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.zenvetec.musicedcosta.Audio605990.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcaster.registerReceiver(playlistReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A swatch color other than -1 paints the control bar; the title color becomes the active
	 * color, with -1 falling back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int titleColor)
	{
		if (accentColor != -1)
		{
			toolbarColor = accentColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

}
