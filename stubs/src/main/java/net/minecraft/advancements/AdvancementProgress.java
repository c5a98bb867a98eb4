// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Which criteria of one advancement a player has done. */
public class AdvancementProgress {
    private AdvancementRequirements requirements = new AdvancementRequirements(List.of());
    private final Set<String> done = new LinkedHashSet<>();

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
    }

    public boolean isDone() {
        return requirements.test(done::contains);
    }

    /** Marks the criterion done; false if it is unknown or already done. */
    public boolean grantProgress(String criterion) {
        return requirements.requirements().stream().anyMatch(group -> group.contains(criterion)) && done.add(criterion);
    }

    public Iterable<String> getRemainingCriteria() {
        Set<String> remaining = new LinkedHashSet<>();
        requirements.requirements().forEach(remaining::addAll);
        remaining.removeAll(done);
        return remaining;
    }

    /** "done/total" for an advancement of several requirements not yet done; null otherwise. */
    @Nullable
    public Component getProgressText() {
        return requirements.size() <= 1 || isDone() ? null
                : Component.translatable("advancements.progress", requirements.count(done::contains), requirements.size());
    }
}
