// Stand-in host: the services manager, not the host's own code.
package standin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Services registered by plug-ins. */
final class Services implements ServicesManager {
    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {}

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Registering and unregistering fire no ServiceRegisterEvent or ServiceUnregisterEvent
        // here, unlike Bukkit's own services manager.
        registrations.add(new Registration(service, provider, plugin, priority));
    }
    @Override public void unregister(Class<?> service, Object provider) {
        registrations.removeIf(r -> r.service == service && r.provider == provider);
    }
    @Override public <T> T load(Class<T> service) {
        return registrations.stream().filter(r -> r.service == service).max(Comparator.comparing(Registration::priority))
                .map(r -> service.cast(r.provider)).orElse(null);
    }
    void unregisterAll(Plugin plugin) { registrations.removeIf(r -> r.plugin == plugin); }
}
