/*
 * Decodes Base64 image bytes into JavaFX images and encodes AWT images as Base64 PNG, shrinking
 * them to fit a box. scale picks the smaller of the width and height ratios so that both sides
 * fit. A result of 1 or more means the image already fits, and it is never enlarged. Scaling
 * redraws into an ARGB image with bilinear interpolation.
 */
package com.oe.jca.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

/**
 * Converts photos between Base64 text (PNG) and images, scaled to fit a maximum size.
 */
public class PhotoUtil {

    public static Image fromBase64String(String base64) {
        return new Image(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    /** Scales the image down, keeping its aspect ratio, so it fits in maxWidth x maxHeight. */
    public static Image rescaleImage(Image img, int maxWidth, int maxHeight) {
        double scale = scale(img.getWidth(), img.getHeight(), maxWidth, maxHeight);
        // For example, 800x400 into 200x200 gives min(0.25, 0.5) = 0.25, so the result is 200x100;
        // 100x50 gives 2.0 and the image is returned unchanged.
        if (scale >= 1) {
            return img;
        }
        return SwingFXUtils.toFXImage(scaled(SwingFXUtils.fromFXImage(img, null), scale), null);
    }

    /** Scales the image to fit in maxWidth x maxHeight and returns it as Base64 PNG text. */
    public static String convertBufferedImageToString(BufferedImage img, int maxWidth, int maxHeight) throws IOException {
        // A null image, which ImageIO.read yields for a format it cannot decode, is reported as an
        // unsupported format.
        if (img == null) {
            throw new IOException("Unsupported image format");
        }
        double scale = scale(img.getWidth(), img.getHeight(), maxWidth, maxHeight);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG keeps the alpha channel of the ARGB image that scaled produces.
        ImageIO.write(scale < 1 ? scaled(img, scale) : img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static double scale(double width, double height, int maxWidth, int maxHeight) {
        return Math.min(maxWidth / width, maxHeight / height);
    }

    private static BufferedImage scaled(BufferedImage src, double scale) {
        // Rounding, then a floor of 1, keeps thin images at least one pixel wide: 1000x3 at 0.1
        // gives 100x1, not 100x0.
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dest.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dest;
    }
}
