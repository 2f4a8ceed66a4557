/**
 * Drives per-unit decisions and combat over flat byte tables: unitData holds each per-unit and
 * per-object row, read as a row base plus an index; lookup holds parameter tables read at
 * tableOffsets[n] plus an index; boardGrid[y][x] holds the index occupying each cell. The movement
 * choosers write target coordinates into rows 3131 and 3232, mostly through findTarget, then set a
 * tile state or phase. canUseSkill checks and useSkill deducts costs in counters[side].
 * findBestAction rates candidates via evaluateCell, and attackCell subtracts damage and passes
 * kills to performAction. Callers set side and unit first; fields such as cursor, other and
 * attackRange are scratch shared by nested calls.
 */
public final class UnitAi {
    GameCanvas context;
    /**
     * Unit rows sit 101 entries apart (x at 0, y at 101), so a unit's own cell is
     * boardGrid[unitData[101 + u]][unitData[0 + u]]; rowOffsets maps table-given row numbers to
     * bases here.
     */
    byte[] unitData;
    byte[][][] pathCoords;
    byte[][][] cellFlags;
    /**
     * Per-side counts indexed [side][resource]: skill costs are taken from the current side's
     * array and refunds added to it, and removeUnit lowers entry 11 and entry 12 plus the unit's
     * 1515 value.
     */
    short[][] counters;
    /**
     * Several tables (73, 166, 69) hold start positions, so entries i and i + 1 bound a sub-list;
     * tables 50, 52 and 78 are compared with 127 as a no-entry marker.
     */
    byte[] lookup;
    short[] tableOffsets;
    short[] rowOffsets;
    short[] limits;
    /**
     * A unit counts as standing on its cell only when that cell holds its own index, which many
     * methods test before choosing a state.
     */
    byte[][] boardGrid;
    byte direction;
    byte[] colors;
    byte[] pieceKinds;
    byte[] aimCode;
    byte mode;
    int counter;
    /**
     * Used as a step index into the scripted-event tables in performAction and compared with fixed
     * limits in findBestAction.
     */
    byte actionPoints;
    boolean[] visited;
    byte cycle;
    byte lastKey;
    byte slotK;
    byte dir2;
    byte slotM;
    /**
     * A negative entry means a one-shot notice is pending; it is set to 0 when its event is
     * queued, so it is queued once.
     */
    short[] alertFlags;
    /**
     * Treated as 0 or 1 (side ^ 1 gives the other); removeUnit maps unit indices 1 to 50 to side 0
     * and 51 to 100 to side 1.
     */
    int side;
    int unit;
    int kind2;
    int hits;
    int limit;
    int delay;
    int campCount;
    boolean canAct;
    boolean isLeader;
    int flagCount;
    int kind;
    int choice;
    int index;
    /**
     * Results of evaluateCell in rating mode: highest priority, its centre cell and the candidate
     * index, with bestScore holding the matching distance value.
     */
    byte bestPriority;
    byte bestX;
    byte bestY;
    byte cell;
    /**
     * Mark that searchFrom passes to evaluateCell, which stores it in row 4747 of alerted units.
     */
    byte lastPiece;
    byte bestUnit;
    /**
     * Shared loop index of canUseSkill, useSkill and rollIdle; each loop resets it before use, so
     * the sequential calls in useSkill do not clash.
     */
    int cursor;
    int actionIndex;
    boolean wasBlocked;
    int rangeIdx;
    boolean allOk;
    int curHp;
    int rate;
    int colCount;
    int other;
    int bestDist;
    int dist;
    int bestSlot;
    int loopK;
    /**
     * Candidate category for evaluateCell; findBestAction sets it from table 120 and searchFrom
     * sets it to side, so a nested search overwrites the outer value.
     */
    int attackRange;
    int cand;
    int nextSpawnTick;
    int bestScore;
    int anchor;
    int cellX;
    int cellY;
    int dx;
    int dy;
    int delta2;
    byte focusUnit;
    /**
     * Read by attackCell after checkTileTerrain: [0] picks the damaged row through table 78, [1]
     * is the kind used for footprint size, [2] the index hit, and [3] is tested for zero.
     */
    byte[] actionBuf;

    /* Scan the character's skill list for a given skill id. */
    private boolean containsType() {
        // Walks the sub-list for the unit's 2828 state, masking with 255 so bounds read as
        // unsigned, and is true as soon as the unit's 2929 value (written by updateSprite)
        // appears; the loop index stays in the hits field.
        for (hits = lookup[tableOffsets[166] + unitData[2828 + unit]] & 255; hits < (lookup[tableOffsets[166] + unitData[2828 + unit] + 1] & 255); hits++) {
            if (unitData[2929 + unit] != lookup[tableOffsets[164] + hits]) continue;
            return true;
        }
        return false;
    }

    /* Apply every effect in an effect set; true if all applied. */
    private boolean applyAll(int group, int slot) {
        // Every effect in the range is applied even after one fails, so all changes happen and the
        // result is the AND of them.
        allOk = true;
        // The range is bounded by entries group * 4 + slot and the next one in table 69, offset by
        // the group's base from table 68; slot 3's end is the next group's slot 0 start.
        for (rangeIdx = lookup[tableOffsets[69] + group * 4 + slot]; rangeIdx < lookup[tableOffsets[69] + group * 4 + slot + 1]; rangeIdx++) {
            // Tables 65, 66, 67 and 63 are parallel, giving effect id, chance, limit and amount
            // for the same entry.
            if (!this.applyEffect(lookup[tableOffsets[65] + lookup[tableOffsets[68] + group] + rangeIdx], lookup[tableOffsets[66] + lookup[tableOffsets[68] + group] + rangeIdx], lookup[tableOffsets[67] + lookup[tableOffsets[68] + group] + rangeIdx], lookup[tableOffsets[63] + lookup[tableOffsets[68] + group] + rangeIdx])) {
                allOk = false;
            }
        }
        return allOk;
    }

