/*
 * Holds one question, its answer text and its id, plus the expanded flag that the list adapter
 * flips to show or hide the answer; the flag starts false, so each question first appears
 * collapsed.
 */
package grand.kreidie;

public class FaqItem {
    private boolean expanded = false;
    private String title;
    private String details;
    private int id;
    public void setId(int id) {
        this.id = id;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setDetails(String details) {
        this.details = details;
    }

    public String getTitle() {
        return title;
    }
    public String getDetails() {
        return details;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
