/*
 * Keeps a set of LogListeners and delivers each broadcast LogEvent to all of them. Add and remove
 * calls lock the set and then tell the listener through addedTo or removedFrom. broadcast copies
 * the current listeners while holding the lock and calls them after releasing it, so listeners run
 * on the calling thread and outside the lock.
 */
package de.lanrovia.util.log;

import de.lanrovia.util.WeakSet;

import java.util.ArrayList;
import java.util.Iterator;

/** Entities using this class may publish information to registered LogListeners by
    broadcasting LogEvents to them.
    Suitable for synchronous use only!
**/
public class LogBroadcasterImpl
    implements LogBroadcaster
    {
      /**
       * Every access below locks on this object, which is why it is never reassigned after
       * construction.
       */
      protected WeakSet subscribers=null;
      protected String name="(n/a)";

      public LogBroadcasterImpl()
        {
          this.subscribers=new WeakSet(1);
        }

      public void addLogListener (LogListener l)
        {
          // A null listener is ignored; a listener that is already in the set is not added again,
          // but addedTo is still called on it.
          if (l!=null)
            {
              synchronized (this.subscribers)
                {
                  if (!this.subscribers.containsItem(l))
                    {
                      this.subscribers.addItem(l);
                    }
                }
              l.addedTo(this);
            }
        }

/** removes the argument, if registered (otherwise nothing happens) **/
      public void removeLogListener (LogListener l)
        {
          if (l!=null)
            {
              synchronized (this.subscribers)
                {
                  this.subscribers.remove(l);
                }
              // removedFrom is called even if the listener was not in the set.
              l.removedFrom(this);
            }
        }

/** returns the argument after event processing **/
      public LogEvent broadcast (LogEvent logEvent)
        {
          // The snapshot lets listeners add or remove listeners while an event is being delivered,
          // and frees the lock before any listener code runs.
          ArrayList list=new ArrayList();
          LogListener currentListener=null;
          synchronized (this.subscribers)
            {
              Iterator iterator=this.subscribers.itemIterator();
              while (iterator.hasNext())
                {
                  list.add(iterator.next());
                }
            }
          for (Iterator i=list.iterator(); i.hasNext(); )
            {
               currentListener=(LogListener)(i.next());
               // The listener's return value is ignored; every listener in the snapshot gets the
               // same event object.
               currentListener.receiveLogEvent(logEvent);
            }
          currentListener=null;
          return logEvent;
        }

/** removes all subscribers **/
      public void removeAllSubscribers()
        {
          LogListener currentListener=null;
          synchronized (this.subscribers)
            {
              // Here, unlike broadcast, removedFrom is called while the lock is held; the set is
              // emptied only after every listener has been notified.
              Iterator iterator=this.subscribers.itemIterator();
              while (iterator.hasNext())
                {
                   (currentListener=(LogListener)(iterator.next())).removedFrom(this);
                }
             currentListener=null;
             this.subscribers.removeAllItems();
           }          
        }

/**
@return the name, the hash code and the registered listeners of this broadcaster
 **/
    public String toString()
      {
	// Shows the name, which is "(n/a)" until setName is called.
	return "\""+this.name+"\" (hashcode="+this.hashCode()+") with Listeners "+this.subscribers.toString();
      }

    public final void setName (String name)
      {
        this.name=name;
      }

    public final String getName()
      {
	return this.name;
      }
    }
