/*
 * Parses a text protocol definition into tables of ids, field lists and enum constants, and uses
 * them to turn messages into bytes or chars and back. updateDefinition builds new tables and swaps
 * them in only after every check passes. newProtocol and copyDataTo hand those same tables to each
 * message, so messages of one definition share them while each keeps its own values. Encoding
 * walks a type's field list, writes the fields that hold a value and recurses into nested types;
 * decoding reads field ids until the end marker and builds nested messages through newProtocol.
 * The tables start empty, so a definition must be loaded before anything can be encoded or
 * decoded.
 */
package base.module;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.ProtocolWriter;

/**
 * A message of a protocol definition: a type name and named values. The definition text has one
 * line per type, "TYPE FIELD:kind ...", and one per enum, "enum NAME CONSTANT ...", and lines
 * starting with # are comments. A kind is byte, short, int, long, float, boolean, string,
 * an enum or a type; "[]" after it makes an array. Type and field names share one numbering, in
 * order of first appearance, so every definition starts with the five names of the hash handshake.
 * Enum values are kept as constant names and sent as their ordinal.
 * <p>
 * A message is a short type id, then a short field id and the value for each field present, then
 * 0xFFFF. Strings are modified UTF-8, arrays a short count and the elements, nested types their
 * fields up to 0xFFFF.
 */
public class BaseProtocol
{
    /**
     * Each of these names must end up with the id equal to its index, 0 to 4, which
     * updateDefinition checks after parsing. Ids follow first appearance, so these must be the
     * first five type or field names in the definition, in this order.
     */
    private static final String[] HANDSHAKE = { "CONFIRM_PROTOCOL_HASH", "PROTOCOL_HASH", "PROTOCOL_CONFIRMED", "CHANGE_PROTOCOL", "PROTOCOL_DATA" };
    /**
     * Padded with spaces so a kind is matched only as a whole word through " kind ": "int" finds "
     * int ", while "in" finds nothing.
     */
    private static final String PRIMITIVES = " byte short int long float boolean string ";
    /**
     * Written after the last field of every message and nested value, in the same two bytes as a
     * field id; readFields stops reading fields when it meets this value.
     */
    private static final int END = 0xFFFF;

    /** Name to Integer id, for type and field names. */
    public Hashtable<String, Object> constants = new Hashtable<String, Object>();
    /**
     * The field values of this message, keyed by field name: arrays are Vectors, enum values are
     * constant-name Strings and nested types are BaseProtocol instances. Unlike the definition
     * tables, copyDataTo does not hand this map on.
     */
    public final Hashtable<String, Object> values = new Hashtable<String, Object>();
    /** The names of the fields present in this message. */
    public final Set<String> tokenNames = values.keySet();
    /** Chars put before a message in the string form; null for none. */
    public char[] binaryPrefix;

    /**
     * Id to name: a name's position in this Vector is its id in constants, and nameOf relies on
     * that when decoding.
     */
    private Vector<String> names = new Vector<String>();
    /**
     * Type name to its fields in definition order, each a pair {field name, kind}; writeFields
     * sends fields in this order.
     */
    private Hashtable<String, String[][]> types = new Hashtable<String, String[][]>();
    /**
     * Enum name to its constant names; a constant's index is the ordinal that goes on the wire.
     */
    private Hashtable<String, Vector<String>> enums = new Hashtable<String, Vector<String>>();
    /**
     * Holds the hash of empty text until a definition passes every check in updateDefinition.
     */
    private String versionHash = hash("");
    /**
     * Null for an instance made with the no-argument constructor: such an instance can hold a
     * definition, but encoding it as a message throws ProtocolFault in idOf.
     */
    private String typeName;

    public BaseProtocol()
    {
    }

    /**
     * The tables are still empty here; newProtocol fills them from its factory through copyDataTo.
     */
    public BaseProtocol(String typeName)
    {
        this.typeName = typeName;
    }

