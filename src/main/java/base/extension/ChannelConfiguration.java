/*
 * Keeps per-channel key/value settings that arrive as CHANNEL_CONFIGURATION Protocol events. The
 * constructor resets state and registers for those events. Each event's KEY_VALUE list is gathered
 * into a new map that replaces everything stored for the lowercased channel name, and repeated
 * keys are collected into a Set. The getters lowercase the name the same way and convert the
 * stored value, and toStringLong renders the whole state as wiki-style text. treat returns false
 * in every case, so other observers still receive the event.
 */
package base.extension;

import base.IGroupChat;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import unnamed.CopyOnWriteMap;
import unnamed.TextUtils;

public class ChannelConfiguration implements IEventObserver {

    private static final Object[] EVENT_KEYS;

    static {
        Object[] eventKeys;
        try {
            eventKeys = new Object[]{"CHANNEL_CONFIGURATION"}; // NOI18N
        } catch (ChannelConfiguration$NullPointerException ex) {
            eventKeys = null;
        }
        EVENT_KEYS = eventKeys;
    }
    private final IGroupChat chat;
    /**
     * Set by any Protocol event, even one with a blank channel name; reset clears it.
     */
    private boolean configReceived;
    private String nick;
    // channel name to key-value pair
    private CopyOnWriteMap<String, CopyOnWriteMap<String, Object>> channelConfigs;

    public ChannelConfiguration(IGroupChat gc) {
        this.chat = gc;
        // reset runs before registering so channelConfigs exists before the first event can
        // arrive.
        reset();
        gc.getEventObservers().registerObserver(EVENT_KEYS, this);
    }

    public void reset() {
        try {
            configReceived = false;
            nick = chat.getNick();
            channelConfigs = new CopyOnWriteMap<String, CopyOnWriteMap<String, Object>>();
        } catch (ChannelConfiguration$NullPointerException ex) {
        }
    }

    @Override
    public boolean treat(IEventToken eventToken) {
        try {
            if (eventToken instanceof Protocol) {
                this.nick = chat.getNick();
                configReceived = true;
                Protocol protocol = (Protocol) eventToken;
                String channelName = protocol.getString("CHANNEL_NAME"); // NOI18N
                // A blank name drops the event, though nick and configReceived have already been
                // updated.
                if (TextUtils.isBlank(channelName)) {
                    return false;
                } else {
                    channelName = channelName.toLowerCase();
                }
                // A fresh map for each event, so a channel's earlier keys are replaced rather than
                // merged.
                CopyOnWriteMap<String, Object> channelConfig = new CopyOnWriteMap<String, Object>();
                for (Protocol keyValue : (Vector<Protocol>) protocol.getArray("KEY_VALUE")) { // NOI18N
                    String key = keyValue.getString("KEY"); // NOI18N
                    String value = keyValue.getString("VALUE"); // NOI18N
                    if (!channelConfig.containsKey(key)) {
                        channelConfig.put(key, value);
                    } else {
                        // duplicate entry
                        Object existingValue = channelConfig.get(key);
                        // Example: KEY mode with values a, b, c yields a, then Set {a, b}, then
                        // {a, b, c}; equal values collapse into one.
                        if (existingValue instanceof Set) {
                            ((Set<Object>) existingValue).add(value);
                        } else {
                            // len 2 or higher
                            Set<Object> set = new HashSet<Object>();
                            set.add(existingValue);
                            set.add(value);
                            channelConfig.put(key, set);
                        }
                    }
                }
                channelConfigs.put(channelName, channelConfig); // channel name to channel configuration
            }
        } catch (ChannelConfiguration$NullPointerException ex) {
        }
        return false;
    }

    public String getStringConfig(String channelName, String property) {
        try {
            // A null channelName throws NullPointerException, which this method does not catch.
            final Map<String, Object> channelConfig = channelConfigs.get(channelName.toLowerCase());
            if (channelConfig != null) {
                final Object value = channelConfig.get(property);
                if (value != null) {
                    // A Set value returns its toString form, such as [a, b], in unspecified order.
                    return value.toString();
                }
            }
        } catch (ChannelConfiguration$NullPointerException ex) {
        }
        return null;
    }

    /**
     * Unlike getStringConfig, a null channelName yields defaultValue, since every Exception is
     * caught here.
     */
    public int getIntConfig(String channelName, String property, int defaultValue) {
        try {
            final Map<String, Object> channelConfig = channelConfigs.get(channelName.toLowerCase());
            if (channelConfig == null) {
                return defaultValue;
            }
            Object o = channelConfig.get(property);
            if (o instanceof Number) {
                return ((Number) o).intValue();
            } else if (o == null) {
                return defaultValue;
            } else {
                // Event values are strings, so "42" parses to 42, while "abc" or a Set such as [1,
                // 2] throws and yields defaultValue.
                return Integer.parseInt(o.toString());
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public String toStringLong() {
        final StringBuilder sb = new StringBuilder();
        // Segments start with # or ## markers; channel names, keys and values pass through
        // escapeWikiMarkup.
        sb.append("#_nick:_ ").append(nick); // NOI18N
        sb.append("#_receivedConfig:_ ").append(configReceived); // NOI18N
        Set<Entry<String, CopyOnWriteMap<String, Object>>> channelEntries = channelConfigs.entrySet();
        for (Iterator<Entry<String, CopyOnWriteMap<String, Object>>> iterator = channelEntries.iterator(); iterator.hasNext();) {
            Entry<String, CopyOnWriteMap<String, Object>> entry = iterator.next();
            String channelName = entry.getKey();
            sb.append("##_Channel:_ ").append(TextUtils.escapeWikiMarkup(channelName)); // NOI18N
            Map<String, Object> channelConfig = entry.getValue();
            Set<Entry<String, Object>> entrySet = channelConfig.entrySet();
            for (Iterator<Entry<String, Object>> iterator2 = entrySet.iterator(); iterator2.hasNext();) {
                Entry<String, Object> key_value = iterator2.next();
                sb.append("#  _").append(TextUtils.escapeWikiMarkup(key_value.getKey())).append(":_ "); // NOI18N
                // String.valueOf prints a null value as null and a Set in its toString form.
                sb.append(TextUtils.escapeWikiMarkup(String.valueOf(key_value.getValue())));
            }
        }
        return sb.toString();
    }
}
