/*
 * Adds a filter stage to BaseProtocol that runs on every decoded message. Filters are registered
 * by type name and indexed by the numeric constant the current definition gives that name, and
 * updateDefinition rebuilds this id index from the names. Decoding walks the message's values,
 * recursing into nested Protocol values and Vector elements, and runs the filter whose id matches
 * each key's name. A filter that returns null causes the id and value to be recorded as pending on
 * the top-level message. Incomplete messages decoded from a String or bytes are queued, and
 * recheckIncompleteMessages later retries them and returns the ones that complete.
 */
package base.module;

import base.event.IEventToken;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AppUtil;

public class Protocol extends BaseProtocol
        implements IEventToken
{
    private Hashtable<Integer, Filter> filtersById;
    private Hashtable<String, Filter> filtersByName;
    private Vector<Protocol> incompleteMessages;
    private Vector<Object> pendingFilterValues;

    /**
     * Builds a transcoder from a definition. Returns null if the definition is bad.
     */
    public static Protocol getTranscoder(String definition)
    {
        try
        {
            // A bad definition is caught by comparing hash(definition) with the version hash the
            // instance reports after parsing, because no exception reaches this method.
            Protocol _transcoder = new Protocol();
            _transcoder.updateDefinition(definition);

            // updateDefinition drops the fault of a bad definition and keeps the empty one
            return hash(definition).equals(_transcoder.getVersionHash()) ? _transcoder : null;
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    public Protocol()
    {
    }

    public void addFilter(String typeName, Filter filter)
    {
        if (filtersById == null)
        {
            // Both indexes are created on the first registration; registering a name again
            // replaces its earlier filter.
            filtersById = new Hashtable();
            filtersByName = new Hashtable();
        }

        // The id is null when the name has no numeric constant, so the filter is then kept only
        // under its name until a later definition supplies the id.
        Integer typeId = lookupId(typeName);
        if (typeId != null)
        {
            filtersById.put(typeId, filter);
        }
        filtersByName.put(typeName, filter);
    }

    private final Integer lookupId(String typeName)
    {
        try
        {
            // Reads the inherited constants table. Only Number values count, truncated to int: a
            // constant 7L gives 7, and a String constant gives null.
            Object value = constants.get(typeName);
            return (value instanceof Number) ? new Integer(((Number) value).intValue()) : null;
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    private Protocol(String typeName)
    {
        super(typeName);
    }

    public Protocol newProtocolImpl(String typeName)
    {
        try
        {
            Protocol _protocol = new Protocol(typeName);
            super.copyDataTo(_protocol);

            // Shares the id map by reference. Later addFilter calls on this instance show up in
            // the copy, but updateDefinition replaces the map here and leaves copies with the old
            // one. Pending values and the incomplete queue start out null in the copy.
            _protocol.filtersById = filtersById;
            return _protocol;
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    @Override
    public synchronized void updateDefinition(String definition)
    {
        try
        {
            super.updateDefinition(definition);
            // A new definition can change the id behind each name, so the id index is rebuilt from
            // the name index after the base class has parsed the definition.
            rebuildFilterIndex();
        }
        catch (ProtocolFault _ex)
        {
            return;
        }
    }

    private final void rebuildFilterIndex()
    {
        try
        {
            // There is nothing to rebuild before the first addFilter. A name whose constant is
            // gone is left out of the id index but kept by name, so a later definition can restore
            // it.
            if (filtersById != null)
            {
                filtersById = new Hashtable();

                Enumeration names = filtersByName.keys();
                while (names.hasMoreElements())
                {
                    String name = (String) names.nextElement();
                    Integer id = lookupId(name);
                    if (id != null)
                    {
                        filtersById.put(id, filtersByName.get(name));
                    }
                }
            }
        }
        catch (ProtocolFault _ex)
        {
            return;
        }
    }

    public Protocol decodeFromString(String text, int offset)
    {
        try
        {
            // Returns null when decoding throws ProtocolFault. A decoded message that still has
            // pending values is also queued for recheckIncompleteMessages.
            Protocol decoded = decodeFromStream(new ProtocolDataInputStream(text, offset));

            queueIfIncomplete(decoded);

            return decoded;
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    public Protocol decodeFromBytes(byte[] bytes)
    {
        try
        {
            Protocol decoded = decodeFromStream(new ProtocolDataInputStream(bytes, 0));

            queueIfIncomplete(decoded);

            return decoded;
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    public Protocol decodeFromStream(ProtocolDataInputStream stream)
    {
        try
        {
            // Unlike the String and byte variants, this method does not queue an incomplete
            // result, and decode(stream) also routes here.
            Protocol _protocol = (Protocol) super.decode(stream);
            filterDecoded(_protocol);

            return _protocol;
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    private final void queueIfIncomplete(Protocol _protocol)
    {
        if ((_protocol != null) && !_protocol.isComplete())
        {
            if (incompleteMessages == null)
            {
                incompleteMessages = new Vector();
            }

            incompleteMessages.addElement(_protocol);
        }
    }

    public Vector recheckIncompleteMessages()
    {
        // Returns null when nothing is queued. Otherwise it returns a possibly empty Vector of the
        // messages that completed on this pass and removes them from the queue.
        if ((incompleteMessages == null) || (incompleteMessages.size() == 0))
        {
            return null;
        }

        Vector completeMessages = new Vector();

        // Walking from the end means removeElementAt never shifts an element that has not been
        // visited yet. Example: with queue [A, B, C] where A and C complete, the result is [C, A]
        // and the queue becomes [B].
        for (int i = incompleteMessages.size() - 1; i >= 0; i--)
        {
            Protocol incomplete = incompleteMessages.elementAt(i);

            if (retryIncompleteFilters(incomplete))
            {
                completeMessages.addElement(incomplete);

                incompleteMessages.removeElementAt(i);
            }
        }

        return completeMessages;
    }

    private final void filterDecoded(Protocol _protocol)
    {
        try
        {
            // The message is both the root whose values are walked and the owner that collects
            // pending values, so pending values from nested messages land on the top-level
            // message.
            applyFilters(_protocol, _protocol);
        }
        catch (ProtocolFault _ex)
        {
            return;
        }
    }

    private final void applyFilters(Protocol _protocol, Protocol _target)
    {
        Hashtable values = _target.getValues();

        // Iterates over a copy of the key set, because the put and remove calls below change the
        // table during the walk.
        for (Object key : new ArrayList(values.keySet()))
        {
            // A key whose name has no numeric constant is never filtered.
            Integer typeId = lookupId(key.toString());

            if (typeId == null)
            {
                continue;
            }

            Object value = values.get(key);

            if (value instanceof Vector)
            {
                Vector array = (Vector) value;
                // Each Vector element is filtered and written back in place.
                for (int i = 0; i < array.size(); i++)
                {
                    array.setElementAt(applyFilter(_protocol, typeId, array.elementAt(i)), i);
                }
            }
            else
            {
                value = applyFilter(_protocol, typeId, value);

                if (value == null)
                {
                    values.remove(key);
                }
                else
                {
                    values.put(key, value);
                }
            }
        }
    }

    private final Object applyFilter(Protocol _protocol, Integer typeId, Object value)
    {
        if (value instanceof Protocol)
        {
            // Nested messages are filtered first, depth first, and their pending values are
            // recorded on the outer _protocol.
            applyFilters(_protocol, (Protocol) value);
        }

        Filter filter = (filtersById == null) ? null : filtersById.get(typeId);

        if (filter == null)
        {
            return value;
        }

        // a filter that cannot handle the value yet leaves it pending for a later retry
        if (filter.filter(value) == null)
        {
            _protocol.addPendingValue(typeId, value);
        }

        return value;
    }

    private final void addPendingValue(Integer typeId, Object value)
    {
        if (pendingFilterValues == null)
        {
            pendingFilterValues = new Vector();
        }

        // Pending values are stored flat as id, value pairs: entries 2k and 2k+1 belong together,
        // and retryIncompleteFilters relies on this when it steps by 2.
        pendingFilterValues.addElement(typeId);
        pendingFilterValues.addElement(value);
    }

    public boolean retryIncompleteFilters(Protocol _protocol)
    {
        try
        {
            // A message with nothing pending counts as complete at once.
            if (!_protocol.hasPendingValues())
            {
                return true;
            }

            // The list is detached before the retry so that applyFilter records any value that
            // fails again into a fresh list; the message is complete only if that new list stays
            // empty.
            Vector pendingFilterValues = _protocol.pendingFilterValues;
            _protocol.pendingFilterValues = null;

            for (int i = 0; i < pendingFilterValues.size(); i += 2)
            {
                applyFilter(_protocol, (Integer) pendingFilterValues.elementAt(i), pendingFilterValues.elementAt(i + 1));
            }

            return !_protocol.hasPendingValues();
        }
        catch (ProtocolFault _ex)
        {
            return false;
        }
    }

    public Protocol getProtocol(Object name)
    {
        try
        {
            return (Protocol) super.get(name);
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    public Point getPoint(String name)
    {
        try
        {
            Protocol point = getProtocol(name);
            return (point == null) ? null : point.getPoint();
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    public Point getPoint()
    {
        try
        {
            // Reads the XPOS and YPOS short fields of this message; getPoint(name) applies this to
            // a nested message and returns null when the field is absent.
            return new Point(getShort("XPOS"), getShort("YPOS"));
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    public Dimension getDimension(String name)
    {
        Protocol dimension = getProtocol(name);
        return (dimension == null) ? null : dimension.getDimension();
    }

    public Dimension getDimension()
    {
        try
        {
            // Reads the WIDTH and HEIGHT short fields of this message.
            return new Dimension(getShort("WIDTH"), getShort("HEIGHT"));
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    public Color getColor()
    {
        // Order of precedence: a nested COLOR_RGB message first, then COLOR, and finally the RED,
        // GREEN and BLUE bytes of this message.
        if (contains("COLOR_RGB"))
        {
            return getProtocol("COLOR_RGB").getColor();
        }
        if (contains("COLOR"))
        {
            // A String COLOR is treated as a color name, while any other COLOR value is read as a
            // nested message.
            if ((values.get("COLOR") instanceof String))
            {
                return AppUtil.parseNamedColor(getString("COLOR"));
            }

            Color color = getProtocol("COLOR").getColor();

            // The transparency check uses this message's type, not the nested COLOR message, and
            // OPACITY is also read from this message.
            if (!isType("TRANSPARENT_COLOR"))
            {
                return color;
            }

            // OPACITY is stored inverted: 0 gives alpha 255, which is opaque, and OPACITY 64 gives
            // alpha 255 - 64 = 191.
            int alpha = 255 - (getByte("OPACITY") & 0xFF);

            return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
        }

        // & 0xFF turns the signed byte into 0..255, so byte -1 becomes 255.
        int red = getByte("RED") & 0xFF;
        int green = getByte("GREEN") & 0xFF;
        int blue = getByte("BLUE") & 0xFF;

        return new Color(red, green, blue);
    }

    public boolean isComplete()
    {
        return !hasPendingValues();
    }

    private final boolean hasPendingValues()
    {
        try
        {
            return (pendingFilterValues != null) && (pendingFilterValues.size() > 0);
        }
        catch (ProtocolFault _ex)
        {
            return false;
        }
    }

    @Override
    public Object getToken()
    {
        // The event token is the message's type name.
        return getTypeName();
    }

    public Hashtable decodeHashMap(BaseProtocol map)
    {
        try
        {
            Hashtable _values = new Hashtable();

            // Expects an array field KEY_VALUE whose entries carry KEY and VALUE strings; when a
            // KEY repeats, its last VALUE is kept.
            Vector keyValues = map.getArray("KEY_VALUE");

            for (int i = 0; i < keyValues.size(); i++)
            {
                BaseProtocol keyValue = (BaseProtocol) keyValues.elementAt(i);
                _values.put(keyValue.getString("KEY"), keyValue.getString("VALUE"));
            }

            return _values;
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    @Override
    public String toString()
    {
        try
        {
            return values.toString();
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    @Override
    public Protocol get(Object name)
    {
        try
        {
            return getProtocol(name);
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    @Override
    public Protocol decode(ProtocolDataInputStream stream)
    {
        try
        {
            // These overrides narrow the return type to Protocol and route through the methods
            // above, so callers of the base API also get filtering, plus queuing for byte and
            // String input.
            return decodeFromStream(stream);
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    @Override
    public Protocol decode(byte[] bytes)
    {
        try
        {
            return decodeFromBytes(bytes);
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    @Override
    public Protocol decode(String text, int offset)
    {
        try
        {
            return decodeFromString(text, offset);
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    @Override
    public Protocol newProtocol(String typeName)
    {
        try
        {
            return newProtocolImpl(typeName);
        }
        catch (ProtocolFault _ex)
        {
            return null;
        }
    }

    /**
     * A filter returns null to signal that it cannot handle the value yet. Any non-null result
     * counts as handled and is not used further.
     */
    public static abstract interface Filter
    {
        public abstract Object filter(Object value);
    }
}
