package unnamed;

import base.KnuddelsCardLayout$IOException;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

/**
 * Card layout with access to the name of the current card.
 * <br>
 * Until a card is shown, the first added card counts as the current one.
 */
public class NamedCardLayout extends CardLayout {

	private static final long serialVersionUID = 1L;
	
	public String currentCard;
	
	/**
	 * @see CardLayout#show(Container, String) 
	 */
	public void show(Container parent, String name) {
		// The name is recorded before the card is shown, even if no card with that name exists.
		try {
			this.currentCard = name;
			super.show(parent, name);
		} catch (KnuddelsCardLayout$IOException e) {
		}
	}
	
	public String getCurrentCard() {
		return currentCard;
	}
	
	public void addLayoutComponent(Component comp, Object constraint) {
		if(currentCard == null) {
			// The constraint is turned into a string, so a null constraint gives the text "null".
			currentCard = "" + constraint;
		}
		super.addLayoutComponent(comp, constraint);
	}
	
	public void addLayoutComponent(String name, Component comp) {
		if(currentCard == null) {
			currentCard = name;
		}
		super.addLayoutComponent(name, comp);
	}
	
}
