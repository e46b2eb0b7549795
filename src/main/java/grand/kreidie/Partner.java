/*
 * Holds a partner's id, name and logo file name for the partners grid. The hidden flag is false
 * unless set and marks a placeholder cell that is drawn invisible.
 */
package grand.kreidie;

public class Partner {

    private int id;
    private String name;
    private String logo;
    private Boolean hidden = false;

    public Boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

}