    /* Apply a single effect (heal/hurt one stat) with a chance roll. */
    private boolean applyEffect(byte effect, byte chance, byte limitValue, byte amount) {
        // Table 44 maps the effect to a unitData row; the pre-change value is kept in curHp for
        // the gain computed below.
        curHp = unitData[rowOffsets[lookup[tableOffsets[44] + effect]] + unit];
        // Multiplying both sides by amount makes one test serve both directions: amount 3 with
        // limit 20 acts while the stat is below 20, and amount -2 with limit 10 and stat 15 gives
        // -30 < -20, so it acts while the stat is above 10.
        if (this.context.randomValue(0xFFFFFF, 100) < chance && curHp * amount < limitValue * amount) {
            unitData[rowOffsets[lookup[tableOffsets[44] + effect]] + unit] = (byte)(unitData[rowOffsets[lookup[tableOffsets[44] + effect]] + unit] + amount);
            // Effect 4 caps row 6767 at the table 98 value for the unit's 1414 value, credits row
            // 1919 with the 6767 value minus curHp, and returns true without the check below.
            if (effect == 4) {
                if (unitData[6767 + unit] >= lookup[tableOffsets[98] + unitData[1414 + unit]]) {
                    unitData[6767 + unit] = (byte)lookup[tableOffsets[98] + unitData[1414 + unit]];
                }
                unitData[1919 + unit] = (byte)(unitData[1919 + unit] + (unitData[6767 + unit] - curHp));
                return true;
            }
        }
        // On every other path success needs chance of at least 100 and the stat at or past the
        // limit, so an effect with chance below 100 reports false even when it applied.
        if (unitData[rowOffsets[lookup[tableOffsets[44] + effect]] + unit] * amount >= limitValue * amount && chance >= 100) {
            return true;
        }
        return false;
    }

    /* Use a skill: check and spend its cost, then record the action. */
    private boolean useSkill(int skill, boolean commit, int target) {
        // Skill ids are offset by 28 in the tables, so skill 99 becomes index 71, which
        // canUseSkill handles as its three-resource case.
        this.actionIndex = skill - 28;
        // wasBlocked holds canUseSkill's result, which is true when the skill can be afforded.
        this.wasBlocked = this.canUseSkill(this.actionIndex, target);
        // On a shortfall nothing is deducted; a committing call falls back to rollIdle then
        // decideMove.
        if (!this.wasBlocked) {
            if (commit) {
                this.rollIdle();
                this.decideMove();
            }
            return false;
        }
        // Only skill 37 uses this variable cost, which replaces every per-entry amount below.
        int cost = skill == 37 ? this.clamp(9, 1, counters[side][1]) : 0;
        // Normal skills deduct each resource/amount pair of the table 73 range from tables 71 and
        // 72; skill 99 deducts three amounts from resources 2 to 4 chosen by the unit's 9237
        // value, then sets row 8810 to -1.
        if (skill != 99) {
            this.cursor = this.lookup[this.tableOffsets[73] + this.actionIndex];
            while (this.cursor < this.lookup[this.tableOffsets[73] + this.actionIndex + 1]) {
                counters[side][this.lookup[this.tableOffsets[71] + this.cursor]] = (short)(counters[side][this.lookup[this.tableOffsets[71] + this.cursor]] - (skill == 37 ? cost : (int)this.lookup[this.tableOffsets[72] + this.cursor]));
                ++this.cursor;
            }
        } else {
            this.cursor = 0;
            while (this.cursor < 3) {
                counters[side][2 + this.cursor] = (short)(counters[side][2 + this.cursor] - this.lookup[this.tableOffsets[138] + (10 + this.cursor) * 26 + unitData[9237 + unit]]);
                ++this.cursor;
            }
            unitData[8810 + unit] = (byte)-1;
        }
        if (commit) {
            // For a target whose 2828 value is 44 or more, an earlier option in 6565 of 5 or less
            // is refunded through tables 88 and 105 before 6565 takes the state minus 44, e.g.
            // state 47 stores 3.
            if (unitData[2828 + target] >= 44) {
                if (unitData[6565 + target] <= 5) {
                    counters[side][this.lookup[this.tableOffsets[88] + unitData[6565 + target]]] = (short)(counters[side][this.lookup[this.tableOffsets[88] + unitData[6565 + target]]] + this.lookup[this.tableOffsets[105] + unitData[6565 + target]]);
                }
                unitData[6565 + target] = (byte)(unitData[2828 + target] - 44);
                this.context.selectPiece(unitData[4444 + target]);
            } else {
                // Other targets get the cost in 3636 and table 74's value in 3535, which makes
                // unitState report 1 while that value is nonzero.
                unitData[3636 + target] = (byte)(skill == 37 ? cost : (int)this.lookup[this.tableOffsets[75] + this.actionIndex]);
                unitData[3535 + target] = this.lookup[this.tableOffsets[74] + this.actionIndex];
            }
        }
        return true;
    }

