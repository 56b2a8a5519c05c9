/*
 * Stand-in for the vehicle-monitoring server of this project: the pictures it serves (car photos,
 * car icons, event-type icons, object photos and WMS tiles), drawn as plain placeholder PNGs.
 */
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

class Pictures {
    static final int ICON = 48;
    /** Icon states: 0 inactive, 1 active, 2 selected. */
    static final Color[] STATE = {new Color(0x9e9e9e), new Color(0x2e7d32), new Color(0x1565c0)};

    static Color color(String hex) {
        return Color.decode(hex);
    }

    static Color hue(long n) {
        return Color.getHSBColor((n * 0.137f) % 1f, 0.6f, 0.85f);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Graphics2D canvas(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    /** A car icon: type 0 one arrow pointing up; type 1 (3D) a strip of 8 frames, frame i heading 180 + 45·i. */
    static byte[] icon(int type, int state, Color accent) throws IOException {
        int frames = type == 1 ? 8 : 1;
        BufferedImage img = new BufferedImage(ICON * frames, ICON, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(img);
        Polygon arrow = new Polygon(new int[]{0, 16, 0, -16}, new int[]{-20, 18, 8, 18}, 4);
        for (int i = 0; i < frames; i++) {
            AffineTransform saved = g.getTransform();
            g.translate(ICON * i + ICON / 2, ICON / 2);
            g.rotate(Math.toRadians(type == 1 ? 180 + 45 * i : 0));
            g.setColor(STATE[state]);
            g.fillPolygon(arrow);
            g.setColor(accent);
            g.setStroke(new BasicStroke(3));
            g.drawPolygon(arrow);
            g.setTransform(saved);
        }
        g.dispose();
        return png(img);
    }

    /** A car photo: a plain car shape on a background coloured by the car's id. */
    static byte[] carPhoto(long carId) throws IOException {
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(img);
        g.setColor(hue(carId));
        g.fillRect(0, 0, 320, 200);
        g.setColor(Color.WHITE);
        g.fillRoundRect(50, 80, 220, 60, 20, 20);
        g.fillRoundRect(100, 50, 110, 45, 20, 20);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(80, 125, 40, 40);
        g.fillOval(200, 125, 40, 40);
        g.dispose();
        return png(img);
    }

    /** An event-type icon: a disc in the type's colour. */
    static byte[] disc(Color c) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(img);
        g.setColor(c);
        g.fillOval(2, 2, 28, 28);
        g.dispose();
        return png(img);
    }

    /** An object photo: a house shape on a background coloured by the file's id. */
    static byte[] photo(long fileId) throws IOException {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(img);
        g.setColor(hue(fileId + 3));
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.WHITE);
        g.fillRect(120, 140, 160, 120);
        g.fillPolygon(new int[]{100, 200, 300}, new int[]{140, 60, 140}, 3);
        g.dispose();
        return png(img);
    }

    /** A transparent WMS tile with a dot for each given point: {mercX, mercY, rgb}. */
    static byte[] wms(int width, int height, double[] bbox, List<double[]> points) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(img);
        for (double[] p : points) {
            int x = (int) ((p[0] - bbox[0]) / (bbox[2] - bbox[0]) * width);
            int y = (int) ((bbox[3] - p[1]) / (bbox[3] - bbox[1]) * height);
            g.setColor(new Color((int) p[2]));
            g.fillOval(x - 7, y - 7, 14, 14);
            g.setColor(Color.WHITE);
            g.drawOval(x - 7, y - 7, 14, 14);
        }
        g.dispose();
        return png(img);
    }
}
