/*
 * Fills the notification layout from the argument bundle. Title and details go straight into text
 * views. Image, video and voice each hide their view when empty, or else load the image or wire up
 * a button. The video button hands the link to any app that can view it. The voice button streams
 * the file through a single MediaPlayer, which is released before each new playback and when the
 * fragment is destroyed.
 */
package grand.kreidie;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One notification: title, details, image, and its video link and voice message when it has them
 */
public class NotificationFragment extends Fragment {
    View rootView;
    MediaPlayer mediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        // Final so the click listeners can read the link and file names when tapped. The fragment
        // must have been given arguments, or the first getString throws.
        final Bundle args = getArguments();

        ((TextView) rootView.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) rootView.findViewById(R.id.details)).setText(args.getString("details"));

        ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
        // TextUtils.isEmpty treats a missing key and an empty string alike as no image; the same
        // holds for video and voice below.
        if (TextUtils.isEmpty(args.getString("image"))) {
            imageView.setVisibility(View.GONE);
        } else {
            new AppHelper().loadImage(getActivity(), imageView, "notifications/" + args.getString("image"));
        }

        Button videoButton = (Button) rootView.findViewById(R.id.video);
        if (TextUtils.isEmpty(args.getString("video"))) {
            videoButton.setVisibility(View.GONE);
        } else {
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Whatever app handles the link's scheme opens it; if none does, startActivity
                    // throws ActivityNotFoundException.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("video"))));
                }
            });
        }

        Button voiceButton = (Button) rootView.findViewById(R.id.voice);
        if (TextUtils.isEmpty(args.getString("voice"))) {
            voiceButton.setVisibility(View.GONE);
        } else {
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The file name is joined to AppHelper.filesUrl under the notifications
                    // folder, the same folder the image is loaded from.
                    playVoice(AppHelper.filesUrl + "notifications/" + args.getString("voice"));
                }
            });
        }
        return rootView;
    }

    // streams the voice message from its start
    public void playVoice(String url) {
        // Releasing the previous player first means a second tap restarts the message instead of
        // playing two copies at once.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            // Preparation runs in the background and playback begins in onPrepared; the catch
            // covers only setup errors, such as a bad data source.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player if the fragment goes away while a message is still loading or playing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
