// Stand-in for expo.modules.taskmanager.TaskService (expo-task-manager), whose AAR no reachable
// registry serves. b is the deferred step callers run: bind a consumer and its callback to a task
// name, replacing an earlier binding.
package expo.modules.taskmanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskService {
    private static final Map<String, Object[]> bindings = new ConcurrentHashMap<>();

    public static void b(String taskName, Object consumer, Object callback) {
        bindings.put(taskName, new Object[] {consumer, callback});
    }
}
