import javax.microedition.lcdui.Image;

/**
 * An image of a page, kept under its id. It holds either a decoded Image or the bytes the server
 * sent; ImageItem decodes the bytes when the image is first drawn, and Page drops that decoded
 * image again when memory runs low, since the bytes can be decoded once more.
 */
final class ImageData
{
	long id;
	Image image;
	byte[] bytes;
	int width;
	int height;
	/** Set for PNG data, which may carry alpha. */
	boolean transparent;

	ImageData(Image image, long id)
	{
		this.image = image;
		this.id = id;
		width = image.getWidth();
		height = image.getHeight();
	}

	/**
	 * The bytes are not decoded here, so the caller supplies the size; the Image constructor reads
	 * it from the image instead.
	 */
	ImageData(byte[] bytes, long id, int width, int height)
	{
		this.bytes = bytes;
		this.id = id;
		this.width = width;
		this.height = height;
	}
}
