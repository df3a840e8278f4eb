/*
 * Holds a source image with a target width and height, and re-encodes it on demand into an
 * in-memory stream of the given format, reshaped to that aspect ratio.
 */
package dorvador.ofd.custom.agent.nw.pojo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageModel {

	private BufferedImage image;

	private float width, height;

	private String name;

	private String format;

	public ImageModel(BufferedImage image, float width, float height,
			String format, String name) {
		this.image = image;
		this.width = width;
		this.height = height;
		this.format = format;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public InputStream getImage() throws IOException {
		// The source pixel width is kept and the height is derived from the target ratio, e.g.
		// width 100, height 50 and a 400 px wide source give a 400 x 200 image, with the source
		// stretched to fill it.
		float ratio = height / width;
		int w = image.getWidth(null);
		BufferedImage result = new BufferedImage(w,
				(int) (w * ratio), BufferedImage.TYPE_INT_RGB);
		result.getGraphics().drawImage(image, 0, 0, w,
				(int) (w * ratio), null);
		return store(result);
	}

	public float getWidth() {
		return width;
	}

	public String getFormat() {
		return format;
	}

	public float getHeight() {
		return height;
	}
	
	private InputStream store(BufferedImage image) throws IOException  {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(image, format, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

}
