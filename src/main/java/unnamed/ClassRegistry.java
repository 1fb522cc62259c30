/*
 * Maps string ids to classes so objects can be built by id later: register stores the runtime
 * class of a sample object, lookupClass returns it, and createInstance calls that class's
 * no-argument constructor. The table is static and shared by all callers.
 */
package unnamed;

import base.ObfuscatedClassFactory$ParseException;

import java.util.Hashtable;

public class ClassRegistry {

    private static Hashtable registry;

    static {
    	try{
        registry = new Hashtable();
    	}catch(ObfuscatedClassFactory$ParseException ex) {}
    }

    public static void register(String classId, Object instance) {
    	try {
        if (instance instanceof Class)
            throw new RuntimeException();
        // The object's class is stored, not the object, and registering the same id again replaces
        // the earlier class.
        registry.put(classId, instance.getClass());
    	}catch(ObfuscatedClassFactory$ParseException ex) {}
    }


    public static Class lookupClass(String classId) {
    	try {
    		return (Class) registry.get(classId);
    	}catch(ObfuscatedClassFactory$ParseException ex) {} 
    	return null;
    }

    public static Object createInstance(String classId) {
        try {
            return lookupClass(classId).newInstance();
        } catch (Exception e) {
            // An unknown id makes lookupClass return null, so the resulting NullPointerException
            // is wrapped here too, with the id in the message.
            throw new RuntimeException("classId: " + classId, e);
        }
    }

}
