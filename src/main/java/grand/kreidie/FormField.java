/*
 * A plain holder whose title, field name and select values start as empty strings, type at 0 and
 * required at false, so a field whose values were never set reads as optional with type 0.
 */
package grand.kreidie;

// one field of the server's register form (method register_items)
public class FormField {

    private String title = "";
    private int type = 0;
    private String fieldName = "";
    private boolean required = false;
    private String selectValues = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Returns the select values as one stored string; any split into separate options is left to
     * the caller.
     */
    public String getSelectValues() {
        return selectValues;
    }

    public void setSelectValues(String selectValues) {
        this.selectValues = selectValues;
    }
}
