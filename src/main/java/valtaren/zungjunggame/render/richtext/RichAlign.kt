/*
 * Enumerates three horizontal alignment choices: Left, Center and Right.
 */
package valtaren.zungjunggame.render.richtext

enum class RichAlign { Left, Center, Right }
