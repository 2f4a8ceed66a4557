/**
 * Runs per-unit AI for a grid game: it places units in groups and formation slots, scans the board
 * in a square spiral for moves and targets, commits or cancels moves, and applies per-turn action
 * effects. Nearly all state lives in the flat byte array unitData, read as a fixed base plus a
 * unit or group index, with rule tables in lookup reached through tableOffsets. Group members form
 * a singly linked list whose head is at 8993+group and whose next link is at 4545+unit; a value of
 * zero or below ends the list. The methods share the current unit, side and scratch results
 * through fields, so unit and side must be set before any of them runs.
 */
public final class UnitAi {
  GameCanvas context;
  byte[] unitData;
  byte[][][] levelLayers;
  short[][] counters;
  byte[] lookup;
  short[] tableOffsets;
  short[] fieldOffsets;
  short[] auxOffsets;
  byte[][] board;
  byte currentMode;
  byte previousMode;
  byte[] workBuffer;
  byte[] tempBuffer;
  byte[] queueBuffer;
  byte[] orderBuffer;
  byte[] pathBuffer;
  int counter;
  /**
   * Compared with per-stage thresholds in evaluateMove and used as a row index by tryCastSpell,
   * which adds 50 after each event it starts.
   */
  byte actionPoints;
  int rowIndex;
  int colIndex;
  int stepIndex;
  byte pendingAction;
  byte lastAction;
  short[] eventFlags;
  int side;
  int unit;
  int slotIter;
  int freeSlots;
  int pathCost;
  /**
   * Set to 1 or -1 by applyAttributes; executeTurn multiplies both sides of its threshold test by
   * it, so -1 turns "reach at least" into "fall to at most".
   */
  int sign;
  int limit;
  int delta;
  int bestScore;
  int bestTarget;
  boolean canAct;
  int moveCount;
  int turnCount;
  int waitCount;
  /**
   * Eight entries indexed by formation slot, each holding the unit number in that slot or 0 when
   * free, so slot numbers must stay within 0..7.
   */
  byte[] slotOccupant;
  byte leaderSlot;
  byte takenSlots;
  byte groupType;
  int member;
  byte terrain;
  byte targetX;
  byte targetY;
  byte cellValue;
  byte ringDistance;
  byte direction;
  byte scanDirection;
  byte pendingDirection;
  /**
   * Reused for two purposes: a lookup row start in tryCastSpell and an eventUnits slot index in
   * fillNeighborList.
   */
  int tableCursor;
  int listCursor;
  int rangeIndex;
  int statValue;
  int divisor;
  boolean actionDone;
  int lastTurn;
  /**
   * Bit mask tested with side+1, so side 0 checks bit value 1 and side 1 checks bit value 2.
   */
  byte aiMode;

