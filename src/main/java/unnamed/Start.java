/*
 * Applet entry class for the chat, extending GroupChat. Lifecycle callbacks and most methods
 * exposed to page scripts delegate to an internal method or to jsProxy, and log any Throwable
 * under a short tag instead of letting it escape. It reaches the page's JavaScript window through
 * reflection, and uses that window for the document location and for touching URLs via a hidden
 * image. getJSSupport creates the JsCallBridge stored in jsSupport, which initIntern and
 * initJsWindow then use, so it has to have been called before initIntern.
 */
package unnamed;

import base.GroupChat;
import base.GroupChatStandalone;
import base.JSCallSupport;

import java.net.URL;

import netscape.javascript.JSObject;

public class Start extends GroupChat
{
	private static final long serialVersionUID = 4186931503066532925L;
	/**
	 * Stays null when initJsWindow skips or fails; getDocumentBase then falls back to the
	 * superclass, and touchURL's eval throws into its catch.
	 */
	private JSObject window = null;
	/**
	 * Replaced on every getJSSupport call; initIntern and initJsWindow use the latest instance.
	 */
	private JsCallBridge jsSupport;
	
	public Start()
	{
		super(null, 0);
	}
	
	@Override
    public void initIntern()
	{try{
        // The window is attached to the bridge before the JS-available code runs and before
        // superclass initialization.
        initJsWindow();
        jsSupport.executeJS(GroupChat.JSCODE_AVAILABLE);
        super.initIntern();
	}catch(StartException s)
	{
		return;
	}
    }
	
	@Override
	public JSCallSupport getJSSupport()
	{
		try{
		return (jsSupport = new JsCallBridge());
		}catch(StartException s)
		{
			return null;
		}
	}
	
	private final void initJsWindow()
	{
	    // No window lookup happens on OpenJDK runtimes, which leaves window null.
	    if (AppletUtils.vmName.contains("OpenJDK"))
	    	return;
	    try
	    {
	    	// JSObject.getWindow is looked up reflectively, and any failure, including a missing
	    	// method, is swallowed.
	    	window = (JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, this);
	    	jsSupport.setJsObject(window);
	    }
	    catch (Throwable t)
	    {
	    }
	}
	
	@Override
	public URL getDocumentBase()
	{
		try
		{
			// Asks the page for its current href and falls back to the superclass value on any
			// exception, including a null window.
			return new URL(window.eval("document.location.href;").toString());
		}
		catch (Exception e)
		{
			return super.getDocumentBase();
		}
	}
	
	public boolean hasActiveGroups()
	{
		return super.hasActiveGroupsIntern();
	}
	
	public void tryAutoLogin(String name, String pass)
	{
		try
	    {
	      // Errors are logged with a short tag rather than passed back to the calling page script.
	      super.jsProxy.tryAutoLoginAsyncIntern(name, pass);
	    }
	    catch (Throwable t)
	    {
	      log("autoLogin", t, null);
	    }
	}
	
	public void tryAutoLoginWithoutJoin(String name, String pass)
	{
		try
	    {
	      super.jsProxy.tryAutoLoginWithoutJoinIntern(name, pass);
	    }
	    catch (Throwable t)
	    {
	      log("autoLoginwithoutjoin", t, null);
	    }
	}
	
	public void setChannelListHoverColor(final String color)
	{
		 try{
		      super.jsProxy.setChannelListHoverColorIntern(color);
		    }catch(Throwable t){
		      log("setCLHC",t,null);
		    }
	}
	
	@Override
	  public void init()
	  {
	    try{
	      initIntern();
	    }catch(Throwable t){
	      log("init",t,null);
	    }
	  }
	  @Override
	  public void start()
	  {
	    try{
	      startIntern();
	    }catch(Throwable t){
	      log("start",t,null);
	    }
	  }
	  @Override
	  public void stop()
	  {
	    try{
	      stopIntern();
	    }catch(Throwable t){
	      log("stop",t,null);
	    }
	  }
	  @Override
	  public void destroy()
	  {
	    try{
	      destroyIntern();
	      // Listeners are deregistered only if destroyIntern returns normally; a throw skips this
	      // step.
	      deregisterListener();
	    }catch(Throwable t){
	      log("destroy",t,null);
	    }
	  }
	  
