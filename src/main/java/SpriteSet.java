/*
 * Holds the frame table and source images of one sprite set and draws frames cut out of those
 * images. load reads a header, image names, font base indices and fixed-size frame records from
 * name + ".bin"; the constructor then loads every listed image. Each record gives a frame's
 * position, size and flip bits within its image and a signed draw offset, with the image index
 * packed into spare high bits. drawFrame clips a frame to the screen and leaves out whatever falls
 * inside GameBase's view rectangle.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet {
    private String[] imageNames;
    /**
     * Frame records of frameStride bytes each. Bytes 0-1 give the frame's top-left in its image,
     * and bytes 2-3 give width and height in the low 7 bits with a flip flag on top. Bytes 4-5
     * give signed 7-bit draw offsets with image-index bits on top, and byte 6, when present, gives
     * the higher image-index bits.
     */
    private byte[] frameData;
    private Image[] images;
    private int frameCount;
    private int frameStride;
    public static boolean loaded = false;

    private void load(String name, boolean keepFonts) {
        int[] fontIndices = null;

        try {
            InputStream in = GameBase.openResource(name + ".bin");

            // This count is overwritten by the int read below, so the read only advances the
            // stream.
            this.frameCount = in.read() & 255;
            ScriptedActor.spriteSetFlags = (short)(in.read() & 255);

            this.frameCount = GameBase.readInt(in);

            // Each name is followed by an int that is read and discarded.
            this.imageNames = new String[in.read()];
            for (int i = 0; i < this.imageNames.length; i++) {
                this.imageNames[i] = "/" + GameBase.readName(in, 1);
                GameBase.readInt(in);
            }

            int fontCount = in.read() & 127;
            if (fontCount != 0) {
                fontIndices = new int[fontCount];
                for (int i = 0; i < fontCount; i++) {
                    fontIndices[i] = GameBase.readInt(in);
                }
            }

            // With four or fewer images, the two top bits of the offset bytes can index them all;
            // more images need the seventh byte.
            if (this.imageNames.length <= 4) {
                this.frameStride = 6;
            } else {
                this.frameStride = 7;
            }

            this.frameData = new byte[this.frameCount * this.frameStride];
            GameBase.readFully(in, this.frameData, 0, this.frameData.length);
            in.close();
            in = null;
            System.gc();

            // Fonts are built from this set's frame data here, before the images load, because
            // BitmapFont's constructor reads only offsets and widths. Only the first font index is
            // used.
            if (!keepFonts) {
                GameBase.releaseAll();
                GameBase.fonts = null;
                if (fontCount > 0) {
                    GameBase.fonts = new BitmapFont[1];
                    GameBase.fonts[0] = new BitmapFont(this, fontIndices[0]);
                }
            }

        } catch (Exception ex) {
        }

    }

    public SpriteSet(String name, boolean keepFonts) {
        this.load(name, keepFonts);
        this.images = new Image[this.imageNames.length];
        this.loadImages();
    }

    public void loadImages() {
        int progressOffset = 0;

        boolean standalone;
        int progress;
        // When no load is in progress, this call owns the loading flag and clears it, along with
        // GameBase.busy, at the end; inside a larger load it leaves them to the caller.
        if (!GameBase.loading) {
            GameBase.loading = true;
            standalone = true;
            if (progressOffset != 0) {
                ScriptedActor.showProgress(0);
            }
        } else {
            standalone = false;
        }

        for (int i = 0; i < this.imageNames.length; i++) {
            if (standalone) {
                progress = 100 * i / this.imageNames.length;
            } else {
                progress = 5 + 35 * i / this.imageNames.length;
            }

            if (progressOffset != 0) {
                ScriptedActor.showProgress(progress);
            }

            // Slots that already hold an image are kept, so calling this again only fills empty
            // ones.
            if (this.images[i] == null) {
                this.images[i] = GameBase.loadImage(this.imageNames[i], null);
            }
        }

        if (standalone) {
            GameBase.loading = false;
            GameBase.busy = false;
        }
    }

    // The low 7 bits hold a signed offset, the top bit is a flag.
    public byte getOffsetX(int index) {
        // Shifting left and then arithmetically right sign-extends bits 0-6, and the result is
        // negated so that callers add it to a position. Example: 0x7E gives -2 before negation and
        // returns 2; 0x83 gives 3 and returns -3.
        return (byte) -((byte) (this.frameData[index * this.frameStride + 4] << 1) >> 1);
    }

    public byte getOffsetY(int index) {
        return (byte) -((byte) (this.frameData[index * this.frameStride + 5] << 1) >> 1);
    }

    public byte getFrameWidth(int index) {
        // The top bit is stripped because it holds the flip flag.
        return (byte) (this.frameData[index * this.frameStride + 2] & 127);
    }

    public byte getFrameHeight(int index) {
        return (byte) (this.frameData[index * this.frameStride + 3] & 127);
    }

    public void drawFrame(Graphics g, int frameIndex, int destX, int destY, boolean flag) {
        int canvasW = GameBase.screenWidth;
        int canvasH = GameBase.screenHeight;
        int frameOffset = frameIndex * this.frameStride;

        byte byteW = this.frameData[frameOffset + 2];
        byte byteH = this.frameData[frameOffset + 3];
        // Bit 0 comes from the width byte's top bit (horizontal flip) and bit 1 from the height
        // byte's top bit (vertical flip).
        int transform = byteW >>> 7 & 1 | byteH >>> 6 & 2;

        int frameW = byteW & 127;
        int frameH = byteH & 127;
        if (frameW <= 0) {
            return;
        }

        int origFrameW = frameW;
        int origFrameH = frameH;

        byte byteX = this.frameData[frameOffset + 4];
        byte byteY = this.frameData[frameOffset + 5];
        // The offset bytes' top bits supply the low two bits of the image index in the same way.
        int imageIndex = byteX >>> 7 & 1 | byteY >>> 6 & 2;

        if (this.frameStride == 7) {
            imageIndex |= this.frameData[frameOffset + 6] << 2;
        }

        // Equivalent to destX + getOffsetX(frameIndex).
        int left = destX - ((byte) (byteX << 1) >> 1);
        int top = destY - ((byte) (byteY << 1) >> 1);

        int clipX = left;
        int clipY = top;

        // The clip is cut to the screen. For example, left -3 with width 10 gives clipX 0 and
        // width 7.
        if (left < 0) {
            frameW += left;
            clipX = 0;
        }

        if (top < 0) {
            frameH += top;
            clipY = 0;
        }

        if (clipY + frameH > canvasH) {
            frameH = canvasH - clipY;
        }

        if (clipX + frameW > canvasW) {
            frameW = canvasW - clipX;
        }

        g.setClip(clipX, clipY, frameW, frameH);

        int originOffX = this.frameData[frameOffset] & 255;
        int originOffY = this.frameData[frameOffset + 1] & 255;

        short vpLeft = GameBase.viewLeft;
        short vpRight = GameBase.viewRight;
        short vpTop = GameBase.viewTop;
        short vpBottom = GameBase.viewBottom;
        int clipRight = clipX + frameW;
        int clipBottom = clipY + frameH;

        int drawX = 0;
        int drawY = 0;

        // Case 0 places the image so the frame's origin lands at left,top. For flipped images the
        // origin is measured from the opposite image edge. Example: with image width 64, origin x
        // 10, frame width 8 and left 100, drawX = 100-64+10+8 = 54, and the mirrored frame in
        // image columns 46-53 lands at 100.
        switch (transform) {
            case 0:
                drawX = left - originOffX;
                drawY = top - originOffY;
                break;
            case 1:
                drawX = left - this.images[imageIndex].getWidth() + originOffX + origFrameW;
                drawY = top - originOffY;
                // 8192, 16384 and their sum are the DirectGraphics horizontal-flip, vertical-flip
                // and combined transforms.
                transform = 8192;
                break;
            case 2:
                drawX = left - originOffX;
                drawY = top - this.images[imageIndex].getHeight() + originOffY + origFrameH;
                transform = 16384;
                break;
            case 3:
                drawX = left - this.images[imageIndex].getWidth() + originOffX + origFrameW;
                drawY = top - this.images[imageIndex].getHeight() + originOffY + origFrameH;
                transform = 24576;
                break;
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The test is a strict rectangle overlap, so frames that only touch the view edge take the
        // plain path below.
        if (clipRight > vpLeft && clipX < vpRight && clipY < vpBottom && clipBottom > vpTop) {
            // Overlapping the view rectangle: draw only the parts lying outside it.
            if (clipBottom > vpTop && clipY < vpTop) {
                g.setClip(clipX, clipY, clipRight - clipX, vpTop - clipY);
                dg.drawImage(this.images[imageIndex], drawX, drawY, 0, transform);
            }

            if (clipY < vpBottom && clipBottom > vpBottom) {
                g.setClip(clipX, vpBottom, clipRight - clipX, clipBottom - vpBottom);
                dg.drawImage(this.images[imageIndex], drawX, drawY, 0, transform);
            }

            // The left and right strips span the frame's full height, so they overlap the top and
            // bottom strips at the corners.
            if (clipRight > vpLeft && clipX < vpLeft) {
                g.setClip(clipX, clipY, vpLeft - clipX, clipBottom - clipY);
                dg.drawImage(this.images[imageIndex], drawX, drawY, 0, transform);
            }

            if (clipX < vpRight && clipRight > vpRight) {
                g.setClip(vpRight, clipY, clipRight - vpRight, clipBottom - clipY);
                dg.drawImage(this.images[imageIndex], drawX, drawY, 0, transform);
            }
        } else {
            // This clip equals the screen-trimmed frame rectangle set earlier.
            g.setClip(clipX, clipY, frameW, frameH);
            dg.drawImage(this.images[imageIndex], drawX, drawY, 0, transform);
        }
    }
}
