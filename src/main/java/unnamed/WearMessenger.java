/*
 * Broadcasts a message to wearable nodes. broadcastMessage asks the node client for the connected
 * nodes and, once that task finishes, sends the path and payload to each node reported as nearby.
 * Each send is its own MessageClient task, the completion hooks do nothing, and sendToNearbyNodes
 * returns 0 however many sends it starts.
 */
package unnamed;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

public abstract class WearMessenger {
    public static Integer sendToNearbyNodes(String path, byte[] payload, Task<List<Node>> listTask) {
        // This runs inside continueWith, so if the node lookup failed, getResult throws and the
        // continuation task fails.
        if (listTask.getResult() != null) {
            for (Node node :
                    listTask.getResult()) {
                if (node.isNearby()) {
                    sendMessage2(node.getId(), path, payload);
                }
            }
        }
        return 0;
    }

    public static void onSendComplete(Task<Integer> task) {

    }

    public static void onMessageSent(Task<Integer> task) {

    }

    public static void sendMessage2(String id, String path, byte[] payload) {
        Task<Integer> task = Wearable.getMessageClient(Aplicacion.instance).sendMessage(id, path, payload);
        task.addOnCompleteListener(task1 -> onMessageSent(task1));
    }

    public static void broadcastMessage(String path, byte[] payload) {
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(Aplicacion.instance).getConnectedNodes();
        // Sending starts only after the node list arrives, and the continuation's Integer result
        // is passed to onSendComplete.
        nodeListTask.continueWith(task -> {
            return sendToNearbyNodes(path, payload, task);
        }).addOnCompleteListener(task -> {
            onSendComplete(task);
        });
    }

}
