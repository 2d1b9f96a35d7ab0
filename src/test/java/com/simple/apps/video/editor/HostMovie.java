/*
 * Backs android.graphics.Movie for Robolectric with a decoder built on the JDK's ImageIO GIF
 * reader. decodeStream reads the whole GIF once, fills the width, height and total duration of a
 * new Movie's instance of this class, and returns the Movie. The other methods only hand back
 * those fields or record the time set.
 */
package com.simple.apps.video.editor;

import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The phone's GIF decoder behind android.graphics.Movie, which Robolectric lacks: a plain
 * stand-in that reads the GIF's size and frame delays with the JDK's ImageIO.
 */
@Implements(Movie.class)
public class HostMovie {
    /**
     * Width of image 0, the first frame, not the GIF's logical screen size.
     */
    private int width;
    private int height;
    /**
     * Sum in milliseconds of every frame's delay, built up in decodeStream.
     */
    private int duration;
    /**
     * Last value passed to setTime; nothing here reads it but getTime.
     */
    private int time;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        try (ImageInputStream in = ImageIO.createImageInputStream(is)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Builds the Movie through its constructor that takes a long; Shadow.extract then
            // yields this class's instance tied to that Movie, whose fields are filled directly.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            HostMovie shadow = Shadow.extract(movie);
            shadow.width = reader.getWidth(0);
            shadow.height = reader.getHeight(0);
            // getNumImages(true) makes the reader scan the whole stream, so frames without a
            // graphic control extension just add nothing to the duration.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                Node node = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0").getFirstChild();
                for (; node != null; node = node.getNextSibling()) {
                    if ("GraphicControlExtension".equals(node.getNodeName())) {
                        NamedNodeMap attributes = node.getAttributes();
                        // GIF delays are in hundredths of a second, so times 10 gives
                        // milliseconds: three frames with delayTime 10 each add up to 300.
                        shadow.duration += Integer.parseInt(attributes.getNamedItem("delayTime").getNodeValue()) * 10;
                    }
                }
            }
            return movie;
        } catch (Exception e) {
            // Any failure, such as no GIF reader or unreadable data, yields null instead of a
            // Movie.
            return null;
        }
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        time = relativeMilliseconds;
        return true;
    }

    public int getTime() {
        return time;
    }
}
