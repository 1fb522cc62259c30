/*
 * Chooses where a pulldown of size knopfgroesse goes next to a parent rectangle inside the visible
 * area sichtbar. tryPlacements computes spots above, below, right and left of the parent plus four
 * shifted variants, tries them in the order a digit string gives, and returns the first with
 * positive room that passes collides. Without a hit it returns a box centred on the parent and
 * clamped into sichtbar, or null. With bevorzugedirekt, findPlacementAvoiding then shifts that box
 * above or below avoid rectangles.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Hashtable;

public class PulldownPlacer {

	public static final String ORDER_FORWARD="0123";
	public static final String ORDER_REVERSE="3210";
	public static final String ORDER_PAIR_SWAP="2310";
	public static final String ORDER_LONG="64512370";
	
	private static final float HALF_FACTOR=0.5f;
	
	private static final int[] DEFAULT_ORDER=new int[]{0,1,2,3};
	private static final Hashtable ORDER_CACHE=new Hashtable();
	
	public static Rectangle findPlacement(Rectangle parent,Rectangle sichtbar,Dimension knopfgroesse,boolean bevorzugedirekt,String order) {
		return findPlacementAvoiding(parent,sichtbar,knopfgroesse,bevorzugedirekt,null,order);
	}
	
	public static Rectangle findPlacementAvoiding(Rectangle parent,Rectangle sichtbar,Dimension knopfgroesse,boolean bevorzugedirekt,Rectangle[] avoid, String order) {
		// With avoid null the first try already allows the fallback, so findPlacement never
		// returns null.
		Rectangle rueckgabe = tryPlacements(parent,sichtbar,knopfgroesse,bevorzugedirekt,avoid,avoid==null, order);
		if (rueckgabe!=null) return rueckgabe;
		
		// no free spot found: try to move the fallback position above or below each rectangle to avoid
		if (bevorzugedirekt) {
			// Searching again without avoid accepts the first spot with positive room (the left
			// one first when links>0), else the centred fallback.
			Rectangle alternative = tryPlacements(parent,sichtbar,knopfgroesse,bevorzugedirekt,null,true, order);
			// avoid is non-null here, since a null avoid always returned above. First pass: for
			// each avoid rectangle, move the alternative directly above it when istUnter holds,
			// else directly below it, keeping the first spot that passes collides; the second pass
			// tries the other side.
			for (int a=0;a<avoid.length;a++) {
				Rectangle alternativeNeu;
				if (istUnter(alternative,avoid[a])) alternativeNeu=new Rectangle(alternative.x,avoid[a].y-alternative.height,alternative.width,alternative.height);
				else alternativeNeu=new Rectangle(alternative.x,avoid[a].y+avoid[a].height,alternative.width,alternative.height);
				
				if (!collides(alternativeNeu,avoid,sichtbar)) return alternativeNeu;
			}
			for (int a=0;a<avoid.length;a++) {
				Rectangle alternativeNeu;
				if (!istUnter(alternative,avoid[a])) alternativeNeu=new Rectangle(alternative.x,avoid[a].y-alternative.height,alternative.width,alternative.height);
				else alternativeNeu=new Rectangle(alternative.x,avoid[a].y+avoid[a].height,alternative.width,alternative.height);
				
				if (!collides(alternativeNeu,avoid,sichtbar)) return alternativeNeu;
			}
			return alternative;
		} else
			return tryPlacements(parent,sichtbar,knopfgroesse,bevorzugedirekt,avoid,true, order);
	}
	
	private static boolean istUnter(Rectangle a, Rectangle b) {
		return a.y>b.y+b.width/2;
	}
	
	private static Rectangle tryPlacements(Rectangle parent,Rectangle sichtbar,Dimension knopfgroesse,boolean bevorzugedirekt,Rectangle[] avoid,boolean fallbackBounds, String order) {
		int mitteX,oben,unten,rechts,links,mitteY;
		// oben and links are the pulldown's y and x above and left of the parent, unten and rechts
		// the room left below and right. Example: parent (100,50,40,20), sichtbar (0,0,400,300),
		// size 60x30 give oben 20, unten 200, rechts 200, links 40, mitteX 90.
		oben=parent.y-knopfgroesse.height+sichtbar.y;
		unten=sichtbar.height-parent.y-parent.height-knopfgroesse.height;
		links=parent.x-knopfgroesse.width+sichtbar.x;
		rechts=sichtbar.width-parent.x-parent.width-knopfgroesse.width;
		mitteX=parent.x+parent.width/2-knopfgroesse.width/2;
		mitteY=parent.y+parent.height/2-knopfgroesse.height/2;
		mitteX=clamp(mitteX,sichtbar.x,sichtbar.width-knopfgroesse.width+sichtbar.x);
		mitteY=clamp(mitteY,sichtbar.y,sichtbar.height-knopfgroesse.height+sichtbar.y);
		
		boolean linksBelegt=false;
		// With bevorzugedirekt the left spot is tried before anything else; if links is not
		// positive the order list is skipped and the fallback follows.
		if (bevorzugedirekt&&links>0) {
			Rectangle neu = new Rectangle(links,mitteY,knopfgroesse.width,knopfgroesse.height);
			if (!collides(neu,avoid,sichtbar)) return neu;
			linksBelegt=true;
			}
		
		
		if (!bevorzugedirekt||linksBelegt) {
			
		// Cases 4 to 7 move the right or left spot toward the parent by half its width; in the
		// example halbeBreite 20 gives x 120 for case 4 and 60 for case 5.
		int halbeBreite=(int) (parent.width*HALF_FACTOR);
		int[] positions = parseOrder(order);
		
		for (int i=0; i<positions.length; i++) {
			switch (positions[i]) {
			case 0:
				if (oben>0) {
					Rectangle neu = new Rectangle(mitteX,oben,knopfgroesse.width,knopfgroesse.height);
					if (!collides(neu,avoid,sichtbar)) return neu;
				}
				break;
			case 1:
				if (unten>0) {
					// y works out to parent.y+parent.height, directly under the parent: 70 in the
					// example.
					Rectangle neu = new Rectangle(mitteX,sichtbar.height-unten-knopfgroesse.height,knopfgroesse.width,knopfgroesse.height);
					if (!collides(neu,avoid,sichtbar)) return neu;
				}
				break;
			case 2:
				if (rechts>0) {
					Rectangle neu = new Rectangle(sichtbar.width-rechts-knopfgroesse.width,mitteY,knopfgroesse.width,knopfgroesse.height);
					if (!collides(neu,avoid,sichtbar)) return neu;
				}
				break;
			case 3:
				if (links>0) {
					Rectangle neu = new Rectangle(links,mitteY,knopfgroesse.width,knopfgroesse.height);
					if (!collides(neu,avoid,sichtbar)) return neu;
				}
				break;
			case 4:
				if (rechts+halbeBreite>0&&unten>0) {
					Rectangle neu = new Rectangle(sichtbar.width-rechts-knopfgroesse.width-halbeBreite,sichtbar.height-unten-knopfgroesse.height,knopfgroesse.width,knopfgroesse.height);
					if (!collides(neu,avoid,sichtbar)) return neu;
				}
				break;
			case 5:
				if (links+halbeBreite>0&&unten>0) {
					Rectangle neu = new Rectangle(links+halbeBreite,sichtbar.height-unten-knopfgroesse.height,knopfgroesse.width,knopfgroesse.height);
					if (!collides(neu,avoid,sichtbar)) return neu;
				}
				break;
			case 6:
				if (rechts+halbeBreite>0&&oben>0) {
					Rectangle neu = new Rectangle(sichtbar.width-rechts-knopfgroesse.width-halbeBreite,oben,knopfgroesse.width,knopfgroesse.height);
					if (!collides(neu,avoid,sichtbar)) return neu;
				}
				break;
			case 7:
				if (links+halbeBreite>0&&oben>0) {
					Rectangle neu = new Rectangle(links+halbeBreite,oben,knopfgroesse.width,knopfgroesse.height);
					if (!collides(neu,avoid,sichtbar)) return neu;
				}
				break;
			}
		}
		}
		if (fallbackBounds) return new Rectangle(mitteX,mitteY,knopfgroesse.width,knopfgroesse.height);
		else return null;
	}
	
	// each digit of the order string selects a candidate position (0 above, 1 below, 2 right, 3 left, 4-7 shifted corners)
	private static int[] parseOrder(String order) {
		if (order==null) return DEFAULT_ORDER;
		int[] rueckgabe = (int[]) ORDER_CACHE.get(order);
		if (rueckgabe==null) {
			rueckgabe=new int[order.length()];
			for (int i=0;i<order.length();i++) {
				// Each character must be a digit, else NumberFormatException; 8 and 9 match no
				// case and are skipped. "2310" tries right, left, below, above.
				rueckgabe[i]=Integer.parseInt(""+order.charAt(i));
			}
			ORDER_CACHE.put(order,rueckgabe);
			
		}
		return rueckgabe;
	}
	
	
	private static boolean collidesWithMargin(Rectangle pulldownbereich,Rectangle[] avoid,Dimension knopfgroesse) {
		Rectangle erweiterung=new Rectangle(knopfgroesse);
		erweiterung.grow(5,5);
		return collides(pulldownbereich,avoid,erweiterung);		
	}
	
	private static boolean collides(Rectangle pulldownbereich,Rectangle[] avoid,Rectangle sichtbar) {
		// A null avoid accepts every spot without checking that it fits in sichtbar.
		if (avoid==null) return false;
		if (!fitsWithin(sichtbar,pulldownbereich)) return true;
		for (int i=0;i<avoid.length;i++) {
			if (avoid[i].intersects(pulldownbereich)) return true;
		}
		return false;
	}
	
	private static boolean fitsWithin(Rectangle erlaubt,Rectangle pulldownbereich) {
		// Rectangle.contains excludes the right and bottom edges, so a pulldown ending exactly on
		// sichtbar's far edge counts as not fitting.
		return erlaubt.contains(pulldownbereich.x,pulldownbereich.y)&&erlaubt.contains(pulldownbereich.x+pulldownbereich.width,pulldownbereich.y+pulldownbereich.height);
	}
	
	private static int clamp(int wert,int min,int max) {
		return wert<min?min:wert>max?max:wert;
	}
	

}
