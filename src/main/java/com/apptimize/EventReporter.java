/*
 * Reports app events to a server over an EventTransport and dispatches the JSON commands the
 * server sends back. Every connection attempt passes one gate: the reporter must not be stopped,
 * opted out or paused. It starts paused, so nothing connects until setPaused(false). Most send
 * methods hand messages straight to the transport; identity and heartbeat messages instead wait in
 * pendingEvents until a ready command marks the server ready and drains them. Listener objects
 * built in the constructor and bindSource receive this reporter, and the synchronized methods
 * share its state flags.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter
{
  final EventTransport transport;
  private final SyncScheduler syncScheduler;
  final String appKey;
  final String userId;
  final String environment;
  /**
   * Set from initialSettings; the transport receives the same reference at construction.
   */
  Environment settings;
  private final PendingQueue<JSONObject> pendingEvents;
  /**
   * Only the ready command sets this, and nothing shown clears it. sendOrQueue reads it to choose
   * between sending now and queuing.
   */
  private boolean serverReady;
  private boolean paused;
  private boolean offline;
  private boolean stopped;
  /**
   * May be null. handleCommand checks it before each handler-bound command and logs a warning
   * instead of failing when it is absent.
   */
  JsonEventListener commandHandler;
  private final ExperimentManager experiments;
  static final String logTag;

  public EventReporter(String appKey,
                       String userId,
                       String environment,
                       String endpoint,
                       ConnectionInfo connectionInfo,
                       ExperimentManager experiments,
                       SyncScheduler syncScheduler,
                       Environment initialSettings,
                       boolean optedOut)
  {
    // The queue is built with 10. paused starts true, so the reporter stays disconnected until it
    // is explicitly unpaused.
    pendingEvents = new PendingQueue<JSONObject>(10);
    serverReady = false;
    paused = true;
    stopped = false;
    this.appKey = appKey;
    this.userId = userId;
    this.environment = environment;
    transport = new EventTransport(endpoint, connectionInfo, new TransportListener(this, null), initialSettings);
    this.experiments = experiments;
    this.syncScheduler = syncScheduler;
    settings = initialSettings;
    // offline holds the opt-out flag, so an opted-out reporter never connects until
    // setOptedOut(false).
    offline = optedOut;

    // Events from the experiment manager reach this reporter through a ForwardingListener that
    // holds it.
    experiments.addEventListener(new ForwardingListener(this, null));
  }

  /**
   * Connects only when all three gates are open. Otherwise it returns silently, so callers cannot
   * tell whether a connection was attempted.
   */
  public synchronized void flush()
  {
    if(stopped)
    {
      return;
    }

    if(offline)
    {
      return;
    }

    if(paused)
    {
      return;
    }

    transport.connect();
  }

  private synchronized void setServerReady(boolean value)
  {
    serverReady = value;
  }

  private synchronized boolean isServerReady()
  {
    return serverReady;
  }

  /**
   * Pausing restarts the transport. Unpausing goes through tryFlush, which still refuses to
   * connect if the reporter is stopped or opted out.
   */
  synchronized void setPaused(boolean paused) {
    this.paused = paused;
    if (paused) {
      disconnectTransport();
    }
    else {
      tryFlush();
    }
  }


  /**
   * Returns early when the value is unchanged, so repeated calls neither restart nor reconnect the
   * transport.
   */
  public synchronized void setOptedOut(boolean optOut)
  {
    if(offline == optOut)
    {
      return;
    }
    offline = optOut;
    if(optOut)
    {
      disconnectTransport();
    }
    else
    {
      tryFlush();
    }
  }

  public void bindSource(LifecycleListenerRegistry source)
  {
    source.addListener(new SourceListener(this, null));
  }

  public void setCommandHandler(JsonEventListener commandHandler)
  {
    this.commandHandler = commandHandler;
  }

  /**
   * No shown code sets stopped back to false, so after this, flush and tryFlush never connect
   * again.
   */
  public synchronized void stop()
  {
    stopped = true;
    disconnectTransport();
  }

  /**
   * The state-driven disconnects use transport.restart(); the protocol errors in handleCommand
   * call transport.disconnect() directly.
   */
  private void disconnectTransport()
  {
    transport.restart();
  }

  /**
   * Applies the same gates as flush. setPaused and setOptedOut call it when a gate opens.
   */
  private synchronized void tryFlush()
  {
    if(stopped)
    {
      return;
    }

    if(offline)
    {
      return;
    }

    if(paused)
    {
      return;
    }

    transport.connect();
  }

  /**
   * Dispatches on a kind string read from the message and compared against entries of the decoded
   * table. Kinds that match no entry are logged, and the connection is dropped.
   */
  public void handleCommand(JSONObject message, Environment commandEnvironment)
  {
    String kind = message.optString(decodedStrings[25]);

    if(kind == null)
    {
      Logger.error(logTag, decodedStrings[27]);
      transport.disconnect();
    }
    else if(kind.equals(decodedStrings[35]))
    {
      experiments.flush();
      if(commandHandler != null)
      {
        commandHandler.onReset();
      }
    }
    else if(kind.equals(decodedStrings[40]))
    {
      logServerMessage(message);
    }
    else if(kind.equals(decodedStrings[23]))
    {
      // rejectCommand always throws, so this kind ends handleCommand with an unchecked exception
      // to its caller.
      rejectCommand(message);
    }
    else if(kind.equals(decodedStrings[20]))
    {
      refreshState();
    }
    else if(kind.equals(decodedStrings[37]))
    {
      // Deliberately ignored
    }
    else if(kind.equals(decodedStrings[13]))
    {
      syncScheduler.runNow();
    }
    else if(kind.equals(decodedStrings[31]))
    {
      if(commandHandler == null)
      {
        Logger.warn(logTag, decodedStrings[30]);
      }
      else
      {
        commandHandler.onConfigLoaded(message);
      }
    }
    else if(kind.equals(decodedStrings[16]))
    {
      if(commandHandler == null)
      {
        Logger.warn(logTag, decodedStrings[43]);
      }
      else
      {
        commandHandler.onSettingsChanged(message);
      }
    }
    else if(kind.equals(decodedStrings[28]))
    {
      if(commandHandler == null)
      {
        Logger.warn(logTag, decodedStrings[24]);
      }
      else
      {
        commandHandler.onEventTracked(message);
      }
    }
    else if(kind.equals(decodedStrings[22]))
    {
      if(commandHandler == null)
      {
        Logger.warn(logTag, decodedStrings[46]);
      }
      else
      {
        commandHandler.onExperimentChanged(message);
      }
    }
    else if(kind.equals(decodedStrings[26]))
    {
      if(commandHandler == null)
      {
        Logger.warn(logTag, decodedStrings[42]);
      }
      else
      {
        commandHandler.onUserUpdated(message);
        // A user update is followed by a reset callback, as with the reset command.
        commandHandler.onReset();
      }
    }
    else if(kind.equals(decodedStrings[18]))
    {
      // The reporter is marked ready before the queue drains, so from then on sendOrQueue sends
      // directly instead of adding to the queue.
      setServerReady(true);
      ChannelReadyRecord.notifyReady();
      flushQueue();
    }
    else if(kind.equals(decodedStrings[36]))
    {
      if(commandHandler == null)
      {
        Logger.warn(logTag, decodedStrings[45]);
      }
      else
      {
        commandHandler.onPageOpened(message);
      }
    }
    else if(kind.equals(decodedStrings[33]))
    {
      try
      {
        Experiment exp = Experiment.fromJson(message.getJSONObject(decodedStrings[41]), commandEnvironment);
        experiments.addExperiment(exp);
        // The evaluation context takes the experiment manager's current attribute, flag and group
        // sets, Defaults.mode and -1.
        EvalContext evalContext = new EvalContext(experiments.getAttributeProvider(), experiments.getAllAttributes(), experiments.getUserAttributes(), experiments.getFeatureFlags(), experiments.getCustomAttributes(), experiments.getGroups(), Defaults.mode, -1);
        // sendBatch drops actions that have no sequence, so only sequenced actions of the new
        // experiment are reported.
        sendBatch(exp.collectActions(), evalContext);
      }
      catch (final ConfigException e) {
        Logger.error(logTag, decodedStrings[14], e);
      } catch (final JSONException e) {
        Logger.error(logTag, decodedStrings[34], e);
      }
    }
    else if(kind.equals(decodedStrings[21]))
    {
      sendVariableKeys();
    }
    else if(kind.equals(decodedStrings[38]))
    {
      // Code 8 is final: the reporter stops for good and logs fatally. Any other code only drops
      // the connection, so a later flush can reconnect.
      if(message.optInt(decodedStrings[44]) != 8)
      {
        Logger.debug(logTag, decodedStrings[19] + message);
        transport.disconnect();
      }
      else
      {
        stop();
        String moreInfo = "";
        // Adds the transport's status text to the fatal message only when it differs from that
        // table entry.
        if(!decodedStrings[29].equals(transport.getStatusText()))
        {
          moreInfo = decodedStrings[39] + transport.getStatusText();
        }
        Logger.fatal(logTag, decodedStrings[32] + moreInfo + decodedStrings[17]);
      }
    }
    else
    {
      Logger.debug(logTag, decodedStrings[15] + message);
      transport.disconnect();
    }
  }

  public boolean isReady()
  {
    return transport.isConnected();
  }

  /**
   * Wraps the message as one field of a new envelope that also carries a fixed type entry. It
   * sends at once whatever serverReady says.
   */
  public void sendMessage(JSONObject message)
  {
    JSONObject wrapped = new JSONObject();

    try {
      wrapped.put(decodedStrings[52], decodedStrings[53]);
      wrapped.put(decodedStrings[54], message);
      transport.send(wrapped);
    } catch (JSONException e) {
      Logger.error(logTag, decodedStrings[51], e);
    }
  }

  /**
   * Before the ready command arrives, messages wait in pendingEvents; flushQueue sends them once
   * the server is ready.
   */
  public void sendOrQueue(JSONObject message)
  {
    if (isServerReady())
    {
      sendMessage(message);
    }
    else {
      pendingEvents.add(message);
    }
  }

  /**
   * Sends the drained messages in the order drainAll returns them, each wrapped by sendMessage.
   */
  private void flushQueue()
  {
    for (JSONObject message : pendingEvents.drainAll())
    {
      sendMessage(message);
    }
  }

  public void logServerMessage(JSONObject message)
  {
    try
    {
      String text = message.getString(decodedStrings[0]);
      final String prefix = decodedStrings[2];
      Logger.info(logTag, prefix + text);
    }
    catch(JSONException e)
    {
      Logger.error(logTag, decodedStrings[1], e);
    }

  }

  private void rejectCommand(JSONObject message)
  {
    throw new UnsupportedOperationException(decodedStrings[12]);
  }

  private void refreshState()
  {
    experiments.flush();
  }

  /**
   * JSONObject(Map) converts the attributes. The event goes out through sendMessage, never through
   * the queue, unlike identity and heartbeat messages.
   */
  public void sendEvent(String category, CustomEventKey action, Map<String, Object> attrs)
  {

    try
    {
      JSONObject message = new JSONObject();
      message.put(decodedStrings[60], decodedStrings[62]);
      message.put(decodedStrings[61], category);
      message.put(decodedStrings[64], action.getKey());
      JSONObject params = new JSONObject(attrs);
      message.put(decodedStrings[59], params);
      sendMessage(message);
    }
    catch(JSONException e)
    {
      Logger.error(logTag, decodedStrings[63]);
    }
  }

  public void sendIdentity(String deviceId)
  {
    try
    {
      JSONObject message = new JSONObject();
      message.put(decodedStrings[67], decodedStrings[68]);
      message.put(decodedStrings[66], deviceId);
      sendOrQueue(message);
    }
    catch(JSONException e)
    {
      Logger.error(logTag, decodedStrings[65]);
    }
  }

  public void sendHeartbeat(long time)
  {
    try
    {
      JSONObject message = new JSONObject();
      message.put(decodedStrings[11], decodedStrings[7]);
      message.put(decodedStrings[10], time);
      sendOrQueue(message);
      DebugLog.logMessage(decodedStrings[8]);
    }
    catch(JSONException e)
    {
      Logger.error(logTag, decodedStrings[9]);
    }
  }

  /**
   * The parameter shadows the pendingEvents field, so the loop reads the argument list. An empty
   * list, or one with no sequenced actions, still sends a message with an empty array.
   */
  public void sendBatch(List<PendingEvent> pendingEvents, EvalContext evalContext)
  {
    try
    {
      JSONObject message = new JSONObject();
      message.put(decodedStrings[55], decodedStrings[56]);

      JSONArray events = new JSONArray();
      for(PendingEvent action : pendingEvents)
      {
        Long sequence = action.getSequence();
        if(sequence != null)
        {
          events.put(new EventRecord(this, sequence, action, evalContext));
        }
      }
      message.put(decodedStrings[58], events);

      sendMessage(message);
    }
    catch(JSONException e)
    {
      Logger.error(logTag, decodedStrings[57]);
    }
  }

  /**
   * Sent through transport.send without the sendMessage envelope. The names come from the current
   * variables map's keys.
   */
  public void sendVariableKeys()
  {
    try {
      JSONObject message = new JSONObject();

      message.put(decodedStrings[3], decodedStrings[4]);

      JSONArray namesList = new JSONArray();

      for (String varName : experiments.getVariables(ApptimizeProvider.current()).keySet()) {
          namesList.put(varName);
      }

      message.put(decodedStrings[6], namesList);

      transport.send(message);

    } catch (JSONException e) {
      Logger.error(logTag, decodedStrings[5]);
    }
  }

  public void onAttributesChanged()
  {
    sendVariables();
  }

  /**
   * Each VariableRegistry value is a list of variables, and each variable contributes its name and
   * default value. Like sendVariableKeys, this sends without the envelope.
   */
  public void sendVariables() {
    try {
      JSONObject message = new JSONObject();

      message.put(decodedStrings[48], decodedStrings[50]);

      JSONArray variablesList = new JSONArray();

      Iterator registeredVars = VariableRegistry.getAll().values().iterator();

      while (registeredVars.hasNext()) {
        for (ApptimizeVar var : (List<ApptimizeVar>) registeredVars.next()) {
          String varName = ApptimizeVarAccess.getName(var);
          Object varVal = ApptimizeVarAccess.getDefaultValue(var);

          variablesList.put(new VariableRecord(this, var, varName, varVal));
        }
      }

      message.put(decodedStrings[49], variablesList);

      transport.send(message);

    } catch (JSONException e) {
      Logger.error(logTag, decodedStrings[47]);
    }

  }

  public static boolean reentryGuard;
  static {
    reentryGuard = false;
  }

  private static final String[] decodedStrings;

  static {
    // The table is decoded once at class load, and every index used above refers to this order of
    // 69 entries.
    String[] encodedStrings = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] strings = new String[69];
    for(int index = 0; index < strings.length; index++)
    {
      strings[index] = decodeString(encodedStrings[index]);
    }
    decodedStrings = strings;

    // logTag is assigned in the same static block, after the table is built.
    logTag = EventReporter.class.getSimpleName();
  }

  // XORs each character with a key that cycles every five positions
  private static String decodeString(String input) {
    char[] chars = input.toCharArray();
    int index = 0;
    // The length check is needed because a do-while runs its body once, so an empty array would
    // otherwise throw on chars[0]. The key depends on position modulo 5; for example, position 7
    // takes the case-2 key.
    if (chars.length > 0) do {
      int key;
      switch (index % 5) {
        case 0:
          key = 126;
          break;

        case 1:
          key = 82;
          break;

        case 2:
          key = 5;
          break;

        case 3:
          key = 23;
          break;

        default:
          key = 56;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    // intern returns the pooled canonical instance of the decoded text.
    return new String(chars).intern();
  }
}