  // Either links the unit into its group's member list or places it on the board.
  private void tryJoinGroup() {
    // Clears per-unit state before either path runs; the &= keeps only the high four bits of the
    // field at 1111.
    unitData[202 + unit] = 0;
    unitData[303 + unit] = 0;
    unitData[3030 + unit] = 0;
    unitData[1111 + unit] &= 0xf0;
    if (unitData[6161 + unit] <= 1 && lookup[tableOffsets[39] + unitData[2828 + unit]] == 1
        && canJoinGroup(unitData[4444 + unit])) {
      context.onUnitGrouped(unit);
      unitData[6161 + unit] = 0;
      unitData[3131 + unit] = unitData[0 + unit];
      unitData[3232 + unit] = unitData[101 + unit];
      unitData[1313 + unit] = -2;
      unitData[1818 + unit] += 2;
      // Has to run before the unit is pushed onto the member list, because the slot scan walks
      // that list and would otherwise read this unit's old slot value.
      assignFormationSlot();
      // Push-front insertion: the unit's next link takes the old head, then the unit becomes the
      // head.
      unitData[4545 + unit] = unitData[8993 + unitData[4444 + unit]];
      unitData[8993 + unitData[4444 + unit]] = (byte) unit;
      updateCost(unitData[4444 + unit]);
      if ((lookup[tableOffsets[27] + unitData[2828 + unit]] & 0x80) == 0) {
        setTile(unit, lookup[tableOffsets[57] + lookup[tableOffsets[174] + unitData[8749 + unitData[4444 + unit]]]
            + unitData[4646 + unit]]);
      }
      // Copies the group's 8383/8444 pair into the unit when it holds the group's leader slot, or
      // when the group type has a negative leader slot and is neither type 2 nor 3.
      if (unitData[4646 + unit] == lookup[tableOffsets[138] + 156 + unitData[8749 + unitData[4444 + unit]]]
          || lookup[tableOffsets[138] + 156 + unitData[8749 + unitData[4444 + unit]]] < 0
              && unitData[8749 + unitData[4444 + unit]] != 2 && unitData[8749 + unitData[4444 + unit]] != 3) {
        if (lookup[tableOffsets[42] + lookup[tableOffsets[41] + lookup[tableOffsets[16] + lookup[tableOffsets[17] + 2]
            + unitData[8749 + unitData[4444 + unit]]]]] == 0) {
          unitData[6464 + unit] = lookup[tableOffsets[16] + lookup[tableOffsets[17] + 2]
              + unitData[8749 + unitData[4444 + unit]]];
        }
        unitData[6262 + unit] = unitData[8383 + unitData[4444 + unit]];
        unitData[6363 + unit] = unitData[8444 + unitData[4444 + unit]];
      }
      unitData[2929 + unit] = lookup[tableOffsets[172] + lookup[tableOffsets[174] + unitData[8749 + unitData[4444 + unit]]]
          + unitData[4646 + unit]];
      return;
    }
    // Fallback when joining is refused: the unit goes straight onto the board; a 6161 value of 1
    // is cleared, larger values are kept.
    if (unitData[6161 + unit] == 1) {
      unitData[6161 + unit] = 0;
    }
    // Every unit except the one recorded at 8810 for the group lowers the group's 8932 count.
    if (unitData[8810 + unitData[4444 + unit]] != unit) {
      unitData[8932 + unitData[4444 + unit]]--;
    }
    unitData[1313 + unit] = 0;
    board[unitData[101 + unit]][unitData[0 + unit]] = (byte) unit;
    settleOnTile();
    checkTileEffects();
  }

  // Picks a free formation slot for the unit inside its group.
  private void assignFormationSlot() {
    // The group's 8932 count seeds takenSlots, and the leader check below can add one more to it
    // before the random draw.
    groupType = unitData[8749 + unitData[4444 + unit]];
    leaderSlot = lookup[tableOffsets[138] + 156 + groupType];
    takenSlots = unitData[8932 + unitData[4444 + unit]];
    slotIter = 0;
    while (slotIter < 8) {
      slotOccupant[slotIter] = 0;
      slotIter++;
    }
    // Unit 0 never appears here because the walk stops at any value of zero or below, so 0 can
    // safely mean "free".
    slotIter = unitData[8993 + unitData[4444 + unit]];
    while (slotIter > 0) {
      slotOccupant[unitData[4646 + slotIter]] = (byte) slotIter;
      slotIter = unitData[4545 + slotIter];
    }
    // Reaching this point needs a non-negative leader slot and a free slot 0. If no leader is
    // recorded or this unit is already the leader, it takes the leader slot and becomes leader; a
    // returning leader also raises the 8932 count.
    if (leaderSlot >= 0 && slotOccupant[0] == 0) {
      if (unitData[8810 + unitData[4444 + unit]] <= 0 || unitData[8810 + unitData[4444 + unit]] == unit) {
        if (unitData[8810 + unitData[4444 + unit]] == unit) {
          unitData[8932 + unitData[4444 + unit]]++;
        }
        unitData[4646 + unit] = leaderSlot;
        unitData[8810 + unitData[4444 + unit]] = (byte) unit;
        return;
      }
      // Keeps the leader slot for the recorded leader; if that leader has no slot or sits in
      // another group, it still counts as taken, which narrows the random draw.
      slotOccupant[leaderSlot] = unitData[8810 + unitData[4444 + unit]];
      if (unitData[4646 + slotOccupant[leaderSlot]] < 0
          || unitData[4444 + slotOccupant[leaderSlot]] != unitData[4444 + unit]) {
        takenSlots++;
      }
    }
    // The draw is bounded by the group's capacity minus taken slots, and its result plus one is
    // used below as a 1-based rank among free slots.
    unitData[4646 + unit] = (byte) (context.random(16777215,
        lookup[tableOffsets[138] + (unitData[9115 + unitData[4444 + unit]] - 1) * 26 + groupType] - takenSlots + 1)
        + 1);
    // Group type 2 always puts a unit into slot 0 while that slot is empty, whatever the draw.
    if (groupType == 2 && slotOccupant[0] == 0) {
      unitData[4646 + unit] = 0;
      return;
    }
    slotIter = 0;
    freeSlots = 0;
    // Converts the rank into a slot number. Example: capacity 5, slots 0 and 2 occupied, rank 2:
    // slot 1 makes free=1, slot 3 makes free=2 and matches, so the unit gets slot 3. If the rank
    // is never reached, the raw rank stays as the slot.
    while (slotIter < lookup[tableOffsets[138] + (unitData[9115 + unitData[4444 + unit]] - 1) * 26 + groupType]) {
      if (slotOccupant[slotIter] == 0) {
        freeSlots++;
      }
      if (unitData[4646 + unit] == freeSlots) {
        unitData[4646 + unit] = (byte) slotIter;
        return;
      }
      slotIter++;
    }
  }

