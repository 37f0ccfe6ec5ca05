package org.zalsario.brownies.core.diff;

import java.util.Collection;
import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.KeyCollection;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.stat.CountTools;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diff between two lists.
 * <p>Customizable options:
 * <ul>
 * <li>The <code>lookahead</code> parameter allows to specify the maximum number of
 * neighbor elements in the lists to be considered for detection
 * of added, deleted or changed elements.
 * </li>
 *
 * <li>The parameter <code>allowReorder</code> specifies if the lists may be reordered.
 * If set to <code>false</code> the lists are not allowed
 * to be reordered (i.e. change positions).<br>
 * In this case the order of the corresponding elements is identical in both lists.
 * </li>
 * </ul></p>
 */
public class ListDiff<T> {

    /**
     * Only the elements are compared, never their positions, so a hash-based collection of ElemRef
     * merges equal values found at different indexes; equals below must stay in step with this.
     */
    final static Logger LOG = LoggerFactory.getLogger(ListDiff.class);

    /** Maximum search range. */
    int lookahead = 20;

    /** Whether only differences shall be returned. */
    DiffOnly diffOnly = new DiffOnly();

    /** Whether a null result is returned when all elements are equal. */
    boolean returnNullIfEquals;

    /** Whether to allow reorder of the lists. */
    boolean allowReorder;


    /** Elements in list 1. */
    IList<T> coll1;
    /** Elements in list 2. */
    IList<T> coll2;

    /** All (extended) diff pairs ({@link #getListPairElem}, {@link #doDiffList}). */
    IList<DiffPair<ElemRef<T>>> diffList;

    /** Whether the lists are equal. */
    boolean equals;


    /** Head list of extended diff pairs. */
    IList<DiffPair<ElemRef<T>>> headList;

    /** Tail list of extended diff pairs. */
    IList<DiffPair<ElemRef<T>>> tailList;

    /** Remaining elements in list 1. */
    IList<ElemRef<T>> list1;
    /** Remaining elements in list 2. */
    IList<ElemRef<T>> list2;


    public static <T> ListDiff<T> create(List<T> list1, List<T> list2) {
        return new ListDiff<>(list1, list2);
    }

    public ListDiff(Collection<T> coll1, Collection<T> coll2) {
        // ElemRef indexes refer to positions in coll1 and coll2, which checkResultElem reads back.
        this.coll1 = GapList.create(coll1);
        this.coll2 = GapList.create(coll2);
    }

    ListDiff<T> setDiffOnly(DiffOnly diffOnly) {
        init();
        this.diffOnly = CheckTools.checkNonNull(diffOnly);
        return this;
    }

    public ListDiff<T> setDiffOnly(boolean diffOnly) {
        init();
        this.diffOnly.setDiffOnly(diffOnly);
        return this;
    }

    public ListDiff<T> setDiffOnly(int window) {
        init();
        this.diffOnly.setDiffOnly(window);
        return this;
    }

    public ListDiff<T> setDiffOnly(int windowBefore, int windowAfter) {
        init();
        this.diffOnly.setDiffOnly(windowBefore, windowAfter);
        return this;
    }

    public ListDiff<T> setAllowReorder(boolean allowReorder) {
        init();
        this.allowReorder = allowReorder;
        return this;
    }

    public ListDiff<T> setLookahead(int lookahead) {
        init();
        this.lookahead = lookahead;
        return this;
    }

    /**
     * Every setter calls this first, so a changed option is never served from a stale result.
     */
    void init() {
        diffList = null;
    }

    // Flags reset when new properties are set:
    // setDiffOnly, setAllowReorder, setLookAhead
    //
    // Properties not affecting the result:
    // none
    //
    // Main method:
    // diffAsPairElem() -> internally/plainly computed when needed -> internally cached/can be reset if new properties are set
    // isEquals() -> redirects main methods -> internally/plainly computed when needed

    /**
     * Return diff pairs.<br>
     * Main method
     * @return the list of diff pairs.
     */
    public IList<DiffPair<T>> diffAsPairElem() {
        doDiffList();
        return getListPairElem(diffList);
    }

    /**
     * Return list of extended diff pairs.<br>
     * Main method
     * @return list of extended diff pairs.
     */
    public IList<DiffPair<ElemRef<T>>> diffAsPairElemRef() {
        doDiffList();
        return diffList;
    }

    /**
     * Return whether the lists are equal.
     * @return whether the lists are equal.
     */
    public boolean isEquals() {
        doDiffList();
        return equals;
    }

    /**
     * Check whether the lists are equal, throw an exception otherwise.
     */
    public void checkEquals() {
        CheckTools.check(isEquals(), toString());
    }

