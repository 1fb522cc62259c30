/*
 * Animates small heart images that rise above a nick in a nick list and pop at a target height,
 * over and over, while that nick keeps a nick-list effect. Each drawSprite call first checks the
 * channel, the effect and competing markings. It then locates the nick's row, lazily builds one
 * Particle per ~20 px of nick width, and draws each Particle. A Particle that rises past its
 * target resets with a new random delay. The pop image and the wobble frame copies are static, so
 * every constructor call replaces the images that all particles, from every instance, draw with.
 */
package unnamed;

import base.GroupFrame;
import base.GroupFrameStage;
import base.HyperList;
import base.KImage;
import base.TextPanelSpriteHeartyNick$NullPointerException;
import base.module.Server;

import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;

public class HeartyNickSprite extends AbstractSprite {

    // -- Factor(s)...

    private static final long MILLION = 1000000L;
    private static final long NANOS_PER_SECOND = MILLION * 1000L;

    // -- Member variable(s)...

    private Server server;

    private final HyperList list;
    private final String channelName;
    private final String nick;
    private final GroupFrame frame;
    private final long startTime;
    public KImage bigImage;
    public KImage smallImage;
    private ArrayList<Particle> particles;
    private boolean killed;
    private String selectedItem;
    // horizontal offset of the particles (set for stage frames)
    private int scrollOffset = 0;
    /**
     * Pixel y of the nick's row, set by updatePosition. itemOffset holds the rise distance the
     * particles use.
     */
    private int itemY;

    private static KImage popImage;
    private static KImage[] bigFrames;
    private static KImage[] smallFrames;

    private static final String BIG_IMAGE_PATH = "features/heartynick/heartwobble_big...alwayscopy.gif";
    private static final String SMALL_IMAGE_PATH = "features/heartynick/heartwobble_small...alwayscopy.gif";
    private static final String POP_IMAGE_PATH = "features/heartynick/heartpop...alwayscopy.gif";

    
    private int itemOffset;
    
    // -- Constructor(s)...

    public HeartyNickSprite(Server server, HyperList list, String nick, GroupFrame frame, String selectedItem) {
        // Starts with an empty parameter table. It remembers the frame's channel name at creation
        // so later draws can tell whether the frame has switched channels.
        super(server, new Hashtable(), 0);
        this.nick = nick;
        this.server = server;
        this.selectedItem = selectedItem;
        startTime = nowNanos();
        this.list = list;
        channelName = frame.getChannelName();
        this.frame = frame;


        bigImage = loadImageAsync(BIG_IMAGE_PATH, this.list.inhalt);
        smallImage = loadImageAsync(SMALL_IMAGE_PATH, this.list.inhalt);
        popImage = loadImageAsync(POP_IMAGE_PATH, this.list.inhalt);

        // Four separate copies of each wobble image. Particles pick among them at random.
        bigFrames = new KImage[] { bigImage.copyForAlwaysCopy(this.list.inhalt),
                bigImage.copyForAlwaysCopy(this.list.inhalt), bigImage.copyForAlwaysCopy(this.list.inhalt),
                bigImage.copyForAlwaysCopy(this.list.inhalt),  };
        smallFrames = new KImage[] { smallImage.copyForAlwaysCopy(this.list.inhalt),
                smallImage.copyForAlwaysCopy(this.list.inhalt), smallImage.copyForAlwaysCopy(this.list.inhalt),
                smallImage.copyForAlwaysCopy(this.list.inhalt),  };
        
        // Stage frames shift every particle 30 px to the right.
        if (frame instanceof GroupFrameStage) scrollOffset = 30;
    }

    

    public void setSelectedItem(String selectedItem) {
        try {
            this.selectedItem = selectedItem;
        } catch (TextPanelSpriteHeartyNick$NullPointerException _ex) {}
    }

    /**
     * True only while the frame still shows the channel it had when this sprite was created.
     */
    public boolean isSameChannel() {
        try {
            if (!frame.getChannelName().equals(channelName)) {
                return false;
            }
            return true;
        } catch (TextPanelSpriteHeartyNick$NullPointerException _ex) {
            return false;
        }
    }

