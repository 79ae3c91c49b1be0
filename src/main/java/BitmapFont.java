/*
 * Measures and draws text from a sprite set in which each character has two glyph frames, one at
 * its frame index and one 224 frames later, drawn on top of each other. The constructor
 * precomputes an advance width per character slot from both frames' offsets and widths. drawText
 * and measureText walk a byte string until its length runs out or a zero byte appears, adding each
 * slot's width plus GameBase.charSpacing. Bytes map to slots by subtracting 32, and control codes
 * share slot 0.
 */
import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    /**
     * Advance width per slot before spacing is added; slots 0 and 128 hold a derived space width.
     */
    public byte[] charWidths;
    public int baseIndex;

    public BitmapFont(SpriteSet sprites, int baseIndex) {
        this.baseIndex = baseIndex;
        this.charWidths = new byte[224];

        for (int i = 1; i < 224; i++) {
            int charIdx = i + baseIndex;
            byte firstX = sprites.getOffsetX(charIdx);
            byte secondX = sprites.getOffsetX(charIdx + 224);

            int firstEnd = firstX + sprites.getFrameWidth(charIdx);
            int secondEnd = secondX + sprites.getFrameWidth(charIdx + 224);

            // The width spans the union of both frames, minus one. Example: first frame at offset
            // 0 with width 5 (end 5) and second at offset 1 with width 6 (end 7) give 7 - 0 - 1 =
            // 6; if the second frame has zero width, only the first counts, giving 4.
            if (secondX != secondEnd) {
                byte minX = firstX < secondX ? firstX : secondX;
                int maxX = firstEnd > secondEnd ? firstEnd : secondEnd;

                this.charWidths[i] = (byte) (maxX - minX - 1);
            } else {
                this.charWidths[i] = (byte) (firstEnd - firstX - 1);
            }
        }

        // Slot 33 is 'A'. With an 'A' width of 7 the space width is 7*2/3-1 = 3, stored for slot 0
        // (space and control bytes) and slot 128 (byte 160).
        byte spaceHint = (byte) (this.charWidths[33] * 2 / 3 - 1);
        this.charWidths[128] = spaceHint;
        this.charWidths[0] = spaceHint;
    }

    public int charIndex(int c) {
        // Masking turns negative bytes into 128-255, which land in slots 96-223; 'A' (65) lands in
        // slot 33.
        int ch = c & 255;
        int index = ch - 32;

        if (ch < 32) {
            index = 0;
        }

        return index;
    }

    public int drawText(Graphics g, byte[] text, int offset, int length,
                        int x, int y, boolean fixedPitch) {
        byte spacing = GameBase.charSpacing;
        // Shifting left by the first character's bearing puts its leftmost pixel at x.
        int startX = -this.getCharLeftBearing(text[offset] & 255);

        for (int i = offset; i < offset + length && text[i] != 0; i++) {
            int charOffset = this.charIndex(text[i]);

            int frameIdx = charOffset + this.baseIndex;
            // Zero-width frames, such as the space slot, are not drawn but still advance the pen.
            if (ScriptedActor.spriteSet.getFrameWidth(frameIdx) != 0) {
                ScriptedActor.spriteSet.drawFrame(g, frameIdx, x + startX, y, false);
                ScriptedActor.spriteSet.drawFrame(g, frameIdx + 224, x + startX, y, false);
            }

            // fixedPitch advances every glyph by the width of '0' (index 16), so the text runs at a
            // fixed pitch.
            x += (fixedPitch ? this.charWidths[16] : this.charWidths[charOffset]) + spacing;
        }

        // The returned pen position includes the spacing after the last character.
        return x;
    }

    public int getCharAdvance(int c) {
        return this.charWidths[this.charIndex(c)] + GameBase.charSpacing;
    }

    public int measureText(byte[] text, int offset, int length) {
        byte spacing = GameBase.charSpacing;
        int width = 0;

        int endOffset;
        if (length < 0) {
            // A negative length measures up to the end of the array or the first zero byte.
            endOffset = text.length;
        } else {
            endOffset = offset + length;
        }

        for (int i = offset; i < endOffset && text[i] != 0; i++) {
            width += this.charWidths[this.charIndex(text[i])] + spacing;
        }

        return width;
    }

    public int getCharLeftBearing(int c) {
        int idx = this.charIndex(c);
        // Space and control bytes have no ink, so 'A' stands in for their bearing.
        if (idx == 0) {
            idx = this.charIndex(65);
            return ScriptedActor.spriteSet.getOffsetX(this.baseIndex + idx);
        } else {
            byte leftA = ScriptedActor.spriteSet.getOffsetX(this.baseIndex + idx);
            byte leftB = ScriptedActor.spriteSet.getOffsetX(this.baseIndex + idx + 224);
            return leftA < leftB ? leftA : leftB;
        }
    }

    public int getLineHeight() {
        int idx = this.charIndex(65);
        byte frameH = ScriptedActor.spriteSet.getFrameHeight(this.baseIndex + idx);
        // Line height is 1.25 times the height of the 'A' frame; for example, 8 gives 10.
        return frameH * 10 >> 3;
    }
}