	  public void changeCategory(final Integer cat)
	  {
	    try{
	      super.jsProxy.changeCategoryIntern(cat);
	    }catch(Throwable t){
	      log("chaCat",t,null);
	    }
	  }
	  
	  public void setSuggestedChannel(final String channel)
	  {
	    try{
	      super.jsProxy.setSuggestedChannelIntern(channel);
	    }catch(Throwable t){
	      log("sugCh",t,null);
	    }
	  }
	  
	  public void returnFocus()
	  {
	    try{
	      super.jsProxy.returnFocusIntern();
	    }catch(Throwable t){
	      log("reFo",t,null);
	    }
	  }
	  
	  public void handleJsEvent(String event, String jsonparam)
	  {
	    try{
	      super.jsProxy.handleEventFromJS(event, jsonparam);
	    }catch(Throwable t){
	      log("jsEvt",t,null);
	    }
	  }
	  
	  public void logout(){
	    try{
	      super.jsProxy.logoutIntern();
	    }catch(Throwable t){
	      log("logout",t,null);
	    }
	  }
	
	public static void main(String[] args) throws Exception
	{
		// When run as an application, control passes to the standalone launcher.
		GroupChatStandalone.main(args);
	}
	
	public boolean isReady()
	{
		return super.isReadyIntern();
	}
	
	@Override
	public String getWebStatUrl(String service, int id)
	{
		try{
			String url = super.getWebStatUrl(service, id);
		    // A random ci parameter is appended so that each URL differs, for example ending in
		    // &ci=0.42; a null URL passes through as null.
		    return (url==null)?null:(url+"&ci="+Math.random());
		}catch(StartException r)
		{
			return null;
		}
	}
	
	@Override
	public void touchURL(String link, String check)
	{
		try
	    {
	      // Newlines, single quotes and NUL chars become underscores because these values are
	      // placed inside single-quoted JavaScript strings.
	      String safeLink = sanitizeUrl(link);
	      // When check is given, the onload handler also shows it in an alert.
	      String incl = check != null ? "alert('" + sanitizeUrl(check) + "');" : "";

	      // loads the url through a 1x1 image that removes itself once loaded
	      window
	    		  .eval( "var node = document.createElement('IMG');" + 
	                   			 "node.src = '" + safeLink + "';" + 
	                   			 "node.width = 1;" + 
	                   			 "node.height = 1;" + 
	                   			 "node.classList.add('otppxl');" + 
	                   			 "node.onload = function () {document.body.removeChild(this);" + incl + "};" + 
	                   			 "node.onerror = node.onload;" + 
	                   			 "document.body.appendChild(node);");
	    }
	    catch (Exception r)
	    {
	      // Errors are printed only when AppletUtils.stopped is set and are ignored otherwise.
	      if (AppletUtils.stopped)
	      {
	        System.err.println("Error url: " + link);
	        r.printStackTrace();
	      } 
	    }
	}
	  
	 private final String sanitizeUrl(String url)
	 {
		 try{
			 return url.replace('\n', '_').replace('\'', '_').replace('\000', '_');
		 }catch(StartException s)
		 {
			 return null;
		 }
	 }
	 
	 // XORs each char with a running key, masked to its low bits
	 public static String getChars(String s, int k)
	 {try{
		  // toCharArray yields a new array, so XORing in place leaves s itself unchanged.
		  final char[] array = s.toCharArray();
		    final int length = array.length;
		    final char[] array2 = array;
		    int n = 0;
		    // Shift binds looser than addition, so this is (4 << 5) - 1 = 127, and XOR 0x20 then
		    // gives 0x5F.
		    final int n2 = (4 << 4 + 1) - 1 ^ 0x20;
		    while (n != length) {
		      // Only bits within mask 0x5F of the key flip each char, and the key rises by one per
		      // char; for example, k = 1 flips bit 0 of the first char and bit 1 of the second,
		      // and applying the call twice with the same k restores the input.
		      array2[n] = (char)(array2[n] ^ (k & n2));
		      ++k;
		      ++n;
		    }
		    // The result is interned, so equal outputs share one String instance.
		    return String.valueOf(array2, 0, length).intern();
	 }catch(StartException e)
	 {
		 return null;
	 }
}
}
