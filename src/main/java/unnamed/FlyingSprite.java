package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SimpleSprite;
import base.TextPanel;
import base.module.Protocol;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Vector;

/**
 * properties:
 *
type		0=flytolist, 1=nick-follower, 2=cloudtext, 3=rosefield, 4=ladder, 5=background pics

(0)
nickname	if type=0, this is the name of the nick which the sprite flies in.
imgfly		if this is starting a fly, this image is used
imgrest		this image is used while the object rests
imgshadow	this image is used for drawing the shadow.
startpause	number of miliseconds until the object begins to fly
restinlist	number of miliseconds to stay in the nick list
flytime		total number of miliseconds to exist
timetolist  number of miliseconds over which the fly motion gets weaker, until the object gets pulled towards the list

(1)
img			the image to be used
nickname	the text drawn above the image

(2)
text		the cloud text to display

(3)
imgs		a list of roses to use, separated by ','
velocity	in pixels per second
dist		number of pixels a top rose is superior to the others, in the list of roses
flyoutdist	a rose is flown out this many pixels outside the window
 */
public class FlyingSprite extends AbstractSprite {


	/** additional randomness */
	private final double randA=1+Math.random();
	private final double randB=-1-Math.random()*2;
	private final double randC=1.5+Math.random()*2;
	private final double randD=2+Math.random();
	private final double randE=2.5+Math.random()*2;
	private final double randF=-0.9-Math.random();
	private final double randG=1.5+Math.random();
	private final double randH=-2-Math.random()*2;
	private final double randI=0.7+Math.random();
	private final double randJ=-1-Math.random()*2;
	private final double randK=1.5+Math.random();
	private final double randL=3+Math.random()*2;


	/** number of milliseconds over which the free flight is pulled towards the list */
	private int listTimeout = 60000;
	private int spriteHeight = 30;
	private int spriteWidth = 30;
	private int listXOffset = 50;
	private int listGap = 1;


	/* modes */
	public static final byte TYPE_FLY	  	= 0;	//fly in a nick and stay there
	public static final byte TYPE_NICK 	  	= 1;	//show a nickname as a floating image
	public static final byte TYPE_TEXT 	  	= 2;	//display cloudtext
	public static final byte TYPE_ROSE 	  	= 3;	//fly through the screen a rose
	public static final byte TYPE_LADDER	= 4;	//go up the ladder
	public static final byte TYPE_PICS		= 5;	//pics in background


	/* ladder-states */
	private static final byte PHASE_GROW= 0;
	private static final byte PHASE_GET_ON= 1;
	private static final byte PHASE_CLIMB= 2;
	private static final byte PHASE_GET_OFF= 3;
	private static final byte PHASE_SHRINK= 4;

	private static final double BASE_X = 40.0;
	private static final int DEFAULT_MAX_SPEED = 60;
	private static final int LADDER_X = 40;


	private final HyperList list;
	/** time at which the start pause ends and the sprite starts to move */
	private final long nickFoundTime;
	/** the sprite is removed once this time has passed */
	private long removeTime;
	/** time after which the sprite is removed from the nick list */
	private long listDeadline;


	/** time at which the last frame was drawn */
	private long lastFrameTime;
	private double maxSpeed;
	private Position position;
	private KImage flyImage;
	private KImage flyListImage;
	private KImage shadowImage;
	private KImage shadowListImage;
	private KImage restImage;
	private KImage restListImage;
	/** the nickname to fly in */
	private String nickname;
	/** if true, the sprite lands _behind_ the nick (instead of on him) */
	private boolean landBehindNick;
	/** if detached is true, the sprite floats over wherever it desires, and not over a targeted list entry */
	private boolean detached;
	private KImage singleImage;
	private KImage planeImage;
	private KImage[] textImages;
	private int[] textSizes;
	private int totalTextWidth;
	private int textVelocity;
	private int fadeOutTime;
	private boolean reachedList;
	/** true once the sprite has been handed over to the nick list */
	private boolean inList;
	/** true once the sprite has landed on its nick */
	private boolean resting;
	private boolean visible = true;
	private int roseVelocity;
	private KImage[] roseImages;
	private int roseDist;
	private int roseFlyOutDist;


	/* LADDER STUFF */
	/** time at which the sprite was created */
	private final long master_followTime;
	/** the time at which the actual state was started */
	private long ladder_startTime;
	/** what state is the ladder-fly in right now? */
	private byte ladderState;
	private int ladderStateTime;
	private int moveSpeed;
	private KImage ladderTop;
	private KImage ladderBottom;
	private KImage ladderPart;
	private KImage ladderFigure_idle;
	private KImage ladderFigure_climb;
	private KImage ladderFigure_plus;
	private KImage ladderFigure_minus;
	/** the sprite type, one of the TYPE_ constants */
	private final int master_type;
	private String nickFrom;
	private String nickTo;

	private int paddingX;
	private int paddingY;
	private int fadeTime;
	private KImage[] pics;


	/**
	 * @param list the nick list the sprite can fly into
	 * @param props the properties to use to create this sprite
	 */
	public FlyingSprite(GroupChat server, HyperList list, Hashtable props) {
		super(server, props, 0);
		this.list = list;

		this.master_type = getIntProperty("type", -1);
		this.master_followTime = System.currentTimeMillis();
		this.nickFoundTime = this.master_followTime + getIntProperty("startpause", 5000);
		this.removeTime = this.nickFoundTime + getIntProperty("flytime", 40000);

		lastFrameTime = master_followTime;
		this.loadConfig();
	} // FlyingSprite.FlyingSprite


	/* #########################
	 * ## loadConfig
	 * ######################### */

