/*
 * Extends Place with a title and a second latitude and longitude pair, each kept in a plain field
 * with a getter and setter.
 */
package grand.kreidie;

public class BasketLine extends Place {

    /**
     * Both second coordinates read as 0 until set, while title reads null.
     */
    double latitude2 = 0;
    double longitude2 = 0;
    String title;

    public double getLatitude2() {
        return latitude2;
    }

    public double getLongitude2() {
        return longitude2;
    }

    public String getTitle() {
        return title;
    }


    public void setLatitude2(double latitude2) {
        this.latitude2 = latitude2;
    }

    public void setLongitude2(double longitude2) {
        this.longitude2 = longitude2;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
