/**
 * AI engine for the non-player units: per-unit turn handling and path planning.
 *
 * Operates directly on GameCanvas's shared member arrays (unitData, boardGrid,
 * etc.) to keep the original integer model.
 */
public final class UnitAi {

    // ========================================================================
    // SHARED ARRAYS AND PATHFINDING STATE
    // ========================================================================
    GameCanvas context;
    /**
     * Alias of the canvas boardData array. Each block is read as a fixed offset plus the unit
     * number. Offsets 0 and 101 serve as the unit's x and y, because
     * boardGrid[unitData[101+u]][unitData[0+u]] is compared with the unit.
     */
    byte[] unitData;
    /**
     * Receives the finished route when moveType is 0, laid out as [0 x | 1 y][unit][step].
     */
    byte[][][] pathCoords;
    /**
     * Has the same layout as pathCoords and receives the route for any other moveType.
     */
    byte[][][] cellFlags;
    short[][] counters;
    byte[] lookup;
    short[] tableOffsets;
    short[] rowOffsets;
    short[] limits;
    /**
     * Occupancy grid indexed [y][x]. A value of 0 is free without further checks; any other value
     * is judged by cellPassable.
     */
    byte[][] boardGrid;
    /**
     * Octant code set by computeDeltas: 4 if dx > 0, plus 2 if dy > 0, plus 1 if |dx| > |dy|. The
     * result, 0 to 7, selects a four-byte row of step deltas in lookup.
     */
    byte currentPhase;

    /**
     * Heading, 0 to 7, of the wall follower currently running in expandPaths. Every turn wraps
     * with & 7.
     */
    byte direction;
    /**
     * Number of blocked stretches found on the straight line, capped at 10. Stretch k owns
     * history[*][*][k] and aimCode[k].
     */
    byte turnMask;

    /**
     * Step counts from computeDeltas: [0] is straight steps and [1] is diagonal steps.
     */
    byte[] neighbors;
    /**
     * Walking cursor for each path buffer b: x at index 2b and y at 2b+1, so buffer 2 uses indexes
     * 4 and 5.
     */
    byte[] colors;
    /**
     * For buffer 0, the number of blocked cells on the straight line. For a follower buffer, the
     * index of the stretch whose exit marker it reached.
     */
    byte[] levels;
    /**
     * Length of each path buffer. The entry of the buffer named by pieceKinds[0] is the route
     * length that computePath returns.
     */
    byte[] flags;

    /**
     * Three path buffers laid out as [buffer][0 x | 1 y][step]. Which buffer is the main route and
     * which are detours is decided by pieceKinds.
     */
    byte[][][] path;
    /**
     * Role table: entry 0 names the main-route buffer, and entries 1 and 2 name the two detour
     * buffers. Roles change by swapping entries, not by copying cells.
     */
    byte[] pieceKinds;
    /**
     * history[0][0..1][k] is the free cell before stretch k, and history[0][2][k] is its route
     * index (-1 when the first step is already blocked). history[1] holds the first free cell
     * after the stretch and its index. history[1][0][k] stays -1 while no exit has been seen.
     */
    byte[][][] history;
    /**
     * Holds the original cellBase values that lie under exit markers, so computePath can put them
     * back.
     */
    byte[] aimCode;
    /**
     * Blocked state of the cell being scanned in searchMoves; 0 means free.
     */
    byte mode;

    /**
     * Blocked state of the previous scanned cell, used to detect free/blocked transitions.
     */
    byte phase;
    /**
     * Loop counter shared by many methods. computePath's stretch loop depends on mergePaths moving
     * it forward, and any method called inside that loop that also uses it changes where the loop
     * resumes.
     */
    int candidateIndex;

    int spawnedUnit;
    int cellVal;

    int itemX;

    int stepCount;
    int frameCount;
    int ticks;

    // ========================================================================
    // AI / GAME STATE VARS
    // ========================================================================
    byte actionPoints, spawnIndex;
    /**
     * Route length cap for the current computePath call.
     */
    int reserved;
    /**
     * Entries [0] and [1] are set when the first or second follower reaches an exit marker. Entry
     * [2] is cleared when a follower finds all eight neighbours blocked.
     */
    boolean[] visited;
    int pendingCount;
    int depth;
    int bestScore2;
    /**
     * Choice made by pickTargetCell: -1 means the entry point; otherwise value n means follower (n
     * & 1), step n >> 1.
     */
    int cellCount;
    int rowCount;
    byte slotM;
    byte moveKind;
    byte lastKey;
    int bestIndex;

    int bestDist2;
    int probeX;
    int cursor3;
    byte slotK, dir2;
    int searchIndex;

    int chainIndex;
    byte bestY, bestX;
    short[] alertFlags;
    int turn;
    int unit;
    int counter2;
    int cursor4;
    int index2;
    int kind2;
    int hits;
    int limit, delta, cost, delay;
    int campCount;
    boolean canAct, isLeader, shouldAttack;
    int flagCount;
    int kind;
    boolean pendingMove;
    byte rank2;
    int choice, index;
    int boost;
    byte mode2;
    byte attackFlag;
    int speedIndex;
    byte[] actionBuf;
    byte cell, distance, lastPiece;
    int curHp;
    byte dir, bestUnit, dcX, dcY, rdX, rdY, rcX, rcY;
    int rate, colCount, bestDist, dist, bestSlot;
    boolean fits;
    int loopK;
    boolean allOk;
    int cand, nextSpawnTick, bestScore;
    int cellX, cellY, dx, dy;
    byte aiMode;
    int cellIndex;
    int delta2, cursor2;
    int slot, loopI;
    int tmpIndex;
    int idx;
    int activeCount;
    int reach, side, scanI, scanJ, scanK;
    byte winit, idleTurns, homeX;
    int scratch, scratch2;

