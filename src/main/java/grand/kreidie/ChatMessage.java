/*
 * Holds one chat message's content and sender data, plus playback state that the adapter rewrites
 * while a voice clip plays. String fields default to empty, so the adapter's equals("") checks
 * work on a fresh message; timeText and image start as null. The caption and seen fields have
 * setters but no getters.
 */
package grand.kreidie;

public class ChatMessage {

	/**
	 * Shown minutes and seconds such as "1:5", written by the adapter's progress tick and reset to
	 * "0:0".
	 */
	private String timeText;
	private int typeId = 0;
	/**
	 * 1 is shown as delivered; any other value shows the clock icon.
	 */
	private int status = 0;
	/**
	 * Compared with the stored user id to decide whether the message is the user's own.
	 */
	private int senderId = 0;
	private int receiverId = 0;
	private int viewType = 0;
	private String localVoicePath = "";
	private String attachment = "";
	private String text = "";
	private String imageName = "";
	private String audioPath = "";
	private String caption = "";
	/**
	 * Parts split on "|": latitude, longitude and a flag "0" or "1"; empty means no location.
	 */
	private String location = "";
	private String timestamp = "";
	private Boolean seen = false;
	private Boolean playing = false;
	/**
	 * Position and length in milliseconds, cast to int for the seek bar.
	 */
	private double playbackPosition = 0;
	private double duration = 0;
	/**
	 * A local bitmap that the adapter shows faded; null when absent.
	 */
	private ImageHolder image = null;
	
	 
	
	public String getImageName() {
		return imageName;
	}


	public int getViewType() {
		return viewType;
	}




	public String getLocation() {
		return location;
	}




	public String getAudioPath() {
		return audioPath;
	}




	public int getReceiverId() {
		return receiverId;
	}




	public int getSenderId() {
		return senderId;
	}
	
	

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}




	public void setLocation(String location) {
		this.location = location;
	}




	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setSeen(Boolean seen) {
		this.seen = seen;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setPlaying(Boolean playing) {
		this.playing = playing;
	}

	public void setPlaybackPosition(double playbackPosition) {
		this.playbackPosition = playbackPosition;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getLocalVoicePath() {
		return localVoicePath;
	}

	public void setLocalVoicePath(String localVoicePath) {
		this.localVoicePath = localVoicePath;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	

	public ImageHolder getImage() {
		return image;
	}

	public void setImage(ImageHolder image) {
		this.image = image;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getAttachment() {
		return attachment;
	}

	public int getStatus() {
		return status;
	}

	public Boolean isPlaying() {
		return playing;
	}

	public double getPlaybackPosition() {
		return playbackPosition;
	}

	public int getTypeId() {
		return typeId;
	}
	
}
