/*
 * Turns a wall-build lesson body key into the phase it belongs to and the set of visual toggles
 * the renderer should apply for that beat. phaseFor sorts keys into six phase groups, and of uses
 * it as a gate before building a WallBuildBeat. Every known key starts from the all-off base
 * value, and a data-class copy switches on only the fields that beat needs. The object holds no
 * state, so both functions can be called in any order and give equal results for equal keys. Any
 * key outside the listed set yields null from both.
 */
package valtaren.zungjunggame.render.wallbuild

/**
 * Per-beat presentation policy for the wall-build lesson.
 *
 * No geometry, no batch, just [WallBuildBeat] leaves keyed by the
 * `tutorial.orient.wall.*` body key.
 */
internal object WallBuildBeats {

    /** Phase group for a body key, or null if the key is not a wall-build beat. */
    fun phaseFor(bodyKey: String): WallBuildPhase? = when (bodyKey) {
        "tutorial.orient.wall.copies",
        "tutorial.orient.wall.drawpile",
        "tutorial.orient.wall.ritual" -> WallBuildPhase.Copies
        "tutorial.orient.wall.formed" -> WallBuildPhase.Wall
        "tutorial.orient.wall.faces" -> WallBuildPhase.Faces
        "tutorial.orient.wall.facedown" -> WallBuildPhase.FaceDown
        "tutorial.orient.wall.shuffle" -> WallBuildPhase.Shuffle
        "tutorial.orient.wall.pushed",
        "tutorial.orient.wall.dead",
        "tutorial.orient.wall.dead_out",
        "tutorial.orient.wall.count",
        "tutorial.orient.wall.deal",
        "tutorial.orient.wall.break",
        "tutorial.orient.wall.take7",
        "tutorial.orient.wall.east",
        "tutorial.orient.wall.east_discard",
        "tutorial.orient.wall.seats",
        "tutorial.orient.wall.dice",
        "tutorial.orient.wall.look_hands",
        "tutorial.orient.wall.hands",
        "tutorial.orient.wall.hands_13",
        "tutorial.orient.wall.east_14",
        "tutorial.orient.wall.sort_hands" -> WallBuildPhase.WallPush
        else -> null
    }

