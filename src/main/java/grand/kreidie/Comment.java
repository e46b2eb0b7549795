/*
 * Holds one comment's author name, text and date, all null until set, and an attachment name that
 * defaults to empty, meaning no image.
 */
package grand.kreidie;

public class Comment {

	String name;
	String comment;
	String date;
	String attachment = "";

	public String getComment() {
		return comment;
	}

	public String getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}


	

}
