/*
 * Callback that registerWebView calls after storing each new webview.
 */
package base.webview;

public abstract interface WebviewManagerObserver
{
    public abstract void onWebviewAdded(String channelName, String appId, Webview webview);
}
