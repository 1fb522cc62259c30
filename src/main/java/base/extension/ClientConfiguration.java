/*
 * Holds client-wide settings in an insertion-ordered map that starts from built-in defaults and is
 * updated by CONFIGURATION Protocol events. The constructor loads the defaults and registers for
 * those events. Each event overwrites keys with the received strings, gathers "feature" values
 * into a Set, and fires an UPDATE_CLIENT_CONFIG property change carrying the map. Typed getters
 * convert stored values on demand and fall back to a default when a value is missing or
 * unparseable, and treatGalleryLogin adds a one-time password taken from a URL. treat returns
 * false, so other observers still receive the event.
 */
package base.extension;

import base.IGroupChat;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ClientConfiguration implements IEventObserver {

    private static final Object[] EVENT_KEYS;

    static {
        Object[] eventKeys;
        try {
            eventKeys = new Object[]{"CONFIGURATION"}; // NOI18N
        } catch (ClientConfiguration$Exception ex) {
            eventKeys = null;
        }
        EVENT_KEYS = eventKeys;
    }
    private final IGroupChat chat;
    /**
     * Changed in place by treat, getFeatureSet and treatGalleryLogin; listeners receive this same
     * instance.
     */
    private final Map<String, Object> config;

    public ClientConfiguration(IGroupChat chat) {
        this.chat = chat;
        this.config = new LinkedHashMap<String, Object>();
        // Defaults go in before registering, so they are present when the first event arrives and
        // hold the first positions in iteration order.
        loadDefaults(config);
        chat.getEventObservers().registerObserver(EVENT_KEYS, this);
    }

    private final void loadDefaults(Map<String, Object> map) {
        try {
            map.put("photoServletPath", "fotos/chat.example");
            map.put("activateLatencyMeasurements", "false");
            // 1 * 60 * 1000L is 60000, stored as a Long so getLongConfig returns it without
            // parsing.
            map.put("latencyMeasurementsSendTimeout", (1 * 60 * 1000L));

            final StringBuilder sb = new StringBuilder();
            final String nickPlaceholder = "$NICK";
            sb.append("  °r12°_°>").append("icons/ignore/antworten_bright...recolor_T.h_0.png").append("<BB>_h").append("Antworten").append("|").append("/pp ").append(nickPlaceholder).append("<°_  ");
            sb.append("°r12°_°>").append("icons/ignore/ignore_bright...recolor_T.h_0.png").append("<BB>_h").append("Ignorieren").append("|").append("/ig ").append(nickPlaceholder).append("<°_");
            map.put("showIgMessageAttachment", sb.toString());
        } catch (ClientConfiguration$Exception ex) {
        }
    }

    @Override
    public boolean treat(IEventToken eventToken) {
        if (eventToken instanceof Protocol) {
            Protocol protocol = (Protocol) eventToken;

            final Map<String, Object> map = this.config;
            Vector<Protocol> keyValues = (Vector<Protocol>) protocol.getArray("KEY_VALUE");
            // the first "feature" entry of a message replaces the previous feature set
            boolean added = false;
            for (Protocol keyValue : keyValues) {
                String key = keyValue.getString("KEY");
                String value = keyValue.getString("VALUE");

                if ("feature".equals(key)) {
                    Set<String> set = (Set<String>) map.get(key);
                    // Example: with {x} stored, an event with features a and b ends with {a, b},
                    // while an event without feature entries keeps {x}.
                    if (set == null || !added) {
                        map.put(key, set = new HashSet<String>());
                        added = true;
                    }
                    set.add(value);
                } else {
                    // Overwrites defaults too; a key put again keeps its original position in the
                    // LinkedHashMap.
                    map.put(key, value);
                }
            }
            // update and fire
            firePropertyChange(config);
        }

        return false;
    }

    public void firePropertyChange(Map<String, Object> config) {
        try {
            // The new value is the live map rather than a copy, and the old value is null.
            this.chat.getPropertyChange().firePropertyChange(new PropertyChangeEvent(this.chat, "UPDATE_CLIENT_CONFIG", null, this.config));
        } catch (ClientConfiguration$Exception ex) {
        }
    }

    public String getStringConfig(String property) {
        try {
            Object o = this.config.get(property);
            if (o != null) {
                return o.toString();
            }
        } catch (ClientConfiguration$Exception ex) {
        }
        return null;
    }

    public int getIntConfig(String property, int defaultValue) {
        try {
            Object o = this.config.get(property);
            if (o instanceof Number) {
                return ((Number) o).intValue();
            } else if (o == null) {
                return defaultValue;
            } else {
                // Event values are strings: "30" parses to 30, while "abc" or a number past int
                // range throws and yields defaultValue.
                return Integer.parseInt(o.toString());
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public long getLongConfig(String property, long defaultValue) {
        try {
            Object o = this.config.get(property);
            // The default latency timeout is a Long, so 60000 returns directly; strings from
            // events go through parseLong.
            if (o instanceof Number) {
                return ((Number) o).longValue();
            } else if (o == null) {
                return defaultValue;
            } else {
                return Long.parseLong(o.toString());
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public boolean hasFeature(String feature) {
        try {
            // getFeatureSet never returns null, so an unknown feature simply gives false.
            return getFeatureSet().contains(feature);
        } catch (ClientConfiguration$Exception ex) {
        }
        return false;
    }

    public Set<String> getFeatureSet() {
        // Normalises the entry: a lone String becomes a one-element Set, and a missing key stores
        // a new empty Set, so even this getter changes config.
        Object o = this.config.get("feature");
        Set<String> set;
        if (o instanceof Set) {
            set = (Set<String>) o;
        } else {
            set = new HashSet<String>();
            this.config.put("feature", set);

            if (o instanceof String) {
                set.add((String) o);
            }
        }
        return set;
    }

    /**
     * Config key under which treatGalleryLogin stores the pwd query value.
     */
    public static final String PHOTOGALLERY_ONETIMEPWD = "photoGallery.oneTimePwd";

    public void treatGalleryLogin(String openSessionUrl) {
        try {
            // A malformed URL throws MalformedURLException, which the catch below prints.
            URL url = new URL(openSessionUrl);
            // A URL without a query makes getQuery return null, and the exception is caught and
            // printed.
            String[] queryParams = url.getQuery().split("&");
            for (String param : queryParams) {
                // Example: a=1&pwd=xyz stores xyz; the name match ignores case, a later pwd
                // overrides an earlier one, and a bare pwd without = throws and stops the loop.
                String[] nameAndValue = param.split("=");
                if ("pwd".equalsIgnoreCase(nameAndValue[0])) {
                    this.config.put(PHOTOGALLERY_ONETIMEPWD, nameAndValue[1]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
