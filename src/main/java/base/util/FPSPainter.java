/*
 * Measures paint timing for one component. When GraphicsUtil.showFps is on, it draws a text
 * overlay of frame, force-repaint and repaint counts, smoothed frame and paint rates, average and
 * maximum paint time, and idle time between paints. Callers wrap each paint in paintStarted and
 * paintFinished, and report requests through repaintCalled and forceRepaintCalled. The frame rate
 * reflects the real frame interval only when paintFPS runs between paintStarted and paintFinished,
 * because after paintFinished both start fields hold the same value. A paint over 500 ms is
 * flagged and reported with a stack trace on the next overlay.
 */
package base.util;

import base.TextPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.GraphicsUtil;
import unnamed.SlidingFrameCounter;
import unnamed.TextUtils;
import unnamed.GuiUtils;

public class FPSPainter {
    /**
     * Shared by all instances and set once in the static block.
     */
    private static Font font;
    /**
     * Fixed to exactly two fraction digits with English separators.
     */
    private static NumberFormat numberFormat;
    private SlidingFrameCounter repaintCounter = new SlidingFrameCounter();
    private SlidingFrameCounter forceRepaintCounter = new SlidingFrameCounter();
    private SlidingFrameCounter frameCounter = new SlidingFrameCounter();
    private float smoothedFrameRate = 0.0f;
    private float smoothedPaintRate = 0.0f;
    /**
     * Nanosecond start of the paint in progress; paintFinished copies it into lastPaintStart.
     */
    private long paintStartNanos;
    private long lastPaintStart;
    private long lastPaintDuration;
    /**
     * Largest single paint in nanoseconds since construction; it is only ever raised.
     */
    private long maxPaintDuration;
    private long totalPaintMillis;
    /**
     * Starts at 1 so getDuration never divides by zero; paintFinished keeps it between 1 and 60.
     */
    private long paintCount = 1;
    private final Color color;
    private final int x;
    private final int y;
    private boolean longPaintDetected;

    static {
        try {
            font = new Font("Arial", Font.BOLD, 11);
            numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
        } catch (FPSPainterException e) {
        }
    }

    public FPSPainter(Color color, int x, int y) {
        this.color = color;
        this.x = x;
        this.y = y;
    }

    public void paintFPS(Graphics g, List<String> appendLines, Object painterId) {
        if (!GraphicsUtil.showFps) {
            return;
        }
        g.setFont(font);
        g.setColor(this.color);
        int x = this.x + 5;
        int y = this.y + 15;
        List<String> lines = getFpsLines(g, appendLines);
        for (String s : lines) {
            g.setColor(this.color);
            TextPanel.paintTextBorder(g, s, x, y, 1);
            g.setColor(Color.BLACK);
            g.drawString(s, x, y);
            y += 18;
        }
        // The flag is cleared before printing, so each long paint is reported once, on the first
        // overlay drawn after it.
        if (this.longPaintDetected) {
            this.longPaintDetected = false;
            String msg = "Long Paint detected: " + painterId;
            System.out.println();
            System.out.println(msg);
            for (String s2 : lines) {
                System.out.println(s2);
            }
            System.out.println();
            new Exception(msg).printStackTrace();
            System.out.println();
        }
    }

    public List<String> getFpsLines(Graphics g, List<String> appendLines) {
        // Rates are smoothed only when the gap between the previous and current paint start is
        // under 0.5 s, so idle pauses do not drag them down; the +1 keeps the divisor above zero.
        if (this.paintStartNanos - this.lastPaintStart < 500000000) {
            float curRate = 1.0E9f / ((this.paintStartNanos - this.lastPaintStart) + 1);
            // Exponential smoothing with weight 0.15 for the new sample, e.g. starting from 0, a
            // 20 ms gap (50 fps) moves the value to 7.5.
            this.smoothedFrameRate = (this.smoothedFrameRate * 0.85f) + (curRate * 0.15f);
            // Paint rate uses the last duration plus 0.25 ms, e.g. a 4.75 ms paint counts as 200
            // per second, and stays finite for a zero duration.
            this.smoothedPaintRate = (this.smoothedPaintRate * 0.85f) + ((1.0E9f / ((float) (this.lastPaintDuration + 250000))) * 0.15f);
        }
        List<String> lines = new ArrayList<>();
        lines.add("FPS: " + this.frameCounter.count() + ", FPRS: " + this.forceRepaintCounter.count() + ", RPS: " + this.repaintCounter.count());
        // dur is the window's average in milliseconds, with the maximum converted from
        // nanoseconds. sleep is the time from the end of the previous paint to the current start.
        lines.add("curr: " + ((int) this.smoothedFrameRate) + " (" + ((int) this.smoothedPaintRate) + ")   dur: " + TextUtils.formatSeconds(((double) this.totalPaintMillis) / ((double) this.paintCount)) + " (" + TextUtils.formatSeconds(((double) this.maxPaintDuration) / 1000000.0d) + ")  sleep: " + TextUtils.formatSeconds(((double) (this.paintStartNanos - (this.lastPaintStart + this.lastPaintDuration))) / 1000000.0d));
        if (GuiUtils.loggingEnabled) {
            lines.add("th: " + Thread.currentThread().getName() + "  og: " + g);
        }
        if (appendLines != null) {
            lines.addAll(appendLines);
        }
        return lines;
    }

    public void paintStarted() {
        try {
            if (!GraphicsUtil.showFps) {
                return;
            }
            this.frameCounter.tick();
            this.paintStartNanos = System.nanoTime();
        } catch (FPSPainterException e) {
        }
    }

    public void paintFinished() {
        try {
            if (!GraphicsUtil.showFps) {
                return;
            }
            this.lastPaintStart = this.paintStartNanos;
            this.lastPaintDuration = System.nanoTime() - this.lastPaintStart;
            // Duration is truncated to whole milliseconds before the 500 ms test.
            if (this.lastPaintDuration / 1000000 > 500) {
                this.longPaintDetected = true;
            }
            if (this.lastPaintDuration > this.maxPaintDuration) {
                this.maxPaintDuration = this.lastPaintDuration;
            }
            this.paintCount++;
            // When the count passes 60, the window restarts with count 1 and only this paint's
            // whole milliseconds, so the average covers at most 60 recent paints.
            if (this.paintCount > 60) {
                this.totalPaintMillis = 0L;
                this.paintCount = 1L;
            }
            this.totalPaintMillis += this.lastPaintDuration / 1000000;
        } catch (FPSPainterException e) {
        }
    }

    public void repaintCalled() {
        try {
            if (!GraphicsUtil.showFps) {
                return;
            }
            this.repaintCounter.tick();
        } catch (FPSPainterException e) {
        }
    }

    public void forceRepaintCalled() {
        try {
            if (!GraphicsUtil.showFps) {
                return;
            }
            this.forceRepaintCounter.tick();
        } catch (FPSPainterException e) {
        }
    }

    public int getRepaintRequestsPerSecond() {
        try {
            return this.repaintCounter.count();
        } catch (FPSPainterException e) {
            return 0;
        }
    }

    public int getFramesPerSecond() {
        try {
            return this.frameCounter.count();
        } catch (FPSPainterException e) {
            return 0;
        }
    }

    /**
     * Average paint time in whole milliseconds per paint over the current window.
     */
    public double getDuration() {
        try {
            return ((double) this.totalPaintMillis) / ((double) this.paintCount);
        } catch (FPSPainterException e) {
            return 0.0d;
        }
    }
}