	private final void loadConfig() {
		try {
			switch(master_type){
				case TYPE_FLY:{
					this.flyImage = super.server.getImage(getStringProperty("imgfly", null));
					this.shadowImage = super.server.getImage(getStringProperty("imgshadow", null));
					this.restImage = super.server.getImage(getStringProperty("imgrest", null));
					this.restListImage = super.server.getImage(getStringProperty("imgrestinlist", getStringProperty("imgrest", null)));
					this.flyListImage = super.server.getImage(getStringProperty("imgflylist", getStringProperty("imgfly", null)));
		 			this.shadowListImage = super.server.getImage(getStringProperty("imgshadowinlist", getStringProperty("imgshadow", null)));
		 			this.landBehindNick = getStringProperty("landBehindNick", null) != null;
					this.nickname = getStringProperty("nickname", null);
					this.listDeadline = getIntProperty("restinlist", 20000);
					this.maxSpeed = getIntProperty("maxspeed", DEFAULT_MAX_SPEED);
					this.listTimeout = getIntProperty("timetolist", this.listTimeout);
					this.listXOffset = getIntProperty("listxoffs", this.listXOffset);
					this.spriteWidth = getIntProperty("w", this.spriteWidth);
					this.spriteHeight = getIntProperty("h", this.spriteHeight);
					// Flying sprites remove themselves; the extra four minutes are only a
					// fallback.
					this.removeTime+=240000; //extend time before being removed hard
				} break;
				case TYPE_NICK:{
					this.singleImage = super.server.getImage(getStringProperty("img", null));
					this.nickname = getStringProperty("nickname", null);
				} break;
				case TYPE_TEXT:{
					this.planeImage = getPicsImage("abo/sm_plane_feature.gif");
					this.textImages = buildTextImages(getStringProperty("text", null));
					this.textSizes = new int[this.textImages.length];
	 				this.fadeOutTime = getIntProperty("fadeouttime", 20000);
					this.textVelocity = getIntProperty("velocity", 45);
					this.removeTime+=240000; //extend time before being removed hard
				} break;
				case TYPE_ROSE:{
					String[] rosePics = StringUtil.splitChar(getStringProperty("imgs", "rose.gif"), ',');
					this.roseImages = new KImage[rosePics.length];
					for( int i = 0; i < rosePics.length; i++ )
						this.roseImages[i] = getPicsImage(rosePics[i]);
					this.roseVelocity = getIntProperty("velocity", 45);
					this.roseDist = getIntProperty("dist", 20);
					this.roseFlyOutDist = getIntProperty("flyoutdist", 300);
					this.removeTime+=240000; //extend time before being removed hard
				} break;
				case TYPE_LADDER:{
					this.nickFrom = getStringProperty("nickFrom", "");
					this.nickTo = getStringProperty("nickTo", "");
					this.roseVelocity = getIntProperty("velocity", 20);
					// Ladder lifetime is counted from now and the start pause is ignored; the list
					// deadline is the same.
					this.removeTime = System.currentTimeMillis()+120000; //how long is the gif visible until it disappears
					listDeadline=this.removeTime;
					this.moveSpeed=3;
					loadLadderImages();
				} break;
				case TYPE_PICS:{
					this.paddingX = getIntProperty("paddingx",0);
					this.paddingY = getIntProperty("paddingy",0);
					this.fadeTime = getIntProperty("fadetime",0);
					// Picture names are separated by '~', unlike the ',' used for roses.
					String[] values = getStringProperty("pics", "").split("~");
					this.pics = new KImage[values.length];
					for( int i = 0; i < values.length; i++ )
						pics[i] = getPicsImage(values[i]);
				} break;
				default: throw new RuntimeException("unknown sprite type: " + master_type);
			}
		}
		catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.loadConfig


	private final void loadLadderImages(){
		try{
			//the ladder images are loaded right away
			String prefix="features/wanderingknuddel/";
			this.ladderTop = 		 getPicsImage(prefix+"ladder_top.png");
			this.ladderBottom = 	 getPicsImage(prefix+"ladder_bottom.png");
			this.ladderPart = 		 getPicsImage(prefix+"ladder_part.png");
			this.ladderFigure_idle= getPicsImage(prefix+"knuddel_idle.gif");
			this.ladderFigure_climb=getPicsImage(prefix+"knuddel_climbing.gif");
			this.ladderFigure_plus= getPicsImage(prefix+"knuddel_geton...alwayscopy.gif");
			this.ladderFigure_minus=getPicsImage(prefix+"knuddel_getoff...alwayscopy.gif");
		}
		catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.loadLadderImages


	private final KImage[] buildTextImages(String text) {
		try {
			Vector chars = new Vector();

			String txt2 = text.toUpperCase();
			String ch2;
			for( int i = 0; i < txt2.length(); i++ ) {
				char c = txt2.charAt(i);
				if( c >= 'A' && c <= 'Z' )
					ch2 = String.valueOf((char)((c - 'A') + 'a'));
				else if( c >= '0' && c <= '9' )
					ch2 = String.valueOf(c);
				else if( txt2.regionMatches(i, "<3", 0, 2) ) {
					ch2 = "!-heart";
					i++;
				}
				else {
					ch2 = charToName(c);
					if( ch2 == null )
						ch2 = null;
					else
						ch2 = "!-" + ch2;
				}

				KImage chartImg = ch2 == null ? null : super.server.getImage("pics/abo/cloudchar_" + ch2 + ".gif");
				// A null entry stands for a character with no image and still takes up space.
				chars.addElement(chartImg == null ? null : chartImg.copy());
			}

			KImage[] textImages = new KImage[chars.size()];
			for( int i = 0; i < textImages.length; i++ )
				textImages[i] = (KImage)chars.elementAt(i);

			return textImages;
		}
		catch(SimpleSprite.ParseException pe){ return null; }
	} // FlyingSprite.buildTextImages


    private final String charToName(char ch) {
		try {
			switch( ch ) {
				case '+' :
					return "plus";
				case '.' :
					return "period";
				case '!' :
					return "xm";
				case '?' :
					return "qm";
				case '-' :
					return "minus";
				case '&' :
					return "amp";
				case '(' :
					return "bracketopen";
				case ')' :
					return "bracketclose";
				case ':' :
					return "colon";
				case ';' :
					return "semicolon";
				case '%' :
					return "percent";
				case '$' :
					return "dollar";
				case '"' :
					return "quot";
				case '\'' :
					return "apostrophe";
				case '/' :
					return "slash";
				case '@' :
					return "at";
				case '\u00c4':
					return "ae";
				case '\u00D6':
					return "oe";
				case '\u00DC':
					return "ue";
				case '\u00DF':
					return "sz";
				case '=' :
					return "equals";
				case '<' :
					return "lt";
				case '>' :
					return "gt";
			}
			return null;
		} catch(SimpleSprite.ParseException pe){ return null;}
	} // FlyingSprite.charToName


	/* #########################
	 * ## drawSprite
	 * ######################### */

	@Override
	public boolean drawSprite(Graphics g, int xPos, int yPos, int listWidth, int listHeight, ImageObserver obs) {
		try {
			long tNow = System.currentTimeMillis();

			if (this.position == null)
				this.position = new Position(-50, listHeight/2, 0.1);

			Position screenCorner = new Position(GraphicsUtil.getTranslation(g));
			this.drawByType(g, xPos, yPos, listWidth, listHeight, obs, getImageCache(), tNow, screenCorner);
			// The list and the chat area draw the same sprite with different deadlines; true tells
			// the caller to drop it.
			return isListObserver(obs) ? tNow > this.listDeadline : tNow > this.removeTime;
	    }
	    catch(SimpleSprite.ParseException pe){ return false; }
	} // FlyingSprite.drawSprite


    private final boolean isListObserver(ImageObserver obs) {
		return obs instanceof HyperList.Content;
	} // FlyingSprite.isListObserver


    private final void drawByType(Graphics g, int xPos, int yPos, int listWidth, int listHeight, ImageObserver obs, Hashtable params, long tNow, Position screenCorner) {
		try {
			switch( master_type ) {
				case TYPE_FLY :
					this.drawFly(g, xPos, yPos, listWidth, listHeight, obs, params, tNow, screenCorner);
				break;

				case TYPE_NICK :
					this.drawNickImage(g, xPos, yPos, listWidth, listHeight, obs, params, tNow, screenCorner);
				break;

				case TYPE_TEXT :
					this.drawCloudText(g, xPos, yPos, listWidth, listHeight, obs, params, tNow, screenCorner);
				break;

				case TYPE_ROSE :
					this.drawRoses(g, xPos, yPos, listWidth, listHeight, obs, params, tNow, screenCorner);
				break;

				case TYPE_LADDER :
					this.drawLadder(g, xPos, yPos, listWidth, listHeight, obs, params, tNow, screenCorner);
				break;

				case TYPE_PICS : {
				} break;

				default : this.removeTime = this.listDeadline = -1;
			}
		}
		catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.drawByType


	/* #########################
	 * ## drawLadder
	 * ######################### */

	private final void drawLadder(Graphics g, int xPos, int yPos, int listWidth, int listHeight, ImageObserver obs, Hashtable params, long tNow, Position screenCorner) {
		try {
			//first of all, get current draw coordinates for hints about the start and end nick
			int yStart=this.list.getYPosOnScreen(this.nickFrom);
			int yEnd=this.list.getYPosOnScreen(this.nickTo);

			//if very first call, set start time
		    if (this.ladder_startTime==0) this.ladder_startTime=tNow;
		    long tp = tNow-this.ladder_startTime;

			//only if both given values are valid, draw all the ladder stuff
			if ((yStart!=Integer.MIN_VALUE) && (yEnd!=Integer.MIN_VALUE)){
		    	int climbed=-1;
		    	int xVeryFirst=-1;
		    	int xStaysUp=-1;
		    	float progress=1f; //progress of the current state, from 0 to 1
		    	int absDiff=Math.abs(yStart-yEnd); //maximum difference from start to end of height in list
		    	// ladderStateTime at or below 0 marks a distance-driven phase (0, 2, 4); a
		    	// positive value is a fixed duration in ms.
		    	if (ladderStateTime<=0){
		    		//progress depends on the distance covered
			    	climbed=Math.min((int) (tp*roseVelocity*moveSpeed/1000), absDiff); //capped at the full height difference
			    	// If both nicks sit on the same row absDiff is 0 and this gives NaN or
			    	// infinity, so the phase does not end through this test.
			    	progress=(1f*climbed)/absDiff;
		    	} else {
					//progress depends on the time spent in this state
		    		progress=Math.min(1,(1f*tp)/ladderStateTime);
		    	}

		    	//what is drawn depends on the current state
				if (ladderState==PHASE_GROW){
		    		//the ladder grows, no figure yet
					this.drawLadderHelper(g, yStart, yEnd, climbed, obs);
				} else if(this.ladderState==PHASE_GET_ON) {
					//the figure stands at the foot of the ladder, then gets onto it
					this.drawLadderHelper(g, yStart, yEnd, absDiff, obs);

					// The first third of phase 1 fades in the idle figure; the rest shows the
					// get-on image.
					if (progress<1f/3){
						//still standing there
						this.drawFigure_idle(g,yStart,progress*3, obs);
					} else {
						this.drawFigure_where(true, g, yStart, obs);
					}
				} else if (this.ladderState==PHASE_CLIMB){
					//the figure is on the ladder and climbing
					this.drawLadderHelper(g, yStart, yEnd, absDiff, obs);

					this.drawFigure_go(g, yStart, yEnd, climbed, 1.0F, obs);
				} else if (this.ladderState==PHASE_GET_OFF){
					//the figure goes from the ladder down into the list
					this.drawLadderHelper(g, yStart, yEnd, absDiff, obs);

					if (progress<0.6666666F){
						this.drawFigure_where(false, g, yEnd, obs);
					} else {
						// Over the last third, opacity falls from 1 to 0 as progress goes from 2/3
						// to 1.
						this.drawFigure_idle(g,yEnd,1-(progress*3-2), obs);
					}
				} else if (ladderState==PHASE_SHRINK){
					//the ladder shrinks back
					this.drawLadderHelper(g, yStart, yEnd, absDiff-climbed, obs);
				}

				//check if state is finished; percentage of ladderStateTime
				if (progress>=0.99999f){
					//the current action is finished, so the next is started
					advanceLadderState();
				}
			} else {
				//kill Sprite immediately
				this.removeTime = this.listDeadline = -1;
			}
	    }
	    catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.drawLadder


	private final void drawFigure_idle(Graphics g, int yPos, float opacity, ImageObserver obs) {
		//paint the idle figure, faded by the given opacity
		int dY=yPos+(7-ladderFigure_idle.getHeight(obs)/2);
		// The old opacity is restored in finally so later drawing is not left faded.
		float originalOpacity=GraphicsUtil.getOpacity(g);
		GraphicsUtil.setOpacity(g, opacity*originalOpacity);
		try{
			Image img = ladderFigure_idle.getImage();
			cacheImage(img);
			g.drawImage(img, LADDER_X,dY, obs);
		}finally{
			GraphicsUtil.setOpacity(g, originalOpacity);
		}
	} // FlyingSprite.drawFigure_idle


	private final void drawFigure_where(boolean isEntering, Graphics g, int yPos, ImageObserver obs) {
		try{
			int dY=yPos+(7-ladderFigure_idle.getHeight(obs)/2);
			Image img=(isEntering ? ladderFigure_plus : ladderFigure_minus).getImage();
			cacheImage(img);
			g.drawImage(img,LADDER_X,dY, obs);
		}catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.drawFigure_where


	private final void drawFigure_go(Graphics g, int startY, int endY, int elapsedTime, float opacity, ImageObserver obs) {
		try{
			int dY0 = 7-ladderFigure_climb.getHeight(obs)/2;
			int yFrom=startY+dY0;
			int yTo=endY+dY0;

			Image img = ladderFigure_climb.getImage();
			cacheImage(img);
			// elapsedTime holds the pixels climbed, added or subtracted by direction.
			g.drawImage(img,LADDER_X,yFrom+(yFrom<yTo ? elapsedTime : -elapsedTime), obs);
		}catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.drawFigure_go


	private final void drawLadderHelper(Graphics g, int yFrom, int yTo, int height, ImageObserver obs) {
		//paint ladder
		yFrom+=13;
		yTo+=13;
		int dY=yFrom;
		// The ladder extends from yFrom towards yTo, up or down, by height pixels.
		int yTo1=yFrom<yTo ? (dY+height) : (dY-height);

		//write partials
		int pHeight=ladderPart.getHeight(obs);
		int pWidth=ladderPart.getWidth(obs);
		if (yFrom<yTo1){
			//from top; the last part is cut off at the bottom
			if (pHeight>0)
				for(;dY<yTo1; dY+=pHeight){
					// The last piece is cropped so the ladder never passes yTo1.
					int calcHeight=Math.min(yTo1-dY,pHeight);
					g.drawImage(ladderPart.getImage(), LADDER_X,dY, LADDER_X+pWidth,dY+calcHeight, 0,0, pWidth,calcHeight, obs);
				}
		} else {
			//from bottom; the vertical calculations are inverted
			if (pHeight>0)
				for(;dY>yTo1; dY-=pHeight){
					// Going upwards the last piece is cropped at its top, so the source is read
					// from calcHeight down.
					int calcHeight=pHeight-Math.min(dY-yTo1,pHeight);
					g.drawImage(ladderPart.getImage(), LADDER_X,dY-pHeight+calcHeight, LADDER_X+pWidth,dY, 0,calcHeight, pWidth,pHeight, obs);
				}
		}

		//top and bottom
		int tY=yFrom<yTo1 ? yFrom : yTo1;
		int bY=yFrom<yTo1 ? yTo1 : yFrom;

		g.drawImage(this.ladderTop.getImage(), LADDER_X+1,tY-5, obs);
		g.drawImage(this.ladderBottom.getImage(), LADDER_X+1,bY, obs);
	} // FlyingSprite.drawLadderHelper


	private final void advanceLadderState() {
		try{
			//the next state is the current one incremented
			byte nextState=-1;
			switch (this.ladderState){
			case PHASE_GROW:
				nextState=PHASE_GET_ON;
				ladderStateTime=3000;
			break;

			case PHASE_GET_ON:
				nextState=PHASE_CLIMB;
				ladderStateTime=-1;
				moveSpeed=1;
			break;

			case PHASE_CLIMB:
				nextState=PHASE_GET_OFF;
				ladderStateTime=3000;
			break;

			case PHASE_GET_OFF:
				nextState=PHASE_SHRINK;
				ladderStateTime=-1;
				moveSpeed=8;
			break;
			default:
				this.removeTime = this.listDeadline = -1;
				nextState=-1;
				kill();
			}
			ladderState=nextState;
			// Each phase measures its progress from this moment.
			ladder_startTime=System.currentTimeMillis();

		}catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.advanceLadderState


	/**
	 * sends the done feedback to the server, if configured
	 */
	@Override
	public void kill() {
		//tell the server that the ladder walk is done
		if (getIntProperty("sendFeedback", 0) > 0){
			sendDoneFeedback(getStringProperty("channel", "-"));
		}
	} // FlyingSprite.kill


	public void sendDoneFeedback(String sChannel){
		try{
			Protocol p=super.server.getProtocolTranscoder().newProtocol_2("WANDERING_KNUDDEL_DONE");
			p.setString("CHANNEL_NAME", sChannel);
			super.server.put(p);
		} catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.sendDoneFeedback


	/* #########################
	 * ## drawFly
	 * ######################### */

	private final void drawFly(Graphics g, int xPos, int yPos, int listWidth, int listHeight, ImageObserver obs, Hashtable params, long tNow, Position screenCorner) {
		try {
			Position[] pts = new Position[2];

			pts[0] = computeFlightPosition(tNow, screenCorner, xPos, yPos, listWidth, listHeight, landBehindNick);
			if( pts[0] != null ) {
				pts[1] = new Position(pts[0].posX - this.spriteHeight/2, pts[0].posY - this.spriteWidth/2, pts[0].scale);

				Image shadow = isListObserver(obs) ? this.shadowListImage.getImage() : this.shadowImage.getImage();

				if( isDetachedFromText() ) {
					g.drawImage(shadow, (int)pts[1].posX, (int)pts[1].posY, obs);
					Image obj = resting ? (isListObserver(obs) ? this.restListImage : this.restImage).getImage() : (isListObserver(obs) ? this.flyListImage : this.flyImage).getImage();
					g.drawImage(obj, (int)pts[1].posX, (int)pts[1].posY, obs);
					this.cacheImage(obj);
					this.cacheImage(shadow);

					// Once the sprite has drifted past the right edge it is handed to the nick
					// list exactly once; inList prevents repeated hand-overs.
					if (pts[1].posX>listWidth && !this.inList){
						if (this.landBehindNick) listXOffset=this.list.getRelativeXPos(this.nickname)+this.spriteWidth/2+this.listGap;

						//the sprite has left the chat area
						this.removeTime=0;
						this.inList=true;
						//hand the sprite over to the nick list
						if (this.list != null) {
							this.list.addSprite(this.nickname, this);
							this.position=new Position(-spriteWidth,pts[1].posY,1);
							// listDeadline held a duration until now; adding tNow turns it into an
							// absolute time.
							this.listDeadline+=tNow;
						}
					}
				} else {
					g.drawImage(shadow, (int)pts[1].posX, (int)pts[1].posY, obs);
					if(Math.random() < 0.1) { //occasionally draw the fly image nearly invisible at 1x1 pixels
						GraphicsUtil.setOpacity(g, 0.005f);
						g.drawImage(this.flyImage.getImage(), (int)pts[1].posX, (int)pts[1].posY, 1, 1, obs);
						GraphicsUtil.setOpacity(g, 1);
					}
					Image obj = this.restImage.getImage();
					g.drawImage(obj, (int)pts[1].posX, (int)pts[1].posY, obs);
					this.cacheImage(obj);
					this.cacheImage(shadow);
				}
			}
		} catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.drawFly


	private final Position computeFlightPosition(long tNow, Position screenCorner, int xPos, int yPos, int listWidth, int listHeight, boolean landBehindNick) {
		Position newPosition = null;
		this.visible = true;

		if (this.inList) {
			int nickPos = this.list.getRelativeYPos(this.nickname);
			double targetX, targetY;
			double speed = 1;
			boolean approachingNick = false;

			// A very negative position means the nick is no longer in the list; the sprite flies
			// off to the right and dies after passing x 600.
			if (nickPos < -100000){
				//we left the nick list, abort!
				if (position.posX > 600)
					this.listDeadline=-1; //kill this sprite immediately
				targetX = 1000;
				targetY = this.position.posY;
			} else if (!this.reachedList && this.position.posX < 30.0) {
				targetX = BASE_X;
				targetY = this.position.posY;
			} else {
				reachedList = true;
				//move into the list, onto the nick
				targetX = this.listXOffset;
				targetY=landBehindNick ? nickPos+5 : nickPos+8;
				approachingNick = true;
			}
			newPosition = stepTowards(targetX, targetY, speed, this.position, 0.1f, this.maxSpeed, tNow, this.lastFrameTime);
			this.lastFrameTime = tNow;
			this.position=newPosition;
			// Landing is detected on the vertical distance only, within 3 pixels of the target.
			if (approachingNick && Math.abs(newPosition.posY - targetY) < 3) {
				this.resting=true;
				this.visible = false;
			}
			return newPosition;
		} else if (tNow < this.nickFoundTime) {
			if (yPos < -1000 && yPos < -1000)
				return null;
			newPosition = new Position(xPos + this.getWidth()/2, yPos + this.getHeight()/2, 0.1);
			this.position = new Position(screenCorner.posX + newPosition.posX, screenCorner.posY + newPosition.posY, 0.1);
			lastFrameTime = tNow;
		}
		else {
			detached = true;
			int listClipWidth = listWidth*4/5;
			int plusWidth = listWidth;

			double tx = lissajousCoord(randA, randB, randC, this.removeTime - tNow);
			double ty = lissajousCoord(randD, randE, randF, this.removeTime - tNow);

			// percent grows from 0 at the end of the start pause to 1 after listTimeout ms; past
			// that startPercent goes negative and the target moves beyond the list width.
			double percent = (double)(tNow - this.nickFoundTime) / this.listTimeout;
			double startPercent = 1.0 - percent;

			double projectedX = (tx + 1)/2 * listClipWidth;
			double projectedY = (ty + 1)/2 * listHeight;

			double newScale = 1;
			// Pulls the free-flight x towards plusWidth as time passes; e.g. width 200, projectedX
			// 80, startPercent 0.5 gives 140.
			projectedX = plusWidth - (plusWidth - projectedX)*startPercent;

			newPosition = stepTowards(projectedX + BASE_X , projectedY, newScale, position, 0.1f, maxSpeed, tNow, lastFrameTime);
			this.lastFrameTime = tNow;
			position=newPosition;
		}

		return newPosition;
	} // FlyingSprite.computeFlightPosition


	public boolean isVisible() {
		return visible;
	} // FlyingSprite.isVisible


	/* #########################
	 * ## drawNickImage
	 * ######################### */

	private final void drawNickImage(Graphics g, int xPos, int yPos, int listWidth, int listHeight, ImageObserver obs, Hashtable params, long tNow, Position screenCorner) {
        // Share of the time between the pause end and removeTime; above 0.95 the image fades out
        // over the last 5%.
        float fraction = (float)(tNow - this.nickFoundTime) / (this.removeTime - this.nickFoundTime);

		Position portalPos = computeWanderPosition(tNow, screenCorner, xPos, yPos, listWidth, listHeight);

        try {
			if (portalPos != null && this.singleImage != null) {
				if( fraction > 0.95 )
					GraphicsUtil.setOpacity(g, 20*(1 - fraction));
				int newWidth = (int)(this.singleImage.getWidth(null) * portalPos.scale);
				int newHeight = (int)(this.singleImage.getHeight(null) * portalPos.scale);
				if( newWidth < 1 )
					newWidth = 1;
				if( newHeight < 1 )
					newHeight = 1;
				int xOffset = -newWidth/2;
				int yOffset = -newHeight/2;

				Image img = this.singleImage.getImage();
				g.drawImage(img, xOffset + (int)portalPos.posX, yOffset + (int)portalPos.posY, newWidth, newHeight, obs);
				this.cacheImage(img);
				if( portalPos.scale >= 0.999 ){
					// Text fades in while fraction goes from 0.7 to 0.8; before 0.7 the value is
					// negative.
					float thisFract = fraction<0.8 ? (10*(fraction-0.7f)) : 10;
					if(fraction < 0.8) {
						GraphicsUtil.setOpacity(g, thisFract);
					}
					GroupChat.drawMessage(g, (int)portalPos.posX, (int)portalPos.posY-50, 1, 1, this.nickname, 1, 32, 250, "arial");
				}
			}
		}
		finally {
			GraphicsUtil.setOpacity(g, 1);
		}
	} // FlyingSprite.drawNickImage


	/* #########################
	 * ## drawCloudText
	 * ######################### */

	private final void drawCloudText(Graphics g, int xPos, int yPos, int listWidth, int listHeight, ImageObserver obs, Hashtable params, long tNow, Position screenCorner) {
		// Fraction of the flight done: pixels flown over the list width plus the 100 pixels the
		// plane starts off-screen.
		float planeX = (tNow - this.nickFoundTime) * this.textVelocity;
		planeX /= 1000F;
		planeX /= (listWidth + 100);

		this.measureTextChars(obs);
		int planeY = listHeight / 5;
		// Text wider than the list is squeezed by this factor; narrower text is centred at scale
		// 1.
		float textScale = this.totalTextWidth < listWidth ? 1.0F : (float)this.totalTextWidth / listWidth;
		int textX = textScale > 1.0F ? 0 : (listWidth - this.totalTextWidth)/2;
		if( planeX < 0 ) {
			/* skip */
		}
		else if( planeX < 1.0F ) {
			this.detached = true;
			int xPos2 = (int)(-100 + planeX*(listWidth+100));
			this.drawTextChars(g, obs, params, xPos2, planeY, textScale, textX);

			Image planeImg = this.planeImage.getImage();
			g.drawImage(planeImg, xPos2, planeY - planeImg.getHeight(obs)/2, obs);
			this.cacheImage(planeImg);
		}
		else {
			// Once the plane has gone, the text stays at most fadeOutTime ms longer.
			this.removeTime = Math.min(this.removeTime, tNow + this.fadeOutTime);
			this.drawTextChars(g, obs, params, listWidth + 10, planeY, textScale, textX);
		}
	} // FlyingSprite.drawCloudText


	private final void drawTextChars(Graphics g, ImageObserver obs, Hashtable params, int xPos, int yPos, float textScale, int textX) {
		float fontScale = textScale < 1.2F ? 1.0F : textScale/1.2F;
		int xPos2 = textX;
		for( int i = 0; i < this.textImages.length; i++ ) {
			KImage ki = this.textImages[i];

			// Only characters the plane has already passed are drawn, so the text appears behind
			// it.
			if( ki != null && xPos2 < xPos * textScale ) {
				Image img = ki.getImage();
				int w = img.getWidth(obs);
				int h = img.getHeight(obs);
				g.drawImage(img, (int)(xPos2 / textScale), (int)(yPos - h/2/fontScale), (int)(w / fontScale), (int)(h / fontScale), obs);
				this.cacheImage(img);
			}

			xPos2 += this.textSizes[i];
		}
	} // FlyingSprite.drawTextChars


	private final void measureTextChars(ImageObserver obs) {
		try {
			int width = 0;

			for( int i = 0; i < this.textImages.length; i++ ) {
				KImage image = this.textImages[i];
				if( image == null )
					this.textSizes[i] = 30;
				else
					this.textSizes[i] = image.getWidth(obs);

				width += this.textSizes[i];
			}

			this.totalTextWidth = width;
		}catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.measureTextChars


	/* #########################
	 * ## drawRoses
	 * ######################### */

	private final void drawRoses(Graphics g, int xPos, int yPos, int listWidth, int listHeight, ImageObserver obs, Hashtable params, long tNow, Position screenCorner) {
		float planeX = (tNow - this.nickFoundTime) * this.roseVelocity;
		planeX /= 1000F;
		// Roses cross the list width plus flyoutdist; at 1 the sprite is removed.
		planeX /= (listWidth + this.roseFlyOutDist);

		if( planeX < 0 ) {
			/* skip */
		} else if( planeX < 1.0F ) {
			this.detached = true;
			// Drawn in reverse so the first rose ends up on top.
			for( int i = this.roseImages.length - 1; i >= 0; i-- ) {
				float relPos = this.roseOffset(planeX, i, listWidth);
				int xPos2 = this.roseX(listWidth, relPos);
				int yPos2 = this.roseY(listHeight, relPos);

				Image img = this.roseImages[i].getImage();
				Graphics2D id = (Graphics2D)g;
				// One of five rotations, picked anew each frame.
				double angle = Math.PI*2/5*(int)(Math.random()*5);
				int xOffset = img.getWidth(null)/2;
				int yOffset = img.getHeight(null)/2;
				id.translate(xPos2, yPos2);
				id.rotate(angle);
				try {
					g.drawImage(img, -xOffset, -yOffset, obs);
				}
				finally {
					// Undoing the rotation and the translation in reverse order puts g back to its
					// old transform.
					id.rotate(-angle);
					id.translate(-xPos2, -yPos2);
				}
				this.cacheImage(img);
			}
		}
		else {
			this.removeTime = tNow - 1;
		}
	} // FlyingSprite.drawRoses


	private final float roseOffset(float relPos, int i, int listWidth) {
		try {
			// Shifts each rose along the path by roseDist pixels from the middle rose.
			return relPos + (float)((this.roseImages.length/2 - i)*this.roseDist)/listWidth;
		}catch(SimpleSprite.ParseException pe){ return 0; }
	} // FlyingSprite.roseOffset


	private final int roseX(int listWidth, float relPos) {
		try {
			return (int)(-this.roseFlyOutDist + relPos*(listWidth + this.roseFlyOutDist*2));
		}catch(SimpleSprite.ParseException pe){ return 0; }
	} // FlyingSprite.roseX


	private final int roseY(int listHeight, float relPos) {
		try {
			// A parabola with its lowest point at relPos 0.3 and 50 pixels from the top.
			float y = (relPos - 0.3F)/0.7F;
			y = this.square(y);
			return (int)(y*(listHeight/2)) + 50;
		}catch(SimpleSprite.ParseException pe){ return 0; }
	} // FlyingSprite.roseY


	private final float square(float a) {
		return a*a;
	} // FlyingSprite.square


	private final Position computeWanderPosition(long tNow, Position screenCorner, int xPos, int yPos, int listWidth, int listHeight) {
		Position newPosition = null;
		if (tNow < this.nickFoundTime) {
			if (yPos < -1000 && yPos < -1000)
				return null;
			newPosition = new Position(xPos + this.getWidth()/2, yPos + this.getHeight()/2, 0.1);
			this.position = new Position(screenCorner.posX + newPosition.posX, screenCorner.posY + newPosition.posY, 0.1);
			this.lastFrameTime = tNow;
		}
		else {
			this.detached = true;
			double tx = lissajousCoord(this.randG, this.randH, this.randI, this.removeTime - tNow);
			double ty = lissajousCoord(this.randJ, this.randK, this.randL, this.removeTime - tNow);
			// Scale pulses between 0.1 and 0.5 with a period of about 6.3 seconds.
			double newScale = ((Math.sin((tNow - nickFoundTime)/1000.0) + 1) / 2)*0.4 + 0.1;

			double relativeTime = (double)(tNow - this.nickFoundTime) / (this.removeTime - this.nickFoundTime);
			//after 70% of the time the sprite moves to the centre at full size
			if (relativeTime > 0.7f) {
				tx = ty = 0.0;
				newScale = 1.0;
			}
			else if (relativeTime > 0.5) {
				// Between 50% and 70% of the time fact drops from 1 to 0, drawing the sprite to
				// the centre and blending scale to 1.
				double fact = (0.7f - relativeTime)*5.0;
				tx *= fact;
				ty *= fact;
				newScale = fact*newScale + (1 - fact);
			}

			double projectedX = (tx + 1)/2 * listWidth;
			double projectedY = (ty + 1)/2 * listHeight;

			newPosition = stepTowards(projectedX, projectedY, newScale, position, 0.1f, BASE_X, tNow, lastFrameTime);
			this.lastFrameTime = tNow;
			position=newPosition;
		}
		return newPosition;
	} // FlyingSprite.computeWanderPosition


	public static Position figureEightPoint(int listWidth, int listHeight, float progress, Position cachedPos) {
		try {
			// The midpoint height is half the list height plus 100, never below 0.
			return figureEightPointAt(listWidth, listHeight, Math.max(0, listHeight/2 + 100), progress, cachedPos);
		}catch(SimpleSprite.ParseException pe){ return null; }
	} // FlyingSprite.figureEightPoint


	public static Position figureEightPointAt(int listWidth, int listHeight, int verticalOffset, float progress, Position cachedPos) {
		if( cachedPos == null )
			cachedPos = new Position(0, 0);
		// The curve is a parabola through (0,0) and (listWidth, -listHeight) at progress 0 and 1;
		// verticalOffset sets its height at the midpoint.
		double yNorm = 2*listHeight - 4*verticalOffset;
		double yQuad = 4*verticalOffset - listHeight;
		cachedPos.posX = listWidth * progress;
		cachedPos.posY = -(yNorm*progress*progress + yQuad*progress);
		return cachedPos;
	} // FlyingSprite.figureEightPointAt


	public static void setLissajousPoint(double a, double b, double c, long t, Position cachedPos) {
		try {
			cachedPos.posX = lissajousCoord(a, b, c, t);
			/* y uses shifted parameters and a time offset */
			cachedPos.posY = lissajousCoord(a-1, b+0.1, c+0.1, t + 300000000L);
		}catch(SimpleSprite.ParseException pe){ }
	} // FlyingSprite.setLissajousPoint


	/**
	 * Returns sin(sin(a - s/b) * c), where s is the time t (modulo one day) scaled to a phase.
	 * @param a the displacement for the time tick
	 * @param b the period factor for the time tick
	 * @param c the amplitude for displacement
	 */
	public static double lissajousCoord(double a, double b, double c, long t) {
		try {
			long tNormed = t % (1000L*60*60*24);
			// Maps the time onto a phase that advances by roughly 2*pi every six seconds; the
			// modulo keeps the long small enough for float arithmetic, so the curve jumps once a
			// day.
			double tSecs = -(double)(tNormed*2.0F*3.1415F/1000.0F/6.0F);
			// The inner sine is scaled by c before the outer sine, so the result always stays
			// within -1..1 whatever c is.
			return Math.sin(Math.sin(tSecs / b + a) * c);
		}catch(SimpleSprite.ParseException pe){ return 0; }
	} // FlyingSprite.lissajousCoord


	public static Position stepTowards(double posX, double posY, double scale, Position curPos, float speed, double maxSpeed, long tick, long tickLast) {
		// A frame with no elapsed time, or a clock that went backwards, leaves the position
		// unchanged instead of dividing by a zero interval.
		if (tick <= tickLast)
			return curPos;
		// First moves 10% (speed) of the way to the target, then clamps that step to maxSpeed
		// pixels per second; e.g. maxSpeed 60 over 50 ms allows at most 3 pixels.
		Position wantPos = lerpPosition(posX, posY, scale, curPos, speed);
		double maxDist = wantPos.distanceTo(curPos);
		double allowedDist = maxSpeed*(tick - tickLast)/1000.0;
		if( maxDist > allowedDist ) {
			// Rescales the step so its length is exactly allowedDist, keeping the direction.
			wantPos = lerpPosition(wantPos.posX, wantPos.posY, wantPos.scale, curPos, allowedDist / maxDist);
		}
		return wantPos;
	} // FlyingSprite.stepTowards


	public static Position lerpPosition(double posX, double posY, double scale, Position curPos, double diff) {
		try {
			// diff 0 keeps the current position and diff 1 takes the target; values in between
			// blend linearly, scale included.
			double newX = posX*diff + curPos.posX*(1 - diff);
			double newY = posY*diff + curPos.posY*(1 - diff);
			double newS = scale*diff + curPos.scale*(1 - diff);
			return new Position(newX, newY, newS);
		}catch(SimpleSprite.ParseException pe){ return null; }
	} // FlyingSprite.lerpPosition


	/** @return true if this sprite floats freely and no longer follows its place in the text */
	@Override
	public boolean isDetachedFromText() {
		return this.detached;
	} // FlyingSprite.isDetachedFromText


	/* #########################
	 * ## getHeight
	 * ######################### */

	@Override
	public int getHeight() {
		try{
			// A text sprite takes one pixel in the text; all other types take 20.
			return this.master_type==TYPE_TEXT ? 1 : 20;
		}catch(SimpleSprite.ParseException pe){ return 0; }
	} // FlyingSprite.getHeight


	/* #########################
	 * ## getWidth
	 * ######################### */

	@Override
	public int getWidth() {
		try{
			return this.master_type==TYPE_TEXT ? 1 : 20;
		}catch(SimpleSprite.ParseException pe){ return 0; }
	} // FlyingSprite.getWidth


	/* ##################################################################################################################
	 * ## PAINT : BACKGROUND
	 * ################################################################################################################## */

	@Override
    public void drawBackground(Graphics g, int width, int height, ImageObserver obs) {
		try{
			switch(this.master_type){
			case TYPE_PICS:
				if(this.pics!=null){
					float originalOpacity = GraphicsUtil.getOpacity(g);
					long now=System.currentTimeMillis();

					// Fades in over fadeTime after the start pause and out over the last fadeTime
					// before removeTime.
					if (now> this.removeTime-this.fadeTime){
						GraphicsUtil.setOpacity(g, 1f-progressSinceMillis(this.removeTime-this.fadeTime, this.fadeTime));
					}else if(now> this.nickFoundTime+this.fadeTime)
						GraphicsUtil.setOpacity(g, 1f);
					else if(now> this.nickFoundTime)
						GraphicsUtil.setOpacity(g, progressSinceMillis(this.nickFoundTime, this.fadeTime));

					// Each side is at least 200 pixels, whatever the padding.
					int xSize = width-this.paddingX*2 < 200 ? 200 : width-this.paddingX*2; 
					int ySize = height-this.paddingY*2 < 200 ? 200 : height-this.paddingY*2;

					g.translate(this.paddingX, this.paddingY);
					for( KImage obj : this.pics ) {
						this.cacheImage(obj.getImage());
						TextPanel.paintBackgroundImage(g, obj, 13, xSize, ySize, new Rectangle(0,0,xSize, ySize), false, obs);
					}
					// Undoes the padding translation so later painting is not shifted.
					g.translate(-this.paddingX, -this.paddingY);

					GraphicsUtil.setOpacity(g, originalOpacity);
				}
			break;
			}
		}catch(SimpleSprite.ParseException pe){ }
    } // FlyingSprite.drawBackground
    
    

	/* #########################
	 * ## toString
	 * ######################### */

	@Override
	public String getName() {
		try{
			return "SimpleSprite: " + super.properties;
		}catch(SimpleSprite.ParseException pe){ return null; }
	} // FlyingSprite.getName


	/* ##################################################################################################################
	 * ## HELPER CLASS : POSITION
	 * ################################################################################################################## */

	public static class Position {
		public double posX;
		public double posY;
		public double scale;

		public Position(double posX, double posY) {
			this(posX, posY, 1.0);
		} // Position.Position

		public Position(Point p) {
			this(p.x, p.y, 1.0);
		} // Position.Position


		public Position(double posX, double posY, double scale) {
			this.posX = posX;
			this.posY = posY;
			this.scale = scale;
		} // Position.Position


		public double distanceTo(Position other) {
			try{
				return Math.sqrt((this.posX-other.posX)*(this.posX-other.posX) + (this.posY-other.posY)*(this.posY-other.posY));
			}catch(SimpleSprite.ParseException pe){ return 0; }
		} // Position.distanceTo

	} // class FlyingSprite.Position


}
// class FlyingSprite
