package de.peldalor.fluxcards.entity;

/**
 * One side of a card: its text and its image. An empty image URL means no image.
 */
public class CardSide {

	private String text;
	private String imageUrl;
	private String imageCache;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImageUrl() {
		return imageUrl == null ? "" : imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageCache() {
		return imageCache;
	}

	public void setImageCache(String imageCache) {
		this.imageCache = imageCache;
	}

	/**
	 * The text, so sides can be joined with strings; "" when there is none.
	 */
	@Override
	public String toString() {
		return text == null ? "" : text;
	}
}
