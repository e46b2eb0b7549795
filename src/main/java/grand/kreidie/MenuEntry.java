/*
 * Holds one menu entry: id, title, parent id, icon, type and type id, style type, line-before
 * value and external URL. Title, icon and URL start as empty strings, and the numbers start at 0.
 */
package grand.kreidie;

public class MenuEntry {

    /**
     * Numeric fields have no initialiser, so an entry that was never filled reads 0 for its id,
     * parent id, types and line-before value.
     */
    private int id;
    private String title = "";
    private int parentId;
    private String icon = "";
    private int type;
    private int typeId;
    private int styleType;
    private int lineBefore;
    /**
     * Empty by default, so an entry without a URL reads as an empty string rather than null,
     * unless a setter is given null.
     */
    private String externalUrl = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getStyleType() {
        return styleType;
    }

    public void setStyleType(int styleType) {
        this.styleType = styleType;
    }

    public int getLineBefore() {
        return lineBefore;
    }

    public void setLineBefore(int lineBefore) {
        this.lineBefore = lineBefore;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }
}