  final void updateCost(byte group) {
    // Resets the group cost to 5. Only side 0 groups of type 11 raise it: the low four bits become
    // the largest member value at 4949 plus 3. Example: members with 1 and 4 give 4 (not above 5)
    // and then 7, so the cost ends at 7.
    unitData[8688 + group] = 5;
    if (side == 0 && unitData[8749 + group] == 11) {
      member = unitData[8993 + group];
      while (member > 0) {
        if (unitData[4949 + member] + 3 > (unitData[8688 + group] & 0xf)) {
          unitData[8688 + group] = (byte) ((unitData[8688 + group] & 0xf0) + unitData[4949 + member] + 3);
        }
        member = unitData[4545 + member];
      }
      return;
    }
  }

  // Scans the board in growing square rings around the start cell.
  private boolean searchMoves(int kind, int range, int startX, int startY) {
    byte radius = 0;
    byte ring = 1;
    // offset carries over between rings. Each radius moves radius cells along x and then radius
    // cells along y in the current direction, which traces a square spiral: (1,0),(1,1), then
    // (0,1),(-1,1),(-1,0),(-1,-1), and so on. The start cell itself is never tested.
    byte[] offset = new byte[2];
    terrain = 0;
    while (radius < range) {
      radius++;
      for (byte comp = 0; comp < 2; comp++) {
        for (byte ringStep = 0; ringStep < radius; ringStep++) {
          offset[comp] += ring;

          // Off-map cells are skipped, but offset has already moved, so the spiral stays in step.
          if (startX + offset[0] < 0 || startX + offset[0] >= context.mapWidth2 || startY + offset[1] < 0
              || startY + offset[1] >= context.mapHeight2) {
            continue;
          }

          cellValue = board[startY + offset[1]][startX + offset[0]];

          // Table 53 is a 25 by 25 grid centred on (12,12); for ranges up to 23 the spiral's
          // offsets stay within -12..12. The tens digit of the entry becomes ringDistance, and the
          // ones digit plus 4, masked to 0..7, becomes scanDirection. For larger ranges both keep
          // their earlier values.
          if (range < 24) {
            ringDistance = (byte) (lookup[tableOffsets[53] + (12 + offset[1]) * 25 + 12 + offset[0]] / 10);
            scanDirection = (byte) (lookup[tableOffsets[53] + (12 + offset[1]) * 25 + 12 + offset[0]] % 10 + 4 & 7);
          }

          if (kind <= 4) {
            // Kinds 1 and 2 accept only empty cells (0); kinds 0, 3 and 4 ask canStepOnto. Kind 2
            // writes the hit to fieldOffsets 112/113, and every other kind writes to 31/32.
            if (kind == 2 || kind == 1 ? cellValue != 0 : !canStepOnto(cellValue))
              continue;

            unitData[fieldOffsets[kind == 2 ? 112 : 31] + unit] = (byte) (startX + offset[0] + 0);
            unitData[fieldOffsets[kind == 2 ? 113 : 32] + unit] = (byte) (startY + offset[1]);

            // Kinds 1 to 3, and any search for unit 0, stop at the first acceptable cell. Kinds 0
            // and 4 first detach the unit from its group and accept the cell only if field 808 is
            // positive or the movement cost divided by 10 is within limit; otherwise the scan goes
            // on.
            if (kind >= 1 && kind <= 3 || unit == 0)
              return true;

            unitData[4444 + unit] = -1;
            resetUnit();
            if (unitData[808 + unit] > 0 || movementCost(unitData[0 + unit], unitData[101 + unit], 0) / 10 <= limit) {
              if (unitData[6161 + unit] > 0 || unitData[2828 + unit] == 10 || unitData[2828 + unit] == 13
                  || unitData[2828 + unit] == 15) {
                unitData[6262 + unit] = unitData[3131 + unit];
                unitData[6363 + unit] = unitData[3232 + unit];
              }
              setPhase(2);
              return true;
            }

          } else if (kind == 6) {
            // Kind 6 looks only at cells whose table distance is 3 or less.
            if (ringDistance > 3)
              continue;

            // A negative cell between -1 and -30 is negated to index the group fields 8505 and
            // 8932, and is queued only while the unit has nothing queued at 9601.
            if (-cellValue > 0 && -cellValue <= 30 && unitData[9601 + unit] == 0) {
              if (unitData[8505 + -cellValue] > 0 && unitData[8932 + -cellValue] != 0)
                queueAction(startX + offset[0], startY + offset[1], cellValue);

            } else if (cellValue > 0 && cellValue <= 100 && unitData[1919 + cellValue] > 0
                && (unitData[9601 + unit] <= 0 || cellValue > 50)) {
              queueAction(startX + offset[0], startY + offset[1], cellValue);

              if (cellValue > 50)
                return true;
            }
          } else if (kind >= 8 && cellValue >= (kind == 9 ? 51 : 1)
              && cellValue <= (kind == 9 ? 100 : 50) && unitData[1919 + cellValue] > 0
              && unitData[1414 + cellValue] >= 12) {

            context.eventUnits[6 + listCursor] = cellValue;
            listCursor++;
          }
        }
      }
      ring *= -1;
    }
    return false;
  }

