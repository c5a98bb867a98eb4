// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.advancements;

import java.util.List;
import java.util.function.Predicate;

/** Groups of criterion names: an advancement is done when each group has one criterion done. */
public record AdvancementRequirements(List<List<String>> requirements) {
    public int size() {
        return requirements.size();
    }

    public boolean test(Predicate<String> done) {
        return !requirements.isEmpty() && requirements.stream().allMatch(group -> group.stream().anyMatch(done));
    }

    public int count(Predicate<String> done) {
        return (int) requirements.stream().filter(group -> group.stream().anyMatch(done)).count();
    }
}