    /* Can the unit use this skill (cost affordable and pattern free)? */
    private boolean canUseSkill(int skill, int target) {
        // Index 71 compares resources 2, 3 and 4 with the same table 138 amounts that useSkill
        // deducts for skill 99.
        if (skill == 71) {
            this.cursor = 0;
            while (this.cursor < 3) {
                if (counters[side][2 + this.cursor] < this.lookup[this.tableOffsets[138] + (10 + this.cursor) * 26 + unitData[9237 + unit]]) {
                    // Only side 0 queues event 9, and only while entry 1 is still negative.
                    if (this.alertFlags[1] < 0 && side == 0) {
                        this.alertFlags[1] = (short)0;
                        this.context.queueEvent((byte)9, (byte)0);
                    }
                    return false;
                }
                ++this.cursor;
            }
            return true;
        }
        this.cursor = this.lookup[this.tableOffsets[73] + skill];
        while (this.cursor < this.lookup[this.tableOffsets[73] + skill + 1]) {
            // A shortfall is ignored when the target's 6565 value equals skill - 16.
            if (counters[side][this.lookup[this.tableOffsets[71] + this.cursor]] < this.lookup[this.tableOffsets[72] + this.cursor] && unitData[6565 + target] != skill - 16) {
                // Although this is a check, it writes the short resource's table 76 value into the
                // target's 3535 row.
                unitData[3535 + target] = this.lookup[this.tableOffsets[76] + this.lookup[this.tableOffsets[71] + this.cursor]];
                if (this.alertFlags[1] < 0 && side == 0) {
                    this.alertFlags[1] = (short)0;
                    this.context.queueEvent((byte)9, (byte)0);
                }
                return false;
            }
            ++this.cursor;
        }
        return true;
    }

    /* Spend the first affordable supply option on the unit. */
    private void trySpendSupply() {
        // Units whose 1717 value is below their 1616 value search options 3 to 8 of tables 103 and
        // 104, others 0 to 5.
        this.rate = unitData[1717 + unit] < unitData[1616 + unit] ? 3 : 0;
        for (this.colCount = this.rate; this.colCount < 6 + this.rate; ++this.colCount) {
            // Table 103 gives the option and table 88 maps it to a resource; options costing more
            // than that resource holds are skipped, and if none is affordable nothing changes.
            if (counters[side][this.lookup[this.tableOffsets[88] + this.lookup[this.tableOffsets[103] + this.colCount]]] < this.lookup[this.tableOffsets[104] + this.colCount]) continue;
            counters[side][this.lookup[this.tableOffsets[88] + this.lookup[this.tableOffsets[103] + this.colCount]]] = (short)(counters[side][this.lookup[this.tableOffsets[88] + this.lookup[this.tableOffsets[103] + this.colCount]]] - this.lookup[this.tableOffsets[104] + this.colCount]);
            // This stored option is what useSkill refunds through tables 88 and 105 when it is 5
            // or less.
            unitData[6565 + unit] = this.lookup[this.tableOffsets[103] + this.colCount];
            this.context.selectPiece(unitData[4444 + unit]);
            return;
        }
    }

    /* Switch the unit to state 84 and roll a random value from its table range. */
    private void rollIdle() {
        // The 2828 value is saved in 3939 before setTile, and the range below is looked up from
        // the saved copy.
        unitData[3939 + unit] = unitData[2828 + unit];
        this.setTile(unit, (byte)84);
        this.cursor = this.lookup[this.tableOffsets[169] + unitData[3939 + unit]];
        // Table 169 gives a position in table 168 whose entries +0 and +2 are the low and high
        // bounds; the span passed is high - low + 1, e.g. bounds 5 and 9 pass 5, and the result is
        // offset by low.
        unitData[1313 + unit] = (byte)(this.lookup[this.tableOffsets[168] + 0 + this.cursor] + this.context.randomValue(0xFFFFFF, this.lookup[this.tableOffsets[168] + 2 + this.cursor] - this.lookup[this.tableOffsets[168] + 0 + this.cursor] + 1));
    }

    /* Local AI: decide and begin the next move for a unit. */
    private void decideMove() {
        // A unit not on its own grid cell only gets the bookkeeping below, then phase 2.
        if (this.boardGrid[unitData[101 + unit]][unitData[0 + unit]] != unit) {
            // When the entity at the unit's 4444 index has kind 2 and this unit's 4646 is 0, the
            // 4646 value of a partner (that entity's 8993 entry, or the unit's 4545 value if the
            // partner is the unit itself) moves here and the partner's is zeroed.
            if (unitData[8749 + unitData[4444 + unit]] == 2 && unitData[4646 + unit] == 0) {
                this.other = unitData[8993 + unitData[4444 + unit]];
                if (this.other == unit) {
                    this.other = unitData[4545 + unit];
                }
                if (this.other > 0) {
                    unitData[4646 + unit] = unitData[4646 + this.other];
                    unitData[4646 + this.other] = (byte)0;
                }
            }
            this.setPhase(2);
            return;
        }
        // States 17, 60 and 84 take the search path below; any other state goes to decideFallback.
        if (unitData[2828 + unit] != 17 && unitData[2828 + unit] != 60 && unitData[2828 + unit] != 84) {
            this.decideFallback();
            return;
        }
        // Resets the 1313 value that rollIdle set.
        unitData[1313 + unit] = (byte)0;
        // In state 17, a 4444 index inside the other side's block of 50 is cleared and the search
        // skipped: for side 0 that block is 51 to 100, for side 1 it is 1 to 50.
        if (unitData[2828 + unit] == 17 && unitData[4444 + unit] > (side ^ 1) * 50 && unitData[4444 + unit] <= ((side ^ 1) + 1) * 50) {
            unitData[4444 + unit] = 0;
            return;
        }
        if (unitData[2828 + unit] == 17 || unitData[2828 + unit] == 60 || unitData[2828 + unit] == 84) {
            unitData[4747 + unit] = (byte)0;
        }
        // Search size is twice the 4949 value plus one, e.g. 2 gives 5; the centre is the unit's
        // cell shifted by -3 plus randomValue(255, 6), clamped into the map.
        this.searchMoves(0, unitData[4949 + unit] * 2 + 1, this.clamp(unitData[0 + unit] - 3 + this.context.randomValue(255, 6), 0, this.context.mapWidth2 - 1), this.clamp(unitData[101 + unit] - 3 + this.context.randomValue(255, 6), 0, this.context.mapHeight2 - 1));
    }

