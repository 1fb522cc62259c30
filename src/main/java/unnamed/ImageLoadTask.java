/*
 * Image loader that removes duplicate requests and spaces out loads over time. loadImage keeps one
 * pending task per URL in pendingLoads, and later requests for that URL only add their components
 * to it. Each new task gets a due time spaced after the previous one and goes onto a shared
 * TimeoutQueue, wrapped for the image-load executor. When the task is due, timeIsUpImpl calls
 * chat.getImage with all gathered components and removes the URL in a finally block, so a later
 * call can start a fresh load.
 */
package unnamed;

import base.AsyncImageLoaderException;
import base.GroupChat;
import base.KImage;
import base.TimeoutQueue;
import base.Timeoutable;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ImageLoadTask extends Timeoutable
{
	private static TimeoutQueue queue;
	private static Hashtable<String, ImageLoadTask> pendingLoads;
	/**
	 * Wall-clock millisecond time reserved for the most recently scheduled load, changed only
	 * while holding the pendingLoads lock.
	 */
	private static long nextLoadTime;

	static
	{try{
		queue = new TimeoutQueue();
		pendingLoads = new Hashtable<>();
		nextLoadTime = 0;
	}catch(AsyncImageLoaderException a)
	{}
	}

	public static void enqueue(Timeoutable t)
	{
		try{
		queue.add(new ExecutorTimeoutable(t, AppletUtils.imageLoadExecutor));
		}catch(AsyncImageLoaderException a)
		{}
	}

	private final String url;
	/**
	 * Copy-on-write, so addComponents and the array snapshot in timeIsUpImpl can run concurrently
	 * without locking.
	 */
	private final Set<Component> components = new CopyOnWriteArraySet<Component>();
	private final GroupChat chat;

	public ImageLoadTask(GroupChat chat, String url, long sleepMillis,
			Component... components)
	{
		// The due time is in nanoseconds: sleepMillis times 1,000,000 is added to the current nano
		// time, so 30 ms adds 30,000,000.
		super(AppletUtils.currentTimeNanos() + sleepMillis * 1000000, null);
		this.chat = chat;
		this.url = url;
		addComponents(components);
	}

	public void addComponents(Component... components)
	{
		if (components == null)
			return;
		for (Component c : components)
		{
			if (c != null)
				this.components.add(c);
		}
	}

	private final void enqueueSelf()
	{
		enqueue(this);
	}

	@Override
	public void timeIsUpImpl()
	{
		try
		{
			chat.getImage(url, false,
					components.toArray(new Component[components.size()]));
		}
		finally
		{
			synchronized (pendingLoads)
			{
				pendingLoads.remove(url);
			}
		}
	}

	public static void loadImage(GroupChat chat, String url,
			Component... components)
	{
		if (url == null)
		{
			GroupChat.debug(new NullPointerException("url is null"));
			return;
		}
		ImageLoadTask imageLoadTask = null;
		boolean needsInit = false;
		synchronized (pendingLoads)
		{
			imageLoadTask = pendingLoads.get(url);
			if (imageLoadTask != null)
			{
				imageLoadTask.addComponents(components);
			}
			else
			{
				// spaces out the loads, with a longer gap once many are pending
				int loadDelay = pendingLoads.size() < 15 ? 15 : 50;
				long currentTimeMillis = System.currentTimeMillis();
				// Each new load is scheduled at least loadDelay after the previous one but never
				// before now; for example, previous 1000, delay 15 and now 1005 give 1015, a 10 ms
				// sleep.
				nextLoadTime = Math
						.max(nextLoadTime + loadDelay, currentTimeMillis);
				// Only URLs under pics/ are delayed, and none are while AppletUtils.stopped is
				// set.
				long sleepTime = url.startsWith("pics/") && !AppletUtils.stopped
						? nextLoadTime - currentTimeMillis
						: 0L;
				if (KImage.debug)
					System.out.println(
							"AsyncImageLoader sleepTime: " + sleepTime
									+ " - sleepTime next: "
									+ (nextLoadTime - currentTimeMillis)
									+ " inLoading: " + pendingLoads.size()
									+ " -> " + url);
				imageLoadTask = new ImageLoadTask(chat, url, sleepTime,
						components);
				needsInit = true;
				pendingLoads.put(url, imageLoadTask);
			}
		}
		// Enqueued outside the lock, so queue work does not hold up other loadImage callers.
		if (imageLoadTask != null && needsInit)
		{
			imageLoadTask.enqueueSelf();
		}
	}

	public static int getPendingCount()
	{try{
		return pendingLoads.size();
	}catch(AsyncImageLoaderException a)
	{
		return 0;
	}
	}
}
