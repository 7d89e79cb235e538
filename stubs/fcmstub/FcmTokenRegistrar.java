/*
 * Stand-in for the push token service that Google Play services and the FCM servers provide on a
 * device; neither is here. It is no part of the app: the host registers it (tests add its
 * registrar to ComponentDiscoveryService's meta-data), as a device with Play services would
 * provide the real one. It issues a token for this app instance, keeps it until it is deleted
 * and tells the new-token listeners; it calls no server.
 */
package fcmstub;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FcmTokenRegistrar implements ComponentRegistrar {
    /** The meta-data name under which ComponentDiscoveryService lists this registrar. */
    public static final String META_DATA_KEY = "com.google.firebase.components:" + FcmTokenRegistrar.class.getName();

    @Override
    public List<Component<?>> getComponents() {
        return List.of(Component.builder(FirebaseInstanceIdInternal.class)
                .factory(container -> new InstanceId())
                .build());
    }

    /** The token service of one app instance. */
    public static class InstanceId implements FirebaseInstanceIdInternal {
        private final String id = UUID.randomUUID().toString();
        private final List<NewTokenListener> listeners = new CopyOnWriteArrayList<>();
        private String token;

        @Override
        public String getId() {
            return id;
        }

        @Override
        public synchronized String getToken() {
            return token;
        }

        @Override
        public Task<String> getTokenTask() {
            String issued;
            synchronized (this) {
                if (token != null) {
                    return Tasks.forResult(token);
                }
                token = issued = id + ":" + UUID.randomUUID();
            }
            for (NewTokenListener listener : listeners) {
                listener.onNewToken(issued);
            }
            return Tasks.forResult(issued);
        }

        @Override
        public synchronized void deleteToken(String senderId, String scope) {
            token = null;
        }

        @Override
        public void addNewTokenListener(NewTokenListener listener) {
            listeners.add(listener);
        }
    }
}