    /**
     * Replaces the definition. A bad one throws ProtocolFault and leaves the old one in place.
     */
    public void updateDefinition(String definition)
    {
        // All parsing goes into fresh tables, so a ProtocolFault thrown at any step leaves the
        // current definition in place.
        Hashtable<String, Object> newConstants = new Hashtable<String, Object>();
        Vector<String> newNames = new Vector<String>();
        Hashtable<String, String[][]> newTypes = new Hashtable<String, String[][]>();
        Hashtable<String, Vector<String>> newEnums = new Hashtable<String, Vector<String>>();
        StringTokenizer lines = new StringTokenizer(definition, "\r\n");

        while (lines.hasMoreTokens())
        {
            StringTokenizer words = new StringTokenizer(lines.nextToken());
            // A whitespace-only line has no words; taking "#" for it makes the next check skip it
            // like a comment.
            String name = words.hasMoreTokens() ? words.nextToken() : "#";

            if (name.startsWith("#"))
            {
                continue;
            }
            // Enum names and constants get no ids, because their values travel as ordinals. A
            // repeated enum name replaces the earlier constants.
            if (name.equals("enum"))
            {
                if (!words.hasMoreTokens())
                {
                    throw new ProtocolFault();
                }
                name = words.nextToken();
                Vector<String> constantNames = new Vector<String>();
                while (words.hasMoreTokens())
                {
                    constantNames.addElement(words.nextToken());
                }
                newEnums.put(name, constantNames);
                continue;
            }
            // A type defined twice is refused; a name already used as a field may still become a
            // type and keeps its earlier id.
            if (newTypes.containsKey(name))
            {
                throw new ProtocolFault();
            }
            // The type name is numbered before its fields: if "A x:int" is the first line, A gets
            // id 0 and x gets id 1.
            number(name, newConstants, newNames);

            // There is one entry per remaining word, each "name:kind". A word with no colon, or
            // one that starts with a colon, is refused, and only the first colon splits the word.
            String[][] fields = new String[words.countTokens()][];
            for (int i = 0; i < fields.length; i++)
            {
                String word = words.nextToken();
                int colon = word.indexOf(':');
                if (colon <= 0)
                {
                    throw new ProtocolFault();
                }
                fields[i] = new String[] { word.substring(0, colon), word.substring(colon + 1) };
                number(fields[i][0], newConstants, newNames);
            }
            newTypes.put(name, fields);
        }

        // Kinds are checked only after every line has been read, so a field may name a type or
        // enum defined on a later line, or its own type. An array suffix is removed before the
        // lookup.
        for (Enumeration<String[][]> e = newTypes.elements(); e.hasMoreElements();)
        {
            for (String[] field : e.nextElement())
            {
                String kind = field[1].endsWith("[]") ? field[1].substring(0, field[1].length() - 2) : field[1];
                if (PRIMITIVES.indexOf(" " + kind + " ") < 0 && !newTypes.containsKey(kind) && !newEnums.containsKey(kind))
                {
                    throw new ProtocolFault();
                }
            }
        }
        // A first line "CONFIRM_PROTOCOL_HASH PROTOCOL_HASH:string" gives these two names ids 0
        // and 1 and passes this part of the check. Any other name appearing first shifts the ids
        // and fails.
        for (int i = 0; i < HANDSHAKE.length; i++)
        {
            if (!Integer.valueOf(i).equals(newConstants.get(HANDSHAKE[i])))
            {
                throw new ProtocolFault();
            }
        }

        // The tables are swapped only here. Messages that received the old tables through
        // copyDataTo keep the old definition, because only this instance's references change.
        constants = newConstants;
        names = newNames;
        types = newTypes;
        enums = newEnums;
        // The hash covers the whole text, comments and line ends included, so even a changed
        // comment changes the version hash.
        versionHash = hash(definition);
    }

    /**
     * Gives a name the next free id, which equals the current count of names, unless the name
     * already has an id. The Hashtable and the Vector grow together, so an id is both the name's
     * value in one and its index in the other.
     */
    private static void number(String name, Hashtable<String, Object> constants, Vector<String> names)
    {
        if (!constants.containsKey(name))
        {
            constants.put(name, Integer.valueOf(names.size()));
            names.addElement(name);
        }
    }

