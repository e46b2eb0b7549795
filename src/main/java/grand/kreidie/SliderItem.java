package grand.kreidie;

/**
 * A home screen icon or slider image.
 */
public class SliderItem extends MenuEntry {

    /**
     * Starts empty rather than null because SliderAdapter calls equals on it and treats "" as no
     * picture.
     */
    private String imagePath = "";

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
