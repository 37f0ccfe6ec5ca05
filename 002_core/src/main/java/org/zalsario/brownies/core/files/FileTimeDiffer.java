/*
 * Decides from the modification times of a source and a target whether the target must be updated.
 * The IFileTimeDiffer strategies compare the source time with the target time, or compare one side
 * with a fixed time field. The two static factories turn a predicate on one time into a predicate
 * on a pair of times, testing the first item for the source variant and the second for the target
 * variant.
 */
package org.zalsario.brownies.core.files;

import java.time.ZonedDateTime;
import java.util.function.Predicate;

import org.zalsario.brownies.core.objects.Pair;

public class FileTimeDiffer {

    public static interface IFileTimeDiffer {

        public boolean needsUpdate(ZonedDateTime srcTime, ZonedDateTime tgtTime);

    }

    public static class IsSourceNewerThanTarget implements IFileTimeDiffer {

        @Override
        public boolean needsUpdate(ZonedDateTime srcTime, ZonedDateTime tgtTime) {
            // Synchronize if source file is newer than target
            return (srcTime.isAfter(tgtTime));
        }

    }

    /**
     * The target time is ignored here; only the source time and the time held in the field are
     * compared.
     */
    public static class IsSourceNewerThan implements IFileTimeDiffer {

        ZonedDateTime time;

        @Override
        public boolean needsUpdate(ZonedDateTime srcTime, ZonedDateTime tgtTime) {
            return (srcTime.isAfter(this.time));
        }

    }

    public static class IsTargetOlderThan implements IFileTimeDiffer {

        ZonedDateTime time;

        @Override
        public boolean needsUpdate(ZonedDateTime srcTime, ZonedDateTime tgtTime) {
            return (tgtTime.isBefore(this.time));
        }

    }

    public static Predicate<Pair<ZonedDateTime>> createSourceTimeDiffer(Predicate<ZonedDateTime> sourceTimePred) {
        return (
            pair -> sourceTimePred.test(pair.getItem0())
        );
    }

    public static Predicate<Pair<ZonedDateTime>> createTargetTimeDiffer(Predicate<ZonedDateTime> targetTimePred) {
        return (
            pair -> targetTimePred.test(pair.getItem1())
        );
    }

}
