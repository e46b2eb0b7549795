/*
 * Runs a chat screen that keeps every message in a local chat table and shows that table's rows in
 * a list. Text, photo, voice-note and map-location messages are built as ChatMessage objects,
 * passed through sendMessage and addMessage, saved to the table and appended to the list. The
 * sentPoller runnable then reads unsent rows one at a time and hands each to sendToServer, whose
 * response sets the row's sent flag and schedules the next poll. Incoming messages arrive as
 * broadcasts and are only added to the list. A full-screen location dialog combines a map, fused
 * location updates and background reverse geocoding to build a location string.
 */
package grand.kreidie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.pkmmte.view.CircularImageView;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.FileHelper;
import grand.kreidie.core.helpers.JsonResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a support Fragment and as the callback target for the location API client, fused
 * location updates, the async map and ChatAdapter's audio-length progress, so all those callbacks
 * land on this instance.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"}) public class Chat extends android.support.v4.app.Fragment
    implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
    com.google.android.gms.location.LocationListener, com.google.android.gms.maps.OnMapReadyCallback, ChatAdapter.ProgressListener {

  ListView chatListView;
  ChatAdapter chatAdapter;
  // Backing list of the ChatAdapter built in loadMessages. It is mutated in place by addMessage
  // and markSent and must stay the same object the adapter holds.
  ArrayList<ChatMessage> messages = null;
  View rootView;
  // False only when the fragment was opened with isItem true. In that case the first sendMessage
  // call prepends a product card and then sets this to true, so the card is added once.
  boolean notItem = true;
  Context context;
  ImageButton sendButton;
  ImageButton attachmentButton;
  ImageButton sendPhotoButton;
  EditText messageEditText;
  FileHelper fileHelper;
  RelativeLayout recorderLayout;
  TextView recordTimeTextView;
  TextView localityTextView;
  TextView locationMarkerText;
  EditText addressEditText;
  // Static so the same dialog survives fragment re-creation while its owner activity is unchanged.
  // It is rebuilt when null or when owned by another activity, and cleared in onDestroy.
  static Dialog locationDialog;
  String attachedPath;
  // Last compressed picture. It is set by loadMessages per row and by onActivityResult for the
  // preview that the dialog's send button attaches.
  ImageHolder image;
  LocationChecker locationHelper;
  // Pipe-separated latitude, longitude and a trailing flag: fetchLocation writes flag 0 from the
  // device fix, and the map camera listener writes flag 1, for example 33.89|35.5|1.
  String locationString = "";
  String recordingFolder = "AudioRecorder";
  private MediaRecorder recorder;
  MediaPlayer mediaPlayer = null;
  // Never assigned in this class, so it stays 0 and a move event with any negative x, left of the
  // send button's own left edge, cancels the recording.
  private float cancelThreshold;
  // Recording clock in uptime milliseconds. previousElapsed is never changed here, so
  // elapsedMillis equals the time since the press.
  long recordStartTime = 0, sessionMillis, elapsedMillis, previousElapsed = 0;
  // outputFormatIndex is never assigned here, so startRecording always picks the first entry,
  // MPEG_4.
  int[] outputFormats = { MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP };
  Dialog attachmentDialog;
  private LatLng currentLatLng;
  private com.google.android.gms.maps.GoogleMap map;
  private com.google.android.gms.common.api.GoogleApiClient apiClient;
  public AddressResultReceiver addressReceiver;
  private static String logTag = "MAP LOCATION";
  Boolean blinkToggle = false;
  CountDownTimer blinkTimer = null;
  // Random id of the last message built. addMessage replaces a saved message's view type with the
  // value from saveChatMessage, so this id only labels a message until it is saved.
  int messageId;
  SharedPreferences sharedPreferences;
  RelativeLayout headerLayout;
  View headerView;
  Timer recordTimer;
  // Set by createAudioFile when recording starts and read back by stopAndSendRecording to upload
  // and link the same file.
  String audioFilePath;
  // Created on the main thread during construction, so the runnables posted here (poller,
  // markSent) run on the UI thread.
  Handler handler = new Handler();
  ChatDatabase chatDatabase;
  // 0 while the message box is empty, which makes the send button act as a press-and-hold mic. 1
  // once text is typed, which lets a tap send the text.
  int sendMode;
  // Sends unsent rows one per run. Each row's id column is used as the message's view type so that
  // sendToServer and markSent can match the server reply back to the row and the list entry.
  Runnable sentPoller = new Runnable() {
    @Override public void run() {
      Cursor result = null;
      try {

        // All unsent rows are selected, but only the first is sent on this run. The rest wait for
        // later runs.
        result = chatDatabase.query("select * from chat where sent=0");

        ChatMessage message = new ChatMessage();

        if (result.moveToNext()) {
          message.setText("" + result.getString(result.getColumnIndex("message")));
          message.setImageName("" + result.getString(result.getColumnIndex("image")));
          message.setLocation("" + result.getString(result.getColumnIndex("location")));
          message.setAudioPath("" + result.getString(result.getColumnIndex("voice")));
          message.setSenderId(result.getInt(result.getColumnIndex("sender_id")));
          message.setReceiverId(result.getInt(result.getColumnIndex("receiver_id")));
          message.setViewType(result.getInt(result.getColumnIndex("id")));
          message.setAttachment(result.getString(result.getColumnIndex("local_image_path")));
          message.setLocalVoicePath(result.getString(result.getColumnIndex("local_voice_path")));
          // The row is flagged sent before the request goes out, so a later poll does not pick the
          // same row while it is in flight. sendToServer's response sets it back to 0 on failure.
          chatDatabase.execute("update chat set sent=1 where id = " + message.getViewType());

          sendToServer(message);
        }
        // When a row was found the cursor is not empty, so no repost happens here. The next run is
        // posted by sendToServer's response handler, which chains sends one after another instead
        // of overlapping them.
        if (!result.moveToFirst() && isAdded()) {   // once the screen is gone, stop when nothing is left to send
          handler.postDelayed(sentPoller, 1000);
        }
        result.close();
      } finally {
        if (result != null) {
          result.close();
        }
      }
    }
  };
  int outputFormatIndex;
  // Receives in-app broadcasts with the messageIntent action, registered in onResume and
  // unregistered in onPause. Only broadcasts whose type extra is 0 or missing are shown.
  private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.getIntExtra("type", 0) == 0) {
        ChatMessage message = new ChatMessage();
        SimpleDateFormat dateformat = new SimpleDateFormat("hh:mm aa");
        String currentTimestamp = dateformat.format(new Date());
        message.setTimestamp(currentTimestamp); //will display „09:16 PM“

        message.setText(intent.getStringExtra("message"));
        message.setImageName(intent.getStringExtra("image"));
        message.setAudioPath(intent.getStringExtra("voice"));
        message.setSenderId(intent.getIntExtra("sender_id", 0));
        message.setLocation(intent.getStringExtra("location"));
        // The incoming message is addressed to the local user id stored in preferences, with 0
        // when none is stored.
        message.setReceiverId(sharedPreferences.getInt("id", 0));
        message.setStatus(1);
        // Type 1 makes addMessage skip saving, so incoming messages are only shown in the list and
        // never go through the sentPoller upload path.
        sendMessage(message, 1);
      }
    }
  };
  int attachmentType;
  // Most recent reverse-geocoding task. The camera listener cancels it before starting a new one
  // so that a slower earlier lookup cannot fill in the address.
  ReverseGeocodeTask addressTask = null;
  static Boolean isForeground = false;
  String avatarFileName = "temp_boy.png";

  // Builds the screen in dependency order: the database before the auto reply and the message
  // load, loadMessages before initViews, and the adapter before the poller starts, because
  // sendToServer's response touches chatAdapter.
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.chat, container, false);
    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.sup);
    BitmapDrawable tileBackground = new BitmapDrawable(bm);
    // Repeats the bitmap on both axes so that it tiles the chat background instead of stretching.
    tileBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    RelativeLayout chatbg = (RelativeLayout) rootView.findViewById(R.id.chatBackground);
    chatbg.setBackgroundDrawable(tileBackground);

    // The hosting activity's header bar is hidden while the chat is shown. Nothing here makes it
    // visible again.
    headerLayout = (RelativeLayout) getActivity().findViewById(R.id.headerlayout);
    headerView = getActivity().findViewById(R.id.view);
    headerLayout.setVisibility(android.view.View.GONE);
    headerView.setVisibility(android.view.View.GONE);
    //Chat Variables
    sharedPreferences = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
    ImageView backBtn = (ImageView) rootView.findViewById(R.id.back);
    // Mirrors the back arrow for the Arabic layout direction.
    if (AppHelper.defaultLanguage.equals("ar")) {
      backBtn.setRotation(180);
    }

    NotificationManager notificationManager =
        (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    // Clears the notification with id 30 once the chat is opened.
    notificationManager.cancel(30);
    final ImageView imageProfileView = (ImageView) rootView.findViewById(R.id.userImage);
    final TextView textViewUserName = (TextView) rootView.findViewById(R.id.userName);
    imageProfileView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getActivity().finish();
      }
    });
    textViewUserName.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getActivity().finish();
      }
    });
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getActivity().finish();
      }
    });

    isForeground = true;

    //Chat Database
    chatDatabase = new ChatDatabase(getActivity());

    try {
      // With no arguments getArguments returns null and the exception path leaves notItem true. A
      // missing isItem key reads as false, which also gives true.
      notItem = !getArguments().getBoolean("isItem");
    } catch (Exception e) {
      notItem = true;
    }

    try {
      // Runs before loadMessages so that an auto-reply row inserted now appears in the first list
      // load.
      addAutoReply();
    } catch (Exception e) {
      e.getStackTrace();
    }
    //Load messages
    loadMessages();
    //Set up views
    initViews();
    // Starts the upload chain one second after the view is built. Later runs are scheduled by the
    // poller itself or by sendToServer.
    handler.postDelayed(sentPoller, 1 * 1000);

    // With no saved display name, the user must go through the name dialog, whose cancel button
    // closes the activity.
    if (sharedPreferences.getString("name", "").equals("")) {
      showNameDialog();
    }
    return rootView;
  }

  // Looks up the input views and wires the send, photo and attachment buttons. sendButton has both
  // a touch and a click listener, and sendMode decides which of the two handles a tap.
  @SuppressLint("ClickableViewAccessibility") public void initViews() {
    fileHelper = new FileHelper();
    messageEditText = (EditText) rootView.findViewById(R.id.messageEditText);
    attachmentButton = (ImageButton) rootView.findViewById(R.id.attachmentButton);
    sendButton = (ImageButton) rootView.findViewById(R.id.sendButton);
    sendPhotoButton = (ImageButton) rootView.findViewById(R.id.sendPhotoButton);
    recorderLayout = (RelativeLayout) rootView.findViewById(R.id.recorderLayout);
    recordTimeTextView = (TextView) rootView.findViewById(R.id.recordTimeTextView);
    final ImageView recordIcon = (ImageView) rootView.findViewById(R.id.recordRedIcon);

    sendButton.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent event) {

        // Preferences are re-read on each touch so that a name or id saved by the name dialog is
        // picked up.
        sharedPreferences = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        if (sendMode == 0) {

          // Pressing starts the blink and the recording together. Releasing or cancelling the
          // gesture stops the recording and either sends or discards it.
          if (event.getAction() == MotionEvent.ACTION_DOWN) {

            sendButton.setColorFilter(Color.parseColor("#ffffff"));
            sendButton.getBackground()
                .setColorFilter(Color.parseColor(AppHelper.primaryColor), PorterDuff.Mode.SRC_ATOP);

            // Any blinker left from an earlier press is stopped first so that two timers do not
            // toggle the icon at once.
            if (blinkTimer != null) blinkTimer.cancel();
            // A 9,000,000 ms (2.5 hour) countdown ticking every 500 ms serves as an open-ended
            // blinker that runs until it is cancelled.
            blinkTimer = new CountDownTimer(9000000, 500) {
              @Override public void onFinish() {

              }

              @Override public void onTick(long arg0) {
                try {

                  Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                  Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                  AnimationSet animation = new AnimationSet(false);
                  fadeIn.setDuration(500);
                  fadeOut.setDuration(500);
                  // Each tick flips blinkToggle, so the red icon fades out and in on alternate
                  // half seconds. Fill-after keeps it at the end state of each half.
                  if (blinkToggle) {
                    animation.addAnimation(fadeIn);
                    blinkToggle = false;
                  } else {
                    animation.addAnimation(fadeOut);
                    blinkToggle = true;
                  }
                  animation.setFillAfter(true);

                  recordIcon.startAnimation(animation);
                } catch (Exception e) {
                  e.getStackTrace();
                }
              }
            }.start();

            startRecording();
          } else if (event.getAction() == MotionEvent.ACTION_UP
              || event.getAction() == MotionEvent.ACTION_CANCEL) {

            stopAndSendRecording();
            sendButton.setColorFilter(Color.parseColor(AppHelper.primaryColor));
            sendButton.getBackground()
                .setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
          } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Sliding the finger left past the threshold cancels: it hides the recorder bar, plays
            // the delete sound and drops the recording. After that, recorder is null and the timer
            // text is 00:00, so the following ACTION_UP reaches stopAndSendRecording and sends
            // nothing.
            if (event.getX() < -cancelThreshold) {
              //Cancel recording
              recorderLayout.setVisibility(View.GONE);
              // The previous player is stopped and released before a new one is created, so only
              // one MediaPlayer is held at a time. onDestroy releases the last one.
              if (mediaPlayer != null) mediaPlayer.stop();
              if (mediaPlayer != null) mediaPlayer.release();
              mediaPlayer = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.delete);
              mediaPlayer.start();
              sendButton.setColorFilter(Color.parseColor("#ffffff"));
              sendButton.getBackground()
                  .setColorFilter(Color.parseColor(AppHelper.primaryColor), PorterDuff.Mode.SRC_ATOP);

              recordTimer.cancel();
              recordTimeTextView.setText("00:00");

              // MediaRecorder.stop throws when no audio data has been captured yet, for example
              // after a very short hold, so the exception is caught and the recorder is still set
              // to null.
              if (recorder != null) {
                try {
                  recorder.stop();
                  recorder.reset();
                  recorder.release();
                } catch (Exception e) {
                  e.printStackTrace();
                }
                recorder = null;
              }
            }
          }
          // In mic mode every touch event is consumed, so the click listener never fires.
          // Returning false in text mode lets the tap reach onClick.
          return true;
        }
        return false;
      }
    });

    // Only reached in text mode, where the touch listener passes the tap through.
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View arg0) {

        ChatMessage ournewMessage = new ChatMessage();

        // Temporary id in 1 to 2,000,000,000. addMessage replaces it with the saved row's value.
        messageId = randomInRange(1, 2000000000);
        ournewMessage.setViewType(messageId);
        // A blank placeholder timestamp. sendMessage sets a real time only for the first message
        // after a product card.
        ournewMessage.setTimestamp("                      ");
        ournewMessage.setText(messageEditText.getText().toString());
        ournewMessage.setSeen(false);
        ournewMessage.setImageName("");
        ournewMessage.setAudioPath("");
        ournewMessage.setCaption("");
        ournewMessage.setLocation("");
        ournewMessage.setSenderId(sharedPreferences.getInt("id", -1));
        ournewMessage.setPlaying(false);

        sendMessage(ournewMessage, 0);

        sendButton.setEnabled(true);
        messageEditText.setText("");
      }
    });

    messageEditText.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // An empty box switches the button to mic mode and shows the camera shortcut. Any text
        // switches to send mode and hides the shortcut.
        if (charSequence.toString().equals("")) {

          sendPhotoButton.setVisibility(View.VISIBLE);

          sendButton.setImageResource(R.mipmap.mic_icon);
          sendMode = 0;
        } else {
          sendPhotoButton.setVisibility(View.GONE);
          sendButton.setImageResource(R.mipmap.send_icon);
          sendMode = 1;
        }
      }

      @Override public void afterTextChanged(Editable editable) {
      }
    });

    sendPhotoButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View arg0) {

        // No output file is passed to the camera, so the picture comes back as a bitmap extra,
        // which onActivityResult handles under request code 1.
        Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Choose Picture"), 1);
      }
    });

    // Builds a new attachment dialog on each tap. Its four rows open the gallery, the camera, the
    // map picker dialog, or send the current device location.
    attachmentButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View arg0) {
        attachmentDialog = new Dialog(getActivity());
        attachmentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        attachmentDialog.setContentView(R.layout.chat_attachment_dialog);
        try {
          attachmentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        } catch (Exception e) {
          e.getStackTrace();
        }
        RelativeLayout attachImageLayout = (RelativeLayout) attachmentDialog.findViewById(R.id.attachImageLayout);
        RelativeLayout openCameraLayout = (RelativeLayout) attachmentDialog.findViewById(R.id.openCameraLayout);
        RelativeLayout sendOther = (RelativeLayout) attachmentDialog.findViewById(R.id.sendOtherLayout);
        RelativeLayout sendLocation = (RelativeLayout) attachmentDialog.findViewById(R.id.sendLocationLayout);
        attachImageLayout.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {

            attachmentDialog.dismiss();
            Intent intent = new Intent();
            // Any image type from a content picker. The chosen Uri comes back to onActivityResult
            // under request code 1, the same code the camera uses.
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 1);
            attachmentType = 0;

          }
        });
        openCameraLayout.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {

            attachmentDialog.dismiss();
            Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Choose Picture"), 1);
          }
        });
        sendOther.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            attachmentDialog.dismiss();

            // The dialog is reused across taps but recreated when it belongs to another activity.
            // Setting the shared layout flag makes the new dialog get its content once below.
            if (locationDialog == null || locationDialog.getOwnerActivity() != getActivity()) {
              locationDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
              locationDialog.setOwnerActivity(getActivity());
              AppHelper.locationDialogNeedsLayout = true;
            }
            if (AppHelper.locationDialogNeedsLayout) {
              locationDialog.setContentView(R.layout.location_dialog);
              locationDialog.setTitle(getResources().getString(R.string.send_location));
              locationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
              AppHelper.locationDialogNeedsLayout = false;
            }
            // onPostExecute is posted to the main thread, so setupMap can only run after this
            // click handler, including the show() call below, has returned. The map fragment is
            // therefore looked up while the dialog is showing.
            MapSetupTask mapSetupTask = new MapSetupTask();
            mapSetupTask.execute();

            try {
              final Button sendButton = (Button) locationDialog.findViewById(R.id.send);
              Button cancelButton = (Button) locationDialog.findViewById(R.id.cancel);
              // Sends whatever locationString the map camera listener last wrote, which is the
              // point under the screen centre when the user taps send.
              sendButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                  ChatMessage ournewMessage = new ChatMessage();

                  messageId = randomInRange(1, 2000000000);
                  ournewMessage.setViewType(messageId);
                  ournewMessage.setTimestamp("                      ");
                  ournewMessage.setText("");
                  ournewMessage.setSeen(false);
                  ournewMessage.setImageName("");
                  ournewMessage.setAudioPath("");
                  ournewMessage.setCaption("");
                  ournewMessage.setLocation(locationString);
                  ournewMessage.setSenderId(sharedPreferences.getInt("id", -1));
                  ournewMessage.setPlaying(false);

                  sendMessage(ournewMessage, 0);
                  locationDialog.cancel();
                }
              });

              cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                  locationDialog.cancel();
                }
              });
            } catch (Exception e) {
              e.getStackTrace();
            }
            locationDialog.show();
          }
        });
        sendLocation.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            attachmentDialog.dismiss();
            // fetchLocation either fills locationString from the device fix or prompts the user to
            // enable location. In the prompt case, or with no last fix, nothing is sent.
            fetchLocation();
            if (!locationHelper.locationAvailable || locationHelper.lastLocation() == null) return;

            ChatMessage ournewMessage = new ChatMessage();

            messageId = randomInRange(1, 2000000000);
            ournewMessage.setViewType(messageId);
            ournewMessage.setTimestamp("                      ");
            ournewMessage.setText("");
            ournewMessage.setSeen(false);
            ournewMessage.setImageName("");
            ournewMessage.setAudioPath("");
            ournewMessage.setCaption("");
            ournewMessage.setLocation(locationString);
            ournewMessage.setSenderId(sharedPreferences.getInt("id", -1));
            ournewMessage.setPlaying(false);

            sendMessage(ournewMessage, 0);
          }
        });

        attachmentDialog.show();
      }
    });
  }

  // Creates a fresh LocationChecker on each call and, when location is on, writes lat|lng|0 into
  // locationString for the caller to send.
  public void fetchLocation() {
    locationHelper = new LocationChecker(getActivity());
    if (!locationHelper.locationAvailable) locationHelper.promptToEnable();
    else {
      locationString = locationHelper.getLatitude() + "|" + locationHelper.getLongitude() + "|0";
    }
  }

  // An empty background step whose only effect is to run setupMap later on the main thread.
  class MapSetupTask extends AsyncTask<Void, Void, Void> {

    @Override protected Void doInBackground(Void... arg0) {
      return null;
    }

    // This is called when doInBackground() is finished.
    @Override protected void onPostExecute(Void result) {
      setupMap();
      super.onPostExecute(result);
    }
  }

  // Returns a value between min and max, both included. For 1 and 2,000,000,000 the bound is
  // 2,000,000,000 and nextInt's 0 to 1,999,999,999 shifts to 1 to 2,000,000,000. If max - min + 1
  // overflows to zero or below, nextInt throws.
  public static int randomInRange(int min, int max) {
    Random rand = new Random();
    return rand.nextInt((max - min) + 1) + min;
  }

  // Rebuilds the list from every row of the chat table, then creates the adapter and scrolls to
  // the end. An exception inside the loop stops reading further rows, but the adapter is still
  // built with the rows read so far.
  public void loadMessages() {
    messages = new ArrayList<>();
    try {

      // Rows come back in the table's stored order. No sorting is done here.
      Cursor result = chatDatabase.query("select * from chat");

      // Today's date as yyyy-MM-dd, used only to decide how much of each row's creation time to
      // show.
      SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
      String now = dateformat.format(new Date());

      while (result.moveToNext()) {
        ChatMessage message = new ChatMessage();
        message.setText("" + result.getString(result.getColumnIndex("message")));
        message.setImageName("" + result.getString(result.getColumnIndex("image")));
        message.setAudioPath("" + result.getString(result.getColumnIndex("voice")));
        message.setCaption("" + result.getString(result.getColumnIndex("video")));
        message.setSenderId(result.getInt(result.getColumnIndex("sender_id")));
        message.setReceiverId(result.getInt(result.getColumnIndex("receiver_id")));
        message.setLocation(result.getString(result.getColumnIndex("location")));
        message.setViewType(result.getInt(result.getColumnIndex("id")));
        message.setAttachment(result.getString(result.getColumnIndex("local_image_path")));
        message.setLocalVoicePath(result.getString(result.getColumnIndex("local_voice_path")));
        String time;

        // For a creation time laid out as date, space, time, characters 11 to 18 are the hh:mm:ss
        // part, so messages from today show only the time and older ones show the full string.
        if (result.getString(result.getColumnIndex("created_time")).contains(now)) {
          time = result.getString(result.getColumnIndex("created_time")).substring(11, 19);
        } else {
          time = result.getString(result.getColumnIndex("created_time"));
        }

        message.setTimestamp(time);
        // Placeholder audio length, later replaced through onTimeChanged when the adapter reports
        // the real length.
        message.setTimeText("0:0");

        // The sent column drives the delivery status that the adapter shows: 1 once the server
        // accepted the message.
        message.setStatus(result.getInt(result.getColumnIndex("sent")));

        try {
          // Rows without a stored image make the decode fail and land in the catch, leaving the
          // message without an image. An exception here does not stop the outer loop.
          byte[] data = result.getBlob(result.getColumnIndex("temp_image"));
          image = new ImageHolder();
          image.setBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));

          message.setImage(image);
        } catch (Exception e) {
          e.getStackTrace();
        }

        messages.add(message);
      }
      if (result != null) {
        result.close();
      }
    } catch (Exception e) {
      e.getStackTrace();
    }

    chatListView = (ListView) rootView.findViewById(R.id.chatListView);
    // Passing this fragment as the listener routes the adapter's audio-length updates to
    // onTimeChanged.
    chatAdapter = new ChatAdapter(getActivity(), messages, this);

    chatListView.setAdapter(chatAdapter);

    chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      }
    });

    // Scrolls so that the newest, last-loaded message is visible.
    chatListView.setSelection(messages.size() - 1);
  }

  // Called by ChatAdapter with a message's audio-length text. The whole list is redrawn to show
  // it.
  @Override public void onTimeChanged(ChatMessage message, String audioLength) {
    message.setTimeText(audioLength);
    chatAdapter.notifyDataSetChanged();
  }

  // Runs on the Timer's own thread once a second and posts the formatted mm:ss text to the
  // TextView's UI thread. For 75,300 ms elapsed it shows 01:15. Minutes wrap each hour, so
  // 3,660,000 ms shows 01:00.
  class RecordTimerTask extends TimerTask {
    @Override public void run() {
      sessionMillis = SystemClock.uptimeMillis() - recordStartTime;
      elapsedMillis = previousElapsed + sessionMillis;

      final String newText = String.format("%02d:%02d",
          TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) - TimeUnit.HOURS.toMinutes(
              TimeUnit.MILLISECONDS.toHours(elapsedMillis)),
          TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(
              TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)));

      long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(
          TimeUnit.MILLISECONDS.toMinutes(elapsedMillis));

      recordTimeTextView.post(new Runnable() {
        @Override public void run() {
          if (recordTimeTextView != null) {
            recordTimeTextView.setText(newText);
          }
        }
      });
    }
  }

  // Builds a new path named after the current millisecond in the recording folder on external
  // storage, creating the folder when missing. The path is stored in audioFilePath and returned
  // for the recorder.
  private String createAudioFile() {
    String file_name = String.valueOf(System.currentTimeMillis());

    String path = Environment.getExternalStorageDirectory().getPath();
    File output = new File(path, recordingFolder);

    if (output.exists() == false) {
      output.mkdirs();
    }

    file_name = file_name + ".mp3";

    String destinatio_location = output.getAbsolutePath() + "/" + file_name;

    audioFilePath = destinatio_location;

    return audioFilePath;
  }

  private void startRecording() {
    vibrate2();
    recorderLayout.setVisibility(View.VISIBLE);
    // The timer's first tick comes after one second, so the display stays 00:00 for the first
    // second. A hold shorter than that is treated as empty by stopAndSendRecording.
    recordStartTime = SystemClock.uptimeMillis();
    recordTimer = new Timer();
    recordTimer.schedule(new RecordTimerTask(), 1000, 1000);

    recorder = new MediaRecorder();
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    // The format has to be set after the source and before the output file and encoder, because
    // MediaRecorder accepts these calls only in that state order, followed by prepare and start.
    recorder.setOutputFormat(outputFormats[outputFormatIndex]);
    recorder.setOutputFile(createAudioFile());
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    try {
      // If prepare or start fails, the error is only logged and recorder stays non-null, so the
      // later stop call falls into its catch.
      recorder.prepare();
      recorder.start();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // Hides the recorder bar and stops the clock, then decides by the displayed time. A display of
  // 00:00 means a hold under one second, and the recording is discarded. Otherwise the file is
  // attached to a new voice message and sent.
  @SuppressLint("SetTextI18n")
  private void stopAndSendRecording() {
    recorderLayout.setVisibility(View.GONE);
    recordTimer.cancel();

    if (recordTimeTextView.getText().toString().equals("00:00")) {

      if (recorder != null) {
        try {
          recorder.stop();
          recorder.reset();
          recorder.release();
        } catch (Exception e) {
          e.printStackTrace();
        }

        recorder = null;
      }
    } else {
      // The display is reset before the next press, which also lets a later cancel-then-release
      // pass the 00:00 check.
      recordTimeTextView.setText("00:00");
      vibrate2();
      if (recorder != null) {
        try {
          recorder.stop();
          recorder.reset();
          recorder.release();
        } catch (Exception e) {
          e.getStackTrace();
        }
        try {
          ChatMessage newMessage1 = new ChatMessage();

          messageId = randomInRange(1, 2000000000);
          newMessage1.setViewType(messageId);
          newMessage1.setTimestamp("                      ");
          newMessage1.setText("");
          newMessage1.setSeen(false);
          newMessage1.setImageName("");
          // messageId plus the uptime value is a numeric sum that is then joined to the extension,
          // so id 1,500 at uptime 90,000 gives 91500.mp3. This name is what the server receives as
          // file_name.
          newMessage1.setAudioPath(messageId + SystemClock.uptimeMillis() + ".mp3");
          newMessage1.setCaption("");
          newMessage1.setLocation("");
          newMessage1.setPlaying(false);
          newMessage1.setSenderId(sharedPreferences.getInt("id", -1));
          ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

          BufferedInputStream in = new BufferedInputStream(new FileInputStream(audioFilePath));

          int buf = 0;
          byte[] buffer1 = new byte[1024];

          while ((buf = in.read(buffer1)) > 0) {
            byteBuffer.write(buffer1, 0, buf);
          }

          byteBuffer.flush();
          // The local recording path is what sendToServer later reads and encodes for upload.
          newMessage1.setLocalVoicePath(audioFilePath);

          sendMessage(newMessage1, 0);

          if (mediaPlayer != null) mediaPlayer.stop();
          if (mediaPlayer != null) mediaPlayer.release();
          // Plays the sent sound only when building and queuing the message did not throw.
          mediaPlayer = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.sent);
          mediaPlayer.start();
        } catch (Exception e) {
          e.printStackTrace();
        }
        // recorder is cleared so that a later cancel or release does not stop an already released
        // recorder.
        recorder = null;
      }
    }
  }

  // Short 300 ms buzz at the start and end of a recording. A missing vibrator service or a
  // detached fragment is caught and logged.
  private void vibrate2() {
    try {
      Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(300);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Adds an optional product card and then the message. With notItem false, the card built from
  // the arguments' productId, title, priceAfter and image goes in first, so it sits above the
  // user's first message.
  public void sendMessage(ChatMessage message, int type) {

    if (!notItem) {
      SimpleDateFormat dateformat = new SimpleDateFormat("hh:mm aa");

      String currentTimestamp = dateformat.format(new Date());
      // Only this first message gets a real clock time here. Messages sent later keep the
      // timestamp their builder set.
      message.setTimestamp(currentTimestamp); //will display „09:16 PM“

      ChatMessage productMessage = new ChatMessage();
      productMessage.setViewType(messageId);
      productMessage.setImage(null);
      productMessage.setTypeId(getArguments().getInt("productId"));

      // Title and price on two lines. For example, title Lamp and priceAfter 12.5 give Lamp, a
      // line break, and 12.5.
      productMessage.setText(getArguments().getString("title") + "\n" + getArguments().getDouble("priceAfter"));
      productMessage.setSeen(false);
      productMessage.setAttachment("");
      productMessage.setImageName(getArguments().getString("image"));
      productMessage.setAudioPath("");
      productMessage.setCaption("");
      productMessage.setSenderId(sharedPreferences.getInt("id", -1));
      productMessage.setLocation("");
      productMessage.setPlaying(false);

      addMessage(productMessage, 0);
      // Cleared after the first card, so later sends in the same session add no more product
      // cards.
      notItem = true;
    }

    addMessage(message, type);
  }

  // Type 1 marks an incoming message that is only shown. Any other type is saved first and takes
  // the value saveChatMessage returns as its view type, which the poller and markSent later match
  // against row ids.
  public void addMessage(ChatMessage ournewMessage, int type) {
    if (type != 1) ournewMessage.setViewType(new AppHelper().saveChatMessage(ournewMessage, type, chatDatabase));

    // The list and adapter are changed on the UI thread, and the list scrolls to the new last row.
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        messages.add(ournewMessage);
        chatAdapter.notifyDataSetChanged();
        chatListView.setSelection(chatAdapter.getCount() - 1);
      }
    });
  }

  // Handles request 1 (gallery or camera picture) by showing a preview with send and cancel, and
  // request 2 (place search) by moving the map to the picked place.
  @Override public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

    if (resultCode == Activity.RESULT_OK && requestCode == 1) {

      // Gallery results carry a content Uri. The camera result without an output file carries none
      // and is handled below.
      Uri selectedImage = imageReturnedIntent.getData();
      if (selectedImage == null) {
        // the camera, given no file to write to, hands its picture back as a bitmap
        File photo = new File(getActivity().getCacheDir(), System.currentTimeMillis() + ".jpg");
        // The bitmap extra is written to a JPEG at quality 100 in the cache directory so that the
        // rest of the flow can work from a file path.
        try {
          FileOutputStream out = new FileOutputStream(photo);
          ((Bitmap) imageReturnedIntent.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        selectedImage = Uri.fromFile(photo);
      }
      // attachedPath is read again by the preview's send button, so it must keep pointing at this
      // picture until the dialog closes.
      attachedPath = fileHelper.getPath(getActivity(), selectedImage);

      final Dialog dialog = new Dialog(getActivity());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.attach_image);
      try {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
      } catch (Exception e) {
        e.getStackTrace();
      }
      ImageView attachImage = (ImageView) dialog.findViewById(R.id.attachImage);
      Button sendButton = (Button) dialog.findViewById(R.id.send);
      Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

      File imgFile = new File(attachedPath);

      // A path that does not exist on disk skips compression, and the dialog shows no preview.
      if (imgFile.exists()) {
        ImageCompressor compressor = new ImageCompressor(getActivity());

        // The compressed holder is both shown in the preview and attached to the message, so the
        // list can draw it before upload.
        image = compressor.compressImage(attachedPath, imgFile.getName());
        if (image == null) return;   // not a picture

        attachImage.setImageBitmap(image.getBitmap());
      }
      sendButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          ChatMessage ournewMessage = new ChatMessage();

          File imgFile = new File(attachedPath);

          ournewMessage.setViewType(messageId);
          ournewMessage.setImage(image);
          ournewMessage.setTimestamp("                      ");
          ournewMessage.setText("");
          ournewMessage.setSeen(false);
          // The upload name is the current milliseconds followed by the local file name, which
          // keeps repeated sends of the same file apart.
          ournewMessage.setImageName(System.currentTimeMillis() + imgFile.getName());
          // The full local path is kept so that sendToServer can compress the picture again from
          // disk when it uploads.
          ournewMessage.setAttachment(attachedPath);
          ournewMessage.setAudioPath("");
          ournewMessage.setCaption("");
          ournewMessage.setSenderId(sharedPreferences.getInt("id", -1));
          ournewMessage.setLocation("");
          ournewMessage.setPlaying(false);

          sendMessage(ournewMessage, 0);

          dialog.cancel();
        }
      });

      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          dialog.cancel();
        }
      });

      dialog.show();
    }

    // Request code 1 also falls into default here and leaves at the result-code check.
    switch (requestCode) {
      case 2:
        try {
          // context is assigned in setupMap, which also wires the control that opens the place
          // search, so it is set before a code 2 result can arrive.
          if (resultCode == Activity.RESULT_OK) {
            LatLng placeLatLng =
                com.google.android.gms.location.places.ui.PlaceAutocomplete.getPlace(context, imageReturnedIntent).getLatLng();
            CameraPosition cameraPosition =
                new CameraPosition.Builder().target(placeLatLng).zoom(19.0F).tilt(70.0F).build();
            // setMyLocationEnabled requires a location permission, so without fine or coarse
            // permission the camera is not moved either.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
              return;
            }
            map.setMyLocationEnabled(true);
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
          }
          break;
        } catch (Exception e) {
          e.getStackTrace();
          break;
        }
      default:
        // Only result code 2 goes on to read the autocomplete status, and that status is not used
        // further.
        if (resultCode != 2) {
          break;
        }
        try {
          com.google.android.gms.location.places.ui.PlaceAutocomplete.getStatus(context, imageReturnedIntent);
          break;
        } catch (Exception e) {
          e.getStackTrace();
          break;
        }
    }
  }

  // Builds the upload request for one message and marks its row by the reply. The message type is
  // taken from the first non-empty field in the order text, image, voice, location, so a message
  // with empty text and image x.jpg goes as type 2.
  public void sendToServer(ChatMessage message) {
    final JSONObject params = new JSONObject();

    try {
      params.put("method", "chat");
      params.put("message", message.getText());
      params.put("voice", message.getAudioPath());
      params.put("image", message.getImageName());
      params.put("location", message.getLocation());
      params.put("message_id", message.getViewType());
      params.put("sender_id", message.getSenderId());
      params.put("receiver_id", message.getReceiverId());
      // With no saved name the sender is shown as Customer followed by the local id, for example
      // Customer 57.
      params.put("name", sharedPreferences.getString("name", "").equals("") ? "Customer "
          + sharedPreferences.getInt("id", 0) : sharedPreferences.getString("name", ""));
      // With no saved avatar the request names nophoto.jpg.
      params.put("profile_image",
          sharedPreferences.getString("photo", "").equals("") ? "nophoto.jpg"
              : sharedPreferences.getString("photo", ""));
      params.put("google_id", sharedPreferences.getString("googleId", "tes"));
      params.put("is_user", 1);
      if (!message.getText().equals("")) params.put("type", 1);
      else if (!message.getImageName().equals("")) {
        params.put("type", 2);
        // The picture is compressed again from its local attachment path at send time rather than
        // reusing the list's bitmap, since markSent and the poller may have dropped that.
        ImageCompressor compressor = new ImageCompressor(getActivity());
        ImageHolder compressed = compressor.compressImage(message.getAttachment(), message.getImageName());
        byte[] b = compressed.getStream().toByteArray();
        // Flag 0 is Base64.DEFAULT, which wraps the output into lines.
        params.put("file_data", Base64.encodeToString(b, 0));
        params.put("file_name", message.getImageName());
      } else if (!message.getAudioPath().equals("")) {
        try {
          params.put("type", 3);

          // The voice file is read from the local path saved when recording stopped. An encoding
          // failure is caught, so the request still goes out with type 3 but without file data.
          params.put("file_data", fileHelper.encodeFile(message.getLocalVoicePath()));

          params.put("file_name", message.getAudioPath());
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (!message.getLocation().equals("")) {
        params.put("type", 4);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // A null context is passed to ApiRequest.
    ApiRequest apiRequest = new ApiRequest(null, new ApiRequest.JsonResponseListener() {
      @Override public void onResponse(JsonResponse result) {

        // Any reply body that contains ok counts as success. Anything else counts as failure and
        // puts the row back into the unsent queue.
        if (result.getBody().contains("ok")) {

          // Success also clears the stored preview blob, matching markSent's removal of the
          // in-memory bitmap.
          chatDatabase.execute("update chat set sent=1 , temp_image = null where id = " + message.getViewType());
          // The list update is posted to the main-thread handler, so it runs on the UI thread
          // whatever thread the response arrives on.
          handler.post(new Runnable() {
            @Override public void run() {
              markSent(message.getViewType());
              chatAdapter.notifyDataSetChanged();
            }
          });
        } else {
          chatDatabase.execute("update chat set sent=0 where id = " + message.getViewType());
        }
        // Reposted after success and failure alike, so the chain of polls started in onCreateView
        // continues one second after each reply.
        handler.postDelayed(sentPoller, 1 * 1000);
      }
    });
    apiRequest.execute(params);
  }

  // Finds the first list entry whose view type equals the row id, sets its status to sent and
  // drops its bitmap. When nothing matches, the list is left unchanged.
  public void markSent(int messageId) {
    int i = 0;
    while (i < messages.size()) {
      if (messages.get(i).getViewType() == messageId) {
        ChatMessage changedMessage = messages.get(i);
        changedMessage.setStatus(1);
        changedMessage.setImage(null);
        messages.set(i, changedMessage);
        chatAdapter.notifyDataSetChanged();
        break;
      }
      i++;
    }
  }

  // The incoming-message receiver is registered only while the screen is resumed, matching the
  // unregister in onPause.
  @Override public void onResume() {
    AppHelper.isConnected = true;
    isForeground = true;
    // The flags set here are cleared again in onPause.
    getActivity().registerReceiver(messageReceiver, new IntentFilter("messageIntent"));
    super.onResume();
  }

  @Override public void onPause() {
    AppHelper.isConnected = false;
    isForeground = false;
    getActivity().unregisterReceiver(messageReceiver);

    super.onPause();
  }

  // Wires the location dialog after it is shown: finds the map fragment, hooks the locality field
  // to the place search, asks for the map and connects the location client, creating the client on
  // first use.
  public void setupMap() {
    context = getActivity();

    // The map fragment is found through the activity's own fragment manager by id, so the lookup
    // succeeds only while the dialog's layout with that id is attached.
    MapFragment mapFragment =
        ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.locationMap));
    locationMarkerText = (TextView) locationDialog.findViewById(R.id.locationMarkertext);
    addressEditText = (EditText) locationDialog.findViewById(R.id.Address);
    localityTextView = (TextView) locationDialog.findViewById(R.id.Locality);
    localityTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        openPlacePicker();
      }
    });
    try {
      // getMapAsync calls onMapReady on this fragment once the map is available.
      mapFragment.getMapAsync(this);
    } catch (Exception e) {
      e.getStackTrace();
    }
    addressReceiver = new AddressResultReceiver(new Handler());
    // The client is built once and reused. Each setupMap call reconnects it, which leads to
    // onConnected.
    if (apiClient == null) buildApiClient();
    apiClient.connect();
  }

  // Keeps the map and listens to camera moves. Every move turns the screen-centre point into the
  // label text and locationString, and starts a fresh reverse-geocoding task for the address
  // field.
  @Override public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
    Log.d(logTag, "OnMapReady");
    map = googleMap;
    map.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
      @Override public void onCameraChange(CameraPosition cameraPosition) {
        Log.d("Camera postion change", cameraPosition + "");
        currentLatLng = cameraPosition.target;

        // Clears any markers or overlays on each camera move.
        map.clear();
        try {
          Location location = new Location("");
          location.setLatitude(currentLatLng.latitude);
          location.setLongitude(currentLatLng.longitude);
          locationMarkerText.setText("Lat : " +
              (currentLatLng.latitude) +
              "," +
              "Long : " +
              currentLatLng.longitude);
          // The trailing 1 marks a point chosen on the map. fetchLocation writes 0 for the device
          // fix.
          locationString = currentLatLng.latitude + "|" + currentLatLng.longitude + "|1";

          // cancel(true) on an unfinished task keeps its onPostExecute from running, so only the
          // newest lookup writes the address.
          if (addressTask != null) {
            addressTask.cancel(true);
          }

          addressTask = new ReverseGeocodeTask();

          addressTask.execute(currentLatLng);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  // With either location permission, centres the map on the last known fix, then asks for
  // high-accuracy updates every 10 s, with 5 s at the fastest. onLocationChanged removes the
  // updates after the first one.
  @Override public void onConnected(Bundle connectionHint) {
    if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      Location lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
      if (lastLocation != null) {
        // Move the map to the last location
        moveMapTo(lastLocation);
        Log.d(logTag, "ON connected");
      } else {
        try {
          com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      try {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override public void onConnectionSuspended(int i) {
    Log.i(logTag, "Connection suspended");
    // Reconnects right away after a suspension. onConnected then runs again and requests updates
    // again.
    apiClient.connect();
  }

  // Moves the map to the first update and then removes the updates, so each connection gives a
  // single live fix.
  @Override public void onLocationChanged(Location location) {

    try {
      if (location != null) {
        moveMapTo(location);
      }

      com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void onConnectionFailed(ConnectionResult connectionResult) {
  }

  // Registers this fragment for connection, failure and location callbacks, using only the
  // location services API.
  protected synchronized void buildApiClient() {
    apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(getActivity())
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(com.google.android.gms.location.LocationServices.API)
        .build();
  }

  @Override public void onStart() {
    super.onStart();
    try {
      // apiClient stays null until the location dialog is first opened. Until then connect throws,
      // and the exception is caught, so starting the screen does nothing here.
      apiClient.connect();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void onStop() {
    super.onStop();
    try {
      // Disconnects only a connected client, so an onStop before the first setupMap, with the
      // client still null, passes through.
      if (apiClient != null && apiClient.isConnected()) {
        apiClient.disconnect();
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  // Animates the camera to the given fix at zoom 19 and tilt 70 and shows the coordinates. It
  // needs a location permission, and shows a toast when the map is not ready yet.
  private void moveMapTo(Location location) {
    Log.d(logTag, "Reaching map" + map);

    if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {

      if (map != null) {
        map.getUiSettings().setZoomControlsEnabled(false);
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition cameraPosition =
            new CameraPosition.Builder().target(latLng).zoom(19.0F).tilt(70.0F).build();

        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
        locationMarkerText.setText("Lat : " +
            (location.getLatitude()) +
            "," +
            "Long : " +
            location.getLongitude());
      } else {
        Toast.makeText(getActivity(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
      }
    }
  }

  // Joins all address lines of the first geocoder match, each followed by a line break. An empty
  // result list throws on get(0) and returns an empty string, as does an address with no lines,
  // whose maximum line index is -1.
  private String reverseGeocode(double latitude, double longitude) {
    Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
    try {
      // Geocoder lookups can block on network I/O, which is why this runs only inside
      // ReverseGeocodeTask's background step.
      List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

      if (addresses != null) {
        Address returnedAddress = addresses.get(0);
        StringBuilder strReturnedAddress = new StringBuilder("");
        for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
          strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
        }
        return strReturnedAddress.toString();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  // Opens the place search screen with request code 2. Play services errors are shown as the
  // library's repair dialog or as a toast.
  private void openPlacePicker() {
    try {
      com.google.android.gms.location.places.ui.PlaceAutocomplete.IntentBuilder builder =
          new com.google.android.gms.location.places.ui.PlaceAutocomplete.IntentBuilder(1);
      Intent intent = builder.build(getActivity());
      startActivityForResult(intent, 2);
    } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
      com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), e.getConnectionStatusCode(), 0).show();
    } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
      String errorMessage =
          "Google Play Services is not available: " + com.google.android.gms.common.GoogleApiAvailability.getInstance()
              .getErrorString(e.errorCode);
      Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
    }
  }

  class AddressResultReceiver extends ResultReceiver {
    AddressResultReceiver(Handler handler) {
      super(handler);
    }
  }

  // Runs reverseGeocode off the main thread and writes the result into the address field.
  public class ReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {

    /**
     * The passed coordinates are ignored and the currentLatLng field is read when the task runs,
     * so it uses the camera target at that moment.
     */
    @Override protected String doInBackground(LatLng... latLngs) {
      return reverseGeocode(currentLatLng.latitude, currentLatLng.longitude);
    }

    @Override protected void onPostExecute(String address) {
      showAddress(address);
    }

    // This is called when doInBackground() is finished.
    protected void showAddress(String address) {
      // Runs from onPostExecute on the UI thread, which is why it can set the EditText directly.
      addressEditText.setText(address);
      super.onPostExecute(address);
    }
  }

  // Releases the last sound player and resets the foreground flag.
  @Override public void onDestroy() {
    isForeground = false;
    if (mediaPlayer != null) mediaPlayer.release();
    if (getActivity().isFinishing()) locationDialog = null;   // it holds the finishing activity

    super.onDestroy();
  }

  // Inserts a single auto-reply row into the chat table when the chat_reply setting is 1 and no
  // reply has been added before. The autoReply preference flag prevents a second insert on later
  // opens.
  public void addAutoReply() {
    if (AppHelper.getSetting(getActivity(), "chat_reply").equals("1")
        && !sharedPreferences.getBoolean("autoReply", false)) {
      ContentValues cv = new ContentValues();
      cv.put("message", AppHelper.getSetting(getActivity(), "reply"));
      cv.put("voice", "");
      cv.put("image", "");
      cv.put("location", "");
      // Fixed sender and receiver ids identify the auto-reply row. They differ from the local
      // user's id.
      cv.put("sender_id", 456723625);
      cv.put("receiver_id", 435363475);
      cv.put("local_image_path", "");
      cv.put("local_voice_path", "");
      // Marking the row as sent keeps the poller from ever uploading it.
      cv.put("sent", 1);
      // An empty creation time does not contain today's date, so loadMessages shows this empty
      // string as the timestamp.
      cv.put("created_time", "");
      cv.put("temp_image", "");
      chatDatabase.insert("chat", cv);

      SharedPreferences.Editor sharedPreferencesEdit =
          getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit();
      sharedPreferencesEdit.putBoolean("autoReply", true);
      sharedPreferencesEdit.commit();
    }
  }

  // Asks for a display name and avatar. The dialog cannot be dismissed by back or by tapping
  // outside, and cancel finishes the activity, so the chat continues only after the server accepts
  // a name.
  public void showNameDialog() {
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.add_name);
    dialog.setCancelable(false);
    final Button sendButton = (Button) dialog.findViewById(R.id.send);
    Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
    final CircularImageView boy = (CircularImageView) dialog.findViewById(R.id.boy);
    final CircularImageView girl = (CircularImageView) dialog.findViewById(R.id.girl);
    final TextView nameView = (TextView) dialog.findViewById(R.id.name);
    boy.setBorderColor(Color.parseColor(AppHelper.primaryColor));
    girl.setBorderColor(0);
    try {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    } catch (Exception e) {
      e.getStackTrace();
    }
    // Boy and girl act as a two-way choice. Each tap moves the highlighted border and sets
    // avatarFileName, which is temp_boy.png by default.
    boy.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        girl.setBorderColor(0);
        boy.setBorderColor(Color.parseColor(AppHelper.primaryColor));
        avatarFileName = "temp_boy.png";
      }
    });
    girl.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        boy.setBorderColor(0);
        girl.setBorderColor(Color.parseColor(AppHelper.primaryColor));
        avatarFileName = "temp_girl.png";
      }
    });
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View arg0) {

        final ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
          @Override public void onResponse(JsonResponse result) {
            // Only a body of exactly 1 saves the name and avatar locally and closes the dialog. A
            // connection error shows an alert, and any other reply leaves the dialog open for
            // another try.
            if (result.getBody().equals("1")) {
              SharedPreferences.Editor sharedPreferencesEdit =
                  getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit();
              sharedPreferencesEdit.putString("name", "" + nameView.getText());
              sharedPreferencesEdit.putString("photo", "" + avatarFileName);
              sharedPreferencesEdit.commit();
              dialog.cancel();
              // The field is re-read after the commit so that sendToServer picks up the new name
              // and photo.
              sharedPreferences = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
            } else if (result.getStatus().equals("ConnectionError")) {
              // Shows the connection-error message while the dialog stays open.
              Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
            }
          }
        });
        JSONObject params = new JSONObject();

        try {
          params.put("method", "add_name");
          params.put("id", sharedPreferences.getInt("id", 0));
          params.put("name", "" + nameView.getText());
          params.put("photo", avatarFileName);
        } catch (Exception e) {
        }

        apiRequest.execute(params);
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        dialog.cancel();
        // Closes the activity as well, since the chat needs a name.
        getActivity().finish();
      }
    });

    dialog.show();
  }
}