  private void evaluateMove() {
    // Each stage owns four bytes at table 101: minimum x, minimum y, maximum x, maximum y, checked
    // against targetX/targetY.
    rangeIndex = tableOffsets[101] + context.stage * 4;

    // The first branch is taken when the side's aiMode bit is set and either 50 or more action
    // points remain (tryCastSpell adds 50) or the terrain and stage allow it and the target lies
    // within the stage bounds. In that branch only terrain 4 changes anything.
    if ((aiMode & side + 1) != 0 && (actionPoints >= 50 || terrain != 2 && (terrain != 1 || context.stage == 2)
        && targetX >= lookup[rangeIndex] && targetY >= lookup[rangeIndex + 1] && targetX <= lookup[rangeIndex + 2]
        && targetY <= lookup[rangeIndex + 3])) {
      if (terrain == 4) {
        if (unitData[4646 + unit] < 0) {
          detachUnit(unit, false);
          setTile(unit, (byte) 69);
        } else {
          setTile(unit, (byte) 87);
          unitData[6161 + unit] = 3;
        }
      }
    } else {
      cellValue = board[targetY][targetX];

      if (canAct) {
        // Acting needs the unit to stand on its own board cell, unless the terrain is anything
        // other than 1.
        if (board[unitData[101 + unit]][unitData[0 + unit]] == unit || terrain != 1) {
          unitData[3131 + unit] = targetX;
          unitData[3232 + unit] = targetY;
          if (board[unitData[101 + unit]][unitData[0 + unit]] == unit) {
            setPhase(1);
            // Cancels the move when the cost divided by 10 is above limit; pathCost keeps the raw
            // cost.
            if ((pathCost = movementCost(unitData[0 + unit], unitData[101 + unit], 0)) / 10 > limit) {
              cancelMove();
            }
          } else {
            // An off-board unit of type 82 or lower is first moved to its group's 8383/8444
            // position. The target cell is then remembered at 4747 and turned into a group value
            // through table 62, with 101 subtracted for terrain 2.
            if (unitData[2828 + unit] <= 82) {
              unitData[0 + unit] = unitData[8383 + unitData[4444 + unit]];
              unitData[101 + unit] = unitData[8444 + unitData[4444 + unit]];
            }
            unitData[4747 + unit] = cellValue;
            unitData[4444 + unit] = (byte) (cellValue * lookup[tableOffsets[62] + terrain] - (terrain == 2 ? 101 : 0));
            setTile(unit, lookup[tableOffsets[61] + terrain]);
            pathCost = movementCost(unitData[0 + unit], unitData[101 + unit], 0);
            applyStep(pathCost);
            unitData[3030 + unit] = 0;
            unitData[1313 + unit] = 1;
          }
        }

      } else if (board[unitData[101 + unit]][unitData[0 + unit]] != unit && unitData[1313 + unit] > 0) {
        unitData[2828 + unit] = 87;
        unitData[6161 + unit] = 3;
      }

      // eventFlags[0] below zero means the side 0 event has not fired yet; setting it to 0 makes
      // it fire only once.
      if (terrain == 4 && side == 0 && eventFlags[0] < 0) {
        eventFlags[0] = 0;
        context.queueEvent((byte) 6, (byte) 0);
      }
      direction = pendingDirection;
      if ((terrain == 4 || terrain == 2 && (unitData[7979 + unit] & 0x80) != 0) && (unitData[7979 + unit] & 2) == 0) {
        queueAction(unitData[0 + unit], unitData[101 + unit], unitData[4949 + unit]);
      }
    }

    // Side 0 on terrain 4 may start a stage event when actionPoints is below the stage threshold
    // and the stage/step table holds 1; the unit number is passed as the caster and a positive
    // target cell as the target.
    if (actionPoints < lookup[tableOffsets[291] + context.stage] && side == 0
        && lookup[tableOffsets[287] + lookup[tableOffsets[288] + context.stage] + actionPoints] == 1 && terrain == 4
        && board[unitData[101 + unit]][unitData[0 + unit]] == unit)
      tryCastSpell(unit, cellValue > 0 ? (int) cellValue : 0, targetX, targetY);
  }

