/*
 * Defines the mod's common config, with one typed value per gameplay knob. configure passes a
 * fresh builder to the private constructor, which defines every value in order, then returns that
 * instance together with the built spec. COMMON holds the instance whose fields are read for
 * current values, and COMMON_SPEC is the spec those fields belong to. The constructor pushes a
 * named section for each feature and pops it afterwards, so each key path is section-qualified.
 */
package com.soldarel;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class SoldarelConfig {
    public static final SoldarelConfig COMMON;
    public static final ModConfigSpec COMMON_SPEC;

    static {
        // The instance and the spec come from the same builder, so the fields in COMMON are the
        // values COMMON_SPEC manages.
        Pair<SoldarelConfig, ModConfigSpec> pair =
                new ModConfigSpec.Builder().configure(SoldarelConfig::new);
        COMMON = pair.getLeft();
        COMMON_SPEC = pair.getRight();
    }

    /**
     * These fields are all assigned once in the constructor and only become meaningful after the
     * spec is loaded.
     */
    public final ModConfigSpec.BooleanValue cockroachEnabled;
    public final ModConfigSpec.DoubleValue cockroachZombieSpawnChance;
    public final ModConfigSpec.BooleanValue zombieUreaBagEnabled;
    public final ModConfigSpec.DoubleValue zombieUreaBagSpawnChance;
    public final ModConfigSpec.BooleanValue pillowSleepSetsSpawn;
    public final ModConfigSpec.DoubleValue pillowStiffNeckChance;
    public final ModConfigSpec.BooleanValue stiffNeckLevelUpEnabled;
    public final ModConfigSpec.DoubleValue stiffNeckLevelUpChance;
    public final ModConfigSpec.IntValue stiffNeckHeatTicksPerLevel;
    public final ModConfigSpec.DoubleValue leatherWhipSweepRange;
    public final ModConfigSpec.DoubleValue leatherWhipSweepAngleDegrees;
    public final ModConfigSpec.DoubleValue copperBeltTopMaxEnergy;
    public final ModConfigSpec.DoubleValue schoolDeskFortuneBaseChance;
    public final ModConfigSpec.DoubleValue schoolDeskFortuneChancePerLevel;
    public final ModConfigSpec.DoubleValue schoolDeskNumbHandChanceWithoutPillow;
    public final ModConfigSpec.IntValue schoolDeskNumbHandDurationTicks;
    public final ModConfigSpec.BooleanValue schoolDeskAlarmTonePreview;
    public final ModConfigSpec.BooleanValue advancedComposterVillageReplacementEnabled;
    public final ModConfigSpec.DoubleValue advancedComposterVillageReplacementChance;
    public final ModConfigSpec.BooleanValue jadeMoonDiscGuaranteedDrop;
    public final ModConfigSpec.DoubleValue verminNecklaceDropChance;

    private SoldarelConfig(ModConfigSpec.Builder builder) {
        // Keys defined here land under "cockroach", giving paths such as "cockroach.enabled".
        builder.push("cockroach");
        this.cockroachEnabled = builder
                .comment("Whether cockroaches can spawn from dying zombies.")
                .define("enabled", false);
        // The chance is limited to the range 0.0 to 1.0.
        this.cockroachZombieSpawnChance = builder
                .comment("Chance for a dying zombie to spawn a cockroach. 0.02 means 2%.")
                .defineInRange("zombie_spawn_chance", 0.02D, 0.0D, 1.0D);
        builder.pop();

        // This section reuses the key name "zombie_spawn_chance" from cockroach; the two do not
        // clash because they sit in different sections.
        builder.push("urea_bag");
        this.zombieUreaBagEnabled = builder
                .comment("Whether newly spawned zombies can carry urea bags.")
                .define("zombie_enabled", false);
        this.zombieUreaBagSpawnChance = builder
                .comment("Chance for a newly spawned zombie to carry a urea bag. 0.03 means 3%.")
                .defineInRange("zombie_spawn_chance", 0.03D, 0.0D, 1.0D);
        builder.pop();

        builder.push("pillow");
        // This is off by default.
        this.pillowSleepSetsSpawn = builder
                .comment("Whether sleeping on a pillow block saves the player's respawn point.")
                .define("sleep_sets_spawn", false);
        this.pillowStiffNeckChance = builder
                .comment("Chance to get stiff neck after sleeping on a pillow block. 0.25 means 25%.")
                .defineInRange("stiff_neck_chance", 0.25D, 0.0D, 1.0D);
        this.stiffNeckLevelUpEnabled = builder
                .comment("Whether violent head movement while stiff-necked can increase the stiff neck level.")
                .define("stiff_neck_level_up_enabled", true);
        this.stiffNeckLevelUpChance = builder
                .comment("Chance per painful fast turn to increase stiff neck level. 0.12 means 12%.")
                .defineInRange("stiff_neck_level_up_chance", 0.12D, 0.0D, 1.0D);
        // At 20 ticks per second the range 20 to 1200 is 1 to 60 seconds, and the default of 100
        // is 5 seconds.
        this.stiffNeckHeatTicksPerLevel = builder
                .comment("Ticks near heat needed to reduce stiff neck by one level.")
                .defineInRange("stiff_neck_heat_ticks_per_level", 100, 20, 1200);
        builder.pop();

        builder.push("leather_whip");
        // The range is limited to 1 to 8 blocks.
        this.leatherWhipSweepRange = builder
                .comment("Leather whip sweep range in blocks.")
                .defineInRange("sweep_range", 2.75D, 1.0D, 8.0D);
        // The range is 10 to 180 degrees for the whole sweep.
        this.leatherWhipSweepAngleDegrees = builder
                .comment("Leather whip total sweep angle in degrees.")
                .defineInRange("sweep_angle_degrees", 70.0D, 10.0D, 180.0D);
        builder.pop();

        builder.push("copper_belt");
        // The range is 1 to 30.
        this.copperBeltTopMaxEnergy = builder
                .comment("Maximum top energy charged by the copper belt.")
                .defineInRange("top_max_energy", 6.0D, 1.0D, 30.0D);
        builder.pop();

        builder.push("school_desk");
        // The base chance and the per-level chance are each limited to 0..1 separately, so nothing
        // in the spec caps their sum.
        this.schoolDeskFortuneBaseChance = builder
                .comment("Base chance for fortune enchanted books on a school desk to duplicate furnace/brewing outputs. 0.025 means 2.5%.")
                .defineInRange("fortune_extra_output_base_chance", 0.025D, 0.0D, 1.0D);
        this.schoolDeskFortuneChancePerLevel = builder
                .comment("Additional chance per fortune level for school desk extra outputs. 0.01 means +1% per level.")
                .defineInRange("fortune_extra_output_chance_per_level", 0.01D, 0.0D, 1.0D);
        this.schoolDeskNumbHandChanceWithoutPillow = builder
                .comment("Chance to get numb hand after a successful desk sleep without a pillow on that desk. 0.20 means 20%.")
                .defineInRange("numb_hand_chance_without_pillow", 0.20D, 0.0D, 1.0D);
        // The upper bound of 20 * 60 * 30 is 36000 ticks, which is 30 minutes at 20 ticks per
        // second.
        this.schoolDeskNumbHandDurationTicks = builder
                .comment("Duration in ticks of numb hand caused by sleeping on a desk without a pillow. 600 means 30 seconds.")
                .defineInRange("numb_hand_duration_ticks", 600, 1, 20 * 60 * 30);
        this.schoolDeskAlarmTonePreview = builder
                .comment("Whether using an item to set a school-desk alarm tone plays a short preview sound.")
                .define("alarm_tone_preview", true);
        builder.pop();

        builder.push("advanced_composter");
        // This and the chance below belong to the same "advanced_composter" section.
        this.advancedComposterVillageReplacementEnabled = builder
                .comment("Whether village farm composters can be replaced with advanced composters in new chunks.")
                .define("village_replacement_enabled", true);
        this.advancedComposterVillageReplacementChance = builder
                .comment("Chance for a village farm composter to become an advanced composter. 0.25 means 25%.")
                .defineInRange("village_replacement_chance", 0.25D, 0.0D, 1.0D);
        builder.pop();

        builder.push("jade_rabbit");
        // This is on by default.
        this.jadeMoonDiscGuaranteedDrop = builder
                .comment("Whether a skeleton-killed creeper on a full moon is guaranteed to drop the Jade Moon music disc. Disabling this leaves vanilla music-disc drops unchanged.")
                .define("jade_moon_disc_guaranteed_drop", true);
        builder.pop();

        builder.push("vermin");
        // This is the only value in the file given an explicit translation key, which is set
        // before the comment.
        this.verminNecklaceDropChance = builder
                .translation("soldarel.configuration.necklace_drop_chance")
                .comment("Chance for a dying silverfish or currently Vermin-morphed living entity (including players) to drop one silverfish necklace. 0.0125 means 1.25%; 0 disables the drop.",
                        "One roll per death, even for a morphed silverfish. Respects doMobLoot and no-loot deaths; keepInventory only governs existing player inventory.")
                .defineInRange("necklace_drop_chance", 0.0125D, 0.0D, 1.0D);
        builder.pop();
    }
}
