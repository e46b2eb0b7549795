/*
 * Holds one basket line's quantity, which starts at zero, and its comment, which stays null until
 * it is set.
 */
package grand.kreidie;

public class BasketEntry {
	double quantity = 0;
	String comment;
	public BasketEntry(){}
	public double getQuantity() {
		return quantity;
	}

	public String getComment() {
		return comment;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

}
