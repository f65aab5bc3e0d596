/*
 * Hands out SubstituteLogger instances cached by name, all writing to one shared event queue. The
 * started flag is read when a logger is first created, and reset empties both the cache and the
 * queue.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.SubstituteLogger;

public class QueueingLoggerFactory
  implements ILoggerFactory
{
  public boolean started = false;
  public final Map loggers = new HashMap();
  public final LinkedBlockingQueue eventQueue = new LinkedBlockingQueue();
  
  @Override
  public synchronized Logger getLogger(String name) {
    SubstituteLogger logger = (SubstituteLogger)loggers.get(name);
    if (logger == null) {
      // Loggers created before start() keep the false flag they were built with; start() affects
      // only loggers created afterwards.
      logger = new SubstituteLogger(name, eventQueue, started);
      loggers.put(name, logger);
    }
    return logger;
  }
  
  public void reset() {
    loggers.clear();
    eventQueue.clear();
  }
  
  public LinkedBlockingQueue getEventQueue() {
    return eventQueue;
  }
  
  /**
   * Returns a snapshot copy, so later getLogger calls do not change the list the caller holds.
   */
  public List getLoggerList() {
    return new ArrayList(loggers.values());
  }
  
  public void start() {
    started = true;
  }
}
