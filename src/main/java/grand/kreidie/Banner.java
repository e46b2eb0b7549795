/*
 * Holds one banner entry: an index, a quantity, a price and a category id as ints, and a title,
 * subtitle, details and image name as strings. Each field is written and read only through its own
 * accessor, and no accessor checks or converts the value it stores.
 */
package grand.kreidie;

public class Banner {

    private int index;
    private int quantity;
    private String details;
    private String image;

    public int getCategoryId() {
        return categoryId;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    private String subtitle;
    private int categoryId;


    public int getPrice() {
        return price;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private int price;
    private String title;



    public void setPrice(int price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }


    public void setImage(String image) {
        this.image = image;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }


    public String getImage() {
        return image;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }
}