    /**
     * Builds the beat by taking base for the key and its phase, then overriding fields per key.
     * For example, "tutorial.orient.wall.take7" gets phase WallPush, turns on seat winds, the East
     * highlight and the wall break, sets dice to ShowSettled and take-7 to Reveal, and keeps count
     * highlight, dead wall and every deal flag off from base. Keys in the Copies, Wall, Faces,
     * FaceDown and Shuffle groups, plus "pushed", return base unchanged. "dead" and "dead_out"
     * build identical beats apart from bodyKey, as do "east_discard" and "sort_hands", which share
     * one branch.
     */
    fun of(bodyKey: String): WallBuildBeat? {
        // Whether a key is known is decided by phaseFor alone: a key missing there returns null
        // here even if a branch below names it, so a new beat needs an entry in both whens. The
        // phase found here is passed into base, so each beat carries the group it was sorted into.
        val phase = phaseFor(bodyKey) ?: return null
        // Each string matches at most one branch, so branch order does not change the result.
        // Fields a branch leaves out of copy keep their base values. For example, "hands" keeps
        // highlightEast and showLookHands off, and its explicit showDeal13thTile = false repeats
        // the base value. That flag is the only difference from "hands_13", which sets it to true.
        return when (bodyKey) {
            "tutorial.orient.wall.copies", "tutorial.orient.wall.drawpile", "tutorial.orient.wall.ritual" ->
                base(bodyKey, phase)
            "tutorial.orient.wall.formed" -> base(bodyKey, phase)

            "tutorial.orient.wall.pushed" -> base(bodyKey, phase)
            "tutorial.orient.wall.dead" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                    dice = WallBuildBeat.DicePolicy.ShowSettled,
                    take7 = WallBuildBeat.Take7Policy.Full,
                    showWallBreak = true,
                    showDeadWall = true,
                )
            "tutorial.orient.wall.dead_out" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                    dice = WallBuildBeat.DicePolicy.ShowSettled,
                    take7 = WallBuildBeat.Take7Policy.Full,
                    showWallBreak = true,
                    showDeadWall = true,
                )
            "tutorial.orient.wall.count" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                    dice = WallBuildBeat.DicePolicy.ShowSettled,
                    showCountHighlight = true,
                )
            "tutorial.orient.wall.deal" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                )
            "tutorial.orient.wall.break" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                    dice = WallBuildBeat.DicePolicy.ShowSettled,
                    showWallBreak = true,
                )
            "tutorial.orient.wall.take7" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                    dice = WallBuildBeat.DicePolicy.ShowSettled,
                    take7 = WallBuildBeat.Take7Policy.Reveal,
                    showWallBreak = true,
                )
            "tutorial.orient.wall.east" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                )
            "tutorial.orient.wall.seats" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                )
            "tutorial.orient.wall.dice" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                    dice = WallBuildBeat.DicePolicy.RollOrRestore,
                )
            "tutorial.orient.wall.look_hands" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                    dice = WallBuildBeat.DicePolicy.KeepRollHidden,
                    showWallBreak = true,
                    showDeadWall = true,
                    showDealHands = true,
                    showDeal13thTile = true,
                    showDeal14thEast = true,
                    showLookHands = true,
                )
            "tutorial.orient.wall.hands" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    dice = WallBuildBeat.DicePolicy.KeepRollHidden,
                    showWallBreak = true,
                    showDeadWall = true,
                    showDealHands = true,
                    showDeal13thTile = false,
                )
            "tutorial.orient.wall.faces" -> base(bodyKey, phase)
            "tutorial.orient.wall.facedown" -> base(bodyKey, phase)
            "tutorial.orient.wall.shuffle" -> base(bodyKey, phase)
            "tutorial.orient.wall.hands_13" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    dice = WallBuildBeat.DicePolicy.KeepRollHidden,
                    showWallBreak = true,
                    showDeadWall = true,
                    showDealHands = true,
                    showDeal13thTile = true,
                )
            "tutorial.orient.wall.east_discard", "tutorial.orient.wall.sort_hands" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                    dice = WallBuildBeat.DicePolicy.KeepRollHidden,
                    showWallBreak = true,
                    showDeadWall = true,
                    showDealHands = true,
                    showDeal13thTile = true,
                    showDeal14thEast = true,
                    showLookHands = true,
                    showSortHands = true,
                )
            "tutorial.orient.wall.east_14" ->
                base(bodyKey, phase).copy(
                    showSeatWinds = true,
                    highlightEast = true,
                    dice = WallBuildBeat.DicePolicy.KeepRollHidden,
                    showWallBreak = true,
                    showDeadWall = true,
                    showDealHands = true,
                    showDeal13thTile = true,
                    showDeal14thEast = true,
                )
            else -> null
        }
    }

    /**
     * All-off baseline: no seat winds, East highlight, count highlight, take-7, wall break, dead
     * wall or dealt hands, and a ClearRoll dice policy. Every beat in of is this value with some fields
     * overridden, so changing a default here changes every beat that does not set that field.
     */
    private fun base(bodyKey: String, phase: WallBuildPhase): WallBuildBeat = WallBuildBeat(
        bodyKey = bodyKey,
        phase = phase,
        showSeatWinds = false,
        highlightEast = false,
        dice = WallBuildBeat.DicePolicy.ClearRoll,
        showCountHighlight = false,
        take7 = WallBuildBeat.Take7Policy.Off,
        showWallBreak = false,
        showDeadWall = false,
        showDealHands = false,
        showDeal13thTile = false,
        showDeal14thEast = false,
        showLookHands = false,
        showSortHands = false,
    )
}
