/*
 * Runs a server-authoritative menu for binding a drink alias to the player and buying perks with a
 * coupon. The server constructor fills the sample from the saved profile, and clicks choose a new
 * sample. Edit packets reach edit, which checks rules and costs, records a response code and calls
 * sync. sync copies the profile into the menu fields and sends them as MenuState, and apply reads
 * that tag back on the client with size caps. The menu stays valid only while the coupon it was
 * opened with remains in its slot.
 */
package com.soldarel.content.drinkalias;

import com.soldarel.content.drinkalias.effects.CouponState;
import com.soldarel.content.drinkalias.effects.DrinkEligibility;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DrinkCouponMenu extends AbstractContainerMenu {
    public final Player player;
    public String nickname = "";
    public List<String> offers = List.of();
    public List<String> perks = List.of();
    public List<String> seen = List.of();
    /**
     * Result code of the last operation, sent with every sync and reset to 0 at the start of edit
     * and when a new sample is picked.
     */
    public int response;
    /**
     * Raised on each sample change and again by each sync, so every state packet carries a new
     * value.
     */
    public int revision;
    public boolean bound;

    /**
     * locked is the inventory index the coupon occupied when the menu opened; ticket is that exact
     * stack instance, used on the server for identity checks and to set the plus flag.
     */
    private final int locked;
    private final ItemStack ticket;
    /**
     * Single ghost slot showing the chosen drink; its slot refuses placement and pickup, so only
     * the constructor, clicked and edit change it.
     */
    private final SimpleContainer sample = new SimpleContainer(1);
    /**
     * Tick of the last accepted edit; the minimum value lets the first edit through.
     */
    private long lastEdit = Long.MIN_VALUE;

    public DrinkCouponMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, buffer.readVarInt());
    }

    public DrinkCouponMenu(int id, Inventory inventory, int slot) {
        super(DrinkEndorsementContent.MENU.get(), id);
        this.player = inventory.player;
        this.locked = slot;
        // An out-of-range slot from the open buffer yields an empty ticket, which fails
        // stillValid.
        this.ticket = slot >= 0 && slot < inventory.getContainerSize()
                ? inventory.getItem(slot) : ItemStack.EMPTY;

        addSlot(new Slot(sample, 0, 14, 34) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) { return false; }
        });

        // Menu slot 0 is the sample, slots 1 to 27 map to inventory indices 9 to 35, and slots 28
        // to 36 map to hotbar indices 0 to 8.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, 9 + row * 9 + column, 9 + column * 18, 136 + row * 18));
        }

        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 9 + column * 18, 194));

        if (player instanceof ServerPlayer serverPlayer) {
            DrinkEndorsementData.Profile profile = DrinkEndorsement.profile(serverPlayer);
            nickname = profile.nickname;

            // Shows the already bound drink; an unparseable id leaves the sample empty.
            if (!profile.drink.isEmpty()) {
                ResourceLocation item = ResourceLocation.tryParse(profile.drink);
                if (item != null)
                    sample.setItem(0, new ItemStack(BuiltInRegistries.ITEM.get(item)));
            }
        }
    }

    public ItemStack sample() { return sample.getItem(0); }

    public ItemStack coupon() {
        return locked >= 0 && locked < player.getInventory().getContainerSize()
                ? player.getInventory().getItem(locked) : ItemStack.EMPTY;
    }

    public boolean isPlus() { return CouponState.isPlus(coupon()); }

    @Override
    public boolean stillValid(Player p) {
        return p == player && p.isAlive() && !p.isSpectator()
                && coupon().is(DrinkEndorsementContent.COUPON.get())
                // На сервере купон в слоте должен быть тем же экземпляром, что и при открытии.
                && (p.level().isClientSide || coupon() == ticket);
    }

    // Быстрое перемещение отключено.
    @Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }

    @Override
    public void clicked(int index, int button, ClickType clickType, Player p) {
        // Replaces the default click handling entirely, so a click never moves items; only PICKUP
        // and QUICK_MOVE on an existing slot are considered.
        if (!stillValid(p) || index < 0 || index >= slots.size()
                || (clickType != ClickType.PICKUP && clickType != ClickType.QUICK_MOVE)) return;

        // Пока напиток привязан, образец сменить нельзя.
        if (player instanceof ServerPlayer serverPlayer && !DrinkEndorsement.profile(serverPlayer).drink.isEmpty()) {
            response = 12;
            sync();
            return;
        }

        // The client uses the synced bound flag to refuse the same clicks the server refuses
        // above, without a reply.
        if (player.level().isClientSide && bound) return;

        // Правый клик по образцу очищает его.
        if (index == 0 && button == 1) {
            sample.setItem(0, ItemStack.EMPTY);
            broadcastChanges();
            return;
        }

        // Clicking the sample takes the stack on the cursor, and clicking an inventory slot takes
        // that slot's stack. A drink is copied as a single item, and the original stays where it
        // was.
        ItemStack candidate = index == 0 ? getCarried() : getSlot(index).getItem();
        if (DrinkEligibility.isDrink(candidate)) {
            sample.setItem(0, candidate.copyWithCount(1));
            response = 0;
            revision++;
            broadcastChanges();
            sync();
        }
    }

    /**
     * Creative players skip both the level check and the level cost.
     */
    private boolean afford(ServerPlayer player, int levels) {
        return player.getAbilities().instabuild || player.experienceLevel >= levels;
    }

    private void charge(ServerPlayer player, int levels) {
        if (!player.getAbilities().instabuild) player.giveExperienceLevels(-levels);
    }

    public void edit(int action, String text, int choice) {
        if (!(player instanceof ServerPlayer serverPlayer) || !stillValid(serverPlayer)
                || action < 0 || action > 3) return;

        // Accepts at most one edit per server tick; a second request in the same tick is dropped
        // without a sync.
        long now = serverPlayer.server.getTickCount();
        if (now == lastEdit) return;
        lastEdit = now;

        DrinkEndorsementData data = DrinkEndorsementData.get(serverPlayer.serverLevel());
        DrinkEndorsementData.Profile profile = DrinkEndorsement.profile(serverPlayer);
        response = 0;

        // Action 3 unbinds, 0 binds, 1 upgrades the coupon, and 2 buys the offered perk at choice.
        if (action == 3) {
            if (data.unbind(profile)) {
                sample.setItem(0, ItemStack.EMPTY);
                response = 11;
                DrinkEndorsement.changed(serverPlayer);
            } else response = 7;
        } else if (action == 0) {
            // Surrounding whitespace is removed before validation. The checks then run in a fixed
            // order and the first failure sets the code: an empty sample gives 2 even if the
            // nickname is also invalid.
            text = text.strip();

            if (!DrinkEligibility.isDrink(sample())) response = 2;
            else if (!DrinkEndorsementData.validNickname(text)) response = 3;
            else {
                ResourceLocation drink = BuiltInRegistries.ITEM.getKey(sample().getItem());
                DrinkEndorsementData.Profile owner = data.byDrink(drink);

                if (!profile.drink.isEmpty() && !profile.drink.equals(drink.toString())) response = 12;
                else if (owner != null && !owner.owner.equals(serverPlayer.getUUID())) response = 4;
                else if (!afford(serverPlayer, 5)) response = 5;
                else if (profile.drink.equals(drink.toString()) && profile.nickname.equals(text))
                    response = 1;
                else {
                    // A new drink clears the negative flag and the perk offers tied to the old
                    // one.
                    boolean rebound = !profile.drink.equals(drink.toString());
                    charge(serverPlayer, 5);
                    if (rebound) {
                        profile.negativeKnown = false;
                        profile.offers.clear();
                    }
                    if (DrinkEligibility.knownNegative(sample()))
                        data.noteNativeNegative(sample());
                    data.bind(profile, drink.toString(), text);
                    // Read after bind, so negativeKnown reflects the profile's new drink.
                    profile.negativeKnown = data.nativeNegative(profile.drink);
                    DrinkEndorsement.skin(serverPlayer, profile);
                    DrinkMilestones.endorsed(serverPlayer, sample());
                    response = 1;
                    DrinkEndorsement.changed(serverPlayer);
                }
            }
        } else if (profile.drink.isEmpty()) {
            response = 7;
        } else if (action == 1) {
            if (isPlus()) response = 8;
            else if (!afford(serverPlayer, 30)) response = 5;
            else {
                charge(serverPlayer, 30);
                // ticket can be written directly because stillValid confirmed it is the same
                // instance as coupon().
                CouponState.setPlus(ticket, true);
                response = 1;
            }
        } else if (!isPlus()) {
            response = 8;
        } else if (profile.perks.size() >= 3) {
            response = 9;
        } else {
            // Выбор принимается, только если предложение под этим номером не изменилось.
            String expected = choice >= 0 && choice < profile.offers.size()
                    ? profile.offers.get(choice) : "";
            // Offers may be regenerated here. expected was taken before the call, so if the entry
            // at choice changed, the purchase is refused with 10 instead of buying a perk the
            // player never saw.
            DrinkPerks.offers(data, profile, serverPlayer.getRandom());

            if (choice < 0 || choice >= profile.offers.size()
                    || !profile.offers.get(choice).equals(expected)) {
                response = 10;
            } else if (!afford(serverPlayer,
                    DrinkPerks.cost(profile.perks.size()))) {
                response = 5;
            } else {
                // The cost comes from the perk count before the add, so it matches the value
                // afford just checked.
                charge(serverPlayer, DrinkPerks.cost(profile.perks.size()));
                profile.perks.add(profile.offers.get(choice));
                profile.offers.clear();
                profile.revision++;
                response = 1;
                DrinkEndorsement.changed(serverPlayer);
            }
        }

        if (response == 1 || response == 11) serverPlayer.serverLevel().playSound(null,
                serverPlayer.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.5F, 1.1F);

        // Pushes the coupon stack change, such as the plus flag, through the player's inventory
        // menu as well as this one.
        serverPlayer.inventoryMenu.broadcastChanges();
        broadcastChanges();
        sync();
    }

    public void sync() {
        // Only the server sends; on the client this returns at once, so the sync call in clicked
        // does nothing there.
        if (!(player instanceof ServerPlayer serverPlayer) || !stillValid(serverPlayer)) return;

        DrinkEndorsementData data = DrinkEndorsementData.get(serverPlayer.serverLevel());
        DrinkEndorsementData.Profile profile = DrinkEndorsement.profile(serverPlayer);
        if (isPlus() && !profile.drink.isEmpty()) DrinkPerks.offers(data, profile, serverPlayer.getRandom());
        // The non-short-circuit | makes both addAll calls run, so offers are recorded as seen even
        // when perks added nothing; the data is marked dirty if either call changed it.
        if (profile.seen.addAll(profile.perks) | profile.seen.addAll(profile.offers)) data.setDirty();
        nickname = profile.nickname;
        offers = List.copyOf(profile.offers);
        perks = List.copyOf(profile.perks);
        seen = List.copyOf(profile.seen);
        bound = !profile.drink.isEmpty();

        CompoundTag state = new CompoundTag();
        state.putBoolean("Bound", bound);
        state.putString("Nickname", profile.nickname);
        state.putInt("Response", response);
        // The pre-increment gives each packet a revision above every earlier one from this menu.
        state.putInt("Revision", ++revision);

        ListTag offerList = new ListTag();
        profile.offers.forEach(offer -> offerList.add(StringTag.valueOf(offer)));
        state.put("Offers", offerList);

        ListTag perkList = new ListTag();
        profile.perks.forEach(perk -> perkList.add(StringTag.valueOf(perk)));
        state.put("Perks", perkList);

        ListTag seenList = new ListTag();
        profile.seen.forEach(perk -> seenList.add(StringTag.valueOf(perk)));
        state.put("Seen", seenList);

        PacketDistributor.sendToPlayer(serverPlayer,
                new DrinkAliasNetwork.MenuState(containerId, state));
    }

    /**
     * Client side: overwrites the fields from a MenuState tag, keeping at most 2 offers, 3 perks
     * and 32 seen entries.
     */
    public void apply(CompoundTag tag) {
        bound = tag.getBoolean("Bound");
        nickname = tag.getString("Nickname");
        response = tag.getInt("Response");
        revision = tag.getInt("Revision");
        offers = read(tag, "Offers", 2);
        perks = read(tag, "Perks", 3);
        seen = read(tag, "Seen", 32);
    }

    private static List<String> read(CompoundTag tag, String key, int max) {
        // A missing key or a list of another element type reads as empty, which yields an empty
        // result.
        ListTag list = tag.getList(key, net.minecraft.nbt.Tag.TAG_STRING);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Math.min(max, list.size()); i++) out.add(list.getString(i));
        return List.copyOf(out);
    }
}