    /**
     * Order matters. A channel change returns true. A lost nick-list effect or another listed
     * marking returns false and turns auto-repaint off without drawing. Only then does the killed
     * flag return true. A nick with a smileynick marking is shifted 40 px right.
     */
    @Override
    public boolean drawSprite(Graphics g, int x, int y, int width, int height, ImageObserver observer) {
        // for same channel...
        if(!isSameChannel())
            return true;
        // only while the nick still has a nicklist effect...
        if (!list.inhalt.hasNicklistEffekt.contains(nick)) {
            this.setAutoRepaint(false);

            return false;
        }
 
        // Some of these markings are read from the frame and others from list.gc.
        if (frame.getNicklistMarkings("alien").containsKey(nick) || frame.getNicklistMarkings("dancing").containsKey(nick)
            || frame.getNicklistMarkings("biglove").containsKey(nick) || list.gc.getNicklistMarkings("butterfly").containsKey(nick)
            || list.gc.getNicklistMarkings("splashNick").containsKey(nick) || list.gc.getNicklistMarkings("slapPicNick").containsKey(nick)
            || list.gc.getNicklistMarkings("moskitoBite").containsKey(nick) || list.gc.getNicklistMarkings("monster").containsKey(nick)
            || list.gc.getNicklistMarkings("snowNick").containsKey(nick)) { 
                this.setAutoRepaint(false);
                return false;
           }

        if (this.killed) {
            return true;
        }

        this.setAutoRepaint(true);

        int xOffset = 0;
        if (list.gc.getNicklistMarkings("smileynick").containsKey(nick)) xOffset += 40;

        

        // Particles are built on the first drawable frame. If the nick is not in the list, this
        // returns true before any are made.
        if (particles == null) {

            if (updatePosition()) return true;

            final int stringWidth = g.getFontMetrics().stringWidth(nick);
            // A nick 85 px wide gives 3 + 85/20 = 3 + 4 = 7 particles. Each is spread over
            // stringWidth - 10 px.
            int particleCount = 3 + (stringWidth / 20);
            particles = new ArrayList<Particle>();
            long now = nowNanos();

            // create particles...
            for (int i = 0;i < particleCount;i++) {
                Particle p = new Particle(list);
                particles.add(p);
                Particle.reset(p, now, itemY, stringWidth - 10, true,
                        scrollOffset, itemOffset);
            }
        }

        long now = nowNanos();
        // The position is refreshed once per frame, just before the last particle, so all
        // particles follow list scrolling or reordering. If the nick has vanished, the method
        // returns true and the last particle is not drawn.
        for (int index = 0;index < particles.size();index++) {

            // for last particle... = update position...

            if (index == particles.size() - 1) {
                if (updatePosition()) return true;
            }

            Particle.draw(particles.get(index), g, itemOffset, now, itemY,
                    x, y, xOffset, this);
        }

        return false;
    }