  private void queueAction(int cellX, int cellY, byte kind) {
    // A unit whose 9535 field is nonzero never records the cell; it chooses a new destination
    // instead.
    if (unitData[9535 + unit] == 0) {
      unitData[9645 + unit] = (byte) cellX;
      unitData[9667 + unit] = (byte) cellY;
      unitData[9601 + unit] = kind;
    } else {
      chooseDestination(true);
    }
  }

  private boolean canStepOnto(byte tile) {
    // Returns true for the cell the unit last recorded at 4747, unless its type is 10, 12, 13, 15
    // or 16.
    if (tile == unitData[4747 + unit] && unitData[2828 + unit] != 10 && unitData[2828 + unit] != 15
        && unitData[2828 + unit] != 12 && unitData[2828 + unit] != 16 && unitData[2828 + unit] != 13) {
      return true;
    } else if (unitData[2828 + unit] >= 10 && unitData[2828 + unit] <= 16 && tile <= -61 && tile >= -110) {
      byte otherType = lookup[tableOffsets[16] + lookup[tableOffsets[17] + 3] + unitData[9772 - tile]];
      if ((unitData[2828 + unit] == 12 || unitData[2828 + unit] == 16) && (otherType == 12 || otherType == 16)
          && unitData[9822 - tile] > 0 || unitData[9872 - tile] > 0 && otherType == unitData[2828 + unit]) {
        return true;
      }
    }
    return false;
  }

  // Fires the stage event when the target cell lies inside the event's bounds.
  private void tryCastSpell(int spell, int target, int x, int y) {
    // Each stage step has four bound bytes at table 289, chosen by actionPoints. Outside stage 3,
    // the unit at counters[0][17] must also have a positive meter and 1414 of at least 12.
    tableCursor = tableOffsets[289] + lookup[tableOffsets[290] + context.stage] + actionPoints * 4;
    if (x < lookup[tableCursor] || y < lookup[tableCursor + 1] || x > lookup[tableCursor + 2]
        || y > lookup[tableCursor + 3]
        || context.stage != 3 && (unitData[1919 + counters[0][17]] <= 0 || unitData[1414 + counters[0][17]] < 12))
      return;

    // The spiral is centred on the target in stage 2 and on the caster otherwise; range 25 leaves
    // ringDistance untouched, which kinds 8 and 9 do not need.
    fillNeighborList(spell, target, 1);
    unitData[3131 + target] = unitData[0 + target];
    unitData[3232 + target] = unitData[101 + target];

    listCursor = 0;
    searchMoves(context.stage == 2 ? 9 : 8, 25, (int) unitData[0 + (context.stage == 2 ? target : spell)],
        (int) unitData[101 + (context.stage == 2 ? target : spell)]);

    context.startEvent((int) lookup[tableOffsets[286] + lookup[tableOffsets[288] + context.stage] + actionPoints]);
    // Adding 50 moves actionPoints past the per-stage thresholds, so evaluateMove neither repeats
    // the event nor reaches its bounds test.
    actionPoints += 50;
  }

