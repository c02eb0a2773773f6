/**
 * Keeps a list of entries as parallel arrays of ids, two keys and two flag sets, and derives
 * compact visible arrays that hold only the enabled entries in their original order. A short
 * cursor indexes the visible arrays, and the current-value accessors read them at that cursor.
 * Enabling, disabling or reflagging an entry rebuilds the visible arrays and re-selects the id
 * that was current, falling back to the first visible entry when it is gone. The constructor must
 * rebuild before it selects, because selectId searches only the visible ids.
 */
public final class ChoiceList {
    private short[] visibleLeftKeys;
    private short[] rightKeys;
    private short[] leftKeys;
    private short[] ids;
    private boolean[] extraFlags;
    private short[] visibleRightKeys;
    /**
     * Index into the visible arrays, kept between 0 and the last visible index by the move methods
     * and selectId; it stays 0 when nothing is enabled.
     */
    private short cursor;
    private boolean[] enabledFlags;
    private short[] visibleIds;
    private boolean[] visibleExtraFlags;

    /**
     * The five arrays are stored as given, not copied, and are all indexed by position in ids, so
     * each must be at least as long as ids; setEnabled and setExtraFlag write into the caller's
     * enabledFlags and extraFlags.
     */
    public ChoiceList(final short[] ids, final short[] leftKeys, final short[] rightKeys, final boolean[] enabledFlags, final boolean[] extraFlags, final short selectedId) {
        this.ids = ids;
        this.leftKeys = leftKeys;
        this.rightKeys = rightKeys;
        this.enabledFlags = enabledFlags;
        this.extraFlags = extraFlags;
        this.rebuildVisible();
        // Example: ids {3,5,7} with enabled {true,false,true} gives visible ids {3,7}; selectedId
        // 7 puts the cursor at 1, while selectedId 5 leaves it at 0.
        this.selectId(selectedId);
    }

    public final short currentId() {
        // visibleIds is null during the constructor's first rebuild and empty while no entry is
        // enabled. The -1 returned then makes selection fall back to the first entry.
        if (this.visibleIds == null || this.visibleIds.length == 0) {
            return -1;
        }
        // currentLeftKey and currentRightKey need at least one enabled entry.
        return this.visibleIds[this.cursor];
    }

    public final short currentLeftKey() {
        return this.visibleLeftKeys[this.cursor];
    }

    public final short currentRightKey() {
        return this.visibleRightKeys[this.cursor];
    }

    public final boolean currentExtraFlag() {
        if (this.visibleExtraFlags == null || this.visibleExtraFlags.length == 0) {
            return false;
        }
        return this.visibleExtraFlags[this.cursor];
    }

    public final void moveDown() {
        // On an empty list the bound is -1, so the cursor does not move.
        if (this.cursor < this.visibleIds.length - 1) {
            ++this.cursor;
        }
    }

    public final void moveUp() {
        if (this.cursor > 0) {
            --this.cursor;
        }
    }

    public final boolean isAtFirst() {
        return this.cursor == 0;
    }

    public final boolean isAtLast() {
        // With no enabled entry this compares 0 with -1 and is false, while isAtFirst is true.
        return this.cursor == this.visibleIds.length - 1;
    }

    /**
     * Returns whether the id is visible; when it is not, the cursor resets to the first entry
     * rather than staying where it was.
     */
    public final boolean selectId(final short id) {
        final short indexOfVisibleId = this.indexOfVisibleId(id);
        this.cursor = ((indexOfVisibleId != -1) ? indexOfVisibleId : 0);
        return indexOfVisibleId != -1;
    }

    public final void setEnabled(final short id, final boolean enabled) {
        // An id not found in ids makes indexOfId return -1 and this write throw
        // ArrayIndexOutOfBoundsException before anything is rebuilt.
        this.enabledFlags[this.indexOfId(id)] = enabled;
        this.rebuildVisible();
    }

    public final void setExtraFlag(final short id, final boolean flag) {
        this.extraFlags[this.indexOfId(id)] = flag;
        this.rebuildVisible();
    }

    private void rebuildVisible() {
        // Read before the arrays are replaced, so the same id can be re-selected afterward.
        // Example: visible {3,7} with 7 current, then disabling 3 gives {7}, and the cursor moves
        // from 1 to 0 to stay on 7.
        final short currentId = this.currentId();
        final short countEnabled = this.countEnabled(this.enabledFlags);
        // Arrays are reallocated only when the enabled count changes; otherwise they are
        // overwritten in place.
        if (this.visibleIds == null || this.visibleIds.length != countEnabled) {
            this.visibleIds = new short[countEnabled];
        }
        if (this.visibleExtraFlags == null || this.visibleExtraFlags.length != countEnabled) {
            this.visibleExtraFlags = new boolean[countEnabled];
        }
        if (this.visibleLeftKeys == null || this.visibleLeftKeys.length != countEnabled) {
            this.visibleLeftKeys = new short[countEnabled];
        }
        if (this.visibleRightKeys == null || this.visibleRightKeys.length != countEnabled) {
            this.visibleRightKeys = new short[countEnabled];
        }
        short visibleIndex = 0;
        for (short index = 0; index < this.ids.length; ++index) {
            if (this.enabledFlags[index]) {
                this.visibleIds[visibleIndex] = this.ids[index];
                this.visibleExtraFlags[visibleIndex] = this.extraFlags[index];
                this.visibleIds[visibleIndex] = this.ids[index];
                this.visibleLeftKeys[visibleIndex] = this.leftKeys[index];
                this.visibleRightKeys[visibleIndex] = this.rightKeys[index];
                ++visibleIndex;
            }
        }
        this.selectId(currentId);
    }

    private short indexOfId(final short id) {
        short found = -1;
        for (short index = 0; index < this.ids.length; ++index) {
            if (this.ids[index] == id) {
                found = index;
                break;
            }
        }
        return found;
    }

    private short indexOfVisibleId(final short id) {
        short found = -1;
        for (short index = 0; index < this.visibleIds.length; ++index) {
            if (this.visibleIds[index] == id) {
                found = index;
                break;
            }
        }
        return found;
    }

    private short countEnabled(final boolean[] flags) {
        short count = 0;
        for (short index = 0; index < flags.length; ++index) {
            if (flags[index]) {
                ++count;
            }
        }
        return count;
    }
}