    /**
     * The 64-bit FNV-1a hash of the definition text, in decimal.
     */
    static String hash(String text)
    {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < text.length(); i++)
        {
            // The char is XORed in as a whole 16-bit value, and the product wraps in long
            // arithmetic; the result is signed, so the decimal text can start with a minus sign.
            hash = (hash ^ text.charAt(i)) * 0x100000001b3L;
        }
        return Long.toString(hash);
    }

    public String getVersionHash()
    {
        return versionHash;
    }

    /**
     * The target shares this instance's definition.
     */
    public void copyDataTo(BaseProtocol target)
    {
        // These are reference assignments: the target and this instance then use the same table
        // objects, and a later updateDefinition on either one replaces only its own references.
        target.constants = constants;
        target.names = names;
        target.types = types;
        target.enums = enums;
        target.versionHash = versionHash;
        target.binaryPrefix = binaryPrefix;
    }

    /**
     * A new empty message of the given type. The name is checked only when it is encoded.
     */
    public BaseProtocol newProtocol(String typeName)
    {
        BaseProtocol message = new BaseProtocol(typeName);
        copyDataTo(message);
        return message;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseProtocol> T newProtocol_2(String typeName)
    {
        // The cast is unchecked and the object is always a plain BaseProtocol, so if T is a
        // subclass, the caller's assignment throws ClassCastException.
        return (T) newProtocol(typeName);
    }

    public <T extends BaseProtocol> T newProtocol2(String typeName)
    {
        return newProtocol_2(typeName);
    }

    public <T extends BaseProtocol> T createProtocol(String typeName)
    {
        return newProtocol_2(typeName);
    }

    /**
     * The type must be one the definition declares, or idOf or fieldsOf throws ProtocolFault.
     * Values whose names are not fields of the type stay out of the bytes.
     */
    public byte[] encodeInArray(BaseProtocol message)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ProtocolWriter out = new ProtocolWriter(bytes);

        out.writeShort(idOf(message.typeName));
        writeFields(out, message.typeName, message);

        return bytes.toByteArray();
    }

    /**
     * The binary prefix, then each byte of the message as one char.
     */
    public String encodeInString(BaseProtocol message)
    {
        StringBuffer buffer = new StringBuffer();
        if (binaryPrefix != null)
        {
            buffer.append(binaryPrefix);
        }
        // The writer appends to the same buffer, after the prefix.
        ProtocolWriter out = new ProtocolWriter(buffer);

        out.writeShort(idOf(message.typeName));
        writeFields(out, message.typeName, message);

        return buffer.toString();
    }

    /**
     * Writes only the declared fields that hold a value, in definition order, so absent fields
     * cost no bytes. Every call ends with END, nested types included, and that is how readFields
     * finds where a nested value stops.
     */
    private void writeFields(ProtocolWriter out, String type, BaseProtocol message)
    {
        for (String[] field : fieldsOf(type))
        {
            Object value = message.values.get(field[0]);
            if (value == null)
            {
                continue;
            }
            out.writeShort(idOf(field[0]));

            if (field[1].endsWith("[]"))
            {
                // An array field must hold a Vector; its element count goes out as a short,
                // followed by each element written with the element kind.
                Vector<?> array = (Vector<?>) value;
                out.writeShort(array.size());
                for (Object element : array)
                {
                    writeValue(out, field[1].substring(0, field[1].length() - 2), element);
                }
            }
            else
            {
                writeValue(out, field[1], value);
            }
        }
        out.writeShort(END);
    }

    private void writeValue(ProtocolWriter out, String kind, Object value)
    {
        // Primitive kinds are matched first. Every other kind was checked to be an enum or a type,
        // and enums are looked up before types, so a name defined as both is handled as an enum.
        switch (kind)
        {
            case "string":
                out.writeUTF((String) value);
                break;
            case "boolean":
                out.writeBoolean(((Boolean) value).booleanValue());
                break;
            case "byte":
                out.writeByte(((Number) value).byteValue());
                break;
            case "short":
                out.writeShort(((Number) value).shortValue());
                break;
            case "int":
                out.writeInt(((Number) value).intValue());
                break;
            case "long":
                out.writeLong(((Number) value).longValue());
                break;
            case "float":
                out.writeFloat(((Number) value).floatValue());
                break;
            default:
                if (enums.containsKey(kind))
                {
                    // indexOf compares with equals, so the value must be the constant-name String.
                    // For an enum with constants A B C, "C" is sent as byte 2, and an unknown name
                    // throws ProtocolFault.
                    int ordinal = enums.get(kind).indexOf(value);
                    if (ordinal < 0)
                    {
                        throw new ProtocolFault();
                    }
                    out.writeByte(ordinal);
                }
                else
                {
                    // A nested value writes its fields and END but no type id, because the field's
                    // kind already names the type.
                    writeFields(out, kind, (BaseProtocol) value);
                }
        }
    }

    /**
     * Builds the message and its nested types with newProtocol.
     */
    public BaseProtocol decode(ProtocolDataInputStream in)
    {
        // The first short must be the id of a type; the id of a field name makes fieldsOf throw
        // ProtocolFault.
        return readFields(in, nameOf(in.readUnsignedShort()));
    }

    public BaseProtocol decode(byte[] bytes)
    {
        return decode(new ProtocolDataInputStream(bytes, 0));
    }

    public BaseProtocol decode(String text, int offset)
    {
        return decode(new ProtocolDataInputStream(text, offset));
    }

    private BaseProtocol readFields(ProtocolDataInputStream in, String type)
    {
        // Nested messages are built through newProtocol too, so they share this instance's
        // definition tables.
        BaseProtocol message = newProtocol(type);
        String[][] fields = fieldsOf(type);

        // Fields are accepted in any order. An id that is not a field of this type throws
        // ProtocolFault through kindOf, and a field sent twice keeps its last value.
        for (int id = in.readUnsignedShort(); id != END; id = in.readUnsignedShort())
        {
            String name = nameOf(id);
            String kind = kindOf(fields, name);

            if (kind.endsWith("[]"))
            {
                kind = kind.substring(0, kind.length() - 2);
                Vector<Object> array = new Vector<Object>();
                // A count of zero still stores an empty Vector, which getArray tells apart from an
                // absent field only by contains.
                for (int n = in.readUnsignedShort(); n > 0; n--)
                {
                    array.addElement(readValue(in, kind));
                }
                message.values.put(name, array);
            }
            else
            {
                message.values.put(name, readValue(in, kind));
            }
        }
        return message;
    }

    private Object readValue(ProtocolDataInputStream in, String kind)
    {
        switch (kind)
        {
            case "string":
                return in.readUTF();
            case "boolean":
                return Boolean.valueOf(in.readBoolean());
            case "byte":
                return Byte.valueOf(in.readByte());
            case "short":
                return Short.valueOf(in.readShort());
            case "int":
                return Integer.valueOf(in.readInt());
            case "long":
                return Long.valueOf(in.readLong());
            case "float":
                return Float.valueOf(in.readFloat());
            default:
                if (enums.containsKey(kind))
                {
                    Vector<String> constantNames = enums.get(kind);
                    // The ordinal is read unsigned and must index a constant: for three constants,
                    // byte 3 throws ProtocolFault.
                    int ordinal = in.readUnsignedByte();
                    if (ordinal < 0 || ordinal >= constantNames.size())
                    {
                        throw new ProtocolFault();
                    }
                    return constantNames.elementAt(ordinal);
                }
                // Any other kind is a nested type, read up to its own END.
                return readFields(in, kind);
        }
    }

    private String[][] fieldsOf(String type)
    {
        // A null type, as on an instance from the no-argument constructor, is refused like an
        // unknown one.
        String[][] fields = (type == null) ? null : types.get(type);
        if (fields == null)
        {
            throw new ProtocolFault();
        }
        return fields;
    }

    /**
     * Linear search over the type's field pairs; an unknown name throws ProtocolFault instead of
     * returning null.
     */
    private static String kindOf(String[][] fields, String name)
    {
        for (String[] field : fields)
        {
            if (field[0].equals(name))
            {
                return field[1];
            }
        }
        throw new ProtocolFault();
    }

    private int idOf(String name)
    {
        Object id = (name == null) ? null : constants.get(name);
        if (id == null)
        {
            throw new ProtocolFault();
        }
        return ((Integer) id).intValue();
    }

    /**
     * An id past the last numbered name throws ProtocolFault.
     */
    private String nameOf(int id)
    {
        if (id >= names.size())
        {
            throw new ProtocolFault();
        }
        return names.elementAt(id);
    }

    public String getTypeName()
    {
        return typeName;
    }

    public boolean isType(String type)
    {
        // A null argument throws NullPointerException, while a null typeName simply gives false.
        return type.equals(typeName);
    }

    public Hashtable getValues()
    {
        return values;
    }

    public boolean contains(String name)
    {
        return values.containsKey(name);
    }

    public Object get(Object name)
    {
        return values.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseProtocol> T get_2(String name)
    {
        return (T) values.get(name);
    }

    public Object getRaw(String name)
    {
        return values.get(name);
    }

    /**
     * Null when absent. The getters of numbers and booleans throw when the value is absent.
     */
    public String getString(String name)
    {
        return (String) values.get(name);
    }

    /**
     * Any stored Number is accepted and narrowed, so an int 300 read by getByte gives 44; an
     * absent value throws NullPointerException.
     */
    public byte getByte(String name)
    {
        return ((Number) values.get(name)).byteValue();
    }

    public short getShort(String name)
    {
        return ((Number) values.get(name)).shortValue();
    }

    public int getInt(String name)
    {
        return ((Number) values.get(name)).intValue();
    }

    public long getLong(String name)
    {
        return ((Number) values.get(name)).longValue();
    }

    public float getFloat(String name)
    {
        return ((Number) values.get(name)).floatValue();
    }

    public boolean getBoolean(String name)
    {
        return ((Boolean) values.get(name)).booleanValue();
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        Object value = values.get(name);
        return (value == null) ? defaultValue : ((Boolean) value).booleanValue();
    }

    /**
     * An empty Vector when absent.
     */
    public Vector getArray(String name)
    {
        Object array = values.get(name);
        // The empty Vector returned for an absent field is not stored, so adding to it leaves the
        // message unchanged; addToArray stores its Vector.
        return (array == null) ? new Vector() : (Vector) array;
    }

    /**
     * The ordinal of the enum value in the field, by the field's kind in this message's type.
     */
    public byte getConstAsOrdinal(String name)
    {
        // Finds the field's kind in this message's type, drops an array suffix and maps the stored
        // constant name to its index. An absent value, or a kind that is no enum, throws
        // ProtocolFault.
        String kind = kindOf(fieldsOf(typeName), name);
        Byte ordinal = getConstOrdinal(kind.endsWith("[]") ? kind.substring(0, kind.length() - 2) : kind, getString(name));
        if (ordinal == null)
        {
            throw new ProtocolFault();
        }
        return ordinal.byteValue();
    }

    /**
     * Null when the definition has no such enum or constant.
     */
    public Byte getConstOrdinal(String enumName, String constantName)
    {
        Vector<String> constantNames = enums.get(enumName);
        int ordinal = (constantNames == null) ? -1 : constantNames.indexOf(constantName);
        // Narrowed to a byte like the wire value, so index 200 becomes -56.
        return (ordinal < 0) ? null : Byte.valueOf((byte) ordinal);
    }

    public boolean isConstValue(String name, String constantName)
    {
        // constantName is the receiver, so an absent field gives false and a null constantName
        // throws.
        return constantName.equals(values.get(name));
    }

    public <E extends Enum<E>> E getConstAsEnum(String name, Class<E> type)
    {
        String constantName = getString(name);
        // The Java enum constant must have exactly the definition's constant name; a name with no
        // match makes Enum.valueOf throw IllegalArgumentException.
        return (constantName == null) ? null : Enum.valueOf(type, constantName);
    }

    public <E extends Enum<E>> EnumSet<E> getArrayConstantsAsEnumSet(String name, Class<E> type)
    {
        EnumSet<E> set = EnumSet.noneOf(type);
        for (Object constantName : getArray(name))
        {
            set.add(Enum.valueOf(type, (String) constantName));
        }
        return set;
    }

    /**
     * A null value removes the field.
     */
    public BaseProtocol set(String name, Object value)
    {
        // A null value is never stored: Hashtable refuses null, and writeFields treats a missing
        // key as an absent field.
        if (value == null)
        {
            values.remove(name);
        }
        else
        {
            values.put(name, value);
        }
        return this;
    }

    public BaseProtocol setString(String name, String value)
    {
        return set(name, value);
    }

    public BaseProtocol setConst(String name, String constantName)
    {
        return set(name, constantName);
    }

    public BaseProtocol setShort(String name, short value)
    {
        return set(name, Short.valueOf(value));
    }

    public BaseProtocol setInt(String name, int value)
    {
        return set(name, Integer.valueOf(value));
    }

    public BaseProtocol setLong(String name, long value)
    {
        return set(name, Long.valueOf(value));
    }

    public BaseProtocol setFloat(String name, float value)
    {
        return set(name, Float.valueOf(value));
    }

    public BaseProtocol setBoolean(String name, boolean value)
    {
        return set(name, Boolean.valueOf(value));
    }

    public void addToArray(String name, Object element)
    {
        // The Vector is created on first use and stored, so later calls and getArray see the same
        // list.
        Vector<Object> array = (Vector<Object>) values.get(name);
        if (array == null)
        {
            array = new Vector<Object>();
            values.put(name, array);
        }
        array.addElement(element);
    }
}
