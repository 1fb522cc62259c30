package base;

import base.module.Protocol;
import base.module.Server;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ProtocolHandler;

public class StaticTextDecoder implements ProtocolHandler {
    private static final String separator = "\u0001";

    private static final int idLength = 2;

    private final Hashtable cache = new Hashtable();

    private final Hashtable requested = new Hashtable();

    private final GroupChat chat;

    private final Protocol protocol;

    public StaticTextDecoder(GroupChat chat, Protocol protocol) {
        super();
        this.chat = chat;
        this.protocol = protocol;
    }

    public synchronized String decode(String text) {
        try {
            if (text.indexOf(separator) >= 0) {
                Hashtable missing = null;
                StringBuffer buff = new StringBuffer(text.length() << 1);
                int i = 0;
                int separatorPos = -1;
                while (i >= 0) {
                    separatorPos = text.indexOf(separator, i);
                    if (separatorPos < 0) {
                        buff.append(text.substring(i, text.length()));
                        i = -1;
                    } else {
                        buff.append(text.substring(i, separatorPos));
                        Integer l = new Integer(readBase255(text, separatorPos + separator.length(), idLength));
                        String cached = (String) cache.get(l);
                        if (cached == null) {
                            if (missing == null)
                                missing = new Hashtable();
                            missing.put(l, l);
                        } else
                            buff.append(cached);
                        i = separatorPos + separator.length() + idLength;
                    }
                }
                if (missing != null) {
                    text = null;
                    requestMissing(missing);
                } else
                    text = buff.toString();
            }
            return text;
        } catch (StaticTextDecoder$ParseException e) {
            return null;
        }
    }

    private final int readBase255(String text, int start, int digits) {
        try {
            int ret = 0;
            for (int i = 0; i < digits; i++)
                ret = ret * 255 + ((text.charAt(start + i) & 0xff) - 1);
            return ret;
        } catch (StaticTextDecoder$ParseException e) {
            return 0;
        }
    }

    private final void requestMissing(Hashtable missing) {
        int count = 0;
        Protocol v = protocol.newProtocol2("REQUEST_DECODE");
        Enumeration en = missing.keys();
        while (en.hasMoreElements()) {
            Integer l = (Integer) en.nextElement();
            if (!requested.containsKey(l)) {
                requested.put(l, new Long(System.currentTimeMillis()));
                v.addToArray("SHORT_ID", new Short(l.shortValue()));
                count++;
            }
        }
        if (count > 0)
            chat.put(v);
    }

    @Override
    public boolean treat(Protocol v) {
        try {
            if (v.isType("SERVE_DECODE")) {
                Vector data = v.getArray("DECODE");
                for (int i = 0; i < data.size(); i++) {
                    v = (Protocol) data.elementAt(i);
                    short l = v.getShort("SHORT_ID");
                    String text = v.getString("TEXT");
                    cache.put(new Integer(l & 0xffff), text);
                }
                return true;
            }
            return false;
        } catch (StaticTextDecoder$ParseException e) {
            return false;
        }
    }

    @Override
    public void init(Server s, Protocol v) {
        ;
    }

    @Override
    public void show() {
        ;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ;
    }
}
