/*
 * Callbacks from LikeButton, called after a tap has already flipped its state.
 */
package grand.kreidie.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