    /* Fallback movement for units not in state 17, 60 or 84. */
    private void decideFallback() {
        if (unitData[2828 + unit] != 69) {
            // States with bit 64 in table 27 go to phase 2: state 65 aims at the nearest kind-2
            // target, others copy their 6262 and 6363 values as the target.
            if ((this.lookup[this.tableOffsets[27] + unitData[2828 + unit]] & 64) > 0) {
                if (unitData[2828 + unit] != 65) {
                    unitData[3131 + unit] = unitData[6262 + unit];
                    unitData[3232 + unit] = unitData[6363 + unit];
                } else {
                    this.findTarget(2);
                }
                this.setPhase(2);
                return;
            }
            // Remaining states head for the nearest kind-6 target, or set 4444 to -6 when none
            // exists (findTarget has then aimed at the unit's own cell).
            if (this.findTarget(6)) {
                this.setPhase(2);
                return;
            }
            unitData[4444 + unit] = -6;
            return;
        }
        unitData[3131 + unit] = unitData[0 + unit];
        unitData[3232 + unit] = unitData[101 + unit];
    }

    /* Find the nearest target of a given kind and aim the unit at it. */
    private boolean findTarget(int targetKind) {
        // 1000000 means nothing found; it exceeds any squared distance these byte coordinates can
        // give.
        this.bestDist = 1000000;
        // For kind 6 the search starts relaxed, also accepting kind-16 slots whose 9237 value is 6
        // while the unit's state is 25 or less.
        int relaxed = targetKind == 6 ? 1 : 0;
        // Only the 30 slots of the current side are scanned: 1 to 30 for side 0, 31 to 60 for side
        // 1.
        for (this.other = this.side * 30 + 1; this.other <= (this.side + 1) * 30; ++this.other) {
            // Skipped: 8505 value 0 or less; wrong kind without a relaxed substitute; a
            // non-negative table 138 entry 156 + kind while 8810 is below 1; or, for kinds other
            // than 6, an 8932 count at or above the table 138 limit for the slot's 9115 value.
            if (unitData[8505 + this.other] <= 0 || unitData[8749 + this.other] != targetKind && (relaxed == 0 || unitData[8749 + this.other] != 16 || unitData[9237 + this.other] != 6 || unitData[2828 + unit] > 25) || this.lookup[this.tableOffsets[138] + 156 + targetKind] >= 0 && unitData[8810 + this.other] < 1 || unitData[8932 + this.other] > 0 && unitData[8932 + this.other] >= this.lookup[this.tableOffsets[138] + (unitData[9115 + this.other] - 1) * 26 + targetKind] && targetKind != 6) continue;
            // Squared distance from the unit to the slot's centre, found by adding half the
            // footprint width (table 138 + 104) and height (+ 130) to its corner.
            this.dist = (unitData[8383 + this.other] + this.lookup[this.tableOffsets[138] + 104 + unitData[8749 + this.other]] / 2 - unitData[0 + unit]) * (unitData[8383 + this.other] + this.lookup[this.tableOffsets[138] + 104 + unitData[8749 + this.other]] / 2 - unitData[0 + unit]) + (unitData[8444 + this.other] + this.lookup[this.tableOffsets[138] + 130 + unitData[8749 + this.other]] / 2 - unitData[101 + unit]) * (unitData[8444 + this.other] + this.lookup[this.tableOffsets[138] + 130 + unitData[8749 + this.other]] / 2 - unitData[101 + unit]);
            // While relaxed, an exact-kind slot wins regardless of distance; otherwise only a
            // strictly closer slot replaces the best.
            if (this.bestDist <= this.dist && (relaxed == 0 || unitData[8749 + this.other] != targetKind)) continue;
            // Once an exact match is taken relaxed drops to 0 and later substitutes fail the
            // filter, so an exact slot at distance 50 beats a substitute at 9.
            relaxed = unitData[8749 + this.other] != targetKind ? 1 : 0;
            this.bestDist = this.dist;
            this.bestSlot = this.other;
        }
        if (this.bestDist < 1000000) {
            // The target is the footprint cell nearest the unit: clamping x 3 into a slot spanning
            // 10 to 13 gives 10, while x 12 stays 12.
            unitData[3131 + unit] = (byte)this.clamp(unitData[0 + unit], unitData[8383 + this.bestSlot], unitData[8383 + this.bestSlot] + this.lookup[this.tableOffsets[138] + 104 + unitData[8749 + this.bestSlot]] - 1);
            unitData[3232 + unit] = (byte)this.clamp(unitData[101 + unit], unitData[8444 + this.bestSlot], unitData[8444 + this.bestSlot] + this.lookup[this.tableOffsets[138] + 130 + unitData[8749 + this.bestSlot]] - 1);
            return true;
        }
        unitData[3131 + unit] = unitData[0 + unit];
        unitData[3232 + unit] = unitData[101 + unit];
        return false;
    }

