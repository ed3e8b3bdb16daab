/*
 * Base for components linked in a chain, each holding an optional successor. propagateSetup walks
 * the chain from this handler on, starting each logger and calling setup in order, and
 * propagateProcess hands a request to the next handler. A handler also reads string parameters
 * from a map set on it.
 */
package com.taltavia.base;

import com.taltavia.base.exceptions.ComponentConfigurationException;
import com.taltavia.base.exceptions.ComponentProcessException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Handler implements Component {

  private Handler successor;
  protected transient Logger syslog;
  /**
   * The logger is created once, on the first propagateSetup, so syslog stays null until then.
   */
  private boolean loggerInited = false;

  private Map parameters;

  public final Component getSuccessor() {
    return successor;
  }

  public final void setParameters(Map parameters) {
    this.parameters = parameters;
  }

  public final String getParam(String paramName) {
    // Returns null when no map is set or the key is absent; a non-String value fails the cast.
    return (parameters != null && parameters.containsKey(paramName)) ? (String) parameters.get(paramName) : null;
  }

  private final void initLogger() {
    if (!loggerInited) {
      syslog = LoggerFactory.getLogger(getClass());
      loggerInited = true;
    }
  }

  protected final void setSuccessor(Handler handler) {
    successor = handler;
  }

  /**
   * Runs this handler's setup before its successor's, and the first exception stops the walk.
   */
  protected final void propagateSetup() throws ComponentConfigurationException {
    initLogger();
    setup();
    if (successor != null) {
      successor.propagateSetup();
    }
  }

  public final OutEvent propagateProcess(InEvent request) throws ComponentProcessException {
    // Returns null at the end of the chain, where there is no successor.
    return (successor != null) ? successor.processEvent(request) : null;
  }
}