    /**
     * Finds the nick's row and how far its particles rise. With a row height of 16, a selected
     * nick at row 2 and this nick at row 5, the result is itemY = 80 and offset = 48. If the
     * selected nick comes later or no nick is selected ("-"), the offset is 3 rows (48). Returns
     * true when the nick is not in the list, in which case itemY becomes 0.
     */
    private final boolean updatePosition() {

        String selectedNick = selectedItem;

        int index = -1;
        int y = 0;
        int selectedIndex = -1;
        int relativeY = 0;
        // -- Get position of nick : a nick is selected...
        if (!selectedNick.equals("-")) {

            String[] strings = list.getItems();
            for (int i = 0;i < strings.length;i++) {
                String s = strings[i];
                if (s.equals(nick)) {
                    index = i;
                    y = i * list.inhalt.getMaxItemHeight();
                    // selectedIndex is only set for rows before this nick, because the loop breaks
                    // as soon as the nick is found.
                    if (selectedIndex > -1) {
                        // selected nick comes before this nick
                        relativeY = y - (selectedIndex) * list.inhalt.getMaxItemHeight();
                    } else {
                        // selected nick not found before this nick...
                        relativeY = 3 * list.inhalt.getMaxItemHeight();
                    }
                    break;
                } else if (s.equals(selectedNick)) {
                    selectedIndex = i;
                }
            }
        } else {
            // for normal mode: that means there isn't a selected nick...
            String[] strings = list.getItems();
            for (int i = 0;i < strings.length;i++) {
                if (strings[i].equals(nick)) {
                    index = i;
                    y = i * list.inhalt.getMaxItemHeight();
                    relativeY = 3 * list.inhalt.getMaxItemHeight();
                    break;
                }
            }
        }

        // -- Store position...
        this.itemY = y;
        this.itemOffset = relativeY;

        // -- Item not found? Oops...
        if (index == -1) {
            return true;
        }
        return false;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public boolean isDetachedFromText() {
        return true;
    }

    @Override
    public void drawBackground(Graphics g, int width, int height, ImageObserver observer) {
        // NOP
    }

    @Override
    public void kill() {
        try {
            killed = true;
        } catch (TextPanelSpriteHeartyNick$NullPointerException _ex) {}
    }

    @Override
    public String getName() {
        return "HeartyNickSprite";
    }

    public static KImage[] getBigFrames() {
        return bigFrames;
    }

    public static KImage[] getSmallFrames() {
        return smallFrames;
    }

    public static KImage getPopImage() {
        return popImage;
    }

    /**
     * One rising heart. Its fields are reset each cycle, and only list stays fixed.
     */
    private static class Particle {

        private int x;
        private int y;
        private long spawnTime;
        private int range;
        private KImage image;
        private HyperList list;
        private int baseX;
        private KImage popImage;
        private int jitter;
        private int drift;

        public Particle(HyperList list) {
            this.list = list;
        }

        /**
         * Chooses a random start within a delay window. When extended, the window is max(6,
         * relativeY/13) seconds; otherwise it is max(2, relativeY/13/3) seconds. relativeY 48
         * gives 6 s for the first spawn and 2 s for later cycles. drift is random in [0, range),
         * and jitter is 0–19 px.
         */
        private final void reset(long now, int y, int range,
                boolean extended, int baseX, int relativeY) {
            try {
                this.range = range;
                this.baseX = baseX;
                int timeRangeInSeconds = extended ? (relativeY) / 13
                        < 6 ? 6 : (relativeY) / 13
                        : (relativeY) / 13 / 3 < 2 ? 2 : (relativeY) / 13
                        / 3;
                this.spawnTime = (long) (now + Math.random() * (timeRangeInSeconds
                        * NANOS_PER_SECOND));
                this.drift = (int) (Math.random() * range);
                this.x = baseX + drift;
                this.y = y;
                this.jitter = (int) (Math.random() * 20);
                if (Math.random() < 0.5) {
                    // Half the time a big frame is used, otherwise a small one. The cast truncates
                    // toward zero, so the values from -1 up to 3 become indices 0 to 2.
                    image = HeartyNickSprite.getBigFrames()[(int) (Math.random() * HeartyNickSprite.getBigFrames().length - 1)];
                } else {
                    image = HeartyNickSprite.getSmallFrames()[(int) (Math.random() * HeartyNickSprite.getSmallFrames().length - 1)];
                }
                popImage = null;
            } catch (TextPanelSpriteHeartyNick$NullPointerException _ex) {}
        }

        /**
         * Rises 15 px per unit of progress from the row's y. The target is y - relativeY - jitter,
         * so y 80, offset 48 and jitter 10 give 22. Between 27 and 22 it shows the pop image fixed
         * at 27. Above 22 it resets. A negative progress means it has not started.
         */
        private final void draw(Graphics g, int relativeY, long now, int y,
                int originX, int originY, int xOffset, HeartyNickSprite sprite) {

            double progress = progressOf(spawnTime, 1000.0);
            if (progress < 0.0) {
                // hasn't started but maybe later...
                return;
            }
            int particleY = (int) ((this.y) - 15.0 * progress);
            int finalY = y - relativeY - jitter;

            if (particleY < finalY) {
                reset(now, y, range, false, baseX, relativeY);
                return;
            }

            if (particleY < finalY + 5) {
                if (popImage == null) {
                    // Copied lazily once per cycle. reset clears it so the next cycle gets a fresh
                    // copy.
                    popImage = HeartyNickSprite.getPopImage().copyForAlwaysCopy(list);
                }
                g.drawImage(popImage.getImage(), 0 + baseX + drift
                        + xOffset, finalY + 5 - originY, list);
                sprite.cacheImage(popImage.getImage());
            } else {
                g.drawImage(image.getImage(), 0 + baseX + drift + xOffset,
                        particleY - originY, list);
                sprite.cacheImage(image.getImage());
            }
        }

        /**
         * Static wrappers that swallow the listed exception, so one failing particle does not stop
         * the frame's loop.
         */
        public static void reset(Particle instance, long now, int y, int range,
                boolean extended, int baseX, int relativeY) {
            try {
                instance.reset(now, y, range, extended, baseX, relativeY);
            } catch (TextPanelSpriteHeartyNick$NullPointerException _ex) {}
        }

        public static void draw(Particle instance, Graphics g, int relativeY,
                long now, int y, int originX, int originY, int xOffset, HeartyNickSprite sprite) {
            try {
                instance.draw(g, relativeY, now, y, originX, originY, xOffset, sprite);
            } catch (TextPanelSpriteHeartyNick$NullPointerException _ex) {}
        }
    }
}
