/*
 * Wraps a string to a pixel width, storing each line as a start and length pair in lineSpans, and
 * paints only the lines that fall inside the graphics clip. wrap measures with the font
 * Engine.canvas currently holds and must run before paint, getLines or getLineCount. reset returns
 * the block to its empty state with the default break characters. replaceAll is a standalone
 * StringBuffer helper.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBlock {
    /**
     * A line may break at a space, which is dropped, or after '@' or '-', which stay at the end of
     * the line.
     */
    private static final char[] defaultBreaks = {' ', '@', '-'};
    private String text;
    public int extraSpacing;
    private int maxWidth;
    private int fontHeight;
    private byte style;
    private int baseline;
    private short[] lineSpans;
    private char[] breakChars;

    public TextBlock() {
        reset();
    }
    public final void paint(Graphics graphics, int x, int y, int align) {
        if (text != null) {
            if (style != -1) {
                Engine.canvas.setFontStyle(style);
                graphics.setColor(Engine.colorFor(style));
            }
            int lineY = y;
            int startX;
            // Bit 1 anchors at the middle of maxWidth and bit 8 at its right edge; align is also
            // passed on to drawStringRange.
            if ((align & 1) == 1) {
                startX = x + (maxWidth >> 1);
            } else if ((align & 8) == 8) {
                startX = x + maxWidth;
            } else {
                startX = x;
            }
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int lh = lineHeight();
            int clipBottom = clipY + clipHeight;
            int skip;
            // Lines wholly above the clip are skipped by arithmetic: with y 10, clipY 50 and line
            // height 12, skip is 3 and drawing starts at lineY 46.
            if (y < clipY) {
                skip = (clipY - y) / lh;
                lineY += skip * lh;
            } else {
                skip = 0;
            }
            int idx = skip << 1;
            int spanLength = lineSpans.length;
            for (; idx < spanLength && lineY <= clipBottom; lineY += lh, idx += 2) {
                short lineStart = lineSpans[idx];
                short lineLength;
                // Empty spans, such as the one a \r\n pair leaves, draw nothing but still take up
                // a line height.
                if ((lineLength = lineSpans[idx + 1]) > 0) {
                    Engine.canvas.drawStringRange(graphics, text, lineStart, lineLength, startX, lineY, align);
                }
            }
        }
    }
    /**
     * The caller must set the font first, since the widths and fontHeight come from Engine.canvas;
     * style is only stored for paint. Starts and lengths are kept as shorts, so positions must
     * stay below 32,768.
     */
    public final int wrap(String text, int width, byte style) {
        this.text = text;
        this.maxWidth = width;
        int length = text.length();
        this.fontHeight = Engine.canvas.getLineHeight();
        short[] spans = null;
        // The first pass counts the spans, the second one fills them in.
        for (int pass = 0; pass < 2; pass++) {
            int spanIndex = 0;
            int end;
            int forced;
            // After a forced break, the next line starts one past end, which skips the space or
            // line-break character.
            for (int start = 0; start < length; start = end + (forced != 0 ? 1 : 0)) {
                end = start;
                forced = 0;
                int charWidth;
                for (int lineWidth = 0; lineWidth <= width && end < length; lineWidth += charWidth, end++) {
                    char charAt = text.charAt(end);
                    // One space at the start of a line is dropped before measuring.
                    if (start == end && charAt == ' ') {
                        start++;
                        end++;
                        if (end >= length) {
                            break;
                        }
                        charAt = text.charAt(end);
                    }
                    if (charAt == '\n' || charAt == '\r') {
                        forced = 1;
                        break;
                    }
                    charWidth = Engine.canvas.measureChar(charAt);
                    // Stops before the character that would push the width past the limit. A line
                    // keeps at least one character, so a glyph wider than the limit stands alone.
                    if (lineWidth + charWidth > width && end > start) {
                        break;
                    }
                }
                // Backs up to the last break character at or before end. One at end itself is
                // rejected, and if it is a space, the next line's leading-space skip drops it. For
                // "well-known" cut at end 8, the '-' at 4 is chosen and the line becomes "well-";
                // with no break inside the line, the cut stays mid-word.
                if (forced == 0 && end < length) {
                    int breakPos = -1;
                    for (int bi = 0; bi < breakChars.length; bi++) {
                        int lastBreak;
                        breakPos = Math.max(lastBreak = text.lastIndexOf(breakChars[bi], end), breakPos);
                    }
                    if (breakPos != -1 && breakPos > start && breakPos < end) {
                        end = breakPos;
                        if (text.charAt(breakPos) == ' ') {
                            forced = 1;
                        } else {
                            end++;
                            forced = 0;
                        }
                    }
                }
                if (spans != null) {
                    spans[spanIndex] = (short) start;
                    spans[spanIndex + 1] = (short) (end - start);
                }
                spanIndex += 2;
            }
            if (spans == null) {
                spans = new short[spanIndex];
            }
        }
        lineSpans = spans;
        this.style = style;
        if (this.style != -1) {
            this.baseline = Engine.canvas.getBaseline();
        }
        return getLineCount();
    }

    public final int getLineCount() {
        return lineSpans.length >> 1;
    }
    public final int lineHeight() {
        return fontHeight + extraSpacing;
    }
    public final void reset() {
        text = null;
        extraSpacing = 0;
        fontHeight = 0;
        maxWidth = 0;
        baseline = 0;
        lineSpans = null;
        style = -1;
        breakChars = defaultBreaks;
    }
    /**
     * Each search resumes after the inserted replacement, so text the replacement brings in is not
     * replaced again: "a%b" with % replaced by %% becomes "a%%b".
     */
    public static final void replaceAll(StringBuffer buffer, String target, String replacement) {
        int replacementLength = replacement.length();
        int targetLength = target.length();
        int indexOf = buffer.toString().indexOf(target);
        while (indexOf != -1) {
            buffer.delete(indexOf, indexOf + targetLength);
            buffer.insert(indexOf, replacement);
            int next = indexOf + replacementLength;
            int found;
            if ((found = buffer.toString().substring(next).indexOf(target)) == -1) {
                indexOf = -1;
            } else {
                indexOf = next + found;
            }
        }
    }
    /**
     * Copies each span out as its own string; wrap must have run, because text and lineSpans are
     * read.
     */
    public final String[] getLines() {
        int count;
        String[] lines = new String[count = getLineCount()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = text.substring(lineSpans[2 * i], lineSpans[2 * i] + lineSpans[2 * i + 1]);
        }
        return lines;
    }
}