    void doDiffList() {
        // A non-null diffList is the cached result; setters clear it through init so the next
        // query recomputes.
        if (diffList != null)
            return;

        doDiff();
        applyDiffOnly();
    }

    void applyDiffOnly() {
        // With windows left at 0, only the unequal pairs are kept.
        if (!diffOnly.diffOnly)
            return;

        IList<DiffPair<ElemRef<T>>> diffsOnly = GapList.create();

        // lastAdd keeps overlapping windows from adding a pair twice. Example with windowBefore=1,
        // windowAfter=1 and differences at 3 and 4: i=3 adds 2,3; i=4 adds only 4; i=5 is added as
        // the trailing window.
        int lastAdd = -1;
        int toAdd = 0;
        for (int i = 0; i < diffList.size(); i++) {
            DiffPair<ElemRef<T>> diff = diffList.get(i);
            if (!equalsElemRefPair(diff)) {
                int start = Math.max(i - diffOnly.windowBefore, lastAdd + 1);
                for (int j = start; j <= i; j++) {
                    diffsOnly.add(diffList.get(j));
                }
                lastAdd = i;
                // Every new difference restarts the trailing window, so runs of differences extend
                // it.
                toAdd = diffOnly.windowAfter;
            } else if (toAdd > 0) {
                diffsOnly.add(diffList.get(i));
                lastAdd = i;
                toAdd--;
            }
        }
        diffList = diffsOnly;
    }

