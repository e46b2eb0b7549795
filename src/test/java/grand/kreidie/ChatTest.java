/*
 * Robolectric tests of the Chat fragment. They cover opening it and the name dialog, sending text,
 * pictures, voice and locations, upload retries, polling after leaving, and voice playback. A sent
 * message is stored in chat.chatDatabase with sent 0 and shown with a clock icon. It is then
 * uploaded to ShopServer, whose messages list and files map the tests read back, and on success it
 * turns to sent 1 with a done icon. Helpers build rows through the adapter, read icon resource ids
 * from drawable shadows, and answer pickers through the activity shadow. The asserted message
 * types are 1 for text, 2 for picture, 3 for voice and 4 for location.
 */
package grand.kreidie;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import grand.kreidie.server.ShopServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    /** Opens the chat with the toolbar's chat icon of the page the start shows. */
    static Chat openChat(MainPage home) throws Exception {
        // The toolbar chat icon starts a new MainPage activity, and the next line builds it from
        // that intent.
        home.findViewById(R.id.chat).performClick();
        MainPage page = TestApp.startMainPage(shadowOf(home).getNextStartedActivity());
        return (Chat) page.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static View row(Chat chat, int position) {
        // A null convertView makes the adapter build a fresh row, so each call reflects the
        // current messages.
        return chat.chatListView.getAdapter().getView(position, null, chat.chatListView);
    }

    static View lastRow(Chat chat) {
        // On an empty adapter the position would be -1, so callers use it only once a row exists.
        return row(chat, chat.chatListView.getAdapter().getCount() - 1);
    }

    static int icon(View row) {
        // getCreatedFromResId gives the resource the drawable was loaded from, compared below with
        // R.mipmap.clock_icon and R.mipmap.done_icon.
        return shadowOf(((ImageView) row.findViewById(R.id.deliveredImageView)).getDrawable()).getCreatedFromResId();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The server's stored chat message with this key and value, or null. */
    static JSONObject stored(String key, String value) {
        // Returns the first match in server order. optString keeps messages that lack the key from
        // throwing.
        for (JSONObject message : ShopServer.messages) if (message.optString(key).equals(value)) return message;
        return null;
    }

    static int sentFlag(Chat chat, String column, String value) {
        // Reads the sent column of the matching local row: the tests expect 0 while the upload is
        // pending and 1 after it.
        Cursor cursor = chat.chatDatabase.query("select sent from chat where " + column + " = '" + value + "'");
        cursor.moveToFirst();
        int sent = cursor.getInt(0);
        cursor.close();
        return sent;
    }

    static Chat sendText(MainPage home, String text) throws Exception {
        // Opens a fresh chat each call, so the message goes through a newly started page.
        Chat chat = openChat(home);
        chat.messageEditText.setText(text);
        chat.sendButton.performClick();
        return chat;
    }

    @Test
    public void openingAsksForANameThenShowsTheStoredMessagesWithTheAutoReplyOnce() throws Exception {
        MainPage home = TestApp.startFromSplash(null);
        Chat chat = openChat(home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.name)).setText("Rana");
        dialog.findViewById(R.id.girl).performClick();
        dialog.findViewById(R.id.send).performClick();
        // The dialog closes only after the name is taken, so the checks below wait for it.
        TestApp.waitUntil(() -> !dialog.isShowing());

        // The id is read from the "userSetting" preferences; 0 is the fallback if none was saved.
        int id = home.getSharedPreferences("userSetting", Context.MODE_PRIVATE).getInt("id", 0);
        JSONObject user = null;
        for (JSONObject stored : ShopServer.users) if (stored.getInt("id") == id) user = stored;
        assertEquals("Rana", user.getString("name"));
        // Choosing girl in the dialog stores the photo name temp_girl.png for the user.
        assertEquals("temp_girl.png", user.getString("photo"));
        assertEquals(1, chat.chatListView.getAdapter().getCount());
        View reply = row(chat, 0);
        assertEquals(AppHelper.getSetting(home, "reply"), text(reply, R.id.messageDetailsTextView));
        // The auto-reply is incoming, so it carries no delivered icon.
        assertEquals(View.GONE, reply.findViewById(R.id.deliveredImageView).getVisibility());

        Chat again = openChat(home);
        // Reopening shows no new name dialog, and the reply is not added a second time.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, again.chatListView.getAdapter().getCount());
        assertEquals(AppHelper.getSetting(home, "reply"), text(row(again, 0), R.id.messageDetailsTextView));
    }

    @Test
    public void chatAboutAnItemOpenedFromTheDrawerShowsItsCard() throws Exception {
        View item = ItemDetailsTest.open(DrawerTest.startHome(), 2);   // item 101, opened with only its id
        item.findViewById(R.id.chat).performClick();
        Chat chat = (Chat) DrawerTest.top(TestApp.startMainPage(ItemDetailsTest.started(item)));
        chat.messageEditText.setText("Is it in stock?");
        chat.sendButton.performClick();
        // The item card sits just before the typed message, so it is the second-to-last row. Its
        // text is the name, a newline, then the price.
        View card = row(chat, chat.chatListView.getAdapter().getCount() - 2);
        assertEquals("Nova 1 phone\n130.0", text(card, R.id.messageDetailsTextView));
    }

    @Test
    public void sendingTextSavesItUploadsItAndMarksItSent() throws Exception {
        Chat chat = sendText(TestApp.startFromSplash(null), "Is the Nova phone in stock?");

        View pending = lastRow(chat);
        assertEquals("Is the Nova phone in stock?", text(pending, R.id.messageDetailsTextView));
        // Right after sending, the row shows the clock until the upload answers.
        assertEquals(R.mipmap.clock_icon, icon(pending));
        TestApp.waitUntil(() -> stored("message", "Is the Nova phone in stock?") != null);
        JSONObject message = stored("message", "Is the Nova phone in stock?");
        assertEquals(1, message.getInt("type"));
        TestApp.waitUntil(() -> icon(lastRow(chat)) == R.mipmap.done_icon);
        assertEquals(1, sentFlag(chat, "message", "Is the Nova phone in stock?"));
    }

    @Test
    public void aFailedUploadStaysUnsentAndIsRetriedWhenTheServerAnswersAgain() throws Exception {
        MainPage home = TestApp.startFromSplash(null);
        // Stopping the server makes the upload fail. The finally block restarts it even if an
        // assert fails, so later steps and tests have a server.
        ShopServer.stop();
        Chat chat;
        try {
            chat = sendText(home, "Anyone there?");
            // Gives the failed attempts time to run while the row stays unsent.
            TestApp.idle(2500);
            assertEquals(0, sentFlag(chat, "message", "Anyone there?"));
            assertEquals(R.mipmap.clock_icon, icon(lastRow(chat)));
        } finally {
            TestApp.startServer();
        }
        // After the restart the message arrives with no user action, so a pending row is retried
        // on its own.
        TestApp.waitUntil(() -> stored("message", "Anyone there?") != null);
        TestApp.waitUntil(() -> icon(lastRow(chat)) == R.mipmap.done_icon);
        assertEquals(1, sentFlag(chat, "message", "Anyone there?"));
    }

    @Test
    public void anImageIsUploadedWithItsFileData() throws Exception {
        MainPage home = TestApp.startFromSplash(null);
        Chat chat = openChat(home);
        File photo = new File(home.getCacheDir(), "shelf.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A real JPEG is written so the uploaded bytes can be checked: JPEG files begin with FF
        // D8.
        Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        chat.attachmentButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.attachImageLayout).performClick();
        Activity page = chat.getActivity();
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // Answers the image picker with the file's Uri, which opens a preview dialog whose send
        // button is tapped next.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();

        assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.imageLayout).getVisibility());
        TestApp.waitUntil(() -> icon(lastRow(chat)) == R.mipmap.done_icon);
        JSONObject message = stored("image", chat.messages.get(chat.messages.size() - 1).getImageName());
        assertEquals(2, message.getInt("type"));
        // The uploaded name is found through the last message's image name and ends with the
        // picked file's name.
        assertTrue(message.getString("image").endsWith("shelf.jpg"));
        // Uploaded files are keyed by "files/chat/" plus the stored name.
        byte[] file = ShopServer.files.get("files/chat/" + message.getString("image"));
        assertEquals((byte) 0xFF, file[0]);
        assertEquals((byte) 0xD8, file[1]);
    }

    @Test
    public void aVoiceMessageIsUploadedWithItsFileDataAndAQuickTapSendsNothing() throws Exception {
        Chat chat = openChat(TestApp.startFromSplash(null));
        long now = SystemClock.uptimeMillis();
        byte[] voice = {1, 2, 3, 4, 5, 6, 7, 8};
        int shown = chat.messages.size();
        chat.sendButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // An empty file exists at audioFilePath, as the recorder would leave one.
        new FileOutputStream(chat.audioFilePath).close();
        chat.sendButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        // A release 100 ms after the press counts as a quick tap, so no message is added.
        assertEquals(shown, chat.messages.size());

        chat.sendButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        FileOutputStream out = new FileOutputStream(chat.audioFilePath);   // what the recorder writes
        out.write(voice);
        out.close();
        // Waits until the record timer has moved past 00:00 before releasing.
        TestApp.waitUntil(() -> !chat.recordTimeTextView.getText().toString().equals("00:00"));
        chat.sendButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 5, 5, 0));

        assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.voiceLayout).getVisibility());
        TestApp.waitUntil(() -> icon(lastRow(chat)) == R.mipmap.done_icon);
        String name = chat.messages.get(chat.messages.size() - 1).getAudioPath();
        assertEquals(3, stored("voice", name).getInt("type"));
        // The server's file holds exactly the eight bytes written at audioFilePath.
        assertArrayEquals(voice, ShopServer.files.get("files/chat/" + name));
    }

    @Test
    public void currentLocationSendsThePosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.9);
        here.setLongitude(35.5);
        // Permission, an enabled GPS provider and a last known fix are set before the chat opens,
        // so sending a location has a position to read.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Chat chat = openChat(TestApp.startFromSplash(null));

        chat.attachmentButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sendLocationLayout).performClick();

        assertEquals("Current Location", text(lastRow(chat), R.id.addressTextView));
        // The position is stored as latitude, longitude and a third field joined by "|".
        TestApp.waitUntil(() -> stored("location", "33.9|35.5|0") != null);
        assertEquals(4, stored("location", "33.9|35.5|0").getInt("type"));
    }

    @Test
    public void anAnswerAfterLeavingTheChatIsKeptAsSent() throws Exception {
        MainPage home = TestApp.startFromSplash(null);
        Chat left = sendText(home, "Call me back");
        // Back comes before the upload answer, so the answer arrives after the screen is gone.
        left.getActivity().onBackPressed();   // Back before the upload: the answer comes after the screen is gone
        TestApp.waitUntil(() -> stored("message", "Call me back") != null);
        TestApp.idle(1500);
        // The local row is still marked sent even though the screen that sent it was left.
        assertEquals(1, sentFlag(left, "message", "Call me back"));
        // A reopened chat reads the stored flag and shows the done icon.
        assertEquals(R.mipmap.done_icon, icon(lastRow(openChat(home))));
    }

    static void attach(Chat chat, int option) {
        chat.attachmentButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    /** Answers the picker the chat's page started last. */
    static void answer(Chat chat, Intent data) {
        ShadowActivity page = shadowOf(chat.getActivity());
        // Answers the activity that was last started for a result with RESULT_OK and the given
        // data.
        page.receiveResult(page.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    static Dialog openMap(Chat chat) throws Exception {
        attach(chat, R.id.sendOtherLayout);
        // addressReceiver is set once the map dialog is ready, so callers can use the map right
        // away.
        TestApp.waitUntil(() -> chat.addressReceiver != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCameraPictureIsSent() throws Exception {
        Chat chat = openChat(TestApp.startFromSplash(null));
        attach(chat, R.id.openCameraLayout);
        // A camera result carries its bitmap in the "data" extra, and it opens the same preview
        // dialog as a picked file.
        answer(chat, new Intent().putExtra("data", Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)));
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
        TestApp.waitUntil(() -> icon(lastRow(chat)) == R.mipmap.done_icon);
        assertEquals(2, stored("image", chat.messages.get(chat.messages.size() - 1).getImageName()).getInt("type"));
    }

    @Test
    public void aPlacePickedForTheMapIsNotTakenForAPicture() throws Exception {
        Chat chat = openChat(TestApp.startFromSplash(null));
        Dialog map = openMap(chat);
        chat.localityTextView.performClick();
        answer(chat, new Intent());
        // The place picker's empty result must not open a picture preview, so the map dialog is
        // still the latest dialog.
        assertSame(map, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPickedFileThatIsNoPictureIsNotOfferedForSending() throws Exception {
        // With invalid image data disallowed, decoding the text file yields no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // decoding fails as on a device
        MainPage home = TestApp.startFromSplash(null);
        Chat chat = openChat(home);
        File notes = new File(home.getCacheDir(), "notes.jpg");
        Files.write(notes.toPath(), "a shopping list".getBytes());
        attach(chat, R.id.attachImageLayout);
        answer(chat, new Intent().setData(Uri.fromFile(notes)));
        // The latest dialog is not showing, so no preview was opened for the file.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReopenedChatOpensItsOwnMapDialog() throws Exception {
        MainPage home = TestApp.startFromSplash(null);
        Chat chat = openChat(home);
        Dialog first = openMap(chat);
        first.findViewById(R.id.cancel).performClick();
        chat.getActivity().onBackPressed();
        // The map dialog belongs to the chat instance, so a new chat builds its own dialog.
        assertNotSame(first, openMap(openChat(home)));
    }

    @Test
    public void withLocationOffSendLocationSendsNothing() throws Exception {
        Chat chat = openChat(TestApp.startFromSplash(null));
        shadowOf((LocationManager) chat.getActivity().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        int shown = chat.messages.size();
        attach(chat, R.id.sendLocationLayout);
        // With location off, nothing is added to the shown messages.
        assertEquals(shown, chat.messages.size());
    }

    @Test
    public void afterLeavingTheChatItStopsPollingOnceNothingIsLeftToSend() throws Exception {
        Chat chat = openChat(TestApp.startFromSplash(null));
        chat.getActivity().onBackPressed();
        // Gives the poller time to run after leaving and find nothing unsent.
        TestApp.idle(1500);
        assertFalse(chat.handler.hasCallbacks(chat.sentPoller));
    }

    @Test
    public void theMapOpensAtTheCurrentLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.9);
        here.setLongitude(35.5);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Chat chat = openChat(TestApp.startFromSplash(null));
        openMap(chat);
        TestApp.waitUntil(() -> chat.locationMarkerText.getText().toString().equals("Lat : 33.9,Long : 35.5"));
    }

    @Test
    public void slidingToCancelTwiceReleasesTheFirstSound() throws Exception {
        // Every sound reports a 500 ms duration to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Chat chat = openChat(TestApp.startFromSplash(null));
        long now = SystemClock.uptimeMillis();
        chat.sendButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        chat.sendButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, -40, 5, 0));
        MediaPlayer first = chat.mediaPlayer;
        // The second slide creates a new player, and the first must have been released, which the
        // shadow reports as END.
        chat.sendButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, -80, 5, 0));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    /** A chat showing two received voice messages, a.mp3 and b.mp3, first. */
    static Chat voiceChat() throws Exception {
        // A 60000 ms duration keeps playback from finishing during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainPage home = TestApp.startFromSplash(null);
        for (String voice : new String[] {"a.mp3", "b.mp3"}) {
            Bundle data = PushTest.chatMessage("");
            data.putString("voice", voice);
            // Each voice message arrives as a pushed chat message before the chat is opened.
            PushTest.push(data);
        }
        return openChat(home);
    }

    /** Taps play (or pause) on the voice message at this position; gives the player once it has answered. */
    static MediaPlayer tapPlay(Chat chat, int position) throws Exception {
        row(chat, position).findViewById(R.id.playButton).performClick();
        // compareTo uses the declaration order of ShadowMediaPlayer.State, so this waits for
        // STARTED or any later state.
        TestApp.waitUntil(() -> shadowOf(chat.chatAdapter.mediaPlayer).getState().compareTo(ShadowMediaPlayer.State.STARTED) >= 0);
        TestApp.idle(100);
        // The adapter keeps one player field, replaced whenever another message plays.
        return chat.chatAdapter.mediaPlayer;
    }

    @Test
    public void playingAnotherVoiceMessageReleasesThePlayerOfTheFirst() throws Exception {
        Chat chat = voiceChat();
        MediaPlayer first = tapPlay(chat, 0);
        tapPlay(chat, 1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void aPausedVoiceMessagePlayedAgainAfterAnotherPlaysItsOwnAudio() throws Exception {
        Chat chat = voiceChat();
        tapPlay(chat, 0);
        // The second tap on row 0 pauses a.mp3.
        tapPlay(chat, 0);
        tapPlay(chat, 1);
        MediaPlayer player = tapPlay(chat, 0);
        // Playing a.mp3 again after b.mp3 must load a's own URL under AppHelper.baseUrl, not reuse
        // b's source.
        assertEquals(DataSource.toDataSource(AppHelper.baseUrl + "admin/files/chat/a.mp3"), shadowOf(player).getDataSource());
    }
}
