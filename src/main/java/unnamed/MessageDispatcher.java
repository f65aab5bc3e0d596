/*
 * Routes each decoded message to listeners according to its numeric type. onMessage first passes
 * the raw MessageReader to every entry in messageListeners. It then switches on type(), builds
 * that case's typed wrapper once and loops over the matching list. Cases 18, 19, 21, 34, 101 and
 * 142 then pass the same typed object to tagDispatcher, and case 20 passes its RecordMessage to
 * registry. handle fans a DefinitionMessage out in the same way, and the add methods only append,
 * so registration order is call order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans one incoming message out to every listener list registered for its type, and forwards
 * notifications to notifyListeners. It implements MessageListener and MessageDefinitionListener itself, so it
 * can be registered wherever a single listener or handler is expected. All lists are plain
 * ArrayLists with no locking, so registering and dispatching from different threads needs outside
 * synchronization.
 */
public class MessageDispatcher
    implements MessageListener, MessageDefinitionListener {

    /**
     * Stored by the constructor as given, with no null check, and exposed as a public field; no
     * method in this class reads it.
     */
    public final FitDecoder context;
    /**
     * Built once per dispatcher and never replaced. It receives the typed message of cases 18, 19,
     * 21, 34, 101 and 142, always after that case's listener loop has finished.
     */
    public final TagDispatcher tagDispatcher;
    /**
     * Built once per dispatcher. Case 20 calls register on it with each RecordMessage, after every
     * type-20 listener has run, so a listener that throws keeps that record out of it.
     */
    public final RecordBroadcaster registry;
    /**
     * Its entries are cast to MessageListener at the top of onMessage and get every message,
     * including types with no case. No method here adds to it, so callers fill it through the
     * public field.
     */
    public final List messageListeners;
    /**
     * Entries are cast to MessageDefinitionListener in handle(), so anything else placed here fails there with
     * a ClassCastException.
     */
    public final List notifyListeners;
    /**
     * Each messageNListeners list is read only by case N of the switch in onMessage. The lists
     * with other names map to cases this way: routeListeners to 3, changeListeners to 19,
     * courseListeners to 31, videoFrameListeners to 169, videoTitleListeners to 185 and
     * videoDescriptionListeners to 186.
     */
    public final List message0Listeners;
    public final List message49Listeners;
    public final List message162Listeners;
    public final List message35Listeners;
    public final List message106Listeners;
    public final List message1Listeners;
    public final List message37Listeners;
    public final List message38Listeners;
    public final List message39Listeners;
    public final List message2Listeners;
    /**
     * Filled by addRouteListener and read by case 3, where each entry is cast to RouteListener.
     */
    public final List routeListeners;
    public final List message4Listeners;
    public final List message5Listeners;
    public final List message6Listeners;
    public final List message127Listeners;
    public final List message159Listeners;
    public final List message188Listeners;
    public final List message7Listeners;
    public final List message12Listeners;
    public final List message8Listeners;
    public final List message53Listeners;
    public final List message131Listeners;
    public final List message9Listeners;
    public final List message10Listeners;
    public final List message15Listeners;
    public final List message34Listeners;
    public final List message18Listeners;
    /**
     * Filled by addChangeListener and read by case 19. Its entries are called before tagDispatcher
     * gets the same ChangeEvent.
     */
    public final List changeListeners;
    public final List message101Listeners;
    /**
     * Filled by addRecordListener and read by case 20, where each entry is cast to RecordListener
     * and given onSample.
     */
    public final List message20Listeners;
    public final List message21Listeners;
    public final List message23Listeners;
    public final List message72Listeners;
    public final List message78Listeners;
    public final List message128Listeners;
    public final List message129Listeners;
    public final List message160Listeners;
    public final List message161Listeners;
    public final List message164Listeners;
    public final List message165Listeners;
    public final List message208Listeners;
    public final List message167Listeners;
    public final List videoFrameListeners;
    public final List message174Listeners;
    public final List message177Listeners;
    public final List message178Listeners;
    public final List message184Listeners;
    public final List videoTitleListeners;
    public final List videoDescriptionListeners;
    public final List message187Listeners;
    public final List courseListeners;
    public final List message32Listeners;
    public final List message148Listeners;
    public final List message149Listeners;
    public final List message150Listeners;
    public final List message142Listeners;
    public final List message151Listeners;
    public final List message26Listeners;
    public final List message27Listeners;
    public final List message28Listeners;
    public final List message33Listeners;
    public final List message30Listeners;
    public final List message51Listeners;
    public final List message103Listeners;
    public final List message55Listeners;
    public final List message132Listeners;
    public final List message145Listeners;
    public final List message82Listeners;
    public final List message80Listeners;
    public final List message81Listeners;
    public final List message200Listeners;
    public final List message201Listeners;
    public final List message202Listeners;
    public final List message206Listeners;
    public final List message207Listeners;
    public final List message105Listeners;

    /**
     * Every list starts empty. Until something is registered, onMessage still builds the wrapper
     * for each known type, and for cases 18, 19, 20, 21, 34, 101 and 142 it still forwards to
     * tagDispatcher or registry.
     */
    public MessageDispatcher(FitDecoder context) {
        this.context = context;
        // A new TagDispatcher and RecordBroadcaster are made for each instance, so two dispatchers
        // built from the same context do not share them.
        this.tagDispatcher = new TagDispatcher();
        this.registry = new RecordBroadcaster();

        // The lists are raw ArrayLists, so element types are enforced only by the casts in
        // onMessage and handle. A wrong object is accepted here and fails with ClassCastException
        // only when the first message of that type, or the first definition, arrives.
        this.messageListeners = new ArrayList();
        this.notifyListeners = new ArrayList();
        this.message0Listeners = new ArrayList();
        this.message49Listeners = new ArrayList();
        this.message162Listeners = new ArrayList();
        this.message35Listeners = new ArrayList();
        this.message106Listeners = new ArrayList();
        this.message1Listeners = new ArrayList();
        this.message37Listeners = new ArrayList();
        this.message38Listeners = new ArrayList();
        this.message39Listeners = new ArrayList();
        this.message2Listeners = new ArrayList();
        this.routeListeners = new ArrayList();
        this.message4Listeners = new ArrayList();
        this.message5Listeners = new ArrayList();
        this.message6Listeners = new ArrayList();
        this.message127Listeners = new ArrayList();
        this.message159Listeners = new ArrayList();
        this.message188Listeners = new ArrayList();
        this.message7Listeners = new ArrayList();
        this.message12Listeners = new ArrayList();
        this.message8Listeners = new ArrayList();
        this.message53Listeners = new ArrayList();
        this.message131Listeners = new ArrayList();
        this.message9Listeners = new ArrayList();
        this.message10Listeners = new ArrayList();
        this.message15Listeners = new ArrayList();
        this.message34Listeners = new ArrayList();
        this.message18Listeners = new ArrayList();
        this.changeListeners = new ArrayList();
        this.message101Listeners = new ArrayList();
        this.message20Listeners = new ArrayList();
        this.message21Listeners = new ArrayList();
        this.message23Listeners = new ArrayList();
        this.message72Listeners = new ArrayList();
        this.message78Listeners = new ArrayList();
        this.message128Listeners = new ArrayList();
        this.message129Listeners = new ArrayList();
        this.message160Listeners = new ArrayList();
        this.message161Listeners = new ArrayList();
        this.message164Listeners = new ArrayList();
        this.message165Listeners = new ArrayList();
        this.message208Listeners = new ArrayList();
        this.message167Listeners = new ArrayList();
        this.videoFrameListeners = new ArrayList();
        this.message174Listeners = new ArrayList();
        this.message177Listeners = new ArrayList();
        this.message178Listeners = new ArrayList();
        this.message184Listeners = new ArrayList();
        this.videoTitleListeners = new ArrayList();
        this.videoDescriptionListeners = new ArrayList();
        this.message187Listeners = new ArrayList();
        this.courseListeners = new ArrayList();
        this.message32Listeners = new ArrayList();
        this.message148Listeners = new ArrayList();
        this.message149Listeners = new ArrayList();
        this.message150Listeners = new ArrayList();
        this.message142Listeners = new ArrayList();
        this.message151Listeners = new ArrayList();
        this.message26Listeners = new ArrayList();
        this.message27Listeners = new ArrayList();
        this.message28Listeners = new ArrayList();
        this.message33Listeners = new ArrayList();
        this.message30Listeners = new ArrayList();
        this.message51Listeners = new ArrayList();
        this.message103Listeners = new ArrayList();
        this.message55Listeners = new ArrayList();
        this.message132Listeners = new ArrayList();
        this.message145Listeners = new ArrayList();
        this.message82Listeners = new ArrayList();
        this.message80Listeners = new ArrayList();
        this.message81Listeners = new ArrayList();
        this.message200Listeners = new ArrayList();
        this.message201Listeners = new ArrayList();
        this.message202Listeners = new ArrayList();
        this.message206Listeners = new ArrayList();
        this.message207Listeners = new ArrayList();
        this.message105Listeners = new ArrayList();
    }

    @Override
    public void onMessage(MessageReader _msg) {
        // The generic listeners run before the switch, so they see each message before any typed
        // listener does. If one of them throws, the typed dispatch, tagDispatcher and registry are
        // all skipped for that message.
        for (Object o : this.messageListeners) {
            // A non-MessageListener entry fails this cast on the first message of any type.
            MessageListener listener = (MessageListener) o;
            listener.onMessage(_msg);
        }

        // Wraps the message in its typed form and hands it to the listeners of that type.
        // Lists without a typed listener call fail as soon as they hold an entry.
        switch (_msg.type()) {
            // For example, a reader whose type() is 0 becomes one StartMessage. With three
            // StartListeners registered, onStart is called three times, in registration order, on
            // that same object.
            case 0:
                StartMessage message0 = new StartMessage(_msg);
                for (Object o : this.message0Listeners) {
                    StartListener listener = (StartListener) o;
                    listener.onStart(message0);
                }
                break;
            // The wrapper is built and then discarded even when the list is empty, so its
            // constructor runs for every type-1 message. Most other cases whose result is
            // discarded follow the same pattern.
            case 1:
                new Message1(_msg);
                for (Object o : this.message1Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 2:
                new Message2(_msg);
                for (Object o : this.message2Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            // The RouteReply is built once and shared by every RouteListener. There is no
            // tagDispatcher or registry step for type 3.
            case 3:
                RouteReply route = new RouteReply(_msg);
                for (Object o : this.routeListeners) {
                    RouteListener rl = (RouteListener) o;
                    rl.onRouteReceived(route);
                }
                break;
            case 4:
                new Message4(_msg);
                for (Object o : this.message4Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 5:
                new Message5(_msg);
                for (Object o : this.message5Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 6:
                new Message6(_msg);
                for (Object o : this.message6Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 7:
                new Message7(_msg);
                for (Object o : this.message7Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 8:
                new Message8(_msg);
                for (Object o : this.message8Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 9:
                new Message9(_msg);
                for (Object o : this.message9Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 10:
                new Message10(_msg);
                for (Object o : this.message10Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 12:
                new Message12(_msg);
                for (Object o : this.message12Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 15:
                new Message15(_msg);
                for (Object o : this.message15Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            // Unlike most cases that do no typed listener call, this one keeps the wrapper in a
            // local, because tagDispatcher needs it after the loop.
            case 18:
                Message18 message18 = new Message18(_msg);
                for (Object o : this.message18Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                // This runs only after the loop completes, which for this list means only while it
                // holds no entries.
                tagDispatcher.dispatch(message18);
                break;
            case 19:
                // The same ChangeEvent object goes to each ChangeListener and then to
                // tagDispatcher. A listener that changes it therefore changes what tagDispatcher
                // sees.
                ChangeEvent message19 = new ChangeEvent(_msg);
                for (Object o : changeListeners) {
                    ChangeListener cl = (ChangeListener) o;
                    cl.onChange(message19);
                }
                // This is skipped if any ChangeListener throws, because it runs after the loop in
                // the same call.
                tagDispatcher.dispatch(message19);
                break;
            case 20:
                // Each RecordListener gets onSample with the shared RecordMessage before registry
                // sees it.
                RecordMessage message20 = new RecordMessage(_msg);
                for (Object o : message20Listeners) {
                    RecordListener l = (RecordListener) o;
                    l.onSample(message20);
                }
                // Registration happens once per type-20 message, after the listeners and whether
                // or not any are registered.
                this.registry.register(message20);
                break;
            case 21:
                // The wrapper is kept for tagDispatcher, as in case 18, and the same rule applies:
                // dispatch is reached only after an empty loop.
                Message21 message21 = new Message21(_msg);
                for (Object o : message21Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                tagDispatcher.dispatch(message21);
                break;
            case 23:
                // Type-23 messages go only to DeviceListeners; there is no tagDispatcher or
                // registry step here.
                DeviceMessage message23 = new DeviceMessage(_msg);
                for (Object o : this.message23Listeners) {
                    DeviceListener listener = (DeviceListener) o;
                    listener.onDevice(message23);
                }
                break;
            case 26:
                new Message26(_msg);
                for (Object o : this.message26Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 27:
                new Message27(_msg);
                for (Object o : this.message27Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 28:
                new Message28(_msg);
                for (Object o : this.message28Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 30:
                new Message30(_msg);
                for (Object o : this.message30Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            // This case reads courseListeners; there is no message31Listeners field.
            case 31:
                new CourseMesg(_msg);
                for (Object o : this.courseListeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 32:
                new Message32(_msg);
                for (Object o : this.message32Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 33:
                new Message33(_msg);
                for (Object o : this.message33Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 34:
                // The wrapper is kept for tagDispatcher after the loop, as in cases 18 and 21.
                Message34 message34 = new Message34(_msg);
                for (Object o : this.message34Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                tagDispatcher.dispatch(message34);
                break;
            case 35:
                new Message35(_msg);
                for (Object o : this.message35Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 37:
                new Message37(_msg);
                for (Object o : this.message37Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 38:
                new Message38(_msg);
                for (Object o : this.message38Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 39:
                new Message39(_msg);
                for (Object o : this.message39Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 49:
                new Message49(_msg);
                for (Object o : this.message49Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 51:
                new Message51(_msg);
                for (Object o : this.message51Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 53:
                new Message53(_msg);
                for (Object o : this.message53Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 55:
                // One InfoMessage is shared by all InfoListeners in registration order; there is
                // no tagDispatcher step here.
                InfoMessage message55 = new InfoMessage(_msg);
                for (Object o : this.message55Listeners) {
                    InfoListener listener = (InfoListener) o;
                    listener.onInfo(message55);
                }
                break;
            case 72:
                new Message72(_msg);
                for (Object o : this.message72Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 78:
                new Message78(_msg);
                for (Object o : this.message78Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 80:
                new Message80(_msg);
                for (Object o : this.message80Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 81:
                new Message81(_msg);
                for (Object o : this.message81Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 82:
                new Message82(_msg);
                for (Object o : this.message82Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 101:
                // The wrapper is kept for tagDispatcher after the loop, as in cases 18, 21 and 34.
                Message101 message101 = new Message101(_msg);
                for (Object o : this.message101Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                tagDispatcher.dispatch(message101);
                break;
            case 103:
                new Message103(_msg);
                for (Object o : this.message103Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 105:
                new Message105(_msg);
                for (Object o : this.message105Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 106:
                new Message106(_msg);
                for (Object o : this.message106Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 127:
                new Message127(_msg);
                for (Object o : this.message127Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 128:
                new Message128(_msg);
                for (Object o : this.message128Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 129:
                new Message129(_msg);
                for (Object o : this.message129Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 131:
                new Message131(_msg);
                for (Object o : this.message131Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 132:
                new Message132(_msg);
                for (Object o : this.message132Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 142:
                // Each MetadataListener gets onMetadata with the shared MetadataMessage before
                // tagDispatcher does. This is the only tag-dispatched case whose list has a typed
                // call.
                MetadataMessage message142 = new MetadataMessage(_msg);
                for (Object o : this.message142Listeners) {
                    MetadataListener listener = (MetadataListener) o;
                    listener.onMetadata(message142);
                }
                // This is skipped if a MetadataListener throws, since it follows the loop.
                tagDispatcher.dispatch(message142);
                break;
            case 145:
                new Message145(_msg);
                for (Object o : this.message145Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 148:
                new Message148(_msg);
                for (Object o : this.message148Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 149:
                new Message149(_msg);
                for (Object o : this.message149Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 150:
                new Message150(_msg);
                for (Object o : this.message150Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 151:
                new Message151(_msg);
                for (Object o : this.message151Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 159:
                new Message159(_msg);
                for (Object o : this.message159Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 160:
                new Message160(_msg);
                for (Object o : this.message160Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 161:
                new Message161(_msg);
                for (Object o : this.message161Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 162:
                new Message162(_msg);
                for (Object o : this.message162Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 164:
                new Message164(_msg);
                for (Object o : this.message164Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 165:
                new Message165(_msg);
                for (Object o : this.message165Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 167:
                new Message167(_msg);
                for (Object o : this.message167Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 169:
                // Case 169 reads videoFrameListeners, not a numbered list.
                new VideoFrameMessage(_msg);
                for (Object o : this.videoFrameListeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 174:
                new Message174(_msg);
                for (Object o : this.message174Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 177:
                new Message177(_msg);
                for (Object o : this.message177Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 178:
                new Message178(_msg);
                for (Object o : this.message178Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 184:
                new Message184(_msg);
                for (Object o : this.message184Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 185:
                // Case 185 reads videoTitleListeners, not a numbered list.
                new VideoTitleMessage(_msg);
                for (Object o : this.videoTitleListeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 186:
                // Case 186 reads videoDescriptionListeners, not a numbered list.
                new VideoDescriptionMesg(_msg);
                for (Object o : this.videoDescriptionListeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 187:
                new Message187(_msg);
                for (Object o : this.message187Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 188:
                new Message188(_msg);
                for (Object o : this.message188Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 200:
                new Message200(_msg);
                for (Object o : this.message200Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 201:
                new Message201(_msg);
                for (Object o : this.message201Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 202:
                new Message202(_msg);
                for (Object o : this.message202Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 206:
                new Message206(_msg);
                for (Object o : this.message206Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 207:
                new Message207(_msg);
                for (Object o : this.message207Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            case 208:
                new Message208(_msg);
                for (Object o : this.message208Listeners) {
                    ListenerChecks.check(o);
                    throw null;
                }
                break;
            // Types with no case, such as 11 or 255, reach only messageListeners. No wrapper is
            // built and nothing goes to tagDispatcher or registry.
            default:
                break;
        }
    }    // End of dispatch.

    /**
     * Definitions are passed through unchanged, with no wrapper and no switch on type. None of the
     * per-type lists, tagDispatcher or registry are involved.
     */
    @Override
    public void handle(DefinitionMessage n) {
        // Listeners run in list order. No method here adds to notifyListeners, so it is filled
        // through the public field, and the first listener that throws stops the rest.
        for (Object o : this.notifyListeners) {
            MessageDefinitionListener listener = (MessageDefinitionListener) o;
            listener.handle(n);
        }
    }    // End of handle

    /**
     * Registers for messages of type 23.
     *
     * @param listener the listener
     */
    public void addDeviceListener(DeviceListener listener) {
        // Appends without a duplicate check. Adding the same listener twice makes onDevice run
        // twice per type-23 message. A null is stored and then raises a NullPointerException when
        // case 23 calls it.
        this.message23Listeners.add(listener);
    }

    /**
     * Registers for messages of type 0.
     *
     * @param listener the listener
     */
    public void addStartListener(StartListener listener) {
        // Appends without a duplicate check, so each registration adds one onStart call per type-0
        // message. A null is accepted and fails only when case 0 calls it.
        this.message0Listeners.add(listener);
    }

    /**
     * Registers for messages of type 19.
     *
     * @param listener the listener
     */
    public void addChangeListener(ChangeListener listener) {
        // Listeners added here run before tagDispatcher receives the same type-19 ChangeEvent.
        // Adding one twice gives two onChange calls per message.
        this.changeListeners.add(listener);
    }

    /**
     * Registers for messages of type 55.
     *
     * @param listener the listener
     */
    public void addInfoListener(InfoListener listener) {
        // Appends without a duplicate check. A null is accepted here and fails on the first
        // type-55 message.
        this.message55Listeners.add(listener);
    }

    /**
     * Registers for messages of type 20.
     *
     * @param listener the listener
     */
    public void addRecordListener(RecordListener listener) {
        // Listeners added here see each type-20 RecordMessage before registry.register runs, in
        // the order they were added.
        this.message20Listeners.add(listener);
    }

    /**
     * Registers for messages of type 142.
     *
     * @param listener the listener
     */
    public void addMetadataListener(MetadataListener listener) {
        // Listeners added here run before tagDispatcher gets the type-142 MetadataMessage. One
        // that throws keeps that message from tagDispatcher.
        this.message142Listeners.add(listener);
    }

    /**
     * Registers for route messages (type 3).
     *
     * @param listener the listener
     */
    public void addRouteListener(RouteListener listener) {
        // Appends without a duplicate check. A null is accepted here and fails only when case 3
        // calls onRouteReceived on it.
        this.routeListeners.add(listener);
    }
}    // End of class