    void doDiff() {
        // Reset on every run, because the cache can be cleared by a setter and the diff
        // recomputed.
        equals = true;
        diffList = GapList.create();
        headList = GapList.create();
        tailList = GapList.create();

        list1 = GapList.create();
        for (int i = 0; i < coll1.size(); i++) {
            list1.add(new ElemRef<T>(coll1.get(i), i));
        }

        list2 = GapList.create();
        for (int i = 0; i < coll2.size(); i++) {
            list2.add(new ElemRef<T>(coll2.get(i), i));
        }

        // Loop until one of the lists has no elements left
        while (true) {
            // Equal heads go before equal tails so the tail scan only sees what the head scan
            // left. Both run again after each step because a removal can expose new equal ends.
            removeEqualsHead();
            removeEqualsTail();

            // If no elements left, we are done
            if (list1.size() == 0 || list2.size() == 0)
                break;
            // Reaching here means both lists still hold unmatched elements, so the result can no
            // longer be equal.
            equals = false;

            ElemRef<T> elem1 = getElemRef(list1, 0);
            ElemRef<T> elem2 = getElemRef(list2, 0);

            // Find index of first elem #1 in list #2 (None index is -1)
            int index1 = indexOf(list2, elem1);
            // Find index of first elem #2 in list #1 (None index is -1)
            int index2 = indexOf(list1, elem2);

            if (allowReorder) {
                if (index1 >= 0 && index2 >= 0) {
                    // Found swap
                    headList.add(new DiffPair<ElemRef<T>>(elem1, getElemRef(list2, index1)));
                    headList.add(new DiffPair<ElemRef<T>>(getElemRef(list1, index2), elem2));
                    // index2 is at least 1, so removing it before position 0 keeps both positions
                    // valid; the reverse order would shift the element at index2 down by one.
                    list1.remove(index2);
                    list1.remove(0);
                    list2.remove(index1);
                    list2.remove(0);
                    continue;
                } else {
                    // If not swap found, we remove first elements from lists
                    if (index1 == -1) {
                        headList.add(new DiffPair<ElemRef<T>>(elem1, null));
                        list1.remove(0);
                    }
                    if (index2 == -1) {
                        headList.add(new DiffPair<ElemRef<T>>(null, elem2));
                        list2.remove(0);
                    }
                    continue;
                }
            }

            // Changed when neither first element is found within lookahead, or when each sits at
            // position 1 of the other list (e.g. [a,b,...] vs [b,a,...]). Neither index can be 0
            // here, because removeEqualsHead has just removed equal heads.
            boolean both = false; // True if elem1 and elem2 are paired as changed

            // Determine if the elements should be deleted / added or paired as changed
            if (index1 == -1 && index2 == -1 || index1 == 1 && index2 == 1) {
                // Pair both elements as changed
                both = true;
            } else if (index1 == -1 || (index2 != -1 && index1 >= index2)) {
                // The element #1 was not found or #2 was found earlier so treat #1 as deleted element
                index2 = Math.min(index2, lookahead);
                // Positions 1..index2-1 are the list1 elements that would be skipped by deleting
                // elem1. If one of them also occurs in list2 before index2, elem1 and elem2 are
                // paired as changed instead.
                for (int i = 1; i < index2; i++) {
                    ElemRef<T> elem = list1.get(i);
                    // This is the list's own indexOf, not the lookahead-limited one above, so it
                    // searches the whole of list2.
                    int index = list2.indexOf(elem);
                    if (index != -1) {
                        if (index < index2) {
                            both = true;
                            break;
                        }
                    }
                }
                if (!both) {
                    // Merge practice: check last element of headList
                    DiffPair<ElemRef<T>> elemBoth = getLastElemBoth();
                    // If the last head pair is a change (x, y) and y equals elem1, it is rewritten
                    // as x deleted plus (elem1, y). The equal values are then paired and indexes
                    // on both sides still increase.
                    if ((elemBoth != null) && IsEqualValue(elemBoth.getItem1(), elem1)) {
                        // convert to a more understandable change:
                        headList.removeLast();
                        headList.add(new DiffPair<ElemRef<T>>(elemBoth.getItem0(), null));
                        headList.add(new DiffPair<ElemRef<T>>(elem1, elemBoth.getItem1()));
                    } else {
                        headList.add(new DiffPair<ElemRef<T>>(elem1, null));
                    }
                    list1.remove(0);
                }
            } else if (index2 == -1 || (index1 != -1 && index2 > index1)) {
                // The element #2 was not found or #1 was found earlier so treat #2 as added element
                index1 = Math.min(index1, lookahead);
                // Mirror of the delete case: if a list2 element before index1 occurs in list1
                // before index1, pair as changed rather than adding elem2.
                for (int i = 1; i < index1; i++) {
                    ElemRef<T> elem = list2.get(i);
                    int index = list1.indexOf(elem);
                    if (index != -1) {
                        if (index < index1) {
                            both = true;
                            break;
                        }
                    }
                }
                if (!both) {
                    // Merge practice: check last element of headList
                    DiffPair<ElemRef<T>> elemBoth = getLastElemBoth();
                    if ((elemBoth != null) && IsEqualValue(elemBoth.getItem0(), elem2)) {
                        // convert to a more understandable change:
                        headList.removeLast();
                        headList.add(new DiffPair<ElemRef<T>>(null, elemBoth.getItem1()));
                        headList.add(new DiffPair<ElemRef<T>>(elemBoth.getItem0(), elem2));
                    } else {
                        headList.add(new DiffPair<ElemRef<T>>(null, elem2));
                    }
                    list2.remove(0);
                }
            } else {
                // The three conditions above cover every combination of index1 and index2.
                assert false;
            }
            if (both) {
                headList.add(new DiffPair<ElemRef<T>>(elem1, elem2));
                list1.remove(0);
                list2.remove(0);
            }
        }

        // if remaining elements, consider leftover as added or deleted as one list is at its end
        if (list1.size() == 0) {
            for (ElemRef<T> elem2 : list2) {
                headList.add(new DiffPair<ElemRef<T>>(null, elem2));
                equals = false;
            }
        } else if (list2.size() == 0) {
            for (ElemRef<T> elem1 : list1) {
                headList.add(new DiffPair<ElemRef<T>>(elem1, null));
                equals = false;
            }
        }

        // headList holds pairs in index order from the front and tailList from the back, so
        // concatenating them gives the whole diff.
        diffList.addAll(headList);
        diffList.addAll(tailList);

        // Both checks return true and consist of assert statements, so they only verify anything
        // when assertions are enabled.
        checkResultElem(diffList);
        // Swaps put pairs out of index order, so the monotonic check is only done when reordering
        // is off.
        if (!allowReorder) {
            checkResultIndex(diffList);
        }
    }

    DiffPair<ElemRef<T>> getLastElemBoth() {
        DiffPair<ElemRef<T>> elemBoth = headList.peekLast();
        // Only a pair with both sides set is a candidate for merging; additions and deletions
        // yield null.
        if ((elemBoth != null) && (elemBoth.getItem0() != null) && (elemBoth.getItem1() != null)) {
            return elemBoth;
        } else
            return null;
    }

    boolean checkResultElem(IList<DiffPair<ElemRef<T>>> diffs) {
        // make sure the elements in the diff pairs match the elements of coll1/coll2 at their index
        for (DiffPair<ElemRef<T>> pair : diffs) {
            assert pair.getItem0() == null || ObjectTools.equals(coll1.get(pair.getItem0().getIndex()), pair.getItem0().getElem());
            assert pair.getItem1() == null || ObjectTools.equals(coll2.get(pair.getItem1().getIndex()), pair.getItem1().getElem());
        }
        return true;
    }

