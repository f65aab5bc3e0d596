/*
 * Relays message and definition events to registered listeners, letting one through only when its
 * name fully matches a configured regular expression. Start patterns gate onMessage toward
 * MessageListeners, and end patterns gate handle toward EventHandlers. While a filter is enabled,
 * its pattern list must be set through its setter before any dispatch.
 */
package unnamed;

import java.util.ArrayList;

public class FilteredDispatcher implements MessageListener, EventHandler {
    public final ArrayList<MessageListener> startListeners = new ArrayList<>();
    public final ArrayList<EventHandler> endListeners = new ArrayList<>();
    /**
     * Both filters start enabled; only the setters below turn one off.
     */
    public boolean endFilterEnabled=true;
    public boolean startFilterEnabled=true;
    public ArrayList<String> startPatterns,endPatterns;
    @Override
    public void onMessage(MessageReader reader) {
        // The message passes only while the start filter is enabled and either no patterns are set
        // or its name matches one of them; with the filter disabled, in stays false and nothing is
        // forwarded.
        boolean in=false;
        if (startFilterEnabled) {
            if (!startPatterns.isEmpty()) {
                for (String f: startPatterns)
                    if (reader.getName().matches("^"+f+"$")) in=true;
            } else {
                in=true;
            }
        }
        if (!in) return;
        for (MessageListener l:startListeners)
            l.onMessage(reader);
    }

    @Override
    public void handle(final DefinitionMessage notification) {
        // The name used for matching comes from the profile for the notification's global number,
        // or unknown when there is none, so an end pattern unknown admits every number without a
        // profile.
        MessageReader profile = FitDecoder.profileFor(notification.globalNum);
        final MessageReader reader = new MessageReader(profile != null ? profile.name : "unknown", notification.globalNum);
        boolean in=false;
        if (endFilterEnabled) {
            if (!endPatterns.isEmpty()) {
                for (String f: endPatterns)
                    if (reader.getName().matches("^"+f+"$")) in=true;
            } else {
                in=true;
            }
        }
        if (!in) return;
        for (EventHandler l:endListeners)
            l.handle(notification);
    }
    public void addEndListener(EventHandler l) {
        // Null and already present listeners (compared by equals) are ignored, so each listener is
        // registered at most once.
        if (l==null || endListeners.contains(l)) return;
        endListeners.add(l);
    }
    public void addStartListener(MessageListener l) {
        if (l==null || startListeners.contains(l)) return;
        startListeners.add(l);
    }

    public void setStartPatterns(ArrayList<String> startPatterns) {
        this.startPatterns = startPatterns;
        // Any entry that is exactly none disables the start filter; nothing here re-enables it
        // when a later list lacks none.
        for (String f: startPatterns)
            if (f.matches("^none$")) startFilterEnabled=false;
    }

    public void setEndPatterns(ArrayList<String> endPatterns) {
        this.endPatterns = endPatterns;
        for (String f: endPatterns)
            if (f.matches("^none$")) endFilterEnabled=false;
    }
}
