/*
 * Turns a sprite message from the protocol into an animation on a channel's text panel.
 * handleSprite reads SPRITE_NAME, parses the raw CONFIG field with ConfigParser into a Hashtable,
 * and picks a handler by name. Most names add a new sprite to the panel, while "alienattack" goes
 * to the nick list. The follow-up messages of "letitsnow", "polonaise", "coffeebreak" and
 * "beercase" reach sprites already on the panel. handleSprite returns true only when the
 * letitsnow, coffeebreak or beercase helper reports true. It returns false for every other name,
 * an unknown name, a missing name or form, or a caught exception.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.ITextPanelSprite;
import base.SpriteMessageHandler$NullPointerException;
import base.TextPanel;
import base.module.Protocol;

import java.util.Hashtable;

public class SpriteMessageDispatcher {

  /**
   * Passed to every sprite created here.
   */
  private final GroupChat host;

  public SpriteMessageDispatcher(GroupChat chat) {
    host = chat;
  }

  public boolean handleSprite(Protocol protocol, GroupFrame form) {
    try {

      String spriteName = protocol.getString("SPRITE_NAME");
      // Without a name or a form, nothing is parsed or drawn.
      if (spriteName == null || form == null) {
        return false;
      }
      // Parsed once before any name is checked and shared by whichever handler runs.
      Hashtable config = ConfigParser.parse(protocol.getRaw("CONFIG"));
      TextPanel panel = form.getTextPanel();
      if (spriteName.equals("bigkiss")) {
        handleBigKiss(config, panel);
      } else if (spriteName.equals("arrow")) {
        handleArrow(config, panel);
      } else if (spriteName.equals("heartyshower")) {
        panel.addSprite(new HeartShowerSprite(host, config, panel));
      } else if (spriteName.equals("paparazzi")) {
        panel.addSprite(new PaparazziSprite(host, config));
      } else if (spriteName.equals("stone")) {
        panel.addSprite(new StoneSprite(host, config, panel, form));
      } else if (spriteName.equals("bubble")) {
        handleBubble(form, config, panel);
      } else if (spriteName.equals("pyro")) {
        panel.addSprite(new PyroSprite(host, config, panel, form));
      } else if (spriteName.equals("polonaise")) {
        handlePolonaise(form, config, panel);
      } else if (spriteName.equals("bedofroses")) {
        panel.addSprite(new BedOfRosesSprite(host, config, panel, form));
      } else if (spriteName.equals("starrysky")) {
        panel.addSprite(new StarrySkySprite(host, config, form));
      } else if (spriteName.equals("surfer")) {
        panel.addSprite(new SurferSprite(host, config, panel, form));
      } else if (spriteName.equals("petwalk")) {
        panel.addSprite(new PetWalkSprite(host, config, panel, form));
      } else if (spriteName.equals("coffeebreak")) {
        // The coffeebreak, beercase and letitsnow helpers return true in their follow-up cases;
        // otherwise control falls through to the final false.
        if (handleCoffeeBreak(form, config, panel)) {
          return true;
        }
      } else if (spriteName.equals("beercase")) {
        if (handleBeerCase(form, config, panel)) {
          return true;
        }
      } else if (spriteName.equals("witch")) {
        panel.addSprite(new WitchSprite(host, config, panel, form));
      } else if (spriteName.equals("letitsnow")) {
        if (handleLetItSnow(form, config, panel)) {
          return true;
        }
      } else if (spriteName.equals("alienattack")) {
        // Added to the nick list rather than the text panel, keyed by "a" plus the current time
        // value.
        form.getNicklist().addSprite("a" + unnamed.AppUtil.currentTimeNanos(), new AlienAttackSprite(host, config, panel, form));
      }
      return false;
    } catch (SpriteMessageHandler$NullPointerException _ex) {
      return false;
    }
  }

  /**
   * "start" adds a new snow sprite and returns false; "add" passes the config to every
   * LetItSnowSprite on the panel and returns true even if none is there; any other type does
   * nothing.
   */
  private final boolean handleLetItSnow(GroupFrame form, Hashtable config, TextPanel panel) {
    String type = (String)config.get("type");
    if ("start".equals(type)) {
      panel.addSprite(new LetItSnowSprite(host, config, panel, form));
    } else if ("add".equals(type)) {
      panel.getSprites();
      for (ITextPanelSprite sprite : panel.getSprites()) {
        if (sprite instanceof LetItSnowSprite) {
          ((LetItSnowSprite)sprite).add(config);
        }
      }
      return true;
    }
    return false;
  }

  private final boolean handleBeerCase(GroupFrame form, Hashtable config, TextPanel panel) {
    try {
      panel.getSprites();
      // Only the first BeerCaseSprite found is updated and true returned; with none, a new one is
      // added and false returned.
      for (ITextPanelSprite sprite : panel.getSprites()) {
        if (sprite instanceof BeerCaseSprite) {
          ((BeerCaseSprite)sprite).update(config);
          return true;
        }
      }

      panel.addSprite(new BeerCaseSprite(host, config, panel, form));
      return false;
    } catch (SpriteMessageHandler$NullPointerException _ex) {
      return false;
    }
  }

  private final boolean handleCoffeeBreak(GroupFrame form, Hashtable config, TextPanel panel) {
    try {
      String type = (String)config.get("type");
      // "machineStart" adds a sprite only when none exists, returning true if one already does.
      if ("machineStart".equals(type)) {
        panel.getSprites();
        for (ITextPanelSprite sprite : panel.getSprites()) {
          if (sprite instanceof CoffeeBreakSprite) {
            return true;
          }
        }

        panel.addSprite(new CoffeeBreakSprite(host, config, panel, form));
      } else if ("machineClick".equals(type)) {
        panel.getSprites();
        for (ITextPanelSprite sprite : panel.getSprites()) {
          if (sprite instanceof CoffeeBreakSprite) {
            ((CoffeeBreakSprite)sprite).machineClick(config);
            return true;
          }
        }

        panel.addSprite(new CoffeeBreakSprite(host, config, panel, form));
      } else if ("nrCupsChanged".equals(type)) {
        panel.getSprites();
        for (ITextPanelSprite sprite : panel.getSprites()) {
          if (sprite instanceof CoffeeBreakSprite) {
            ((CoffeeBreakSprite)sprite).cupsChanged(config);
            return true;
          }
        }

      }
      return false;
    } catch (SpriteMessageHandler$NullPointerException _ex) {
      return false;
    }
  }

  private final void handlePolonaise(GroupFrame form, Hashtable config, TextPanel panel) {
    // "start" adds a sprite; "join" passes the config to every PolonaiseSprite on the panel, and
    // nothing happens when there is none.
    String type = (String)config.get("type");
    if ("start".equals(type)) {
      panel.addSprite(new PolonaiseSprite(host, config, panel, form));
    } else if ("join".equals(type)) {
      panel.getSprites();
      for (ITextPanelSprite sprite : panel.getSprites()) {
        if (sprite instanceof PolonaiseSprite) {
          ((PolonaiseSprite)sprite).join(config);
        }
      }

    }
  }

  private final void handleBubble(GroupFrame form, Hashtable config, TextPanel panel) {
    // A bubble is drawn only when the config has a "starter" entry.
    if (config.get("starter") != null) {
      panel.addSprite(new BubbleSprite(host, config, panel,form));
    }
  }

  private final void handleArrow(Hashtable config, TextPanel panel) {
    // Arrow and big kiss both need an "nr" entry; without it the message is dropped.
    if (config.get("nr") != null) {
      panel.addSprite(new ArrowSprite(host, config, panel));
    }
  }

  private final void handleBigKiss(Hashtable config, TextPanel panel) {
    if (config.get("nr") != null) {
      panel.addSprite(new BigKissSprite(host, config));
    }
  }
}