    /* Handle an ordered move for the unit; true if one was started. */
    private boolean tryEscort() {
        // Side 1 follows focusUnit only when bit 32 of row 7979 is set and focusUnit is 1 or more.
        if (side == 1) {
            if ((unitData[7979 + unit] & 32) != 0 && this.focusUnit >= 1) {
                if (this.boardGrid[unitData[101 + unit]][unitData[0 + unit]] == unit) {
                    unitData[3131 + unit] = unitData[0 + this.focusUnit];
                    unitData[3232 + unit] = unitData[101 + this.focusUnit];
                    // ANDing with -33 clears only bit 32; -65 below clears only bit 64.
                    unitData[7979 + unit] = (byte)(unitData[7979 + unit] & -33);
                    this.setTile(unit, (byte)69);
                } else {
                    // A unit off its own cell gets state 87 directly, without setTile.
                    unitData[2828 + unit] = 87;
                }
                unitData[6161 + unit] = 3;
                return true;
            }
            return false;
        }
        // Side 0 acts when bit 32 is set, or when lastWasRight holds, the unit is already at its
        // target and the low five bits of context.active are at most its 1010 value.
        if ((unitData[7979 + unit] & 32) != 0 || this.context.lastWasRight && unitData[3131 + unit] == unitData[0 + unit] && unitData[3232 + unit] == unitData[101 + unit] && (this.context.active & 31) <= unitData[1010 + unit]) {
            if (this.boardGrid[unitData[101 + unit]][unitData[0 + unit]] == unit) {
                // With lastWasRight and bit 64, 3636 is cleared and a unit not in state 50 enters
                // it only if a kind-6 target exists and its 6565 value is 9; otherwise bit 64
                // drops, though findTarget has still rewritten the target.
                if (this.context.lastWasRight && (unitData[7979 + unit] & 64) != 0) {
                    unitData[3636 + unit] = (byte)0;
                    if (unitData[2828 + unit] != 50) {
                        if (this.findTarget(6) && unitData[6565 + unit] == 9) {
                            this.setTile(unit, (byte)50);
                            unitData[6161 + unit] = 3;
                            unitData[7777 + unit] = 3;
                            return true;
                        }
                        unitData[7979 + unit] = (byte)(unitData[7979 + unit] & -65);
                    }
                } else {
                    // Otherwise the target becomes context.arrowPos and a move starts only when
                    // that cell differs from the unit's own.
                    unitData[3131 + unit] = (byte)this.context.arrowPos[0];
                    unitData[3232 + unit] = (byte)this.context.arrowPos[1];
                    unitData[7979 + unit] = (byte)(unitData[7979 + unit] & -33);
                    if (unitData[0 + unit] != unitData[3131 + unit] || unitData[101 + unit] != unitData[3232 + unit]) {
                        this.setTile(unit, (byte)69);
                        unitData[6161 + unit] = 3;
                        unitData[7777 + unit] = 3;
                        return true;
                    }
                }
            } else if ((this.context.lastWasRight || unitData[2020 + unit] > 30 || unitData[8749 + unitData[4444 + unit]] != 4) && unitData[1313 + unit] > 0) {
                // An off-cell unit with a positive 1313 value gets state 87 when lastWasRight
                // holds, its 2020 value exceeds 30, or the entity at its 4444 index is not kind 4.
                unitData[2828 + unit] = 87;
                unitData[6161 + unit] = 3;
                return true;
            }
            return false;
        }
        return false;
    }

    /* Decide whether the unit regroups or heads for a target; true if a move was set. */
    private boolean tryRally() {
        // Skipped when difficulty2 is 3, lastWasRight holds, the 1414 value is below 12, or bit 64
        // is set while lastWasLeft holds or side is 1.
        if (this.context.difficulty2 != 3 && !this.context.lastWasRight && (!this.context.lastWasLeft && this.side != 1 || (unitData[7979 + unit] & 64) == 0) && unitData[1414 + unit] >= 12) {
            // Tables 50 and 52 must both have an entry other than 127 for the unit's state.
            if (this.lookup[this.tableOffsets[50] + unitData[2828 + unit]] != 127 && this.lookup[this.tableOffsets[52] + unitData[2828 + unit]] != 127) {
                // With a 2121 value of 20 or less a move is always set: off-cell units take state
                // 87; others try a kind-2 target when randomValue(255, 7) returns below 6, else
                // stay put in state 79.
                if (unitData[2121 + unit] <= 20) {
                    if (this.boardGrid[unitData[101 + unit]][unitData[0 + unit]] != unit) {
                        this.setTile(unit, (byte)87);
                        this.setPhase(1);
                    } else if ((delta2 = this.context.randomValue(255, 7)) < 6 && this.findTarget(2)) {
                        this.setPhase(1);
                    } else {
                        unitData[3131 + unit] = unitData[0 + unit];
                        unitData[3232 + unit] = unitData[101 + unit];
                        this.setTile(unit, (byte)79);
                    }
                    return true;
                }
                // Otherwise a kind-4 target is tried only when 2020 is 20 or less and neither 6464
                // nor 2828 is 66.
                return unitData[2020 + unit] <= 20 && unitData[6464 + unit] != 66 && unitData[2828 + unit] != 66 && this.tryFindAndMove(4);
            }
            return false;
        }
        return false;
    }

    /* Head for the nearest target of a kind; true if one was found. */
    private boolean tryFindAndMove(int kindToFind) {
        // A failed findTarget has already reset the target to the unit's own cell.
        if (this.findTarget(kindToFind)) {
            if (this.boardGrid[unitData[101 + unit]][unitData[0 + unit]] != unit) {
                this.setTile(unit, (byte)87);
            }
            this.setPhase(1);
            return true;
        }
        return false;
    }

    /**
     * Compute a display state for a unit: 0, 1, 6 or 7.
     */
    final byte unitState(int unitIdx) {
        // Units with a 1414 value below 12 report 6; others report 1 when 3535 is nonzero or 6565
        // is 1, else 7 if 7777 is positive, else 0.
        if (unitData[1414 + unitIdx] >= 12) {
            if (unitData[3535 + unitIdx] == 0 && unitData[6565 + unitIdx] != 1) {
                if (unitData[7777 + unitIdx] > 0) return 7;
                return 0;
            }
            // Reporting 1 or 6 clears 7777, so 7 persists only while the unit keeps reporting 0 or
            // 7.
            unitData[7777 + unitIdx] = (byte)0;
            return 1;
        }
        unitData[7777 + unitIdx] = (byte)0;
        return 6;
    }