    byte[] priorities;
    byte priorityLimit, spawnType, spawnStep, focusUnit;
    int nextEventTick, lastEventTick;
    int scratch3, scratch4;
    byte[] kindTable;

    // ==================== INIT METHODS ====================

    /**
     * Attach to GameCanvas — obtain references to shared arrays.
     */
    final void attach(GameCanvas gc) {
        // The array fields share the canvas arrays by reference, so writes show up on both sides.
        // Working arrays such as visited, path, history and priorities are not bound here and must
        // exist before any planning.
        this.context = gc;
        this.boardGrid = this.context.cellOccupant;
        this.unitData = this.context.boardData;
        this.counters = this.context.counters;
        this.lookup = this.context.tileData;
        this.tableOffsets = this.context.tableOffsets;
        this.rowOffsets = this.context.spriteIds;
        this.limits = this.context.pathTable;
    }

    /**
     * Reset the per-game AI state.
     */
    final void resetState() {
        // Requires countTable of length at least 3, alertFlags of at least 6 and priorities of at
        // least 50, all non-null.
        this.spawnIndex = 0;
        this.actionPoints = 0;
        this.campCount = 0;
        this.winit = 0;
        this.homeX = 0;
        // 50 is the threshold that applyOutcome tests with idleTurns >= 50.
        this.idleTurns = 50;
        this.aiMode = (byte) (context.difficulty == 2 ? 3 : 0);
        // Four fields start at the -1 sentinel.
        this.spawnStep = -1;
        this.lastEventTick = -1;
        this.nextEventTick = -1;
        this.focusUnit = -1;
        // These loops use the shared candidateIndex and leave it at 50.
        for (candidateIndex = 0; candidateIndex < 3; candidateIndex++) {
            context.countTable[candidateIndex] = 0;
        }
        for (candidateIndex = 0; candidateIndex < 6; candidateIndex++) {
            this.alertFlags[candidateIndex] = -1;
        }
        for (candidateIndex = 0; candidateIndex < 50; candidateIndex++) {
            // Resets priorities to the identity order 0..49.
            this.priorities[candidateIndex] = (byte) candidateIndex;
        }
        // With difficulty 3, flagCount becomes tableOffsets[220] + 12.
        this.flagCount = tableOffsets[220] + context.difficulty * 4;
    }

    // ==================== AI METHODS ====================

    /**
     * Compute a path from start to end around obstacles and store it in the
     * current unit's path table at the given offset. Returns the path length.
     */
    private byte computePath(int startY, int startX, int endY, int endX, int initFlag, int moveType) {
        try {
            // moveType 0 allows routes of up to 50 steps; any other moveType allows 5.
            this.reserved = moveType == 0 ? 50 : 5;
            // searchMoves fills path buffer 0 with the straight line, records each blocked stretch
            // in history and turnMask, and writes exit markers into cellBase.
            searchMoves(startX, startY, endX, endY, moveType);
            // Tries one stretch per pass. mergePaths can move candidateIndex forward, so stretches
            // already passed by a detour are skipped.
            for (candidateIndex = 0; candidateIndex < this.turnMask; ) {
                expandPaths(moveType);
                // Neither follower reached an exit marker, so the route is cut at the best
                // reachable point and planning stops.
                if (!this.visited[0] && !this.visited[1]) {
                    pickTargetCell(moveType);
                    if (this.cellCount < 0) {
                        // The entry point is best, so the main route is cut just before the
                        // stretch: its length becomes the entry index + 1.
                        this.flags[this.pieceKinds[0]] = (byte) (this.history[0][2][candidateIndex] + 1);
                    } else {
                        // Example: cellCount 5 picks the second follower and keeps (5 >> 1) + 1 =
                        // 3 of its steps.
                        this.flags[this.pieceKinds[1 + (this.cellCount & 1)]] = (byte) ((this.cellCount >> 1) + 1);
                        // With this flag briefly set, mergePaths' swap rule leaves the chosen
                        // follower in role 1. For example, if cellCount is odd, visited[1] is true
                        // and visited[0] is false, so the swap happens.
                        this.visited[this.cellCount & 1] = true;
                        mergePaths(false);
                        this.visited[this.cellCount & 1] = false;
                    }
                    // After this fallback, later stretches are not tried.
                    break;
                } else {
                    // At least one follower reached an exit marker, so entry prefix, detour and
                    // remaining tail are joined into one route.
                    mergePaths(true);
                    if (this.flags[this.pieceKinds[0]] + initFlag >= this.reserved) {
                        break;
                    }
                }
                candidateIndex++;
            }
            // Puts back every cellBase value covered by an exit marker, skipping stretches whose
            // exit stayed -1, so later searches see no stale markers.
            this.pendingCount = 0;
            while (this.pendingCount < this.turnMask) {
                if (this.history[1][0][this.pendingCount] >= 0) {
                    context.cellBase[this.history[1][1][this.pendingCount]][this.history[1][0][this.pendingCount]] = this.aimCode[this.pendingCount];
                }
                this.pendingCount++;
            }
            // Keeps initFlag + length within the cap. Example: reserved 50, initFlag 10, length 45
            // gives length 40.
            if (this.flags[this.pieceKinds[0]] + initFlag >= this.reserved) {
                this.flags[this.pieceKinds[0]] = (byte) (this.reserved - initFlag);
            }
            // Copies the route into the per-unit table starting at step initFlag.
            for (candidateIndex = 0; candidateIndex < this.flags[this.pieceKinds[0]]; candidateIndex++) {
                if (moveType == 0) {
                    pathCoords[0][this.unit][candidateIndex + initFlag] = this.path[this.pieceKinds[0]][0][candidateIndex];
                    pathCoords[1][this.unit][candidateIndex + initFlag] = this.path[this.pieceKinds[0]][1][candidateIndex];
                } else {
                    cellFlags[0][this.unit][candidateIndex + initFlag] = this.path[this.pieceKinds[0]][0][candidateIndex];
                    cellFlags[1][this.unit][candidateIndex + initFlag] = this.path[this.pieceKinds[0]][1][candidateIndex];
                }
            }
            // moveType 0 also zeroes two per-unit bytes and calls updateSprite.
            if (moveType == 0) {
                unitData[707 + this.unit] = 0;
                unitData[3030 + this.unit] = 0;
                updateSprite();
            }
        } catch (Exception exception) {
        }
        // On difficulty 3 the returned length is capped at 2, although the full route has already
        // been stored.
        if (context.difficulty == 3 && this.flags[this.pieceKinds[0]] > 2) {
            return 2;
        }
        return this.flags[this.pieceKinds[0]];
    }