  private void fillNeighborList(int exclude, int targetRef, int start) {
    // Slots 1 and 2 start as the unit at counters[0][17] and slot 5 as the target; a nonzero
    // exclude then overwrites slots 0, 2, 3 and 4.
    context.eventUnits[1] = context.eventUnits[2] = (byte) counters[0][17];
    context.eventUnits[5] = (byte) targetRef;

    if (exclude != 0)
      context.eventUnits[4] = context.eventUnits[3] = context.eventUnits[2] = context.eventUnits[0] = (byte) exclude;

    listCursor = start;
    // Fills slots 2 to 4, or 3 to 4 when exclude is set and differs from that unit. Example:
    // exclude 7 and counters[0][17] equal to 3: slot 2 stays 7, and slots 3 and 4 get the first
    // two live units from start upward other than 3 and 7.
    tableCursor = exclude != counters[0][17] && exclude != 0 ? 3 : 2;
    while (listCursor <= 50 && tableCursor <= 4) {
      if (unitData[1919 + listCursor] > 0 && unitData[1414 + listCursor] >= 12 && listCursor != exclude
          && listCursor != counters[0][17]) {
        context.eventUnits[tableCursor] = (byte) listCursor;
        tableCursor++;
      }
      listCursor++;
    }
  }

  private boolean executeTurn() {
    // The field at 2929 is read unsigned; values 8..14 skip the turn unless the type is 60 or 87.
    if ((unitData[2929 + unit] & 0xff) < 8 || (unitData[2929 + unit] & 0xff) > 14
        || unitData[2828 + unit] == 60 || unitData[2828 + unit] == 87) {
      actionDone = false;
      if (unitData[2828 + unit] > 9 && !containsType()) {
        return false;
      }

      if (unitData[2828 + unit] >= 28 && unitData[2828 + unit] <= 49 || unitData[2828 + unit] == 99) {

        useSkill(unitData[2828 + unit], true, unit);

      } else {
        applyAttributes();

        // Bit 2 of table 70 (grouped units) or table 48 (ungrouped) means the effect is applied
        // every turn here; when that bit is clear, applyEffects applies it only once the 404 timer
        // is due. In a group, only the leader applies it unless bit 1 is also set.
        if (unitData[4646 + unit] >= 0) {
          if ((lookup[tableOffsets[70] + unitData[8749 + unitData[4444 + unit]]] & 2) > 0
              && (unitData[8810 + unitData[4444 + unit]] == unit
                  || (lookup[tableOffsets[70] + unitData[8749 + unitData[4444 + unit]]] & 1) > 0)
              && unitData[1313 + unit] > 0) {
            actionDone = applyAll(unitData[8749 + unitData[4444 + unit]], unitData[9115 + unitData[4444 + unit]] - 1);
          }
        } else if ((lookup[tableOffsets[48] + unitData[2828 + unit]] & 2) > 0) {
          applyEffect(lookup[tableOffsets[45] + unitData[2828 + unit]], lookup[tableOffsets[46] + unitData[2828 + unit]],
              lookup[tableOffsets[47] + unitData[2828 + unit]],
              lookup[tableOffsets[64] + lookup[tableOffsets[45] + unitData[2828 + unit]]]);
        }

        if (applyEffects()) {
          return true;
        }

        if (unitData[2828 + unit] == 84 && unitData[404 + unit] == 100)
          actionDone = true;

        if (unitData[2828 + unit] == 70 || unitData[2828 + unit] == 71) {
          // Example: a maximum of 24 at 6767 gives divisor 3 and modulus 33, so the side counter
          // drops whenever 2020 mod 33 is 4 or less.
          divisor = (unitData[6767 + unit] + 12) / 12;
          if (unitData[2020 + unit] % (100 / divisor) <= 4) {
            counters[side][0]--;
          }
        }
        // applyAttributes has just set sign and statValue. Example: a target of 10 with sign -1 is
        // met at statValue 8, since -8 >= -10.
        if (statValue * sign >= lookup[tableOffsets[30] + unitData[2828 + unit]] * sign) {
          if (lookup[tableOffsets[31] + unitData[2828 + unit]] > 0 && unitData[2828 + unit] > 9) {
            // Overwrites the tracked field with the target value, so any overshoot is replaced by
            // the target.
            unitData[fieldOffsets[lookup[tableOffsets[31] + unitData[2828 + unit]]]
                + unitData[3838 + unit]] = lookup[tableOffsets[30] + unitData[2828 + unit]];
          }
          actionDone = true;
        }
      }
      if (actionDone) {
        if (finishAction())
          return true;

        finalizeMove();
        return true;
      }
    }
    return false;
  }

