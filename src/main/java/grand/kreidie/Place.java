/*
 * A plain holder of 48 fields, reached only through getters and setters. Every string starts
 * empty, numbers start at zero, booleans at false, and handler starts at null. Many fields, such
 * as tagline, score and summary, have a setter but no getter, so they can be filled but not read
 * back through this class.
 */
package grand.kreidie;

/**
 * An item or post of the lists (also the base of ItemModel and BasketLine).
 * The list screens and the details/basket screens name the same values differently; each name is its own field.
 */
public class Place {

    /**
     * Numbers have no initialiser, so a value that was never set reads as 0 and looks the same as
     * a real zero.
     */
    private int id;
    private int type;
    private int reviewCount;
    /**
     * Strings start empty rather than null, so reading them needs no null check unless a setter
     * was given null.
     */
    private String name = "";
    private int sortOrder;
    private String address = "";
    private int stars;
    private int rating;
    private String description = "";
    private String website = "";
    private String phone = "";
    /**
     * latitude and longitude are kept apart from locationLat and locationLng further down; setting
     * one pair leaves the other at 0, and only this pair can be read back.
     */
    private double latitude;
    private double longitude;
    private int views;
    private int likes;
    private String category = "";
    private String email = "";
    private String tagline = "";
    private String notes = "";
    /**
     * price and priceAfterDisc are separate fields that nothing here links, and only price has a
     * getter.
     */
    private double price;
    private double score;
    private String schedule = "";
    private String imageUrl = "";
    private String summary = "";
    private int votes;
    private boolean open;
    /**
     * The only reference field that starts null; getHandler returns null until setHandler is
     * called.
     */
    private Banner handler;
    private boolean featured;
    private int categoryId;
    private String details = "";
    private String url = "";
    /**
     * image and imageUrl are distinct fields; only image can be read back.
     */
    private String image = "";
    private double priceAfterDisc;
    /**
     * commentsNum and likesNum are kept apart from reviewCount and likes, and only the latter two
     * have getters.
     */
    private int commentsNum;
    private int likesNum;
    /**
     * Held as strings, not booleans, exactly as they were given.
     */
    private String commentsActive = "";
    private String likesActive = "";
    private String postUrl = "";
    private String postFile = "";
    private double locationLat;
    private double locationLng;
    private String fileText = "";
    private String urlText = "";
    private String locationText = "";
    private int imageShow;
    private String comment = "";
    /**
     * A double, so fractional amounts are kept as given.
     */
    private double quantity;
    /**
     * Stored as it was set, not worked out from price and quantity.
     */
    private double total;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public Banner getHandler() {
        return handler;
    }

    public void setHandler(Banner handler) {
        this.handler = handler;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPriceAfterDisc(double priceAfterDisc) {
        this.priceAfterDisc = priceAfterDisc;
    }

    public void setCommentsNum(int commentsNum) {
        this.commentsNum = commentsNum;
    }

    public void setLikesNum(int likesNum) {
        this.likesNum = likesNum;
    }

    public void setCommentsActive(String commentsActive) {
        this.commentsActive = commentsActive;
    }

    public void setLikesActive(String likesActive) {
        this.likesActive = likesActive;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public void setPostFile(String postFile) {
        this.postFile = postFile;
    }

    public void setLocationLat(double locationLat) {
        this.locationLat = locationLat;
    }

    public void setLocationLng(double locationLng) {
        this.locationLng = locationLng;
    }

    public void setFileText(String fileText) {
        this.fileText = fileText;
    }

    public void setUrlText(String urlText) {
        this.urlText = urlText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    public void setImageShow(int imageShow) {
        this.imageShow = imageShow;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns the stored total; a later change to price or quantity does not update it.
     */
    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
