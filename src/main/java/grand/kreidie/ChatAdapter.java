/*
 * Binds a list of chat messages to rows, showing text, a delivery icon, an image, a location card
 * and a voice clip for each message, and plays voice clips through one shared MediaPlayer. A tap
 * on play goes through bindPlayButton, which pauses, resumes or hands a new clip to
 * AudioPrepareTask. The task prepares and starts the audio off the UI thread, then startPlayback
 * posts a repeating tick that writes the position and time text into the message and reports them
 * to the ProgressListener. Playback state lives both in each ChatMessage and in the shared fields
 * playingIndex, playbackPosition, duration and lastDuration, and updatePlayState refreshes the
 * list after each change. The context must be an Activity, because it is cast to one for
 * runOnUiThread.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@SuppressLint("InflateParams")
public class ChatAdapter extends BaseAdapter {
	private ArrayList<ChatMessage> messages;
	private LayoutInflater inflater;
	/**
	 * The single player shared by every row; it is released and replaced whenever a different clip
	 * is started.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Last position in milliseconds reported by the progress tick, used to seek when the paused
	 * clip resumes.
	 */
	double playbackPosition;
	SharedPreferences prefs;
	private ProgressListener progressListener;
	DisplayImageOptions imageOptions;
	/**
	 * Length in milliseconds of the clip now loaded, 0 until prepareAudio reads it; the tick stops
	 * once the position comes within 50 ms of it.
	 */
	double duration = 0;
	LinearLayout.LayoutParams layoutParams;
	/**
	 * Handler and tick created by startPlayback; each new tap removes the pending tick before it
	 * changes state.
	 */
	Handler progressHandler;
	Runnable progressRunnable;
	/**
	 * Copy of duration that startPlayback writes into the playing message, so that row's seek bar
	 * gets its maximum.
	 */
	double lastDuration = 0;
	/**
	 * Row whose clip is loaded and paused in mediaPlayer, or -1. It is set only when pausing, and
	 * the next tap compares against it to choose between resuming and a fresh start.
	 */
	int playingIndex = -1;
	Context context;

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	public ChatAdapter(Context c, ArrayList<ChatMessage> messages,
			ProgressListener listener) {
		this.messages = messages;
		this.inflater = LayoutInflater.from(c);
		// The stored "id" in these preferences identifies the user's own messages in getView.
		prefs = c.getSharedPreferences("userSetting", Context.MODE_PRIVATE);
		context = c;
		progressListener = listener;
		// Margins are given in dp and converted by screen density: at density 2.0 the sides get 60
		// px and the top and bottom get 20 px.
		float scale = context.getResources().getDisplayMetrics().density;
		int margin = (int) (30 * scale);
		int space = (int) (10 * scale);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(margin, space, margin, space);
		mediaPlayer = new MediaPlayer();

		// Image loads cache in memory and on disk; resource 0 is passed for empty and failed URIs.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(0)
				.showImageOnFail(0)
				.cacheInMemory(true).cacheOnDisk(true).build();

		new ImageLoaderConfiguration.Builder(c
				.getApplicationContext())
				.threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
				.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO).build();

	}

	public int getCount() {
		return messages.size();
	}

	public ChatMessage getMessage(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds or recycles a row, then sets every view's state from the message at position, because
	 * a recycled row still carries the previous message's text, visibility and listeners.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatViewHolder holder;
		// Only a new row inflates the layout and looks up its views; the holder is kept in the
		// view's tag for later reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_item, null);
			holder = new ChatViewHolder();
			holder.messageDetails = (TextView) convertView
					.findViewById(R.id.messageDetailsTextView);
			holder.messageTime = (TextView) convertView
					.findViewById(R.id.messageTimeTextView);
			holder.songDuration = (TextView) convertView
					.findViewById(R.id.songDuration);
			holder.photoImage = (ImageView) convertView
					.findViewById(R.id.photoImageView);
			holder.senderImage = (ImageView) convertView
					.findViewById(R.id.senderImageView);
			holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
			holder.playButton = (ImageButton) convertView
					.findViewById(R.id.playButton);
			holder.deliveredImage = (ImageView) convertView
					.findViewById(R.id.deliveredImageView);
			holder.videoView = (VideoView) convertView
					.findViewById(R.id.videoView);

			holder.videoLayout = (RelativeLayout) convertView
					.findViewById(R.id.videoLayout);
			holder.voiceLayout = (RelativeLayout) convertView
					.findViewById(R.id.voiceLayout);
			holder.contentLayout = (LinearLayout) convertView
					.findViewById(R.id.linearLayout1);
			holder.bubbleLayout = (LinearLayout) convertView
					.findViewById(R.id.linearLayout2);
			holder.imageLayout = (RelativeLayout) convertView
					.findViewById(R.id.imageLayout);
			holder.downloadButton = (ImageView) convertView
					.findViewById(R.id.downloadButton);
			holder.playVideoButton = (ImageView) convertView
					.findViewById(R.id.playVideoButton);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBarVideo);
			holder.address = (TextView) convertView
					.findViewById(R.id.addressTextView);
			holder.locationLayout = (RelativeLayout) convertView
					.findViewById(R.id.locationLayout);

			holder.messageDetails = (TextView) convertView
					.findViewById(R.id.messageDetailsTextView);
			holder.playButton = (ImageButton) convertView
					.findViewById(R.id.playButton);
			holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
			holder.songDuration = (TextView) convertView
					.findViewById(R.id.songDuration);

			convertView.setTag(holder);
		} else {
			holder = (ChatViewHolder) convertView.getTag();
		}
		
	
		// Status 1 shows the done icon; any other status shows the clock.
		if (messages.get(position).getStatus() == 1) 
			holder.deliveredImage.setImageResource(R.mipmap.done_icon);
		else 
			holder.deliveredImage.setImageResource(R.mipmap.clock_icon);
		
			

		holder.seekBar.setProgress((int) messages.get(position)
				.getPlaybackPosition());

		// The maximum is set before the progress is set again, because progress is clamped to the
		// maximum and the earlier call may have been cut to the old row's value. Both values are
		// in milliseconds.
		holder.seekBar.setMax((int) messages.get(position).getDuration());
		holder.seekBar.setProgress((int) messages.get(position)
				.getPlaybackPosition());
		holder.songDuration.setText(messages.get(position).getTimeText());

		holder.locationLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The location is stored as parts split on "|": latitude, longitude and a flag,
				// for example "30.1|31.2|0". The card is hidden when the location is empty, so
				// this runs only for a set location.
				String loc[] = messages.get(position).getLocation()
						.split("\\|");
				double lat = Double.parseDouble(loc[0]);
				double lng = Double.parseDouble(loc[1]);

				StringBuilder sb = new StringBuilder();
				sb.append("http://maps.google.com/maps?");
				sb.append("q=loc:");
				sb.append(lat).append(",").append(lng);

				Uri mapLocation = Uri.parse(sb.toString());
				// The intent names the maps app's package and activity explicitly rather than
				// letting the system choose a handler.
				Intent intent1 = new Intent(Intent.ACTION_VIEW, mapLocation);
				intent1.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				context.startActivity(intent1);
			}

		});
		if (messages.get(position).getLocation() != null
				&& !messages.get(position).getLocation().equals("")) {
			try {
				holder.locationLayout.setVisibility(View.VISIBLE);
				String loc[] = messages.get(position).getLocation()
						.split("\\|");

				try {
					// Flag "0" shows "Current Location" and "1" shows "Another Location". Any
					// other flag leaves the text from the row's last use. A location with fewer
					// than three parts throws here and is caught, so the card still shows.
					if (loc[2].equals("0")) {
						holder.address.setText("Current Location");
					} else if (loc[2].equals("1")) {
						holder.address.setText("Another Location");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			holder.locationLayout.setVisibility(View.GONE);
		}

		// check playing
		if (messages.get(position).isPlaying()) {
			holder.playButton.setBackgroundResource(R.mipmap.pause_icon);
		} else {
			holder.playButton.setBackgroundResource(R.mipmap.play_icon);
		}
		// An empty text hides the text bubble; getText defaults to an empty string.
		if (!messages.get(position).getText().equals("")) {
			holder.messageDetails.setText(messages.get(position).getText());
			holder.messageDetails.setVisibility(View.VISIBLE);
		} else {
			holder.messageDetails.setVisibility(View.GONE);
		}

		// set the image
		if (messages.get(position).getImage() != null) {

			// A local bitmap is shown at 20% opacity. Rows without one get full opacity back,
			// which undoes the fade left on a recycled row.
			holder.photoImage.setImageBitmap(messages.get(position).getImage()
					.getBitmap());
			holder.photoImage.setAlpha((float) 0.2);

		} else {

			holder.photoImage.setAlpha((float) 1.0);
		}

		// set the image
		if (!messages.get(position).getImageName().equals("")) {

			// A message with both text and an image name loads from the posts folder; an image
			// alone loads from the chat files folder. For example, "a.jpg" with text loads
			// filesUrl + "posts_mid/a.jpg".
			if (!messages.get(position).getText().equals("")) {
				// post image
				new AppHelper().loadImageWithOptions(
						context,
						holder.photoImage,
						AppHelper.filesUrl + "posts_mid/"
								+ messages.get(position).getImageName(),
						imageOptions);
			} else {
				// normal image
				new AppHelper()
						.loadImageWithOptions(context, holder.photoImage,
								AppHelper.baseUrl + "admin/files/chat/"
										+ messages.get(position).getImageName(),
								imageOptions);
			}
			holder.imageLayout.setVisibility(View.VISIBLE);
		} else {
			holder.imageLayout.setVisibility(View.GONE);
		}

		// set the voice message
		if (!messages.get(position).getAudioPath().equals("")) {
			holder.voiceLayout.setVisibility(View.VISIBLE);

		} else {
			holder.voiceLayout.setVisibility(View.GONE);
		}

		// A message is the user's own when its sender id equals the stored "id" (0 if unset).
		// Under "en", own messages align to the end and others to the start; other languages
		// mirror this. Only own messages show the delivery icon.
		if (messages.get(position).getSenderId() == prefs.getInt("id", 0)) {

			holder.deliveredImage.setVisibility(View.VISIBLE);
			if (AppHelper.defaultLanguage.equals("en")) {
				holder.contentLayout.setGravity(Gravity.END);
			} else {
				holder.contentLayout.setGravity(Gravity.START);
			}
			holder.imageLayout
					.setBackgroundResource(R.drawable.colored_chat_background);
			holder.bubbleLayout
					.setBackgroundResource(R.drawable.colored_chat_background);
		} else {
			holder.deliveredImage.setVisibility(View.GONE);
			if (AppHelper.defaultLanguage.equals("en")) {
				holder.contentLayout.setGravity(Gravity.START);
			} else {
				holder.contentLayout.setGravity(Gravity.END);
			}
			holder.imageLayout
					.setBackgroundResource(R.drawable.gallary_image_background);
			holder.bubbleLayout
					.setBackgroundResource(R.drawable.gallary_image_background);
		}

		holder.messageTime.setText(messages.get(position).getTimestamp());

		holder.photoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// chat image posts
				if (messages.get(position).getTypeId() != 0) {

					Intent intent = new Intent(context, MainPage.class);
					intent.putExtra("pageType", 6);
					intent.putExtra("goPage", true);
					Bundle bundle = new Bundle();
					bundle.putInt("typeId", messages.get(position).getTypeId());
					intent.putExtra("bundle", bundle);
					((Activity) context).overridePendingTransition(0, 0);
					context.startActivity(intent);

					// After this first tap, the whole content area of the row also opens the same
					// post page.
					holder.contentLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (messages.get(position).getTypeId() != 0) {

								Intent intent = new Intent(context,
										MainPage.class);
								intent.putExtra("pageType", 6);
								intent.putExtra("goPage", true);
								Bundle bundle = new Bundle();
								bundle.putInt("typeId",
										messages.get(position).getTypeId());
								intent.putExtra("bundle", bundle);
								((Activity) context).overridePendingTransition(
										0, 0);
								context.startActivity(intent);

							}
						}
					});

				} else {

					Intent intent = new Intent(context, ZoomedImage.class);
					intent.putExtra(
							"image",
							AppHelper.baseUrl + "admin/files/chat/"
									+ messages.get(position).getImageName());
					intent.putExtra("offline", true);
					context.startActivity(intent);

				}

			}
		});

		holder.downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		bindPlayButton(getMessage(position), holder.playButton, position);

		return convertView;
	}

	/**
	 * Each tap first cancels the pending progress tick, then takes one of three paths. A playing
	 * row is paused and remembered in playingIndex. A paused row that equals playingIndex seeks to
	 * the saved position and restarts the tick. Any other row discards the player, makes a new one
	 * and prepares the clip in AudioPrepareTask.
	 */
	public void bindPlayButton(ChatMessage message, ImageButton button,
			final int position) {
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stop pending progress updates
				try {
					// progressHandler is null until the first startPlayback, so the first tap
					// throws here and the empty catch moves on.
					progressHandler.removeCallbacks(progressRunnable);
				} catch (Exception e) {
				}

				final PlayRequest request = new PlayRequest();
				request.position = position;

				if (messages.get(position).isPlaying() && mediaPlayer != null) {
					// Player is already playing. Pause.
					mediaPlayer.pause();
					playingIndex = position;
					updatePlayState(position, false, false);
				} else {
					// Player is not playing.
					updatePlayState(position, true, false);

					if (playingIndex == position) {
						// Resume playing
						mediaPlayer.seekTo((int) playbackPosition);
						mediaPlayer.start();

						startPlayback(position);

					} else {
						// Player is not set up for selected message
						// Play from start
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = new MediaPlayer();
						// Resetting playingIndex and duration keeps the old clip's values from
						// being used while the new one prepares.
						playingIndex = -1;
						duration = 0;
						// Prepare Audio
						AudioPrepareTask task = new AudioPrepareTask();
						task.execute(new PlayRequest[] { request });
					}
				}
			}
		});
	}

	/**
	 * Marks the row at position with isPlaying and every other row with enableTimer, which is
	 * false at both call sites. It then clears every row's time text to "0:0" and its position to
	 * 0, and refreshes the list on the UI thread. The set call stores the same object back.
	 */
	public void updatePlayState(final int position, Boolean isPlaying,
			Boolean enableTimer) {
		for (int i = 0; i < messages.size(); i++) {
			ChatMessage message = messages.get(i);

			// Update playing state of selected message
			if (i == position) {
				messages.get(i).setPlaying(isPlaying);
			} else {
				messages.get(i).setPlaying(enableTimer);
			}

			messages.get(i).setTimeText("0:0");
			messages.get(i).setPlaybackPosition(0);
			messages.set(i, message);
		}
		// Update UI
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * The Handler binds to the calling thread, so this must run on a thread with a Looper; both
	 * callers run on the UI thread. The first tick runs after 100 ms and later ticks every 1000
	 * ms.
	 */
	public void startPlayback(final int position) {

		// Display track duration
		messages.get(position).setDuration(lastDuration);
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});

		// Update player time
		progressHandler = new Handler();
		progressRunnable = new Runnable() {

			public void run() {
				double currentPosition = mediaPlayer.getCurrentPosition();
				ChatMessage message = messages.get(position);

				message.setPlaybackPosition(currentPosition);

				// the shown time runs 20 milliseconds ahead of the player position
				double shownPosition = currentPosition + 20;

				playbackPosition = currentPosition;

				// Formats minutes and leftover seconds without zero padding. At 65000 ms the shown
				// 65020 ms gives 1 minute and 65 - 60 = 5 seconds, so the text is "1:5".
				final String timeText = String
						.format("%d:%d",
								TimeUnit.MILLISECONDS
										.toMinutes((long) shownPosition),
								TimeUnit.MILLISECONDS
										.toSeconds((long) shownPosition)
										- TimeUnit.MINUTES
												.toSeconds(TimeUnit.MILLISECONDS
														.toMinutes((long) shownPosition)));
				message.setTimeText(timeText);

				messages.set(position, message);

				progressListener.onTimeChanged(messages.get(position), timeText);

				// Near the end of the track reset the state of the player,
				// else update again after an interval.
				if (currentPosition >= (duration - 50)) {
					updatePlayState(position, false, false);

				} else {
					progressHandler.postDelayed(this, 1000);
				}
			}
		};

		progressHandler.postDelayed(progressRunnable, 100);
	}

	/**
	 * Caches a row's looked-up views in the row's tag, so recycled rows skip findViewById.
	 */
	public class ChatViewHolder {
		TextView messageTime;
		TextView songDuration;
		TextView messageDetails;
		TextView address;
		ImageView senderImage;
		ImageView photoImage;

		ImageButton playButton;
		SeekBar seekBar;
		ImageView deliveredImage;
		LinearLayout contentLayout;
		LinearLayout bubbleLayout;
		RelativeLayout voiceLayout;
		RelativeLayout videoLayout;
		RelativeLayout locationLayout;
		VideoView videoView;
		RelativeLayout imageLayout;
		ImageView downloadButton;
		ImageView playVideoButton;
		ProgressBar progressBar;
	}

	/**
	 * Runs setDataSource and the blocking prepare on a background thread, then starts the progress
	 * tick on the UI thread through onPostExecute.
	 */
	class AudioPrepareTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] arg0) {

			return prepareAudio((PlayRequest[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result) {

			onPrepared((Integer) result);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected Integer prepareAudio(PlayRequest... request) {

			try {
				// The clip URL is baseUrl + "admin/files/chat/" + the requested row's audio path.
				Uri myUri2 = Uri.parse(AppHelper.baseUrl
						+ "admin/files/chat/"
						+ messages.get(request[0].position).getAudioPath());

				mediaPlayer.setDataSource(context, myUri2);

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();
				// Playback starts before the duration is read. Any failure in this block is
				// swallowed and the position is still returned, so startPlayback runs either way.
				mediaPlayer.start();
				duration = mediaPlayer.getDuration();
				lastDuration = duration;

			} catch (Exception e) {
			}
			return request[0].position;
		}

		protected void onPrepared(Integer position) {
			super.onPostExecute(position);
			startPlayback(position);
		}

	}

	/**
	 * Carries the row index into the task's varargs.
	 */
	public class PlayRequest {
		int position;
	}

	/**
	 * Called on every tick with the playing message and its new time text.
	 */
	public interface ProgressListener {
		void onTimeChanged(ChatMessage message, String timeText);
	}

}