  private boolean applyEffects() {
    // Type 4 entries in table 33 act only when the per-unit timer at 404 reaches the table 49
    // threshold; the timer is reset below.
    if (lookup[tableOffsets[33] + unitData[2828 + unit]] == 4
        && unitData[404 + unit] >= lookup[tableOffsets[49] + unitData[2828 + unit]]) {
      if (unitData[4646 + unit] >= 0) {
        if ((lookup[tableOffsets[70] + unitData[8749 + unitData[4444 + unit]]] & 2) == 0
            && (unitData[8810 + unitData[4444 + unit]] == unit
                || (lookup[tableOffsets[70] + unitData[8749 + unitData[4444 + unit]]] & 1) > 0)) {

          actionDone = applyAll(unitData[8749 + unitData[4444 + unit]], unitData[9115 + unitData[4444 + unit]] - 1);
        }
      } else if ((lookup[tableOffsets[48] + unitData[2828 + unit]] & 2) == 0) {
        applyEffect(lookup[tableOffsets[45] + unitData[2828 + unit]], lookup[tableOffsets[46] + unitData[2828 + unit]],
            lookup[tableOffsets[47] + unitData[2828 + unit]],
            lookup[tableOffsets[64] + lookup[tableOffsets[45] + unitData[2828 + unit]]]);
      }

      if (lookup[tableOffsets[31] + unitData[2828 + unit]] != 13) {
        unitData[fieldOffsets[lookup[tableOffsets[31] + unitData[2828 + unit]]]
            + unitData[3838 + unit]] += sign;
      }

      unitData[404 + unit] = 0;

      // Field 36 with target 99 ends the action once 3636 reaches 3737.
      if (lookup[tableOffsets[31] + unitData[2828 + unit]] == 36
          && lookup[tableOffsets[30] + unitData[2828 + unit]] == 99
          && unitData[3636 + unit] >= unitData[3737 + unit]) {
        actionDone = true;
      }

      // Types 10, 12, 13, 15 and 16 lower the group's 9883 count, never below 0; type 54 instead
      // raises the side's counter 0.
      if (unitData[2828 + unit] != 10 && unitData[2828 + unit] != 15 && unitData[2828 + unit] != 12
          && unitData[2828 + unit] != 16 && unitData[2828 + unit] != 13) {
        if (unitData[2828 + unit] == 54) {
          counters[side][0]++;
        }
      } else {
        unitData[9883 + unitData[4444 + unit]]--;
        if (unitData[9883 + unitData[4444 + unit]] < 0) {
          unitData[9883 + unitData[4444 + unit]] = 0;
        }
      }
    }

    return false;
  }

  private boolean finishAction() {
    if (unitData[2828 + unit] == 26)
      completeOrder(true);

    if (unitData[2828 + unit] == 50) {
      unitData[7979 + unit] &= 0xbf;
      trySpendSupply();
    }

    if (unitData[2828 + unit] == 79) {
      unitData[3333 + unit] = -1;
    }

    // Types 4 and below act on their target cell only when it still holds the value recorded at
    // 4747 and the group's tracked field is zero.
    if (unitData[2828 + unit] <= 4 && board[unitData[3232 + unit]][unitData[3131 + unit]] == unitData[4747 + unit]
        && unitData[fieldOffsets[lookup[tableOffsets[31] + unitData[2828 + unit]]] + unitData[4444 + unit]] == 0) {
      performAction((int) lookup[tableOffsets[31] + unitData[2828 + unit]], (int) unitData[3131 + unit],
          (int) unitData[3232 + unit], unitData[4444 + unit]);
    }

    if ((lookup[tableOffsets[27] + unitData[2828 + unit]] & 8) != 0 && tryRally())
      return true;

    // Type 60 switches to tile 12 while it looks for a free cell within 15 rings; if none is
    // found, tile 60 is restored.
    if (unitData[2828 + unit] == 60) {
      setTile(unit, (byte) 12);
      if (searchMoves(0, 15, (int) unitData[0 + unit], (int) unitData[101 + unit]))
        return true;
      setTile(unit, (byte) 60);
    }
    return false;
  }

