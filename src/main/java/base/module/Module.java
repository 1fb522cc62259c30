/*
 * Contract for a pluggable module: init receives an id, Server, Channel, Protocol and a raw
 * parameter Hashtable, and returns a success flag.
 */
package base.module;

import java.util.Hashtable;

public interface Module
{
    boolean init(String moduleId, Server server, Channel channel, Protocol protocol, Hashtable parameters);

    void treat(Protocol protocol);

    void kill();

    String getModuleID();

    boolean ignoreForReuseWindowCount();

    boolean makesLayoutChanges();

    void setConnected(boolean connected);
}
