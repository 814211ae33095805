/*
 * Wires the plugin together. onEnable registers the join listener and the four commands, creates
 * the data folder and YAML files, and loads them into public fields that the helper classes read
 * and write. It then starts repeating tasks for saving and flagging. Each join can send a welcome
 * message, logs the address, may rerun flagging, and checks for updates, showing clickable
 * changelog and download links to players with warezprotect.flag. onDisable saves the data, flags
 * unless flaggingFrequency is MANUALLY, and closes the Adventure audiences.
 */
package io.github.zenmetra.warezProtect;

import io.github.zenmetra.warezProtect.commands.Flag;
import io.github.zenmetra.warezProtect.commands.Inspect;
import io.github.zenmetra.warezProtect.commands.WhatsMyIp;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.platform.bukkit.BukkitAudiences;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class WarezProtect extends JavaPlugin implements Listener {
    /**
     * Compared against the remote version list by position: version 1 reads entry 0.
     */
    public int version = 1;
    private BukkitAudiences adventure;
    public FileConfiguration config;
    public FileConfiguration ipData;
    public FileConfiguration loginData;
    public FileConfiguration cache;
    public File ipDataFile;
    public File loginDataFile;
    public File infoFile;
    public File cacheFile;
    /**
     * Set once at enable; true only when savingMethod is IMMEDIATE.
     */
    public Boolean immediateSaving;
    private LogAddress logAddress;
    public FlagPlayers flagPlayers;
    public CheckUpdates checkUpdates;


    /**
     * Throws before onEnable has created the audiences and after onDisable has cleared them.
     */
    @NotNull
    public BukkitAudiences adventure() {
        if(this.adventure == null) {
            throw new IllegalStateException("Tried to access Adventure when the plugin was disabled!");
        }
        return this.adventure;
    }

    @Override
    public void onEnable() {
        this.adventure = BukkitAudiences.create(this);
        // Plugin startup logic
        getLogger().info("Nazdar světe!");

        Bukkit.getPluginManager().registerEvents(this, this);

        logAddress = new LogAddress(this);
        flagPlayers = new FlagPlayers(this);
        checkUpdates = new CheckUpdates(this);

        // getCommand returns null for a name not declared in plugin.yml. requireNonNull turns that
        // into an immediate exception during enable.
        Objects.requireNonNull(getCommand("whatsmyip")).setExecutor(new WhatsMyIp());
        Objects.requireNonNull(getCommand("flagalts")).setExecutor(new Flag(this));
        Objects.requireNonNull(getCommand("warezprotect")).setExecutor(new BaseNestedCmd(this));
        Objects.requireNonNull(getCommand("altsinspect")).setExecutor(new Inspect(this));

        boolean mkdir = false;

        // The mkdir result is used only to decide whether to log the creation.
        if (!getDataFolder().exists()) mkdir = getDataFolder().mkdir();
        if (mkdir) getLogger().info("Created a data folder");

        // If the folder still does not exist, no files are loaded, no tasks start, and the data
        // fields stay null.
        if (getDataFolder().exists()) {
            ipDataFile = new File(getDataFolder(), "ipData.yml");
            loginDataFile = new File(getDataFolder(), "loginData.yml");
            cacheFile = new File(getDataFolder(), "cache.yml");
            infoFile = new File(getDataFolder(), "info.txt");

            // With replace false, config.yml is copied only when absent. The two data files are
            // also checked first, so existing player data is never overwritten.
            saveResource("config.yml", false);
            if (!ipDataFile.exists()) saveResource("ipData.yml", false);
            if (!loginDataFile.exists()) saveResource("loginData.yml", false);
            if (!cacheFile.exists()) saveResource("cache.yml", true);
            if (!infoFile.exists()) saveResource("info.txt", true);

            config = getConfig();
            ipData = YamlConfiguration.loadConfiguration(ipDataFile);
            loginData = YamlConfiguration.loadConfiguration(loginDataFile);
            cache = YamlConfiguration.loadConfiguration(cacheFile);

            // Read once here. The scheduled tasks below re-read savingMethod and flaggingFrequency
            // on every run, so those changes apply without a restart.
            immediateSaving = Objects.equals(config.getString("savingMethod"), "IMMEDIATE");

            // 12000 ticks is 10 minutes at 20 ticks per second, used as both the first delay and
            // the period. The cache is not saved here because flag() saves it itself.
            getServer().getScheduler().runTaskTimer(this, () -> {
                if (Objects.equals(config.getString("savingMethod"), "SCHEDULER")) {
                    try {
                        saveConfig();
                        loginData.save(loginDataFile);
                        ipData.save(ipDataFile);
                    } catch (IOException e) {
                        getLogger().severe("Unable to save data");
                        getLogger().severe(e.getMessage());
                    }

                    getLogger().info("Config auto-saved.");
                }
            }, 12000, 12000);

            // 24000 ticks gives a flagging pass every 20 minutes when flaggingFrequency is
            // SCHEDULER.
            getServer().getScheduler().runTaskTimer(this, () -> {
                if (Objects.equals(config.getString("flaggingFrequency"), "SCHEDULER")) {
                    Map<String, Integer> returnDiagnostics = flagPlayers.flag();
                    getLogger().info("Config auto-saved.");

                    // A niet value of 1 means the cache could not be saved.
                    if (returnDiagnostics.get("niet") == 1) {
                        getLogger().severe("Something went wrong while flagging players and rebuilding cache");
                    } else {
                        String output = "Found " + returnDiagnostics.get("alts").toString() + " alt accounts and " + returnDiagnostics.get("imps").toString() + " instances of a player being logged as another player";

                        getLogger().info("§2Success! Cache has been rebuilt!");
                        getLogger().info(output);
                    }
                }
            }, 24000, 24000);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Every {} in the message is replaced with the player's name, so "Hello, {}!" becomes
        // "Hello, Steve!" for Steve.
        if (config.getBoolean("useWelcomeMessage")) {
            String message = config.getString("welcomeMessage");
            if (message == null) message = "Hello, {}!";

            String resultMessage = message.replace("{}", event.getPlayer().getName());
            event.getPlayer().sendMessage(resultMessage);
        }

        // The address is logged before flagging, so an ONJOIN pass already includes the joining
        // player's current address.
        boolean success = logAddress.log(event.getPlayer());

        if (!success) getLogger().warning("Error logging player " + event.getPlayer().getName());

        if (Objects.equals(config.getString("flaggingFrequency"), "ONJOIN")) {
            Map<String, Integer> returnDiagnostics = flagPlayers.flag();
            getLogger().info("Config auto-saved.");

            if (returnDiagnostics.get("niet") == 1) {
                getLogger().severe("Something went wrong while flagging players and rebuilding cache");
            } else {
                String output = "Found " + returnDiagnostics.get("alts").toString() + " alt accounts and " + returnDiagnostics.get("imps").toString() + " instances of a player being logged as another player";

                getLogger().info("§2Success! Cache has been rebuilt!");
                getLogger().info(output);
            }
        }

        // The update check runs on every join and blocks until its network read finishes.
        Map<String, ?> updates = checkUpdates.check();

        if (updates == null || updates.isEmpty()) return;

        // Only a successful check carries the current, changelog and link keys read below.
        if (!((boolean)updates.get("err"))) {
            if (!((boolean)updates.get("current"))) {
                if (event.getPlayer().hasPermission("warezprotect.flag")) {
                    event.getPlayer().sendMessage("");
                    String message = "§6There's a new update available for WarezProtect! You're " + updates.get("versionsBehind").toString() + " versions behind!";
                    event.getPlayer().sendMessage(message);
                    event.getPlayer().sendMessage("§eChangelogs:");
                    List<String> changelogLinks = (List<String>) updates.get("changelogLinks");
                    List<String> changelogs = (List<String>) updates.get("changelog");

                    getLogger().info(changelogs.toString());
                    getLogger().info(changelogLinks.toString());

                    isNewer();

                    // The changelog and link lists are filled together in CheckUpdates, so the
                    // same index pairs a summary with its link.
                    for (int i = 0; i < changelogLinks.size(); i++) {
                        TextComponent changelogMsg = Component.text(" - "+ changelogs.get(i) + " ", NamedTextColor.YELLOW)
                                .append(Component.text("Full changelog", NamedTextColor.GOLD)
                                        .decorate(TextDecoration.UNDERLINED)
                                        .clickEvent(ClickEvent.openUrl(changelogLinks.get(i)))
                                        .hoverEvent(Component.text("Open in browser"))
                                );

                        adventure().player(event.getPlayer()).sendMessage(changelogMsg);
                    }

                    String link = (String) updates.get("downloadLink");

                    TextComponent linkMsg = Component.text("You can download the latest version ", NamedTextColor.GRAY)
                            .append(Component.text("here", NamedTextColor.DARK_GRAY)
                                    .decorate(TextDecoration.UNDERLINED)
                                    .clickEvent(ClickEvent.openUrl(link))
                                    .hoverEvent(Component.text("Open in browser"))
                            );

                    // The download link comes from the newest entry in the list.
                    adventure().player(event.getPlayer()).sendMessage(linkMsg);

                    event.getPlayer().sendMessage("");
                }
            }
        }
    }

    /**
     * Takes the part of the Bukkit version before the first dash and parses it as major, minor and
     * patch, with missing parts set to 0. For example, "1.21.4-R0.1-SNAPSHOT" gives 1, 21, 4 and
     * returns false. It returns true from 1.21.6 upward and for any major version above 1.
     */
    private static boolean isNewer() {
        String version = Bukkit.getBukkitVersion();

        version = version.split("-")[0];

        String[] parts = version.split("\\.");

        int major = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;

        return major > 1 || (major == 1 && minor > 21) || (major == 1 && minor == 21 && patch > 5);
    }

    /**
     * Runs tellraw from the console, so message must be JSON text that the command accepts.
     */
    public void sendMessage(Player player, String message) {
        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " " + message);
    }

    @Override
    public void onDisable() {
        getLogger().info("Shutting down");
        // Data files are saved before flagging; flag() writes the cache file itself.
        saveConfig();
        try {
            loginData.save(loginDataFile);
            ipData.save(ipDataFile);

            if (!Objects.equals(config.getString("flaggingFrequency"), "MANUALLY")) flagPlayers.flag();
        } catch (IOException e) {
            // A save failure during shutdown is rethrown unchecked, which also skips closing the
            // audiences below.
            throw new RuntimeException(e);
        }
        if(this.adventure != null) {
            // Cleared after closing, so any later call to adventure() fails instead of using
            // closed audiences.
            this.adventure.close();
            this.adventure = null;
        }
    }
}
