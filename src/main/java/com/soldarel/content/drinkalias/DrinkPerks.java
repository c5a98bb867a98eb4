package com.soldarel.content.drinkalias;

import com.soldarel.DrinkPerksConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/** The perk catalogue and random allocation of the offered choices. */
public final class DrinkPerks {

    private DrinkPerks() {
    }

    /** The whole catalogue for one tier, cleanse included only when the drink is natively negative. */
    public static List<String> catalogue(int tier, boolean negative) {
        // Any tier outside 1 to 3 yields an empty list.
        return switch (tier) {
            case 1 -> List.of("vigor", "bread", "extra_charge", "outrun", "caffeine");
            case 2 -> negative
                    ? List.of("protect", "refill", "invert", "cleanse", "fall_king", "empty_fort")
                    : List.of("protect", "refill", "invert", "fall_king", "empty_fort");
            case 3 -> List.of("pure", "lucky", "mob_charge", "academic_poison");
            default -> List.of();
        };
    }

    /** Catalogue filtered by the configuration. */
    public static List<String> pool(int tier, boolean negative) {
        return catalogue(tier, negative).stream()
                .filter(DrinkPerksConfig::enabled)
                .toList();
    }

    /** Cost of a player's first, second or third perk. */
    public static int cost(int perksOwned) {
        // A fourth or later perk, or a negative count, costs 0.
        return switch (perksOwned) {
            case 0 -> 10;
            case 1 -> 30;
            case 2 -> 50;
            default -> 0;
        };
    }

    /** Drops offers no longer in the next tier's pool and fills up to two from the remaining perks. */
    public static void offers(DrinkEndorsementData data, DrinkEndorsementData.Profile profile,
            RandomSource random) {
        // This is refreshed on every call, so cleanse enters or leaves the tier 2 pool as the
        // drink's native sign changes.
        profile.negativeKnown = data.nativeNegative(profile.drink);

        List<String> before = List.copyOf(profile.offers);
        // The next tier is owned perks plus one. With three perks owned the pool is empty and
        // every offer is dropped.
        ArrayList<String> pool = new ArrayList<>(pool(profile.perks.size() + 1, profile.negativeKnown));

        profile.offers.removeIf(id -> !pool.contains(id));
        // Kept offers leave the pool so a draw never repeats one. Fewer than two offers remain
        // when the pool runs out.
        pool.removeAll(profile.offers);
        while (profile.offers.size() < 2 && !pool.isEmpty()) {
            profile.offers.add(pool.remove(random.nextInt(pool.size())));
        }

        // Revision moves and data is saved only when the offers changed or an offer is seen for
        // the first time.
        if ((profile.seen.addAll(profile.offers) | !before.equals(profile.offers))) {
            profile.revision++;
            data.setDirty();
        }
    }
}