  private void finalizeMove() {
    // Type 84 sets its tile from the value stored at 3939, forced to 69 when 6161 is at least 2,
    // then resets 3939 to 69 and clears 1313 and the 404 timer.
    if (unitData[2828 + unit] == 84) {
      if (unitData[6161 + unit] >= 2) {
        unitData[3939 + unit] = 69;
      }
      setTile(unit, unitData[3939 + unit]);
      if (unitData[2828 + unit] >= 44 && unitData[2828 + unit] <= 48) {
        unitData[3535 + unit] = 0;
      }
      unitData[3939 + unit] = 69;
      unitData[1313 + unit] = 0;
      unitData[404 + unit] = 0;
    } else {
      // Types 19..26 keep tile 69 when 6464 holds 69; every other case takes its tile from table
      // 160.
      setTile(unit, unitData[2828 + unit] >= 19 && unitData[2828 + unit] <= 26 && unitData[6464 + unit] == 69 ? (byte) 69
          : lookup[tableOffsets[160] + unitData[2828 + unit]]);
    }

    if (unitData[2828 + unit] == 26)
      completeOrder(false);

    // Another move is chosen only while 6161 is below 2, and only when the type's table 39 entry
    // is 2 or the unit stands on its own board cell.
    if (unitData[6161 + unit] < 2 && (lookup[tableOffsets[39] + unitData[2828 + unit]] == 2
        || board[unitData[101 + unit]][unitData[0 + unit]] == unit))
      decideMove();

    if (unitData[2828 + unit] == 16)
      handleUnitOrders();
  }

  private void applyAttributes() {
    // First pass: bit 0x20 sets the sign, and a unit field plus a table value is added either to a
    // side counter (when the table 33 entry is zero or below, at the negated index) or to a unit
    // field. Compound assignment to a byte narrows, so sums beyond -128..127 wrap.
    sign = 1;
    if ((lookup[tableOffsets[27] + unitData[2828 + unit]] & 0x20) == 0)
      sign = -1;
    delta = (unitData[fieldOffsets[lookup[tableOffsets[35] + unitData[2828 + unit]]] + unit]
        + lookup[tableOffsets[36] + unitData[2828 + unit]]) * sign;
    if (lookup[tableOffsets[33] + unitData[2828 + unit]] <= 0)
      counters[side][-lookup[tableOffsets[33] + unitData[2828 + unit]]] += delta;
    else
      unitData[fieldOffsets[lookup[tableOffsets[33] + unitData[2828 + unit]]] + unit] += delta;

    sign = 1;
    if ((lookup[tableOffsets[27] + unitData[2828 + unit]] & 0x10) == 0)
      sign = -1;
    // Second pass: a non-negative table 34 entry is used as the step itself, while a negative one
    // selects a unit field by its negation. The tracked field is addressed through the index
    // stored at 3838+unit, and the result stays in statValue for executeTurn.
    delta = lookup[tableOffsets[34] + unitData[2828 + unit]] >= 0 ? (int) lookup[tableOffsets[34] + unitData[2828 + unit]]
        : (int) unitData[fieldOffsets[-lookup[tableOffsets[34] + unitData[2828 + unit]]] + unit];

    unitData[fieldOffsets[lookup[tableOffsets[31] + unitData[2828 + unit]]] + unitData[3838 + unit]] += delta * sign;
    statValue = unitData[fieldOffsets[lookup[tableOffsets[31] + unitData[2828 + unit]]] + unitData[3838 + unit]];
  }

  private boolean adjustUnitMeter(int idx, int amount) {
    // A meter already at its maximum (6767) returns true for any positive amount without changing.
    // Otherwise the sum is clamped and stored, and the return value reports whether the stored
    // meter has reached the maximum; for example, meter 10 of 10 with amount 3 returns true at
    // once.
    if (unitData[1919 + idx] >= unitData[6767 + idx] && amount > 0)
      return true;

    unitData[1919 + idx] = (byte) clamp(unitData[1919 + idx] + amount, 0, unitData[6767 + idx]);
    if (unitData[1919 + idx] >= unitData[6767 + idx])
      return true;

    return false;
  }
}
