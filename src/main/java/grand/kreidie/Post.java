/*
 * Holds a gallery image's id and image name, both starting empty; the id can be set but not read
 * back here.
 */
package grand.kreidie;

/**
 * An image of an item's gallery.
 */
public class Post {

    private String id = "";
    private String image = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