    boolean checkResultIndex(IList<DiffPair<ElemRef<T>>> diffs) {
        // make sure the indexes of each side increase strictly monotonically
        ElemRef<T> elem0 = null;
        ElemRef<T> elem1 = null;
        for (DiffPair<ElemRef<T>> pair : diffs) {
            if (pair.getItem0() != null) {
                assert elem0 == null || elem0.getIndex() < pair.getItem0().getIndex();
                elem0 = pair.getItem0();
            }
            if (pair.getItem1() != null) {
                assert elem1 == null || elem1.getIndex() < pair.getItem1().getIndex();
                elem1 = pair.getItem1();
            }
        }
        return true;
    }

    /**
     * Return whether or not elements in pair are equal.
     * @param pair pair of elements
     * @return whether or not elements in pair are equal
     */
    boolean equalsElemRefPair(DiffPair<ElemRef<T>> pair) {
        T elem1 = null;
        if (pair.getItem0() != null) {
            elem1 = pair.getItem0().getElem();
        }
        T elem2 = null;
        if (pair.getItem1() != null) {
            elem2 = pair.getItem1().getElem();
        }
        // A one-sided pair (addition or deletion) compares a value with null and therefore counts
        // as a difference.
        return IsEqualValue(elem1, elem2);
    }


    /**
     * Return whether the two values are equal.
     */
    <U> boolean IsEqualValue(U elem1, U elem2) {
        return ObjectTools.equals(elem1, elem2);
    }


    /**
     * Extract diff pairs with element values from list of extended diff pairs.
     * @param list list of extended diff pairs
     * @return the created list of diff pairs with element values stored within.
     */
    IList<DiffPair<T>> getListPairElem(IList<DiffPair<ElemRef<T>>> list) {
        IList<DiffPair<T>> list2 = new GapList<DiffPair<T>>(list.size());
        for (DiffPair<ElemRef<T>> elemRef : list) {
            list2.add(createElemPair(elemRef));
        }
        return list2;
    }

    /**
     * Convert extended diff pair to a diff pair with element values.
     * @param pair extended diff pair to be converted
     * @return converted pair with element values
     */
    DiffPair<T> createElemPair(DiffPair<ElemRef<T>> pair) {
        T elem1 = null;
        if (pair.getItem0() != null) {
            elem1 = pair.getItem0().getElem();
        }
        T elem2 = null;
        if (pair.getItem1() != null) {
            elem2 = pair.getItem1().getElem();
        }
        return new DiffPair<T>(elem1, elem2);
    }

    /**
     * Move equal elements at the start of both lists as diff pairs <code>(elem, elem)</code> to the <code>headList</code>.
     */
    void removeEqualsHead() {
        // Remove equal elements at start of list
        while ((list1.size() > 0) && (list2.size() > 0)) {
            ElemRef<T> elem1 = getElemRef(list1, 0);
            ElemRef<T> elem2 = getElemRef(list2, 0);

            if (!IsEqualValue(elem1, elem2)) {
                break;
            }

            DiffPair<ElemRef<T>> pair = new DiffPair<ElemRef<T>>(elem1, elem2);
            headList.addLast(pair);
            list1.removeFirst();
            list2.removeFirst();
        }
    }

    /**
     * Return <code>index-th</code> element in the list.
     * @param list  the given list
     * @param index the element index
     * @return <code>index-th</code> element in the list
     */
    ElemRef<T> getElemRef(IList<ElemRef<T>> list, int index) {
        return list.get(index);
    }

    /**
     * Return index of first element in <code>list</code> being equal to <code>elem</code> (with precision <code>lookahead</code>).
     * @param list  the given list
     * @param elem  the given element
     * @return index of first element in <code>list</code> being equal to <code>elem</code> (<code>-1</code> if there is no such element in the first <code>lookahead</code> elems).
     */
    int indexOf(IList<ElemRef<T>> list, ElemRef<T> elem) {
        // The check comes before the break, so positions 0 through lookahead are searched: with
        // lookahead=20 that is 21 elements. A zero or negative lookahead still examines position
        // 0.
        for (int i = 0; i < list.size(); i++) {
            ElemRef<T> e = getElemRef(list, i);
            if (IsEqualValue(e, elem))
                return i;
            if (i >= lookahead)
                break;
        }
        return -1;
    }

