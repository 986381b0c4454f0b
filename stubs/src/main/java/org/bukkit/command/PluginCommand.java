// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.command;

/**
 * A command from a plug-in's plugin.yml, run by the executor the plug-in sets.
 */
public class PluginCommand extends Command {

    private TabExecutor executor;

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
