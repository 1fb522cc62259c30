/*
 * Declares the host services that a Module receives in init: resources such as images, sounds and
 * fonts, a name-keyed property store, timeouts, applet-command and message observers, channel and
 * group-frame lookup, sending, and connection status. It extends ImageProvider, so an implementer
 * must also supply that type's methods. The interface imposes no call order of its own.
 */
package base.module;

import base.AppletCommandObserver;
import base.CommonTextField;
import base.FontLoadObserver;
import base.GroupFrame;
import base.IResourceProvider;
import base.KImage;
import base.MessageInterceptor;
import base.ModuleListener;
import base.ServerSetting;
import base.TextPanel;
import base.Timeoutable;
import base.channelButtons.ChannelButtonManager;
import base.event.EventObservers;
import base.extension.ClientConfiguration;
import base.whois2.Whois2Edit;
import base.whois2.Whois2Manager;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import unnamed.ImageProvider;

public abstract interface Server
        extends ImageProvider
{
    /**
     * Takes a Class object, not an instance.
     */
    public abstract void loadResources(Class _resources);

    public abstract KImage getImageFromCacheOrInitAsyncLoading(String url, Component parent);

    public abstract void registerForRepaint(Component component, float rate);

    public abstract String getHost();

    public abstract String getNick();

    public abstract AudioClip getSound(String name);

    public abstract AudioClip getDiscreteSound(String name);

    public abstract Object getProperty(String name);

    public abstract boolean setProperty(String name, Object value);

    public abstract Object removeProperty(String name);

    public abstract void log(String category, Throwable throwable, String message);

    /**
     * Adding takes the Timeoutable itself, while cancelling takes a String id.
     */
    public abstract void addTimeoutable(Timeoutable timeoutable);

    public abstract void addAppletCommandObserver(String command, AppletCommandObserver observer);

    public abstract void removeAppletCommandObserver(String command, AppletCommandObserver observer);

    public abstract void cancelTimeoutable(String id);

    public abstract Enumeration<? extends Channel> getAllChannels();

    /**
     * Returns the same Protocol type whose static getTranscoder builds a transcoder from a
     * definition string.
     */
    public abstract Protocol getProtocolTranscoder();

    /**
     * put takes a decoded Protocol and reports a boolean, while send takes a type and data as two
     * Strings.
     */
    public abstract boolean put(Protocol protocol);

    public abstract EventObservers getEventObservers();

    public abstract GroupFrame getActiveGroupFrame();

    public abstract void insertWordInActiveChannel(String name);

    public abstract void insertWordInActiveTextField(String name, boolean b1, boolean  b2, boolean  b3);

    public abstract CommonTextField getLastFocusedTextField();

    /**
     * The listener set is returned whole, but it is added to and removed from one listener at a
     * time.
     */
    public abstract Set<ModuleListener> getModuleListeners();

    public abstract void addModuleListeners(ModuleListener listener);

    public abstract void removeModuleListeners(ModuleListener listener);

    public abstract boolean isGlobalModuleLoaded(String id);

    public abstract boolean isConnected();

    public abstract boolean isConnectedAndConfirmed();

    public abstract boolean isStandAloneSBox();

    public abstract void addMessageInterceptor(MessageInterceptor interceptor);

    public abstract void removeMessageInterceptor(MessageInterceptor interceptor);

    public abstract void play(String sound);

    public abstract boolean isButler(String nick);

    public abstract void addToNickHistory(GroupFrame group, String nick, String type);

    public abstract GroupFrame getGroupFrame(String name);

    public abstract void sendSetting(String name, String groupName);

    public abstract int getConfirmedCount();

    public abstract boolean isAuctionEnabled();

    public abstract void setAuctionEnabled(boolean enabled);

    public abstract void send(String type, String data);

    public abstract void sendWithAppletCommands(String type, Container container);

    public abstract boolean executeChatFunction(String name, TextPanel textPanel, Frame frame, boolean b1, boolean b2, boolean b3);

    public abstract void reconnect(String message);

    public abstract void stopSound(String name);

    /**
     * Both overloads take an int size, whereas FontCache.getFont takes a float. The longer form
     * also accepts a FontLoadObserver, the type that FontCache keeps in its observer set.
     */
    public abstract Font getFont(String name, boolean bold, boolean italic, int size);

    public abstract Font getFont(String name, boolean bold, boolean italic, int size, FontLoadObserver observer);

    public abstract Whois2Manager getW2Manager();

    public abstract Vector<String> getCategories();

    public abstract Map<Object, Object> getCategoryLookUp();

    public abstract boolean isConnectedInChannel();

    public abstract ClientConfiguration getClientConfig();

    public abstract void updateLastFocusedTextField(Object textField);

    public abstract IResourceProvider resources();

    public abstract ChannelButtonManager getChannelButtonManager();

    public abstract Module getGlobalModule(String global);

    public abstract Whois2Edit getWhois2Edit();

    public abstract ServerSetting getServerSetting();
}