    /**
     * Pick the point of the explored detours that lies closest to the target.
     */
    private void pickTargetCell(int bx) {
        // Right after this call, bestY and bestX are used as the target's x and y.
        distanceToTarget(this.history[0][0][candidateIndex], this.history[0][1][candidateIndex], bx);
        // Squared distance from the stretch entry point to the target. Example: target (5, 7) and
        // entry (2, 3) give 9 + 16 = 25.
        this.bestScore2 = (this.bestY - this.history[0][0][candidateIndex]) * (this.bestY - this.history[0][0][candidateIndex]) + (this.bestX - this.history[0][1][candidateIndex]) * (this.bestX - this.history[0][1][candidateIndex]);
        this.cellCount = -1;
        // Detour cells are searched only when the entry point is farther than limit.
        if (this.bestScore2 > this.limit) {
            // Twice the longer follower length, so even and odd indexes sample both followers step
            // by step.
            this.rowCount = this.flags[this.pieceKinds[this.flags[this.pieceKinds[1]] > this.flags[this.pieceKinds[2]] ? 1 : 2]] * 2;
            for (pendingCount = 0; pendingCount < this.rowCount; ) {
                // Skips indexes past the end of the shorter follower.
                if (this.flags[this.pieceKinds[1 + (this.pendingCount & 1)]] > this.pendingCount >> 1) {
                    this.depth = (this.bestY - this.path[this.pieceKinds[1 + (this.pendingCount & 1)]][0][this.pendingCount >> 1]) * (this.bestY - this.path[this.pieceKinds[1 + (this.pendingCount & 1)]][0][this.pendingCount >> 1]) + (this.bestX - this.path[this.pieceKinds[1 + (this.pendingCount & 1)]][1][this.pendingCount >> 1]) * (this.bestX - this.path[this.pieceKinds[1 + (this.pendingCount & 1)]][1][this.pendingCount >> 1]);
                    if (this.depth < this.bestScore2) {
                        this.bestScore2 = this.depth;
                        this.cellCount = this.pendingCount;
                        // Stops at the first improving cell whose distanceToTarget / 10 is within
                        // limit.
                        if (distanceToTarget(this.path[this.pieceKinds[1 + (this.pendingCount & 1)]][0][this.pendingCount >> 1], this.path[this.pieceKinds[1 + (this.pendingCount & 1)]][1][this.pendingCount >> 1], bx) / 10 <= this.limit) {
                            break;
                        }
                    }

                }
                this.pendingCount++;
            }
        }
    }

    /**
     * Plan the current unit's path to its target.
     */
    private void evaluateUnit() {
        // Keeps this counter at 0 or 1 before planning. runUnitTurn raises it when planning fails,
        // and while it is above 0, cellPassable lets some same-side occupants be walked through.
        if (this.unitData[4848 + this.unit] > 1) {
            this.unitData[4848 + this.unit] = 0;
        }
        // Starts true; expandPaths clears it if a follower is boxed in.
        this.visited[2] = true;
        // Coordinates are passed in y, x order to match computePath's parameters, with 3131/3232
        // as the end x/y. The result is stored at offset 808.
        unitData[808 + this.unit] = computePath(this.unitData[101 + this.unit], this.unitData[0 + this.unit], this.unitData[3232 + this.unit], this.unitData[3131 + this.unit], 0, 0);
    }