    /** Refresh a unit's sprite frame from its display state. */
    private void updateSprite() {
        // State % 7 + 8 maps 0 to 8, 1 to 9, 6 to 14 and 7 also to 8, so states 0 and 7 share a
        // value; containsType compares this row.
        this.unitData[2929 + this.unit] = (byte)(this.unitState(this.unit) % 7 + 8);
    }

    /* Pick state 69 or 17 depending on the unit's level. */
    private void chooseIdleAction() {
        // Uses the same 1414 threshold of 12 as unitState.
        if (this.unitData[1414 + this.unit] >= 12) {
            this.setTile(this.unit, (byte)69);
        } else {
            this.setTile(this.unit, (byte)17);
        }
    }

    /* Look for the highest-priority target in range and commit to it. */
    private boolean findBestAction() {
        // Exits for difficulty2 3 once actionPoints reaches 5, and for difficulty2 2 when it is
        // exactly 1.
        if (this.context.difficulty2 == 3 && this.actionPoints >= 5 || this.context.difficulty2 == 2 && this.actionPoints == 1) {
            return false;
        }
        this.bestPriority = (byte)0;
        // Each side scans three table 120 entries with step 6 on difficulty2 3, else 3: side 1
        // below difficulty2 3 uses 3 to 5, and side 0 on difficulty2 3 uses 0 and 2.
        for (this.loopK = this.side * (this.context.difficulty2 == 3 ? 6 : 3); this.loopK <= this.side * (this.context.difficulty2 == 3 ? 6 : 3) + 2; ++this.loopK) {
            if (this.context.difficulty2 == 3 && this.loopK == 1) continue;
            this.attackRange = this.lookup[this.tableOffsets[120] + this.loopK];
            this.evaluateCell(this.unitData[0 + this.unit], this.unitData[101 + this.unit], (byte)0, (byte)0);
            // Stops once the best priority equals this category's table 119 priority, the highest
            // evaluateCell assigns within it.
            if (this.bestPriority == this.lookup[this.tableOffsets[119] + this.attackRange]) break;
        }
        if (this.bestPriority > 0) {
            // A non-leader in state 9 or less keeps canAct only if its table 122 value is below
            // the best priority, or kind2 / 10 exceeds limit while bestScore is within limit.
            if (!this.isLeader && this.unitData[2828 + this.unit] <= 9) {
                this.canAct = this.canAct && (this.lookup[this.tableOffsets[122] + this.unitData[2828 + this.unit]] < this.bestPriority || this.kind2 / 10 > this.limit && this.bestScore <= this.limit);
            }
            // The occupant index of the chosen cell is stored in cell before commitBest runs.
            this.cell = this.boardGrid[this.bestY][this.bestX];
            this.commitBest();
            return true;
        }
        return false;
    }

    /* Alert the current side's units near (x, y). */
    private void searchFrom(byte x, byte y, byte range) {
        // With a nonzero lastPiece, evaluateCell runs in alert mode over category side, using
        // range as the distance threshold.
        this.attackRange = this.side;
        this.evaluateCell(x, y, this.lastPiece, range);
    }

    /* With mark 0 rate candidates near (x, y); otherwise alert idle ones within threshold. */
    private void evaluateCell(byte x, byte y, byte mark, byte threshold) {
        int cellX;
        // Candidates run from the table 115 entry to the table 116 entry, both inclusive.
        this.cand = this.lookup[this.tableOffsets[115] + this.attackRange];
        while (this.cand <= this.lookup[this.tableOffsets[116] + this.attackRange]) {
            // Table 118 gives the x row and the next row holds y; for categories 2 and 3 half the
            // footprint is added to use the centre, and the local cellX serves for both before
            // being copied into fields.
            cellX = this.unitData[this.rowOffsets[this.lookup[this.tableOffsets[118] + this.attackRange]] + this.cand];
            if (this.attackRange == 2 || this.attackRange == 3) {
                cellX += this.lookup[this.tableOffsets[138] + 104 + this.unitData[8749 + this.cand]] / 2;
            }
            this.cellX = cellX;
            cellX = this.unitData[this.rowOffsets[this.lookup[this.tableOffsets[118] + this.attackRange] + 1] + this.cand];
            if (this.attackRange == 2 || this.attackRange == 3) {
                cellX += this.lookup[this.tableOffsets[138] + 130 + this.unitData[8749 + this.cand]] / 2;
            }
            this.cellY = cellX;
            this.dx = this.cellX - x;
            this.dy = this.cellY - y;
            // Offsets index a 25 by 25 table centred at 12, divided by 10: dx 3, dy -2 reads 15 *
            // 25 + 10 = 385; an offset beyond 12 either way reads index 0 of that axis, like -12.
            this.anchor = this.lookup[this.tableOffsets[53] + (this.dx >= -12 && this.dx <= 12 ? 12 + this.dx : 0) * 25 + (this.dy >= -12 && this.dy <= 12 ? 12 + this.dy : 0)] / 10;
            if (mark == 0) {
                // Rating needs a positive value in the category's table 117 row, for category 4
                // either unit state 60 or a nonzero 9601, and a distance within the unit's value
                // in row rowOffsets[49] when on its cell, else rowOffsets[18].
                if (this.unitData[this.rowOffsets[this.lookup[this.tableOffsets[117] + this.attackRange]] + this.cand] > 0 && (this.attackRange != 4 || this.unitData[2828 + this.unit] == 60 || this.unitData[9601 + this.cand] != 0) && this.anchor <= this.unitData[this.rowOffsets[this.boardGrid[y][x] == this.unit ? 49 : 18] + this.unit]) {
                    // Categories 0 and 1 score 1 for candidates whose 1414 value is below 12; all
                    // others take the category's table 119 priority.
                    this.nextSpawnTick = this.attackRange < 2 && this.unitData[1414 + this.cand] < 12 ? 1 : this.lookup[this.tableOffsets[119] + this.attackRange];
                    // Higher priority wins; on equal priority the smaller distance value wins.
                    if (this.bestPriority < this.nextSpawnTick || this.bestPriority == this.nextSpawnTick && this.anchor < this.bestScore) {
                        this.bestPriority = (byte)this.nextSpawnTick;
                        this.bestScore = this.anchor;
                        this.bestX = (byte)this.cellX;
                        this.bestY = (byte)this.cellY;
                        this.bestUnit = (byte)this.cand;
                    }
                }
            } else if (this.anchor <= threshold && this.boardGrid[this.unitData[101 + this.cand]][this.unitData[0 + this.cand]] == this.cand && this.unitData[1919 + this.cand] > 0 && this.unitData[1414 + this.cand] >= 12 && this.unitData[6161 + this.cand] == 0 && this.unitData[2828 + this.cand] > 9 && this.unitData[2828 + this.cand] != 87 && this.unitData[2828 + this.cand] != 50) {
                // Alert mode wakes a candidate on its own cell within threshold that meets the
                // same tests attackCell applies to a hit unit.
                this.unitData[6161 + this.cand] = (byte)4;
                this.unitData[4747 + this.cand] = mark;
            }
            ++this.cand;
        }
    }

