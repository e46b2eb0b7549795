/*
 * Holds one order from the orders request: its id, total, creation date, status name and colour,
 * comments, item count and items text. OrdersFragment fills it from the JSON fields, OrderAdapter
 * shows it in a row, and its fields are passed to BasketFragment when the row is tapped.
 */
package grand.kreidie;

public class Order {

    /**
     * Stays 0 until setId is called.
     */
    private int id = 0;
    private String total;
    private String date;
    private String statusName;
    private String comments;
    private String count;
    /**
     * The items text is kept exactly as received and handed on unparsed.
     */
    private String items;
    /**
     * Kept as raw server text; OrderAdapter passes it to Color.parseColor.
     */
    private String statusColor;

    public String getStatusColor() {
        return statusColor;
    }

    public void setStatusColor(String statusColor) {
        this.statusColor = statusColor;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }
}
