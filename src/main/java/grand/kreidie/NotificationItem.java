/*
 * Holds one notification's id, type, title, details, image, creation time, video and voice as they
 * are set from outside; type has a setter but no getter here.
 */
package grand.kreidie;

public class NotificationItem {
    /**
     * No field has an initialiser, so the id and type start at 0 and every string starts as null
     * rather than empty.
     */
    private int id;
    private int type;
    private String title;
    private String details;
    private String image;
    private String created;
    private String video;
    private String voice;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    // the notification's youtube link
    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    /**
     * Returns the voice value exactly as it was set, with no base URL added.
     */
    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }
}
