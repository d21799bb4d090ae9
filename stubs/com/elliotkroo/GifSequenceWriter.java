/*
 * Stand-in for outside code: a GIF sequence writer that no registry serves. This small replacement is written
 * on the JDK's ImageIO GIF writer, with the members the project calls.
 */
package com.elliotkroo;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Writes frames into an animated GIF with a fixed delay between frames. */
public class GifSequenceWriter {
	private final ImageWriter writer;
	private final ImageWriteParam param;
	private final IIOMetadata meta;

	public GifSequenceWriter(ImageOutputStream out, int imageType, int timeBetweenFramesMS, boolean loopContinuously) throws IOException {
		writer = ImageIO.getImageWritersBySuffix("gif").next();
		param = writer.getDefaultWriteParam();
		meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(imageType), param);
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
		IIOMetadataNode gce = child(root, "GraphicControlExtension");
		gce.setAttribute("disposalMethod", "none");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", "FALSE");
		gce.setAttribute("delayTime", Integer.toString(timeBetweenFramesMS / 10));
		gce.setAttribute("transparentColorIndex", "0");
		if (loopContinuously) {
			IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
			app.setAttribute("applicationID", "NETSCAPE");
			app.setAttribute("authenticationCode", "2.0");
			app.setUserObject(new byte[]{ 1, 0, 0 });
			child(root, "ApplicationExtensions").appendChild(app);
		}
		meta.setFromTree(format, root);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
	}

	public void writeToSequence(RenderedImage img) throws IOException {
		writer.writeToSequence(new IIOImage(img, null, meta), param);
	}

	/** Ends the sequence; the stream stays open for the caller to flush and close. */
	public void close() throws IOException {
		writer.endWriteSequence();
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
