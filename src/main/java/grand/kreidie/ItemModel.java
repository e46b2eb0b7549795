/*
 * Overrides Place's type, name, address and phone accessors so that they store into and read from
 * this class's own fields: type to id, name to title, address to subtitle and phone to phone3.
 */
package grand.kreidie;

public class ItemModel extends Place {
    int id;
    String title;
    String subtitle;
    String phone3;

    @Override
    public void setType(int id) {
        this.id = id;
    }

    @Override
    public void setName(String title) {
        this.title = title;
    }

    @Override
    public void setAddress(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setPhone(String phone3) {
        this.phone3 = phone3;
    }

    @Override
    public int getType() {
        return id;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getAddress() {
        return subtitle;
    }

    @Override
    public String getPhone() {
        return phone3;
    }
}