    /* React to a target being destroyed, then check for a scripted event. */
    private void performAction(int actionCode, int x, int y, byte target) {
        // actionCode is the table 78 row number of the field that dropped to zero, so 106, 19 and
        // 85 each pick a different aftermath.
        if (actionCode == 106) {
            this.clearUnit(target);
            this.context.addMarker(6, x, y, this.lookup[this.tableOffsets[183] + unitData[9535 + target]]);
            this.context.markRegion(x, y, 1, 1);
        } else if (actionCode == 19) {
            this.context.finishTurn(target);
            // 2929 gets 43 or 44 by the 1414 threshold of 12, and 3030 gets -1 only when the
            // target index is above the acting unit's.
            this.unitData[2929 + target] = (byte)(this.unitData[1414 + target] >= 12 ? 43 : 44);
            this.unitData[3030 + target] = (byte)(target > this.unit ? -1 : 0);
            this.unitData[4646 + target] = (byte)-63;
        } else if (actionCode == 85) {
            this.context.setUnitActive(target, true);
        }
        // The event fires when actionPoints is below table 291's limit for difficulty2, table 287
        // holds 10 at this step (base from table 288), and the code is 106 or 19 with a target
        // above 50.
        if (this.actionPoints < this.lookup[this.tableOffsets[291] + this.context.difficulty2] && this.lookup[this.tableOffsets[287] + this.lookup[this.tableOffsets[288] + this.context.difficulty2] + this.actionPoints] == 10 && (actionCode == 106 || actionCode == 19 && target > 50)) {
            this.initAllUnits();
            this.placeUnits(6, 57, 30, (byte)0, (byte)9);
            this.context.activeList[2] = (short)2;
            this.context.activeList[3] = (short)4;
            counters[0][19] = (short)(counters[0][19] - 6);
            this.context.startEvent((int)this.lookup[this.tableOffsets[286] + this.lookup[this.tableOffsets[288] + this.context.difficulty2] + this.actionPoints]);
            this.actionPoints = (byte)(this.actionPoints + 50);
        }
    }

    /* Remove an object from the map: free its tiles and count. */
    private void clearUnit(int unitIdx) {
        // A linked cell, offset from the 9359/9381 position by the table 1 pair for its 9491
        // value, is freed only when it holds -128, 9557 is 7 or less, and 9623 is below half the
        // table 15 value rounded up, e.g. 5 gives 3.
        if ((unitData[9557 + unitIdx] & 255) <= 7 && unitData[9623 + unitIdx] < (this.lookup[this.tableOffsets[15] + (unitData[9491 + unitIdx] & 1) * 9 + this.lookup[this.tableOffsets[179] + unitData[9535 + unitIdx]]] + 1) / 2 && this.boardGrid[unitData[9381 + unitIdx] + this.lookup[this.tableOffsets[1] + 8 + unitData[9491 + unitIdx]]][unitData[9359 + unitIdx] + this.lookup[this.tableOffsets[1] + unitData[9491 + unitIdx]]] == -128) {
            this.boardGrid[unitData[9381 + unitIdx] + this.lookup[this.tableOffsets[1] + 8 + unitData[9491 + unitIdx]]][unitData[9359 + unitIdx] + this.lookup[this.tableOffsets[1] + unitData[9491 + unitIdx]]] = (byte)0;
        }
        // The object's own cell is always cleared.
        this.boardGrid[unitData[9381 + unitIdx]][unitData[9359 + unitIdx]] = (byte)0;
        unitData[9513 + unitIdx] = (byte)0;
        // countTable is decremented only for 9469 values below table 203's limit for difficulty2.
        if (unitData[9469 + unitIdx] < this.lookup[this.tableOffsets[203] + this.context.difficulty2]) {
            this.context.countTable[unitData[9469 + unitIdx]]--;
        }
    }

