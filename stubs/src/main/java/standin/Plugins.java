// Stand-in host: the plug-in manager and loader, not the host's own code.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plugins/*.jar (plugin.yml as a plain map, depend/softdepend order, one class loader each),
 * enables and disables plug-ins, keeps the permission defaults and dispatches events.
 */
final class Plugins implements PluginManager {
    private static final Logger LOG = Logger.getLogger("Server");

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    Plugins(StandInServer server) { this.server = server; }

    /** A plugin.yml read from a jar. */
    private record Description(File jar, Map<?, ?> yml, String name) {
        List<String> list(String... keys) {
            List<String> out = new ArrayList<>();
            for (String key : keys) if (yml.get(key) instanceof List<?> l) l.forEach(v -> out.add(String.valueOf(v)));
            return out;
        }
    }

    /**
     * The class loader of one plug-in; in Spigot mode it refuses Paper's own classes. It also sees the
     * classes of the loaded plug-ins that its plugin.yml names under depend and softdepend.
     */
    private static final class Loader extends URLClassLoader {
        private final boolean paper;
        private final List<Loader> dependencies;

        Loader(File jar, boolean paper, List<Loader> dependencies) throws IOException {
            super(new URL[] {jar.toURI().toURL()}, Plugins.class.getClassLoader());
            this.paper = paper;
            this.dependencies = dependencies;
        }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!paper && (name.startsWith("com.destroystokyo.paper.") || name.startsWith("io.papermc.paper."))) {
                throw new ClassNotFoundException(name);
            }
            // The jar's own classes and resources come from the jar first, as on a server whose
            // loader does not hold them (a test's class path does); then those of its dependencies.
            Class<?> type = own(name);
            // Only the jars named under depend and softdepend are searched before the parent. In
            // Spigot mode this differs from Spigot, whose loader also finds the classes of any
            // other loaded plug-in.
            for (int i = 0; type == null && i < dependencies.size(); i++) type = dependencies.get(i).own(name);
            if (type == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(type);
            return type;
        }

        /** A class of this plug-in's jar, or null. */
        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                return type == null && findResource(name.replace('.', '/') + ".class") != null ? findClass(name) : type;
            }
        }

        @Override public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }

    /** Adds and enables a plug-in that the server itself provides. */
    void addBuiltIn(JavaPlugin plugin, String name, String version, File dataFolder) {
        plugin.init(server, new PluginDescriptionFile(name, version, plugin.getClass().getName()), dataFolder, null);
        plugins.add(plugin);
        enable(plugin);
    }

    /** Loads the jars of a folder in dependency order, then enables them. */
    void loadAll(File folder) {
        List<Description> found = new ArrayList<>();
        File[] jars = folder.listFiles((dir, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars, Comparator.comparing(File::getName));
        for (File jar : jars) {
            try (JarFile jf = new JarFile(jar)) {
                ZipEntry entry = jf.getEntry("plugin.yml");
                if (entry == null) throw new IOException("Jar does not contain plugin.yml");
                try (InputStream in = jf.getInputStream(entry)) {
                    Map<?, ?> yml = new Yaml().load(in);
                    found.add(new Description(jar, yml, String.valueOf(yml.get("name"))));
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "'", e);
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        while (!found.isEmpty()) {
            // the first whose dependencies among the remaining jars are loaded; on a cycle, the first
            Description next = found.stream().filter(d -> d.list("depend", "softdepend").stream()
                    .noneMatch(n -> found.stream().anyMatch(o -> o.name.equals(n)))).findFirst().orElse(found.get(0));
            // Only depend and softdepend order the jars here; the host also honours loadbefore.
            found.remove(next);
            JavaPlugin plugin = load(next, folder);
            if (plugin != null) loaded.add(plugin);
        }
        // Every plug-in is enabled right after loading, whatever its load setting. The host
        // enables STARTUP plug-ins before the worlds and POSTWORLD ones after them.
        for (JavaPlugin plugin : loaded) enable(plugin);
    }

    private JavaPlugin load(Description d, File folder) {
        try {
            for (String dep : d.list("depend")) {
                if (getPlugin(dep) == null) throw new IllegalStateException("Unknown dependency " + dep + ". Please download and install " + dep + " to run this plugin.");
            }
            List<Loader> dependencies = new ArrayList<>();
            for (String dep : d.list("depend", "softdepend")) {
                if (getPlugin(dep) != null && getPlugin(dep).getClass().getClassLoader() instanceof Loader l) dependencies.add(l);
            }
            Loader loader = new Loader(d.jar, server.paper(), dependencies);
            loaders.add(loader);
            String main = String.valueOf(d.yml.get("main"));
            JavaPlugin plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(server, new PluginDescriptionFile(d.name, String.valueOf(d.yml.get("version")), main), new File(folder, d.name), d.jar);
            plugin.getLogger().info("Loading server plugin " + StandInServer.fullName(plugin));
            if (d.yml.get("permissions") instanceof Map<?, ?> perms) {
                // Only each node's default is kept. The host also reads description and children,
                // so child nodes get no default here.
                perms.forEach((node, props) -> permissionDefaults.put(String.valueOf(node),
                        props instanceof Map<?, ?> p && p.get("default") != null ? String.valueOf(p.get("default")) : "op"));
            }
            server.commands().register(plugin, (Map<?, ?>) d.yml.get("commands"));
            plugins.add(plugin);
            return plugin;
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Could not load '" + d.jar.getPath() + "' in folder '" + folder.getPath() + "'", e);
            return null;
        }
    }

    /** Enables a plug-in; if its onEnable throws, the error is logged and it is disabled again. */
    private void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + StandInServer.fullName(plugin));
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + StandInServer.fullName(plugin) + " (Is it up to date?)", e);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + StandInServer.fullName(plugin));
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + StandInServer.fullName(plugin) + " (Is it up to date?)", e);
        }
        server.scheduler().cancelTasks(plugin);
        server.services().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Disables every plug-in, last loaded first, and closes their class loaders. */
    void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Could not close a plug-in's class loader", e);
            }
        }
    }

    @Override public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** plugin.yml default of a node (true/false/op/not op); an unknown node is true only for ops. */
    boolean permissionDefault(String node, boolean op) {
        String d = permissionDefaults.get(node);
        if (d == null) return op;
        return switch (d.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "")) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op" -> !op;
            default -> op;
        };
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            // Methods with a bad signature are skipped silently here; the host logs them as
            // invalid EventHandler methods.
            if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<?> type = m.getParameterTypes()[0];
            m.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    m.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable e) {
                    throw new EventException(e);
                }
            };
            handlerList(type).register(new RegisteredListener(listener, executor, h.priority(), plugin, h.ignoreCancelled()));
        }
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, false));
    }

    /** The HandlerList of an event class or of its nearest superclass that declares getHandlerList(). */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    /** Runs the handlers in priority order; a handler's exception is logged and the others still run. */
    @Override public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + StandInServer.fullName(r.getPlugin()),
                        e instanceof EventException && e.getCause() != null ? e.getCause() : e);
            }
        }
    }
}
