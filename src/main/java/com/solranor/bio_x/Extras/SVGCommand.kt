/*
 * Represents one path-drawing command as two control points, an end point and a Kind. The
 * secondary constructors fill unused control slots with copies of a point. relativeTo rebuilds a
 * command's points against the sequence of commands built so far.
 */
package com.solranor.bio_x.Extras

data class SVGCommand(var control1: CGPoint, var control2: CGPoint, var point: CGPoint, var  type: Kind) {
    enum class Kind {
        MOVE, LINE, CUBE_CURVE, QUAD_CURVE, CLOSE
    }

    constructor() : this(CGPoint(), CGPoint(), CGPoint(), Kind.CLOSE)

    /**
     * Move, line or close form: control1, control2 and point all get the same coordinates.
     */
    constructor(x: Float, y: Float, type: Kind)
            : this(CGPoint(x, y), CGPoint(x, y), CGPoint(x, y), type)

    /**
     * Quadratic form: both control slots hold the single control point, and the kind is fixed to
     * QUAD_CURVE.
     */
    constructor(cx: Float, cy: Float, x: Float , y: Float)
            : this(CGPoint(cx, cy), CGPoint(cx, cy), CGPoint(x, y), Kind.QUAD_CURVE)

    constructor(cx1: Float, cy1: Float, cx2: Float, cy2: Float, x: Float , y: Float)
            : this(CGPoint(cx1, cy1), CGPoint(cx2, cy2), CGPoint(x, y), Kind.CUBE_CURVE)

    /**
     * Returns a new command whose three points are each combined through CGPoint's + operator with
     * one reference point. That point is the previous command's point, or the point from the
     * reverse scan below when the previous command is a CLOSE. With an empty sequence the receiver
     * itself comes back unchanged, and the list is never modified.
     */
    internal fun relativeTo(commandSequence: MutableList<SVGCommand>): SVGCommand {
        val previousCommand = commandSequence.lastOrNull()
        if (previousCommand == null) {
            return this
        }
        if (previousCommand.type == Kind.CLOSE) {
            // last MOVE of the sequence, or its first command when there is none
            var previousMove: SVGCommand? = null
            for (command in commandSequence.asReversed()) {
                previousMove = command
                if (command.type == Kind.MOVE) {
                    break
                }
            }
            if (previousMove != null) {
                return SVGCommand(
                    control1 + previousMove.point, control2 + previousMove.point,
                    point + previousMove.point, type
                )
            }
            return this
        }
        return SVGCommand(
            control1 + previousCommand.point, control2 + previousCommand.point,
            point + previousCommand.point, type
        )
    }
}
