package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.ITextPanelSprite;
import base.SpriteMessageHandler$NullPointerException;
import base.TextPanel;
import base.module.Protocol;

import java.util.Hashtable;

/**
 * Sends incoming sprite messages by SPRITE_NAME to the text panel of the given form.
 */
public class SpriteMessageDispatcher {

  private final GroupChat host;

  public SpriteMessageDispatcher(GroupChat groupchat) {
    host = groupchat;
  }

  /**
   * Returns true only when a message updated a sprite that already exists; a missing name or form
   * returns false.
   */
  public boolean handleSprite(Protocol protocol, GroupFrame form) {
    try {

      String s = protocol.getString("SPRITE_NAME");
      if (s == null || form == null) {
        return false;
      }
      // The CONFIG payload is parsed into a key table that every sprite reads.
      Hashtable hashtable = ConfigParser.parse(protocol.getRaw("CONFIG"));
      TextPanel textpanel = form.getTextPanel();
      if (s.equals("bigkiss")) {
        handleBigKiss(hashtable, textpanel);
      } else if (s.equals("arrow")) {
        handleArrow(hashtable, textpanel);
      } else if (s.equals("heartyshower")) {
        textpanel.addSprite(new HeartShowerSprite(host, hashtable, textpanel));
      } else if (s.equals("paparazzi")) {
        textpanel.addSprite(new PaparazziSprite(host, hashtable));
      } else if (s.equals("stone")) {
        textpanel.addSprite(new StoneSprite(host, hashtable, textpanel, form));
      } else if (s.equals("bubble")) {
        handleBubble(form, hashtable, textpanel);
      } else if (s.equals("pyro")) {
        textpanel.addSprite(new PyroSprite(host, hashtable, textpanel, form));
      } else if (s.equals("polonaise")) {
        handlePolonaise(form, hashtable, textpanel);
      } else if (s.equals("bedofroses")) {
        textpanel.addSprite(new BedOfRosesSprite(host, hashtable, textpanel, form));
      } else if (s.equals("starrysky")) {
        textpanel.addSprite(new StarrySkySprite(host, hashtable, form));
      } else if (s.equals("surfer")) {
        textpanel.addSprite(new SurferSprite(host, hashtable, textpanel, form));
      } else if (s.equals("petwalk")) {
        textpanel.addSprite(new PetWalkSprite(host, hashtable, textpanel, form));
      } else if (s.equals("coffeebreak")) {
        if (handleCoffeeBreak(form, hashtable, textpanel)) {
          return true;
        }
      } else if (s.equals("beercase")) {
        if (handleBeerCase(form, hashtable, textpanel)) {
          return true;
        }
      } else if (s.equals("witch")) {
        textpanel.addSprite(new WitchSprite(host, hashtable, textpanel, form));
      } else if (s.equals("letitsnow")) {
        if (handleLetItSnow(form, hashtable, textpanel)) {
          return true;
        }
      } else if (s.equals("alienattack")) {
        // Alien attack goes to the nick list under a key based on the current time so that each
        // one is unique.
        form.getNicklist().addSprite("a" + unnamed.AppUtil.currentTimeNanos(), new AlienAttackSprite(host, hashtable, textpanel, form));
      }
      return false;
    } catch (SpriteMessageHandler$NullPointerException _ex) {
      return false;
    }
  }

  private final boolean handleLetItSnow(GroupFrame form, Hashtable hashtable, TextPanel textpanel) {
    String s = (String)hashtable.get("type");
    if ("start".equals(s)) {
      textpanel.addSprite(new LetItSnowSprite(host, hashtable, textpanel, form));
    } else if ("add".equals(s)) {
      // The result of this call is dropped; only the loop below uses the sprites.
      textpanel.getSprites();
      // "add" goes to every snow sprite already running and reports true even if there is none.
      for (ITextPanelSprite itextpanelsprite : textpanel.getSprites()) {
        if (itextpanelsprite instanceof LetItSnowSprite) {
          ((LetItSnowSprite)itextpanelsprite).add(hashtable);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Only one beer case is kept: an existing one is updated and true returned; otherwise a new one
   * is created and false returned.
   */
  private final boolean handleBeerCase(GroupFrame form, Hashtable hashtable, TextPanel textpanel) {
    try {
      textpanel.getSprites();
      for (ITextPanelSprite itextpanelsprite : textpanel.getSprites()) {
        if (itextpanelsprite instanceof BeerCaseSprite) {
          ((BeerCaseSprite)itextpanelsprite).update(hashtable);
          return true;
        }
      }

      textpanel.addSprite(new BeerCaseSprite(host, hashtable, textpanel, form));
      return false;
    } catch (SpriteMessageHandler$NullPointerException _ex) {
      return false;
    }
  }

  private final boolean handleCoffeeBreak(GroupFrame form, Hashtable hashtable, TextPanel textpanel) {
    try {
      String s = (String)hashtable.get("type");
      // A start is ignored when a coffee break sprite is already running.
      if ("machineStart".equals(s)) {
        textpanel.getSprites();
        for (ITextPanelSprite itextpanelsprite : textpanel.getSprites()) {
          if (itextpanelsprite instanceof CoffeeBreakSprite) {
            return true;
          }
        }

        textpanel.addSprite(new CoffeeBreakSprite(host, hashtable, textpanel, form));
      } else if ("machineClick".equals(s)) {
        textpanel.getSprites();
        for (ITextPanelSprite itextpanelsprite1 : textpanel.getSprites()) {
          if (itextpanelsprite1 instanceof CoffeeBreakSprite) {
            ((CoffeeBreakSprite)itextpanelsprite1).machineClick(hashtable);
            return true;
          }
        }

        textpanel.addSprite(new CoffeeBreakSprite(host, hashtable, textpanel, form));
      } else if ("nrCupsChanged".equals(s)) {
        textpanel.getSprites();
        for (ITextPanelSprite itextpanelsprite2 : textpanel.getSprites()) {
          if (itextpanelsprite2 instanceof CoffeeBreakSprite) {
            ((CoffeeBreakSprite)itextpanelsprite2).cupsChanged(hashtable);
            return true;
          }
        }

      }
      return false;
    } catch (SpriteMessageHandler$NullPointerException _ex) {
      return false;
    }
  }

  private final void handlePolonaise(GroupFrame form, Hashtable hashtable, TextPanel textpanel) {
    String s = (String)hashtable.get("type");
    if ("start".equals(s)) {
      textpanel.addSprite(new PolonaiseSprite(host, hashtable, textpanel, form));
    } else if ("join".equals(s)) {
      textpanel.getSprites();
      // A join goes to every polonaise already running; without a start first it does nothing.
      for (ITextPanelSprite itextpanelsprite : textpanel.getSprites()) {
        if (itextpanelsprite instanceof PolonaiseSprite) {
          ((PolonaiseSprite)itextpanelsprite).join(hashtable);
        }
      }

    }
  }

  private final void handleBubble(GroupFrame form, Hashtable hashtable, TextPanel textpanel) {
    if (hashtable.get("starter") != null) {
      textpanel.addSprite(new BubbleSprite(host, hashtable, textpanel,form));
    }
  }

  private final void handleArrow(Hashtable hashtable, TextPanel textpanel) {
    if (hashtable.get("nr") != null) {
      textpanel.addSprite(new ArrowSprite(host, hashtable, textpanel));
    }
  }

  private final void handleBigKiss(Hashtable hashtable, TextPanel textpanel) {
    if (hashtable.get("nr") != null) {
      textpanel.addSprite(new BigKissSprite(host, hashtable));
    }
  }
}