    /* Take a unit off the board entirely (death). */
    private void removeUnit(int unitIdx) {
        unitData[1919 + unitIdx] = (byte)0;
        // The cell keeps the 4545 value when that is -111 or lower, otherwise it is cleared.
        boardGrid[unitData[101 + unitIdx]][unitData[0 + unitIdx]] = unitData[4545 + unitIdx] <= -111 ? unitData[4545 + unitIdx] : (byte)0;
        // (unitIdx - 1) / 50 gives the owning side: unit 50 gives 0, unit 51 gives 1.
        counters[(unitIdx - 1) / 50][11] = (short)(counters[(unitIdx - 1) / 50][11] - 1);
        counters[(unitIdx - 1) / 50][12 + unitData[1515 + unitIdx]] = (short)(counters[(unitIdx - 1) / 50][12 + unitData[1515 + unitIdx]] - 1);
    }

    /* Attack unit/building/tile at (x,y): damage, FX, and follow-up effects. */
    private void attackCell(int x, int y, int hitMode, int damage) {
        // actionBuf is read only after checkTileTerrain; only the low bit of hitMode is passed on.
        this.checkTileTerrain(x, y, hitMode & 1, 1);
        // Under holdAttack, hits on category-1 entries with index 50 or less have no effect.
        if (this.context.holdAttack && this.actionBuf[0] == 1 && this.actionBuf[2] <= 50) {
            return;
        }
        // The guards below return without damage: no damage row (127), target already at 0 or
        // less, or a category 1 or 2 hit with hitMode below 2 and actionBuf[3] zero.
        if (this.lookup[this.tableOffsets[78] + this.actionBuf[0]] == 127) {
            return;
        }
        if (unitData[this.rowOffsets[this.lookup[this.tableOffsets[78] + this.actionBuf[0]]] + this.actionBuf[2]] <= 0) {
            return;
        }
        if (hitMode < 2 && this.actionBuf[3] == 0 && (this.actionBuf[0] == 1 || this.actionBuf[0] == 2)) {
            return;
        }
        if (this.actionBuf[0] == 2) {
            // The first hit on a category-2 entity (high bit of 9054 clear) runs searchFrom within
            // 8 of its centre with side flipped, so category side ^ 1 is scanned; side is restored
            // afterwards. lastPiece marks the attacker, plus 101 for hitMode 2.
            if ((unitData[9054 + this.actionBuf[2]] & -128) == 0) {
                this.lastPiece = (byte)(this.unit + (hitMode == 2 ? 101 : 0));
                this.side ^= 1;
                this.searchFrom((byte)(unitData[8383 + this.actionBuf[2]] + this.lookup[this.tableOffsets[138] + 104 + this.actionBuf[1]] / 2), (byte)(unitData[8444 + this.actionBuf[2]] + this.lookup[this.tableOffsets[138] + 130 + this.actionBuf[1]] / 2), (byte)8);
                this.side ^= 1;
            }
            // Setting the high bit with -128 makes that alert happen once per entity.
            unitData[9054 + this.actionBuf[2]] = (byte)(unitData[9054 + this.actionBuf[2]] | -128);
            this.context.processChain(this.actionBuf[2], true);
            // Category-2 damage is halved when above 1: 5 becomes 2, 1 stays 1.
            damage /= damage > 1 ? 2 : 1;
        }
        if (damage < 1) {
            return;
        }
        // A hit unit passing the same tests evaluateCell uses in alert mode is woken with 6161 = 4
        // and the attacker in 4747.
        if (this.actionBuf[0] == 1 && unitData[1919 + this.actionBuf[2]] > 0 && unitData[1414 + this.actionBuf[2]] >= 12 && unitData[6161 + this.actionBuf[2]] == 0 && unitData[2828 + this.actionBuf[2]] > 9 && unitData[2828 + this.actionBuf[2]] != 87 && unitData[2828 + this.actionBuf[2]] != 50) {
            unitData[6161 + this.actionBuf[2]] = (byte)4;
            unitData[4747 + this.actionBuf[2]] = (byte)this.unit;
        }
        // Category-5 entries with a 9601 value of 0 or less record 19 plus the attacker index in
        // 9447, except for hitMode 2.
        if (this.actionBuf[0] == 5 && hitMode != 2 && unitData[9601 + this.actionBuf[2]] <= 0) {
            unitData[9447 + this.actionBuf[2]] = (byte)(19 + this.unit);
        }
        // At 0 or less after subtraction performAction handles the kill, and no hit flags are set.
        unitData[this.rowOffsets[this.lookup[this.tableOffsets[78] + this.actionBuf[0]]] + this.actionBuf[2]] = (byte)(unitData[this.rowOffsets[this.lookup[this.tableOffsets[78] + this.actionBuf[0]]] + this.actionBuf[2]] - damage);
        if (unitData[this.rowOffsets[this.lookup[this.tableOffsets[78] + this.actionBuf[0]]] + this.actionBuf[2]] <= 0) {
            this.performAction(this.lookup[this.tableOffsets[78] + this.actionBuf[0]], x, y, this.actionBuf[2]);
            return;
        }
        // Hits in view OR 1 into row 1212 for category 1, 4 for category 2, and 2 otherwise.
        if (this.context.isInView(x, y)) {
            unitData[1212 + this.actionBuf[2]] = (byte)(unitData[1212 + this.actionBuf[2]] | (this.actionBuf[0] == 1 ? 1 : (this.actionBuf[0] == 2 ? 4 : 2)));
        }
        // Side 0 units (index 50 or less) being hit queue event 7 once, while alertFlags[0] is
        // still negative.
        if (this.actionBuf[0] == 1 && this.actionBuf[2] <= 50 && this.alertFlags[0] < 0) {
            this.alertFlags[0] = (short)0;
            this.context.queueEvent((byte)7, (byte)0);
        }
    }
}
