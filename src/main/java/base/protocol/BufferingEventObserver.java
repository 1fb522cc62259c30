/*
 * Holds event tokens in a blocking queue while no consumer is set and passes them on once one is.
 * When a consumer exists, treat first flushes the backlog to it and then hands it the new token,
 * so buffered tokens arrive before later ones. setConsumer flushes at once, and setting null
 * switches back to buffering. The consumer field is volatile so a consumer set on one thread is
 * seen by treat on another.
 */
package base.protocol;

import base.GroupChat;
import base.event.IEventObserver;
import base.event.IEventToken;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferingEventObserver implements IEventObserver
{
 private final BlockingQueue<IEventToken> queue;
 /**
  * Value treat returns for every token it buffers, including tokens dropped because the queue was
  * full.
  */
 private final boolean acceptWhenUnconsumed;
 private volatile IEventObserver consumer;
 
 public BufferingEventObserver()
 {
  // With the default capacity, the 201st token arriving before a consumer is set fails the offer
  // and is dropped.
  this(200); // default to 200
 }
 
 public BufferingEventObserver(int maxQueueSize)
 {
  this(new LinkedBlockingQueue<IEventToken>(maxQueueSize));
 }

 public BufferingEventObserver(BlockingQueue<IEventToken> queue)
 {
  this(queue, true);
 }

 public BufferingEventObserver(BlockingQueue<IEventToken> queue, boolean acceptWhenUnconsumed)
 {
  this.queue = queue;
  this.acceptWhenUnconsumed = acceptWhenUnconsumed;
 }

 @Override
 public boolean treat(IEventToken token)
 {
  try {
	  IEventObserver consumer = this.consumer; // read the volatile field once, so a concurrent change to null cannot cause a NullPointerException
	  if(consumer != null)
	  {
	   flushTo(consumer);
	   
	   // Only this token's result is returned; results for flushed backlog tokens are ignored.
	   return consumer.treat(token);
	  }
	  else
	  {
	   // offer does not block and returns false when the queue is at capacity.
	   if (!queue.offer(token))
	   {
	    GroupChat.out(String.format("Dropping buffered token %s because buffering queue is out of capacity", token.getToken()));
	   }
	   
	   return acceptWhenUnconsumed;
	  }
  	}
  	catch (BufferingEventObserverException e){}
  	return false;
 }
 
 public void setConsumer(IEventObserver consumer)
 {
  this.consumer = consumer;
  if(consumer != null)
  {
   flushTo(consumer);
  }
 }

 private final void flushTo(IEventObserver observer)
 {
  try {
	  IEventToken token;
	  while((token = queue.poll()) != null)
	  {
	   observer.treat(token);
	  }
  	}
	catch (BufferingEventObserverException e){}
 }
}
