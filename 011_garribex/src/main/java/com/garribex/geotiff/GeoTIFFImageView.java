package com.garribex.geotiff;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The Class GeoTIFFImageView.
 */
public class GeoTIFFImageView extends ImageView {

    /**
     * Instantiates a new geo TIFF image view.
     *
     * @param url
     *            the url
     */
    public GeoTIFFImageView(String url) {
        super(url);

    }

    /**
     * Instantiates a new geo TIFF image view.
     *
     * @param image
     *            the image
     */
    public GeoTIFFImageView(Image image) {
        super(image);
    }

    /**
     * Reads the contents of a TIFF image file into a JavaFX Image.
     *
     * @param filename
     *            the TIFF image filename
     * @return a GeoTIFFImageView for the image in the TIFF file
     */
    public static GeoTIFFImageView loadFile(String filename) throws IOException, ParserConfigurationException, SAXException {

        // Retrieve the contents of the TIFF image file as a
        // BufferedImage using an ImageIO TIFFImageReader
        ImageReader tiffReader = ImageIO.getImageReadersByFormatName("tiff").next();
        BufferedImage image;
        try (InputStream stream = new FileInputStream(filename); ImageInputStream input = ImageIO.createImageInputStream(stream)) {
            tiffReader.setInput(input);
            image = tiffReader.read(0, null);
            tiffReader.getImageMetadata(0);
        } finally {
            tiffReader.dispose();
        }

        // Convert the BufferedImage into a JavaFX Image
        return new GeoTIFFImageView(SwingFXUtils.toFXImage(image, null));

    }

    public static Image loadTiffFileIntoImage(String filename) throws IOException {
        // Retrieve the contents of the TIFF image file as a
        // BufferedImage using an ImageIO TIFFImageReader
        ImageReader tiffReader = ImageIO.getImageReadersByFormatName("tiff").next();
        BufferedImage image;
        try (InputStream stream = new FileInputStream(filename); ImageInputStream input = ImageIO.createImageInputStream(stream)) {
            tiffReader.setInput(input);
            image = tiffReader.read(0, null);
        } finally {
            tiffReader.dispose();
        }
        // Convert the BufferedImage into a JavaFX Image
        return  SwingFXUtils.toFXImage(image, null);
    }

}
