/*
 * Holds one partner quote parsed from the server (name, note text and logo file name), which the
 * partner grid adapter and the quote panel both read.
 */
package grand.kreidie;

public class PartnerQuote {
    /**
     * Set from the reply's id field; no getter reads it back.
     */
    int id;
    private String name;
    private String note;
    private String logo;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