    /**
     * Plan and handle the current unit's move for this turn.
     */
    private void runUnitTurn() {
        evaluateUnit();
        // Planning counts as failed when no step was produced and the unit is still farther than
        // limit from distanceToTarget / 10.
        if (this.unitData[808 + this.unit] < 1 && distanceToTarget(this.unitData[0 + this.unit], this.unitData[101 + this.unit], 0) / 10 > this.limit) {
            ++this.unitData[4848 + this.unit];
            // The fallbacks below run only if no follower was boxed in during this plan.
            if (this.visited[2]) {
                // Clears bit 0x20. The compound &= narrows the int result back to byte.
                this.unitData[7979 + this.unit] &= 0xFFFFFFDF;
                if (this.lookup[this.tableOffsets[39] + this.unitData[2828 + this.unit]] == 1) {
                    findNearestCell(this.unitData[8749 + this.unitData[4444 + this.unit]], this.unitData[4444 + this.unit]);
                }
                // For these kind codes the target collapses to the current position. If 6464 is 69
                // and 6262/6363 still equal the old target, that pair moves to the current
                // position as well.
                if (this.unitData[2828 + this.unit] == 69 || this.unitData[2828 + this.unit] == 79 || 87 == this.unitData[2828 + this.unit]) {
                    this.unitData[4848 + this.unit] = 0;
                    if (this.unitData[6464 + this.unit] == 69 && this.unitData[6262 + this.unit] == this.unitData[3131 + this.unit] && this.unitData[6363 + this.unit] == this.unitData[3232 + this.unit]) {
                        this.unitData[6262 + this.unit] = this.unitData[0 + this.unit];
                        this.unitData[6363 + this.unit] = this.unitData[101 + this.unit];
                    }
                    this.unitData[3131 + this.unit] = this.unitData[0 + this.unit];
                    this.unitData[3232 + this.unit] = this.unitData[101 + this.unit];
                } else if (this.unitData[2828 + this.unit] == 17) {
                    decideMove();
                } else if (!(this.lookup[this.tableOffsets[39] + this.unitData[2828 + this.unit]] == 1 || this.unitData[2828 + this.unit] <= 9)) {
                    // Moves toward a random cell near the unit, each coordinate clamped to
                    // 0..mapWidth-1 or 0..mapHeight-1. The radius argument is 4949 * 2 + 1.
                    moveTowards(0, this.unitData[4949 + this.unit] * 2 + 1, clamp(this.unitData[0 + this.unit] - 3 + this.context.randomBelow(255, 6), 0, this.context.mapWidth - 1), clamp(this.unitData[101 + this.unit] - 3 + this.context.randomBelow(255, 6), 0, this.context.mapHeight - 1));
                }
            }
        } else if (this.unitData[808 + this.unit] > 0 && (this.unitData[2828 + this.unit] <= 9 || 87 == this.unitData[2828 + this.unit] || (turn == 0 && this.context.lastWasRight) || (turn == 1 && this.focusUnit > 0) || (this.context.difficulty == 3 && this.actionPoints == 3))) {
            // Reached when a route exists and at least one of the listed conditions holds.
            this.unitData[7777 + this.unit] = (byte) 3;
        }
    }

