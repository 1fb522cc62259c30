/*
 * Shows a countdown or count-up timer as a row of separately laid-out word parts inside a text
 * panel. init restarts the clock and reads the duration, format pattern and optional prefix,
 * suffix, value range and time-up text from a parameter table. getParts then creates one
 * CountdownPart per space-separated word of prefix, pattern and suffix. Each part's paint
 * recomputes the time from the shared fields, formats it, picks its own word, reports its size so
 * the panel can relayout, and schedules the next repaint near a whole second. After a countdown
 * expires, the parts show the time-up text word by word, or run it as a close or link command.
 */
package base;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import unnamed.AppletUtils;
import unnamed.DurationFormatter;
import unnamed.GraphicsUtil;
import unnamed.TextUtils;

public class Countdown {

    /**
     * Maps format keys to duration patterns; init accepts either one of these keys or any other
     * string, which it uses as a raw pattern.
     */
    private static final Map<String, String> durationFormats;

    static {
        durationFormats = new HashMap<String, String>();
        durationFormats.put("DE", "[d't'] [H'std'] [m'm'] s's'");
        durationFormats.put("DE_MIN", "[d't'] [H'std'] m'm'");
        durationFormats.put("DE_MED", "[d'Tage'] [H'Std'] [m'Min'] s'Sek'");
        durationFormats.put("DE_LONG", "[d'Tage'] [H'Stunden'] [m'Minuten'] s'Sekunden'");
        durationFormats.put("EN", "[d'd'] [H'h'] [m'm'] s's'");
        durationFormats.put("EN_MIN", "[d'd'] [H'h'] m'm'");
        durationFormats.put("EN_MED", "[d'days'] [H'hours'] [m'min'] s'sec'");
        durationFormats.put("EN_LONG", "[d'days'] [H'hours'] [m'minutes'] s'seconds'");
    }

    public static String getFormat(GroupChat groupChat) {
        // Language ID 1 selects the short English pattern; every other ID falls back to the short
        // German one.
        return durationFormats.get(groupChat.getLanguageID() == 1 ? "EN" : "DE");
    }

    public static String formatDuration(long duration, boolean showZeros, boolean trimSpaces, GroupChat groupChat) {
        String format = getFormat(groupChat);
        String formatted = DurationFormatter.format(duration, format);
        // Drops every bracketed group holding no digit 1 to 9, so a group such as "[0t]" goes
        // while "[10t]" stays.
        if (!showZeros) formatted = formatted.replaceAll("\\[[^\\]1-9]+\\]", "");
        // Brackets of the groups that were kept are stripped so they do not show.
        formatted = formatted.replaceAll("[\\[\\]]", "");
        // Collapsing runs of spaces closes the gaps left by dropped groups.
        if (trimSpaces) formatted = formatted.replaceAll(" +", " ").trim();
        return formatted;
    }

    /**
     * One space-separated word of the timer text, which paints only the word at its index and
     * keeps its own measured size for layout. As an inner class it reads the enclosing Countdown's
     * fields, so all parts of one countdown share its time, format and texts.
     */
    public final class CountdownPart {

        private final int index;
        private int width, height;

        private CountdownPart(int index) {
            this.index = index;
        }

        public void paint(Graphics2D g, int referenceX, int y) {
            g.setColor(color);
            g.setFont(font);
            String text;
            boolean lastPart = false;
            text = timeUpText;
            // Milliseconds left until startTime + duration. init negates duration in count-up
            // mode, so after the sign flip below distance is elapsed time plus the configured
            // time: time 60000 shows 65000 after 5 s.
            long distance = startTime + duration - AppletUtils.nowMillis();
            if (countUp) distance = -distance;
            // Count-up always shows a value; a countdown shows one until distance drops below
            // zero, then switches to the time-up text.
            if (countUp || distance >= 0) {
                long shown = distance;
                // With both countFrom and countTo set, the remaining share of duration is mapped
                // linearly onto that range: countFrom 0, countTo 100, duration 10000 and distance
                // 2500 give 100 - round(100*2500/10000) = 75.
                if (countFrom != null && countTo != null) shown = countTo - Math.round((double) ((long) (countTo - countFrom) * distance) / duration);
                String countdown = DurationFormatter.format(shown, format);
                countdown = (prefix == null ? "" : prefix) + countdown + (suffix == null ? "" : suffix);
                // Splitting after adding prefix and suffix gives them parts of their own; a ² in
                // them survives the split and becomes a space below, putting a space inside one
                // part.
                String[] countdownParts = countdown.split(" ");
                // Parts past the word count of this text get null and shrink to zero size.
                if (index < countdownParts.length) {
                    text = countdownParts[index];
                    lastPart = (index == countdownParts.length - 1);
                    if (!showZeros) text = text.replaceAll("\\[[^\\]1-9]+\\]", "");
                    text = text.replaceAll("[\\[\\]]", "");
                    if (trimSpaces) text = text.replaceAll(" +", " ").trim();
                    text = text.replaceAll("²", " ");
                } else {
                    text = null;
                }
            } else if (text != null && !"".equals(text)) {
                String[] textParts = text.split(" ");
                // The close command disposes the panel's parent window unless it is a GroupFrame
                // or PrivateFrame, and returns at once so nothing is drawn or resized afterwards.
                if ("/close".equals(text)) {
                    TextPanel textPanel = content.getTextPanel();
                    if (textPanel != null) {
                        Frame parent = textPanel.getParentWindow();
                        if (parent != null && !(parent instanceof GroupFrame) && !(parent instanceof PrivateFrame)) {
                            parent.dispose();
                            return;
                        }
                    }
                    text = null;
                } else if (text.startsWith("/tp-showgrp ")) {
                    TextPanel textPanel = content.getTextPanel();
                    if (textPanel != null) {
                        textPanel.executeLink(text);
                    }
                    text = null;
                } else if (index < textParts.length) {
                    text = textParts[index];
                    lastPart = (index == textParts.length - 1);
                } else {
                    text = null;
                }
            }
            if (text != null && !"".equals(text)) {
                // Every part but the last measures a trailing space so neighbouring parts stay
                // apart.
                resize(fontMetrics.stringWidth(text + (lastPart ? "" : " ")), fontMetrics.getHeight());
                if (outlined) {
                    GraphicsUtil.drawOutlinedText(g, 1, "L:" + text, referenceX, y, 1, font.getSize(), font.isBold(), false, color, null);
                } else {
                    g.drawString(text, referenceX, y);
                }
                // Repaints are timed from whole seconds of distance so the next paint falls near
                // the moment the shown seconds change; a delay under 10 ms gets one more second
                // added.
                if (countUp) {
                    if (distance <= 0) {
                        int time = (int) ((-distance + 5) % 1000);
                        if (time < 10) time += 1000;
                        content.repaintAfter(time);
                    } else {
                        // Example: distance 4250 gives 1000 - 4255 % 1000 = 745 ms.
                        int time = (int) (1000 - (distance + 5) % 1000);
                        if (time < 10) time += 1000;
                        content.repaintAfter(time);
                    }
                } else if (distance > 0) {
                    // Totzeit von 5ms einbauen
                    int time = (int) ((distance - 5) % 1000);
                    // Werte unter 10ms nicht zulassen
                    if (time < 10) time += 1000;
                    // Example: 3250 ms left gives (3250 - 5) % 1000 = 245 ms, and 3012 ms left
                    // gives 7, raised to 1007. An expired countdown schedules no further repaint.
                    content.repaintAfter(time);
                }
            } else {
                // Without visible text the part collapses so layout leaves no gap.
                resize(0, 0);
            }
            if (content.isDebugMode()) {
                // The debug box treats y as the text baseline and extends upward from it.
                g.drawRect(referenceX, y - height, width, height);
            }
        }

