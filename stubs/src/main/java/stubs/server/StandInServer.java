// Stand-in for a Bukkit server, which can't be had here: it loads one plug-in jar through its
// plugin.yml, as a server does, and takes console lines. No game runs: a player is a name and an
// address, and what is sent to players and the console is printed.
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Acts as a Bukkit server, plugin manager and scheduler in one object for a single plug-in jar
 * loaded through load. Commands, listeners and timers that the plug-in registers go into this
 * object's maps and lists, and console lines, player events and ticks are driven through them
 * until stop clears the listeners and timers.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File root;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final ConsoleCommandSender console = new Console();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Timer> timers = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;
    private URLClassLoader loader;
    private boolean enabled;

    private record Registration(Class<? extends Event> event, EventPriority priority, Listener listener, EventExecutor executor) {
    }

    private static final class Timer {
        private final Runnable task;
        private final long period;
        private long next;

        private Timer(Runnable task, long next, long period) {
            this.task = task;
            this.next = next;
            this.period = period;
        }
    }

    /**
     * Plug-ins get their data folders under root/plugins; everything shown is printed to out.
     */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-standin-1.0.jar <plug-in jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) server.console(line);
        }
        server.stop();
    }

    /**
     * Reads the jar's plugin.yml, creates its main class in a class loader of its own, and enables
     * it.
     */
    public JavaPlugin load(File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            description = new PluginDescriptionFile(in);
        }
        description.getCommands().forEach((name, entry) -> {
            Map<String, Object> fields = entry == null ? Map.of() : entry;
            Object aliasEntry = fields.get("aliases");
            List<String> aliases = aliasEntry instanceof List<?> list ? list.stream().map(String::valueOf).toList() : aliasEntry == null ? List.of() : List.of(aliasEntry.toString());
            PluginCommand command = new PluginCommand((String) fields.get("usage"), (String) fields.get("permission"));
            commands.put(name.toLowerCase(), command);
            aliases.forEach(alias -> commands.put(alias.toLowerCase(), command));
        });
        loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        File plugins = new File(root, "plugins");
        plugins.mkdirs();
        plugin.init(this, description, new File(plugins, description.getName()), jar);
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.onEnable();
            enabled = true;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), e);
        }
        return plugin;
    }

    /**
     * Disables the plug-in, as the server does when it stops.
     */
    public void stop() throws IOException {
        if (enabled) {
            enabled = false;
            logger.info("Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
        }
        registrations.clear();
        timers.clear();
        if (loader != null) loader.close();
    }

    /**
     * One console line: join, quit, op, as, tick, or a command run as the console.
     */
    public void console(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : null);
                case "quit" -> {
                    Player player = players.remove(words[1]);
                    if (player != null) callEvent(new PlayerQuitEvent(player));
                }
                case "op" -> ops.add(words[1]);
                case "as" -> {
                    Player player = players.get(words[1]);
                    if (player == null) throw new IllegalArgumentException(words[1] + " is not online");
                    dispatchCommand(player, line.trim().split(" +", 3)[2]);
                }
                case "tick" -> tick(Long.parseLong(words[1]));
                default -> dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException | UnknownHostException e) {
            out.println("[server] Cannot run '" + line + "': " + e);
        }
    }

    private void join(String name, String address) throws UnknownHostException {
        InetSocketAddress socket = address == null ? null : new InetSocketAddress(InetAddress.getByName(address), 0);
        Player player = new StandInPlayer(name, socket);
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player));
    }

    private void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (Timer timer : List.copyOf(timers)) {
                if (timer.next != currentTick) continue;
                timer.next += timer.period;
                try {
                    timer.task.run();
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "A scheduled task failed", e);
                }
            }
        }
    }

    private void callEvent(Event event) {
        for (Registration registration : List.copyOf(registrations)) {
            if (!registration.event().isInstance(event)) continue;
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to a listener", e);
            }
        }
    }

    private boolean permitted(String name, String permission) {
        // Unlike Bukkit, where a permission whose default is false is withheld from operators too,
        // an op name passes every check here.
        if (ops.contains(name)) return true;
        Map<String, Object> declared = plugin == null ? null : plugin.getDescription().getPermissions().get(permission);
        // Only a declared default of true grants a permission to non-ops; a default of "not op",
        // which Bukkit gives to every non-op, is refused here.
        return declared != null && "true".equals(String.valueOf(declared.get("default")));
    }

    /**
     * Runs a plug-in command as Bukkit does: permission, executor, then the usage when it returns
     * false. Any other line is printed, as no game is here to run it.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ");
        String label = words[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null) {
            out.println("[server] /" + commandLine);
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }
        try {
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            boolean done = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, label, args);
            if (!done && command.getUsage() != null) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(usage);
            }
        } catch (RuntimeException e) {
            sender.sendMessage("§cAn internal error occurred while running this command");
            logger.log(Level.SEVERE, "Unhandled exception running /" + commandLine, e);
        }
        return true;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found, so a private or package-private EventHandler method is
        // never registered here, whereas Bukkit also scans the listener's declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) continue;
            // The handler's ignoreCancelled flag is not read, and registerEvent drops it anyway,
            // so a listener runs even for an event another listener cancelled, unlike Bukkit.
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, owner, false);
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin owner, boolean ignoreCancelled) {
        registrations.add(new Registration(event, priority, listener, executor));
        registrations.sort(Comparator.comparing(Registration::priority));
    }

    @Override
    public void runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        // The timer fires only when next equals currentTick after tick has incremented it, so a
        // delay of 0 or less never runs (called at tick 5 with delay 0, next is 5 and the first
        // tick makes it 6), and a period of 0 runs once; Bukkit runs such a task on the next tick
        // and repeats it every tick.
        timers.add(new Timer(task, currentTick + delay, period));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.8-R0.1-SNAPSHOT";
    }

    private final class StandInPlayer implements Player {
        private final String name;
        private final InetSocketAddress address;

        private StandInPlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permitted(name, permission);
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        /**
         * Stable for a name, as on a server in offline mode.
         */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