    /**
     * Move equal elements at the end of both lists as diff pairs to the <code>tailList</code>.
     */
    void removeEqualsTail() {
        // Remove equal elements at end of list
        int index1 = list1.size() - 1;
        int index2 = list2.size() - 1;
        while ((index1 >= 0) && (index2 >= 0)) {
            ElemRef<T> elem1 = getElemRef(list1, index1);
            ElemRef<T> elem2 = getElemRef(list2, index2);

            if (!IsEqualValue(elem1, elem2)) {
                break;
            }

            DiffPair<ElemRef<T>> pair = new DiffPair<ElemRef<T>>(elem1, elem2);

            // Make sure pairs are stored in increasing order
            tailList.addFirst(pair);
            // Removing the last element leaves the lower index1/index2 positions valid.
            list1.remove(index1);
            list2.remove(index2);
            index1--;
            index2--;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Does not trigger the diff; checkEquals calls isEquals first, so its message shows the
        // result.
        if (diffList == null)
            return "Result not yet available";
        if (equals)
            return "Lists are equal";
        // Print left-only / right-only / changed elements in a list

        KeyCollection<T> lefts = CountTools.getElemCountCollection();
        KeyCollection<T> rights = CountTools.getElemCountCollection();
        for (DiffPair<ElemRef<T>> dp : diffList) {
            DiffState ds = dp.getDiffState();
            if (ds == DiffState.EQUAL)
                continue;

            if (ds == DiffState.DELETED) {
                T left = dp.getFirst().getElem();
                lefts.add(left);
            } else if (ds == DiffState.ADDED) {
                T right = dp.getLast().getElem();
                rights.add(right);
            } else if (ds == DiffState.CHANGED) {
                T left = dp.getFirst().getElem();
                T right = dp.getLast().getElem();
                lefts.add(left);
                rights.add(right);
            }
        }
         StringPrinter buf = new StringPrinter();
         // When the non-equal pairs hold the same elements on both sides, nothing was added or
         // removed and only the order differs.
         if (lefts.equals(rights)) {
             buf.print("Lists contain the same elements, but following elements have different order: ");
             buf.setElemMarker(", ");
             buf.addAll(lefts);
         } else {
             buf.print("Lists not equal: ");
             buf.setElemMarker(", ");
                for (DiffPair<ElemRef<T>> dp : diffList) {
                    DiffState ds = dp.getDiffState();
                    if (ds == DiffState.EQUAL)
                        continue;

                    if (ds == DiffState.DELETED) {
                        ElemRef<T> left = dp.getFirst();
                        buf.addParts("left-only #L"+left.getIndex()+": "+left.getElem());
                    } else if (ds == DiffState.ADDED) {
                        ElemRef<T> right = dp.getLast();
                        buf.addParts("right-only #R"+right.getIndex()+": "+right.getElem());
                    } else if (ds == DiffState.CHANGED) {
                        ElemRef<T> left = dp.getFirst();
                        ElemRef<T> right = dp.getLast();
                        buf.addParts("not-equal #L"+left.getIndex()+": "+left.getElem(),
                       		         " -> #R"+right.getIndex()+": "+right.getElem());
                    }
                }
         }
         return buf.toString();
    }

    /**
     * Stores, which part of the diff pairs shall be returned by the diff methods.
     */
    static class DiffOnly {
        boolean diffOnly;
        /** Window before a difference: if windowBefore=2, the two elements before the difference are returned as well. */
        int windowBefore;
        /** Window after a difference: if windowAfter=1, the next element after the difference is returned as well. */
        int windowAfter;

        void setDiffOnly(boolean diffOnly) {
            this.diffOnly = diffOnly;
        }

        /**
         * One value sets the same window before and after each difference and turns diff-only mode
         * on.
         */
        void setDiffOnly(int window) {
            this.diffOnly = true;
            this.windowBefore = window;
            this.windowAfter = window;
        }

        void setDiffOnly(int windowBefore, int windowAfter) {
            this.diffOnly = true;
            this.windowBefore = windowBefore;
            this.windowAfter = windowAfter;
        }

    }

    public static class ElemRef<T> {

        T elem;
        int index;

        public ElemRef(T elem, int index) {
            this.elem = elem;
            this.index = index;
        }

        public ElemRef(ElemRef<T> that) {
            this.elem = that.elem;
            this.index = that.index;
        }

        public T getElem() {
            return elem;
        }

        public void setElem(T elem) {
            this.elem = elem;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((elem == null) ? 0 : elem.hashCode());
            return result;
        }

        /**
         * Ignores index, so the indexOf calls and IsEqualValue on ElemRef match equal values
         * regardless of position in coll1/coll2.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ElemRef<?> other = (ElemRef<?>) obj;
            if (elem == null) {
                if (other.elem != null)
                    return false;
            } else if (!elem.equals(other.elem))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "ElemRef [elem=" + elem + ", index=" + index + "]";
        }

    }

}
