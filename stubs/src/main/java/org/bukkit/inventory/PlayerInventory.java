// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 36 storage slots (the first nine form the hotbar), four armour slots and the off hand.
 */
public class PlayerInventory {

    private ItemStack[] storage = new ItemStack[36];
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;
    private int heldSlot;

    /** Fills matching stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            for (int slot = 0; slot < storage.length && amount > 0; slot++) {
                if (item.isSimilar(storage[slot])) {
                    int moved = Math.max(0, Math.min(amount, item.getMaxStackSize() - storage[slot].getAmount()));
                    storage[slot].setAmount(storage[slot].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < storage.length && amount > 0; slot++) {
                if (storage[slot] == null) {
                    storage[slot] = item.clone();
                    storage[slot].setAmount(Math.min(amount, item.getMaxStackSize()));
                    amount -= storage[slot].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Storage, then armour, then the off hand. */
    public ItemStack[] getContents() {
        ItemStack[] contents = Arrays.copyOf(storage, storage.length + armor.length + 1);
        System.arraycopy(armor, 0, contents, storage.length, armor.length);
        contents[contents.length - 1] = offHand;
        return contents;
    }

    public ItemStack[] getStorageContents() {
        return storage.clone();
    }

    public void setStorageContents(ItemStack[] items) {
        // Longer arrays are cut to 36 here; Bukkit throws instead.
        storage = Arrays.copyOf(items, 36);
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        // Longer arrays are cut to 4 here; Bukkit throws instead.
        armor = Arrays.copyOf(items, 4);
    }

    public ItemStack getItemInOffHand() {
        // An empty off hand gives null here; Bukkit gives an air stack.
        return offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        // Any number is kept here; Bukkit throws unless it is 0 to 8.
        heldSlot = slot;
    }

    public void clear() {
        storage = new ItemStack[36];
        armor = new ItemStack[4];
        offHand = null;
    }
}