        /**
         * Stores the size and asks for relayout only on a real change, since paint calls this on
         * every repaint.
         */
        public void resize(int width, int height) {
            boolean changed = (this.width != width || this.height != height);
            this.width = width;
            this.height = height;
            if (changed) {
                content.requestRelayout();
            }
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * Panel that receives relayout and repaint requests and supplies the text panel for commands.
     */
    private TextPanel.Content content;
    private Font font;
    private Color color;
    /**
     * Kept in step with font by setFont and used to measure each part.
     */
    private FontMetrics fontMetrics;
    private boolean outlined;

    /**
     * startTime is set by init; duration comes from the time parameter and is negated in count-up
     * mode.
     */
    private long startTime, duration;
    /**
     * Pattern given to DurationFormatter; starts as the language default and may be replaced by
     * init.
     */
    private String format;
    private String timeUpText;
    private boolean showZeros = false, countUp = false, trimSpaces = true;
    private String prefix, suffix;
    private Integer countFrom, countTo;

    public Countdown(GroupChat groupChat, TextPanel.Content content, Font font, Color color, boolean outlined) {
        this.content = content;
        this.outlined = outlined;
        setFont(font);
        this.color = color;
        format = getFormat(groupChat);
    }

    private Countdown() {
    }

    public void setFont(Font newFont) {
        font = newFont;
        fontMetrics = TextUtils.getFontMetrics(newFont);
    }

    /**
     * Must run before painting, since it restarts the clock. time may be an Integer or a numeric
     * String; any other type leaves duration unchanged. A value of the wrong type or a bad number
     * lands in the catch, which logs it and leaves the later keys unread.
     */
    public void init(Hashtable parameters) {
        try {
            startTime = AppletUtils.nowMillis();
            Object timeObject = parameters.get("time");
            if (timeObject instanceof Integer) duration = (Integer) timeObject;
            else if (timeObject instanceof String) {
                duration = Long.parseLong((String) timeObject);
            }
            prefix = (String) parameters.get("prefix");
            suffix = (String) parameters.get("suffix");
            countFrom = (Integer) parameters.get("countFrom");
            countTo = (Integer) parameters.get("countTo");
            timeUpText = (String) parameters.get("timeUpText");
            if (parameters.containsKey("format")) {
                format = (String) parameters.get("format");
                // A known key is replaced by its pattern; any other value is used as the pattern
                // itself.
                if (durationFormats.containsKey(format)) format = durationFormats.get(format);
            }
            if (parameters.containsKey("zeros")) showZeros = ((Integer) parameters.get("zeros")) > 0;
            if (parameters.containsKey("countUp")) {
                countUp = ((Integer) parameters.get("countUp")) > 0;
                // Negating here makes paint's distance count upward from the given time.
                if (countUp) duration = -duration;
            }
        } catch (Exception e) {
            GroupChat.debug(e);
        }
    }

    /**
     * The count comes from the unformatted pattern with prefix and suffix, so N space-separated
     * fields give N parts even if some later show nothing. A countdown with time-up text gets at
     * least as many parts as that text has words.
     */
    public CountdownPart[] getParts() {
        int parts;
        try {
            String countdown = (prefix == null ? "" : prefix) + format + (suffix == null ? "" : suffix);
            parts = countdown.split(" ").length;
            if (!countUp && timeUpText != null && !timeUpText.trim().equals("")) {
                parts = Math.max(parts, timeUpText.split(" ").length);
            }
            CountdownPart[] countdownParts = new CountdownPart[parts];
            for (int i = 0; i < parts; i++) {
                countdownParts[i] = new CountdownPart(i);
            }
            return countdownParts;
        } catch (Countdown$Exception e) {
            return null;
        }
    }
}