    /**
     * Walk the straight line from start to end and record where it enters and
     * leaves blocked stretches.
     */
    private void searchMoves(int startX, int startY, int endX, int endY, int maxStep) {
        try {
            // The delta runs from start to end, so the octant and step counts describe that
            // direction.
            computeDeltas(endX - startX, endY - startY);
            // Buffer 0's cursor starts on the start cell. walkPath records only the cells after
            // it.
            this.colors[0] = (byte) startX;
            this.colors[1] = (byte) startY;
            walkPath(maxStep);
            // Resets roles so pieceKinds[0] points at buffer 0, which walkPath just filled. Swaps
            // left by an earlier mergePaths would otherwise point it at another buffer.
            for (candidateIndex = 0; candidateIndex < 3; candidateIndex++) {
                this.pieceKinds[candidateIndex] = (byte) candidateIndex;
            }
            this.mode = 0;
            this.turnMask = 0;
            // Scans only when walkPath counted at least one blocked cell.
            if (this.levels[this.pieceKinds[0]] > 0) {
                for (candidateIndex = 0; candidateIndex < this.flags[this.pieceKinds[0]]; candidateIndex++) {
                    this.phase = this.mode;
                    byte cx = this.path[this.pieceKinds[0]][0][candidateIndex];
                    byte cy = this.path[this.pieceKinds[0]][1][candidateIndex];
                    // A zero cell is free without calling cellPassable.
                    if (this.boardGrid[cy][cx] == 0) {
                        this.mode = 0;
                    } else {
                        this.mode = cellPassable(cx, cy, maxStep);
                    }
                    // A free-to-blocked transition opens a stretch. Its entry is the previous
                    // route cell, or the start point when the very first step is blocked.
                    if (this.phase == 0 && this.mode != 0) {
                        // After 10 stretches, the rest of the line is not recorded.
                        if (this.turnMask >= 10) {
                            break;
                        }
                        this.history[0][0][this.turnMask] = (byte) (candidateIndex == 0 ? startX : this.path[this.pieceKinds[0]][0][candidateIndex - 1]);
                        this.history[0][1][this.turnMask] = (byte) (candidateIndex == 0 ? startY : this.path[this.pieceKinds[0]][1][candidateIndex - 1]);
                        this.history[0][2][this.turnMask] = (byte) (candidateIndex - 1);
                        // -1 marks an exit not yet seen; the restore loop in computePath skips
                        // such entries.
                        this.history[1][0][this.turnMask] = -1;
                        this.turnMask++;
                    } else {
                        // A blocked-to-free transition closes the most recent stretch at this
                        // cell.
                        if (this.phase != 0 && this.mode == 0) {
                            this.history[1][0][this.turnMask - 1] = cx;
                            this.history[1][1][this.turnMask - 1] = cy;
                            this.history[1][2][this.turnMask - 1] = (byte) candidateIndex;
                            this.aimCode[this.turnMask - 1] = context.cellBase[cy][cx];
                            // Exit marker for stretch k is -(k+1). Example: stretch 0 has turnMask
                            // 1, so (byte) 255 = -1. expandPaths decodes it as -(value + 1).
                            context.cellBase[cy][cx] = (byte) (256 - this.turnMask);
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Split a delta into an octant code and the straight and diagonal step counts.
     */
    private void computeDeltas(int newDx, int newDy) {
        // Example: dx 5, dy -2 gives code 4 + 0 + 1 = 5, with 3 straight and 2 diagonal steps.
        this.currentPhase = 0;
        if (newDx > 0) {
            this.currentPhase = (byte) (this.currentPhase + 4);
        } else {
            // From here on, only magnitudes are used. A delta of 0 counts as not positive.
            newDx *= -1;
        }
        if (newDy > 0) {
            this.currentPhase = (byte) (this.currentPhase + 2);
        } else {
            newDy *= -1;
        }
        // When |dx| equals |dy|, the else branch gives 0 straight steps, so the whole line is
        // diagonal.
        if (newDx > newDy) {
            this.currentPhase = (byte) (this.currentPhase + 1);
            this.neighbors[0] = (byte) (newDx - newDy);
            this.neighbors[1] = (byte) newDy;
        } else {
            this.neighbors[0] = (byte) (newDy - newDx);
            this.neighbors[1] = (byte) newDx;
        }
    }

    /**
     * Walk along the straight line, recording its cells and counting the blocked ones.
     */
    private void walkPath(int maxStep) {
        // Line length is straight plus diagonal steps, for example 3 + 2 = 5.
        this.flags[0] = (byte) (this.neighbors[0] + this.neighbors[1]);
        this.levels[0] = 0;
        cellVal = 0;
        // Diagonal steps (index 1) are walked before straight steps (index 0).
        for (candidateIndex = 1; candidateIndex >= 0; candidateIndex--) {
            for (spawnedUnit = 0; spawnedUnit < this.neighbors[candidateIndex]; spawnedUnit++) {
                // Delta offset is octant * 4 + kind * 2. Example: octant 5 with a diagonal step
                // reads tableOffsets[0] + 22 and + 23.
                this.colors[0] = (byte) (this.colors[0] + this.lookup[this.tableOffsets[0] + (this.currentPhase << 2) + (candidateIndex << 1) + 0]);
                this.colors[1] = (byte) (this.colors[1] + this.lookup[this.tableOffsets[0] + (this.currentPhase << 2) + (candidateIndex << 1) + 1]);
                this.path[0][0][cellVal] = this.colors[0];
                this.path[0][1][cellVal] = this.colors[1];
                // Counts the blocked cells along the line; zero cells add nothing.
                this.levels[0] += (this.boardGrid[this.colors[1]][this.colors[0]] != 0 ? cellPassable(this.colors[0], this.colors[1], maxStep) : 0);
                cellVal++;
            }
        }
    }

    /**
     * Expand 2 frontier points, walking them around obstacles to each other.
     */
    private void expandPaths(int maxStep) {
        try {
            // The first follower turns with +1 and the second with -1, so the two walk the
            // obstacle in opposite senses.
            frameCount = 1;
            for (itemX = 1; itemX < 3; itemX++) {
                ticks = this.pieceKinds[itemX];
                this.flags[ticks] = 0;
                this.visited[itemX - 1] = false;
                // Initial heading comes from a 3x3 index, (dx + 1) + (dy + 1) * 3, of the first
                // blocked cell relative to the entry. Example: dx 1, dy -1 gives index 2.
                this.direction = this.lookup[this.tableOffsets[3] + (this.path[this.pieceKinds[0]][0][this.history[0][2][candidateIndex] + 1] - this.history[0][0][candidateIndex]) + (this.path[this.pieceKinds[0]][1][this.history[0][2][candidateIndex] + 1] - this.history[0][1][candidateIndex]) * 3 + 4];
                this.colors[ticks << 1] = this.history[0][0][candidateIndex];
                this.colors[(ticks << 1) + 1] = this.history[0][1][candidateIndex];
                // Each follower takes at most 50 steps. The value 130 is used as an abort signal,
                // caught by the > 127 check below.
                for (spawnedUnit = 0; spawnedUnit < 50; ) {
                    // Tries at most all 8 headings before giving up.
                    for (stepCount = 0; stepCount < 8; ) {
                        byte nextX = (byte) (this.colors[ticks << 1] + this.lookup[this.tableOffsets[1] + this.direction]);
                        byte nextY = (byte) (this.colors[(ticks << 1) + 1] + this.lookup[this.tableOffsets[1] + 8 + this.direction]);
                        // A cell off the map yields 2.
                        if (nextX < this.context.mapWidth && nextY < this.context.mapHeight && nextX >= 0 && nextY >= 0) {
                            cellVal = this.boardGrid[nextY][nextX] == 0 ? 0 : cellPassable(nextX, nextY, maxStep);
                        } else {
                            cellVal = 2;
                        }

                        // Leaving the map aborts this follower without marking it as arrived.
                        if (cellVal == 2) {
                            spawnedUnit = 130;
                            break;
                        }
                        if (cellVal == 0) {
                            // On a diagonal heading, the side cell beside the move is also checked
                            // for an exit marker or the entry point, so a diagonal step cannot
                            // slip past them.
                            if ((this.direction & 1) > 0) {
                                byte altBlocked;
                                // Accepts markers from -(candidateIndex + 1) down to -10, meaning
                                // this stretch or a later one.
                                if ((altBlocked = context.cellBase[this.colors[(ticks << 1) + 1] + this.lookup[this.tableOffsets[1] + 8 + (this.direction + frameCount & 7)]][this.colors[ticks << 1] + this.lookup[this.tableOffsets[1] + (this.direction + frameCount & 7)]]) < -candidateIndex && altBlocked >= -10) {
                                    this.levels[ticks] = (byte) (-(altBlocked + 1));
                                    this.visited[itemX - 1] = true;
                                    spawnedUnit = 130;
                                    break;
                                }
                                if (this.colors[ticks << 1] + this.lookup[this.tableOffsets[1] + (this.direction + frameCount & 7)] == this.history[0][0][candidateIndex] && this.colors[(ticks << 1) + 1] + this.lookup[this.tableOffsets[1] + 8 + (this.direction + frameCount & 7)] == this.history[0][1][candidateIndex]) {
                                    spawnedUnit = 130;
                                    break;
                                }
                            }
                            this.colors[ticks << 1] = (byte) (this.colors[ticks << 1] + this.lookup[this.tableOffsets[1] + this.direction]);
                            this.colors[(ticks << 1) + 1] = (byte) (this.colors[(ticks << 1) + 1] + this.lookup[this.tableOffsets[1] + 8 + this.direction]);
                            break;
                        }
                        // The heading was blocked, so rotate one step in this follower's sense.
                        this.direction = (byte) (this.direction + frameCount & 7);
                        stepCount++;
                    }

                    // Stops when all 8 headings fail, which clears visited[2], or when the
                    // follower is back at the entry point.
                    if (stepCount >= 8 || (this.colors[ticks << 1] == this.history[0][0][candidateIndex] && this.colors[(ticks << 1) + 1] == this.history[0][1][candidateIndex])) {
                        if (stepCount >= 8) {
                            this.visited[2] = false;
                        }
                        break;
                    }
                    if (spawnedUnit > 127) {
                        break;
                    }
                    byte cellBlocked;
                    // The cursor stands on an exit marker of this stretch or a later one.
                    if ((cellBlocked = context.cellBase[this.colors[(ticks << 1) + 1]][this.colors[ticks << 1]]) < -candidateIndex && cellBlocked >= -10) {
                        this.levels[ticks] = (byte) (-(cellBlocked + 1));
                        this.visited[itemX - 1] = true;
                        break;
                    }

                    // Records the cell in this follower's buffer.
                    this.path[ticks][0][spawnedUnit] = this.colors[ticks << 1];
                    this.path[ticks][1][spawnedUnit] = this.colors[(ticks << 1) + 1];
                    this.flags[ticks]++;
                    // Turns back two steps against the follower's sense so it keeps hugging the
                    // obstacle. Example: heading 3 with frameCount 1 becomes 1.
                    this.direction = (byte) (this.direction - frameCount * 2 & 7);
                    spawnedUnit++;
                }
                // Flips the turning sense for the second follower.
                frameCount *= -1;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Merge two paths — concatenate the two explored halves.
     */
    private void mergePaths(boolean reversed) {
        // Puts the shorter successful detour in role 1, or the second follower when the first did
        // not arrive.
        if (!this.visited[0] || this.flags[this.pieceKinds[1]] > this.flags[this.pieceKinds[2]] && this.visited[1]) {
            itemX = this.pieceKinds[1];
            this.pieceKinds[1] = this.pieceKinds[2];
            this.pieceKinds[2] = (byte) itemX;
        }
        // The unused buffer in role 2 serves as scratch. It receives the main route up to and
        // including the entry index.
        for (itemX = 0; itemX <= this.history[0][2][candidateIndex]; itemX++) {
            this.path[this.pieceKinds[2]][0][itemX] = this.path[this.pieceKinds[0]][0][itemX];
            this.path[this.pieceKinds[2]][1][itemX] = this.path[this.pieceKinds[0]][1][itemX];
        }

        this.flags[this.pieceKinds[2]] = (byte) (this.history[0][2][candidateIndex] + 1);
        // Appends the detour, stopping once the length would reach reserved.
        for (itemX = 0; itemX <= this.flags[this.pieceKinds[1]] && itemX + this.flags[this.pieceKinds[2]] < this.reserved; itemX++) {
            this.path[this.pieceKinds[2]][0][itemX + this.flags[this.pieceKinds[2]]] = this.path[this.pieceKinds[1]][0][itemX];
            this.path[this.pieceKinds[2]][1][itemX + this.flags[this.pieceKinds[2]]] = this.path[this.pieceKinds[1]][1][itemX];
        }

        this.flags[this.pieceKinds[2]] = (byte) clamp(this.flags[this.pieceKinds[2]] + this.flags[this.pieceKinds[1]], 0, this.reserved);
        // The built buffer becomes the main route, and the old main route moves to role 2.
        itemX = this.pieceKinds[0];
        this.pieceKinds[0] = this.pieceKinds[2];
        this.pieceKinds[2] = (byte) itemX;
        // Fallback merges, and routes already at the cap, keep no tail.
        if (!reversed || this.flags[this.pieceKinds[0]] >= this.reserved) {
            return;
        }
        // frameCount now holds the exit index, in the old route, of the stretch the detour
        // reached.
        frameCount = this.history[1][2][this.levels[this.pieceKinds[1]]];
        // Shift applied to later stretch indexes. Example: entry 3, detour 6, exit 8 gives 6 - 8 +
        // 3 + 1 = 2.
        ticks = this.flags[this.pieceKinds[1]] - frameCount + this.history[0][2][candidateIndex] + 1;
        // Appends the old route from the exit cell onward.
        for (itemX = 0; itemX <= this.flags[this.pieceKinds[2]] - frameCount && itemX + this.flags[this.pieceKinds[0]] < this.reserved; itemX++) {
            this.path[this.pieceKinds[0]][0][itemX + this.flags[this.pieceKinds[0]]] = this.path[this.pieceKinds[2]][0][itemX + frameCount];
            this.path[this.pieceKinds[0]][1][itemX + this.flags[this.pieceKinds[0]]] = this.path[this.pieceKinds[2]][1][itemX + frameCount];
        }

        this.flags[this.pieceKinds[0]] = (byte) clamp(this.flags[this.pieceKinds[0]] + this.flags[this.pieceKinds[2]] - frameCount, 0, this.reserved);
        // Moves the stretch loop to the reached stretch so computePath continues after it.
        candidateIndex = this.levels[this.pieceKinds[1]];
        for (itemX = candidateIndex + 1; itemX < this.turnMask; itemX++) {
            this.history[0][2][itemX] = (byte) (this.history[0][2][itemX] + ticks);
            this.history[1][2][itemX] = (byte) (this.history[1][2][itemX] + ticks);
        }
    }

    /**
     * Returns 1 when the cell blocks the current unit, 0 when it can be walked.
     */
    private byte cellPassable(int x, int y, int maxStep) {
        // For moveType 0, occupants 1..122 and -128 are looked up in a 25x25 window around the
        // unit. Example: unit (10, 10) and cell (12, 9) give (11 * 25) + 14 = 289. An offset
        // beyond 12 uses 0.
        if (maxStep == 0 && (this.boardGrid[y][x] > 0 && this.boardGrid[y][x] <= 122 || this.boardGrid[y][x] == -128) && this.lookup[this.tableOffsets[53] + (y - this.unitData[101 + this.unit] >= -12 && y - this.unitData[101 + this.unit] <= 12 ? (y - this.unitData[101 + this.unit]) + 12 : 0) * 25 + (x - this.unitData[0 + this.unit] >= -12 && x - this.unitData[0 + this.unit] <= 12 ? (x - this.unitData[0 + this.unit]) + 12 : 0)] > 29) {
            if (this.boardGrid[y][x] == -128) {
                return 0;
            }
            // Ids up to 100 read from block rowOffsets[29], and larger ids minus 101 read from
            // rowOffsets[108]. An unsigned value of 7 or less is passable.
            if ((this.unitData[rowOffsets[this.boardGrid[y][x] <= 100 ? 29 : 108] + (this.boardGrid[y][x] <= 100 ? this.boardGrid[y][x] : this.boardGrid[y][x] - 101)] & 0xFF) <= 7) {
                return 0;
            }
        }
        // The unit's own cell (unit + maxStep) never blocks it.
        if (this.boardGrid[y][x] == this.unit + maxStep) {
            return 0;
        }
        // While the retry counter is above 0, same-side occupants pass if rank and state allow.
        // Example: turn 1 covers ids 51..100.
        if (maxStep == 0 && this.unitData[4848 + this.unit] > 0 && this.boardGrid[y][x] > this.turn * 50 && this.boardGrid[y][x] <= (this.turn + 1) * 50 && (this.lookup[this.tableOffsets[43] + this.unitData[2828 + this.unit]] > this.lookup[this.tableOffsets[43] + this.unitData[2828 + this.boardGrid[y][x]]] || this.lookup[this.tableOffsets[43] + this.unitData[2828 + this.boardGrid[y][x]]] == 0) && ((this.unitData[2929 + this.boardGrid[y][x]] >= 8 && this.unitData[2929 + this.boardGrid[y][x]] < 21) || ((this.unitData[2929 + this.boardGrid[y][x]] & 0xFF) > 7 && (this.unitData[2828 + this.boardGrid[y][x]] == 69 || this.unitData[2828 + this.boardGrid[y][x]] == 79 || this.unitData[2828 + this.boardGrid[y][x]] == 84)))) {
            return 0;
        }
        // For kind 13, cells holding -127 are passable.
        if (maxStep == 0 && this.boardGrid[y][x] == -127 && this.unitData[2828 + this.unit] == 13) {
            return 0;
        }
        return 1;
    }

    /**
     * Execute a unit's move from path choice.
     */
    private void executeMove(int moveType) {
        try {
            // Values above 1 drop to 1 when the value is 2, and to 0 otherwise.
            if (this.unitData[6161 + this.unit] > 1) {
                this.unitData[6161 + this.unit] = (byte) (this.unitData[6161 + this.unit] == 2 ? 1 : 0);
                if (this.aiMode == 1 || this.aiMode == 2 || context.difficulty == 2 && turn == 1 && this.actionPoints == 1) {
                    this.unitData[7777 + this.unit] = (byte) 3;
                }
            }
            // If the grid at the unit's position does not hold the unit, the unit is reinitialised
            // instead of moved.
            if (this.boardGrid[this.unitData[101 + this.unit]][this.unitData[0 + this.unit]] != this.unit) {
                initUnit();
            } else {
                evaluateTarget(this.unitData[3131 + this.unit], this.unitData[3232 + this.unit], moveType > 0);
                // A negative moveKind, or 10 together with moveType 2 or more, applies the
                // outcome. Otherwise the target collapses to the current position and an idle
                // action is chosen.
                if (this.moveKind < 0 || (this.moveKind == 10 && moveType >= 2)) {
                    applyOutcome(moveType);
                } else {
                    this.unitData[3131 + this.unit] = this.unitData[0 + this.unit];
                    this.unitData[3232 + this.unit] = this.unitData[101 + this.unit];
                    chooseIdleAction();
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Apply the full result of a unit's chosen move.
     */
    private void applyOutcome(int moveType) {
        this.unitData[4444 + this.unit] = this.kindTable[2];
        if (this.lastKey == 2 || this.lastKey == 7) {
            // Clears bit 0x80 (& 0x7F) when any listed condition holds, otherwise sets it (|
            // 0x80).
            this.unitData[7979 + this.unit] = (byte) (this.unitData[2828 + this.unit] == 60 || moveType == 0 || (this.unitData[2828 + this.unit] == 2 || this.unitData[2828 + this.unit] == 7) && (this.unitData[7979 + this.unit] & 0x80) == 0 ? this.unitData[7979 + this.unit] & 0x7F : this.unitData[7979 + this.unit] | 0x80);
        }
        if (moveType == 0 || (!this.context.lastWasRight && (this.lastKey == 12 || this.lastKey == 16) && (this.lookup[this.tableOffsets[41] + this.unitData[6464 + this.unit]] == 3 || this.lookup[this.tableOffsets[41] + this.unitData[6464 + this.unit]] == 7))) {
            if (!this.context.lastWasRight && this.idleTurns >= 50 || this.lookup[this.tableOffsets[41] + this.lastKey] != 0) {
                // The slot is cleared only while the grid still holds the unit at its position.
                if (this.boardGrid[this.unitData[101 + this.unit]][this.unitData[0 + this.unit]] == this.unit && (this.lookup[this.tableOffsets[39] + this.lastKey] != 1 || this.unitData[8810 + this.kindTable[2]] != this.unit && this.lookup[this.tableOffsets[41] + this.lastKey] != 0)) {
                    context.clearSlot(this.unit);
                }
                if (this.lookup[this.tableOffsets[39] + this.lastKey] != 1) {
                    // moveType 0 with lastKey 19..26 stores 69; any other case stores the table
                    // value for lastKey.
                    this.unitData[6464 + this.unit] = moveType == 0 && this.lastKey >= 19 && this.lastKey <= 26 ? (byte) 69 : this.lookup[this.tableOffsets[29] + this.lastKey];
                    // The current target is copied into 6262/6363.
                    this.unitData[6262 + this.unit] = this.unitData[3131 + this.unit];
                    this.unitData[6363 + this.unit] = this.unitData[3232 + this.unit];
                }
            }
        }
        if (this.unitData[1414 + this.unit] >= 12 && (moveType < 2 || (!this.context.lastWasRight && (this.lastKey == 12 || this.lastKey == 16) && (this.lookup[this.tableOffsets[41] + this.unitData[6464 + this.unit]] == 3 || this.lookup[this.tableOffsets[41] + this.unitData[6464 + this.unit]] == 7)))) {
            computeDeltas(this.unit, this.lastKey);
        }
        if (this.unitData[2828 + this.unit] == 13) {
            // For kind 13 the target x shifts onto a neighbouring -127 or own cell. The bounds
            // tests keep x - 1 at 0 or more and x + 1 at mapWidth - 1 or less.
            if (this.unitData[3131 + this.unit] > 0 && (this.boardGrid[this.unitData[3232 + this.unit]][this.unitData[3131 + this.unit] - 1] == -127 || this.boardGrid[this.unitData[3232 + this.unit]][this.unitData[3131 + this.unit] - 1] == this.unit)) {
                this.unitData[3131 + this.unit]--;
            }
            if (this.unitData[3131 + this.unit] < this.context.mapWidth - 1 && (this.boardGrid[this.unitData[3232 + this.unit]][this.unitData[3131 + this.unit] + 1] == -127 || this.boardGrid[this.unitData[3232 + this.unit]][this.unitData[3131 + this.unit] + 1] == this.unit)) {
                this.unitData[3131 + this.unit]++;
            }
        }
        // Kinds flagged with 1 in the table at tableOffsets[39] also get findNearestCell, using
        // kindTable entries 1 and 2.
        if (this.lookup[this.tableOffsets[39] + this.unitData[2828 + this.unit]] == 1) {
            findNearestCell(this.kindTable[1], this.kindTable[2]);
        }
    }

}
